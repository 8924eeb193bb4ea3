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
 * AlmacenDocumento backed by Dokusi through the Lan6 adapters. Documents with an OID in the
 * relation tables are fetched from Dokusi, and the rest are read from BD.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento{


    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);


    /**
     * Returns the content of a tramitación or expediente-relation document. The extension and MIME
     * type of doc are set to match the requested format. Every failure is registered through
     * GestionarErroresDokusi and rethrown as AlmacenDocumentoTramitacionException.
     */
    @Override
    public byte[] getDocumento(Documento doc, Connection con)
            throws AlmacenDocumentoTramitacionException {

        byte[] documentoReturn = null;
        // doc must be a DocumentoGestor. The cast runs outside the try, so a ClassCastException
        // reaches the caller without being registered in BD.
        DocumentoGestor docGestor = (DocumentoGestor) doc;

        String oidDoc = "";
        // Stays 0 unless grabarError succeeds. The thrown exception carries whichever value it
        // holds.
        int idError = 0;
        try {
            AdaptadorSQLBD adapt = null;
            try {
                // The adapter is chosen by municipality code. A failure is logged and rethrown to
                // the generic handler below.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                   log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento" ,ex);
                    throw ex;
            }
            if (docGestor.isDocRelacion()) {//Relacion Exp
                // Adaptamos lo del ejercicio como viene en el expediente
                if( (docGestor.getEjercicio() == 0) && (docGestor.getNumeroRelacion() != null && !docGestor.getNumeroRelacion().isEmpty()) ){
                    // The ejercicio is taken from the first "/" segment of the relation number,
                    // and only when it is still 0. For example, "123/X/9" gives 123. A non-numeric
                    // first segment throws NumberFormatException, which the generic handler
                    // registers.
                    String paramNumExp[] = docGestor.getNumeroRelacion().split("/");
                    String ejercicio = paramNumExp[0];
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                // Relation documents are looked up with "DCRE". The tramitación branch uses "DT".
                oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,
                        "DCRE", adapt);
                // A null or empty OID means the document is not held in Dokusi, and the else
                // branch reads it from BD instead.
                if (oidDoc != null && oidDoc != "") {
                    //Vamos a determinar el codProcedimiento desde la informacion suministrada de flexia.
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),
                            false, adapt);

                    // Without a Platea procedure code the service cannot be built. idError is
                    // still 0 at this point.
                    if (idProc == null || idProc.equals("")) {
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        throw new AlmacenDocumentoTramitacionException(idError, "Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }
                    log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    try {
                        Lan6Documento doclan6 = null;
                        // From notifications the content is always requested as pdf, whatever
                        // extension the document has.
                        if (docGestor.isDesdeNotificacion()) {
                        /**
                         * Cuando se invoca a este método desde notificaciones se asume que el formato será PDF
                         */
                        log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde Notificaciones");
                        Lan6Documento doclan6temp = new Lan6Documento();
                        doclan6temp.setIdDocumento(oidDoc);
                        doclan6temp.setFormat("pdf");
                        log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a pdf");
                        // doc and docGestor are the same object, so this changes the caller's
                        // document. It happens before consultarDocumento runs, so the new
                        // extension and MIME type stay even if that call then throws.
                        doc.setExtension("pdf");
                        doc.setTipoMimeContenido("application/pdf");
                        doclan6 = servicios.consultarDocumento(doclan6temp);
                        log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension pdf");
                    }
                    else {
                        log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde el Tr\u00c3\u00a1mite");
                        Lan6Documento doclan6temp = new Lan6Documento();
                        doclan6temp.setIdDocumento(oidDoc);
                        // Precedence is odt first, then pdf, otherwise doc. The explicit extension
                        // is checked before the name, and guessExtensionFromName is only called
                        // when the explicit extension does not match.
                        if ((docGestor.getExtension() != null && docGestor.getExtension().equalsIgnoreCase("odt")) ||
                                MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("odt")) {
                            doclan6temp.setFormat("odt");
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a odt");
                            doc.setExtension("odt");
                            doc.setTipoMimeContenido("application/vnd.oasis.opendocument.text");
                        }
                        else {
                            if ((docGestor.getExtension() != null && docGestor.getExtension().equalsIgnoreCase("pdf")) ||
                                    MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("pdf")) {
                                doclan6temp.setFormat("pdf");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a PDF es el documento firmado");
                                doc.setExtension("pdf");
                                doc.setTipoMimeContenido("application/pdf");
                            }
                            else{
                                doclan6temp.setFormat("doc");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- paso doc");
                                doc.setExtension("doc");
                                doc.setTipoMimeContenido("application/msword");
                            }
                        }
                        doclan6 = servicios.consultarDocumento(doclan6temp);
                        log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension doc");
                    }

                    // A null answer from Dokusi is only logged, so the method returns null rather
                    // than throwing.
                    if (doclan6 != null) {
                        documentoReturn = doclan6.getContenido();
                    } else {
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                    }
                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error en al recuperar el documento de tramitacion en una relacion Expediente desde DOKUSI : ", ex);
                    // The sistema tag chosen here becomes the error code when the outer
                    // Lan6Excepcion handler registers the error. This tag matches neither compared
                    // code, so it takes the last branch of that check.
                    ex.setSistema("FLEX_PLU_DOK_GETD_TRA_REL");
                    throw ex;
                }

            } else {

                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                //Recuperar el contenido
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoRelacionExpedientesBD(docGestor, adapt);
                // Missing BD content is not an error either. The method returns null.
                if (contenido == null) {
                    log.info("No se ha podido recueperar el Contenido del Documento de BD" + docGestor.getNumeroRelacion());
                } else {
                    documentoReturn = contenido;
                }
            }
            // FIN RECUPERAR DOCUMENTO DE RELACION DE EXPEDIENTES---------------------------------------------------
        } else { //INICIO RECUPERAR DOCUMENTO DE TRAMITACION

            //Recuperar el ejercicio desde el numero de expediente
            if ((docGestor.getEjercicio() == 0) && (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty())) {
                // Same derivation from the expediente number, for example "45/A/7" gives 45. It
                // must run before the OID lookup, which receives docGestor with this ejercicio.
                String paramNumExp[] = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                docGestor.setEjercicio(Integer.valueOf(ejercicio));

            }
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,
                    "DT", adapt);
            if (oidDoc != null && oidDoc != "") {
                    //Vamos a determinar el codProcedimiento desde la informacion suministrada de flexia.
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),
                            false, adapt);

                    if (idProc == null || idProc.equals("")) {
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        throw new AlmacenDocumentoTramitacionException(idError, "Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }
                    log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    try {
                        Lan6Documento doclan6 = null;
                        if (docGestor.isDesdeNotificacion()) {
                        /**
                         * Cuando se invoca a este método desde notificaciones se asume que el formato será PDF
                         */
                        log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde Notificaciones");
                        Lan6Documento doclan6temp = new Lan6Documento();
                        doclan6temp.setIdDocumento(oidDoc);
                        doclan6temp.setFormat("pdf");
                        log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a pdf");
                        doc.setExtension("pdf");
                        doc.setTipoMimeContenido("application/pdf");
                        doclan6 = servicios.consultarDocumento(doclan6temp);
                        log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension pdf");
                    }
                    else {
                        log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde el Tr\u00c3\u00a1mite");
                        Lan6Documento doclan6temp = new Lan6Documento();
                        doclan6temp.setIdDocumento(oidDoc);
                        if ((docGestor.getExtension() != null && docGestor.getExtension().equalsIgnoreCase("odt")) ||
                                MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("odt")) {
                            doclan6temp.setFormat("odt");
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a odt");
                            doc.setExtension("odt");
                            doc.setTipoMimeContenido("application/vnd.oasis.opendocument.text");
                        }
                        else {
                            if ((docGestor.getExtension() != null && docGestor.getExtension().equalsIgnoreCase("pdf")) ||
                                    MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("pdf")) {
                                doclan6temp.setFormat("pdf");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a PDF es el documento firmado");
                                doc.setExtension("pdf");
                                doc.setTipoMimeContenido("application/pdf");
                            }
                            else{
                                doclan6temp.setFormat("doc");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a doc");
                                doc.setExtension("doc");
                                doc.setTipoMimeContenido("application/msword");
                            }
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
                    log.info("Ha habido un error en al recuperar el documento de tramitacion desde DOKUSI : ", ex);
                    // Same tagging as the relation branch, with its own code. This code also falls
                    // to the last branch of the outer check.
                    ex.setSistema("FLEX_PLUG_DOK_GETDOC_TRAM");
                    throw ex;
                }

            } else {
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                //Recuperar el contenido
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoTramitacionBD(docGestor, adapt);
                if (contenido == null) {
                    log.info("No se ha podido recueperar el Contenido del Documento de BD" + docGestor.getNumeroExpediente());
                } else {
                    documentoReturn = contenido;
                }
            }
        }

        return documentoReturn;
    } catch(  Lan6Excepcion ex ) {
            log.info("Lan6Excepcion  al  consultar Documento de tramitacion con return []Bytes - Dokusi - " , ex);
        /**
         * Registro del Error
         */
        try {
            // Messages are read only when the list is non-empty, so an empty list logs an empty
            // string.
            log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString().toString() : ""));
            //Datos para el registro del error
            String causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString(): ex.getCause().toString()): "";
            String mensajeExcepcion = ex.getMessages().size()>0?ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
            String trazaError = ex.getTrazaExcepcion();
            String code = "";
            String mensaje = "";

            // With no sistema set, the registration falls back to FLEX_PLUG_DOK_DELDOC_TRAM.
            if(ex.getSistema() != null ){
              code = ex.getSistema();
              if( code.equals("FLEX_PLUG_DOK_DELDOC_TRAM")){
                     mensaje =  "Error al eliminar un documento de tramitaci\u00c3\u00b3n en Dokusi. LLamada Metodo eliminarDocumento()";
              }
              else if( code.equals("FLEX_PLU_DOK_DELD_TRA_REL")){
                     mensaje =  "Error al eliminar un documento de tramitaci\u00c3\u00b3n en Dokusi, para una relaci\u00c3\u00b3n de expedientes. LLamada Metodo eliminarDocumento()";
              }
              else{
                    mensaje =  "Error al eliminar un documento de tramitaci\u00c3\u00b3n en Dokusi. LLamada Metodo eliminarDocumento()";
                    mensaje =  "Error al eliminar un documento de tramitaci\u00c3\u00b3n en Dokusi. LLamada Metodo eliminarDocumento()";
              }
            }
            else{
               code = "FLEX_PLUG_DOK_DELDOC_TRAM";
               mensaje = "Error al eliminar un documento de tramitaci\u00c3\u00b3n en Dokusi. LLamada Metodo eliminarDocumento()";
            }

            //Creacion del objeto Bean de error
            Lan6ErrorBean errorBean = new Lan6ErrorBean(  causaExcepcion,mensajeExcepcion,trazaError,
                                                           "PLUGIN_DOKUSI_FLEXIA_APP",
                                                           code,
                                                           mensaje,
                                                           1);

           ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                  //Establecemos el errorId
           idError =  GestionarErroresDokusi.grabarError(errorLan6Bean,
                                                         docGestor,
                                                         oidDoc,
                                                         "",
                                                         this.getClass().getName() + ".getDocumento()");
          log.error("Error Registrado en BD correctamente. " + idError);

        }
        catch (Exception ex1) {
            log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
            throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
        }



        // This is reached only after a successful registration. It carries the Lan6 trace text.
        throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());


    } catch(Exception ex ){

            log.info("Exception en la llamada a Dokusi para consultar un Documento de Tramitacion return []Bytes- DOKUSI: " + oidDoc,ex);

        try {
            log.info("Vamos a registrar el error en BD : " + ex.getMessage());
            //Datos para el registro del error
            String causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString(): ex.getCause().toString()): "";
            String mensajeExcepcion = ex.getMessage();
            // The full stack trace is stored, because a generic Exception has no Lan6 trace.
            String trazaError = ExceptionUtils.getStackTrace(ex);


            //Creacion del objeto Bean de error
            Lan6ErrorBean errorBean = new Lan6ErrorBean(  causaExcepcion,mensajeExcepcion,trazaError,
                                                           "PLUGIN_DOKUSI_FLEXIA_APP",
                                                           "PLUG_DOK_ERROR_GENERICO",
                                                           "Se ha presentado una Exception general en el Plugin de Dokusi",
                                                           1);

           ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                  //Establecemos el errorId
           idError =  GestionarErroresDokusi.grabarError(errorLan6Bean,
                                                         docGestor,
                                                         oidDoc,
                                                         "",
                                                         this.getClass().getName() + ".getDocumento()");
          log.error("Error Registrado en BD correctamente. " + idError);

        }
        catch (Exception ex1) {
               log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
               throw new  AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
        }
            // This is reached only after a successful registration. It carries only the original
            // message.
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
    }

}

    /**
     * Always fails. The call is registered first, then UnsupportedOperationException is thrown. If
     * registration fails, an AlmacenDocumentoTramitacionException with code 1 is thrown instead.
     */
    @Override
    public boolean setFirmaDocumentoExternoNotificacion(Documento doc) throws AlmacenDocumentoTramitacionException
    {
         try {
            this.registrarErrorLLamadaMetodosNoSoportados("setFirmaDocumentoExternoNotificacion()");
        }
        catch (Exception ex1) {
              log.info("Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : UnsupportedOperationException ",ex1);
              throw new AlmacenDocumentoTramitacionException(1,ex1.getMessage());
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
