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
import java.util.ArrayList;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {

    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);

    public void setDocumentosRegistro(ArrayList<Documento> documentos, Connection con) throws AlmacenDocumentoTramitacionException {
        // Starts as an empty DocumentoGestor so the error handlers have an object to pass to
        // grabarError even when the failure comes before any document is read.
        DocumentoGestor docGestor = new DocumentoGestor();
        String idDocumento = "";
        int idError = 0;
        try {
            if (documentos != null) {
                log.info(" Set documentos de registro Numero de Documento Recibidos : " + documentos.size());
                for (Documento doc : documentos) {
                    // Reset per document so an error record for this document never carries the
                    // OID of the previous one.
                    idDocumento = "";
                    // A Documento that is not a DocumentoGestor fails here with
                    // ClassCastException, which the generic handler records and wraps.
                    docGestor = (DocumentoGestor) doc;
                    String codProcedimiento = "";
                    log.info(" Documento a Tratar : " + docGestor.getNombreDocumento());
                    Boolean esDocScaneado = MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneado(docGestor, con);
                    // Must run before the check below and before the Platea lookup, since both
                    // read getCodProcedimiento(). The third argument is always false on upload,
                    // while getDocumentoRegistro passes esDigitalizacionFinalizada.
                    establecerCodProcedimientoDocRegistro(docGestor, esDocScaneado, false, con);
                    // A document goes to the database when it is not scanned and Dokusi is off for
                    // its procedure, or whenever it has no content. A scanned document with
                    // content always goes to Dokusi, whatever the procedure setting.
                    if ((!esDocScaneado && !validarDokusiActivoProcedimiento(docGestor.getCodProcedimiento(), con))
                            || (docGestor.getFichero() == null || !(docGestor.getFichero().length > 0))) {
                        log.info(" **  Guardamos el Documento en BBDD **  " + docGestor.getEjercicioAnotacion() + "/" + docGestor.getNumeroRegistro());
                        // A false result is only logged; the loop continues with the next
                        // document.
                        boolean result = MeLanbideDokusiManager.getInstance().guardarBBDDDocRegistro(docGestor);
                        if (result) {
                            log.info(" **  Documento Guardado Correctamente **  " + docGestor.getNombreDocumento());
                        } else {
                            log.info(" ** No se ha podido guardar en BBDD -PluginDokusi- el Documento de regitro paara **  " + docGestor.getEjercicioAnotacion() + "/" + docGestor.getNumeroRegistro() + " - " + docGestor.getNombreDocumento());
                        }
                        log.info(" **  Fin Guardando Documento de Registro en BBDD - Plugin Dokusi -  **  " + docGestor.getEjercicioAnotacion() + "/" + docGestor.getNumeroRegistro() + " - " + docGestor.getNombreDocumento());
                    } else {
                        String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlatea(docGestor.getCodProcedimiento(), con);
                        if ((idProcedimiento != null) && (!idProcedimiento.equals(""))) {
                            log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios("
                                    + idProcedimiento + ");");
                            Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);
                            Lan6Documento lan6Documento = new Lan6Documento();
                            // Every registry document is sent with the same document type and
                            // origin.
                            lan6Documento.setTipoDocumental("ejgv_d_archivo");
                            lan6Documento.setOrigen("ADMINISTRACION");

                            String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
                            // Title and name both come from getNombreDocumento(). They stay empty
                            // when the municipality has no forbidden-character list.
                            String nombreDoc = "";
                            String tituloDoc = "";
                            try {
                                if (listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0) {
                                    nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                                    tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());

                                }
                            } catch (Exception ex) {
                                log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI - Documentos Registro", ex);
                                throw (ex);
                            }
                            lan6Documento.setTitulo(tituloDoc);
                            lan6Documento.setNombre(nombreDoc);
                            // The extension mapping is case-sensitive and changes docGestor
                            // itself, so the caller and the later R_RED write see the normalized
                            // value. For example "xsig" becomes "xml", while "XSIG" or ".pdf" pass
                            // through unchanged.
                            if (".jpg".equals(docGestor.getExtension())) {
                                docGestor.setExtension("jpg");
                            }
                            if ("shtml".equals(docGestor.getExtension())) {
                                docGestor.setExtension("html");
                            }
                            if ("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension())) {
                                docGestor.setExtension("xml");
                            }
                            // Runs after the mappings, so only a missing extension is guessed,
                            // never a mapped one.
                            if ((docGestor.getExtension() == null) || ("".equals(docGestor.getExtension()))) {
                                docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
                            }
                            lan6Documento.setFormat(docGestor.getExtension());

                            //Establecemos el metadato de naturaleza de cada tipo de documento a alta en Dokusi
                            //Para los tipos de documento de Registro
                            String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DR");
                            lan6Documento.setNaturaleza(metadatoNaturaleza);
                            log.info("lan6Documento.setTitulo: " + tituloDoc + " lan6Documento.setNombre: " + nombreDoc + " lan6Documento.setFormat: " + docGestor.getExtension() + " lan6Documento.setNaturaleza: " + metadatoNaturaleza);
                            try {
                                lan6Documento.setContenido(docGestor.getFichero());
                            } catch (Exception ex) {
                                log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi - Dcumentos de registro", ex);
                                throw (ex);
                            }
                            //Si el documento se modifica en DOKUSI no se vuelve a subir
                            if (MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DR", con)) {
                                log.info("Documento de Registro Modificado -- Correctamente : " + docGestor.getNumeroRegistro() + " - " + docGestor.getNombreDocumento());
                            } else {
                                //Llamada al Servicio del plugin
                                try {
                                    // A Lan6Excepcion rethrown here reaches the outer Platea
                                    // handler and is recorded with code FLEX_PLUG_DOK_SETDOC_REG.
                                    idDocumento = servicios.guardarDocumento(lan6Documento);
                                } catch (Lan6Excepcion ex) {
                                    log.error("Error Lan6Exception en la llamada al servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi - Documentos de registro", ex);
                                    throw (ex);
                                }
                                // An empty or null id from Platea is only logged: no exception, no
                                // R_RED row, and the loop moves on to the next document.
                                if (idDocumento != null && !"".equals(idDocumento)) {
                                    log.info("Documento Guardado Correctamente en Dokusi OID - Id_DocumentoGuardado : " + idDocumento);
                                    /*
                                 *FIN SUBIDA DE DOCUMENTO A DOKUSI OK
                                     */
                                    //AHORA GUARDAMOS EN R_RED DEL MODELO FLEXIA LOS DATOS DEL FICHERO SUBIDO " ***********************
                                    try {
                                        // Runs only after an upload that returned an id. A false
                                        // result is only logged, leaving the document in Dokusi
                                        // without a stored OID. An exception reaches the generic
                                        // handler with idDocumento already set, so the error
                                        // record holds the OID.
                                        boolean result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DR", con);
                                        if (!result) {
                                            log.info("Se ha presentado un error a intentar guardar en la tabla R_RED los datos del documento subido a Dokusi. Incluyendo el OID");
                                        }

                                    } catch (Exception ex) {
                                        log.error("Error al guardar el OID  en BD Flexia *** ", ex);
                                        throw (ex);
                                    }
                                } else {
                                    log.info("No se ha podido realizar la operación Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
                                }
                            }

                        } else {
                            log.info("No se ha recueperado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                            // Stops the whole list. Documents handled earlier in this call stay
                            // stored, and the rest are not processed.
                            throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                        }
                    }
                }
            } else {
                // A null list is only logged; an empty list simply skips the loop.
                log.info("No se ha recibido ningun Documento de Regsitro en la lista -ArrayList<Documento> documentos *** ");
            }

        } catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  realizar el setDocumentoRegistro - Dokusi - ", ex);
            try {
                // An empty message list logs "", and the mensaje below falls back to a fixed text.
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString().toString() : ""));
                // Cause text is "message - toString()" when the cause has a message, toString()
                // alone when it has none, and "" when there is no cause.
                String causaExcepcion = ((ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? (ex.getCause().getMessage() + " - " + ex.getCause().toString()) : ex.getCause().toString()) : "");
                String mensajeExcepcion = ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_REG",
                        "Error al dar de alta un documento de Registro en DOKUSI. LLamada Metodo setDocumentoRegistro()",
                        1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                // Records the error against the last document reached and its OID, which is ""
                // unless the upload had already returned one.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoRegistro()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // If recording fails, the recording error's message replaces the original one,
                // which then survives only in the log. idError is still 0 when grabarError itself
                // threw.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            // The Platea trace becomes the exception message; the generic path uses getMessage()
            // instead.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());

        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi para dar de alta un Documento de Registro - DOKUSI: " + idDocumento, ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = ((ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? (ex.getCause().getMessage() + " - " + ex.getCause().toString()) : ex.getCause().toString()) : "");
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO",
                        "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoRegistro()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
    }

    /**
     * Returns the same object it received, with fichero filled from Dokusi or the database. When
     * neither yields content, fichero keeps its previous value. Unlike setDocumentosRegistro, it
     * takes its own connection and gives it back in the finally block.
     */
    public Documento getDocumentoRegistro(Documento doc) throws AlmacenDocumentoTramitacionException {
        // Outside the try, so a wrong type escapes as a raw ClassCastException with no error
        // record.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        AdaptadorSQLBD adapt = null;
        Connection con = null;
        int idError = 0;
        try {
            try {
                // A connection is taken per call from the municipality's adapter. If this fails,
                // adapt stays null and the finally block has nothing to return.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
                con = adapt.getConnection();
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento Documentos de Registro", ex);
                throw (ex);
            }
            Boolean esDocScaneado = MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneado(docGestor, con);
            //Es Escaneado - Comprobamos el tipo de procedio --- PPAL o Documentos Digitalizados
            //Si es Doc digitalizado comprobar si el cambio de procedimiento se ha hecho o no ---- Codigo especial que viene por parametro
            Boolean esDigitalizacionFinalizada = MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneadoDigitaFinalizada(docGestor, con);
            // Must run before the Platea lookup, which reads getCodProcedimiento(). Here the real
            // digitization flag is passed instead of false.
            establecerCodProcedimientoDocRegistro(docGestor, esDocScaneado, esDigitalizacionFinalizada, con);
            //Recuperamos de la tabla R_RED. Los datos del documento, para ver el identificador del gestor Documental. Asi utilizamos los datos y no los que llegan en el objeto docGestor
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DR", adapt);
            if (oidDoc != null && !oidDoc.equals("")) {

                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlatea(docGestor.getCodProcedimiento(), con);
                if (idProc == null || idProc.equals("")) {
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                } else {
                    log.info("Instanciamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios("
                            + idProc + ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    //Antes de llamar con solo el OID o primero el Obletro con idDocumento y formato compprobaremos si es PDF
                    log.info("Consultamos si es PDF para llamar con el Objeto y no con OID - Para recuperar la traza de error");
                    Documento datosDocRegMimeyExtension = MeLanbideDokusiManager.getInstance().recuperaMimeTypeExtensionDocRegistroDsdBDRegexlanXOID(oidDoc, adapt);
                    try {
                        Lan6Documento doclan6 = null;

                        // Only a scanned PDF is requested as an object with format "pdf". The MIME
                        // check ignores case and needs a non-null extension even though the
                        // extension value itself is not used. Every other case asks by OID alone.
                        if (datosDocRegMimeyExtension != null && datosDocRegMimeyExtension.getExtension() != null && datosDocRegMimeyExtension.getTipoMimeContenido() != null
                                && "application/pdf".equalsIgnoreCase(datosDocRegMimeyExtension.getTipoMimeContenido())) {
                            if (esDocScaneado) {
                                log.info("Llamamos metodo con Objeto  Lan6Documento Doc Registro - El documento de registro es un PDF");
                                Lan6Documento doclan6temp = new Lan6Documento();
                                doclan6temp.setIdDocumento(oidDoc);
                                doclan6temp.setFormat("pdf");
                                doclan6 = servicios.consultarDocumento(doclan6temp);
                            } else {
                                //Si no es escaneado no metemos la extension  - Llamamos al metodo con OID para recoger el pdf original
                                log.info("Llamamos metodo con solo OID Doc Registro");
                                doclan6 = servicios.consultarDocumento(oidDoc);
                            }
                        } else {
                            //Si no es PDF - Llamamos al metodo con OID para recoger el docuemento original
                            log.info("Llamamos metodo con solo OID Doc Registro");
                            doclan6 = servicios.consultarDocumento(oidDoc);
                        }
                        // A null reply is only logged; fichero keeps its previous content and no
                        // exception is raised.
                        if (doclan6 != null) {
                            docGestor.setFichero(doclan6.getContenido());
                            log.info("Documento recogido correctamente de dokusi --  asignamos el contenido par return");
                        } else {
                            log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                        }
                    } catch (Lan6Excepcion ex) {
                        log.info("Ha habido un error en al consultar un documento de Registro desde DOKUSI : ", ex);
                        throw (ex);
                    }
                }

            } else {
                log.info("Documento NO tiene OID por tanto no esta almacenado en el gestor,   Esta en BD");
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoRegistroBD(docGestor, adapt);
                // Null content is only logged; the document is returned without new content.
                if (contenido == null) {
                    log.info("No se ha podido recuperar el Contenido del Documento de BD" + docGestor.getNumeroRegistro());
                } else {
                    docGestor.setFichero(contenido);
                }
            }

        } catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  realizar el getDocumentoRegistro - Dokusi - ", ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString().toString() : ""));
                String causaExcepcion = ((ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? (ex.getCause().getMessage() + " - " + ex.getCause().toString()) : ex.getCause().toString()) : "");
                String mensajeExcepcion = ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_GETDOC_REG",
                        "Error al consultar un documento de Registro en DOKUSI. LLamada Metodo getDocumentoRegistro()",
                        1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoRegistro()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());

        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi para consultar un Documento de Registro - DOKUSI: " + oidDoc, ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = ((ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? (ex.getCause().getMessage() + " - " + ex.getCause().toString()) : ex.getCause().toString()) : "");
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO",
                        "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoRegistro()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        } finally {
            // Runs on success and after either handler throws. A failure returning the connection
            // is only logged, so it never replaces the exception being thrown.
            try {
                if (adapt != null) {
                    adapt.devolverConexion(con);
                }

            } catch (Exception e) {
                log.info("GetDocumentoRegistro - Error al cerrar la conexion BBDD", e);
            }
        }
        return docGestor;
    }

}
