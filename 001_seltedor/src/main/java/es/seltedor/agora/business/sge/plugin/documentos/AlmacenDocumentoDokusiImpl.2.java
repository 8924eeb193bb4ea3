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
 * Storage for processing documents. Content is read from Dokusi when an OID is recorded for the
 * document, and from the database otherwise.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {

    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);

    /**
     * Returns the document content, or null when neither Dokusi nor the database returns it. Side
     * effect: when Dokusi is queried, the extension and MIME type of doc are overwritten to match
     * the format requested. Every failure that gets past the cast is reported as
     * AlmacenDocumentoTramitacionException carrying the registered error id, which is 0 if
     * registration did not happen or failed.
     */
    public byte[] getDocumento(Documento doc) throws AlmacenDocumentoTramitacionException {
        byte[] documentoReturn = null;
        // The cast is outside the try, so a Documento that is not a DocumentoGestor raises
        // ClassCastException unwrapped and no error is registered.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        // Starts as "" rather than null so that error registration has a value even if the failure
        // comes before the OID lookup.
        String oidDoc = "";
        // 0 means no error has been registered yet.
        int idError = 0;

        try {
            AdaptadorSQLBD adapt = null;
            try {
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento", ex);
                // Rethrown so the outer catches register the error and wrap it.
                throw ex; // re-lanzo el error para que termine el proceso.
            }
            if (docGestor.isDocRelacion()) {
                // Si el ejercicio = 0, paso lo extraigo del numero de relacion
                if ( docGestor.getEjercicio() == 0 && docGestor.getNumeroRelacion()!= null && !docGestor.getNumeroRelacion().isEmpty() )
                {
                    // The part before the first "/" is parsed as the year. For example "12/ABC/34"
                    // gives 12. A non-numeric prefix throws NumberFormatException, which the
                    // general catch registers and wraps.
                    String paramNumExp[] = docGestor.getNumeroRelacion().split("/");
                    String ejercicio = paramNumExp[0];
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));                    
                }
                // Relation documents are looked up with type "DCRE". Expediente documents use "DT"
                // (see 145).
                oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DCRE", adapt);
                // A null or empty OID means the document is not in Dokusi, so its content is read
                // from the database instead.
                if (oidDoc != null && !oidDoc.equals("")) {
                    // El codigo de procedimiento de Platea se saca de la configuracion en properties
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);
                    if (idProc == null || idProc.equals("")) {
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        // Goes to the general catch and is registered under
                        // FLEX_PLUG_DOK_GETDOC_TRAM.
                        throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }
                    /**
                     * 1. Vamos por el oid recuperado a buscar el contenido del
                     * documento al GESTOR DOKUSI
                     */
                    log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    try {
                        Lan6Documento doclan6 = null;
                        // Calls coming from notifications always request the pdf format.
                        if (docGestor.isDesdeNotificacion()) {
                            /**
                             * Si la llamada viene a traves de NOTIFICACIONES si
                             * o si va a ser un PDF es el documento firmado
                             */
                            log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde Notificaciones");
                            Lan6Documento doclan6temp = new Lan6Documento();
                            doclan6temp.setIdDocumento(oidDoc);
                            doclan6temp.setFormat("pdf");
                            // Le pongo tambien la extension del documento por si la tuviera
                            // Asi siempre estará actualizada con el pdf, porque no quiero por ejemplo que se me quede en odt
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a pdf");
                            // The caller's object is changed before Dokusi is called, so the new
                            // extension and MIME type stay even if consultarDocumento fails or
                            // returns null.
                            doc.setExtension("pdf");
                            doc.setTipoMimeContenido("application/pdf");
                            doclan6 = servicios.consultarDocumento(doclan6temp);
                            log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension pdf");
                        } else {
                            // Si la llamada viene por TRAMITE, el formato se fuerza segun la extension:
                            // odt o pdf si la trae informada o se deduce del nombre; doc en el resto de casos.
                            log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde el TrÃ¡mite" );
                            
                            Lan6Documento doclan6temp = new Lan6Documento();
                            doclan6temp.setIdDocumento(oidDoc);

                            // && binds tighter than ||, so this is true when the declared
                            // extension is odt or the name suggests odt. It is checked before pdf,
                            // so a document declared "pdf" but whose name gives "odt" is fetched
                            // as odt.
                            if (docGestor.getExtension() != null && docGestor.getExtension().equalsIgnoreCase("odt") || MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("odt")) {
                                doclan6temp.setFormat("odt");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a odt");
                                doc.setExtension("odt");
                                doc.setTipoMimeContenido("application/vnd.oasis.opendocument.text");
                            } else if (docGestor.getExtension() != null && docGestor.getExtension().equalsIgnoreCase("pdf") || MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("pdf")) {
                                doclan6temp.setFormat("pdf");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a PDF es el documento firmado");
                                doc.setExtension("pdf");
                                doc.setTipoMimeContenido("application/pdf");
                            } else {
                                doclan6temp.setFormat("doc");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a doc");
                                doc.setExtension("doc");
                                doc.setTipoMimeContenido("application/msword");
                            }
                            doclan6 = servicios.consultarDocumento(doclan6temp);
                            log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension doc");
                        }
                        // A null result is not an error. The method just returns null.
                        if (doclan6 != null) {
                            documentoReturn = doclan6.getContenido();
                        } else {
                            log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                        }
                    } catch (Lan6Excepcion ex) {
                        log.error("Error al recuperar un documento de tramitacion de una relaciÃ³n desde Dokusi ", ex);
                        // Registro de errores en BD
                        try {
                            log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString().toString() : ""));
                            // Gives "message - toString" of the cause, only toString if the cause
                            // has no message, and "" if there is no cause.
                            String causaExcepcion = ex.getCause() != null ? ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() : "";
                            String mensajeExcepcion = ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                            String trazaError = ex.getTrazaExcepcion();
                            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLU_DOK_GETD_TRA_REL", "Error al recuperar un documento de tramitaciÃ³n en Dokusi, para una relaciÃ³n de expedientes. LLamada Metodo getDocumento()", ex.gettipologia());
                            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                            // The id is kept in idError so the outer catch can pass it on in the
                            // exception.
                            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumento()");
                            log.error("Error Registrado en BD correctamente. " + idError);
                        } catch (Exception ex1) {
                            log.error(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                            // If registering fails, ex1 goes to the general catch. Its message
                            // will not match the codes checked there, so a second registration is
                            // attempted, this time as a general error.
                            throw ex1; // Registro el error inicial y devuelvo el error al registrar el error.
                        }
                        // This is a plain Exception, not a Lan6Excepcion, so it skips the catch at
                        // 238 and lands in the general catch, which recognises it only by this
                        // exact message text.
                        throw new Exception("FLEX_PLU_DOK_GETD_TRA_REL");
                    }

                } else {
                    log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                    // Fallback for relation documents with no OID. A null result is logged and the
                    // method returns null.
                    byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoRelacionExpedientesBD(docGestor, adapt);
                    if (contenido == null) {
                        log.info("No se ha podido recueperar el Contenido del Documento de BD" + docGestor.getNumeroRelacion());
                    } else {
                        documentoReturn = contenido;
                    }
                }
            } else {
                // Si el ejercicio = 0, paso lo extraigo del numero de expediente
                if ( docGestor.getEjercicio() == 0 && docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty() )
                {
                    // The part before the first "/" is parsed as the year. For example "12/ABC/34"
                    // gives 12. A non-numeric prefix throws NumberFormatException, which the
                    // general catch registers and wraps.
                    String paramNumExp[] = docGestor.getNumeroExpediente().split("/");
                    String ejercicio = paramNumExp[0];
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));                   
                }
                oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DT", adapt);
                if (oidDoc != null && !oidDoc.equals("")) {
                    // El codigo de procedimiento de Platea se saca de la configuracion en properties
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);
                    if (idProc == null || idProc.equals("")) {
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }
                    /**
                     * 1. Vamos por el oid recuperado a buscar el contenido del
                     * documento al GESTOR DOKUSI
                     */
                    log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    try {
                        Lan6Documento doclan6 = null;
                        if (docGestor.isDesdeNotificacion()) {
                            /**
                             * Si la llamada viene a traves de NOTIFICACIONES si
                             * o si va a ser un PDF es el documento firmado
                             */
                            log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde Notificaciones" );
                            Lan6Documento doclan6temp = new Lan6Documento();
                            doclan6temp.setIdDocumento(oidDoc);
                            doclan6temp.setFormat("pdf");
                            // Le pongo tambien la extension del documento por si la tuviera
                            // Asi siempre estará actualizada con el pdf, porque no quiero por ejemplo que se me quede en odt
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a pdf");
                            // The caller's object is changed before Dokusi is called, so the new
                            // extension and MIME type stay even if consultarDocumento fails or
                            // returns null.
                            doc.setExtension("pdf");
                            doc.setTipoMimeContenido("application/pdf");
                            doclan6 = servicios.consultarDocumento(doclan6temp);
                            log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension pdf");
                        } else {
                            // Si la llamada viene por TRAMITE, el formato se fuerza segun la extension:
                            // odt o pdf si la trae informada o se deduce del nombre; doc en el resto de casos.
                            log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde el TrÃ¡mite" );
                            
                            Lan6Documento doclan6temp = new Lan6Documento();
                            doclan6temp.setIdDocumento(oidDoc);

                            // && binds tighter than ||, so this is true when the declared
                            // extension is odt or the name suggests odt. It is checked before pdf,
                            // so a document declared "pdf" but whose name gives "odt" is fetched
                            // as odt.
                            if (docGestor.getExtension() != null && docGestor.getExtension().equalsIgnoreCase("odt") || MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("odt")) {
                                doclan6temp.setFormat("odt");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a odt");
                                doc.setExtension("odt");
                                doc.setTipoMimeContenido("application/vnd.oasis.opendocument.text");
                            } else if (docGestor.getExtension() != null && docGestor.getExtension().equalsIgnoreCase("pdf") || MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("pdf")) {
                                doclan6temp.setFormat("pdf");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a PDF es el documento firmado");
                                doc.setExtension("pdf");
                                doc.setTipoMimeContenido("application/pdf");
                            } else {
                                doclan6temp.setFormat("doc");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a doc");
                                doc.setExtension("doc");
                                doc.setTipoMimeContenido("application/msword");
                            }
                            doclan6 = servicios.consultarDocumento(doclan6temp);
                            log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension doc");
                        }
                        if (doclan6 != null) {
                            documentoReturn = doclan6.getContenido();
                        } else {
                            log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                        }
                    } catch (Lan6Excepcion ex) {
                        log.error("Error al recuperar un documento de tramitacion desde Dokusi ", ex);
                        // Registro de errores en BD
                        try {
                            log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString().toString() : ""));
                            String causaExcepcion = ex.getCause() != null ? ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() : "";
                            String mensajeExcepcion = ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                            String trazaError = ex.getTrazaExcepcion();
                            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_GETDOC_TRAM", "Error al recuperar un documento de tramitaciÃ³n en Dokusi. LLamada Metodo getDocumento()", ex.gettipologia());
                            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumento()");
                            log.error("Error Registrado en BD correctamente. " + idError);
                        } catch (Exception ex1) {
                            log.error(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                            throw ex1; // Registro el error inicial y devuelvo el error al registrar el error.
                        }
                        throw new Exception("FLEX_PLUG_DOK_GETDOC_TRAM");
                    }
                } else {
                    log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                    // Fallback for expediente documents with no OID. A null result is logged and
                    // the method returns null.
                    byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoTramitacionBD(docGestor, adapt);
                    if (contenido == null) {
                        log.info("No se ha podido recueperar el Contenido del Documento de BD" + docGestor.getNumeroExpediente());
                    } else {
                        documentoReturn = contenido;
                    }
                }
            }
            
        } catch (Lan6Excepcion ex) {
            log.info(" Error de tipo Lan6Excepcion al consultar documento de tramitacion en Dokusi - getDocumento : " + ex.getMessage());
            // Registro de errores en BD
                try {
                    log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString().toString() : ""));
                    String causaExcepcion = ex.getCause() != null ? ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() : "";
                    String mensajeExcepcion = ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                    String trazaError = ex.getTrazaExcepcion();
                    Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_GETDOC_TRAM", "Error al recuperar un documento de tramitaciÃ³n en Dokusi. LLamada Metodo getDocumento()", ex.gettipologia());
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumento()");
                    log.error("Error Registrado en BD correctamente. " + idError);
                } catch (Exception ex1) {
                    log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                    // Here idError may still be 0 because registration did not complete.
                    throw new  AlmacenDocumentoTramitacionException(idError, ex1.getMessage()); // Registro el error inicial y devuelvo el error al registrar el error.
                }

            throw new  AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        } catch (Exception ex) {
            log.error("Se ha producido una exception al recuperar un Documento de tramitacion en el Expediente "+ docGestor.getNumeroExpediente(), ex);
            // Keep these two literals in step with the messages thrown at 125 and 225. A match
            // means the inner catch has already registered the error, so it is rethrown with the
            // same idError and is not registered a second time. Any other message counts as a
            // general error and is registered below.
            if ( (ex.getMessage() != null && ex.getMessage().equals("FLEX_PLUG_DOK_GETDOC_TRAM")) ||
                 (ex.getMessage() != null && ex.getMessage().equals("FLEX_PLU_DOK_GETD_TRA_REL")) )
            {
                // El error ya esta registrado: se relanza con el mismo mensaje de error
                throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
            } else {
                log.info("Excepcion General al  consultar documento de tramitacion en Dokusi - ", ex);
                String mensajeExcepcion ="";
                // Registro de errores en BD
                try {
                    log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                    String causaExcepcion = ex.getCause() != null ? ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() : "";
                    mensajeExcepcion =  ex.getMessage();
                    String trazaError = ExceptionUtils.getStackTrace(ex);
                    // A general exception carries no tipologia, so 1 is used.
                    Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_GETDOC_TRAM", "Error al recuperar un documento de tramitaciÃ³n en Dokusi. LLamada Metodo getDocumento()", 1); // tipo 1 de mi Servicio
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".setDocumento()");
                    log.error("Error Registrado en BD correctamente. " + idError);
                } catch (Exception ex1) {
                    log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                    throw new  AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                }
                throw new  AlmacenDocumentoTramitacionException(idError, ex.getMessage());
            }

        }

        // Null when the document was not found, in Dokusi or in the database.
        return documentoReturn;
    }

}
