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
 * Reads tramitación documents either from Dokusi, when the document has an OID, or from the
 * database, when it has not reached Dokusi yet. Every failure is recorded through
 * GestionarErroresDokusi before an AlmacenDocumentoTramitacionException is thrown.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {

    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);


  @Override
  public byte[] getDocumento(Documento doc) throws AlmacenDocumentoTramitacionException
  {
      byte[] documentoReturn=null;
      // Precondition: doc must be a DocumentoGestor. Any other type throws ClassCastException
      // here, before the try, so no error is recorded.
      DocumentoGestor docGestor = (DocumentoGestor)doc;
      // Starts empty rather than null so that every error record written below has an OID value,
      // even when the failure comes before the OID lookup.
      String oidDoc="";
      // Stays 0 when no error record is written, or when writing it fails before an id is
      // returned.
      int idError = 0;
      try{
           // Recuperamos datos de conexion a BBDD
           AdaptadorSQLBD adapt = null;
           try{
               // Any failure is rethrown unchanged and recorded by the generic catch under the
               // general error code.
               adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
           }catch(Exception ex) {
               log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento"  , ex);
               throw  ex;
           }
              // Relation documents use the relation number, the "DCRE" lookup type, the relation
              // content table and their own error code. The other branch uses the file number,
              // "DT" and FLEX_PLUG_DOK_GETDOC_TRAM.
              if(docGestor.isDocRelacion()){
                  //Si tiene el ejercicio cero lo recupero del numero de relacion
                  if(docGestor.getEjercicio()==0 && docGestor.getNumeroRelacion()!=null && !docGestor.getNumeroRelacion().isEmpty()){
                      // The year is the first "/" segment of the relation number. For example,
                      // "15/R/7" sets ejercicio 15. A non-numeric segment throws
                      // NumberFormatException, which is recorded as a general error. The value is
                      // written back into the caller's object.
                      String[] paramNumExp = docGestor.getNumeroRelacion().split("/");
                      String ejercicio = paramNumExp[0];
                      docGestor.setEjercicio(Integer.valueOf(ejercicio));
                  }   

                   // A null or empty OID means the document is not in Dokusi yet, and its content
                   // is read from the database instead.
                   oidDoc=MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,"DCRE",adapt);          

                   // Para los documentos generados en Flexia que aun no tienen OID 
                   // Recuperamos el documento de BBDD y no de gestor
                   if(oidDoc!=null && !oidDoc.equals("")){

                       // Recuperamos el Codigo del Procedimiento de Platea definido en el Properties del Modulo para Dokusi
                       String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);
                       // An empty code aborts with a plain Exception, which the generic catch
                       // records as a general error.
                       if(idProc==null || idProc.equals(""))       {
                           log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                           throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                       }                                

                       // Llama Gestores de Plataforma - Servicios
                       log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                       Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);        
                       try
                       {
                           Lan6Documento doclan6 = null;
                           // Calls coming from notifications always request pdf, whatever the
                           // stored extension or name.
                           if(docGestor.isDesdeNotificacion()){
                                log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde Notificaciones");
                                Lan6Documento doclan6temp = new Lan6Documento();
                                doclan6temp.setIdDocumento(oidDoc);
                                doclan6temp.setFormat("pdf");   
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a pdf");
                                // doc and docGestor are the same object, so the caller sees the
                                // new extension and MIME type. They are set before the Dokusi
                                // call, so they stay changed even when that call throws.
                                doc.setExtension("pdf");  
                                doc.setTipoMimeContenido("application/pdf");
                                doclan6 = servicios.consultarDocumento(doclan6temp);                            
                                log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension pdf");
                           }
                           else{
                                log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde el Trámite");
                                Lan6Documento doclan6temp = new Lan6Documento();
                                doclan6temp.setIdDocumento(oidDoc);   
                                // Precedence is odt, then pdf, then doc for anything else. For
                                // each format, either the stored extension or the one guessed from
                                // the document name is enough. For example, extension null and
                                // name "acta.pdf" selects pdf.
                                if((docGestor.getExtension()!=null && docGestor.getExtension().equalsIgnoreCase("odt")) || MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("odt")){
                                   doclan6temp.setFormat("odt"); 
                                   log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a odt");
                                   doc.setExtension("odt");  
                                   doc.setTipoMimeContenido("application/vnd.oasis.opendocument.text");
                                   
                                }else if((docGestor.getExtension()!=null && docGestor.getExtension().equalsIgnoreCase("pdf")) || MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("pdf")){
                                    doclan6temp.setFormat("pdf");   
                                    log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a PDF es el documento firmado");
                                    doc.setExtension("pdf");  
                                    doc.setTipoMimeContenido("application/pdf");
                                    
                                }else{
                                   doclan6temp.setFormat("doc");  
                                   log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a doc");
                                   doc.setExtension("doc");  
                                   doc.setTipoMimeContenido("application/msword");
                                }                                
                                doclan6 = servicios.consultarDocumento(doclan6temp);                            
                                log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension doc");
                           }
                                                 
                           // A null answer from Dokusi raises no error; the method then returns
                           // null.
                           if(doclan6!=null){
                                 documentoReturn = doclan6.getContenido();
                           }else{
                               log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                           }
                        }

                       catch(Lan6Excepcion ex){
                             log.error("Error al recuperar un documento de tramitacion de una relación desde Dokusi "  , ex);   

                             try{
                                    // getMessages() may be empty, in which case only the first
                                    // message, if any, is used.
                                    log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)? ex.getMessages().get(0).toString() .toString():""));
                                    // Gives "message - toString()" of the cause when it has a
                                    // message, only toString() otherwise, and "" when there is no
                                    // cause.
                                    String causaExcepcion = (ex.getCause()!=null? ((ex.getCause().getMessage()!=null)?ex.getCause().getMessage() + " - " + ex.getCause().toString():ex.getCause().toString()):"");
                                    String mensajeExcepcion = (ex.getMessages().size()>0)? ex.getMessages().get(0).toString() :"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)" ;
                                    String trazaError = ex.getTrazaExcepcion();
                                    Lan6ErrorBean errorBean =new Lan6ErrorBean( causaExcepcion,mensajeExcepcion,trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","FLEX_PLU_DOK_GETD_TRA_REL","Error al recuperar un documento de tramitación en Dokusi, para una relación de expedientes. LLamada Metodo getDocumento()",ex.gettipologia());
                                    ErrorLan6ExcepcionBean  errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                                    idError =  GestionarErroresDokusi.grabarError(errorLan6Bean,docGestor,oidDoc,"",this.getClass().getName() + ".getDocumento()");
                                    log.error("Error Registrado en BD correctamente. " + idError );
                             }
                             catch(Exception ex1 ){
                                   log.error(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " +  ex.getMessage(),ex1);
                                   // If recording fails, ex1 reaches the generic catch with a
                                   // message that is not an error code, so a second recording of
                                   // ex1 itself is attempted there.
                                   throw ex1;       
                             } 
                             // FIN Gestion Errores BBDD    
                             throw new Exception("FLEX_PLU_DOK_GETD_TRA_REL");
                        }
                   }
                   else{
                       log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");                
                       // Relation documents without an OID are read from the relation content
                       // table. A null result is only logged.
                       byte[] contenido= MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoRelacionExpedientesBD(docGestor,adapt);
                       if (contenido==null){
                           log.info("No se ha podido recueperar el Contenido del Documento de BD" + docGestor.getNumeroRelacion());
                       }
                       else{
                           documentoReturn = contenido;
                       }
                   }
                    
               } 
              else{
                   //Si tiene el ejercicio cero lo recupero del numero de expediente
                   if(docGestor.getEjercicio()==0 && docGestor.getNumeroExpediente()!=null && !docGestor.getNumeroExpediente().isEmpty()){
                      // The year is the first "/" segment of the file number. For example,
                      // "15/ABC/7" sets ejercicio 15. A non-numeric segment throws
                      // NumberFormatException, which is recorded as a general error. The value is
                      // written back into the caller's object.
                      String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                      String ejercicio = paramNumExp[0];
                      docGestor.setEjercicio(Integer.valueOf(ejercicio));
                   }    

                   // A null or empty OID means the document is not in Dokusi yet, and its content
                   // is read from the database instead.
                   oidDoc=MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,"DT",adapt);         

                   // Para los documentos generados en Flexia que aun no tienen OID 
                   // Recuperamos el documento de BBDD y no de gestor
                   if(oidDoc!=null && !oidDoc.equals("")){

                       // Recuperamos el Codigo del Procedimiento de Platea definido en el Properties del Modulo para Dokusi
                       String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);
                       if(idProc==null || idProc.equals(""))       {
                           log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                           throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                       }                                

                       // Llama Gestores de Plataforma - Servicios
                       log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                       Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);        
                       try
                       {
                           Lan6Documento doclan6 = null;
                           // Calls coming from notifications always request pdf, whatever the
                           // stored extension or name.
                           if(docGestor.isDesdeNotificacion()){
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
                           else{
                                log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde el Trámite");
                                Lan6Documento doclan6temp = new Lan6Documento();
                                doclan6temp.setIdDocumento(oidDoc);   
                                // Same precedence as the relation branch: odt, then pdf, then doc.
                                // Either the stored extension or the one guessed from the name
                                // decides.
                                if((docGestor.getExtension()!=null && docGestor.getExtension().equalsIgnoreCase("odt")) || MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("odt")){
                                   doclan6temp.setFormat("odt"); 
                                   log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a odt");
                                   doc.setExtension("odt");  
                                   doc.setTipoMimeContenido("application/vnd.oasis.opendocument.text");
                                   
                                }else if((docGestor.getExtension()!=null && docGestor.getExtension().equalsIgnoreCase("pdf")) || MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("pdf")){
                                    doclan6temp.setFormat("pdf");   
                                    log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a PDF es el documento firmado");
                                    doc.setExtension("pdf");  
                                    doc.setTipoMimeContenido("application/pdf");
                                    
                                }else{
                                   doclan6temp.setFormat("doc");  
                                   log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a doc");
                                   doc.setExtension("doc");  
                                   doc.setTipoMimeContenido("application/msword");
                                }                                
                                doclan6 = servicios.consultarDocumento(doclan6temp);                            
                                log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension doc");
                           }
                                                 
                           // A null answer from Dokusi raises no error; the method then returns
                           // null.
                           if(doclan6!=null){
                                 documentoReturn = doclan6.getContenido();
                           }else{
                               log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                           }
                        }

                       catch(Lan6Excepcion ex){
                             log.error("Error al recuperar un documento de tramitacion desde Dokusi "  , ex);   

                             try{
                                    log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)? ex.getMessages().get(0).toString() .toString():""));
                                    String causaExcepcion = (ex.getCause()!=null? ((ex.getCause().getMessage()!=null)?ex.getCause().getMessage() + " - " + ex.getCause().toString():ex.getCause().toString()):"");
                                    String mensajeExcepcion = (ex.getMessages().size()>0)? ex.getMessages().get(0).toString() :"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)" ;
                                    String trazaError = ex.getTrazaExcepcion();
                                    Lan6ErrorBean errorBean =new Lan6ErrorBean( causaExcepcion,mensajeExcepcion,trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","FLEX_PLUG_DOK_GETDOC_TRAM","Error al recuperar un documento de tramitación en Dokusi. LLamada Metodo getDocumento()",ex.gettipologia());
                                    ErrorLan6ExcepcionBean  errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                                    idError =  GestionarErroresDokusi.grabarError(errorLan6Bean,docGestor,oidDoc,"",this.getClass().getName() + ".getDocumento()");
                                    log.error("Error Registrado en BD correctamente. " + idError );
                             }
                             catch(Exception ex1 ){
                                   log.error(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " +  ex.getMessage(),ex1);
                                   // If recording fails, ex1 reaches the generic catch with a
                                   // message that is not an error code, so a second recording of
                                   // ex1 itself is attempted there.
                                   throw ex1;       
                             } 
                             // FIN Gestion Errores BBDD    
                             throw new Exception("FLEX_PLUG_DOK_GETDOC_TRAM");
                        }
                   }
                   else{
                       log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                       // File documents without an OID are read from the tramitación content
                       // table. A null result is only logged.
                       byte[] contenido= MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoTramitacionBD(docGestor,adapt);
                       if (contenido==null){
                           log.info("No se ha podido recueperar el Contenido del Documento de BD" + docGestor.getNumeroExpediente());
                       }
                       else{
                           documentoReturn = contenido;
                       }
                   }
                }
           // May be null when Dokusi returns nothing or the database holds no content.
           return documentoReturn;
       }

       catch(Lan6Excepcion ex){
                 log.info(" Error de tipo Lan6Excepcion al consultar documento de tramitacion en Dokusi - getDocumento : " +  ex.getMessage());    

                 try{
                        log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)? ex.getMessages().get(0).toString() .toString():""));
                        String causaExcepcion = (ex.getCause()!=null? ((ex.getCause().getMessage()!=null)?ex.getCause().getMessage() + " - " + ex.getCause().toString():ex.getCause().toString()):"");
                        String mensajeExcepcion = (ex.getMessages().size()>0)? ex.getMessages().get(0).toString() :"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)" ;
                        String trazaError = ex.getTrazaExcepcion();
                        Lan6ErrorBean errorBean =new Lan6ErrorBean( causaExcepcion,mensajeExcepcion,trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","FLEX_PLUG_DOK_GETDOC_TRAM","Error al recuperar un documento de tramitación en Dokusi. LLamada Metodo getDocumento()",ex.gettipologia());
                        ErrorLan6ExcepcionBean  errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                        idError =  GestionarErroresDokusi.grabarError(errorLan6Bean,docGestor,oidDoc,"",this.getClass().getName() + ".getDocumento()");
                        log.error("Error Registrado en BD correctamente. " + idError );
                 }
                 catch(Exception ex1 ){
                       log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " +  ex.getMessage(),ex1);
                       // idError is still 0 here unless an earlier recording set it.
                       throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
                 } 
                 // FIN Gestion Errores BBDD    
                 throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());

            }
       catch(Exception ex){
             log.error("Se ha producido una exception al recuperar un Documento de tramitacion en el Expediente " + docGestor.getNumeroExpediente(),ex);
             
             // Only these two messages mean an inner catch has already recorded the error. Any
             // other message, including the missing platform procedure code, is recorded here as a
             // general error.
             if((ex.getMessage()!=null && ex.getMessage().equals("FLEX_PLUG_DOK_GETDOC_TRAM")) || (ex.getMessage()!=null && ex.getMessage().equals("FLEX_PLU_DOK_GETD_TRA_REL"))){
                  // Error ya creado y registrado     
             }
             else{
                  // Registro Error General
                  log.info("Excepcion General al  consultar documento de tramitacion en Dokusi - ",ex);                  

                  String mensajeExcepcion = "";
                  try{
                         log.info("Vamos a registrar el error en BD : " +  ex.getMessage() );
                         String causaExcepcion = (ex.getCause()!=null? ((ex.getCause().getMessage()!=null)?ex.getCause().getMessage() + " - " + ex.getCause().toString():ex.getCause().toString()):"");
                         mensajeExcepcion = ex.getMessage();
                         // The full stack trace is stored, because a general exception has no
                         // getTrazaExcepcion().
                         String trazaError  = ExceptionUtils.getStackTrace(ex);
                         // General errors are recorded with tipologia 1, while Lan6Excepcion
                         // errors pass ex.gettipologia().
                         Lan6ErrorBean errorBean =new Lan6ErrorBean( causaExcepcion,mensajeExcepcion,trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","FLEX_PLUG_DOK_GETDOC_TRAM","Error al recuperar un documento de tramitación en Dokusi. LLamada Metodo getDocumento()",1);
                         ErrorLan6ExcepcionBean  errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                         idError =  GestionarErroresDokusi.grabarError(errorLan6Bean,docGestor,oidDoc,"",this.getClass().getName() + ".getDocumento()");
                         log.error("Error Registrado en BD correctamente. " + idError );
                  }
                  catch(Exception ex1 ){
                        log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " +  ex.getMessage(),ex1);
                        throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
                  }
             }
             // idError is shared by every catch, so for the two error codes recorded in an inner
             // catch it still holds the id returned there. The exception then carries that id
             // rather than 0.
             throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
       }
 }
}
