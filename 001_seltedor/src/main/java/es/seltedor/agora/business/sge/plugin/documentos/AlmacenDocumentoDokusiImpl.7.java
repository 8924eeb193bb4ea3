package es.seltedor.agora.business.sge.plugin.documentos;

import es.seltedor.agora.business.portafirmas.documentofirma.vo.DocumentoOtroFirmaVO;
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
 * Document store for presented documents: each one is either in Dokusi, linked by an OID in the
 * relation table, or only in the database.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento
{
    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);

    /******************************************************************************
     *
     *                          DOCUMENTOS PRESENTADOS
     *
     * ****************************************************************************
     */    
    @Override
    public Documento getDocumentoPresentado (Documento doc)
                                             throws AlmacenDocumentoTramitacionException
    {
        // Returns the presented document with its content filled from Dokusi or from the database.
        // The cast runs before the try, so a Documento that is not a DocumentoGestor throws
        // ClassCastException unwrapped and unrecorded.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        AdaptadorSQLBD adapt = null;
        Connection con =null;
        int idError = 0;
        int numDoc = 0;
        try
        {
            try {
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD (String.valueOf(docGestor.getCodMunicipio()));
                con = adapt.getConnection();
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento", ex);
                throw ex;
            }
            //Recuperar numero de documento de la BBDD de FLEXIA
             if(docGestor.getNumeroDocumento() == null || docGestor.getNumeroDocumento().isEmpty())
            {
                // The number is looked up only when the document lacks one, and is stored on it so
                // the OID and content lookups below use it.
                numDoc  = MeLanbideDokusiManager.getInstance().obtieneNumeroDocPresentadoConCodDocdeE_DOE(docGestor, con);
                if(numDoc <=0){
                    log.info("No se ha Podido Recuperar el numero de documento en BD - E_DOCS_PRESENTADOS");
                    // With no number found the caller gets null rather than the document; finally
                    // still returns the connection.
                    docGestor = null;
                    return docGestor;
                }else{
                    docGestor.setNumeroDocumento(String.valueOf(numDoc));
                }
            }
            // "DP" selects presented documents. A non-empty OID means the content lives in Dokusi;
            // otherwise it is read from the database.
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,"DP",adapt);
            if(oidDoc!=null && !oidDoc.isEmpty())
            {
                // The Dokusi service is built per Platea procedure code derived from the
                // expediente; a missing code raises a plain Exception, recorded by the generic
                // handler.
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);
                if(idProc==null || idProc.equals("")){
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. "+ docGestor.getCodProcedimiento()) ;
                }
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                try
                {
                    Lan6Documento doclan6 = servicios.consultarDocumento(oidDoc);
                    // A null result from Dokusi is only logged; the document is returned without
                    // content, not as an error.
                    if(doclan6!=null){
                        byte [] fichero = doclan6.getContenido() ;
                        docGestor.setFichero(fichero);
                    }else{
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                    }
                }
                catch (Lan6Excepcion ex)
                {
                    log.info ("Ha habido un error en al recuperar el documento Presentado desde DOKUSI : ", ex);
                    throw ex;
                }
            }else{
                //Sin OID en la tabla de relacion --> Recoger el contenido almacenado en BBDD
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                byte[] contenido = null;
                contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoPresentadoBD(docGestor,adapt);
                // Likewise, missing database content leaves fichero unset and returns the
                // document.
                if(contenido ==null ){
                    log.info("No se ha podido recueperar el Contenido del Documento de BD"+ docGestor.getNumeroExpediente());
                }else {
                    docGestor.setFichero(contenido);
                }
            }
       }
       catch(Lan6Excepcion ex)// Error de LLamada a Dokusimediante sus servicios
       {
         log.info("Lan6Excepcion  al  hacer getDocumentoPresentado en Dokusi - ",ex) ;
         try{
                 // getMessages() may be empty; only its first entry is used, with a fixed text as
                 // fallback.
                 log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() >0)?ex.getMessages().get(0).toString().toString():""));
                 // Cause text is "message - toString()" when the cause has a message, only
                 // toString() when it has none, and "" when there is no cause.
                 String causaExcepcion = ((ex.getCause()!=null)?((ex.getCause().getMessage()!=null)?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()) : "" );
                 String mensajeExcepcion = ((ex.getMessages().size() >0)?ex.getMessages().get(0).toString().toString(): "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                 String trazaError=  ex.getTrazaExcepcion();
                 Lan6ErrorBean errorBean = new Lan6ErrorBean  (causaExcepcion,
                                                              mensajeExcepcion,
                                                              trazaError,
                                                              "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                              "FLEX_PLUG_DOK_GETDOC_PRE", 
                                                              "Error al consultar documento presentado de DOKUSI. LLamada Metodo getDocumentoPresentado()",
                                                              1) ;
                 ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                 // If recording fails, idError is still 0 and the exception thrown carries the
                 // recording failure's message instead of the Dokusi error.
                 idError = GestionarErroresDokusi.grabarError(errorLan6Bean,
                                                              docGestor ,                                                              
                                                              oidDoc,
                                                              "",
                                                              this.getClass().getName() +".getDocumentoPresentado()");
                 log.error("Error Registrado en BD correctamente. " + idError);
             }catch(Exception ex1){
                 log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                 throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
             }
         // The message passed on is the Dokusi trace from getTrazaExcepcion(), not getMessage().
         throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());
        }catch(Exception ex){
            log.info("Exception en la llamada a Dokusi para consultar un Documento Presentado - DOKUSI: " + oidDoc,ex) ;
            try{
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = ((ex.getCause()!=null)?((ex.getCause().getMessage()!=null)?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()) : "" );
                String mensajeExcepcion = ex.getMessage();
                String trazaError=  ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean  (causaExcepcion,
                                                              mensajeExcepcion,
                                                              trazaError,
                                                              "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                              "PLUG_DOK_ERROR_GENERICO", 
                                                              "Se ha presentado una Exception general en el Plugin de Dokusi",
                                                              1) ;
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean,
                                                            docGestor ,                                                              
                                                            oidDoc,
                                                            "",
                                                            this.getClass().getName() +".getDocumentoPresentado()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }catch(Exception ex1){
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
          // Generic failures pass on getMessage(), which may be null.
          throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
        }
        finally{
            // Errors while returning the connection are logged and swallowed so they don't replace
            // the returned document or the exception already thrown.
            try { if (adapt != null) adapt.devolverConexion(con);} catch (Exception e) {log.info("GetDocumentoPresentado - Error al cerrar la conexion BBDD",e);}
        }
        return docGestor;
    }

    @Override
    public boolean eliminarDocumentoPresentado(Documento doc) 
                                                        throws AlmacenDocumentoTramitacionException
    {
        // True only when the local deletion succeeds, and for Dokusi documents also the relation
        // deletion; false when the number can't be found or the row delete fails. Other errors
        // surface as AlmacenDocumentoTramitacionException.
        boolean result = false;
        // Same unwrapped ClassCastException as in getDocumentoPresentado when the argument is not
        // a DocumentoGestor.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        AdaptadorSQLBD adapt = null;
        int idError = 0;
        try
        {
            try {
                // Unlike getDocumentoPresentado, no connection is taken here; the adapter is
                // passed to each manager call and there is no finally to release.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD (String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - eliminarDocumentoExterno", ex);
                throw ex;
            }
            if(docGestor.getNumeroExpediente() != null && ! docGestor.getNumeroExpediente().isEmpty())
            {
                // The expediente number is read as year/procedure/...; "2015/ABC/000123" gives
                // ejercicio 2015 and codProcedimiento "ABC". Fewer than two parts, or a
                // non-numeric year when it is needed, throws and lands in the generic handler
                // below.
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1]; 
                // The year is filled only when unset (0); the procedure code is always replaced by
                // the one taken from the number.
                if(docGestor.getEjercicio() == 0) docGestor.setEjercicio(Integer.valueOf(ejercicio));
                docGestor.setCodProcedimiento(codProcedimiento);
            }
            //Recuperar numero de documento de la BBDD de FLEXIA
            if(docGestor.getNumeroDocumento() == null || docGestor.getNumeroDocumento().isEmpty())
            {
                // Same lookup as in getDocumentoPresentado, but given the adapter instead of a
                // connection.
                int numDoc  = MeLanbideDokusiManager.getInstance().obtieneNumeroDocPresentadoConCodDocdeE_DOE(docGestor, adapt);
                if(numDoc <=0){
                    log.info("No se ha Podido Recuperar el numero de documento en BD - E_DOCS_PRESENTADOS");
                    return false;
                }else{
                    docGestor.setNumeroDocumento(String.valueOf(numDoc));
                }
            }
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,"DP",adapt);
            if(oidDoc!=null && !oidDoc.isEmpty())
            {
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);
                if(idProc==null || idProc.equals("")){
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. "+ docGestor.getCodProcedimiento()) ;
                }
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                //Existe en Dokusi --> Borrar por OID de Dokusi y luego de FLEXIA
                try
                {
                    // Dokusi is deleted before the database. If the remote delete fails, nothing
                    // local is touched and the Lan6Excepcion reaches the outer handler.
                    String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                    log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar " + result_borrarDokusi);
                }
                catch (Lan6Excepcion ex)
                {
                    log.info ("Ha habido una lan6Exception el eliminar el documento presentado desde DOKUSI " + oidDoc + " Expediente : " + docGestor.getNumeroExpediente(), ex);
                    throw ex;
                }
                //Borrar el documento de BD y, si se ha borrado, su relacion con el OID
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor,"DP", adapt);
                // The OID relation is removed only after the document row is gone. If the row
                // delete fails, result stays false and the relation row is kept, although Dokusi
                // has already deleted the document.
                if(result_borrarSoloBD){
                    result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DP", adapt);
                }else{
                    log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente());
                }
            }
            else
            {
                //Sin OID en la tabla de relacion --> Borrar solo de FLEXIA
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD");
                // Without an OID only the database row is deleted; there is no relation to remove.
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor,"DP", adapt);
                if(!result_borrarSoloBD){
                    log.info("No se ha podido Eliminar el documento presentado de BD "+ docGestor.getNumeroExpediente());
                }else{
                    result = result_borrarSoloBD;
                }
            }
       }
       catch(Lan6Excepcion ex)
       {
         log.info("Lan6Excepcion  al  eliminarDocumentoPresentado en Dokusi - ",ex) ;
         try{
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() >0)?ex.getMessages().get(0).toString().toString():""));
                String causaExcepcion = ((ex.getCause()!=null)?((ex.getCause().getMessage()!=null)?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()) : "" );
                String mensajeExcepcion = ((ex.getMessages().size() >0)?ex.getMessages().get(0).toString().toString(): "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError=  ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean  (causaExcepcion,
                                                              mensajeExcepcion,
                                                              trazaError,
                                                              "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                              "FLEX_PLUG_DOK_DELDOC_PRE", 
                                                              "Error al eliminar un documento presetnado de DOKUSI. LLamada Metodo eliminarDocumentoPresentado()",
                                                              1) ;
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean,
                                                             docGestor,                                                              
                                                             oidDoc,
                                                             "",
                                                             this.getClass().getName() +".eliminarDocumentoPresentado()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }catch(Exception ex1){
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
         throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());
        }catch(Exception ex){
            log.info("Exception en la llamada a Dokusi para eliminar un Documento Presentado - DOKUSI: " + oidDoc  ,ex) ;
            try{
                 log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                 String causaExcepcion = ((ex.getCause()!=null)?((ex.getCause().getMessage()!=null)?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()) : "" );
                 String mensajeExcepcion = ex.getMessage();
                 String trazaError=  ExceptionUtils.getStackTrace(ex);
                 Lan6ErrorBean errorBean = new Lan6ErrorBean  (causaExcepcion,
                                                              mensajeExcepcion,
                                                              trazaError,
                                                              "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                              "PLUG_DOK_ERROR_GENERICO", 
                                                              "Se ha presentado una Exception general en el Plugin de Dokusi",
                                                              1) ;
                 ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                 idError = GestionarErroresDokusi.grabarError(errorLan6Bean,
                                                             docGestor ,                                                              
                                                             oidDoc,
                                                             "",
                                                             this.getClass().getName() +".eliminarDocumentoPresentado()");
                 log.error("Error Registrado en BD correctamente. " + idError);
              }catch(Exception ex1){
                  log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                  throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
              }
            
          throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
        }
        return result;
    }
    @Override
    public DocumentoOtroFirmaVO getDocumentoExternoPortafirmas(DocumentoOtroFirmaVO doc) 
                                                                    throws AlmacenDocumentoTramitacionException
    {
        // registrarErrorLLamadaMetodosNoSoportados runs first. If it throws, the caller gets
        // AlmacenDocumentoTramitacionException with id 1; otherwise the call always ends in
        // UnsupportedOperationException.
        try{registrarErrorLLamadaMetodosNoSoportados("getDocumentoExternoPortafirmas()");}
        catch(Exception ex1){
                  log.info("Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : UnsupportedOperationException ",ex1);
                  throw new AlmacenDocumentoTramitacionException(1,ex1.getMessage());
              }
        throw new UnsupportedOperationException("Not supported yet.");
    
    }
    
    @Override
    public boolean setFirmaDocumentoExternoPortafirmas(DocumentoOtroFirmaVO doc) 
                                                            throws AlmacenDocumentoTramitacionException
    {
         // Same behaviour as getDocumentoExternoPortafirmas: id 1 on a failed registration,
         // otherwise UnsupportedOperationException.
         try{registrarErrorLLamadaMetodosNoSoportados("setFirmaDocumentoExternoPortafirmas()");}
         catch(Exception ex1){
                  log.info("Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : UnsupportedOperationException ",ex1);
                  throw new AlmacenDocumentoTramitacionException(1,ex1.getMessage());
              }
        throw new UnsupportedOperationException("Not supported yet."); 
    }
}
