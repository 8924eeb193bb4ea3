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
 * Reads document content for tramitación and for expediente relations. It fetches from the Dokusi
 * manager when an OID is recorded, and otherwise from the database.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {
    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);

    @Override
    public byte[] getDocumento(Documento doc,Connection con)
        throws AlmacenDocumentoTramitacionException
    {
        byte[] documentoReturn = null;
        // The caller's object is cast, not copied, so the extension and MIME type set below
        // through doc are seen by the caller. A doc that is not a DocumentoGestor fails here,
        // before the try, so no error row is written for it.
        es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor docGestor = (es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor) doc;
        String oidDoc = "";
        int idError = 0;
    try {
        AdaptadorSQLBD adapt = null;
        try {
            // The SQL adaptor is chosen by municipality code. A failure is logged here, then
            // logged and registered again by the outer handlers.
            adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));   
        }
        catch (Exception ex) {
            log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento",ex);
            throw ex;
        }
        // Relation documents are looked up with type "DCRE" and the relation number. All others
        // use "DT" and the expediente number.
        if (docGestor.isDocRelacion()) {
            // Sin ejercicio: se toma del numero de relacion (ejercicio/...)
            if (docGestor.getEjercicio() == 0 && docGestor.getNumeroRelacion() != null && !docGestor.getNumeroRelacion().isEmpty()) {
                // Only the text before the first "/" is used. For example, "15/R/000042" gives
                // ejercicio 15. A first segment that is not a number throws NumberFormatException,
                // which the generic handler below registers.
                String[]  paramNumExp = docGestor.getNumeroRelacion().split("/");
                String ejercicio = paramNumExp[0]; 
                docGestor.setEjercicio(Integer.valueOf(ejercicio));
            }
            // A null or empty OID means the document is not in the document manager, and its
            // content is read from the database instead.
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,"DCRE",adapt);
            if (oidDoc != null && !oidDoc.isEmpty()) {
                            
                // The Platea procedure code comes from the expediente number even in the relation
                // branch. When it is missing, idError is still 0 because nothing has been
                // registered yet.
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);
                if (idProc == null || idProc.equals("")) {
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new AlmacenDocumentoTramitacionException(idError,"Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
                            
                log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios("+idProc+");");
                // The service is built per call for the resolved procedure code.
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                try {
                    Lan6Documento doclan6 = null;
                    // Calls from notifications always request pdf, because those documents are
                    // signed, and the stored extension is ignored.
                    if (docGestor.isDesdeNotificacion()) {
                        log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc +
                                 ") para el expedientes de Tramitacion -   Se llama desde Notificaciones");
                        //Se llama desde notificaciones y por ello son documentos firmados: Extension PDF
                        Lan6Documento doclan6temp = new Lan6Documento();
                        doclan6temp.setIdDocumento(oidDoc);
                        doclan6temp.setFormat("pdf");
                        //Para Flexia
                        log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a pdf");
                        // doc and docGestor are the same object, so these setters change the
                        // caller's document even if the content later comes back null.
                        doc.setExtension("pdf");
                        doc.setTipoMimeContenido("application/pdf");
                        doclan6 =
                                servicios.consultarDocumento(doclan6temp);
                        log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension pdf");

                    } else {
                        log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc +
                                 ") para el expedientes de Tramitacion -   Se llama desde el Trámite");

                        Lan6Documento doclan6temp = new Lan6Documento();
                        doclan6temp.setIdDocumento(oidDoc);
                        // The order matters: odt is tested before pdf, and either the stored
                        // extension or the guess from the name is enough. A document with
                        // extension "pdf" but a name ending in .odt is therefore requested as odt.
                        if ((docGestor.getExtension() != null &&
                             docGestor.getExtension().equalsIgnoreCase("odt")) ||
                            MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("odt")) {
                            doclan6temp.setFormat("odt");
                            //Para Flexia
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a odt");
                            doc.setExtension("odt");
                            doc.setTipoMimeContenido("application/vnd.oasis.opendocument.text");
                        } else if ((docGestor.getExtension() != null &&
                                    docGestor.getExtension().equalsIgnoreCase("pdf")) ||
                                   MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("pdf")) {
                            doclan6temp.setFormat("pdf");
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a PDF es el documento firmado");
                            //Para Flexia
                            doc.setExtension("pdf");
                            doc.setTipoMimeContenido("application/pdf");
                        } else {
                            //Para Flexia
                            doclan6temp.setFormat("doc");
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- paso doc");
                            doc.setExtension("doc");
                            doc.setTipoMimeContenido("application/msword");
                        }
                        doclan6 =
                                servicios.consultarDocumento(doclan6temp);
                        log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension doc");
                    }
                    // A null result from Dokusi is only logged, and the method then returns null
                    // instead of throwing.
                    if (doclan6 != null) {
                        documentoReturn = doclan6.getContenido();
                    } else {
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                    }
                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error en al recuperar el documento de tramitacion en una relacion Expediente desde DOKUSI : ", ex);
                    // This code marks a failure in the relation branch so the outer handler can
                    // label the error row.
                    ex.setSistema("FLEX_PLU_DOK_GETD_TRA_REL");
                    // This rethrow is caught by the outer Lan6Excepcion handler of this method,
                    // not by the caller.
                    throw ex;
                }
            } else {
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");

                // Buscar en tabla de modelo y BBDD ...
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoRelacionExpedientesBD(docGestor,adapt);


                // Content that is not found is only logged, and null is returned.
                if (contenido == null) {
                    log.info("No se ha podido recueperar el Contenido del Documento de BD" + docGestor.getNumeroRelacion());
                } else {
                    documentoReturn = contenido;
                }
            }
        } else {
            // Sin ejercicio: se toma del numero de expediente (ejercicio/...)
            if (docGestor.getEjercicio() == 0 && docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                String[]  paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0]; 
                docGestor.setEjercicio(Integer.valueOf(ejercicio));
            }

            // Same flow as the relation branch, but with type "DT" and Lan6 code
            // FLEX_PLUG_DOK_GETDOC_TRAM.
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,"DT",adapt);
                        
            if (oidDoc != null && !oidDoc.isEmpty()) {
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);
                if (idProc == null || idProc.equals("")) {
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new AlmacenDocumentoTramitacionException(idError,"Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }				
                log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios("+idProc+");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                try {
                    Lan6Documento doclan6 = null; 
                    // Notification calls again force pdf here.
                    if (docGestor.isDesdeNotificacion()) {
                        log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc +
                                 ") para el expedientes de Tramitacion -   Se llama desde Notificaciones");
                        //Se llama desde notificaciones y por ello son documentos firmados: Extension PDF
                        Lan6Documento doclan6temp = new Lan6Documento();
                        doclan6temp.setIdDocumento(oidDoc);
                        doclan6temp.setFormat("pdf");
                        //Para Flexia
                        log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a pdf");
                        doc.setExtension("pdf");
                        doc.setTipoMimeContenido("application/pdf");
                        doclan6 =
                                servicios.consultarDocumento(doclan6temp);
                        log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension pdf");

                    } else {
                        log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc +
                                 ") para el expedientes de Tramitacion -   Se llama desde el Trámite");

                        Lan6Documento doclan6temp = new Lan6Documento();
                        doclan6temp.setIdDocumento(oidDoc);
                        // The odt-before-pdf order is the same as in the relation branch.
                        if ((docGestor.getExtension() != null &&
                             docGestor.getExtension().equalsIgnoreCase("odt")) ||
                            MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("odt")) {
                            doclan6temp.setFormat("odt");
                            //Para Flexia
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a odt");
                            doc.setExtension("odt");
                            doc.setTipoMimeContenido("application/vnd.oasis.opendocument.text");
                        } else if ((docGestor.getExtension() != null &&
                                    docGestor.getExtension().equalsIgnoreCase("pdf")) ||
                                   MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("pdf")) {
                            doclan6temp.setFormat("pdf");
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a PDF es el documento firmado");
                            //Para Flexia
                            doc.setExtension("pdf");
                            doc.setTipoMimeContenido("application/pdf");
                        } else {
                            //Para Flexia
                            doclan6temp.setFormat("doc");
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a doc");
                            doc.setExtension("doc");
                            doc.setTipoMimeContenido("application/msword");
                        }
                        doclan6 =
                                servicios.consultarDocumento(doclan6temp);
                        log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension doc");
                    }
                    // A null result from Dokusi gives a null return, as in the relation branch.
                    if (doclan6 != null) {
                        documentoReturn = doclan6.getContenido();
                    } else {
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                    }
                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error en al recuperar el documento de tramitacion desde DOKUSI : ", ex);
                    // This code marks a tramitación failure for the outer handler.
                    ex.setSistema("FLEX_PLUG_DOK_GETDOC_TRAM");
                    throw ex;
                }
                            
            } else {
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                            
                // Buscar en tabla de modelo y BBDD ...
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoTramitacionBD(docGestor,adapt);
                            
                    // Null content is logged and null is returned.
                    if (contenido == null) {
                        log.info("No se ha podido recueperar el Contenido del Documento de BD" + docGestor.getNumeroExpediente());
                    } else {
                        documentoReturn = contenido;
                    } 
                }
            }
		// This returns null when neither Dokusi nor the database gave any content.
		return documentoReturn;
	}catch(Lan6Excepcion ex)
	{
            log.info("Lan6Excepcion  al  consultar Documento de tramitacion con return []Bytes - Dokusi - ",ex); 
            try {
                // The check on size guards against a Lan6Excepcion whose message list is empty.
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString().toString() : "")); 
                String causaExcepcion = null;
                // The cause is recorded as its message plus toString, or only toString when it has
                // no message. With no cause it is an empty string.
                if (ex.getCause() != null) {
                    causaExcepcion = (ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString();
                } else {
                    causaExcepcion = "";
                }
                String mensajeExcepcion = (ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                String code = "";
                String mensaje = "";
                // The sistema code tells which branch failed. Codes set in this method fall to the
                // final else and keep their own code, and a null code gets the default tramitación
                // code.
                if (ex.getSistema() != null) {
                    code = ex.getSistema();
                    if (code.equals("FLEX_PLUG_DOK_DELDOC_TRAM")) {
                        mensaje =  "Error al eliminar un documento de tramitación en Dokusi. LLamada Metodo eliminarDocumento()";
                    }  else if (code.equals("FLEX_PLU_DOK_DELD_TRA_REL")) {
                         mensaje =  "Error al eliminar un documento de tramitación en Dokusi, para una relación de expedientes. LLamada Metodo eliminarDocumento()";
                    } else {
                        mensaje =  "Error al eliminar un documento de tramitación en Dokusi. LLamada Metodo eliminarDocumento()";
                         mensaje =  "Error al eliminar un documento de tramitación en Dokusi. LLamada Metodo eliminarDocumento()";
                    }
                } else {
                    code = "FLEX_PLUG_DOK_DELDOC_TRAM";
                    mensaje = "Error al eliminar un documento de tramitación en Dokusi. LLamada Metodo eliminarDocumento()";
                }
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError, "PLUGIN_DOKUSI_FLEXIA_APP",code,mensaje,1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                //Registrar en BD 
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean,docGestor,oidDoc,"",this.getClass().getName() + ".getDocumento()");
                log.error("Error Registrado en BD correctamente. " + idError);
                } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                // If writing the error fails, the original Lan6Excepcion reaches the caller only
                // through the log. The thrown exception carries the registration failure's message
                // and an idError still at its earlier value.
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
                }
                // The Lan6 trace, not its message, becomes the message of the exception thrown to
                // the caller.
                throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());
	}catch(Exception ex)
	{
            log.info("Exception en la llamada a Dokusi para consultar un Documento de Tramitacion return []Bytes- DOKUSI: " + oidDoc, ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage()); 
                String causaExcepcion = null;
                if (ex.getCause() != null) {
                    causaExcepcion = (ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString();
                } else {
                    causaExcepcion = "";
                }
                String mensajeExcepcion = ex.getMessage();
                // A generic exception has no Lan6 trace, so the full stack trace is stored
                // instead.
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError, "PLUGIN_DOKUSI_FLEXIA_APP","PLUG_DOK_ERROR_GENERICO","Se ha presentado una Exception general en el Plugin de Dokusi",1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                //Registrar en BD 
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean,docGestor,oidDoc,"",this.getClass().getName() + ".getDocumento()");
                log.error("Error Registrado en BD correctamente. " + idError);
                } catch (Exception ex1) {
                    log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                    // As above, a failed registration replaces the original message with that of
                    // the registration failure.
                    throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
                }
            // The caller gets the registered id and the original message.
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
	}
    }

    /**
     * This operation is not supported. The call is first written to the error table, then
     * UnsupportedOperationException is always thrown.
     */
    public boolean setFirmaDocumentoExternoNotificacion(Documento doc)
            throws AlmacenDocumentoTramitacionException {
        try {
            registrarErrorLLamadaMetodosNoSoportados("setFirmaDocumentoExternoNotificacion()");
        } catch (Exception ex1) {
            log.info("Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : UnsupportedOperationException ", ex1);
            // If the write fails, AlmacenDocumentoTramitacionException with code 1 is thrown
            // instead of UnsupportedOperationException.
            throw new AlmacenDocumentoTramitacionException(1,ex1.getMessage());
        }
            
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
