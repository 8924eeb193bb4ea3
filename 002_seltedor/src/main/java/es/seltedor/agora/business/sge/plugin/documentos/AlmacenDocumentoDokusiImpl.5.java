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
 * Almacen documentos para Dokusi mediante la utilización de los Adaptadores de Platea
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {
    
    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);
    /**
     * This helper is used only for REINT documents that have no Platea procedure code.
     */
    private AlmacenDocumentoDokusiImplBBDD almacenDocumentoDokusiImplBBDD = new AlmacenDocumentoDokusiImplBBDD();

    /**
     * Guarda un Documento Externo con los Datos necesarios (DocumentoGestor) para poder indentificar unívocamente al mismo y
     * posteriormente poder recuperarlo. A Pesar de que indica en el interfaz el uso de Documento se espera un DocumentoGestor
     *
     * @param doc
     *
     * @return true si el documento se ha guardado correctamente en Dokusi
     * @throws AlmacenDocumentoTramitacionException
     */
    @Override
    public boolean setDocumentoExterno(Documento doc) throws AlmacenDocumentoTramitacionException {

        boolean resultado = false;
        String idDocumento = "";
        // Callers must pass a DocumentoGestor. The cast is outside the try, so any other Documento
        // makes a ClassCastException reach the caller directly, unrecorded and not wrapped.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        int idError=0;
        try {
            
            //Obtenemos el Ejercicio y Procedimiento si el documentoGestor tiene los datos del numero de expediente
            if(docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()){
                // The expedient number is expected as at least two "/"-separated segments with a
                // numeric first one: "N/PROC/M" gives ejercicio N and codProcedimiento "PROC".
                // Without a slash the index 1 access throws, and a non-numeric first segment makes
                // Integer.valueOf throw. Both end in the generic handler.
                String [] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];

                //Comprobamos si tenemos cargado el ejercicio si no actualizamos el dato
                if(docGestor.getEjercicio() == 0){
                    // Zero means the ejercicio was never set. A value already on the document is
                    // kept over the one parsed from the expedient number.
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                //Comprobamos si tenemos cargado el procedimiento si no actualizamos el dato
                if(docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")){
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }
            
            //Recuperamos el adaptador
            AdaptadorSQLBD adapt = null;
            try {
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - setDocumento", ex);
                throw ex;
            }
            
            //Recueprando el codigo de procedimiento de platea desde el codigo de procedimiento
            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);

            //Comprobamos si tenemos cargado el procedimiento y continuamos grabando el documento
            if (idProcedimiento == null || idProcedimiento.equals("")){
                
                //Para el procedimiento REINT el documento se guarda en BBDD
                if("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento())){
                    // The REINT check reads codProcedimiento after it may have been filled from
                    // the expedient number, so it must stay after that parsing. Only REINT falls
                    // back to database storage; its result is returned directly and nothing is
                    // sent to Dokusi.
                    return almacenDocumentoDokusiImplBBDD.setDocumentoExternoBBDD(docGestor);
                }
                
                log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                // Any other procedure without a Platea code fails here and is recorded as a
                // generic plugin error.
                throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
            }else{                
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
                // The service is created on every call, bound to the Platea procedure code.
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);

                //Instanciamos un nuevo documento Platea
                Lan6Documento lan6Documento = new Lan6Documento();
                lan6Documento.setTipoDocumental("ejgv_d_archivo");
                lan6Documento.setOrigen("CIUDADANIA");
                
                //Recuperamos la lista de caracteres especificados en el properties de Dokusi como no permitidos
                String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
                
                //Inicializamos el Nombre del Documento y el Titulo del Documento sin caracteres especiales
                String nombreDoc = "";
                // Name and title stay empty unless a non-empty list of disallowed characters is
                // configured for the municipality. Both are built from getNombreDocumento.
                String tituloDoc = "";
                
                try{
                    //Realizamos la sustitucion del titulo y el nombre del fichero a quitarle los caracteres no permitidos
                    if(listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0 ){
                        nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos,docGestor.getCodMunicipio() );
                        tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos,docGestor.getCodMunicipio() );
                    }
                }catch(Exception ex){
                    log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI", ex);
                    throw ex;
                }

                lan6Documento.setTitulo(tituloDoc);
                lan6Documento.setNombre(nombreDoc);
                // Extension checks are exact and case-sensitive. Only the literal ".jpg" loses its
                // dot; "shtml" maps to "html", and "xsig" and "dat" are sent as "xml".
                if(".jpg".equals(docGestor.getExtension())){
                    docGestor.setExtension("jpg");
                }
                if("shtml".equals(docGestor.getExtension())){
                    docGestor.setExtension("html");
                }
                // Incluimos mas extensiones
                if("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension())){
                    docGestor.setExtension("xml");
                }
                
                //Comprobamos si tenemos guardada la extensión sino lo recuperamos
                if(docGestor.getExtension() == null || docGestor.getExtension().isEmpty()){
                    // This runs after the mappings above, so a guessed extension is never
                    // remapped. It is guessed from the cleaned name, not the original one.
                    docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
                }
                // The format must be set after all extension adjustments so the bean gets the
                // final value, which is also written back to docGestor.
                lan6Documento.setFormat(docGestor.getExtension());

                // The same "DE" key is passed when saving the OID relation and when looking it up
                // in getDocumentoExterno. Changing one without the other breaks retrieval.
                String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DE");
                lan6Documento.setNaturaleza(metadatoNaturaleza);
                log.info("lan6Documento.setTitulo: " + tituloDoc + " lan6Documento.setNombre: "+ nombreDoc + " lan6Documento.setFormat: " + docGestor.getExtension() + " lan6Documento.setNaturaleza: " +  metadatoNaturaleza );
                
                try{
                    //Cargamos el contenido en el Bean de platea
                    lan6Documento.setContenido(docGestor.getFichero());
                }catch(Exception ex){
                    log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi", ex);
                    throw ex;
                }

                try{
                    //Invocamos el sericio de Guardar Documento del Adaptador de Platea Para Dokusi.
                    idDocumento = servicios.guardarDocumento(lan6Documento);

                }catch (Lan6Excepcion ex) {
                    
                    //La llamada ha sido Procesada pero Han saltado Excepciones, se procesa.
                    log.error("Error Lan6Excepcion  al guardarDocumento externo en Dokusi", ex);
                    
                    try{
                        // getMessages() is indexed only when non-empty. An empty list logs an
                        // empty string and stores a fixed placeholder message.
                        log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)?ex.getMessages().get(0).toString().toString():"") );

                            // The cause text is "message - toString()" when the cause has a
                            // message, only toString() when it does not, and empty when there is
                            // no cause.
                            String causaExcepcion = (ex.getCause() != null)? (ex.getCause().getMessage() != null)?ex.getCause().getMessage() + " - " +  ex.getCause().toString():ex.getCause().toString():"";
                            String mensajeExcepcion = (ex.getMessages().size()>0)? ex.getMessages().get(0).toString():"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                            String trazaError = ex.getTrazaExcepcion();
                            String codigoAplicacion = "PLUGIN_DOKUSI_FLEXIA_APP";
                            String identificador  = "FLEX_PLUG_DOK_SETDOC_EXT";
                            String descripcionError  = "Error al dar de alta un documento externo de DOKUSI. LLamada Metodo setDocumentoExterno()";
                            int nivelError  = ex.gettipologia();
                            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,codigoAplicacion,identificador,descripcionError,nivelError);
                            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                            // idDocumento is still empty here because guardarDocumento did not
                            // return.
                            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor ,idDocumento ,"",this.getClass().getName() + ".setDocumentoExterno()");
                            log.error("Error Registrado en BD correctamente. " + idError);
                    }catch(Exception ex1){
                        log.info(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                        // A failure while recording the error is rethrown as is and reaches the
                        // generic handler, which records it again as a generic error.
                        throw ex1;
                    }   
                    // This exact message tells the outer generic handler that the failure is
                    // already recorded, so it is not written to the error table twice. Keep it
                    // identical to the string that handler checks.
                    throw new Exception("FLEX_PLUG_DOK_SETDOC_EXT");
                }
                
                //Identifica si el procedimiento de registro del documento externo en Dokusi se ha realizado correctamente
                if (idDocumento != null && !idDocumento.isEmpty()){

                    //Comunicamos que el documento ha sido cargado correctamente en dokusi
                    log.info("Documento Guardado Correctamente en Dokusi OID- Id_DocumentoGuardado : " + idDocumento);
                    // resultado is set before the OID relation is saved. A false result from that
                    // save is only logged and true is still returned. An exception from it makes
                    // the whole call fail even though the document is already in Dokusi.
                    resultado = true;

                    try{
                        //Guardamos en BBDD la clave primaria con la que se ha guardado el documento en la tabla
                        boolean result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor,idDocumento, "DE",adapt );
                        if(!result){
                            log.info("Se ha presentado un error a intentar guardar los datos de clave primaria en flexia y relacion con oid del documento subido a dokusi");
                        }
                    }catch(Exception ex){
                        log.error("Error al guardar el OID  y clave del doc en flexia en BD  *** ", ex);
                        throw ex;
                    }

                }else{
                    log.info("No se ha podido realizar la operación Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
                }

                return resultado;
            }
        }catch (Lan6Excepcion ex) {
            //Error Lanzado por la Plataforma de Platea
            log.info(" Error Lan6Excepcion al hacer setDocumentoExterno - Dokusi - ", ex);
            
            // This handler is reached by a Lan6Excepcion raised anywhere in the try except the
            // guardarDocumento call, which has its own handler.
            try{
                        log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)?ex.getMessages().get(0).toString().toString():"") );

                            String causaExcepcion = (ex.getCause() != null)? (ex.getCause().getMessage() != null)?ex.getCause().getMessage() + " - " +  ex.getCause().toString():ex.getCause().toString():"";
                            String mensajeExcepcion = (ex.getMessages().size()>0)? ex.getMessages().get(0).toString():"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                            String trazaError = ex.getTrazaExcepcion();
                            String codigoAplicacion = "PLUGIN_DOKUSI_FLEXIA_APP";
                            String identificador  = "FLEX_PLUG_DOK_SETDOC_EXT";
                            String descripcionError  = "Error al dar de alta un documento externo de DOKUSI. LLamada Metodo setDocumentoExterno()";
                            int nivelError  = ex.gettipologia();
                            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,codigoAplicacion,identificador,descripcionError,nivelError);
                            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor ,idDocumento ,"",this.getClass().getName() + ".setDocumentoExterno()");
                            log.error("Error Registrado en BD correctamente. " + idError);
            }catch(Exception ex1){
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                // If recording fails, the thrown exception carries the recording error's message,
                // and idError may still be 0.
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
           // The exception message here is the Platea trace text, not the first entry of
           // getMessages().
           throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());
        } catch (Exception ex) {
            
            log.info("Ha habido una Exception  en la llamada al Dokusi para Dar de alta un Documento Externo - DOKUSI: " + idDocumento, ex);
           
            // Only the marker thrown after a recorded guardarDocumento failure skips registration.
            // In that case idError still holds the id returned by the earlier grabarError call, so
            // the final exception carries it.
            if(ex.getMessage() != null && ex.getMessage().equals("FLEX_PLUG_DOK_SETDOC_EXT")){
             //La Exception ya ha sido registrada en BD no hay que hacer nada mas
            }else{
                //Exception general, para registrar en BBDD en la tabla especifica de PLUGIN DOKUSI 
                log.info("Excepcion General al  consultar documento de Externo en Dokusi - ",ex);
                String mensajeExcepcion = "";
                
                try{
                    log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                    
                    String causaExcepcion = (ex.getCause() != null)? (ex.getCause().getMessage() != null)?ex.getCause().getMessage() + " - " +  ex.getCause().toString():ex.getCause().toString():"";
                    mensajeExcepcion = ex.getMessage();
                    String trazaError = ExceptionUtils.getStackTrace(ex);
                    String codigoAplicacion = "PLUGIN_DOKUSI_FLEXIA_APP";
                    String identificador  = "PLUG_DOK_ERROR_GENERICO";
                    String descripcionError  = "Se ha presentado una Exception general en el Plugin de Dokusi";
                    // Generic errors are always recorded with level 1 and identifier
                    // PLUG_DOK_ERROR_GENERICO. Lan6Excepcion errors in this method take their
                    // level from gettipologia.
                    int nivelError  = 1;
                    Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,codigoAplicacion,identificador,descripcionError,nivelError);
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor ,idDocumento ,"",this.getClass().getName() + ".setDocumentoExterno()");
                    log.error("Error Registrado en BD correctamente. " + idError);
                    
                }catch(Exception ex1){
                    log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                    throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
                }
            }
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
        }
    }

    /**
     * Recupera documento externo desde DOKUSI. o de la BBDD
     * @return el DocumentoGestor recibido con el contenido del fichero cargado
     * @throws AlmacenDocumentoTramitacionException
     */
    @Override
    public Documento getDocumentoExterno(Documento doc) throws AlmacenDocumentoTramitacionException {

        // As in setDocumentoExterno, a non-DocumentoGestor argument throws ClassCastException
        // before the try and is not recorded.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        int idError = 0;
        String causaExcepcion = "";
        String mensajeExcepcion = "";
        String trazaError = "";
        String identificador = "";
        String descripcionError = "";
        int nivelError = 0;
        
        try{
            
            //Recuperamos el adaptador
            AdaptadorSQLBD adapt = null;
            try {
                // Here the adapter is obtained before the expedient number is parsed. Both steps
                // precede the OID lookup, which receives the updated docGestor.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento", ex);
                throw ex;
            }
            
            //Obtenemos el Ejercicio y Procedimiento si el documentoGestor tiene los datos del numero de expediente
            if(docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()){
                String [] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];

                //Comprobamos si tenemos cargado el ejercicio si no actualizamos el dato
                if(docGestor.getEjercicio() == 0){
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                //Comprobamos si tenemos cargado el procedimiento si no actualizamos el dato
                if(docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")){
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }

            // Recuperamos de BD el OID del Documento si lo tiene
            
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,"DE",adapt );
            // A non-empty OID means the document was uploaded to Dokusi; otherwise its content is
            // read from the database. No REINT test is made here: the database path is chosen only
            // by the missing OID.
            if(oidDoc != null && !oidDoc.isEmpty()){
                //Recuperar documento desde Dokusi al objeto DocumentoGestor devuelto 
                
                //Recuperando el codigo de procedimiento de platea desde el codigo de procedimiento
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);

                // Comprobamos si tenemos cargado el procedimiento y continuamos recuperando el documento
                if (idProc == null || idProc.equals("")){
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }else{
                    log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);

                    //Recuperamos el documento externo desde Dokusi con el OID guardado en BBDD.
                    try{
                        Lan6Documento doclan6 = servicios.consultarDocumento(oidDoc);
                        // A null reply leaves the fichero unchanged, and the document is still
                        // returned without error.
                        if(doclan6 != null){
                            docGestor.setFichero(doclan6.getContenido());
                        }else{
                            log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc +") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                        }

                    } catch (Lan6Excepcion ex){
                        //La llamada ha sido Procesada pero Han saltado Excepciones, se realiza un throw
                        log.info("Ha habido un error en al recuperar el documento externo desde DOKUSI : ", ex);
                        // This is rethrown so the outer Lan6Excepcion handler records it with
                        // identifier FLEX_PLUG_DOK_GETDOC_EXT.
                        throw ex;
                    }
                }
            }else{
                //No encontramos en la tabla el documento en documentos Dokusi
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                // Recuperamos el contenido desde BD
               byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoExternoBD(docGestor, adapt);
               // Missing database content is only logged; the fichero keeps whatever it held
               // before.
               if(contenido == null){
                   log.info("No se ha podido recueperar el Contenido del Documento de BD" + docGestor.getNumeroExpediente());
               }else{
                   docGestor.setFichero(contenido);
               }
            }
            // The same instance passed in is returned, with its fichero and possibly its ejercicio
            // and codProcedimiento changed.
            return docGestor;
        
         } catch (Lan6Excepcion ex) {
            //Error Lanzado por la Plataforma de Platea
            log.info("Lan6Excepcion  al  consultar documento externo en Dokusi - ", ex);
            
            try{
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)?ex.getMessages().get(0).toString().toString():"") );
                causaExcepcion = (ex.getCause() != null)? (ex.getCause().getMessage() != null)?ex.getCause().getMessage() + " - " +  ex.getCause().toString():ex.getCause().toString():"";
                mensajeExcepcion = (ex.getMessages().size()>0)? ex.getMessages().get(0).toString():"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                trazaError = ex.getTrazaExcepcion();
                identificador  = "FLEX_PLUG_DOK_GETDOC_EXT";
                descripcionError  = "Error al consultar documento externo de DOKUSI. LLamada Metodo getDocumentoExterno()";
                // Consulting errors from Platea are always recorded with level 1, unlike the save
                // path.
                nivelError  = 1;
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,"PLUGIN_DOKUSI_FLEXIA_APP",identificador,descripcionError,nivelError);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor ,oidDoc ,"",this.getClass().getName() + ".setDocumentoExterno()");
                log.error("Error Registrado en BD correctamente. " + idError);
                
            }catch(Exception ex1){
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            // Here the exception message is the full stack trace of the Lan6Excepcion.
            throw new AlmacenDocumentoTramitacionException(idError,ExceptionUtils.getStackTrace(ex));
        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi para Recuperar un Documento Externo - DOKUSI: " + oidDoc, ex);
            
            //Exception general, para registrar en BBDD en la tabla especifica de PLUGIN DOKUSI 
            try{
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                
                causaExcepcion = (ex.getCause() != null)? (ex.getCause().getMessage() != null)?ex.getCause().getMessage() + " - " +  ex.getCause().toString():ex.getCause().toString():"";
                mensajeExcepcion = ex.getMessage();
                trazaError = ExceptionUtils.getStackTrace(ex);
                identificador = "PLUG_DOK_ERROR_GENERICO";
                descripcionError  = "Se ha presentado una Exception general en el Plugin de Dokusi";
                nivelError  = 1;
                
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,"PLUGIN_DOKUSI_FLEXIA_APP",identificador,descripcionError,nivelError);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor ,oidDoc ,"",this.getClass().getName() + ".getDocumentoExterno()");
                log.error("Error Registrado en BD correctamente. " + idError);
                
            }catch(Exception ex1){
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
        }
    }
    
    
}
