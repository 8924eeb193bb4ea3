package es.seltedor.agora.business.sge.plugin.documentos;

import es.seltedor.agora.business.sge.persistence.manual.DocumentosExpedienteDAO;
import es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoFirma;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.dao.MeLanbideDokusiDAO;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.ErrorLan6ExcepcionBean;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.GestionarErroresDokusi;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.manager.MeLanbideDokusiManager;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.ConfigurationParameter;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.MeLanbideDokusiUtil;
import es.seltedor.util.conexion.AdaptadorSQLBD;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.servicios.Lan6DokusiServicios;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6ErrorBean;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6Excepcion;
import java.sql.Connection;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento
{

    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);

    @Override
    public boolean eliminarDocumentoExternoNotificacion(Documento doc) throws AlmacenDocumentoTramitacionException 
    {
        boolean result = false;
        // The cast sits outside the try. A Documento that is not a DocumentoGestor fails with
        // ClassCastException, and no error is recorded.
        DocumentoGestor docGestor = (DocumentoGestor)doc;
        String oidDoc = "";
        int idError = 0;
        //1.- Recuperamos el adaptador de BD.
        try
        {
            AdaptadorSQLBD adapt = null;

            try
            {
                // The adapter is chosen by the municipality code turned into text. A failure is
                // logged here and then recorded by the generic handler.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            }
            catch (Exception ex)
            {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - eliminarDocumentoExterno", ex);
                throw ex;
            }
            //2.- Recuperar oid / Recuperar codigo de procedimiento para platea.
            //Completamos ejercicio y codigo de procedimiento a partir del numero de expediente.
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty())
            {
                String numExpediente = docGestor.getNumeroExpediente();
                // The expediente number must have at least two "/"-separated parts. For example,
                // "12/ABC/345" gives ejercicio "12" and procedimiento "ABC". A value without "/"
                // throws ArrayIndexOutOfBoundsException, which the generic handler records.
                String[] paramNumExp = numExpediente.split("/");
                String ejercicio =  paramNumExp[0];
                String codProcedimiento =  paramNumExp[1];

                // An ejercicio of 0 is treated as unset. A value already set is kept, and only
                // then is the first part parsed, so a non-numeric part fails only here.
                if (docGestor.getEjercicio() == 0 && ejercicio != null) {
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                if (docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")) {
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }

            // The same "DEAN" key is used for the OID lookup and for both deletions below, so all
            // three address the same records.
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DEAN", adapt);

            // With no OID, Dokusi is never called and only the database row is removed.
            if (oidDoc != null && !"".equals(oidDoc))
            {
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);
                // This check runs before any deletion, so a missing Platea code leaves both Dokusi
                // and the database unchanged.
                if (idProc == null || idProc.equals(""))
                {
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
                //3.- a Dokusi-Platea Vamos....
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);

                try
                {
                    // Dokusi is deleted before the database rows. If this call throws, nothing in
                    // the database is touched. If it succeeds and the row delete below returns
                    // false, the document is gone from Dokusi while its row and relation row stay,
                    // and the method returns false.
                    String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                    log.info("Documento externo de notificacion eliminado correctamente - Respuesta del servicio dokusi al borrar"+result_borrarDokusi);
                }
                catch (Lan6Excepcion ex)
                {
                    log.info("Ha habido un error Lan6Exception al eliminar un documento externo de notificacion de DOKUSI " + oidDoc + " Expediente : " + docGestor.getNumeroExpediente(), ex);
                    throw ex;
                }
                //4.- Borramos el registro en BD.
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DEAN", adapt);
                // The relation row is removed only after the document row, so a relation row never
                // outlives a deleted document row through this path.
                if (result_borrarSoloBD)
                {
                    //5Borramos tambien registro de relacion
                    result =  MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DEAN", adapt);
                   
                }
                else
                {
                    log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente());
                }
            }
            else
            {
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD");
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DEAN", adapt);
                if (!result_borrarSoloBD)
                {
                    log.info("No se ha podido Eliminar el documento externo de notificacion de BD " + docGestor.getNumeroExpediente());
                }
                else
                {
                    result = result_borrarSoloBD;
                }
            }
            // False here means a database delete reported failure without throwing. Exceptions
            // never reach this return.
            return result;
        }
        catch (Lan6Excepcion ex)
        {
            log.info(" Error Lan6Excepcion al eliminarDocumentoExternoNotificacion - Dokusi - ", ex);

            //Registrar Error en BD de Adaptadores de platea.
            try
            {
                // getMessages() may be empty, so the first message is read only when present.
                log.info("Vamos a registrar el error en BD : "+ (ex.getMessages().size() > 0?ex.getMessages().get(0).toString().toString():""));

                // The cause text is "message - toString" when the cause has a message, only
                // toString when it has none, and "" when there is no cause.
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                String mensajeExcepcion = (ex.getMessages().size() > 0?ex.getMessages().get(0).toString():"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,"PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_EXTN", "Error al eliminar un documento externo de Notificacion en DOKUSI. LLamada Metodo eliminarDocumentoExternoNotificacion", ex.gettipologia());
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoExternoNotificacion()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex1)
            {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }

            // The id returned by grabarError travels in the exception so the caller can refer to
            // the stored record.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        }
        catch (Exception ex)
        {
            log.info("Ha habido una Exception  en la llamada al Dokusi para eliminar un Documento Externo de Notificacion- DOKUSI: " + oidDoc, ex);

            String mensajeExcepcion = "";
            //Registrar Error en BD de Adaptadores de platea.
            try
            {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());

                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,"PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoExternoNotificacion()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex1)
            {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }

            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
    }

    /**
     * This method always throws. If recording the unsupported call fails, the caller gets
     * AlmacenDocumentoTramitacionException with code 1 instead of UnsupportedOperationException.
     */
    @Override
    public String getFirmaDocumentoExternoNotificacion(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException 
    {
        //Registrar Error en BD de Adaptadores de platea.
        try
        {
            registrarErrorLLamadaMetodosNoSoportados("getFirmaDocumentoExternoNotificacion()");
        }
        catch (Exception ex1)
        {
            log.info("Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + "UnsupportedOperationException ", ex1);
            throw new AlmacenDocumentoTramitacionException(1, ex1.getMessage());
        }
        throw new UnsupportedOperationException("Not supported yet. / Operacion no soportada - Plugin de Dokusi - Flexia");
    }

    @Override
    public String getNombreServicio()
    {
        return "DOKUSI";
    }

    /**
     * A null or empty code returns false without querying the manager.
     */
    private boolean validarDokusiActivoProcedimiento(String codProcedimiento, Connection con) throws Exception
    {
        boolean dokusiActivo = false;
        if (codProcedimiento != null && !codProcedimiento.isEmpty())
        {
            dokusiActivo = MeLanbideDokusiManager.getInstance().validarDokusiActivoProcedimiento(codProcedimiento, con);
        }
        else
        {
            log.error(this.getClass().getName() + ".validarDokusiActivoProcedimiento - Retornamos false porque codProcedimiento llega a nul o vacio ");
        }
        return dokusiActivo;
    }

    /*Registra en BD la llamada a un metodo no soportado por el Plugin de Dokusi*/
    private void registrarErrorLLamadaMetodosNoSoportados(String nombreMetodo) throws Exception
    {
        try
        {
            log.info("Vamos a registrar la llmada a un Metodo No Soportdo");
            String causaExcepcion = "LLamada a metodos no Implementados";
            String mensajeExcepcion = "Se ha realizado la llmada a un metodo no implementado en el Plugin de Dokusi";
            String trazaError = nombreMetodo;
            int idError = 0;

            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                    "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERR_MET_NOSUPPOR",
                    "MÃ©todo no Soportado por el plugin DOKUSI. Metodo no implementado.", 1);
            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, new Exception("MÃ©todo no Soportado por el plugin DOKUSI. Metodo no implementado."));
            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, null, "", "", this.getClass().getName() + "." + nombreMetodo);
            log.error("Error Registrado en BD correctamente. " + idError);
        }
        catch (Exception ex)
        {
            log.info("Exception al registrar error en llamadas a Metodos no Soportados", ex);
            throw ex;
        }
    }

    /**
     * Establece el codigo de Procedimiento de un documento de Anotacion de Registro:
     *  si es escaneado con digitalizacion finalizada, el de la anotacion de registro;
     *  si es escaneado sin finalizar, el configurado en el properties;
     *  si no es escaneado y no trae codigo, el del asunto de la anotacion.
     * @param docGestor
     * @param esDocScaneado
     * @param esDigiFinalizada
     * @param con
     * @throws java.lang.Exception
     */
    public void establecerCodProcedimientoDocRegistro(DocumentoGestor docGestor, Boolean esDocScaneado, Boolean esDigiFinalizada, Connection con) throws Exception
    {
        String codProcedimiento = "";
        try
        {
            log.info("establecerCodProcedimientoDocRegistro -NoError- Cod. Procedimiento Recibido en  docGestor.getCodProcedimiento(): " + docGestor.getCodProcedimiento());

            if (esDocScaneado)
            {    
                // With digitization finished, the registry entry must have a procedure code. There
                // is no fallback to the configured value, and an empty result aborts with code 1.
                if (esDigiFinalizada) {  // recuperamos el codigo de procedimiento de la anotacion de registro correspondiente.
                    
                    codProcedimiento = MeLanbideDokusiManager.getInstance().obtenerCodProcedimientoAnotacionRegistro(docGestor, con);
                    if (codProcedimiento == null || "".equalsIgnoreCase(codProcedimiento)) 
                    {
                        //Error Doc digitalizado y finalizada no tiene asignado procedimiento de alta anotacion de Registro
                        log.info("establecerCodProcedimientoDocRegistro - Doc. Escaneado/Dig. Finalizada pero no hay cod Procedimiento asignado en Entrada de Registro");
                        throw new AlmacenDocumentoTramitacionException(1,"Codigo de Proecimiento no asignado a entrada de registro. Documento Escaneado y Digitalizacion Finalizada");
                    }
                    log.info("establecerCodProcedimientoDocRegistro -NoError- Doc Escaneado/DigitalizaciÃ³n Finalizada. Asignamos : " + codProcedimiento);
                } else  {
                     // For scanned documents still in digitization, the configured value is used
                     // as read, with no empty check.
                     codProcedimiento = ConfigurationParameter.getParameter("CODIGO_PROC_DOCS_ESCANEADOS_REGISTRO", "MELANBIDE_DOKUSI");
                }
                log.info("establecerCodProcedimientoDocRegistro -NoError- Doc Escaneado. Asignamos : " + codProcedimiento);
            }
            else
            {
                if (docGestor.getCodProcedimiento() != null && !docGestor.getCodProcedimiento().equals(""))
                {
                    log.info("establecerCodProcedimientoDocRegistro -NoError- No modificamos cod. Procedimiento. No es un Doc Escaneado y viene el codigo del procedimiento en el Objeto.");
                }
                else
                {
                    codProcedimiento = MeLanbideDokusiManager.getInstance().obtenerCodProcedimientoAnotacionRegistro(docGestor, con);
                    log.info("establecerCodProcedimientoDocRegistro -NoError- Doc No Escaneado - No Proc en Atributo. Asignamos desde Asunto de la Anotacion: " + codProcedimiento);
                }
            }
            docGestor.setCodProcedimiento(codProcedimiento);
        }
        catch (Exception e)
        {
            //Error al obtener el cod Proc
            log.error ("Error al establecerCodProcedimientoDocRegistro " + e.getMessage(),e);
            throw e;
        }
    }

    /**
     * Unlike getFirmaDocumentoExternoNotificacion, a failure to record is only logged here. The
     * caller always gets UnsupportedOperationException.
     */
    @Override
    public boolean setDocumentoExternoFicheroCSV(Documento doc) throws AlmacenDocumentoTramitacionException 
    {
        //Registrar Error en BD de Adaptadores de platea.
        try
        {
            registrarErrorLLamadaMetodosNoSoportados("setDocumentoExternoFicheroCSV");
        }
        catch (Exception ex)
        {
            log.error("Error al enviar mail en un metodo no implementado en ALmacen Dokusi.", ex);
        }
        throw new UnsupportedOperationException("Not supported yet. Metodo no implementado en la la clase Implementacion Dokusi");
    }

    /**
     * Steps: load the original, map it, swap number and template, find its OID with key "DT", copy
     * in Dokusi, revert a "V" signature state, insert the copy in the database, and link the new
     * OID to it.
     */
    @Override
    public void setDocumentoDuplicado(DocumentoFirma doc, String[] params) throws AlmacenDocumentoTramitacionException 
    {
        String mensajeExcepcion = "";
        int idError = 0;
        AdaptadorSQLBD adapt = null;
        Connection con = null;
        String idDocumento = "";
        DocumentosExpedienteDAO documentosExpedienteDAO = DocumentosExpedienteDAO.getInstance();
        DocumentoGestor docGestor = new DocumentoGestor();

        try
        {
            adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(doc.getCodMunicipio()));
            con = adapt.getConnection();
            //Recuperar datos completos del doc     
            DocumentoFirma datosCompletosDocOriginal = doc;
            log.info("Vamos a tratar el Documento: " + datosCompletosDocOriginal.getNumExpediente() + " - NumDoc: " + datosCompletosDocOriginal.getNumeroDocumento() + " - Plantilla: " + datosCompletosDocOriginal.getCodDocumento());
            // Data is loaded into the caller's object, so the mapping below sees the full record,
            // not only the fields passed in.
            documentosExpedienteDAO.getDocumentoTramitacionConFirma(datosCompletosDocOriginal, con);
            log.info("Recuperados los datos completos del Doc Original con getDocumentoTramitacionConFirma");
            docGestor = MeLanbideDokusiUtil.mapearDocumentoFirmaToDocumentoGestor(datosCompletosDocOriginal);
            log.info("Mapeo desde DocumentoFirma DocumentoGestor - Hecho " + docGestor.getNombreDocumento() + " - NumDoc: " + docGestor.getNumeroDocumento() + " - Plantilla: " + docGestor.getCodDocumento());
            //Cuando duplica tenemos num y cod de doc a la inversa. Lo corregimos aqui
            int numDocAux = datosCompletosDocOriginal.getCodDocumento();
            int codDocAux = datosCompletosDocOriginal.getNumeroDocumento();
            docGestor.setCodDocumento(codDocAux);
            docGestor.setNumeroDocumento(String.valueOf(numDocAux));
            log.info("Inverse de Num y Cod Docu Hecho:  NumDoc: " + docGestor.getNumeroDocumento() + " - Plantilla: " + docGestor.getCodDocumento());
            //Recuperar OId --------------------------------------------------------------------------
            docGestor.setIdDocGestor(MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DT", adapt));
            log.info("OId recogido de Dokusi y puesto en DocumentoGestor a Copiar.- Hecho - : " + ((docGestor.getIdDocGestor() != null ? docGestor.getIdDocGestor() : "-")));
            //Duplicar en Dokusi----------------------------------------------------------------------
            String oidDokuiDcoCopia = setDocumentoDuplicadoEnDokusi(docGestor);
            log.info("OId-DocumentoCopia : " + oidDokuiDcoCopia);
            if ("V".equalsIgnoreCase(datosCompletosDocOriginal.getEstadoFirma()))
            {
                log.info("Es una copia lo que vamos a Duplicar - Hacemos Revert ...");
                //Revert de estado tambien .. 
                documentosExpedienteDAO.revertEstadoDuplicadoDocumentoTramitacionConFirma(datosCompletosDocOriginal, con);
            }
            //Duplicar en BD y asignar el numero del documento nuevo
            docGestor.setNumeroDocumento(String.valueOf(documentosExpedienteDAO.setDocumentoTramitacionConFirma(datosCompletosDocOriginal, adapt, con)));
            //ins tabla relacion
            MeLanbideDokusiDAO.getInstance().insertOIDDokusiTablaRelacionDocTramitacion(oidDokuiDcoCopia, docGestor, con);
        }
        catch (AlmacenDocumentoTramitacionException ex)
        {
            log.error("Se ha producido un error dar de alta el  Documento de tramitacion en el Expediente " + docGestor.getNumeroExpediente(), ex);         
            throw ex;
        }
        catch (Exception ex)
        {
            log.error("Se ha producido un error dar de alta el  Documento de tramitacion en el Expediente " + docGestor.getNumeroExpediente(), ex);
            // An exception whose message is exactly one of these two codes is rethrown without a
            // new record, so idError stays 0. Any other message, including null, is recorded under
            // FLEX_PLUG_DOK_SETDOC_TRAM.
            if ((ex.getMessage() == null || !ex.getMessage().equals("FLEX_PLUG_DOK_SETDOC_TRAM")) && (ex.getMessage() == null || !ex.getMessage().equals("FLEX_PLU_DOK_SETD_TRA_REL")))
            {
                //Registrar Error en BD de Adaptadores de platea.
                log.info("Excepcion General al  guardar documento en Dokusi - ", ex);
                try
                {
                    log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                    String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                    mensajeExcepcion = ex.getMessage();
                    String trazaError = ExceptionUtils.getStackTrace(ex);
                    Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,"PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_TRAM", "Error al dar de alta un documento de tramitaciÃ³n en Dokusi. LLamada Metodo SetDocumento()", 1);
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDuplicado()");
                    log.error("Error Registrado en BD correctamente. " + idError);
                }
                catch (Exception ex1)
                {
                    log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                    throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                }
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
        finally
        {
            // The connection goes back to the adapter on every path once the adapter was obtained.
            // A failure here is only logged and does not replace an exception already thrown.
            try
            {
                if (adapt != null)
                {
                    adapt.devolverConexion(con);
                }
            }
            catch (Exception e)
            {
                log.error("GetDocumentoPresentado - Error al cerrar la conexion BBDD", e);
            }
        }

    }

}
