package es.seltedor.agora.business.sge.plugin.documentos;
import es.seltedor.agora.business.sge.CampoSuplementarioFicheroVO;
import es.seltedor.agora.business.sge.persistence.manual.DatosSuplementariosDAO;
import es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.common.exception.TechnicalException;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.ErrorLan6ExcepcionBean;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.GestionarErroresDokusi;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.manager.MeLanbideDokusiManager;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.MeLanbideDokusiUtil;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.servicios.Lan6DokusiServicios;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6ErrorBean;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6Excepcion;
import java.sql.Connection;
import java.util.ArrayList;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Document store backed by Dokusi through Platea's Lan6DokusiServicios. Every failure is recorded
 * with GestionarErroresDokusi and then rethrown as AlmacenDocumentoTramitacionException, carrying
 * the id of the recorded error when there is one.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento{

    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);
    
    
    /**
     * Elimina el documento en PLATEA/DOKUSI y el BD
     * @param doc
     * @param con
     * @return true si el documento se ha eliminado de BD
     * @throws es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException
     */    
    @Override
  public boolean eliminarDocumentoRegistro(Documento doc, Connection con)
  throws AlmacenDocumentoTramitacionException {

    boolean result = false;
    DocumentoGestor docGestor = (DocumentoGestor) doc;
    
    
    // Parametros. 
    String oidDoc = "";
    int idError = 0;
    try
    {
        
      //Establecemos el codigo de procedimiento segun si el documento esta escaneado y su digitalizacion finalizada
      Boolean esDocScaneado = MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneado(docGestor,con);
      Boolean esDigitalizacionFinalizada = MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneadoDigitaFinalizada(docGestor,con);

      // This runs before the OID lookup and the Platea code lookup, so both see the procedure code
      // picked from the scanned and digitization-finished flags.
      establecerCodProcedimientoDocRegistro(docGestor, esDocScaneado, esDigitalizacionFinalizada,con);      
      
      //Recuperamos el OID del documento en el gestor
      oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,"DR",con);
      
      // A null or empty OID means the content never reached the document manager, so only the
      // database row is deleted.
      if ((oidDoc != null) && (!oidDoc.equals(""))){
          
          // The Platea procedure code comes from the expedient number. A null or empty result
          // aborts through the generic catch, which uses error code PLUG_DOK_ERROR_GENERICO.
          String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),con);
          if ((idProc == null) || (idProc.equals("")))
          {
            log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
            throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
          }
                  
          log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
          Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
          // A Dokusi failure is rethrown so the database delete below is skipped. The outer
          // Lan6Excepcion catch then records it.
          try{
            
            //LLAMADA Y RESPUESTA Dokusi.Platea.Servicio        
            String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
            log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar : " + result_borrarDokusi);
            
          }catch (Lan6Excepcion ex){
            log.info("Ha habido un error el eliminar el documento de registro desde DOKUSI " + oidDoc + " Expediente : " + docGestor.getNumeroRegistro() + "- " + docGestor.getNombreDocumento(), ex);
            throw ex;        
          }
          
          //ELIMINAR DE BD SI DOKUSI ELIMINA CORRECTAMENTE
          result =  MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DR",con);
      }else{
            //Sin OID el contenido esta solo en BD: lo borramos de BD y si falla solo se trazea
            log.info("Documento NO tiene OID por tanto su contenio no esta almacenado en el gestor,  Esta en BD");
            // With no OID, a failed database delete is only logged and returned as false. Nothing
            // is recorded or thrown.
            boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DR",con);
            if(!result_borrarSoloBD)
            {
                log.info("No se ha podido Eliminar el documento de registro de BD " + docGestor.getNumeroRegistro() + "-" + docGestor.getNombreDocumento());
            }
            result = result_borrarSoloBD;
      }
      
      return result;

    } catch (Lan6Excepcion ex) {
        log.info("Lan6Excepcion  al  eliminar Documento Registro - Dokusi - ", ex);
        try{
                //Registro el error para Consulta de cara a Gestión.
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString().toString() : ""));
                
                // The cause text is "message - toString()" when the cause has a message, only
                // toString() when it does not, and "" when there is no cause.
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                // Only the first message of the exception is kept. An empty list gets a fixed
                // fallback text.
                String mensajeExcepcion = (ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                
                String trazaError = ex.getTrazaExcepcion();

                // FLEX_PLUG_DOK_DELDOC_REG marks Dokusi delete failures. Other failures use the
                // generic code.
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                                "FLEX_PLUG_DOK_DELDOC_REG", "Error al eliminar un documento de Registro en DOKUSI. LLamada Metodo eliminarDocumentoRegistro", 1);                 
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                // idError stays 0 if grabarError throws. The exception below then carries 0 and
                // the recording error's message, not the Dokusi error.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor,oidDoc,"",this.getClass().getName() + ".eliminarDocumentoRegistro()");
                
                log.error("Error Registrado en BD correctamente. "    + idError);

              }catch(Exception ex1){
                    log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                    throw new  AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
              }
        // This path uses the Lan6 trace as the description. The generic path uses the exception
        // message.
        throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());   
        
    } catch (Exception ex) {
      // This catches everything else: a missing Platea code, manager lookups and database delete
      // failures.
      log.info("Exception en la llamada a Dokusi para eliminar un Documento de Registro - DOKUSI: " + oidDoc, ex);
      try{
                //Registro el error para Consulta de cara a Gestión.
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);

                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                                "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);                 
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor,oidDoc,"",this.getClass().getName() + ".eliminarDocumentoRegistro()");
                
                log.error("Error Registrado en BD correctamente. "    + idError);

              }catch(Exception ex1){
                    log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                    throw new  AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
              }
        throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());                     
      
    }
  }

  public boolean eliminarTodosDocumentosDatosSuplementariosTramite(Documento doc, Connection con)
            throws AlmacenDocumentoTramitacionException { 
        // This returns the result for the last field only. An empty or null field list returns
        // false.
        boolean exito = false;
        //Recuperamos los codigos de los campos que hay que intentar borrar los documentos asociados.
        ArrayList<CampoSuplementarioFicheroVO> campos = new ArrayList<CampoSuplementarioFicheroVO>();
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        int idError = 0;
        try{
            // If the field codes cannot be read, nothing is deleted. The thrown code is fixed at
            // 5, not the id of the recorded error.
            campos = DatosSuplementariosDAO.getInstance().getCodigosCamposSuplementarioFicheroTramite(doc, con);
       }catch(TechnicalException ex){
          log.info("Exception en la llamada a Dokusi para eliminarTodosDocumentosDatosSuplementariosTramite - Recuperando los codigos de los campos Suplementarios a Borrar - DOKUSI: ", ex);
          try{
                    //Registro el error para Consulta de cara a Gestión.
                    log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                    String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                    String mensajeExcepcion = ex.getMessage();
                    String trazaError = ExceptionUtils.getStackTrace(ex);

                    Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                                    "FLEX_PLUG_DOK_DELD_ALLCST", 
                                                                    "Error Recuperando los codigos de los campos Suplementarios a Borrar - Al eliminarTodosDocumentosDatosSuplementariosTramite - DOKUSI", 1);                 
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                    // The OID is passed empty because no single document applies at this stage.
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor,"","",this.getClass().getName() + ".eliminarTodosDocumentosDatosSuplementariosTramite()");

                    log.error("Error Registrado en BD correctamente. "    + idError);

                  }catch(Exception ex1){
                        log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                        throw new  AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                  }
            throw new AlmacenDocumentoTramitacionException(5, "Error al eliminar todos los archivos almacenados en campos suplementarios de tipo fichero de un determinado trámite, debido a que no se han recuperado los códigos de los campos de BBDD: " + ex.getMessage());
       }
        try{
            //Borramos el documento de cada campo; un resultado false no detiene el bucle.
            for(int i = 0; ((campos != null) && (i < campos.size()));i++)
            {
                CampoSuplementarioFicheroVO campo = campos.get(i);
                // This changes the caller's document in place. After the loop it holds the last
                // field's code.
                docGestor.setCodTipoDato(campo.getCodigoCampo());
                // A false result is only logged, and the loop goes on to the next field. Only an
                // exception stops it.
                exito = this.eliminarDocumentoDatosSuplementariosTramite(docGestor, con);
                if(exito){
                    log.error(this.getClass().getName()+".eliminarTodosDocumentosDatosSuplementariosTramite: Eliminado Correctamente el Documeto del Campo " + docGestor.getCodTipoDato());
                }else{
                    log.error(this.getClass().getName()+".eliminarTodosDocumentosDatosSuplementariosTramite: No se ha podido Eliminar el Documeto del Campo " + docGestor.getCodTipoDato());
                }
            }
            
        }catch(Exception ex){
          log.info("Exception en la llamada a Dokusi para eliminarTodosDocumentosDatosSuplementariosTramite - DOKUSI: ", ex);
          try{
                    //Registro el error para Consulta de cara a Gestión.
                    log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                    String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                    String mensajeExcepcion = ex.getMessage();
                    String trazaError = ExceptionUtils.getStackTrace(ex);

                    Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                                    "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);                 
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor,"","",this.getClass().getName() + ".eliminarTodosDocumentosDatosSuplementariosTramite()");

                    log.error("Error Registrado en BD correctamente. "    + idError);

                  }catch(Exception ex1){
                        log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                        throw new  AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                  }
            //Ante un error general se aborta propagando la excepcion.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());                
        }
        // With fields A, B, C returning true, true, false, the result is false even though two
        // documents were deleted.
        return exito;
   
  }
  
  
  /**
   * Recupera el documento de registro para consultarlo desde la bandeja de entrada.
   * @param doc objeto con la información del documento de registro que se quiere consultar.
   * @param origen origen de la consulta
   * @return el documento de registro recuperado
   * @throws es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException
   */
  @Override
  public Documento getDocumentoRegistroConsulta(Documento doc, String origen)
  throws AlmacenDocumentoTramitacionException {
      
      String  oid = origen;
      log.info("Entramos en --- getDocumentoRegistroConsulta -- Plugin Dokusi ");
      log.info("-- getDocumentoRegistroConsulta -- origen : " + origen);
      
      Documento docRegBanEntrada = new DocumentoGestor();
      // The first catch rethrows the original exception, so the idError assigned there is never
      // used by the generic catch. There it is always 0.
      int idError = 0;
      
      try{
        // Errors here are not written to the database. They are only logged and propagated.
        docRegBanEntrada =  getDocumentoRegistro(doc);
        return docRegBanEntrada;
      }catch(AlmacenDocumentoTramitacionException ex){
            log.error("Error AlmacenDocumentoTramitacionException al recuperar Documento de Registro - Accediendo desde bandeja de entrada - Gestor Expedientes "  + doc.getEjercicioAnotacion() + "/" + doc.getNumeroRegistro(), ex);
            log.info("getDocumentoRegistroConsulta :  Codigo/getDescripcionError -*- getMessage " + ex.getCodigo() + "/" + ex.getDescripcionError() + " -*- "  + ex.getMessage());
            idError = ex.getCodigo();
            throw ex;
      }catch(Exception ex){
            log.error("Error Exception al recuperar Documento de Registro - Accediendo desde bandeja de entrada - Gestor Expedientes "  + doc.getEjercicioAnotacion() + "/" + doc.getNumeroRegistro(), ex);
            
            //En la consulta desde la bandeja de entrada el error no se registra en BD, solo se trazea y se propaga.
            log.info("getDocumentoRegistroConsulta - Exception no registrada en BBDD solo traceada y propagada a Flexia " );
            // The exception code is 0 because nothing was recorded.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage()); 
      }    

  }
  
  
  /**
   * Operacion no soportada por el plugin de Dokusi: registra el error y lanza UnsupportedOperationException.
   * @param doc objeto con todos los datos necesarios para realizar la firma.
   * @return no devuelve nunca
   * @throws es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException
   */
  @Override
  public boolean setFirmaDocumentoExpediente(Documento doc)
  throws AlmacenDocumentoTramitacionException {
    try{
    // The unsupported call is recorded before failing. If recording throws, the caller gets
    // AlmacenDocumentoTramitacionException with code 1 instead of UnsupportedOperationException.
    registrarErrorLLamadaMetodosNoSoportados("setFirmaDocumentoExpediente()");
    
    }catch(Exception ex1){
        log.info("Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : UnsupportedOperationException ",ex1);
        throw new  AlmacenDocumentoTramitacionException(1, ex1.getMessage());
    }
    // This is reached only after the call was recorded successfully, so this method never returns
    // normally.
    throw new UnsupportedOperationException("Not supported yet.");
  }

 
    
}
