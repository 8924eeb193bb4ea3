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

public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento
{	
    /** Logger de la clase*/
    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);
    
    @Override
    public Documento getDocumentoPresentado(Documento doc) throws AlmacenDocumentoTramitacionException
    {
    	// The cast runs before the try, so a Documento that is not a DocumentoGestor fails with
    	// ClassCastException and is not registered as a Dokusi error.
    	DocumentoGestor docGestor = (DocumentoGestor) doc;    	
    	String oidDoc = "";
    	AdaptadorSQLBD adapt = null;
    	Connection con  = null;
    	int idError = 0;
    	    	
    			
    	try{ 
        	try{
            // The municipality code selects the database adapter. Failures are logged here and
            // rethrown so the outer generic handler registers them.
            adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            con  = adapt.getConnection();
        	}catch(Exception ex){
        		log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento",ex);
        		throw ex;
        	}
        	
        	//Ahora obtenemos el numero de documento presentado
        	if(docGestor.getNumeroDocumento()==null || docGestor.getNumeroDocumento().equals("")){
        		//No lo tenemos, obtenemos de la tabla E_DOCS_PREESNTADOS el numero de relacion
        		int numDoc = MeLanbideDokusiManager.getInstance().obtieneNumeroDocPresentadoConCodDocdeE_DOE(docGestor,con);
        		// When no presented-document number is found, this returns null rather than
        		// throwing. Nothing is registered in that case, and the finally block still hands
        		// the connection back.
        		if(numDoc<=0){        			
        			log.info("No se ha Podido Recuperar el numero de documento en BD - E_DOCS_PRESENTADOS");
        			docGestor = null;
        			return docGestor;
        		}        		
        		docGestor.setNumeroDocumento(String.valueOf(numDoc));
        	}
        	
        	//Revisamos que documento se ha almacenado en dokusi
        	oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DP", adapt);
        	// A non-empty OID means the document was stored in Dokusi. An empty or null OID means
        	// the content lives only in the Flexia database.
        	if(oidDoc!=null && !oidDoc.equals("")){
        		//Hemos recuperado el oid del Doc y buscamos el documento en dokusi y lo devolvemos
        		//Recuperamos el servicio
        		String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);
        		if(idProc==null || idProc.equals("")){
					log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
        			// This falls through to the generic Exception handler, so it is registered
        			// with PLUG_DOK_ERROR_GENERICO.
        			throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
				}
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
        		Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
        		try{
					Lan6Documento doclan6 = servicios.consultarDocumento(oidDoc);
                    //Comprobamos si se ha recuperado el documento
                    if(doclan6!=null){
                        docGestor.setFichero(doclan6.getContenido());
                    }else{
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                    }
				}catch(Lan6Excepcion ex){
					// The exception is rethrown so the outer Lan6Excepcion handler registers it
					// with the FLEX_PLUG_DOK_GETDOC_PRE code.
					log.info("Ha habido un error en al recuperar el documento Presentado desde DOKUSI" + " : ", ex);
                    throw ex;
				}                
        	}else{
        		// El documento no esta en la tabla de  relaciones, esta tan solo en la bd de Flexia
        		log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor "+ " Esta en BD" );
        		//vamos a buscar el contenido en BD
        		byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoPresentadoBD(docGestor,adapt);
        		// Missing content is not an error. The document is returned without a file.
        		if(contenido==null){
        			log.info("No se ha podido recueperar el Contenido del Documento de BD"+ docGestor.getNumeroExpediente());
                }else{
                    // Recuperamos el contenido 
                    docGestor.setFichero(contenido);
                }
        	}         
		}catch(Lan6Excepcion ex){            
			log.info("Lan6Excepcion  al  hacer getDocumentoPresentado en Dokusi - ", ex);
            try{
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size()>0?ex.getMessages().get(0).toString().toString():""));                                                                                                                            
                // The cause text is "message - toString()" when the cause has a message, only
                // toString() when it does not, and "" when there is no cause.
                String causaExcepcion = ex.getCause()!=null ? (ex.getCause().getMessage()!=null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessages().size()>0?ex.getMessages().get(0).toString():"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError =  ex.getTrazaExcepcion();                
    
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP",
                    "FLEX_PLUG_DOK_GETDOC_PRE",
                    "Error al consultar documento presentado de DOKUSI. LLamada Metodo getDocumentoPresentado()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc,"",this.getClass().getName() + ".getDocumentoPresentado()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }catch(Exception ex1){
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea."
					+ " Error que se intenta Registrar : " + ex.getMessage(),ex1);
				// If registering fails, idError is still 0 and the registration failure message is
				// reported instead of the original one.
				throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
			}
            
			// An exception thrown from a catch clause is not caught by the sibling catch below, so
			// this propagates straight to the caller.
			throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        }catch(Exception ex){
            log.info("Exception en la llamada a Dokusi para consultar un Documento Presentado"+ " - DOKUSI: "+ oidDoc, ex);
            try{
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = ex.getCause()!=null ? (ex.getCause().getMessage()!=null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessage(); 
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP",
                    "PLUG_DOK_ERROR_GENERICO",
                    "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc,"",this.getClass().getName() + ".getDocumentoPresentado()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }catch(Exception ex1){
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea."
					+ " Error que se intenta Registrar : " + ex.getMessage(),ex1);
				throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
			}
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }finally{
            try{
                if(adapt!=null){
                    adapt.devolverConexion(con);
                }
            }catch(Exception e){
                log.info("GetDocumentoPresentado - Error al cerrar la conexion BBDD",e);
            }
        }    
        return docGestor;
    }
    
    @Override
    public boolean eliminarDocumentoPresentado(Documento doc) throws AlmacenDocumentoTramitacionException{
        boolean result = false;
        // The cast runs outside the try, so a wrong Documento type is not registered.
        DocumentoGestor docGestor = (DocumentoGestor) doc;    	
    	String oidDoc = "";
    	AdaptadorSQLBD adapt = null;
    	int idError = 0;
        
        try{
            try{
            adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            }catch(Exception ex){
        		log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - eliminarDocumentoExterno",ex);
        		throw ex;
        	}
            if(docGestor.getNumeroExpediente()!=null && !docGestor.getNumeroExpediente().isEmpty()){
				// The expediente number is read as "ejercicio/procedimiento/...". For example,
				// "2015/ABC/000123" gives ejercicio 2015 and procedimiento "ABC". A non-numeric
				// first part or fewer than two parts throws, and the generic handler registers it.
				String [] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                // The ejercicio is filled only when it is still 0. The procedimiento is always
                // overwritten from the expediente number.
                if(docGestor.getEjercicio()==0){
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                docGestor.setCodProcedimiento(codProcedimiento);
            }
            
            if(docGestor.getNumeroDocumento()==null || docGestor.getNumeroDocumento().equals("")){
        		//No lo tenemos, obtenemos de la tabla E_DOCS_PREESNTADOS el numero de relacion
        		int numDoc = MeLanbideDokusiManager.getInstance().obtieneNumeroDocPresentadoConCodDocdeE_DOE(docGestor,adapt);
        		if(numDoc<=0){
        			log.info("No se ha Podido Recuperar el numero de documento en BD - E_DOCS_PRESENTADOS");
        			// This returns false without registering any error.
        			return result;
        		}        		
        		docGestor.setNumeroDocumento(String.valueOf(numDoc));
        	}
            
            //Buscamos el oid de dokusi conn los datos de flexia y la tabla relacion
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DP", adapt);
            // With an OID, the document is deleted in Dokusi first, then from the Flexia database,
            // then the OID relation.
            if(oidDoc!=null && !oidDoc.equals("")){
                //Hemos recuperado el oid del Doc y buscamos el documento en dokusi
                //Recuperamos el servicio
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);
				if(idProc==null || idProc.equals("")){
					log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
					throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
				}
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                // El documento esta en la tabla de  relaciones -- lo eliminamos en dokusi
                try{
                    //Eliminamos en dokusi
                    String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                    log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar " + result_borrarDokusi);
				}catch(Lan6Excepcion ex){
					// A Dokusi failure is rethrown before any database row is touched, so the
					// database and the relation stay as they were.
					log.info("Ha habido una lan6Exception el eliminar el documento presentado desde DOKUSI " +oidDoc+" Expediente : " +docGestor.getNumeroExpediente(), ex);
					throw ex;
				} 
                
                  
                //Eliminamos en flexia
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor,"DP",adapt);
                // The relation is removed only after the database row is gone. The result is true
                // only when that last step succeeds.
                if(result_borrarSoloBD){

                    //Eliminamos el OID y la tabla de relacion con el numero de docuemnto Presentado
                    result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor,"DP",adapt);

                }else{
                    // No se ha podido eliminar en Flexia: tampoco se elimina la relacion
                    log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente());
                }
            }else{
                // El documento no esta en la tabla de  relaciones -- se elimina solo de la BD de Flexia
				log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo "
						+ " Esta en BD");
                

                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor,"DP",adapt);
                if(!result_borrarSoloBD){
                    // No se ha podido eliminar el documento de BD
                    log.info("No se ha podido Eliminar el documento presentado de BD " + docGestor.getNumeroExpediente());
                }else{
                    // Without an OID, success of the database delete alone decides the result.
                    result = result_borrarSoloBD;
                }
            }
        } catch(Lan6Excepcion ex){
            log.info("Lan6Excepcion  al  eliminarDocumentoPresentado en Dokusi - ", ex);
            try{                
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size()>0?ex.getMessages().get(0).toString().toString():""));
                String causaExcepcion = ex.getCause()!=null ? (ex.getCause().getMessage()!=null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessages().size()>0?ex.getMessages().get(0).toString():"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError =  ex.getTrazaExcepcion();  
    
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP",
                    "FLEX_PLUG_DOK_DELDOC_PRE",
                    "Error al eliminar un documento presetnado de DOKUSI. LLamada Metodo eliminarDocumentoPresentado()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc,"",this.getClass().getName() + ".eliminarDocumentoPresentado()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }catch(Exception ex1){
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea."
					+ " Error que se intenta Registrar : " + ex.getMessage(),ex1);
				throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
			}
            
			throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        }catch(Exception ex){
            log.info("Exception en la llamada a Dokusi para eliminar un Documento Presentado"+ " - DOKUSI: "+ oidDoc, ex);
            try{
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = ex.getCause()!=null ? (ex.getCause().getMessage()!=null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessage(); 
                String trazaError = ExceptionUtils.getStackTrace(ex);               

                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP",
                    "PLUG_DOK_ERROR_GENERICO",
                    "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc,"",this.getClass().getName() + ".eliminarDocumentoPresentado()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }catch(Exception ex1){
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea."
					+ " Error que se intenta Registrar : " + ex.getMessage(),ex1);
				throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
			}
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }

        return result;
    }	
           
    @Override
    public DocumentoOtroFirmaVO getDocumentoExternoPortafirmas(DocumentoOtroFirmaVO doc) throws AlmacenDocumentoTramitacionException{
        try{
            // The unsupported call is registered first. If that registration fails, the caller
            // gets AlmacenDocumentoTramitacionException with code 1 instead of
            // UnsupportedOperationException.
            registrarErrorLLamadaMetodosNoSoportados("getDocumentoExternoPortafirmas()");
        }catch(Exception ex1){
            log.info("Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea."
                + " Error que se intenta Registrar : UnsupportedOperationException " ,ex1);
            throw new AlmacenDocumentoTramitacionException(1 , ex1.getMessage());
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean setFirmaDocumentoExternoPortafirmas(DocumentoOtroFirmaVO doc) throws AlmacenDocumentoTramitacionException{
        try{
            // This uses the same pattern: register, then throw UnsupportedOperationException, or
            // throw AlmacenDocumentoTramitacionException with code 1 if registration fails.
            registrarErrorLLamadaMetodosNoSoportados("setFirmaDocumentoExternoPortafirmas()");
        }catch(Exception ex1){
            log.info("Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea."
                + " Error que se intenta Registrar : UnsupportedOperationException " ,ex1);
            throw new AlmacenDocumentoTramitacionException(1 , ex1.getMessage());
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }
	
}
