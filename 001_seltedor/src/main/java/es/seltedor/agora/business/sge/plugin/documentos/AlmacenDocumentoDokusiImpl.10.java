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
 * Stores supplementary-field documents at procedure-step level either in Dokusi or in the
 * database. Which one is used is decided per document: if a Dokusi OID is related to it, it is in
 * Dokusi; otherwise its content is in the database.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento{
    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);
      
 
    
 /**
     * Comprueba el gestor de documentos donde está almacenado y, en función del gestor, recupera el documento de un campo suplementario a nivel de trámite.
     *
     * @param doc Documento que queremos recuperar. Sólo es necesario que los
     * campos necesarios para la búsqueda estén rellenos, aunque si se rellenan
     * más, igual el gestor aporta algún dato extra no obtenido en la consulta
     * de datos. Tiene otros campos rellenos, se devolverá el mismo documento
     * con el fichero rellenado.
     */
    @Override
    public Documento getDocumentoDatosSuplementariosTramite(Documento doc) throws AlmacenDocumentoTramitacionException {
        // The cast sits outside the try, so a Documento that is not a DocumentoGestor fails with
        // ClassCastException without being registered as a Dokusi error.
        DocumentoGestor docGestor = (DocumentoGestor)doc;
        String oidDoc = "";
        int idError = 0;
        try{
            AdaptadorSQLBD adapt = null;
            try{
                // The adapter is chosen by municipality code. A failure is rethrown so the generic
                // handler below registers it.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            }catch(Exception ex)
            {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento Campo Suplementario Nivel de Tramite",ex);    
                throw ex; 
            }
            
            // The file number is expected as "year/procedure/...". For example, "2015/PRO/77"
            // gives year 2015 and procedure "PRO". A number without "/" makes index 1 throw, and a
            // non-numeric year makes Integer.valueOf throw. Both end in the generic handler.
            if(docGestor.getNumeroExpediente()!=null && !docGestor.getNumeroExpediente().isEmpty()){
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                // The year is only filled in when it is still 0, so a year already set by the
                // caller wins. The procedure code is always overwritten from the file number.
                if(docGestor.getEjercicio() == 0){
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                docGestor.setCodProcedimiento(codProcedimiento);

            }            
            
            // The OID lookup with the "DCST" tag is what routes the read. A non-empty OID means
            // Dokusi holds the file; otherwise the database branch is used.
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DCST" , adapt);
            if(oidDoc!=null && oidDoc!=""){
                    // The Dokusi service can only be built with the Platea procedure code. A
                    // missing code is raised as a plain Exception and registered under the generic
                    // error code.
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),false,adapt);
                    if (idProc==null || idProc.equals("")){
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }else{
                        log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                        Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                        try{
                            Lan6Documento doclan6 = servicios.consultarDocumento(oidDoc);
                            // A null answer from Dokusi is only logged. The document is returned
                            // with its content left as it was, and no error is raised.
                            if(doclan6!=null){
                                docGestor.setFichero(doclan6.getContenido());
                            }else{
                                log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                            }
                           
                        }catch(Lan6Excepcion ex)
                        {
                            log.info("Ha habido un error en al recuperar el documento de un campo suplementario a nivel de tramite desde desde DOKUSI : ", ex);
                            // This is rethrown so the outer Lan6Excepcion handler registers it
                            // with the read-specific error code and the Dokusi trace.
                            throw ex; 
                        }    
                    }
                }else{
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoCampoSuplTraBD(docGestor, adapt);
                // Missing database content is only logged. The caller receives the document
                // unchanged rather than an exception.
                if (contenido == null) {
                    log.info("No se ha podido recuperar el Contenido del Documento de BD" + docGestor.getNumeroExpediente());
                }else {
                    docGestor.setFichero(contenido);
                }
            }            
            return docGestor;
        }
        catch(Lan6Excepcion ex)
        {
           // This handler comes before the generic one so that Dokusi failures keep their own
           // error code and trace instead of the generic ones.
           log.info("Lan6Excepcion  al  hacer getDocumentoDatoSuplementarioTramite - Dokusi - ", ex);           
           //REGISTRAR EL ERROR                
            try{
                 log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString().toString() : "") ); 
                 String causaExcepcion =  (ex.getCause()!=null ? (ex.getCause().getMessage()!=null ? ex.getCause().getMessage() +  " - " + ex.getCause().toString() : ex.getCause().toString()): "");
                 String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                 String trazaError = ex.getTrazaExcepcion();
                 Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","FLEX_PLUG_DOK_GETDOC_CST","Error al consultar un documento en un campo suplementario a nivel de Tramite en DOKUSI. LLamada Metodo getDocumentoDatoSuplementarioTramite()",1);
                 ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                 // idError is the id of the registered error and is passed on in the thrown
                 // exception. If registering fails, it stays 0.
                 idError = GestionarErroresDokusi.grabarError(errorLan6Bean,docGestor,oidDoc,"", this.getClass().getName() + ".getDocumentoDatosSuplementariosTramite()");        
                 log.error("Error Registrado en BD correctamente. " + idError);
            }catch(Exception ex1){
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1); 
                // When registering fails, the thrown exception carries the registration failure's
                // message. The original error only survives in the log.
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            
            throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());
        }
        catch(Exception ex)
        {
           log.info("Exception en la llamada a Dokusi para consultar un Documento de un campo suplementario a nivel de tramite - DOKUSI: " + oidDoc, ex); 
           //REGISTRAR EL ERROR                
            try{
                 log.info("Vamos a registrar el error en BD : " + ex.getMessage()); 
                 String causaExcepcion = (ex.getCause()!=null ? (ex.getCause().getMessage()!=null ? ex.getCause().getMessage() +  " - " + ex.getCause().toString() : ex.getCause().toString()): "");
                 String mensajeExcepcion = ex.getMessage();
                 String trazaError = ExceptionUtils.getStackTrace(ex);                 
                 Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","PLUG_DOK_ERROR_GENERICO","Se ha presentado una Exception general en el Plugin de Dokusi",1);
                 ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                 idError = GestionarErroresDokusi.grabarError(errorLan6Bean,docGestor,oidDoc,"", this.getClass().getName() + ".getDocumentoDatosSuplementariosTramite()");        
                 log.error("Error Registrado en BD correctamente. " + idError);
            }catch(Exception ex1){
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1); 
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
          
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
        }
        
    }
    
    /**
     * Elimina el documento de un campo suplementario a nivel de trámite.
     *
     * @param doc Documento que queremos borrar.
     * @return Devuelve TRUE si está todo ok, false si algo ha ido mal.
     */
    @Override
    public boolean eliminarDocumentoDatosSuplementariosTramite(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException{
        // This stays false unless the database delete succeeds, and in the Dokusi branch also the
        // relation delete.
        boolean result = false;        
        // The cast sits outside the try, so a wrong Documento type escapes unregistered as
        // ClassCastException. The connection belongs to the caller, and this method neither
        // commits nor closes it.
        DocumentoGestor docGestor = (DocumentoGestor)doc;        
        String oidDoc = "";
        int idError = 0;
        try{
            // This uses the same "year/procedure/..." parsing as the read. A number without "/" or
            // with a non-numeric year fails into the generic handler.
            if(docGestor.getNumeroExpediente()!=null && !docGestor.getNumeroExpediente().isEmpty()){
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                if(docGestor.getEjercicio() == 0){
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                docGestor.setCodProcedimiento(codProcedimiento);

            }
               
            // Unlike the read, the OID lookup runs on the caller's connection, so it sees that
            // connection's uncommitted state.
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DCST" , con);
            if(oidDoc!=null && oidDoc!=""){
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),false,con);
                if ((idProc==null) || (idProc.equals(""))){
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }else{
                    log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);         
                    try{
                        // Dokusi is deleted first. If this throws, no database row or relation has
                        // been touched yet.
                        String result_borrarDokusi =  servicios.borrarDocumento(oidDoc);
                        log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);
                    }catch(Lan6Excepcion ex)
                    {
                        log.info("Ha habido un error el eliminar el documento en un campo suplementario a nivel de tramite desde DOKUSI " + oidDoc + " Expediente : " + docGestor.getNumeroExpediente(), ex);
                        // This is rethrown so the outer handler registers it with the
                        // delete-specific error code.
                        throw ex; 
                    }
                    // The database row is deleted after the Dokusi delete, and the OID relation
                    // only after the row. If the row delete fails, the file is already gone from
                    // Dokusi while the relation stays, and false is returned without an exception.
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor,"DCST", con );
                    if (result_borrarSoloBD)result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor,"DCST", con );
                    else{
                        log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente());
                    }
                }
            }else{
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD");
                // The database-only branch has no relation to remove. A failed delete is just
                // logged and reported as false.
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor,"DCST", con );
                if(!result_borrarSoloBD){
                    log.info("No se ha podido Eliminar el documento DE CAMPOS SUPLEMENTARIOS  nivel de tramite de BD " + docGestor.getNumeroExpediente());
                }               
                else{ result = result_borrarSoloBD; }   
            }
            return result;
        }
        catch(Lan6Excepcion ex)
        {
           // This handler comes before the generic one so that Dokusi failures get the
           // delete-specific code and the Dokusi trace.
           log.info("Lan6Excepcion  al  eliminarDocumentoDatosSuplementariosTramite - Dokusi - ", ex);           
           //REGISTRAR EL ERROR                
            try{
                 log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString().toString() : "") ); 
                 String causaExcepcion = (ex.getCause()!=null ? (ex.getCause().getMessage()!=null ? ex.getCause().getMessage() +  " - " + ex.getCause().toString() : ex.getCause().toString()): "");
                 String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                 String trazaError = ex.getTrazaExcepcion();
                 Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","FLEX_PLUG_DOK_DELDOC_CST","Error al eliminar un documento en un campo suplementario a nivel de Tramite en DOKUSI. LLamada Metodo eliminarDocumentoDatoSuplementarioTramite()",1);
                 ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                 idError = GestionarErroresDokusi.grabarError(errorLan6Bean,docGestor,oidDoc,"", this.getClass().getName() + ".eliminarDocumentoDatosSuplementariosTramite()");        
                 log.error("Error Registrado en BD correctamente. " + idError);
            }catch(Exception ex1){
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);    
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            
            // The thrown exception carries the Dokusi trace, whereas the generic handler passes
            // only the message.
            throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());
        }
        catch(Exception ex)
        {
           // This also catches the missing Platea procedure code and file number parsing errors,
           // registering them under the generic error code.
           log.info("Exception en la llamada a Dokusi para eliminar un Documento de un campo suplementario a nivel de tramite - DOKUSI: " + oidDoc, ex); 
           //REGISTRAR EL ERROR                
            try{
                 log.info("Vamos a registrar el error en BD : " + ex.getMessage()); 
                 String causaExcepcion =  (ex.getCause()!=null ? (ex.getCause().getMessage()!=null ? ex.getCause().getMessage() +  " - " + ex.getCause().toString() : ex.getCause().toString()): "");
                 String mensajeExcepcion = ex.getMessage();
                 String trazaError = ExceptionUtils.getStackTrace(ex);                 
                 Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","PLUG_DOK_ERROR_GENERICO","Se ha presentado una Exception general en el Plugin de Dokusi",1);
                 ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                 idError = GestionarErroresDokusi.grabarError(errorLan6Bean,docGestor,oidDoc,"", this.getClass().getName() + ".eliminarDocumentoDatosSuplementariosTramite()");        
                 log.error("Error Registrado en BD correctamente. " + idError);
            }catch(Exception ex1){
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1); 
                // A failure while registering replaces the original error in the thrown exception,
                // with idError left at 0.
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
        }
        
    }
    
    
}
