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
 * Stores and reads the documents of expediente-level supplementary fields. Each one lives either
 * in Dokusi, located through an OID in the relation tables, or in the Flexia database. Every
 * failure is recorded through GestionarErroresDokusi and rethrown as
 * AlmacenDocumentoTramitacionException carrying the idError that was returned, or 0 if recording
 * failed first.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {

   private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);

   private AlmacenDocumentoDokusiImplBBDD almacenDocumentoDokusiImplBBDD = new AlmacenDocumentoDokusiImplBBDD();

    /**
     * Uploads the document to Dokusi, unless the procedure is REINT, in which case it goes to the
     * database. The cast to DocumentoGestor runs outside the try, so a ClassCastException reaches
     * the caller without being recorded.
     */
    @Override
    public boolean setDocumentoDatoSuplementarioExpediente(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {
        boolean resultado = false;
        String idDocumento = "";
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        // Stays 0 unless grabarError returns, so a failure while recording the error produces an
        // exception with idError 0.
        int idError = 0;
        try {
            //(1) mapear parametros de entrada en servicios.guardarDocumento(documentoAGrabar);
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().equals("")) {
                //rellenamos el ejercicio y el código si las propiedades de docGestor no lo tiene rellenas
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                // The numero de expediente is split on "/": "12/ABC/345" gives ejercicio 12 and
                // codProcedimiento "ABC". A non-numeric first segment makes Integer.valueOf throw,
                // and the generic catch below records it.
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                // Values already set on docGestor win; the expediente number only fills gaps. The
                // getter below does not follow this rule for codProcedimiento.
                if (docGestor.getEjercicio() == 0) {
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                if (docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")) {
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }
            //Recuperamos el codProcedmimiento de platea a partir del numérico de especificado en el numExpediente
            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, con);
            //(2) Realizamos la llamada al servicio para instanciar el adaptador con el idProcedimiento.
            if (idProcedimiento != null && !idProcedimiento.isEmpty() && !"REINT".equalsIgnoreCase(idProcedimiento)) {
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);
                Lan6Documento lan6Documento = new Lan6Documento();
                String tipoDocumental = MeLanbideDokusiManager.getInstance().getTipoDocumentoCSE(docGestor.getCodMunicipio(), docGestor.getCodProcedimiento(), docGestor.getCodTipoDato(), con);
                log.info("Documento: " + doc.getNombreDocumento() + " Tipo documental recuperado de CSE: " + tipoDocumental);
                // An empty tipo documental from CSE falls back to the generic "ejgv_d_archivo"
                // type.
                lan6Documento.setTipoDocumental((tipoDocumental.equals(""))?"ejgv_d_archivo":tipoDocumental);
                lan6Documento.setOrigen("ADMINISTRACION");
                //Sustituimos en el nombre del documento los caracteres que DOKUSI no admite
                String [] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
                String nombreDoc = "";
                String tituloDoc = "";
                try {

                    if (listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0) {
                        // Nombre and titulo are built from the same source name with the same
                        // substitution, so the two always match.
                        nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                        tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                    }
                }catch (Exception ex) {
                    log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI - Campos Suplementarios nivel de expediente", ex);
                    throw ex;
                }
                lan6Documento.setTitulo(tituloDoc);
                lan6Documento.setNombre(nombreDoc);
                // The extension comparisons are exact and case-sensitive, so ".JPG", "SHTML" or
                // "XSIG" pass through unchanged.
                if (".jpg".equals(docGestor.getExtension())) {
                    docGestor.setExtension("jpg");
                }
                if ("shtml".equals(docGestor.getExtension())) {
                    docGestor.setExtension("html");
                }
                if ("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension())) {
                    docGestor.setExtension("xml");
                }
                // This runs after the mappings above and guesses from the already substituted
                // nombreDoc, not from the raw document name.
                if(docGestor.getExtension() == null || docGestor.getExtension().isEmpty()){
                    docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
                }
                lan6Documento.setFormat(docGestor.getExtension());
                // "DCSE" is the key used for naturaleza, the duplicate check, the relation tables
                // and the gestor data. The getter looks the OID up with the same key, so all of
                // them must stay equal.
                String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DCSE");
                lan6Documento.setNaturaleza(metadatoNaturaleza);
                log.info("lan6Documento.setTitulo: " + tituloDoc
                        + " lan6Documento.setNombre: " + nombreDoc
                        + " lan6Documento.setFormat: " + docGestor.getExtension()
                        + " lan6Documento.setNaturaleza: " + metadatoNaturaleza);
                try {
                    lan6Documento.setContenido(docGestor.getFichero());
                } catch (Exception ex) {
                    log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi", ex);
                    throw ex;
                }
                //Comprobacion previa antes de grabar
                boolean docExisteEnDok = MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DCSE", con);
                if(docExisteEnDok){
                   return true;
                }
                try {
                    //(3) Con el servicio instanciado en el paso anterios llamamos al metodo guardarDocumento(...);
                    idDocumento = servicios.guardarDocumento(lan6Documento);
                } catch (Lan6Excepcion ex) {
                    log.error("Error Dato Suplementario Nivel Expediente - en la llamada al servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi", ex);
                    throw ex;
                }
                //(4) Cuando vuelva el metodo y devuelva un oid hay que insertarlo en las tablas de relacion
                if (idDocumento != null && idDocumento != "") {
                    log.info("Documento Guardado Correctamente en Dokusi OID - Id_DocumentoGuardado : " + idDocumento);
                    resultado = true;
                    try {
                        //Guardamos el Oid Devuelto
                        boolean result = MeLanbideDokusiManager.getInstance().insertOIDDokusiTablasRelacion(idDocumento, docGestor, "DCSE", con);
                        if (result) {
                            //Grabamos los datos del documento subido al gestor
                            result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DCSE", con);
                            resultado = result;
                        } else {
                            resultado = result;
                            log.info("Se ha presentado un error a intentar guardar el OID devuelto por dokusi");
                        }

                    } catch (Exception ex) {
                        log.error("Error al guardar el OID  en BD Flexia *** ", ex);
                        throw ex;
                    }
                } else {
                    log.info("No se ha podido realizar la operaciÃ³n Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
                }
                return resultado;
            }else  if("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento())){
                   // Reached only when no usable Platea code was found and the procedure is REINT;
                   // the content is stored in the database instead of Dokusi.
                   return almacenDocumentoDokusiImplBBDD.setDocumentoDatoSuplementarioExpedienteBBDD(docGestor, con);
            }else {
                log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                // A plain Exception, so the generic catch records it under
                // PLUG_DOK_ERROR_GENERICO.
                throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
            }
        
        } catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  hacer setDocumentoDatoSuplementarioExpediente en Dokusi - ", ex);
            try {
                // getMessages() may be empty. In that case the log shows an empty message and the
                // recorded message uses the fixed fallback text.
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString().toString() : ""));
                //Recuperamos los parametros para recuperar grabar el error
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = (ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString()
                        : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();

                //Instanciamos el bean de errores con algunos datos a Dkusi u a nuestra BD
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,
                        mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "FLEX_PLUG_DOK_SETDOC_CSE",
                       "Error al dar de alta un documento en un campo suplementario a nivel de Expediente en DOKUSI. LLamada Metodo setDocumentoDatoSuplementarioExpediente()",
                        1
                );
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                // idDocumento is still empty when the failure happened before or during
                // guardarDocumento, so the error row is stored without an OID.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDatoSuplementarioExpediente()");
                //Si ha sido posible registrar el error recibiremos un idError
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                // If recording fails, the exception thrown carries the recording failure's
                // message. The original error survives only in this log line.
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi para dar de alta un Documento en un Campo suplementario a nivel de expediente - DOKUSI: " + idDocumento, ex);
            //Guardamos el error en nuestra tabla de errores
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                //Recuperamos los parametros para recuperar grabar el error
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessage();
                // Unlike the Lan6Excepcion branch, the trace here is the full Java stack trace,
                // and the message thrown is getMessage(), which may be null.
                String trazaError = ExceptionUtils.getStackTrace(ex);

                //Instanciamos el bean de errores con algunos datos a Dkusi u a nuestra BD
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,
                        mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "PLUG_DOK_ERROR_GENERICO",
                       "Se ha presentado una Exception general en el Plugin de Dokusi",
                        1
                );
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDatoSuplementarioExpediente()");
                //Si ha sido posible registrar el error recibiremos un idError
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
    }

    /**
     * Returns the same DocumentoGestor, with its fichero filled from Dokusi when an OID is
     * registered for it, or from the database otherwise. Failures are recorded and wrapped the
     * same way as in the setter.
     */
    @Override
    public Documento getDocumentoDatosSuplementarios(Documento doc) throws AlmacenDocumentoTramitacionException {
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        int idError = 0;
        //Recuperamos el adaptador de pfl para poder consultar el numero del procedimiento
        //Obtenemos el adaptador para poder realizar las consultas a BD
        try {
            AdaptadorSQLBD adapt = null;
            try{
                // The adapter is chosen by codMunicipio and is used for every database lookup
                // below, including the Platea procedure code.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            }catch(Exception ex){
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento Campo Suplementario Nivel de Expediente", ex);
                throw ex;
            }
            //Completamos los campos necesarios para recuperar el identificador del documento guardado (oidDocumento)
            if(docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty())
            {
                //rellenamos el ejercicio si no lo tiene relleno y el código de procedimiento del numero de expediente
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];      
                String codProcedimiento = paramNumExp[1];
                if(docGestor.getEjercicio() == 0)
                {
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                // Unlike the setter, this always overwrites codProcedimiento with the code from
                // the expediente number, so the OID and database lookups use that code.
                docGestor.setCodProcedimiento(codProcedimiento);                
            }
            // The OID decides where the content lives: if it exists the content comes from Dokusi,
            // if not from the database.
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DCSE", adapt);
            //Si el documento tiene OID esta en el gestor DOKUSI y recuperamos su contenido de alli
            if(oidDoc != null && oidDoc != ""){
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);
                //Si el identificador de Platea del procedimiento no existe lo registramos en el log
                if(idProc == null || idProc.equals("")){
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. "+ docGestor.getCodProcedimiento());
                }

                //(2) Realizamos la llamada al servicio para instanciar el adaptador con el idProcedimiento.
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);            
                try {                
                    Lan6Documento doclan6 = servicios.consultarDocumento(oidDoc);
                    // A null answer from Dokusi is only logged. The document is still returned,
                    // with whatever fichero it already had.
                    if (doclan6 != null){
                        docGestor.setFichero(doclan6.getContenido());
                    }else{
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                    }                                                          
                }catch(Lan6Excepcion ex) {
                    log.info("Ha habido una Lan6Exception al recuperar un documento de Registro desde DOKUSI : ", ex);
                    throw ex;
                }
            }
            else{//ES UN DOCUMENTO QUE ESTA EN BASE DE DATOS PUES RECUPERAMOS EL CONTENIDO
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoCampoSuplExpBD(docGestor, adapt);
                // Same rule for the database: missing content is logged, not thrown, and fichero
                // is left untouched.
                if(contenido == null){
                    log.info("No se ha podido recuperar el Contenido del Documento de BD" + docGestor.getNumeroExpediente());
                }
                else{
                    docGestor.setFichero(contenido);
                }
            }
            return docGestor;
       }catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  hacer getDocumentoDatoSuplementarios - Dokusi - ", ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString().toString() : ""));
                //Recuperamos los parametros para recuperar grabar el error
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = (ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString()
                        : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();

                //Instanciamos el bean de errores con algunos datos a Dkusi u a nuestra BD
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,
                        mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "FLEX_PLUG_DOK_GETDOC_CSE",
                       "Error al consultar un documento en un campo suplementario a nivel de Expediente en DOKUSI. LLamada Metodo getDocumentoDatosSuplementarios()",
                        1
                );
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                // oidDoc is empty when the failure happened before the OID lookup returned, so the
                // error row is stored without one.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoDatosSuplementarios()");
                //Si ha sido posible registrar el error recibiremos un idError
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi al consultar un Documento en un campo suplementario a nivel de expediente - DOKUSI: " + oidDoc, ex);
            //Guardamos el error en nuestra tabla de errores
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                //Recuperamos los parametros para recuperar grabar el error
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);

                //Instanciamos el bean de errores con algunos datos a Dkusi u a nuestra BD
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,
                        mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "PLUG_DOK_ERROR_GENERICO",
                       "Se ha presentado una Exception general en el Plugin de Dokusi",
                        1
                );
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoDatosSuplementarios()");
                //Si ha sido posible registrar el error recibiremos un idError
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
    }

}
