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
 * Reads and stores external notification documents in DOKUSI through the Platea adapters, with a
 * local database fallback. Every failure inside the try blocks is recorded with
 * GestionarErroresDokusi and rethrown as AlmacenDocumentoTramitacionException, carrying the
 * recorded id.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {

    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);

    /**
     * Used only when a REINT document has no Platea procedure code, so it is stored in the
     * database instead of DOKUSI.
     */
    private AlmacenDocumentoDokusiImplBBDD almacenDocumentoDokusiImplBBDD = new AlmacenDocumentoDokusiImplBBDD();

    @Override
    public Documento getDocumentoExternoNotificacion(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {
        // The cast runs before the try, so a doc that is not a DocumentoGestor raises
        // ClassCastException without an error record being written.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        int idError=0;
        try {
            AdaptadorSQLBD adapt = null;
            try {
                // The adaptador is chosen by codMunicipio. A failure is logged and rethrown so the
                // generic handler below records it.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento",ex);
                throw ex;
            }
            // The expediente number is split on "/": "7/ABC/15" gives ejercicio 7 and
            // codProcedimiento "ABC". A non-numeric first part or a value without "/" throws, and
            // the generic handler catches it.
            if(docGestor.getNumeroExpediente()!=null && !docGestor.getNumeroExpediente().isEmpty()){
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                // Values already set on the document win. Ejercicio is filled only while it is 0,
                // and the procedure only while it is null or empty.
                if(docGestor.getEjercicio()==0 && ejercicio!=null ){
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                if(docGestor.getCodProcedimiento()==null || docGestor.getCodProcedimiento().equals("")){
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }
            //Recuperar el oid del documento
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,"DEAN",adapt);
            if(oidDoc!=null && oidDoc!=""){
                // The Platea procedure code decides which DOKUSI service instance is used. Without
                // it the read is aborted and recorded as a generic error.
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);
                if(idProc==null || idProc.equals("")){
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. "+ docGestor.getCodProcedimiento());
                }
                log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios("+idProc+");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                try {
                    Lan6Documento doclan6 = servicios.consultarDocumento(oidDoc);
                    // A null answer leaves the fichero unchanged. The document is still returned
                    // and no exception is raised.
                    if(doclan6!=null){
                        docGestor.setFichero(doclan6.getContenido());
                    }else{
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento("+oidDoc+") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                    }
                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error en al consultar un documento externo de notificacion en DOKUSI : ", ex);
                    throw ex;
                }
            }else{
                // Without an OID the content is read from the local database instead of DOKUSI.
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoExternoNotificacionBD(docGestor,adapt);
                // As with DOKUSI, missing content is only logged and the document is returned
                // without a fichero.
                if(contenido==null){
                    log.info("No se ha podido recueperar el Contenido del Documento externo de NOtificacion de BD" + docGestor.getNumeroExpediente());
                }else{
                    docGestor.setFichero(contenido);
                }
            }
            // Returns the same object that was passed in, with ejercicio, procedure and fichero
            // possibly filled in.
            return docGestor;
        }catch (Lan6Excepcion ex) {
            log.info(" Error Lan6Excepcion al hacer getDocumentoExternoNotificacion - Dokusi - ", ex);
           
            try {
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size()>0 ? ex.getMessages().get(0).toString().toString() : ""));
                // Cause text is "message - toString()" when the cause has a message, only
                // toString() when it has none, and "" when there is no cause.
                String causaExcepcion = ex.getCause()!=null ? (ex.getCause().getMessage()!=null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                // Only the first Lan6 message is recorded.
                String mensajeExcepcion = ex.getMessages().size()>0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_GETDOC_EXTN",
                "Error al consultar un documento externo de notificacion en DOKUSI. LLamada Metodo getDocumentoExternoNotificacion()", ex.gettipologia());
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc,"", this.getClass().getName() +".getDocumentoExternoNotificacion()");
                    log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+  ex.getMessage()  , ex1);  
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            // Here the exception carries the Lan6 trace, while the generic handler passes
            // getMessage().
            throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());
        } catch (Exception ex) {
            log.info("Ha habido una Exception " +  " en la llamada al Dokusi para consultar un Documento Externo de Notificacion- DOKUSI: "+ oidDoc, ex);
            String mensajeExcepcion = "";
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = ex.getCause()!=null ? (ex.getCause().getMessage()!=null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                // Generic errors use a fixed code and typology, whichever exception caused them.
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO",
                    "Se ha presentado una Exception general en el Plugin de Dokusi" , 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "",this.getClass().getName() +".getDocumentoExternoNotificacion()");
                    log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+  ex.getMessage()  , ex1);  
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
        }
    }
    
     @Override
    public boolean setDocumentoExternoNotificacion(Documento doc) throws AlmacenDocumentoTramitacionException {
        boolean resultado = false;
        // Starts as "" so that error records written before guardarDocumento returns still get a
        // value.
        String idDocumento = "";
        // Cast outside the try, as in getDocumentoExternoNotificacion.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        int idError=0;
        try {
           // *** ACTUALIZAR LOS DATOS DEL DOCUMENTO PARA QUE PUEDA SER PROCESADO CORRECTAMENTE EN DOKUSI *****************************
           if(docGestor.getNumeroExpediente()!=null && !docGestor.getNumeroExpediente().isEmpty()){
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                if(docGestor.getEjercicio()==0 && ejercicio!=null ){
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                if(docGestor.getCodProcedimiento()==null || docGestor.getCodProcedimiento().equals("")){
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }
        AdaptadorSQLBD adapt = null;
        try {
            adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
        } catch (Exception ex) {
            log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - setDocumento",ex);
            throw ex;
        }
        String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);
            
            if(idProcedimiento==null || idProcedimiento.equals("")){
                // Only REINT may go on without a Platea procedure code, and it is stored in the
                // database. Any other procedure is aborted and recorded as a generic error.
                if("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento())){
                    // Sin procedimiento de Platea se guarda en BD
                    return almacenDocumentoDokusiImplBBDD.setDocumentoExternoNotificacionBBDD(docGestor);
                }
                log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. "+ docGestor.getCodProcedimiento());
            }

            log.info("Instanciamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios("+idProcedimiento+");");
            Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);
            Lan6Documento lan6Documento = new Lan6Documento();
            // Fixed document type and origin for every document sent from here.
            lan6Documento.setTipoDocumental("ejgv_d_archivo");
            lan6Documento.setOrigen("CIUDADANIA");
            
            /**** SUSTITUIMOS EN EL NOMBRE DEL FICHERO LOS CARACTERES NO PERMITIDOS ********/
            String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());

            String nombreDoc = "";
            String tituloDoc = "";
            try {
                // Both name and title come from getNombreDocumento, so they are equal. When the
                // list is null or empty, both stay "".
                if (listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0) {
                        nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                        tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                }
            } catch (Exception ex) {
                log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI",ex);
                throw ex;
            }

            lan6Documento.setTitulo(tituloDoc);
            lan6Documento.setNombre(nombreDoc);
            // Extensions are compared exactly and case-sensitively, so ".jpg" becomes "jpg" but
            // "JPG" is left as is. A null extension passes these checks unchanged.
            if(".jpg".equals(docGestor.getExtension())){
                docGestor.setExtension("jpg");
            }
            if("shtml".equals(docGestor.getExtension())){
                docGestor.setExtension("html");
            }
            // Both signed and data files are sent with the xml format.
            if("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension()) ){
                docGestor.setExtension("xml");
            }
            // This runs after the mappings above, so only a still-missing extension is guessed
            // from the cleaned name.
            if(docGestor.getExtension()== null || docGestor.getExtension().isEmpty() ){
               docGestor.setExtension( MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
            }

            // Must come after the normalisation above so the mapped extension is the one sent.
            lan6Documento.setFormat(docGestor.getExtension());
            String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DEAN");
            lan6Documento.setNaturaleza(metadatoNaturaleza);
            log.info("lan6Documento.setTitulo: " + tituloDoc + " lan6Documento.setNombre: " + nombreDoc + " lan6Documento.setFormat: " + docGestor.getExtension() +" lan6Documento.setNaturaleza: " + metadatoNaturaleza);
            try {
                lan6Documento.setContenido(docGestor.getFichero());
            } catch (Exception ex) {
                log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi",ex);
                throw ex;
            }
            try {
                idDocumento = servicios.guardarDocumento(lan6Documento);
            } catch (Lan6Excepcion ex) {
                log.error("Error en la llamada al servicio al dar de alta un documento externo de notificacion :  idDocumento = servicios.guardarDocumento(lan6Documento)" + " - Jar de Dokusi", ex);
                throw ex;
            }
            // A non-empty OID marks success even if grabarDatosDocumentoSubidoGestor returns
            // false; that case is only logged.
            if(idDocumento!=null && idDocumento!=""){
                log.info("Documento Guardado Correctamente en Dokusi OID- Id_DocumentoGuardado : " + idDocumento);
                resultado = true;
               try {
                    boolean result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor,idDocumento , "DEAN",adapt);
                    if(!result){
                        log.info("Se ha presentado un error a intentar guardar los datos de clave primaria en flexia y relacion con oid del documento subido a dokusi");
                    }
                } catch (Exception ex) {
                    log.error("Error al guardar el OID  y clave del doc en flexia en BD  *** ", ex);
                    throw ex;
                }
            }else{
                // An empty or null OID returns false without an exception or error record.
                log.info("No se ha podido realizar la operación Guardar Documento" +" - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
            }
            return resultado;
            
        }catch (Lan6Excepcion ex) {
            log.info(" Error Lan6Excepcion al hacer setDocumentoExternoNotificacion - Dokusi - ", ex);
           
            try {
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size()>0 ? ex.getMessages().get(0).toString().toString() : ""));
                String causaExcepcion = ex.getCause()!=null ? (ex.getCause().getMessage()!=null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessages().size()>0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_EXTN",
                "Error al dar de alta un documento externo de notificacion  en DOKUSI. LLamada Metodo setDocumentoExternoNotificacion()", ex.gettipologia());
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento,"", this.getClass().getName() +".setDocumentoExternoNotificacion()");
                    log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+  ex.getMessage()  , ex1);  
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());
        } catch (Exception ex) {
            log.info("Ha habido una Exception " +  " en la llamada al Dokusi para dar de alta un Documento Externo de Notificacion- DOKUSI: "+ idDocumento, ex);
            String mensajeExcepcion = "";
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = ex.getCause()!=null ? (ex.getCause().getMessage()!=null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO",
                    "Se ha presentado una Exception general en el Plugin de Dokusi" , 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "",this.getClass().getName() +".setDocumentoExternoNotificacion()");
                    log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+  ex.getMessage()  , ex1);  
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
        }
    }

}
