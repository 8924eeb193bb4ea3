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
 * Integración con el gestor documental Dokusi
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {

    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);
    private AlmacenDocumentoDokusiImplBBDD almacenDocumentoDokusiImplBBDD = new AlmacenDocumentoDokusiImplBBDD();

    
    /**
     * Deletes a Flexia document and, if it has a Dokusi OID, its Dokusi copy too. Steps run in a
     * fixed order: Dokusi delete, then the BD row, then the OID relation. A Dokusi failure throws
     * before anything local is removed. Returns true only when every local step it attempted
     * succeeded. Any failure is recorded with grabarError and rethrown as
     * AlmacenDocumentoTramitacionException.
     */
    @Override
    public boolean eliminarDocumentoExterno(Documento doc) throws AlmacenDocumentoTramitacionException {
        
        
        boolean result = false;
        // The cast runs before the try, so a Documento that is not a DocumentoGestor throws
        // ClassCastException without being recorded through grabarError.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        // Starts as "" so the catch blocks pass a non-null OID to grabarError even when the
        // failure happens before the lookup.
        String oidDoc = "";
        int idError = 0;
        try {

            AdaptadorSQLBD adapt = null;
            try {
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));

            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - eliminarDocumentoExterno", ex);
                throw ex;
            }

            //Obtenemos ejercicio y procedimiento a partir del número de expediente.
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                // The expediente number is expected as "year/procedure/...". Without a '/',
                // paramNumExp[1] throws ArrayIndexOutOfBoundsException. A non-numeric year makes
                // Integer.valueOf throw. Both end in the generic Exception branch.
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");

                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];

                // Values already present on the document win. The parsed year and procedure only
                // fill a zero year or an empty procedure.
                if (docGestor.getEjercicio() == 0) {
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }

                if (docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")) {
                    docGestor.setCodProcedimiento(codProcedimiento);
                }

            }

            //obtener el identificador del documento en Dokusi con el identificador de documento de Flexia 
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DE", adapt);

            //solo si se ha recuperado el oid correctamente
            if (oidDoc != null && oidDoc != "") {

                //Obtenemos el codigo del procedimiento de Platea a partir del número de expediente
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), adapt);
                // Unlike setDocumentoPresentado, there is no REINT fallback here. A missing Platea
                // code aborts the delete before Dokusi is called and is recorded as
                // PLUG_DOK_ERROR_GENERICO. The code is only needed when an OID exists, so BD-only
                // documents never hit this check.
                if (idProc == null || idProc.equals("")) {
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }

                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);

                //Si todo es correcto llamada para eliminar de DOKUSI
                try {

                    String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                    log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);

                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error el eliminar el documento externo de DOKUSI " + oidDoc + " Expediente : " + docGestor.getNumeroExpediente(), ex);

                    throw ex;
                }

                //Eliminado de DOKUSI: se elimina de BD y la relacion con el OID
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DE", adapt);
                // The OID relation is removed only after the BD row is gone. If the BD delete
                // fails, the relation stays and the result is false, even though Dokusi has
                // already deleted the document.
                if (result_borrarSoloBD) {
                    result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DE", adapt);
                } else {
                    log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente());
                }

            } else {
                //el documento no existe en el gestor - solo esta en BD
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD");
                // Without an OID, Dokusi is never called, and the outcome depends only on the BD
                // delete.
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DE", adapt);

                if (!result_borrarSoloBD) {
                    log.info("No se ha podido Eliminar el documento externo de BD " + docGestor.getNumeroExpediente());
                } else {
                    result = result_borrarSoloBD;
                }

            }

            return result;

        } //catch Exception del adaptador de Platea para DOKUSI
        catch (Lan6Excepcion ex) {
            
            // Lan6Excepcion is handled before the generic branch. It is recorded with its own
            // code, FLEX_PLUG_DOK_DELDOC_EXT, and uses the adapter's getTrazaExcepcion instead of
            // a local stack trace.
            log.info("Lan6Excepcion  al  eliminarDocumentoExterno en Dokusi - ", ex);
            
            try {
                // An empty getMessages() list logs an empty string instead of indexing into it.
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString().toString() : "") );
                // Example: a cause with a message gives "message - cause.toString()", a cause
                // without one gives just cause.toString(), and no cause gives "".
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() ) : "");
                String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString(): "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();

                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, 
                                                            mensajeExcepcion, 
                                                            trazaError, 
                                                            "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                            "FLEX_PLUG_DOK_DELDOC_EXT", 
                                                            "Error al eliminar un documento externo de DOKUSI. LLamada Metodo eliminarDocumentoExterno()", 
                                                            1 
                                                        );
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, 
                                                            docGestor, 
                                                            oidDoc, 
                                                            "",  
                                                            this.getClass().getName() + ".eliminarDocumentoExterno()"
                                                           );
                log.error("Error Registrado en BD correctamente. "  + idError);   
            } catch (Exception ex2) {
                
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex2);
                // If grabarError itself throws, idError is still 0. The exception then carries the
                // recording failure's message, not the original error.
                throw new AlmacenDocumentoTramitacionException(idError, ex2.getMessage());
            }
            
                
            // The delete path rethrows with the full stack trace of the Lan6Excepcion.
            // setDocumentoPresentado uses getTrazaExcepcion instead.
            throw new AlmacenDocumentoTramitacionException(idError,  ExceptionUtils.getStackTrace(ex));
            
        } catch (Exception ex) {
            
            log.info("Exception en la llamada a Dokusi para Eliminar un Documento Externo - DOKUSI: " + oidDoc, ex);
            
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage() );
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() ) : "");
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
       
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, 
                                                        mensajeExcepcion, 
                                                        trazaError, 
                                                        "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                        "PLUG_DOK_ERROR_GENERICO", 
                                                        "Se ha presentado una Exception general en el Plugin de Dokusi", 
                                                        1 
                                                    );
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, 
                                                            docGestor, 
                                                            oidDoc, 
                                                            "",  
                                                            this.getClass().getName() + ".eliminarDocumentoExterno()"
                                                           );
                log.error("Error Registrado en BD correctamente. "  + idError); 
            } catch (Exception ex2) {
                
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex2);
                throw new AlmacenDocumentoTramitacionException(idError, ex2.getMessage());
            }
            
                
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
        

    }

    
    /**
     * Uploads a presented document to Dokusi and stores the OID relation in Flexia. REINT
     * procedures without a Platea code are stored only in BBDD. Failures are recorded with
     * grabarError and rethrown as AlmacenDocumentoTramitacionException.
     */
    @Override
    public boolean setDocumentoPresentado(Documento doc) throws AlmacenDocumentoTramitacionException {

        boolean resultado = false;
        String idDocumento = "";
        // As in the delete, the cast is outside the try, so a ClassCastException is not recorded
        // as an error.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        int idError = 0;

        try {
            //Obtenemos ejercicio y procedimiento a partir del número de expediente.
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                // The number is parsed before the Platea code is looked up because the REINT check
                // below reads codProcedimiento. That value may only be known once it is filled in
                // from the expediente number.
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");

                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];

                if (docGestor.getEjercicio() == 0) {
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }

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
            }

            //Obtenemos el codigo del procedimiento de Platea a partir del número de expediente
            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), adapt);

            // A missing Platea code is tolerated only for REINT, and the comparison ignores case.
            // Every other procedure throws and is recorded as PLUG_DOK_ERROR_GENERICO.
            if (idProcedimiento == null || idProcedimiento.equals("")) {

                /*
                    Procedimiento REINT sin codigo de Platea: el documento se almacena en BBDD
                 */
                if ("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento() ) ){
                    // Returns whatever the BBDD store reports. No Dokusi service is created and no
                    // OID is recorded.
                    return almacenDocumentoDokusiImplBBDD.setDocumentoPresentadoBBDD((DocumentoGestor) doc);
                } else {
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
            }

            log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
            Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);

            //Creamos una instancia del objeto Lan6Documento
            //Relleno datos
            Lan6Documento lan6Documento = new Lan6Documento();

            lan6Documento.setTipoDocumental("ejgv_d_archivo");
            lan6Documento.setOrigen("CIUDADANIA");

            String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
            // Name and title stay "" when the list of disallowed characters is null or empty,
            // because both are set only inside the check below. Both come from getNombreDocumento.
            String nombreDoc = "";
            String tituloDoc = "";

            //Substituir caracteres no permitidos - ORIGINALES POR LOS QUE ACEPTA EL SERVICO DE DOKUSI
            try {
                if (listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0) {
                    nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                    tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                }
            } catch (Exception ex) {
                log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI", ex);
                throw ex;
            }

            lan6Documento.setTitulo(tituloDoc);
            lan6Documento.setNombre(nombreDoc);

            
            //format Dokusi
            //Se adaptan algunas extensiones de Flexia a formatos aceptados por Dokusi
            if (".jpg".equals(docGestor.getExtension())) {
                docGestor.setExtension("jpg");
            }
            if ("shtml".equals(docGestor.getExtension())) {
                docGestor.setExtension("html");
            }
            if ("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension())) {
                docGestor.setExtension("xml");
            }
            // This runs after the mappings above, so it only guesses an extension when none was
            // set. The guess uses the sanitised nombreDoc, which is "" when no
            // disallowed-character list exists.
            if (docGestor.getExtension() == null || docGestor.getExtension().isEmpty()) {
                docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
            }
            lan6Documento.setFormat(docGestor.getExtension());

            //Desde el properties buscamos el metadato para el tipo de documento
            String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DP");
            lan6Documento.setNaturaleza(metadatoNaturaleza);

            log.info("lan6Documento.setTitulo: " + tituloDoc + " lan6Documento.setNombre: " + nombreDoc + " lan6Documento.setFormat: " + docGestor.getExtension() + " lan6Documento.setNaturaleza: " + metadatoNaturaleza);

            try {
                lan6Documento.setContenido(docGestor.getFichero());
            } catch (Exception ex) {
                log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi", ex);
                throw ex;
            }

            //Si el documento se ha modificado en el gestor no se guarda de nuevo
            boolean hayQueModificar = MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DP", adapt);
            // When modificarDocumento reports true, the method returns without calling
            // guardarDocumento or writing a new OID relation.
            if (hayQueModificar) {
                return true;
            } else {
                //Guardamos el documento
                try {
                    idDocumento = servicios.guardarDocumento(lan6Documento);
                } catch (Lan6Excepcion ex) {
                    log.error("Error lan6Exception en la llamada setDocumentoPresentado  - servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi", ex);
                    throw ex;
                }

                //verificar si se ha guardado en el servicio
                if (idDocumento != null && idDocumento != "") {
                    //se ha guardado el documento osea correctamente por parte del servicio de dokusi
                    log.info("Documento Guardado Correctamente en Dokusi OID - Id_DocumentoGuardado : " + idDocumento);
                    resultado = true;
                    //guardar relacion idDocumento_DocFlexia-DocDokusi en BD Flexia para realizar busquedas posteriores
                    try {
                        // A false result here is only logged, and the method still returns true.
                        // Only an exception from this call turns into a failure.
                        boolean result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DP", adapt);
                        if (!result) {
                            log.info("Se ha presentado un error a intentar guardar el documento en BD - CLaves de flexia y rlacion con el OID devuelto por dokusi");
                        }
                    } catch (Exception ex) {
                        log.error("Error al guardar el OID  en BD Flexia *** ", ex);
                        throw ex;
                    }

                } else {
                    log.info("No se ha podido realizar la operación Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
                }

                return resultado;
            }

        }

        //catch Exception del adaptador de Platea para DOKUSI
        catch (Lan6Excepcion ex) {
            
            // Same recording scheme as the delete, under the code FLEX_PLUG_DOK_SETDOC_PRE.
            // idDocumento is still "" when guardarDocumento is what threw.
            log.info("Lan6Excepcion  al  guardarDocumentoPresentado en Dokusi - ", ex);
            
            try {
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString().toString() : "") );
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() ) : "");
                String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString(): "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();

                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, 
                                                            mensajeExcepcion, 
                                                            trazaError, 
                                                            "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                            "FLEX_PLUG_DOK_SETDOC_PRE", 
                                                            "Error al dar de alta un documento presentado de DOKUSI. LLamada Metodo setDocumentoPresentado()", 
                                                            1 
                                                        );

                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, 
                                                            docGestor, 
                                                            idDocumento, 
                                                            "",  
                                                            this.getClass().getName() + ".setDocumentoPresentado()"
                                                           );
                log.error("Error Registrado en BD correctamente. "  + idError);   
            } catch (Exception ex2) {
                
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex2);
                throw new AlmacenDocumentoTramitacionException(idError, ex2.getMessage());
            }
            
                
            // This path rethrows with the adapter's own trace from getTrazaExcepcion, not
            // ExceptionUtils.getStackTrace.
            throw new AlmacenDocumentoTramitacionException(idError,  ex.getTrazaExcepcion());
            
        }  catch (Exception ex) {

            log.info("Exception en la llamada a Dokusi para dar de alta un Documento Presentado - DOKUSI: " + idDocumento, ex);
            
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage() );
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() ) : "");
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
       
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, 
                                                        mensajeExcepcion, 
                                                        trazaError, 
                                                        "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                        "PLUG_DOK_ERROR_GENERICO", 
                                                        "Se ha presentado una Exception general en el Plugin de Dokusi", 
                                                        1 
                                                    );
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, 
                                                            docGestor, 
                                                            idDocumento, 
                                                            "",  
                                                            this.getClass().getName() + ".setDocumentoPresentado()"
                                                           );
                log.error("Error Registrado en BD correctamente. "  + idError); 
            } catch (Exception ex2) {
                
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex2);
                throw new AlmacenDocumentoTramitacionException(idError, ex2.getMessage());
            }

            // For a generic failure, only the message reaches the caller. The full stack trace is
            // kept only in the recorded error.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
    }

    
}
