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
 * Stores and reads documents of supplementary fields at file (expediente) level in DOKUSI through
 * the Platea adapter, falling back to the database when no Platea procedure code exists (setter,
 * REINT only) or no OID is recorded (getter).
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {

    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);
    private AlmacenDocumentoDokusiImplBBDD almacenDocumentoDokusiImplBBDD = new AlmacenDocumentoDokusiImplBBDD();

    @Override
    public boolean setDocumentoDatoSuplementarioExpediente(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {
        boolean resultado = false;

        String idDocumento = ""; //En este campo se devuelve el OID del Documento 
        // The cast sits outside the try, so a Documento that is not a DocumentoGestor throws
        // ClassCastException straight to the caller without any error being recorded; docGestor
        // must also exist before the try because the catch blocks pass it to grabarError.
        DocumentoGestor docGestor = (DocumentoGestor) doc;

        int idError = 0;
        try {
            //Sacamos los datos que faltan  - codigo procedimiento y ejercicio se pueden recuperar del NumeroExpediente
            if (docGestor.getNumeroExpediente()!=null && !docGestor.getNumeroExpediente().equals("")){
               
                // The file number must have at least two "/"-separated fields and the first must
                // parse as an integer; otherwise the index or NumberFormatException falls into the
                // general catch and is recorded as PLUG_DOK_ERROR_GENERICO.
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0]; //Primer Campo
                String codProcedimiento = paramNumExp[1]; //Segundo Campo
                
                // Values already on the document win here: ejercicio is filled only when 0 and the
                // procedure code only when null or empty, unlike the getter, which always
                // overwrites the procedure code.
                if (docGestor.getEjercicio()==0){
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                if (docGestor.getCodProcedimiento()==null || docGestor.getCodProcedimiento().equals("")){
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }
            
            
            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), con);

            if (idProcedimiento == null || idProcedimiento.equals("")) {
                // Only REINT may go on without a Platea code, and it is stored in the database
                // instead of DOKUSI; the comparison ignores case and a null procedure code never
                // matches.
                if("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento())){
                    return almacenDocumentoDokusiImplBBDD.setDocumentoDatoSuplementarioExpedienteBBDD(docGestor, con);
                }else{
                    //Para cualquier otro procedimiento que no sea reintegros no se puede recuperar el codigo de platea
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    // This plain Exception is handled by the general catch below, so it is
                    // recorded with the generic error code and then rethrown as
                    // AlmacenDocumentoTramitacionException.
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
                
            } else {
                
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);

                Lan6Documento lan6Documento = new Lan6Documento();

                //El tipo documental viene del CSE, pero puede devolver ""
                String tipoDocumental = MeLanbideDokusiManager.getInstance().getTipoDocumentoCSE(docGestor.getCodMunicipio(), docGestor.getCodProcedimiento(), docGestor.getCodTipoDato(), con);
                log.info("Documento: " + doc.getNombreDocumento() + " Tipo documental recuperado de CSE: " + tipoDocumental);
                // An empty CSE document type falls back to "ejgv_d_archivo"; the value is only
                // checked for "", not for null.
                tipoDocumental = tipoDocumental.equals("") ? "ejgv_d_archivo" : tipoDocumental;

                lan6Documento.setTipoDocumental(tipoDocumental);
                lan6Documento.setOrigen("ADMINISTRACION");
                
                
                //Recuperamos el nombre del Documento - Cambiando los caracteres especiales
                String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
                // Name and title stay "" unless a non-empty list of forbidden characters is
                // configured for the municipality.
                String nombreDoc = "";
                String tituloDoc = "";
                try{
                    if (listaCaracteresNoPermitidos!=null && listaCaracteresNoPermitidos.length>0){
                         nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                         tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                    }
                }catch(Exception ex){
                     log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI - Campos Suplementarios nivel de expediente", ex);
                    // Rethrown exceptions from these inner blocks reach the outer general catch,
                    // so they are logged twice and recorded as generic errors.
                    throw ex;
                }
                
                lan6Documento.setTitulo(tituloDoc);
                lan6Documento.setNombre(nombreDoc);

                //Normalizamos la extension antes de enviarla
                //Comprobamos antes si me viene .jpg
                if (".jpg".equals(docGestor.getExtension())) {
                    // These rewrites change the extension on docGestor itself, so the caller and
                    // the later relation and gestor writes see the normalised value, for example
                    // "dat" becomes "xml".
                    docGestor.setExtension("jpg");
                }

                //Si me llega shtml me lo paso a html
                if ("shtml".equals(docGestor.getExtension())) {
                    docGestor.setExtension("html");
                }

                //Si me llega xsig o dat lo convierto a xml
                if ("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension())) {
                    docGestor.setExtension("xml");
                }
                //Si la extension llega nula o vacia la adivinamos.
                if (docGestor.getExtension() == null || docGestor.getExtension().isEmpty()) {
                    // The guess runs after the rewrites and only when no extension arrived; it
                    // works from the cleaned name, which is "" when no forbidden-character list
                    // exists.
                    docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
                }

                // Must follow the normalisation above so DOKUSI receives the final extension.
                lan6Documento.setFormat(docGestor.getExtension());

                // "DCSE" is the key used for every step of this document kind, including the OID
                // lookup in getDocumentoDatosSuplementarios; changing it in one place breaks
                // retrieval.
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

                //***************************************************************************************
                //INICIO Si modificarDocumento resuelve el alta, no se guarda un documento nuevo
                if (MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DCSE", con)) {
                    // When the existing document is updated instead, the method returns true
                    // without saving a new document or recording a new OID.
                    return true;
                }
                //FIN Tema Versionado
                //***************************************************************************************

                try {
                    idDocumento = servicios.guardarDocumento(lan6Documento);
                } catch (Lan6Excepcion ex) {
                    log.error("Error Dato Suplementario Nivel Expediente - en la llamada al servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi", ex);
                    // Goes to the Lan6Excepcion catch, which records the error with code
                    // FLEX_PLUG_DOK_SETDOC_CSE.
                    throw ex;
                }

                // A null or empty OID is not an exception: the method returns false and nothing is
                // recorded in the error table.
                if (idDocumento != null && !idDocumento.isEmpty()) {
                    log.info("Documento Guardado Correctamente en Dokusi OID - Id_DocumentoGuardado : " + idDocumento);
                    // This true is provisional; the result of the relation insert and of the
                    // gestor data write replace it.
                    resultado = true;

                    //*****************************************************************************
                    //1.1.- INSERTAMOS EN LAS TABLAS DE RELACION el OID
                    //*****************************************************************************
                    //Insertamos en la Tabla el OID recuperado con los datos que tenemos para poder
                    //recuperar posteriormente el OID si fuese necesario
                    try {
                        //Guardamos
                        boolean result = MeLanbideDokusiManager.getInstance().insertOIDDokusiTablasRelacion(idDocumento, docGestor, "DCSE", con);

                        //********************************************************************************************************************************
                        //1.2.- GRABAMOS LOS DATOS DEL DOCUMENTO SUBIDO AL GESTOR
                        //********************************************************************************************************************************
                        if (result) {
                            // The gestor data is written only when the OID was stored in the
                            // relation tables.
                            result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DCSE", con);

                            resultado = result;

                        } else {
                            resultado = result; //result es false, por tanto se devuelve false
                            log.info("Se ha presentado un error a intentar guardar el OID devuelto por dokusi");
                        }

                    } catch (Exception ex) {
                        log.error("Error al guardar el OID  en BD Flexia *** ", ex);
                        throw ex;
                    }

                } else {
                    log.info("No se ha podido realizar la operación Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
                }
            }
            return resultado;
        } catch (Lan6Excepcion ex) {

            // This catch must stay above the general one so Lan6 errors keep their own code and
            // the adapter's trace instead of the generic record.
            log.info("Lan6Excepcion  al  hacer setDocumentoDatoSuplementarioExpediente en Dokusi - ", ex);
            //MANEJAMOS LOS DATOS PARA REGISTRAR LA EXCEPCION EN BD.
            try {
                // getMessages() may be empty, so every read of its first element is guarded by
                // size().
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString().toString() : ""));
                ErrorLan6ExcepcionBean errorLan6Bean;
                // Cause text is "message - toString()" when the cause has a message, only
                // toString() when it does not, and "" with no cause.
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", 
                    "FLEX_PLUG_DOK_SETDOC_CSE", "Error al dar de alta un documento en un campo suplementario a nivel de Expediente en DOKUSI. LLamada Metodo setDocumentoDatoSuplementarioExpediente()",
                    1);
    
                
                errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                // If recording fails, idError keeps its initial 0 and the thrown exception carries
                // the recording failure's message; the original error is only logged.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDatoSuplementarioExpediente()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // An exception thrown inside a catch block is not caught by the sibling catch
                // below, so this leaves the method directly.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            //FIN DE MANEJO DE DATOS E INSERSION DE LA EXCEPCION EN LA TABLA.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());

        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi para dar de alta un Documento en un Campo suplementario a nivel de expediente - DOKUSI: " + idDocumento, ex);

            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                ErrorLan6ExcepcionBean errorLan6Bean;
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", 
                    "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 
                    1);
    
                errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDatoSuplementarioExpediente()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());

        }

    }//setDocumentoDatoSuplementarioExpediente

    @Override
    public Documento getDocumentoDatosSuplementarios(Documento doc) throws AlmacenDocumentoTramitacionException {
        
        // Same rule as the setter: the cast happens outside the try, so a wrong type is never
        // recorded.
        DocumentoGestor docGestor = (DocumentoGestor) doc;

        String oidDoc = "";
        int idError = 0;

        try {
            AdaptadorSQLBD adapt = null;
            try {
                // The adapter is chosen by municipality and is used both for the OID lookup and
                // for the database fallback.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento Campo Suplementario Nivel de Expediente", ex);
                throw ex;
            }

            //Sacamos los datos que faltan  - codigo procedimiento y ejercicio se pueden recuperar del NumeroExpediente
            if (docGestor.getNumeroExpediente()!=null && !docGestor.getNumeroExpediente().isEmpty()){
               
                String[] paramNumExp1 = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp1[0]; //Primer Campo
                String codProcedimiento = paramNumExp1[1]; //Segundo Campo
                
                if (docGestor.getEjercicio()==0){
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                // The procedure code is always taken from the file number here, so the OID lookup
                // below uses the code in the file number rather than any value set by the caller.
                docGestor.setCodProcedimiento(codProcedimiento);
                
            }
           
            
            //Recuperamos el OID
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DCSE", adapt);

            // No OID means the document was never uploaded to DOKUSI and is read from the database
            // table instead.
            if (oidDoc != null && !oidDoc.isEmpty()) {
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), adapt);

                if (idProc == null || idProc.equals("")) {
                    //No se ha recueprado correctamente el codigo del procedimiento para platea del Propertie.
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                } else {
                    log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");

                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    Lan6Documento doclan6 = null;
                    try {
                        doclan6 = servicios.consultarDocumento(oidDoc);
                        if (doclan6 != null) {
                            // When DOKUSI returns null the fichero is left unchanged and docGestor
                            // is still returned without an error.
                            docGestor.setFichero(doclan6.getContenido());
                        } else {
                            log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                        }
                    } catch (Lan6Excepcion ex) {
                        log.info("Ha habido una Lan6Exception al recuperar un documento de Registro desde DOKUSI : ", ex);
                        throw ex;
                    }

                }
            } else {
                //Mirar en la tabla fisica si lo tenemos.
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                // A null content is only logged; no exception is raised and the fichero keeps
                // whatever it held before.
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoCampoSuplExpBD(docGestor, adapt);

                //Tratamos el documento encontrado
                if (contenido == null) {
                    log.info("No se ha podido recuperar el Contenido del Documento de BD" + docGestor.getNumeroExpediente());
                } else {
                    docGestor.setFichero(contenido);
                }//if contenido null
            }
           
            // Returns the same object it received, with ejercicio, procedure code and fichero
            // possibly modified.
            return docGestor;

        } catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  hacer getDocumentoDatoSuplementarios - Dokusi - ", ex);

            /**
             * MANEJAMOS LOS DATOS PARA REGISTRAR LA EXCEPCION EN BD.
             */
            try {
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString().toString() : ""));
                ErrorLan6ExcepcionBean errorLan6Bean;

                //Datos del Constructor del ErrorLan6Bean
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", 
                    "FLEX_PLUG_DOK_GETDOC_CSE", "Error al consultar un documento en un campo suplementario a nivel de Expediente en DOKUSI. LLamada Metodo getDocumentoDatosSuplementarios()", 
                    1);

                errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);

                // oidDoc is still "" here when the failure happened before the OID lookup.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoDatosSuplementarios()");

                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            //Fin de manejo de datos para registrar en Bbdd
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());

        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi al consultar un Documento en un campo suplementario a nivel de expediente - DOKUSI: " + oidDoc, ex);

            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                ErrorLan6ExcepcionBean errorLan6Bean;
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", 
                    "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi",
                   1);
                

                errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoDatosSuplementarios()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());

        }
    }

}//class
