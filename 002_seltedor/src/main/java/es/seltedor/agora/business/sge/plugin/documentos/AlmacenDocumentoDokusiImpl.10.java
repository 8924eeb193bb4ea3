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
import java.sql.Connection;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Document store for supplementary-field documents at procedure-step level, kept either in Dokusi
 * or directly in the database. Every failure is recorded through GestionarErroresDokusi and
 * rethrown as AlmacenDocumentoTramitacionException, which carries the recorded error id.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {

    private final Logger log                   =     Logger.getLogger(AlmacenDocumentoDokusiImpl.class);


    @Override
    public Documento getDocumentoDatosSuplementariosTramite(Documento doc) throws AlmacenDocumentoTramitacionException {
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        int idError = 0;
        try {
            AdaptadorSQLBD adapt = null;
            try {
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD( String.valueOf(docGestor.getCodMunicipio()) );
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento Campo Suplementario Nivel de Tramite", ex);
                throw ex;
            }
            
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                // The expediente number must contain at least one "/" and a numeric first part.
                // For "2019/PRC/17", ejercicio is 2019 and the procedure is PRC. Without a "/" or
                // with a non-numeric year, the exception ends in the generic handler.
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                // A year already set on the document wins over the one taken from the expediente
                // number.
                if (docGestor.getEjercicio() == 0) {
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                docGestor.setCodProcedimiento(codProcedimiento);
            }
            
            // This runs after the expediente fields are filled, so the lookup receives the
            // completed docGestor. A null or empty OID means the document is stored only in the
            // database.
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DCST", adapt);

            if (oidDoc != null && !oidDoc.equals("")) { // SI TIENE OID significa que el documento está almacenado en el gestor documental y sólo nos falta el contenido del documento
                //DATOS PARA EL PLUGIN.
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), adapt);
                // A missing Platea procedure code aborts with a plain Exception, recorded as
                // PLUG_DOK_ERROR_GENERICO.
                if(idProc==null || idProc.equals("")){
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento()); 
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc+");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                try {
                    Lan6Documento doclan6 = servicios.consultarDocumento(oidDoc);
                    // A null answer leaves the fichero unchanged. The document is still returned,
                    // with no error raised.
                    if(doclan6!=null){
                        docGestor.setFichero(doclan6.getContenido());
                    }else{
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                    }
                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error en al recuperar el documento de un campo suplementario a nivel de tramite desde desde DOKUSI : ", ex);
                    // Rethrown so the outer handler records it under FLEX_PLUG_DOK_GETDOC_CST.
                    throw ex;
                 }
            } else {
                // SI NO TIENE OID RECUPERO EL CONTENIDO DEL DOCUMENTO DIRECTAMENTE DE LA BASE DE DATOS
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoCampoSuplTraBD(docGestor, adapt);
                // A missing database content is only logged. The caller gets the document without
                // fichero.
                if (contenido == null) {
                    log.info("No se ha podido recuperar el Contenido del Documento de BD" + docGestor.getNumeroExpediente());
                } else {
                    docGestor.setFichero(contenido);
                }
            }
            return docGestor;
        } catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  hacer getDocumentoDatoSuplementarioTramite - Dokusi - ", ex);
            try {
                // The size check keeps an empty message list from throwing
                // IndexOutOfBoundsException inside the handler.
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString().toString() : ""));
                //Datos Error para Preparar ErrorBean
                String causaExcepcion    = ex.getCause()!=null?(ex.getCause().getMessage()!=null?(ex.getCause().getMessage() + " - " + ex.getCause().toString()):ex.getCause().toString()):"";
                String mensajeExcepcion  = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError        = ex.getTrazaExcepcion();
                // CONTRUCCIÓN DE LA EXCEPCION LAN6
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_GETDOC_CST", "Error al consultar un documento en un campo suplementario a nivel de Tramite en DOKUSI. LLamada Metodo getDocumentoDatoSuplementarioTramite()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                //LLAMADA A SERVICIO DE CONTROL DE ERRORES PLATEA
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "",(this.getClass().getName() + ".getDocumentoDatosSuplementariosTramite()"));
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // If recording fails, idError is still 0 and the message is the recording error's,
                // not the original Dokusi error's.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            // The Dokusi trace, not the short message, becomes the exception text.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi para consultar un Documento de un campo suplementario a nivel de tramite - DOKUSI: " + oidDoc, ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                //Datos Error para Preparar ErrorBean
                String causaExcepcion    = ex.getCause()!=null?(ex.getCause().getMessage()!=null?(ex.getCause().getMessage() + " - " + ex.getCause().toString()):ex.getCause().toString()):"";
                String mensajeExcepcion  = ex.getMessage();
                // The full stack trace comes from commons-lang, because a generic Exception has no
                // Lan6 trace.
                String trazaError        = ExceptionUtils.getStackTrace(ex);
                //CONTRUCCIÓN DE LA EXCEPCION LAN6
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                //LLAMADA A SERVICIO DE CONTROL DE ERRORES PLATEA
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "",(this.getClass().getName() + ".getDocumentoDatosSuplementariosTramite()"));
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            // ex.getMessage() may be null, for example for a NullPointerException.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }

    }
    
    @Override
    public boolean eliminarDocumentoDatosSuplementariosTramite(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {
        boolean result = false;
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        int idError = 0;
        try {
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                if (docGestor.getEjercicio() == 0) {
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                docGestor.setCodProcedimiento(codProcedimiento);
            }
            
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DCST", con);

            
            if (oidDoc != null && !oidDoc.equals("")) { // SI TIENE OID significa que el documento está almacenado en el gestor documental y hay que borrarlo tambien de alli
                //DATOS PARA EL PLUGIN.
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), con);
                if(idProc==null || idProc.equals("")){
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento()); 
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc+");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                try {
                    // Dokusi is deleted before the database. If the database delete then fails,
                    // the Dokusi copy is already gone while the row and its OID relation remain.
                    String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                    log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);
                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error el eliminar el documento en un campo suplementario a nivel de tramite desde DOKUSI " + oidDoc + " Expediente : " + docGestor.getNumeroExpediente(), ex);
                    // Rethrown so the outer handler records it under FLEX_PLUG_DOK_DELDOC_CST.
                    throw ex;
                }
                
                // BORRADO DEL DOCUMENTO EN BD Y, SI SE CONSIGUE, DE SU RELACION CON EL OID
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DCST",con);
                // The OID relation is removed only after the row is gone, and the result of that
                // removal becomes the method's result.
                if(result_borrarSoloBD){
                    result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DCST", con);
                }else{
                    log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente());
                }
            } else {
                // SI NO TIENE OID EL DOCUMENTO SOLO ESTA EN LA BASE DE DATOS Y SE BORRA DE ALLI
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD");
                // In the database-only branch the result is true exactly when the row was deleted.
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DCST",con);
                if(!result_borrarSoloBD){
                    log.info("No se ha podido Eliminar el documento DE CAMPOS SUPLEMENTARIOS  nivel de tramite de BD " + docGestor.getNumeroExpediente());
                }else{//SI SE HA BORRADO DE BD, PODEMOS ENTENDER QUE SE HA BORRADO
                    result = result_borrarSoloBD;
                }
            }
            return result;
        } catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  eliminarDocumentoDatosSuplementariosTramite - Dokusi - ", ex);
            try {
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString().toString() : ""));
                //Datos Error para Preparar ErrorBean
                String causaExcepcion    = ex.getCause()!=null?(ex.getCause().getMessage()!=null?(ex.getCause().getMessage() + " - " + ex.getCause().toString()):ex.getCause().toString()):"";
                String mensajeExcepcion  = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError        = ex.getTrazaExcepcion();
                //CONTRUCCIÓN DE LA EXCEPCION LAN6
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_CST", "Error al eliminar un documento en un campo suplementario a nivel de Tramite en DOKUSI. LLamada Metodo eliminarDocumentoDatoSuplementarioTramite()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                //LLAMADA A SERVICIO DE CONTROL DE ERRORES PLATEA
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "",(this.getClass().getName() + ".eliminarDocumentoDatosSuplementariosTramite()"));
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi para eliminar un Documento de un campo suplementario a nivel de tramite - DOKUSI: " + oidDoc, ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                //Datos Error para Preparar ErrorBean
                String causaExcepcion    = ex.getCause()!=null?(ex.getCause().getMessage()!=null?(ex.getCause().getMessage() + " - " + ex.getCause().toString()):ex.getCause().toString()):"";
                String mensajeExcepcion  = ex.getMessage();
                String trazaError        = ExceptionUtils.getStackTrace(ex);
                //CONTRUCCIÓN DE LA EXCEPCION LAN6
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                //LLAMADA A SERVICIO DE CONTROL DE ERRORES PLATEA
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "",(this.getClass().getName() + ".eliminarDocumentoDatosSuplementariosTramite()"));
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
    }

    
}
