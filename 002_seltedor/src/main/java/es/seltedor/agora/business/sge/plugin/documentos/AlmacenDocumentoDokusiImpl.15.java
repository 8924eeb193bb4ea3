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

/**
 * Storage backend reported as "DOKUSI". Failures are logged, recorded through
 * GestionarErroresDokusi.grabarError, and rethrown as AlmacenDocumentoTramitacionException
 * carrying the id returned by that call. The id is 0 when recording itself failed.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {

    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);

    @Override
    public boolean eliminarDocumentoExternoNotificacion(Documento doc) throws AlmacenDocumentoTramitacionException {
        boolean result = false;
        // The caller must pass a DocumentoGestor. This cast sits outside the try, so a
        // ClassCastException propagates without being recorded.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        int idError = 0;
        try {
            AdaptadorSQLBD adapt = null;
            try {
                 adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - eliminarDocumentoExterno", ex);
                throw ex;
            }
                        
            //Completa ejercicio y codigo de procedimiento a partir del numero de expediente si no vienen informados
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                // Expects the file number as "ejercicio/codProcedimiento/...". For example,
                // "2015/ABC/000123" gives ejercicio 2015 and code "ABC". A value with no "/"
                // throws ArrayIndexOutOfBounds, and a non-numeric first part throws
                // NumberFormatException; both go to the generic handler.
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                // Values already set on the document are kept. Only an ejercicio of 0 or an empty
                // procedure code is filled in.
                if (docGestor.getEjercicio() == 0 && ejercicio != null) {
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                if (docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")) {
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }

            //1.- Recupero el OID del documento que queremos borrar
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DEAN", adapt);
            // A non-empty OID means the document is held in Dokusi. Otherwise it exists only in
            // the database.
            if (oidDoc != null && !oidDoc.isEmpty()) {

                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), adapt);    //Recuperamos el Código de Procedimiento de Platea del expediente.
                if (idProc == null || idProc.equals("")) {
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
                //Instanciamos el Servicio de Lan6e
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                // The service is built per Platea procedure code, so that code must be resolved
                // first.
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                //1.- Borramos el documento en Dokusi 
                try {
                    // Order matters. Dokusi is deleted first, then the database row, then the OID
                    // relation. If Dokusi fails, the exception is rethrown and nothing in the
                    // database is touched.
                    String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                    log.info("Documento externo de notificacion eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);
                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error Lan6Exception al eliminar un documento externo de notificacion de DOKUSI " +oidDoc+ " Expediente : "+ docGestor.getNumeroExpediente(), ex);
                    throw ex;
                }

                //2.- Borramos el documento de BD
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DEAN", adapt);
                // The relation is removed only after the database row is gone. If the row delete
                // fails, the relation stays and the result is false even though the Dokusi copy is
                // already deleted.
                if (result_borrarSoloBD) {
                    //3 Borramos la relacion entre el OID y el documento de Flexia
                    result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DEAN", adapt);
                } else {
                    log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente());
                }
            } else { //1.- El documento no está almacenado en el Gestor --Dokusi.

                //1.1.- Solo existe en BD
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD");
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DEAN", adapt);
                if (!result_borrarSoloBD)
                    log.info("No se ha podido Eliminar el documento externo de notificacion de BD "+docGestor.getNumeroExpediente());
                else {
                    // Returns true only when the database delete succeeded.
                    result = result_borrarSoloBD;
                }
            }

            return result;
                    
        } catch (Lan6Excepcion ex) {
            // This catch must stay before catch (Exception) so that Dokusi errors are recorded
            // with their own code, trace and tipologia.
            log.info(" Error Lan6Excepcion al eliminarDocumentoExternoNotificacion - Dokusi - ", ex);
            try {

                // getMessages() may be empty, so every access to the first message is guarded.
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString().toString() : ""));
                // Cause text is "message - toString" when the cause has a message, only toString
                // when it has none, and "" when there is no cause.
                String causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "FLEX_PLUG_DOK_DELDOC_EXTN",
                        "Error al eliminar un documento externo de Notificacion en DOKUSI. LLamada Metodo eliminarDocumentoExternoNotificacion",
                        ex.gettipologia());
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoExternoNotificacion()");
                log.error("Error Registrado en BD correctamente. " + idError);

            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // If recording fails, the thrown exception carries idError 0 and the recording
                // failure's message instead of the Dokusi error.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            // Carries the Dokusi exception trace, not its message.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());

        } catch (Exception ex) {
            log.info("Ha habido una Exception  en la llamada al Dokusi para eliminar un Documento Externo de Notificacion- DOKUSI: " + oidDoc, ex);
            String mensajeExcepcion = "";
            try {

                // Any other failure, including a malformed file number or a missing Platea code,
                // is recorded under the generic code with tipologia 1.
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "PLUG_DOK_ERROR_GENERICO",
                        "Se ha presentado una Exception general en el Plugin de Dokusi",
                        1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoExternoNotificacion()");
                log.error("Error Registrado en BD correctamente. " + idError);

            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
    }
    

    @Override
    public String getFirmaDocumentoExternoNotificacion(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {
        try {
            // The call is recorded before throwing. If recording fails,
            // AlmacenDocumentoTramitacionException with id 1 replaces the
            // UnsupportedOperationException.
            registrarErrorLLamadaMetodosNoSoportados("getFirmaDocumentoExternoNotificacion()");
        } catch (Exception ex1) {
            log.info("Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : UnsupportedOperationException ", ex1);
            throw new AlmacenDocumentoTramitacionException(1, ex1.getMessage());
        }
        throw new UnsupportedOperationException("Not supported yet. / Operacion no soportada - Plugin de Dokusi - Flexia");
    }

    @Override
    public String getNombreServicio() {
        return "DOKUSI";
    }

    /**
     * Returns false for a null or empty code without querying the manager.
     */
    private boolean validarDokusiActivoProcedimiento(String codProcedimiento, Connection con) throws Exception {

        boolean dokusiActivo = false;
        if (codProcedimiento != null && !codProcedimiento.isEmpty()) {
            dokusiActivo = MeLanbideDokusiManager.getInstance().validarDokusiActivoProcedimiento(codProcedimiento, con);
        } else {
            log.error(this.getClass().getName() + ".validarDokusiActivoProcedimiento - Retornamos false porque codProcedimiento llega a nul o vacio ");
        }

        return dokusiActivo;
    }

    /**
     * Método que registra en base de datos la llamada a un método no soportado.
     *
     * @param nombreMetodo Nombre completo del metodo no soportado del
     * interfaz.
     */
    private void registrarErrorLLamadaMetodosNoSoportados(String nombreMetodo) throws Exception {
        try {

            log.info("Vamos a registrar la llmada a un Metodo No Soportdo");
            String causaExcepcion = "LLamada a metodos no Implementados";
            String mensajeExcepcion = "Se ha realizado la llmada a un metodo no implementado en el Plugin de Dokusi";
            String trazaError = nombreMetodo;
            int idError = 0;
            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion,
                    trazaError,
                    "PLUGIN_DOKUSI_FLEXIA_APP",
                    "PLUG_DOK_ERR_MET_NOSUPPOR",
                    "Método no Soportado por el plugin DOKUSI. Metodo no implementado.",
                    1);
            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, new Exception("Método no Soportado por el plugin DOKUSI. Metodo no implementado."));
            // No document or OID is involved, so both are passed as null and "".
            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, null, "", "", this.getClass().getName() + "." + nombreMetodo);
            log.error("Error Registrado en BD correctamente. " + idError);

        } catch (Exception ex) {
            log.info("Exception al registrar error en llamadas a Metodos no Soportados", ex);
            throw ex;
        }

    }

    /**
     * Método para establecer el codigo de procedimiento en un docGestor dependiendo del tipo de documento.
     * @param docGestor
     * @param esDocScanadeo
     * @param esDigiFinalizada
     * @param con
     * @throws Exception 
     */
    @Override
    public void establecerCodProcedimientoDocRegistro(DocumentoGestor docGestor, Boolean esDocScanadeo, Boolean esDigiFinalizada, Connection con) throws Exception {
        String codProcedimiento="";
        try {

            log.info("establecerCodProcedimientoDocRegistro -NoError- Cod. Procedimiento Recibido en  docGestor.getCodProcedimiento(): " + docGestor.getCodProcedimiento());
            // Both Boolean flags are unboxed here and in the next branch, so a null value throws
            // NullPointerException. Cases: scanned and digitized takes the code from the registry
            // annotation and requires it to be non-empty. Scanned but not digitized takes the
            // configured CODIGO_PROC_DOCS_ESCANEADOS_REGISTRO. Not scanned looks up the annotation
            // only when the document carries no code.
            if (esDocScanadeo) { //Docuemnto Escaneado.
                if (esDigiFinalizada) {     //SI PRECISA Digitalización y ya se ha hecho.
                    codProcedimiento = MeLanbideDokusiManager.getInstance().obtenerCodProcedimientoAnotacionRegistro(docGestor, con);
                    if (null == codProcedimiento || "".equalsIgnoreCase(codProcedimiento)) {
                        log.info("establecerCodProcedimientoDocRegistro - Doc. Escaneado/Dig. Finalizada pero no hay cod Procedimiento asignado en Entrada de Registro");
                        throw new AlmacenDocumentoTramitacionException(1, "Codigo de Proecimiento no asignado a entrada de registro. Documento Escaneado y Digitalizacion Finalizada");
                    }
                    log.info("establecerCodProcedimientoDocRegistro -NoError- Doc Escaneado/Digitalización Finalizada. Asignamos : " + codProcedimiento);
                     } else {
                    codProcedimiento = ConfigurationParameter.getParameter("CODIGO_PROC_DOCS_ESCANEADOS_REGISTRO", "MELANBIDE_DOKUSI");
                 }
                 
                 log.info("establecerCodProcedimientoDocRegistro -NoError- Doc Escaneado. Asignamos : " + codProcedimiento);
            } else {
                if (docGestor.getCodProcedimiento() != null && !docGestor.getCodProcedimiento().equals(""))
                    log.info("establecerCodProcedimientoDocRegistro -NoError- No modificamos cod. Procedimiento. No es un Doc Escaneado y viene el codigo del procedimiento en el Objeto.");
                else {
                    codProcedimiento=MeLanbideDokusiManager.getInstance().obtenerCodProcedimientoAnotacionRegistro(docGestor, con);
                    log.info("establecerCodProcedimientoDocRegistro -NoError- Doc No Escaneado - No Proc en Atributo. Asignamos desde Asunto de la Anotacion: "+codProcedimiento);
                }
            }
            docGestor.setCodProcedimiento(codProcedimiento);
        } catch (Exception e) {
            log.error("Error al establecerCodProcedimientoDocRegistro " + e.getMessage(), e);
            throw e;
        }
    }
    
    @Override
    public boolean setDocumentoExternoFicheroCSV(Documento doc) throws AlmacenDocumentoTramitacionException {
        try{
            // Unlike getFirmaDocumentoExternoNotificacion, a recording failure here is only
            // logged. The UnsupportedOperationException is always thrown.
            registrarErrorLLamadaMetodosNoSoportados("setDocumentoExternoFicheroCSV");
        }catch(Exception ex){
            log.error("Error al enviar mail en un metodo no implementado en ALmacen Dokusi.", ex);
        }
        throw new UnsupportedOperationException("Not supported yet. Metodo no implementado en la la clase Implementacion Dokusi");
    }

    @Override
    public void setDocumentoDuplicado(DocumentoFirma doc, String[] params) throws AlmacenDocumentoTramitacionException {
        int idError = 0;
        AdaptadorSQLBD adapt=null;
        Connection con = null;
        String idDocumento = "";
        DocumentosExpedienteDAO documentosExpedienteDAO=DocumentosExpedienteDAO.getInstance();
        DocumentoGestor docGestor=new DocumentoGestor();
        try{
            // The connection taken here is returned in the finally block on every path.
            adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(doc.getCodMunicipio()));
            con=adapt.getConnection();
            // This is an alias, not a copy. The DAO call below fills in the caller's doc object
            // itself.
            DocumentoFirma datosCompletosDocOriginal= doc;
            log.info("Vamos a tratar el Documento: "+datosCompletosDocOriginal.getNumExpediente()+" - NumDoc: "+datosCompletosDocOriginal.getNumeroDocumento()+" - Plantilla: "+datosCompletosDocOriginal.getCodDocumento());
            documentosExpedienteDAO.getDocumentoTramitacionConFirma(datosCompletosDocOriginal, con);
            log.info("Recuperados los datos completos del Doc Original con getDocumentoTramitacionConFirma");
            docGestor=MeLanbideDokusiUtil.mapearDocumentoFirmaToDocumentoGestor(datosCompletosDocOriginal);
            log.info("Mapeo desde DocumentoFirma DocumentoGestor - Hecho "+docGestor.getNombreDocumento()+" - NumDoc: "+docGestor.getNumeroDocumento()+" - Plantilla: "+docGestor.getCodDocumento());
            
            // Example: an original with codDocumento 7 and numeroDocumento 3 ends up with
            // docGestor codDocumento 3 and numeroDocumento "7".
            int numDocAux=datosCompletosDocOriginal.getCodDocumento();
            int codDocAux=datosCompletosDocOriginal.getNumeroDocumento();
            
            //Trabajamos al reves porque mapearDocumentoFirmaToDocumentoGestor mapea num y cod de documento al reves
            docGestor.setCodDocumento(codDocAux);
            docGestor.setNumeroDocumento(String.valueOf(numDocAux));
            log.info("Inverse de Num y Cod Docu Hecho: " + " NumDoc: "+docGestor.getNumeroDocumento()+" - Plantilla: "+docGestor.getCodDocumento());  
            // Looked up with "DT", unlike the "DEAN" used for notification documents. The result
            // may be null, in which case the log shows "-".
            docGestor.setIdDocGestor(MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DT", adapt));
            log.info("OId recogido de Dokusi y puesto en DocumentoGestor a Copiar.- Hecho - : "+(docGestor.getIdDocGestor()!=null?docGestor.getIdDocGestor():"-"));  
            
            // The copy is created in Dokusi before any database row exists. Its OID is linked only
            // after the new document number is known.
            String oidDokuiDcoCopia=setDocumentoDuplicadoEnDokusi(docGestor);
            log.info("OId-DocumentoCopia : "+oidDokuiDcoCopia);
            //Es una copia lo que vamos a Duplicar -> HACEMOS Revert de la copia a duplicar antes de clonarlo y asignarle nuevo NumDoc
            if("V".equalsIgnoreCase(datosCompletosDocOriginal.getEstadoFirma())){
                log.info("Es una copia lo que vamos a Duplicar - Hacemos Revert ...");
                documentosExpedienteDAO.revertEstadoDuplicadoDocumentoTramitacionConFirma(datosCompletosDocOriginal, con);
            }
            //Damos de alta el documento duplicado y guardamos su nuevo numero de documento
            docGestor.setNumeroDocumento(String.valueOf(documentosExpedienteDAO.setDocumentoTramitacionConFirma(datosCompletosDocOriginal, adapt, con)));
            
            //Insertar OID En dokusi Tabla de Relación Entre Expediente, DocumentoTramitacion, Dokusi
            MeLanbideDokusiDAO.getInstance().insertOIDDokusiTablaRelacionDocTramitacion(oidDokuiDcoCopia,docGestor,con);
            
        } catch (AlmacenDocumentoTramitacionException ex) {
            // Already-typed errors are rethrown unchanged and are not recorded again. This catch
            // must stay before catch (Exception).
            log.error("Se ha producido un error dar de alta el  Documento de tramitacion en el Expediente " + docGestor.getNumeroExpediente(), ex);
            throw ex;
        } catch (Exception ex) {
            log.error("Se ha producido un error dar de alta el  Documento de tramitacion en el Expediente " + docGestor.getNumeroExpediente(), ex);
            // Exceptions whose message is exactly one of these two codes are not recorded here.
            // They are still rethrown, with idError 0.
            if ((ex.getMessage() == null || !ex.getMessage().equals("FLEX_PLUG_DOK_SETDOC_TRAM"))
                    && (ex.getMessage() == null || !ex.getMessage().equals("FLEX_PLU_DOK_SETD_TRA_REL"))) {
                log.info("Excepcion General al  guardar documento en Dokusi - ", ex);
                String mensajeExcepcion = "";
                try {
                    log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                    String causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                    mensajeExcepcion = ex.getMessage();
                    String trazaError = ExceptionUtils.getStackTrace(ex);
                    Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion,
                            trazaError,
                            "PLUGIN_DOKUSI_FLEXIA_APP",
                            "FLEX_PLUG_DOK_SETDOC_TRAM",
                            "Error al dar de alta un documento de tramitación en Dokusi. LLamada Metodo SetDocumento()",
                            1);
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    // idDocumento is never assigned, so "" is always recorded as the OID.
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDuplicado()");
                    log.error("Error Registrado en BD correctamente. " + idError);

                } catch (Exception ex1) {
                    log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                    throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                }
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }finally{
            // Errors while returning the connection are only logged, so they never replace the
            // exception already in flight.
            try{
                if(adapt!=null){
                    adapt.devolverConexion(con);
                }
            }catch(Exception e){
                log.error("GetDocumentoPresentado - Error al cerrar la conexion BBDD",e);
            }
        }
    }
    
}
