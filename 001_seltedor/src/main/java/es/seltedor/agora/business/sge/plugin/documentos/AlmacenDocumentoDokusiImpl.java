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
import es.seltedor.util.conexion.BDException;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.beans.Lan6Documento;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.servicios.Lan6DokusiServicios;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6ErrorBean;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6Excepcion;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Almacena documentos en Dokusi mediante el adaptador de Platea y registra en BD los errores
 * que se produzcan.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {

    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);
    /**
     * getBundle runs at construction, so a missing MELANBIDE_DOKUSI or documentos bundle makes
     * instantiation fail with MissingResourceException.
     */
    ResourceBundle melanbideDokusiConfig = ResourceBundle.getBundle("MELANBIDE_DOKUSI");
    ResourceBundle documentosConfig = ResourceBundle.getBundle("documentos");
                
    SimpleDateFormat formatDateLogMetodos = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    
    private AlmacenDocumentoDokusiImplBBDD almacenDocumentoDokusiImplBBDD = new AlmacenDocumentoDokusiImplBBDD();

    public boolean setDocumento(Documento doc) throws AlmacenDocumentoTramitacionException
    {
        boolean resultado = false;
                                
        String idDocumento = "";
        String idProcedimiento = "";
                                           
        // The cast happens before the try, so a non-DocumentoGestor input throws
        // ClassCastException unwrapped. It is not registered in BD and not converted to
        // AlmacenDocumentoTramitacionException.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
            
        AdaptadorSQLBD adapt   = null;
        Connection con = null;
        
        // idError stays 0 unless GestionarErroresDokusi.grabarError succeeds. It is the value
        // passed to every AlmacenDocumentoTramitacionException.
        int idError = 0;
        
        try 
        {
            adapt   = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            con = adapt.getConnection();
            idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);
            // A missing Platea code, or the code REINT, sends the document to BD only when the
            // document's own procedure is REINT. Otherwise a generic exception is thrown, and the
            // outer catch registers it with tipologia 1.
            if (idProcedimiento == null || idProcedimiento.isEmpty() || "REINT".equalsIgnoreCase(idProcedimiento))
            {
                if ("REINT".equalsIgnoreCase((docGestor.getCodProcedimiento())))
                {
                    return almacenDocumentoDokusiImplBBDD.setDocumentoBBDD(docGestor);
                }
                log.error("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : "+docGestor.getCodProcedimiento());
                throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. "+docGestor.getCodProcedimiento());
            }
            else
            { 
                /**
                 * Recuperar el Tipo Documental de la plantilla
                 * - Entraremos por parámetros: Municipio, Código de procedimiento, Código de trámite, Código de documento
                */

                log.info( "Instanciamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios("+idProcedimiento+");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);
                Lan6Documento lan6Documento = new Lan6Documento();
                String tipoDocumental = MeLanbideDokusiManager.getInstance().getTipoDocumentoPlantilla(docGestor.getCodMunicipio(), docGestor.getCodProcedimiento(), docGestor.getCodTramite(), docGestor.getCodDocumento(), con);
                
                log.info("Documento: " + doc.getNombreDocumento() + " Tipo documental recuperado de PLANTILLA: " + tipoDocumental + ".");
                
                // An empty tipo documental from the template falls back to the generic type
                // "ejgv_d_archivo".
                lan6Documento.setTipoDocumental(tipoDocumental.equals("") ? "ejgv_d_archivo" : tipoDocumental);
                lan6Documento.setOrigen("ADMINISTRACION");
                String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
                
                // Eliminar caracteres no permitidos del nombre
                String nombreDoc = "";
                String tituloDoc = "";
                log.info("Antes de comprobar caracteres No permitidos : Nombre del Documento recibido de Flexia "+docGestor.getNombreDocumento());
               

                try{
                    // With a null or empty list, nombreDoc and tituloDoc stay "", so Dokusi
                    // receives an empty name and title.
                    if ( listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0)
                    {
                        nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                        tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                    }
                }catch(Exception ex)
                {
                    log.error ("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI", ex);
                    throw ex;
                }
                log.info("Nombre Documento retornado por susituirCaracteresEspeciales :  "+nombreDoc);
                
                
                              
                lan6Documento.setTitulo(tituloDoc);
                // Rellenamos el campo nombre del Documento
                lan6Documento.setNombre(nombreDoc);

                // Extensions are normalised before the empty check, so a name-guessed extension is
                // used as returned, without these mappings.
                if(".jpg".equals(docGestor.getExtension()))
                {
                    docGestor.setExtension("jpg");
                }
                
                if("shtml".equals(docGestor.getExtension()))
                {
                    docGestor.setExtension("html");
                }
                
                if("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension()))
                {
                    docGestor.setExtension("xml");
                }
                // Si la extension esta vacia la deducimos desde el nombre del documento
                if(docGestor.getExtension()== null || docGestor.getExtension().isEmpty())
                {
                    // This guess uses the sanitised nombreDoc, which may be "" when no character
                    // list is configured.
                    docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
                }
                lan6Documento.setFormat(docGestor.getExtension());
                
                String convertirPDF = ConfigurationParameter.getParameter("CONVERTIR_PDF",
                    "MELANBIDE_DOKUSI");
                String addLocalizacion = ConfigurationParameter.getParameter("ADD_LOCALIZADOR",
                    "MELANBIDE_DOKUSI");
                                
                // PDF detection is case-insensitive, for example "PDF" also sets PDFA.
                if("pdf".equalsIgnoreCase(lan6Documento.getFormat()))
                {
                    log.info("ASignamos PDFA ");
                    lan6Documento.setPDFA(true);
                }
                
                // Conversion is requested only when CONVERTIR_PDF is exactly "1" and the file is
                // not already PDF, so a PDF is never flagged for conversion.
                if(convertirPDF.equals("1") && !"pdf".equalsIgnoreCase(lan6Documento.getFormat()))
                {
                    lan6Documento.setConvertirAPdf(true);
                }
                else
                {
                    lan6Documento.setConvertirAPdf(false);   
                }
                
                // The localizer is added only when ADD_LOCALIZADOR is exactly "1". Any other value
                // disables it.
                if(addLocalizacion.equals("1")){
                    lan6Documento.setConLocalizador(true);
                }
                else{
                    lan6Documento.setConLocalizador(false);
                }
                
                // Naturaleza del documento segun el tipo DT
                String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DT");
                lan6Documento.setNaturaleza(metadatoNaturaleza);
                log.info("lan6Documento.setTitulo: " + tituloDoc + " lan6Documento.setNombre: " + nombreDoc + " lan6Documento.setFormat: " + docGestor.getExtension()+ " lan6Documento.setNaturaleza: " + metadatoNaturaleza + " lan6Documento.setPDFA: " + lan6Documento.isPDFA() + " lan6Documento.setConvertirAPdf: " + lan6Documento.isConvertirAPdf());
                try{    
                    lan6Documento.setContenido(docGestor.getFichero());
                }catch(Exception ex)
                {
                    log.error ("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi", ex);
                    throw ex;
                }
                
                /*
                 * Si es un documento de relacion lo almacenaremos en DOKUSI como tal, y no como un documento de tramitacion.
                 * */
                if (docGestor.isDocRelacion()) 
                {
                    // Documento de relacion de expedientes: tipo DCRE
                    if (MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DCRE", con)){
                        resultado = true;                         
                        return resultado;
                    }
                    try
                    {
                        idDocumento = servicios.guardarDocumento(lan6Documento);
                    }catch(Lan6Excepcion ex)
                    {  
                        log.error("Error en la llamada al servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi",ex);
                        
                        try{
                            log.info("Vamos a registrar el error en BD : "+(ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString().toString() :""));

                            // Si la excepcion tiene causa componemos el mensaje con el mensaje y la descripcion de la causa separados por " - "
                            String causaExcepcion = ex.getCause() !=null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                            String mensajeExcepcion = ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";

                            // The trace comes from the adapter's own getTrazaExcepcion, unlike the
                            // outer handlers, which build it with ExceptionUtils.getStackTrace.
                            String trazaError = ex.getTrazaExcepcion();

                            // The code FLEX_PLU_DOK_SETD_TRA_REL marks errors from uploading
                            // expedient-relation documents. It is checked by name in the outer
                            // catch.
                            Lan6ErrorBean errorBean = new Lan6ErrorBean (causaExcepcion,mensajeExcepcion,trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","FLEX_PLU_DOK_SETD_TRA_REL","Error al dar de alta un documento de tramitaci\u00c3\u00b3n en Dokusi, para una relaci\u00c3\u00b3n de expedientes. LLamada Metodo SetDocumento()",ex.gettipologia());

                            ErrorLan6ExcepcionBean errorLan6Bean  = new ErrorLan6ExcepcionBean(errorBean,ex);
                             // idDocumento is still "" here because guardarDocumento threw before
                             // assigning it.
                             idError = GestionarErroresDokusi.grabarError( errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName()+".setDocumento()");
                            log.error("Error Registrado en BD correctamente. "+idError);
                        }
                        catch(Exception ex1)
                        {
                            log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+ex.getMessage() , ex1);
                            // If registering fails, the registration error replaces the original
                            // one. The outer catch then registers it again as a general error.
                            throw ex1;
                        }
                        // Lanzamos el error tipificado, ya registrado en BD
                        throw new Exception("FLEX_PLU_DOK_SETD_TRA_REL");
                    }
                    // A null or empty OID is not treated as an exception: the method logs it and
                    // returns false.
                    if(idDocumento!=null && !idDocumento.isEmpty())
                    {
                        log.info("Documento de una relacion de Expedientes Guardado Correctamente en Dokusi OID- Id_DocumentoGuardado : "+idDocumento);
                        
                        resultado = true;
                        try
                        { 
                            // Guardamos los datos del documento y su relacion con el oid de Dokusi, con el tipo DOC REL "DCRE"
                            boolean resul = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DCRE", con);
                            // A failed local save is only logged. The method still returns true
                            // because the document already exists in Dokusi.
                            if (!resul)
                            {
                                log.info("No se ha podido guardar los datos del documento y la relacion con el oid de dokusi");

                            }
                        }catch(Exception ex)
                        {
                            log.error("Se ha presentado un error a intentar gguardar los datos del documento y la relacion con el oid de dokusi de DOC subido a  dokusi *** ", ex);
                            throw ex;
                        }

                    }
                    else
                    {
                        log.info("No se ha podido realizar la operaci\u00c3\u00b3n Guardar Documento de Una relacion de Expedientes - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
                    }
                    return resultado;
                }
                else
                {            
                    // If the document is handled by modificarDocumento, the method returns true
                    // without calling guardarDocumento, so no new Dokusi document is created.
                    // lan6Documento has already been built and its content set, even though it is
                    // not used here.
                    if (MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DT", con)){
                        resultado = true;                         
                        return resultado;
                    }
                    // Llamar a dokusi si el documento no se ha modificado
                    
                    try
                    {
                        idDocumento = servicios.guardarDocumento(lan6Documento);
                    }catch(Lan6Excepcion ex)
                    {  
                        log.error("Error en la llamada al servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi",ex);
                        
                        try{
                            log.info("Vamos a registrar el error en BD : "+(ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString().toString() :""));

                            // Si la excepcion tiene causa componemos el mensaje con el mensaje y la descripcion de la causa separados por " - "
                            String causaExcepcion = ex.getCause() !=null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                            String mensajeExcepcion = ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";

                            String trazaError = ex.getTrazaExcepcion();

                            // The code FLEX_PLUG_DOK_SETDOC_TRAM marks errors from uploading
                            // ordinary procedure documents. Relation documents use
                            // FLEX_PLU_DOK_SETD_TRA_REL.
                            Lan6ErrorBean errorBean = new Lan6ErrorBean (causaExcepcion,mensajeExcepcion,trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","FLEX_PLUG_DOK_SETDOC_TRAM","Error al dar de alta un documento de tramitaci\u00c3\u00b3n en Dokusi. LLamada Metodo SetDocumento()",ex.gettipologia());

                            ErrorLan6ExcepcionBean errorLan6Bean  = new ErrorLan6ExcepcionBean(errorBean,ex);

                            idError = GestionarErroresDokusi.grabarError( errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName()+".setDocumento()");
                            log.error("Error Registrado en BD correctamente. "+idError);
                        }
                        catch(Exception ex1)
                        {
                            log.error(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+ex.getMessage() , ex1);
                            throw ex1;
                        }
                        // Lanzamos el error tipificado, ya registrado en BD
                        throw new Exception("FLEX_PLUG_DOK_SETDOC_TRAM");
                    }
                                
                    if(idDocumento!=null && !idDocumento.isEmpty())
                    {
                        log.info("Documento Guardado Correctamente en Dokusi OID- Id_DocumentoGuardado : "+idDocumento);
                        
                        resultado = true;
                        try
                        { 
                            // Guardamos los datos del documento y su relacion con el oid de Dokusi, con el tipo "DT"
                            boolean resul = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DT", con);
                            // As in the relation branch, a false result here does not change the
                            // returned true.
                            if (!resul)
                            {
                                log.info("No se ha podido guardar los datos del documento Primary Key y la relacion con oid en flexia de DOC subido a  dokusi");

                            }
                        }catch(Exception ex)
                        {
                            log.info("Se ha presentado un error alguardar los datos del documento Primary Key y la relacion con oid en flexia de DOC subido a  dokusi *** ", ex);
                            throw ex;
                        }

                    }
                    else
                    {
                        log.info("No se ha podido realizar la operaci\u00c3\u00b3n Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
                    }
                    return resultado;
                }
            }
            } catch (BDException e) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - setDocumento",e);
                throw new AlmacenDocumentoTramitacionException(idError, e.getMessage());
            } catch (Lan6Excepcion e) {
                log.error("Error al guardar documento en Dokusi - Traza desde jar de dokusi",e);

               // Guardamos el mensaje para la excepcion
               String mensajeExcepcion = "";
                try{
                    log.info("Vamos a registrar el error en BD : "+(e.getMessages().size() > 0 ? e.getMessages().get(0).toString().toString() :""));

                    // Si la excepcion tiene causa componemos el mensaje con el mensaje y la descripcion de la causa separados por " - "
                    String causaExcepcion = e.getCause() !=null ? (e.getCause().getMessage() != null ? e.getCause().getMessage() + " - " + e.getCause().toString() : e.getCause().toString()) : "";
                    mensajeExcepcion = e.getMessages().size() > 0 ? e.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";

                    String trazaError = ExceptionUtils.getStackTrace(e);

                    Lan6ErrorBean errorBean = new Lan6ErrorBean (causaExcepcion,mensajeExcepcion,trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","FLEX_PLUG_DOK_SETDOC_TRAM","Error al dar de alta un documento de tramitaci\u00c3\u00b3n en Dokusi. LLamada Metodo SetDocumento()",e.gettipologia());

                    ErrorLan6ExcepcionBean errorLan6Bean  = new ErrorLan6ExcepcionBean(errorBean,e);

                    idError = GestionarErroresDokusi.grabarError( errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName()+".setDocumento()");
                    log.error("Error Registrado en BD correctamente. "+idError);
                }
                catch(Exception ex)
                {
                    log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+e.getMessage() , ex);
                    // When registration itself fails, idError keeps the value it had before this
                    // attempt.
                    throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
                }
                throw new AlmacenDocumentoTramitacionException(idError, mensajeExcepcion);
            } catch (AlmacenDocumentoTramitacionException ex) {
                log.error("Se ha producido un error dar de alta el  Documento de tramitacion en el Expediente "+docGestor.getNumeroExpediente() , ex);
                throw ex;
            } catch (Exception ex) {
                log.error("Se ha producido un error dar de alta el  Documento de tramitacion en el Expediente "+docGestor.getNumeroExpediente(), ex);
                // These two codes mark errors already registered in BD by the inner handlers
                // around guardarDocumento, so they are not registered a second time. The exception
                // still carries the idError set there. The strings must stay identical to the ones
                // thrown in those handlers.
                if ((ex.getMessage() != null && ex.getMessage().equals("FLEX_PLUG_DOK_SETDOC_TRAM"))||(ex.getMessage() != null && ex.getMessage().equals("FLEX_PLU_DOK_SETD_TRA_REL"))){
                    //es un error tipificado y almacenado no hago nada
                }
                else
                {
                    log.info("Excepcion General al  guardar documento en Dokusi - ", ex);
                    // Guardamos el mensaje para la excepcion
                    String mensajeExcepcion = "";
                     try{
                         log.info("Vamos a registrar el error en BD : "+ex.getMessage());

                         // Si la excepcion tiene causa componemos el mensaje con el mensaje y la descripcion de la causa separados por " - "
                         String causaExcepcion = ex.getCause() !=null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                         mensajeExcepcion = ex.getMessage();
                         
                         String trazaError = ExceptionUtils.getStackTrace(ex);

                         // The tipologia is fixed at 1 here because a general exception has no
                         // gettipologia of its own.
                         Lan6ErrorBean errorBean = new Lan6ErrorBean (causaExcepcion,mensajeExcepcion,trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","FLEX_PLUG_DOK_SETDOC_TRAM","Error al dar de alta un documento de tramitaci\u00c3\u00b3n en Dokusi. LLamada Metodo SetDocumento()",1);

                         ErrorLan6ExcepcionBean errorLan6Bean  = new ErrorLan6ExcepcionBean(errorBean,ex);

                         idError = GestionarErroresDokusi.grabarError( errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName()+".setDocumento()");
                         log.error("Error Registrado en BD correctamente. "+idError);
                    }catch(Exception ex1)
                     {
                         log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+ex.getMessage() , ex1);
                         throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                     } 
                }
                // Every exception leaving this catch is an AlmacenDocumentoTramitacionException,
                // whether or not it was registered here.
                throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
            }
            finally
            {
                try
                {

                    // adapt is null when getAdaptSQLBD failed, and then there is no connection to
                    // return.
                    if(adapt != null)
                        adapt.devolverConexion(con);
                }
                catch(Exception e)
                {
                    log.error("GetDocumentoPresentado - Error al cerrar la conexion BBDD", e);
                }
            }//finally
    }

}
