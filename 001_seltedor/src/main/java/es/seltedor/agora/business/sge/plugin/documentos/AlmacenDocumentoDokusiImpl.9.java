package es.seltedor.agora.business.sge.plugin.documentos;

import es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.ErrorLan6ExcepcionBean;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.GestionarErroresDokusi;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.manager.MeLanbideDokusiManager;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.MeLanbideDokusiUtil;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.beans.Lan6Documento;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.servicios.Lan6DokusiServicios;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6ErrorBean;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6Excepcion;
import java.sql.Connection;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Stores and deletes supplementary-field documents in Dokusi through the Platea adapter, keeping
 * the Flexia database and the OID relation table in step. Every failure is recorded through
 * GestionarErroresDokusi and rethrown as AlmacenDocumentoTramitacionException with the stored
 * error id.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {

    //Logger
    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);

    private AlmacenDocumentoDokusiImplBBDD almacenDocumentoDokusiImplBBDD = new AlmacenDocumentoDokusiImplBBDD();

    /**
     * Elimina un Documento en un campo suplementario a nivel de "expediente" en el
     * sistema gestor de documentos. Pasos: Recuperar el OID del documento.
     * Invocar al Servicio del Adaptador de platea para eliminar el documento y
     * despues eliminarlo de BD junto con su relacion.
     *
     * @param doc Parametro de tipo Documento
     * @param con Parametro de tipo Connection -
     * @return <code>true</code> si elimina el documento del sistema gestor de
     * documentos <code>false</code> en cualquier otro caso
     * @throws AlmacenDocumentoTramitacionException si se produce un error al eliminar el documento.
     */
    @Override
    public boolean eliminarDocumentoDatosSuplementarios(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {
        boolean result = false;
        DocumentoGestor docGestor= (DocumentoGestor) doc;
        String oidDoc="";
        int idError = 0; 
        try{
                if(docGestor.getNumeroExpediente()!=null && !docGestor.getNumeroExpediente().isEmpty()){
                    // The expediente number is split on "/". The first segment must parse as an
                    // integer, and a second segment must exist. For example, "1/ABC/7" gives
                    // ejercicio 1 and procedure "ABC". A number without "/" or with a non-numeric
                    // first segment throws, and the generic handler records it.
                    String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                    String ejercicio = paramNumExp[0];
                    String codProcedimiento = paramNumExp[1];
                    // The ejercicio is taken from the number only when it is still 0. Here the
                    // procedure code is always overwritten from the number.
                    if(docGestor.getEjercicio()==0) docGestor.setEjercicio(Integer.valueOf(ejercicio));
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
                //Recogemos el OID del Documento.
                oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DCSE", con);
                // No OID means the relation table has no entry, so the document was never stored
                // in Dokusi. Only the database row is deleted.
                if(oidDoc!=null && oidDoc!=""){
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, con);
                    
                    if(idProc==null || idProc.equals("")){
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }
                    
                    log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");" );
                    //Instanciamos el servicio de Dokusi
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    // Dokusi is deleted before the database, so an adapter failure leaves the
                    // database row and the relation untouched. The exception is rethrown to the
                    // outer Lan6Excepcion handler, which records it.
                    try{
                        String result_borrarDokusi = servicios.borrarDocumento(oidDoc); // borramos el Documento con OID oidDoc
                        log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);
                    }catch(Lan6Excepcion ex){
                        log.info("Ha habido un error el eliminar el documento en un campo suplementario a nivel de expediente desde DOKUSI " + oidDoc +
                                " Expediente : " + docGestor.getNumeroExpediente() + "- " + docGestor.getCodTipoDato(),ex);
                        throw ex; //Nos vamos al ultimo Catch de Lan6Excepcion.
                    }
                    
                    //Eliminamos el documento en BBDD
                     boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DCSE", con);
                    // The relation row is removed only after the database delete succeeds. If that
                    // delete fails, the document is already gone from Dokusi, the relation
                    // remains, and the method returns false.
                    if(result_borrarSoloBD){
                        //eliminamos la informacion de la tabla de relacion Flexia-Colector.
                        result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DCSE", con);
                    }else{
                        log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + 
                                docGestor.getNumeroExpediente() + "-" + docGestor.getCodTipoDato());
                    }
                 }else{ //El documento no existe en la tabla de relacion
                    log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo " +
                             " Esta en BD");
                    //intentamos borrarlo solo de BD
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DCSE", con);
                    if(!result_borrarSoloBD){
                        log.info("No se ha podido Eliminar el documento de campo suplementario a nivel de expediente de BD " 
                                + docGestor.getNumeroExpediente() + "-" + docGestor.getCodTipoDato());
                    }else{
                        result= result_borrarSoloBD;
                    }   
                 }
        }catch(Lan6Excepcion ex){
            log.info("Lan6Excepcion  al  eliminarDocumentoDatosSuplementarios - Dokusi - ",ex);
            //Registramos el error
            try{
                log.info("Vamos a registrar el error en BD : " + 
                        (ex.getMessages().size()>0?ex.getMessages().get(0).toString().toString():""));
                // The cause is recorded as "message - toString()" when it has a message, as
                // toString() alone when it doesn't, and as an empty string when there is no cause.
                String causaExcepcion = ex.getCause()!=null?(ex.getCause().getMessage()!=null?ex.getCause().getMessage()+" - " +
                            ex.getCause().toString():ex.getCause().toString()):"";
                String mensajeExcepcion = ex.getMessages().size()>0? ex.getMessages().get(0).toString():
                        "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(
                                causaExcepcion,
                                mensajeExcepcion, 
                                trazaError, 
                                "PLUGIN_DOKUSI_FLEXIA_APP", 
                                "FLEX_PLUG_DOK_DELDOC_CSE", 
                                "Error al eliminar un documento en un campo suplementario a nivel de Expediente en DOKUSI. LLamada Metodo eliminarDocumentoDatosSuplementarios()", 
                                1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError=GestionarErroresDokusi.grabarError(errorLan6Bean,docGestor,oidDoc,"",this.getClass().getName()+".eliminarDocumentoDatosSuplementarios()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }catch(Exception ex1){
                 log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage()); 
            }
            //Se lanza una excepcion propia en lugar de la Lan6Excepcion.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        }catch(Exception ex){
            log.info("Exception en la llamada a Dokusi al elimiar un Documento en un campo suplementario a nivel de expediente - DOKUSI: " + oidDoc,ex);
           
             //Registramos el error
            try{
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = ex.getCause()!=null?(ex.getCause().getMessage()!=null?ex.getCause().getMessage()+" - " +
                            ex.getCause().toString():ex.getCause().toString()):"";
                String mensajeExcepcion = ex.getMessage();
                // Generic exceptions have no adapter trace, so the full Java stack trace is stored
                // instead.
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(
                                causaExcepcion,
                                mensajeExcepcion, 
                                trazaError, 
                                "PLUGIN_DOKUSI_FLEXIA_APP", 
                                "PLUG_DOK_ERROR_GENERICO", 
                                "Se ha presentado una Exception general en el Plugin de Dokusi", 
                                1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError=GestionarErroresDokusi.grabarError(errorLan6Bean,docGestor,oidDoc,"",this.getClass().getName()+".eliminarDocumentoDatosSuplementarios()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }catch(Exception ex1){
                 log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage()); 
            } 
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());      
        }
        return result;
    }

   /**
     * Añade un Documento en un campo suplementario a nivel de "Tramite" en el
     * sistema gestor de documentos. Pasos: Guardar la
     * informacion de documento recibida en lan6Documento para el adaptador de
     * platea. Invocar al Servicio del Adaptador de platea para guardar el
     * documento. Los procedimientos REINT se guardan solo en BD.
     *
     * @param doc Parametro de tipo Documento
     * @param con Parametro de tipo Connection -
     * @return <code>true</code> si se añade el documento <code>false</code> en
     * cualquier otro caso
     * @throws AlmacenDocumentoTramitacionException si se produce un error al guardar el documento.
     */
    
    @Override
    public boolean setDocumentoDatoSuplementarioTramite(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {
        boolean resultado = false;
        String idDocumento = "";
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        int idError =0;
        try{
            if(docGestor.getNumeroExpediente()!=null && !docGestor.getNumeroExpediente().isEmpty()){
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                // Values already on the document win. The ejercicio is filled only when 0, and the
                // procedure code only when null or empty.
                if(docGestor.getEjercicio()==0) docGestor.setEjercicio(Integer.valueOf(ejercicio));
                if(docGestor.getCodProcedimiento()==null || docGestor.getCodProcedimiento().isEmpty())
                    docGestor.setCodProcedimiento(codProcedimiento);
            }
            //Recogemos el "idProcedimiento" Usado por platea.
            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, con);
            
            // A missing or REINT Platea code is accepted only when the Flexia procedure code is
            // also REINT; that case is stored in the database alone and never reaches Dokusi. Any
            // other combination throws and is recorded as a generic error.
            if(idProcedimiento == null || idProcedimiento.isEmpty() || "REINT".equalsIgnoreCase(idProcedimiento)){
                if("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento())){
                    return almacenDocumentoDokusiImplBBDD.setDocumentoDatoSuplementarioTramiteBBDD(docGestor, con);
                }else{
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
            }
                
            log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");" );
            //Instanciamos el servicio de Dokusi
            Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);
            //Pasamos el documento al beans de adaptadores de platea.
            Lan6Documento lan6Documento = new Lan6Documento();
            
            String tipoDocumental = MeLanbideDokusiManager.getInstance().getTipoDocumentoCST(docGestor.getCodMunicipio(),
                    docGestor.getCodProcedimiento(), docGestor.getCodTramite(), docGestor.getCodTipoDato(), con);
            log.info("Documento: "+doc.getNombreDocumento() +" Tipo documental recuperado de CST: "+tipoDocumental);
            // An empty document type from the CST configuration falls back to "ejgv_d_archivo".
            lan6Documento.setTipoDocumental(tipoDocumental.equals("")?"ejgv_d_archivo":tipoDocumental);
            lan6Documento.setOrigen("ADMINISTRACION");
            
            //Filtraremos para que no contenga caracteres no permitidos para dokusi
            //Array que contendra Los Caracters Especiales no permitidos en el nombre del fichero a subir a DOKUSI.
           String[] listaCaracteresNoPermitidos=MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
           String nombreDoc="",tituloDoc="";
           try{
             // Name and title are both built from the document name with the disallowed characters
             // replaced. If no list is configured, both keep their initial empty value.
             if (listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0) {
               nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
               tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
             }

          }catch(Exception ex){
           log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI - Campos Suplementarios nivel de Tramite",ex);
           throw ex;
          } 

            //Se coloca el Nombre del Documento como Titulo del Documento.
            lan6Documento.setTitulo(tituloDoc);
            lan6Documento.setNombre(nombreDoc);
            //Casuistica particular docs.xsig y dat por error de ext los pasamos a xml
            if(".jpg".equals(docGestor.getExtension())) docGestor.setExtension("jpg");
            if("shtml".equals(docGestor.getExtension())) docGestor.setExtension("html");
            if("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension()))docGestor.setExtension("xml");
            if(docGestor.getExtension()==null || docGestor.getExtension().isEmpty()) docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
            lan6Documento.setFormat(docGestor.getExtension());
            // The nature metadata is looked up for the "DCST" type, matching the code used by the
            // other calls in this method.
            String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DCST");
            lan6Documento.setNaturaleza(metadatoNaturaleza);
           
            log.info("lan6Documento.setTitulo: " + tituloDoc + " lan6Documento.setNombre: " + nombreDoc + " lan6Documento.setFormat: " + docGestor.getExtension() + " lan6Documento.setNaturaleza: " + metadatoNaturaleza);
            try {
                // The content is set in its own try only to log which adapter call failed. The
                // exception is rethrown to the outer handlers.
                lan6Documento.setContenido(docGestor.getFichero());
            } catch (Exception ex) {
                log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi",ex);
                throw ex;
            }

            //Se intenta modificar un documento existente; si no se modifica, se guarda como nuevo en Dokusi
            boolean result = MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DCST",con);
            if(result){//El documento se ha modificado
                 return true;
            }else{//El documento no se ha modificado y lo intentamos insertar
                try{
                    idDocumento = servicios.guardarDocumento(lan6Documento);
                }catch(Lan6Excepcion ex){
                     log.error("Error - setDocumentodatoSuplementarioTramite - en la llamada al servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi",ex);
                    throw ex;
                }
                // A null or empty OID from the adapter leaves resultado false and skips all
                // database writes.
                if (idDocumento != null && idDocumento != "") {
                    log.info("Documento Guardado Correctamente en Dokusi OID - Id_DocumentoGuardado : " + idDocumento);
                    // From here the method returns true once Dokusi has issued an OID. This holds
                    // even if storing the relation or the document data afterwards reports false.
                    resultado=true;
                    //Si el documento se guarda en Dokusi con exito es cuando guardamos el idDocumento en BD Flexia
                    try{
                        //insertamos la nueva relacion de el documento guardado en Dokusi con sus datos de Flexia
                        result = MeLanbideDokusiManager.getInstance().insertOIDDokusiTablasRelacion(idDocumento, 
                            docGestor, "DCST",con);
                        // The document data is stored only after the OID relation row was
                        // inserted. A failed insert is only logged.
                        if(result){/* Si, todo Ok el documento OID se grabo correctamente en flexia */
                            result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor,idDocumento, "DCST",con);  
                        }else{//Error al insertar en la tabla de relacion
                            log.info("Se ha presentado un error a intentar guardar el OID devuelto por dokusi");    
                        }
                     }catch(Exception ex){
                        log.error("Error al guardar el OID  en BD Flexia *** ",ex);
                        throw ex;
                    }
                } else {
                      log.info("No se ha podido realizar la operaci\u00c3\u00b3n Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
                  }
            }
        }catch(Lan6Excepcion ex){
            log.info("Lan6Excepcion  al  hacer setDocumentoDatoSuplementarioTramite - Dokusi - ",ex);
            //Registramos el error
            try{
                log.info("Vamos a registrar el error en BD : " + 
                        (ex.getMessages().size()>0?ex.getMessages().get(0).toString().toString():""));
                String causaExcepcion = ex.getCause()!=null?(ex.getCause().getMessage()!=null?ex.getCause().getMessage()+" - " +
                            ex.getCause().toString():ex.getCause().toString()):"";
                String mensajeExcepcion = ex.getMessages().size()>0? ex.getMessages().get(0).toString():
                        "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(
                                causaExcepcion,
                                mensajeExcepcion, 
                                trazaError, 
                                "PLUGIN_DOKUSI_FLEXIA_APP", 
                                "FLEX_PLUG_DOK_SETDOC_CST", 
                                "Error al dar de alta un documento en un campo suplementario a nivel de Tramite en DOKUSI. LLamada Metodo setDocumentoDatoSuplementarioTramite()", 
                                1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                // idDocumento is still "" when the failure happened before Dokusi returned an OID.
                idError=GestionarErroresDokusi.grabarError(errorLan6Bean,docGestor,idDocumento,"",this.getClass().getName()+".setDocumentoDatoSuplementarioTramite()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }catch(Exception ex1){
                 log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage()); 
            }
            //Se lanza una excepcion propia en lugar de la Lan6Excepcion.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        }catch(Exception ex){
            log.info("Exception en la llamada a Dokusi al dar de alta un Documento en un campo suplementario a nivel de tramite - DOKUSI: " + idDocumento,ex);
            //Registramos el error
            try{
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = ex.getCause()!=null?(ex.getCause().getMessage()!=null?ex.getCause().getMessage()+" - " +
                            ex.getCause().toString():ex.getCause().toString()):"";
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(
                                causaExcepcion,
                                mensajeExcepcion, 
                                trazaError, 
                                "PLUGIN_DOKUSI_FLEXIA_APP", 
                                "PLUG_DOK_ERROR_GENERICO", 
                                "Se ha presentado una Exception general en el Plugin de Dokusi", 
                                1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError=GestionarErroresDokusi.grabarError(errorLan6Bean,docGestor,idDocumento,"",this.getClass().getName()+".setDocumentoDatosSuplementarioTramite()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }catch(Exception ex1){
                 log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage()); 
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());      
        }
        // Reached only on the insert path. False means Dokusi returned no OID.
        return resultado;
    }


    
}
