package es.seltedor.agora.business.sge.plugin.documentos;

import es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.ErrorLan6ExcepcionBean;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.GestionarErroresDokusi;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.manager.MeLanbideDokusiManager;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.ConfigurationParameter;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.MeLanbideDokusiUtil;
import es.seltedor.util.conexion.AdaptadorSQLBD;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.beans.Lan6Documento;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.servicios.Lan6DokusiServicios;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6ErrorBean;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6Excepcion;
import java.sql.Connection;
import java.util.ArrayList;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Stores registry documents either in Dokusi, keyed by the procedure code, or in the database. It
 * reads them back from whichever of the two holds them.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento{

    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);
    
    /**
     * Processes the list in order and stops at the first failure. Documents handled before the
     * failure stay stored, and later ones are not processed. The caller owns con, and it is never
     * returned or closed here. A null list is only logged.
     */
    public void setDocumentosRegistro(ArrayList<Documento> documentos, Connection con) throws AlmacenDocumentoTramitacionException {
        // Created up front so the catch blocks always have a non-null document to pass to
        // grabarError.
        DocumentoGestor docGestor = new DocumentoGestor();
        String idDocumento = "";
        int idError = 0;
        try
        {
            if(documentos!=null)
            {
                log.info(" Set documentos de registro Numero de Documento Recibidos : "+documentos.size() );
                for(Documento doc: documentos)
                {
                    // Reset for each document so that an error recorded later never carries the
                    // OID of a previous document.
                    idDocumento = "";
                    // Each element must be a DocumentoGestor; any other Documento fails this cast,
                    // which the generic catch below records and turns into
                    // AlmacenDocumentoTramitacionException, ending the loop.
                    docGestor = (DocumentoGestor)doc;
                    String codProcedimiento ="";
                    log.info(" Documento a Tratar : "+docGestor.getNombreDocumento());
                    Boolean esDocScaneado = (Boolean)MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneado(docGestor, con);
                    // Passes FALSE for finished digitalization, whereas getDocumentoRegistro
                    // passes the real value. The procedure code chosen here can therefore differ
                    // from the one used when reading.
                    establecerCodProcedimientoDocRegistro(docGestor, esDocScaneado, Boolean.FALSE,con);
                    // ** Se sube a Dokusi si hay procedimiento distinto de REINT, el documento es escaneado o el procedimiento
                    // ** tiene Dokusi activo, y hay fichero. En otro caso se guarda en BBDD
                    if(docGestor.getCodProcedimiento() != null && !docGestor.getCodProcedimiento().equalsIgnoreCase("REINT") && (esDocScaneado || validarDokusiActivoProcedimiento(docGestor.getCodProcedimiento(), con) ) && docGestor.getFichero() != null && docGestor.getFichero().length>0)
                    {
                        //** La Guid del procedimiento es la codificacion del procedimiento
                        String idProcedimiento = docGestor.getCodProcedimiento();
                        log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios("+idProcedimiento+");");
                        Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);
                        // **  Construimos el objeto Lan6Documento

                        Lan6Documento lan6Documento = new Lan6Documento();

                        // *** Para Subirlo a Platea no dependeremos del Tipo Documental asociado al procedimiento Flexia.
                        // *** Todos los docuemntos de Registro Entraran con el mismo
                        lan6Documento.setTipoDocumental("ejgv_d_archivo");
                        lan6Documento.setOrigen("ADMINISTRACION");
                        // ** En el nombre sustituimos los caracteres no permitidos
                        String[] listaCaracteresNoPermitidos = (String[])MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
                        // Both stay empty when the municipality has no forbidden-character list.
                        // In that case the title and name sent to Dokusi are empty, and the
                        // extension guess below receives an empty name.
                        String nombreDoc="";
                        String tituloDoc="";
                        try
                        {
                            if(listaCaracteresNoPermitidos!=null && listaCaracteresNoPermitidos.length>0)
                            {
                                nombreDoc = (String)MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(),listaCaracteresNoPermitidos,docGestor.getCodMunicipio());
                                tituloDoc = (String)MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(),listaCaracteresNoPermitidos,docGestor.getCodMunicipio());
                            }
                        }
                        catch(Exception ex)
                        {
                            log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI - Documentos Registro",ex);
                            throw ex;
                        }
                        lan6Documento.setTitulo(tituloDoc);
                        lan6Documento.setNombre(nombreDoc);
                        
                        // Normalizes the extension before the empty check. For example ".jpg"
                        // becomes "jpg", "shtml" becomes "html", and "xsig" or "dat" become "xml".
                        // docGestor itself is modified, not only the Lan6Documento.
                        if(".jpg".equals(docGestor.getExtension()))
                        {
                            docGestor.setExtension("jpg");
                        }
                        if("shtml".equals(docGestor.getExtension()))
                        {
                            docGestor.setExtension("html");
                        }
                        if("xsig".equals(docGestor.getExtension()) ||  "dat".equals(docGestor.getExtension()))
                        {
                            docGestor.setExtension("xml");
                        }
                        
                        // ** Si no hay extension, se deduce del nombre del documento
                        if(docGestor.getExtension()==null || "".equals(docGestor.getExtension()))
                        {
                            // Runs only when no extension came with the document. It is based on
                            // the sanitized name, not the original one.
                            docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
                        }
                        lan6Documento.setFormat(docGestor.getExtension());
                        String metadatoNaturaleza = "";
                        // "S" in any case takes the naturaleza from the METADATATO_NATURALEZA_3
                        // parameter. Every other value, including null, uses the "DR" mapping.
                        if ("S".equalsIgnoreCase ( doc.getTipoRegistro () ) )
                        {
                            metadatoNaturaleza = ConfigurationParameter.getParameter("METADATATO_NATURALEZA_3","MELANBIDE_DOKUSI");
                        }
                        else
                        {
                            metadatoNaturaleza = (String)MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DR");
                        }
                        lan6Documento.setNaturaleza(metadatoNaturaleza);
                        
                        log.info("lan6Documento.setTitulo: "+tituloDoc+" lan6Documento.setNombre: "+nombreDoc+" lan6Documento.setFormat: "+docGestor.getExtension()+" lan6Documento.setNaturaleza: "+metadatoNaturaleza );
                        try
                        {
                           lan6Documento.setContenido(docGestor.getFichero());
                        }catch(Exception ex)
                        {
                            log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi - Dcumentos de registro",ex);
                            throw ex;
                        }

                        // ** Si el documento ya existe se modifica y se pasa al siguiente
                        if(MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DR", con)){ 
                            log.info("Documento de Registro Modificado -- Correctamente : "+docGestor.getNumeroRegistro() +" - "+docGestor.getNombreDocumento());
                            continue;
                        }
                        try
                        {
                            idDocumento = servicios.guardarDocumento(lan6Documento);

                        }catch(Lan6Excepcion ex)
                        {
                            log.error("Error Lan6Exception en la llamada al servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi - Documentos de registro",ex);
                            throw ex;    
                        }

                        // A null or empty OID is only logged. The loop goes on, and this document
                        // is stored neither in Dokusi nor through the database branch.
                        if(idDocumento!=null && !"".equals(idDocumento))
                        {
                            log.info("Documento Guardado Correctamente en Dokusi OID - Id_DocumentoGuardado : "+idDocumento);
                            try
                            {
                                // ** GUARDAMOS el OID del Documento Dokusi en BD Flexia
                                boolean result = (boolean)MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor,idDocumento,"DR", con);
                                // A false result is only logged. The document remains in Dokusi
                                // and no exception is raised.
                                if(!result)
                                {
                                    log.info("Se ha presentado un error a intentar guardar en la tabla R_RED los datos del documento subido a Dokusi. Incluyendo el OID");
                                }
                            }
                            catch(Exception ex)
                            {
                                log.error("Error al guardar el OID  en BD Flexia *** ",ex);
                                throw ex;
                            }
                        }
                        else
                        {
                             log.info("No se ha podido realizar la operaci\u00c3\u00b3n Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
                        }
                    }
                    else
                    {
                        log.info(" **  Guardamos el Documento en BBDD **  "+docGestor.getEjercicioAnotacion()+"/"+docGestor.getNumeroRegistro());
                        // The fallback for documents with no procedure, the REINT procedure, no
                        // file content, or neither scanned nor Dokusi active. A false result is
                        // only logged.
                        boolean result = (boolean)MeLanbideDokusiManager.getInstance().guardarBBDDDocRegistro(docGestor);
                        if(result)
                        {
                            log.info(" **  Documento Guardado Correctamente **  "+docGestor.getNombreDocumento());
                        }
                        else
                        {
                            log.info(" ** No se ha podido guardar en BBDD -PluginDokusi- el Documento de regitro paara **  "+docGestor.getEjercicioAnotacion()+"/"+docGestor.getNumeroRegistro()+ " - "+docGestor.getNombreDocumento());
                        }
                        log.info(" **  Fin Guardando Documento de Registro en BBDD - Plugin Dokusi -  **  "+docGestor.getEjercicioAnotacion()+"/"+docGestor.getNumeroRegistro()+ " - "+docGestor.getNombreDocumento());
                    }
                
                } // *** <<< FIN BUCLE RECORRIDO DE DOCUMENTOS
            }// *** Fin de If documentos != null
            else
            {
                log.info("No se ha recibido ningun Documento de Regsitro en la lista -ArrayList<Documento> documentos *** ");
            }         
            
        }catch(Lan6Excepcion ex)
        {
            log.info("Lan6Excepcion  al  realizar el setDocumentoRegistro - Dokusi - ",ex);
            try 
            {
                // An empty message list logs an empty string rather than failing on get(0).
                log.info("Vamos a registrar el error en BD : "+(ex.getMessages().size()>0?ex.getMessages().get(0).toString().toString():""));
                // ** En caso de error - Registramos datos en BBDD
                String causaExcepcion = ex.getCause()!=null?(ex.getCause().getMessage()!=null?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()):"";
                String mensajeExcepcion = ex.getMessages().size()>0?ex.getMessages().get(0).toString():"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean (causaExcepcion,
                   mensajeExcepcion, trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","FLEX_PLUG_DOK_SETDOC_REG",
                   "Error al dar de alta un documento de Registro en DOKUSI. LLamada Metodo setDocumentoRegistro()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                
               // Grabamos el error en BD (devuelve el ID)
                idError = (int)GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor,idDocumento,"",getClass().getName() +".setDocumentoRegistro()");
                log.error("Error Registrado en BD correctamente. "+idError);
            } catch(Exception ex1)
            {
                // ** Registrar el Error que no se ha podido Registrar
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+ex.getMessage(),ex1);
                // If recording the error fails, idError is still 0. The thrown exception then
                // carries 0 and the recording failure's message instead of the original one.
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            // Every failure path ends in AlmacenDocumentoTramitacionException, carrying the id
            // returned by grabarError.
            throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());    
        } catch(Exception ex)
        {
            log.info("Exception en la llamada a Dokusi para dar de alta un Documento de Registro - DOKUSI: "+idDocumento,ex);
            try 
            {
                log.info("Vamos a registrar el error en BD : "+ex.getMessage());
                
                // ** En caso de error - Registramos datos en BBDD
                String causaExcepcion = ex.getCause()!=null?(ex.getCause().getMessage()!=null?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()):"";
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean (causaExcepcion,
                   mensajeExcepcion, trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","PLUG_DOK_ERROR_GENERICO",
                   "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                
               // Grabamos el error en BD (devuelve el ID)
                idError =  (int)GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor,idDocumento,"",getClass().getName() +".setDocumentoRegistro()");
                log.error("Error Registrado en BD correctamente. "+idError);
            } catch(Exception ex1)
            {
                // ** Registrar el Error que no se ha podido Registrar
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+ex.getMessage(),ex1);
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());    
        }        
    }
    /**
     * Fills the file content of doc and returns that same instance. If neither Dokusi nor the
     * database yields content, the existing file content is left unchanged. Opens its own
     * connection for the municipality and returns it in the finally block.
     */
    public  Documento  getDocumentoRegistro(Documento doc) throws AlmacenDocumentoTramitacionException
    {
        DocumentoGestor docGestor = (DocumentoGestor)doc;
        String oidDoc = "";
        AdaptadorSQLBD adapt=null;
        Connection con = null;
        int idError =0;
        try 
        { 
            // ** Obtenemos las conexiones BBDD para su llamada
            try
            { 
                // The adapter is looked up by municipality code converted to a String. A failure
                // here, before any procedure is set, is recorded as a generic error.
                adapt = (AdaptadorSQLBD)  MeLanbideDokusiManager.getInstance().getAdaptSQLBD((String)String.valueOf(docGestor.getCodMunicipio()));
                con = adapt.getConnection();
            }catch(Exception ex)
            {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento Documentos de Registro",ex);
                throw ex;    
            }
            
            
            // ** Establecemos el procedimiento del documento de registro segun si esta escaneado y con la digitalizacion finalizada
            Boolean esDocScaneado = (Boolean)MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneado(docGestor, con);
            Boolean esDigitalizacionFinalizada = (Boolean)MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneadoDigitaFinalizada(docGestor, con);
            // The procedure code must be set before the OID lookup and before creating
            // Lan6DokusiServicios, which is keyed by that code.
            establecerCodProcedimientoDocRegistro(docGestor, esDocScaneado,esDigitalizacionFinalizada, con);
            
            // ** Recuperamos el OID en BBDD
            oidDoc = (String)MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DR", adapt);
            // A stored OID means the content is in Dokusi. With no OID it is read from the
            // database.
            if(oidDoc!=null && !"".equals(oidDoc))
            {
                String idProc = docGestor.getCodProcedimiento();
                log.info("Instanciamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios("+idProc+");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                log.info("Consultamos si es PDF para llamar con el Objeto y no con OID - Para recuperar la traza de error");
                Documento datosDocRegMimeyExtension = (Documento)MeLanbideDokusiManager.getInstance().recuperaMimeTypeExtensionDocRegistroDsdBDRegexlanXOID(oidDoc, adapt);
                try
                {
                    Lan6Documento doclan6=null;
                    // *** Si es un PDF escaneado recuperamos el documento de Dokusi con el objeto Lan6Documento
                    if(datosDocRegMimeyExtension!=null && datosDocRegMimeyExtension.getExtension()!=null 
                            &&  datosDocRegMimeyExtension.getTipoMimeContenido()!=null && "application/pdf".equalsIgnoreCase(datosDocRegMimeyExtension.getTipoMimeContenido()) && esDocScaneado)
                    {
                        log.info("Llamamos metodo con Objeto  Lan6Documento Doc Registro - El documento de registro es un PDF");
                        Lan6Documento doclan6temp  = new Lan6Documento();
                        doclan6temp.setIdDocumento(oidDoc);
                        doclan6temp.setFormat("pdf");
                        doclan6 = servicios.consultarDocumento(doclan6temp);
                    }
                    else
                    {
                        log.info("Llamamos metodo con solo OID Doc Registro");
                        doclan6 = servicios.consultarDocumento(oidDoc);
                    }
                    // A null result is only logged, and the file content of docGestor stays as it
                    // was.
                    if(doclan6!=null)
                    {
                        docGestor.setFichero(doclan6.getContenido());
                        log.info("Documento recogido correctamente de dokusi --  asignamos el contenido par return");
                    }
                    else
                    {
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento("+oidDoc+") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");                        
                    }
                } catch(Lan6Excepcion ex)
                {
                    log.info("Ha habido un error en al consultar un documento de Registro desde DOKUSI : ",ex);
                    throw ex;    
                }
            }
            else
            {
                log.info("Documento NO tiene OID por tanto no esta almacenado en el gestor,   Esta en BD");
                byte[] contenido = (byte[])MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoRegistroBD(docGestor, adapt);
                // A null result leaves the existing file content in place, and no error is raised.
                if(contenido==null)
                {
                    log.info("No se ha podido recuperar el Contenido del Documento de BD"+docGestor.getNumeroRegistro());
                }
                else
                {
                    docGestor.setFichero(contenido);
                }
            }
        } catch(Lan6Excepcion ex)
        {
            log.info("Lan6Excepcion  al  realizar el getDocumentoRegistro - Dokusi - ",ex);
            try 
            {
                log.info("Vamos a registrar el error en BD : "+(ex.getMessages().size()>0?ex.getMessages().get(0).toString().toString():""));
                // ** En caso de error - Registramos datos en BBDD
                String causaExcepcion = ex.getCause()!=null?(ex.getCause().getMessage()!=null?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()):"";
                String mensajeExcepcion = ex.getMessages().size()>0?ex.getMessages().get(0).toString():"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean (causaExcepcion,
                   mensajeExcepcion, trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","FLEX_PLUG_DOK_GETDOC_REG",
                   "Error al consultar un documento de Registro en DOKUSI. LLamada Metodo getDocumentoRegistro()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                
               // Grabamos el error en BD (devuelve el ID)
                idError = (int)GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor,oidDoc,"",getClass().getName() +".getDocumentoRegistro()");
                log.error("Error Registrado en BD correctamente. "+idError);
            } catch(Exception ex1)
            {
                // ** Registrar el Error que no se ha podido Registrar
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+ex.getMessage(),ex1);
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());   
        } catch(Exception ex)
        {
            log.info("Exception en la llamada a Dokusi para consultar un Documento de Registro - DOKUSI: "+oidDoc,ex);
            try 
            {
                log.info("Vamos a registrar el error en BD : "+ex.getMessage());
                
                // ** En caso de error - Registramos datos en BBDD
                String causaExcepcion = ex.getCause()!=null?(ex.getCause().getMessage()!=null?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()):"";
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean (causaExcepcion,
                   mensajeExcepcion, trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","PLUG_DOK_ERROR_GENERICO",
                   "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                
               // Grabamos el error en BD (devuelve el ID)
                idError =  (int)GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor,oidDoc,"",getClass().getName() +".getDocumentoRegistro()");
                log.error("Error Registrado en BD correctamente. "+idError);
            } catch(Exception ex1)
            {
                // ** Registrar el Error que no se ha podido Registrar
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+ex.getMessage(),ex1);
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());   
        } finally
        {
           // Runs on every path. adapt is null if the adapter lookup failed, and con may be null
           // if getConnection failed. A failure to return the connection is only logged, so it
           // does not hide the original exception.
           try 
            {
               if(adapt!=null)
                   adapt.devolverConexion(con);
            }catch(Exception e){
               log.info("GetDocumentoRegistro - Error al cerrar la conexion BBDD",e);
            }
        }
       
        // The same object that was passed in, possibly with new file content and a newly set
        // procedure code.
        return docGestor;
    }  
    
}
