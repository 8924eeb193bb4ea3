package es.seltedor.agora.business.sge.plugin.documentos;

import es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.ErrorLan6ExcepcionBean;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.GestionarErroresDokusi;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.manager.MeLanbideDokusiManager;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.MeLanbideDokusiUtil;
import es.seltedor.util.conexion.AdaptadorSQLBD;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.beans.Lan6Documento;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.servicios.Lan6DokusiServicios;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6ErrorBean;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6Excepcion;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Document store that keeps files in Dokusi through the Platea adapters and keeps its own rows and
 * OID links in the Flexia database. Every failure is recorded through GestionarErroresDokusi and
 * then rethrown as AlmacenDocumentoTramitacionException.
 */
public  class AlmacenDocumentoDokusiImpl implements AlmacenDocumento
{
    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);
    private AlmacenDocumentoDokusiImplBBDD almacenDocumentoDokusiImplBBDD = new AlmacenDocumentoDokusiImplBBDD();
    /**
     * Deletes a document. It is removed from Dokusi first, then from the database, then its OID
     * link. If the Dokusi call throws, the database is left untouched. Returns true only when
     * every step that applies has succeeded.
     */
    @Override
    public boolean eliminarDocumentoExterno(Documento doc) throws AlmacenDocumentoTramitacionException
    {
        boolean result = false;
        DocumentoGestor docGestor = (DocumentoGestor)doc;
        String oidDoc = "";
        int idError = 0;
        try
        {
            AdaptadorSQLBD adapt = null;
            try
            {
                // This rethrow is caught by the outer catch(Exception) below, so a failure here is
                // also recorded as a generic plugin error.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } 
            catch(Exception ex)
            {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - eliminarDocumentoExterno", ex);
                throw ex;
            }
            // The file number must have at least two "/"-separated parts, and the first must be an
            // integer. For example, "12/PROC/7" gives ejercicio 12 and codProcedimiento "PROC".
            // Fewer parts, or a non-numeric first part, throws and ends in the generic error path.
            // Values already set on the document are kept.
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()){
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");                
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                if (docGestor.getEjercicio() == 0){
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                if(docGestor.getCodProcedimiento()==null || docGestor.getCodProcedimiento().equals(""))
                    docGestor.setCodProcedimiento(codProcedimiento);
            }
            // Comprobamos si el id de doc ya esta en BBDD            
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DE",adapt);                
            // A non-empty OID means the document was uploaded to Dokusi. An empty or null OID
            // means it only exists in the database, so only the database row is deleted.
            if(oidDoc != null && !oidDoc.isEmpty())
            {
                // The Platea procedure code is needed to build the Dokusi service. Without it
                // nothing is deleted, in Dokusi or in the database.
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);                
                if (idProc == null || idProc.equals("")){
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
                
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                try
                {
                    // Borramos el documento en el gestor dokusi
                    String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                    log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);                   
                }
                catch(Lan6Excepcion ex)
                {
                    log.info("Ha habido un error el eliminar el documento externo de DOKUSI " + oidDoc + " Expediente : " + docGestor.getNumeroExpediente(), ex);
                    throw ex;
                }
                // Borramos el documento en nuestra base de Datos.
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DE",adapt);                                                    
                // The OID link is removed only after the row is gone. If the row delete fails, the
                // link stays and result stays false, even though the file is already gone from
                // Dokusi.
                if (result_borrarSoloBD){
                    // Hay que eliminar la relacion del documento con su OID de Dokusi
                     result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor,"DE",adapt);
                }
                else{
                    log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente());
                }                                                
            }
            else
            {
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD"); 
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DE",adapt);
                if (!result_borrarSoloBD){
                    log.info("No se ha podido Eliminar el documento externo de BD " + docGestor.getNumeroExpediente()); 
                }
                else{
                    result = result_borrarSoloBD;
                }
            }            
            
            return result;
        }
        catch(Lan6Excepcion ex)
        {
            log.info("Lan6Excepcion  al  eliminarDocumentoExterno en Dokusi - ", ex);
            try
            {
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0 ) ? ex.getMessages().get(0).toString().toString(): ""));
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() ) : "";
                String mensajeExcepcion = (ex.getMessages().size() > 0 ) ? ex.getMessages().get(0).toString(): "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                                "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_EXT", "Error al eliminar un documento externo de DOKUSI. LLamada Metodo eliminarDocumentoExterno()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean , ex);
                // idError stays 0 if recording fails. The exception thrown then carries the
                // recording failure's message, and the original error appears only in the log.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoExterno()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex2)
            {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex2);
                throw new AlmacenDocumentoTramitacionException (idError, ex2.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException (idError, ExceptionUtils.getStackTrace(ex));
        }
        catch(Exception ex)
        {
            log.info("Exception en la llamada a Dokusi para Eliminar un Documento Externo - DOKUSI: " + oidDoc, ex);
            try
            {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() ) : "";
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                                "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean , ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoExterno()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex2)
            {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex2);
                throw new AlmacenDocumentoTramitacionException (idError, ex2.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException (idError, ex.getMessage());
        }
    }

    /**
     * Stores a submitted document. REINT procedures go to the database only. An existing document
     * is updated in place. Otherwise the file is uploaded to Dokusi and the returned OID is
     * stored.
     */
    @Override
    public boolean setDocumentoPresentado(Documento doc) throws AlmacenDocumentoTramitacionException
    {
        boolean resultado = false;
        // Stays empty unless the upload returns an OID, so errors raised before the upload are
        // recorded without an OID.
        String idDocumento = "";
        DocumentoGestor docGestor = (DocumentoGestor)doc;
        int idError = 0;
        
        
        try
        {
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()){
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");                
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                if (docGestor.getEjercicio() == 0){
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                if(docGestor.getCodProcedimiento()==null || docGestor.getCodProcedimiento().equals(""))
                    docGestor.setCodProcedimiento(codProcedimiento);
            }

            AdaptadorSQLBD adapt = null;
            try
            {
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } 
            catch(Exception ex)
            {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - setDocumento", ex);
                throw ex;
            }

            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);        
            // Only REINT is allowed to bypass Dokusi. If the Platea code is missing or is REINT
            // but the document's own procedure code is not REINT, it is treated as a configuration
            // error and thrown.
            if (idProcedimiento == null || idProcedimiento.isEmpty() || "REINT".equalsIgnoreCase(idProcedimiento)){
                if("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento())){
                    return almacenDocumentoDokusiImplBBDD.setDocumentoPresentadoBBDD(docGestor);
                }else{
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
            }
            
            log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
            Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);

            //Preparamos el documento Lan6
            Lan6Documento lan6Documento = new Lan6Documento();            
            lan6Documento.setTipoDocumental("ejgv_d_archivo");            
            lan6Documento.setOrigen("CIUDADANIA");
            String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());

            String nombreDoc = "";
            String tituloDoc = "";

            try
            {
                // Name and title both come from getNombreDocumento after substitution. If no
                // disallowed-character list is configured, both stay empty strings.
                if (listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0){
                    nombreDoc = (MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio()));
                    tituloDoc = (MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio()));
                }
            } 
            catch(Exception ex)
            {
                log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI", ex);
                throw ex;
            }
                

            lan6Documento.setTitulo(tituloDoc);
            lan6Documento.setNombre(nombreDoc);
            
            // These matches are exact and case-sensitive. For example, ".JPG" or "XSIG" pass
            // through unchanged. This runs before the empty check, so a null extension goes
            // straight to the name-based guess.
            if (".jpg".equals(docGestor.getExtension()))
                docGestor.setExtension("jpg");
            if ("shtml".equals(docGestor.getExtension()))
                docGestor.setExtension("html");
            if ("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension()))
                docGestor.setExtension("xml");

            if(docGestor.getExtension()==null||docGestor.getExtension().isEmpty())
                docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));


            lan6Documento.setFormat(docGestor.getExtension());
            String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DP");
            lan6Documento.setNaturaleza(metadatoNaturaleza);

            log.info("lan6Documento.setTitulo: " + tituloDoc + 
                      " lan6Documento.setNombre: " + nombreDoc +
                      " lan6Documento.setFormat: " + docGestor.getExtension()+
                      " lan6Documento.setNaturaleza: " + metadatoNaturaleza);
            
            try
            {
                lan6Documento.setContenido(docGestor.getFichero());
            }
            catch(Exception ex)
            {
                log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi", ex);
                throw ex;
            }

            // Dokusi: Comprobar si existe el documento en el gestor para actualizarlo                                
             if (MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DP",adapt))
             {                                 
                 return true;                                                        
             }
             
             
            try
            {
                idDocumento = servicios.guardarDocumento(lan6Documento);
            }
            catch(Lan6Excepcion ex)
            {
                log.error("Error lan6Exception en la llamada setDocumentoPresentado  - servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi", ex);
                throw ex;
            }
            
            // An empty or null OID is not an exception. It only logs and returns false.
            if (idDocumento != null && !idDocumento.isEmpty())
            {
                log.info("Documento Guardado Correctamente en Dokusi OID - Id_DocumentoGuardado : " + idDocumento);
                // The result reflects the Dokusi upload only. If storing the OID link returns
                // false, it is just logged and true is still returned. If it throws, the upload
                // has already happened and the error is recorded with this OID.
                resultado = true;
                try
                {
                    boolean result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DP",adapt);
                    if(!result)
                        log.info("Se ha presentado un error a intentar guardar el documento en BD - CLaves de flexia y rlacion con el OID devuelto por dokusi");
                }
                catch(Exception ex)
                {
                    log.error("Error al guardar el OID  en BD Flexia *** ", ex);
                    throw ex;
                }                
            }
            else
            {
                log.info("No se ha podido realizar la operaci\u00c3\u00b3n Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
            }
            return resultado;
        }
        
        
        catch(Lan6Excepcion ex)
        {
            log.info("Lan6Excepcion  al  guardarDocumentoPresentado en Dokusi - ", ex);
            try
            {
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0 ) ? ex.getMessages().get(0).toString().toString() : ""));
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() ) : "";
                String mensajeExcepcion = (ex.getMessages().size() > 0 ) ? ex.getMessages().get(0).toString(): "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                                "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_PRE", "Error al dar de alta un documento presentado de DOKUSI. LLamada Metodo setDocumentoPresentado()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean , ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoPresentado()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex2)
            {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex2);
                throw new AlmacenDocumentoTramitacionException (idError, ex2.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException (idError, ex.getTrazaExcepcion());
        }
        catch(Exception ex)
        {
            log.info("Exception en la llamada a Dokusi para dar de alta un Documento Presentado - DOKUSI: " + idDocumento, ex);
            try
            {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() ) : "";
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                                "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean , ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoPresentado()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex2)
            {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex2);
                throw new AlmacenDocumentoTramitacionException (idError, ex2.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException (idError, ex.getMessage());
        }    
    }

}
