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
 * Document store backed by the Dokusi document manager through the Platea adapters; documents of
 * REINT procedures are delegated to the database implementation held below.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {

    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);
    /**
     * Used only by setDocumentoExternoNotificacion, for REINT procedures.
     */
    private AlmacenDocumentoDokusiImplBBDD almacenDocumentoDokusiImplBBDD = new AlmacenDocumentoDokusiImplBBDD();

    /**
     * Método utilizado para recuperar el documento externo de notificación del
     * gestor documental de Dokusi, o de BBDD si no está en el gestor.
     * Cualquier excepción es registrada en BBDD mediante los servicios de
     * Dokusi y se relanza como AlmacenDocumentoTramitacionException.
     *
     * @param doc DocumentoGestor con los parametros para recuperar el
     * documento de Notificación.
     * @param con
     * @return el documento con su contenido
     * @throws
     * es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException
     */
    public Documento getDocumentoExternoNotificacion(Documento doc, Connection con)
            throws AlmacenDocumentoTramitacionException {

        // The cast is outside the try, so a Documento that is not a DocumentoGestor fails with
        // ClassCastException and no error is recorded in BD.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        int idError = 0;
        AdaptadorSQLBD adapt = null;

        try {

            try {
                // The adapter is chosen per municipality code and is passed to every later lookup,
                // so it must be obtained first.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento", ex);
                throw ex;
            }//try-catch                    

            // Fills ejercicio and procedure code from a number such as "1234/ABC/5" (ejercicio
            // 1234, code "ABC"), but only where the caller left them at 0 or empty. A number with
            // no "/" or a non-numeric first part throws, and the generic catch records and
            // rethrows it.
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                //Recuperamos el ejercicio                                     
                if (docGestor.getEjercicio() == 0) {
                    if (ejercicio != null) {
                        docGestor.setEjercicio(Integer.valueOf(ejercicio));
                    }
                }
                //Recuperamos el codigo de Procedimiento
                if (docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")) {
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }

            //Recuperamos el OID del documento de Dokusi con los datos VO recibidos.
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DEAN", adapt);

            if (oidDoc != null && oidDoc != "") {

                // The Platea code is derived from the numero de expediente, not from
                // getCodProcedimiento(), even though the log and message below show the latter.
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);

                if (idProc == null || idProc.equals("")) {
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }//if (idProc == null || idProc.equals(""))

                log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);

                try {

                    Lan6Documento doclan6 = servicios.consultarDocumento(oidDoc);

                    // A null result leaves the fichero unchanged; the method still returns
                    // docGestor without content and without an exception.
                    if (doclan6 != null) {
                        //La informacion está en el Dokusi
                        docGestor.setFichero(doclan6.getContenido());
                    } else {
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                    }//if (doclan6 != null)                

                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error en al consultar un documento externo de notificacion en DOKUSI : ", ex);
                    throw ex;
                }

            } else {
                //No esta en el gestor, miramos en BBDD
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                // With no OID the content is read from BD instead; a null result is only logged,
                // as in the Dokusi branch.
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoExternoNotificacionBD(docGestor, adapt);

                if (contenido == null) {
                    log.info("No se ha podido recueperar el Contenido del Documento externo de NOtificacion de BD" + docGestor.getNumeroExpediente());
                } else {
                    docGestor.setFichero(contenido);
                }//if (contenido == null)
            }//if(oidDoc != null && oidDoc != "")

        } catch (Lan6Excepcion ex) {
            log.info(" Error Lan6Excepcion al hacer getDocumentoExternoNotificacion - "
                    + "Dokusi - ", ex);

            //Grabamos el error en BD
            try {

                // getMessages() may be empty, so the first message is read only when size() > 0.
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString().toString() : ""));

                // Cause text is "message - toString()" when the cause has a message, its
                // toString() alone otherwise, and "" with no cause.
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();

                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_GETDOC_EXTN", "Error al consultar un documento externo de notificacion en DOKUSI. LLamada Metodo getDocumentoExternoNotificacion()", ex.gettipologia());
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);

                // oidDoc is still "" if the failure happened before the OID lookup.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoExternoNotificacion()");

                log.error("Error Registrado en BD correctamente. " + idError);

            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea." + " Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // If recording fails, idError keeps its initial 0 and the recording error's
                // message replaces the original one.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }//try-catch

            // Carries the adapter trace, not the message, so callers get the full detail.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());

        } catch (Exception ex) {

            log.info("Ha habido una Exception  en la llamada al Dokusi "
                    + "para consultar un Documento Externo de Notificacion- DOKUSI: " + oidDoc, ex);

            String mensajeExcepcion = "";
            //Grabamos el error en BD
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());

                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);

                // Generic failures are recorded with a fixed code and tipologia 1, unlike the
                // Lan6Excepcion path, which takes ex.gettipologia().
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);

                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoExternoNotificacion()");

                log.error("Error Registrado en BD correctamente. " + idError);

            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea." + " Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }//try-catch

            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }//try-catch

        return docGestor;
    }//getDocumento

    /**
     * Método utilizado para dar de alta un documento externo de notificación
     * en el gestor documental de Dokusi. Los procedimientos REINT se guardan
     * en BBDD. Cualquier excepción es registrada en BBDD mediante los
     * servicios de Dokusi y se relanza como
     * AlmacenDocumentoTramitacionException.
     *
     * @param doc DocumentoGestor con los datos y el contenido del documento
     * de Notificación.
     *
     * @return true si el documento se ha guardado
     * @throws
     * es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException
     */
    public boolean setDocumentoExternoNotificacion(Documento doc) throws AlmacenDocumentoTramitacionException {
        boolean resultado = false;
        String idDocumento = "";
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        int idError = 0;

        try {

            // Same derivation as in getDocumentoExternoNotificacion; here it runs before the
            // adapter is obtained, so a malformed number fails first.
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                //Recuperamos el ejercicio                                     
                if (docGestor.getEjercicio() == 0) {
                    if (ejercicio != null) {
                        docGestor.setEjercicio(Integer.valueOf(ejercicio));
                    }
                }
                //Recuperamos el codigo de Procedimiento
                if (docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")) {
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }

            AdaptadorSQLBD adapt = null;
            try {
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - setDocumento", ex);
                throw ex;
            }//try-catch

            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);
            // A null, empty or REINT Platea code is accepted only when the document's own
            // procedure code is REINT; any other procedure is rejected. A document coded REINT
            // whose Platea code is something else still goes to Dokusi.
            if (idProcedimiento == null || idProcedimiento.isEmpty() || "REINT".equalsIgnoreCase(idProcedimiento)) {
                // Los documentos de procedimientos REINT se guardan en BBDD
                if("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento())){
                    // Returns straight away: nothing is sent to Dokusi and no OID is recorded.
                    return almacenDocumentoDokusiImplBBDD.setDocumentoExternoNotificacionBBDD(docGestor);
                }else{
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
            }

            //Instanciamos el servicio "Dokusi" de Platea.
            log.info("Instanciamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
            Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);


            // Dejamos preparados los atributos obligatorios en DOKUSI: 
            // Titulo documento, Nombre del Fichero, Extension. Solo se setea el contenido después
            Lan6Documento lan6Documento = new Lan6Documento();
            
            lan6Documento.setTipoDocumental("ejgv_d_archivo");
            lan6Documento.setOrigen("CIUDADANIA");
            
            // With a null or empty list, nombreDoc and tituloDoc stay "", so Dokusi receives an
            // empty title and name and the extension guess below works on "".
            String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
            String nombreDoc = "";
            String tituloDoc = "";
            try {
                if (listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0) {
                    nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                    // Title and name always get the same sanitised value.
                    tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                }
            } catch (Exception ex) {
                log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI", ex);
                throw ex;
            }

            lan6Documento.setTitulo(tituloDoc);
            lan6Documento.setNombre(nombreDoc);

            // These comparisons are case-sensitive: ".JPG" or "XSIG" pass through unchanged.
            if (".jpg".equals(docGestor.getExtension())) {
                docGestor.setExtension("jpg");
            }

            if ("shtml".equals(docGestor.getExtension())) {
                docGestor.setExtension("html");
            }

            // Signature and data files are sent to Dokusi with format "xml".
            if ("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension())) {
                docGestor.setExtension("xml");
            }

            //Comprobamos que la extension no esta vacia, y sino se la "adivinamos"
            if (docGestor.getExtension() == null || docGestor.getExtension().isEmpty()) {
                docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
            }//if (docGestor.getExtension() == null || docGestor.getExtension().isEmpty())

            lan6Documento.setFormat(docGestor.getExtension());

            //Recuperamos la "naturaleza" del documento para Dokusi.
            String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DEAN");
            lan6Documento.setNaturaleza(metadatoNaturaleza);
            log.info("lan6Documento.setTitulo: " + tituloDoc
                    + " lan6Documento.setNombre: " + nombreDoc
                    + " lan6Documento.setFormat: " + docGestor.getExtension()
                    + " lan6Documento.setNaturaleza: " + metadatoNaturaleza);

            try {
                // Wrapped on its own so a failure while loading the content is logged with its own
                // message before the generic handler records it.
                lan6Documento.setContenido(docGestor.getFichero());
            } catch (Exception ex) {
                log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi", ex);
                throw ex;
            }//try-catch   

            //Llamamos al servicio de Platea para guardar el Documento.
            try {
                idDocumento = servicios.guardarDocumento(lan6Documento);
            } catch (Lan6Excepcion ex) {
                log.error("Error en la llamada al servicio al dar de alta un documento externo de notificacion :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi", ex);
                throw ex;
            }//try-catch                

            // Any non-empty id counts as a successful upload; resultado is set before the OID is
            // written to BD.
            if (idDocumento != null && idDocumento != "") {
                log.info("Documento Guardado Correctamente en Dokusi"
                        + " OID- Id_DocumentoGuardado : " + idDocumento);
                resultado = true;

                //Guardamos el OID del doc en la BD de Flexía
                try {
                    // A false result is only logged and the method still returns true. An
                    // exception instead reaches the generic catch, although the document already
                    // exists in Dokusi.
                    boolean reslt = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DEAN", adapt);
                    if (!reslt) {
                        log.info("Se ha presentado un error a intentar guardar los datos de clave primaria en flexia y relacion con oid del documento subido a dokusi");
                    }
                } catch (Exception ex) {
                    log.error("Error al guardar el OID  y clave del doc en flexia en BD  *** ", ex);
                    throw ex;
                }

            } else {
                // Returns false with no exception and nothing recorded in BD.
                log.info("No se ha podido realizar la operaci\u00c3\u00b3n Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
            }//if (idDocumento != null && idDocumento != "")

            return resultado;

        } catch (Lan6Excepcion ex) {

            log.info(" Error Lan6Excepcion al hacer setDocumentoExternoNotificacion - "
                    + "Dokusi - ", ex);

            //Grabamos el error en BD
            try {

                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString().toString() : ""));

                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();

                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_EXTN", "Error al dar de alta un documento externo de notificacion  en DOKUSI. LLamada Metodo setDocumentoExternoNotificacion()", ex.gettipologia());
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);

                // idDocumento is "" unless guardarDocumento had already returned.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoExternoNotificacion()");

                log.error("Error Registrado en BD correctamente. " + idError);

            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea." + " Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // If recording fails, idError keeps its initial 0.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }//try-catch

            // Carries the adapter trace, matching getDocumentoExternoNotificacion.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());

        } catch (Exception ex) {

            log.info("Ha habido una Exception  en la llamada al Dokusi para dar de alta un"
                    + " Documento Externo de Notificacion- DOKUSI: " + idDocumento, ex);

            String mensajeExcepcion = "";
            //Grabamos el error en BD
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());

                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);

                // Same generic code and tipologia 1 as in getDocumentoExternoNotificacion; only
                // the method name passed to grabarError differs.
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);

                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoExternoNotificacion()");

                log.error("Error Registrado en BD correctamente. " + idError);

            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea." + " Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }//try-catch

            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }//try-catch    
    }//setDocumentoExternoNotificacion
}
