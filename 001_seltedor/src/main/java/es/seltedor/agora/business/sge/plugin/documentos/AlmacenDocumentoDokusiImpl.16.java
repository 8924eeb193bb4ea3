package es.seltedor.agora.business.sge.plugin.documentos;

import es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoFirma;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.ErrorLan6ExcepcionBean;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.GestionarErroresDokusi;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.manager.MeLanbideDokusiManager;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.MeLanbideDokusiUtil;
import es.seltedor.util.conexion.AdaptadorSQLBD;
import es.seltedor.util.conexion.BDException;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.beans.Lan6Documento;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.servicios.Lan6DokusiServicios;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6ErrorBean;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6Excepcion;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Deletes and copies tramitacion documents in Dokusi through the Lan6 services. Failures are
 * recorded through GestionarErroresDokusi and rethrown as AlmacenDocumentoTramitacionException,
 * which carries the recorded error id, or 0 when nothing was recorded.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {
    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);
    
    /**
     * Gives 17 digits down to the millisecond; used only to timestamp log lines.
     */
    SimpleDateFormat formatDateLogMetodos = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    
    /**
     * Deletes the copy described by doc, after swapping its code and number on the mapped gestor
     * object.
     */
    public void eliminarDocumentoDuplicado(DocumentoFirma doc, String[] params) throws AlmacenDocumentoTramitacionException {
        log.info("eliminarDocumentoDuplicado Begin - " + formatDateLogMetodos.format(new Date()));
        DocumentoGestor docGestor = MeLanbideDokusiUtil.mapearDocumentoFirmaToDocumentoGestor(doc);
        // Se intercambian codigo y numero de documento
        int numDocAux = doc.getCodDocumento();
        int codDocAux = doc.getNumeroDocumento();
        docGestor.setCodDocumento(codDocAux);
        docGestor.setNumeroDocumento(String.valueOf(numDocAux));      
        log.debug("setCodDocumento - setNumeroDocumento -- Intecambio Hecho... ");
  
        // The result is only logged. A false return does not reach the caller as an exception.
        boolean result = eliminarDocumento((Documento) docGestor);
        log.info("eliminarDocumentoDuplicado? - " + result + " - " + formatDateLogMetodos.format(new Date()));
    }//eliminarDocumentoDuplicado
    
    /**
     * Deletes every document that the manager returns for the expediente or relacion and tramite
     * in doc, using the caller's connection. A null or empty list deletes nothing.
     */
    public boolean eliminarTodosDocumentosTramite(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {
        // Never changed, so the method either returns true or throws. A document that could not be
        // deleted is only logged.
        boolean retorno = true;
        int idError = 0; 
        log.info("eliminarTodosDocumentosTramite Begin - " + formatDateLogMetodos.format(new Date()));
        // doc --> Expediente Y Tramite A Eliminar
        if(doc!=null) {
            List<Documento> listaDocumentosTramite = new ArrayList<Documento>();
            try {
                log.info("--Leemos documentos para: " + doc.getNumeroExpediente() + " " + doc.getCodTramite());

                log.info(doc.isDocRelacion() ? "--Tratamos una Relacion de expedientes: " + doc.getNumeroRelacion() + " - NroExpedienteRecibido:" + doc.getNumeroExpediente() + "-" + doc.getCodTramite() : "--Tratamos Expediente-Tramite " + doc.getNumeroExpediente() + "-" + doc.getCodTramite());
                listaDocumentosTramite = MeLanbideDokusiManager.getInstance().getTodosDocumentosTramitacionExpedienteOrelacionExpts(doc, con);
                if(listaDocumentosTramite!=null && listaDocumentosTramite.size()> 0) {
                    for (Documento documento : listaDocumentosTramite) {
                        log.info("--Tratamos Documento:  Nro:" + documento.getNumeroDocumento() + " Cod:" + documento.getCodDocumento() + " Nom:" + documento.getNombreDocumento() + " Ext:" + documento.getExtension());
                        // A false result is logged and the loop goes on with the next document.
                        boolean resp = this.eliminarDocumento(documento);
                        log.info(resp ? "Dcumento eliminado correctamente." : "No se ha podido eliminar el documento");
                    }
                } else {
                    log.info("Lista expedientes consultada recibida a null o no se han recuperado documentos para dicho expediente/tramite, no se procesa ningun documento." );
                }
            } catch (Exception ex) {
                log.info("Error en la llamada Dokusi para Eliminar Todos los documenos Tramitacion en un Tramite " + (doc != null ? doc.getNumeroExpediente() + " " + doc.getCodTramite() : "ID Objeto Documento recibido a null"), ex);
                // An exception whose message is exactly one of these codes is rethrown without
                // recording a new error, so idError stays 0.
                if((ex.getMessage()!=null && ex.getMessage().equals("FLEX_PLUG_DOK_DELDOC_TRAM")) || (ex.getMessage()!=null && ex.getMessage().equals("FLEX_PLU_DOK_DELD_TRA_REL"))) {
                    //Pasamos el mensaje mas avajo.
                } else {
                    log.info("Excepcion General al  eliminar todos los  documentos de tramitacion en Dokusi - ", ex);
                    String mensajeExcepcion = "";
                    try {
                        log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                        String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage()+" - "+ex.getCause().toString() : ex.getCause().toString()) : "");
                        mensajeExcepcion =  ex.getMessage() ;
                        String trazaError = ExceptionUtils.getStackTrace(ex);
                        Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion , 
                                                                mensajeExcepcion , 
                                                                trazaError , 
                                                                "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                                "FLEX_PLUG_DOK_DELDOC_TRAM", 
                                                                "Error al eliminar un documento de tramitaci\u00c3\u00b3n en Dokusi. "+
                                                                "LLamada Metodo eliminarDocumento()", 
                                                                1);
                        ErrorLan6ExcepcionBean errorLan6Bean =  new ErrorLan6ExcepcionBean(errorBean, ex);
                        // If doc is not a DocumentoGestor, this cast fails inside the inner try.
                        // The caller then gets that failure's message instead of the original one.
                        idError = GestionarErroresDokusi.grabarError(errorLan6Bean, (DocumentoGestor)doc, "", "",this.getClass().getName()+".eliminarDocumentoDuplicado()");
                       log.error("Error Registrado en BD correctamente. "+idError);      
                    } catch (Exception ex1) {
                        log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                        // When recording fails, the exception carries the recording failure's
                        // message and idError is still 0.
                        throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                    }                
                }
                throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());                
            } finally {
                
                log.info("eliminarTodosDocumentosTramite End - " + formatDateLogMetodos.format(new Date()));
                
            }
            // Reached only when no exception was thrown; the finally block has already logged the
            // end.
            return retorno;
        }else{
            log.error("Objeto Documento recibido a nul al eliminar todos los documentos de tramitacion en un tramite ...");
            // A null doc is rejected with idError 0 and nothing is recorded.
            throw new AlmacenDocumentoTramitacionException(idError, "Objeto Documento recibido a nul al eliminar todos los documentos de tramitacion en un tramite ...");
        }//if(doc!=null){}else{}
        
    } //eliminarTodosDocumentosTramite
    
    
    /**
     * Copies the Dokusi document whose OID is in doc and returns the identifier that
     * copiarDocumento gives for the copy. It uses its own connection for the municipio and always
     * hands it back.
     */
    public String setDocumentoDuplicadoEnDokusi(Documento doc) throws AlmacenDocumentoTramitacionException {
      String idDocumento ="";
      // This cast sits outside the try, so a Documento that is not a DocumentoGestor fails with
      // ClassCastException before any connection is taken, and no error is recorded or wrapped.
      DocumentoGestor docGestor =  (DocumentoGestor) doc;
      AdaptadorSQLBD adapt = null;
      Connection con = null;
      int idError = 0;
      
      log.info("setDocumentoDuplicadoEnDokusi - " + formatDateLogMetodos.format(new Date()));
       try {
           adapt =  MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
           con = adapt.getConnection();
           String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),false, con);
           // This plain Exception ends up in the last catch and is recorded there with code
           // FLEX_PLUG_DOK_SETDOC_TRAM and tipologia 1.
           if(idProcedimiento==null || idProcedimiento.equals("")) {
                log.error("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento()); 
                throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
           }
           log.info("Instanciamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
           Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);
           Lan6Documento lan6Documento = new Lan6Documento();
           lan6Documento.setIdDocumento(docGestor.getIdDocGestor());

           log.info("Vamos a dar de alta la copia en Dokusi : "+docGestor.getNumeroExpediente()+""+" - "+docGestor.getCodTramite()+" - "+docGestor.getOcurrenciaTramite()+" - "+lan6Documento.getNombre()+" - "+docGestor.getIdDocGestor());
           
           // A null or empty OID stops the copy before the service is called.
           if(docGestor.getIdDocGestor()==null||docGestor.getIdDocGestor().isEmpty()){
                log.error("No se ha recueprado correctamente el OID del Documento a Copiar : " + docGestor.getNumeroExpediente());            
                throw new Exception("No se ha recueprado correctamente el OID del Documento a Copiar : " + docGestor.getNumeroExpediente()+" - "+docGestor.getCodTramite()+" - "+docGestor.getOcurrenciaTramite()+" - "+lan6Documento.getNombre()+" - "+docGestor.getIdDocGestor());
           }
           // idDocumento stays "" until this call succeeds, so any error recorded before it passes
           // "".
           idDocumento = servicios.copiarDocumento(lan6Documento);

           log.info("Documento " + docGestor.getIdDocGestor() + " Copiado en Dokusi Corrrectamente a " + idDocumento);  
       } catch (BDException e) {
            log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - setDocumentoDuplicadoEnDokusi", e);
            throw new AlmacenDocumentoTramitacionException(idError, e.getMessage());  
       } catch (Lan6Excepcion e) {
            log.error("Error al copiar documento en Dokusi - Traza desde jar de dokusi", e);
            String mensajeExcepcion = "";            
            try{
                
                // When getMessages() is empty, the log shows "" and the recorded message falls
                // back to the fixed text below.
                log.info(("Vamos a registrar el error en BD : " + (e.getMessages().size() > 0 ? e.getMessages().get(0).toString().toString() : "" )));
                String causaExcepcion = (e.getCause() != null ? (e.getCause().getMessage() != null ? e.getCause().getMessage()+" - "+e.getCause().toString() : e.getCause().toString()) : "");
                mensajeExcepcion =  e.getMessages().size() > 0 ? e.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ExceptionUtils.getStackTrace(e);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion , 
                                                                mensajeExcepcion , 
                                                                trazaError , 
                                                                "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                                "FLEX_PLUG_DOK_SETDOC_TRAM", 
                                                                "Error al dar de alta un documento de tramitaci\u00c3\u00b3n en Dokusi. "+
                                                                 "LLamada Metodo SetDocumento()", 
                                                                 e.gettipologia());
                ErrorLan6ExcepcionBean errorLan6Bean =  new ErrorLan6ExcepcionBean(errorBean, e);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "",this.getClass().getName()+".setDocumentoDuplicadoEnDokusi()");
                log.error("Error Registrado en BD correctamente. "+idError);  
            }catch(Exception ex){
          
                log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+e.getMessage(),ex);
                throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError,mensajeExcepcion);  
       } catch (AlmacenDocumentoTramitacionException ex) {
            log.error("Se ha producido un error dar de alta el  Documento Duplicado e Dokusi de tramitacion en el Expediente " + docGestor.getNumeroExpediente()+" - "+docGestor.getIdDocGestor() , ex);
            throw ex;           
       } catch (Exception ex) { 
            log.error("Se ha producido un error dar de alta el  Documento de tramitacion en el Expediente " + docGestor.getNumeroExpediente()+" - "+docGestor.getIdDocGestor() , ex);
            // The same pass-through as when deleting: these codes are rethrown without being
            // recorded.
            if((ex.getMessage()!=null && ex.getMessage().equals("FLEX_PLUG_DOK_SETDOC_TRAM")) || (ex.getMessage()!=null && ex.getMessage().equals("FLEX_PLU_DOK_SETD_TRA_REL"))) {
                //Pasamos el mensaje mas avajo.             
            } else {
                log.info("Excepcion General al  copiar documento en Dokusi - ", ex);
                String mensajeExcepcion = "";
                try {
                        log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                        String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage()+" - "+ex.getCause().toString() : ex.getCause().toString()) : "");
                        mensajeExcepcion =  ex.getMessage();
                        String trazaError = ExceptionUtils.getStackTrace(ex);
                        Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion , 
                                                                mensajeExcepcion , 
                                                                trazaError , 
                                                                "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                                "FLEX_PLUG_DOK_SETDOC_TRAM", 
                                                                "Error al dar de alta un documento de tramitaci\u00c3\u00b3n en Dokusi. "+
                                                                 "LLamada Metodo SetDocumento()", 1);

                        ErrorLan6ExcepcionBean errorLan6Bean =  new ErrorLan6ExcepcionBean(errorBean, ex);
                        idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "",this.getClass().getName()+".setDocumentoDuplicadoEnDokusi()");
                        log.error("Error Registrado en BD correctamente. "+idError);                
                    } catch (Exception ex1) {
                        log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                        throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                    }                
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());            
       } finally {
            
           // adapt is null when getAdaptSQLBD failed. Errors while handing back the connection are
           // only logged, so they do not hide the exception being thrown.
           try {
               if(adapt != null) adapt.devolverConexion(con);
           } catch (Exception e) {
                log.error("setDocumentoDuplicadoEnDokusi - Error al cerrar la conexion BBDD", e);
           }
       }
      // Reached only when the copy succeeds.
      log.info("setDocumentoDuplicadoEnDokusi - End() " + formatDateLogMetodos.format(new Date()));
      return idDocumento;
        
  }
}
