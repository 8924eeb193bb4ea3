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
import es.lanbide.lan6.adaptadoresPlatea.dokusi.beans.Lan6Firma;
import es.seltedor.agora.business.portafirmas.documentofirma.vo.DocumentoOtroFirmaVO;
import es.seltedor.agora.business.sge.CampoSuplementarioFicheroVO;
import es.seltedor.agora.business.sge.persistence.manual.DatosSuplementariosDAO;
import es.seltedor.common.exception.TechnicalException;
import es.seltedor.agora.business.sge.persistence.manual.DocumentosExpedienteDAO;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoFirma;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.dao.MeLanbideDokusiDAO;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;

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
                String nombreDoc = docGestor.getNombreDocumento();
                String tituloDoc = docGestor.getNombreDocumento();
                log.info("Antes de comprobar caracteres No permitidos : Nombre del Documento recibido de Flexia "+docGestor.getNombreDocumento());
               

                try{
                    // With a null or empty list, nombreDoc and tituloDoc keep the name sent by
                    // Flexia.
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
                    // This guess uses the sanitised nombreDoc, or the name as sent when no
                    // character list is configured.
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
                            log.info("Vamos a registrar el error en BD : "+(ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() :""));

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
                            boolean result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DCRE", con);
                            // A failed local save is only logged. The method still returns true
                            // because the document already exists in Dokusi.
                            if (!result)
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
                            log.info("Vamos a registrar el error en BD : "+(ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() :""));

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
                            boolean result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DT", con);
                            // As in the relation branch, a false result here does not change the
                            // returned true.
                            if (!result)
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
                    log.info("Vamos a registrar el error en BD : "+(e.getMessages().size() > 0 ? e.getMessages().get(0).toString() :""));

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

    /**
     * Returns the document content, or null when neither Dokusi nor the database returns it. Side
     * effect: when Dokusi is queried, the extension and MIME type of doc are overwritten to match
     * the format requested. Every failure that gets past the cast is reported as
     * AlmacenDocumentoTramitacionException carrying the registered error id, which is 0 if
     * registration did not happen or failed.
     */
    public byte[] getDocumento(Documento doc) throws AlmacenDocumentoTramitacionException {
        byte[] documentoReturn = null;
        // The cast is outside the try, so a Documento that is not a DocumentoGestor raises
        // ClassCastException unwrapped and no error is registered.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        // Starts as "" rather than null so that error registration has a value even if the failure
        // comes before the OID lookup.
        String oidDoc = "";
        // 0 means no error has been registered yet.
        int idError = 0;

        try {
            AdaptadorSQLBD adapt = null;
            try {
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento", ex);
                // Rethrown so the outer catches register the error and wrap it.
                throw ex; // re-lanzo el error para que termine el proceso.
            }
            if (docGestor.isDocRelacion()) {
                // Si el ejercicio = 0, paso lo extraigo del numero de relacion
                if ( docGestor.getEjercicio() == 0 && docGestor.getNumeroRelacion()!= null && !docGestor.getNumeroRelacion().isEmpty() )
                {
                    // The part before the first "/" is parsed as the year. For example "12/ABC/34"
                    // gives 12. A non-numeric prefix throws NumberFormatException, which the
                    // general catch registers and wraps.
                    String paramNumExp[] = docGestor.getNumeroRelacion().split("/");
                    String ejercicio = paramNumExp[0];
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));                    
                }
                // Relation documents are looked up with type "DCRE". Expediente documents use "DT"
                // (see the else branch below).
                oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DCRE", adapt);
                // A null or empty OID means the document is not in Dokusi, so its content is read
                // from the database instead.
                if (oidDoc != null && !oidDoc.equals("")) {
                    // El codigo de procedimiento de Platea se saca de la configuracion en properties
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);
                    if (idProc == null || idProc.equals("")) {
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        // Goes to the general catch and is registered under
                        // FLEX_PLUG_DOK_GETDOC_TRAM.
                        throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }
                    /**
                     * 1. Vamos por el oid recuperado a buscar el contenido del
                     * documento al GESTOR DOKUSI
                     */
                    log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    try {
                        Lan6Documento doclan6 = null;
                        // Calls coming from notifications always request the pdf format.
                        if (docGestor.isDesdeNotificacion()) {
                            /**
                             * Si la llamada viene a traves de NOTIFICACIONES si
                             * o si va a ser un PDF es el documento firmado
                             */
                            log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde Notificaciones");
                            Lan6Documento doclan6temp = new Lan6Documento();
                            doclan6temp.setIdDocumento(oidDoc);
                            doclan6temp.setFormat("pdf");
                            // Le pongo tambien la extension del documento por si la tuviera
                            // Asi siempre estará actualizada con el pdf, porque no quiero por ejemplo que se me quede en odt
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a pdf");
                            // The caller's object is changed before Dokusi is called, so the new
                            // extension and MIME type stay even if consultarDocumento fails or
                            // returns null.
                            doc.setExtension("pdf");
                            doc.setTipoMimeContenido("application/pdf");
                            doclan6 = servicios.consultarDocumento(doclan6temp);
                            log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension pdf");
                        } else {
                            // Si la llamada viene por TRAMITE, el formato se fuerza segun la extension:
                            // odt o pdf si la trae informada o se deduce del nombre; doc en el resto de casos.
                            log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde el TrÃ¡mite" );
                            
                            Lan6Documento doclan6temp = new Lan6Documento();
                            doclan6temp.setIdDocumento(oidDoc);

                            // && binds tighter than ||, so this is true when the declared
                            // extension is odt or the name suggests odt. It is checked before pdf,
                            // so a document declared "pdf" but whose name gives "odt" is fetched
                            // as odt.
                            if (docGestor.getExtension() != null && docGestor.getExtension().equalsIgnoreCase("odt") || MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("odt")) {
                                doclan6temp.setFormat("odt");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a odt");
                                doc.setExtension("odt");
                                doc.setTipoMimeContenido("application/vnd.oasis.opendocument.text");
                            } else if (docGestor.getExtension() != null && docGestor.getExtension().equalsIgnoreCase("pdf") || MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("pdf")) {
                                doclan6temp.setFormat("pdf");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a PDF es el documento firmado");
                                doc.setExtension("pdf");
                                doc.setTipoMimeContenido("application/pdf");
                            } else {
                                doclan6temp.setFormat("doc");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a doc");
                                doc.setExtension("doc");
                                doc.setTipoMimeContenido("application/msword");
                            }
                            doclan6 = servicios.consultarDocumento(doclan6temp);
                            log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension doc");
                        }
                        // A null result is not an error. The method just returns null.
                        if (doclan6 != null) {
                            documentoReturn = doclan6.getContenido();
                        } else {
                            log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                        }
                    } catch (Lan6Excepcion ex) {
                        log.error("Error al recuperar un documento de tramitacion de una relaciÃ³n desde Dokusi ", ex);
                        // Registro de errores en BD
                        try {
                            log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : ""));
                            // Gives "message - toString" of the cause, only toString if the cause
                            // has no message, and "" if there is no cause.
                            String causaExcepcion = ex.getCause() != null ? ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() : "";
                            String mensajeExcepcion = ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                            String trazaError = ex.getTrazaExcepcion();
                            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLU_DOK_GETD_TRA_REL", "Error al recuperar un documento de tramitaciÃ³n en Dokusi, para una relaciÃ³n de expedientes. LLamada Metodo getDocumento()", ex.gettipologia());
                            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                            // The id is kept in idError so the outer catch can pass it on in the
                            // exception.
                            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumento()");
                            log.error("Error Registrado en BD correctamente. " + idError);
                        } catch (Exception ex1) {
                            log.error(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                            // If registering fails, ex1 goes to the general catch. Its message
                            // will not match the codes checked there, so a second registration is
                            // attempted, this time as a general error.
                            throw ex1; // Registro el error inicial y devuelvo el error al registrar el error.
                        }
                        // This is a plain Exception, not a Lan6Excepcion, so it skips the outer
                        // Lan6Excepcion catch and lands in the general catch, which recognises it
                        // only by this exact message text.
                        throw new Exception("FLEX_PLU_DOK_GETD_TRA_REL");
                    }

                } else {
                    log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                    // Fallback for relation documents with no OID. A null result is logged and the
                    // method returns null.
                    byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoRelacionExpedientesBD(docGestor, adapt);
                    if (contenido == null) {
                        log.info("No se ha podido recueperar el Contenido del Documento de BD" + docGestor.getNumeroRelacion());
                    } else {
                        documentoReturn = contenido;
                    }
                }
            } else {
                // Si el ejercicio = 0, paso lo extraigo del numero de expediente
                if ( docGestor.getEjercicio() == 0 && docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty() )
                {
                    // The part before the first "/" is parsed as the year. For example "12/ABC/34"
                    // gives 12. A non-numeric prefix throws NumberFormatException, which the
                    // general catch registers and wraps.
                    String paramNumExp[] = docGestor.getNumeroExpediente().split("/");
                    String ejercicio = paramNumExp[0];
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));                   
                }
                oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DT", adapt);
                if (oidDoc != null && !oidDoc.equals("")) {
                    // El codigo de procedimiento de Platea se saca de la configuracion en properties
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);
                    if (idProc == null || idProc.equals("")) {
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }
                    /**
                     * 1. Vamos por el oid recuperado a buscar el contenido del
                     * documento al GESTOR DOKUSI
                     */
                    log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    try {
                        Lan6Documento doclan6 = null;
                        if (docGestor.isDesdeNotificacion()) {
                            /**
                             * Si la llamada viene a traves de NOTIFICACIONES si
                             * o si va a ser un PDF es el documento firmado
                             */
                            log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde Notificaciones" );
                            Lan6Documento doclan6temp = new Lan6Documento();
                            doclan6temp.setIdDocumento(oidDoc);
                            doclan6temp.setFormat("pdf");
                            // Le pongo tambien la extension del documento por si la tuviera
                            // Asi siempre estará actualizada con el pdf, porque no quiero por ejemplo que se me quede en odt
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a pdf");
                            // The caller's object is changed before Dokusi is called, so the new
                            // extension and MIME type stay even if consultarDocumento fails or
                            // returns null.
                            doc.setExtension("pdf");
                            doc.setTipoMimeContenido("application/pdf");
                            doclan6 = servicios.consultarDocumento(doclan6temp);
                            log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension pdf");
                        } else {
                            // Si la llamada viene por TRAMITE, el formato se fuerza segun la extension:
                            // odt o pdf si la trae informada o se deduce del nombre; doc en el resto de casos.
                            log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde el TrÃ¡mite" );
                            
                            Lan6Documento doclan6temp = new Lan6Documento();
                            doclan6temp.setIdDocumento(oidDoc);

                            // && binds tighter than ||, so this is true when the declared
                            // extension is odt or the name suggests odt. It is checked before pdf,
                            // so a document declared "pdf" but whose name gives "odt" is fetched
                            // as odt.
                            if (docGestor.getExtension() != null && docGestor.getExtension().equalsIgnoreCase("odt") || MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("odt")) {
                                doclan6temp.setFormat("odt");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a odt");
                                doc.setExtension("odt");
                                doc.setTipoMimeContenido("application/vnd.oasis.opendocument.text");
                            } else if (docGestor.getExtension() != null && docGestor.getExtension().equalsIgnoreCase("pdf") || MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("pdf")) {
                                doclan6temp.setFormat("pdf");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a PDF es el documento firmado");
                                doc.setExtension("pdf");
                                doc.setTipoMimeContenido("application/pdf");
                            } else {
                                doclan6temp.setFormat("doc");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a doc");
                                doc.setExtension("doc");
                                doc.setTipoMimeContenido("application/msword");
                            }
                            doclan6 = servicios.consultarDocumento(doclan6temp);
                            log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension doc");
                        }
                        if (doclan6 != null) {
                            documentoReturn = doclan6.getContenido();
                        } else {
                            log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                        }
                    } catch (Lan6Excepcion ex) {
                        log.error("Error al recuperar un documento de tramitacion desde Dokusi ", ex);
                        // Registro de errores en BD
                        try {
                            log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : ""));
                            String causaExcepcion = ex.getCause() != null ? ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() : "";
                            String mensajeExcepcion = ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                            String trazaError = ex.getTrazaExcepcion();
                            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_GETDOC_TRAM", "Error al recuperar un documento de tramitaciÃ³n en Dokusi. LLamada Metodo getDocumento()", ex.gettipologia());
                            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumento()");
                            log.error("Error Registrado en BD correctamente. " + idError);
                        } catch (Exception ex1) {
                            log.error(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                            throw ex1; // Registro el error inicial y devuelvo el error al registrar el error.
                        }
                        throw new Exception("FLEX_PLUG_DOK_GETDOC_TRAM");
                    }
                } else {
                    log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                    // Fallback for expediente documents with no OID. A null result is logged and
                    // the method returns null.
                    byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoTramitacionBD(docGestor, adapt);
                    if (contenido == null) {
                        log.info("No se ha podido recueperar el Contenido del Documento de BD" + docGestor.getNumeroExpediente());
                    } else {
                        documentoReturn = contenido;
                    }
                }
            }
            
        } catch (Lan6Excepcion ex) {
            log.info(" Error de tipo Lan6Excepcion al consultar documento de tramitacion en Dokusi - getDocumento : " + ex.getMessage());
            // Registro de errores en BD
                try {
                    log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : ""));
                    String causaExcepcion = ex.getCause() != null ? ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() : "";
                    String mensajeExcepcion = ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                    String trazaError = ex.getTrazaExcepcion();
                    Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_GETDOC_TRAM", "Error al recuperar un documento de tramitaciÃ³n en Dokusi. LLamada Metodo getDocumento()", ex.gettipologia());
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumento()");
                    log.error("Error Registrado en BD correctamente. " + idError);
                } catch (Exception ex1) {
                    log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                    // Here idError may still be 0 because registration did not complete.
                    throw new  AlmacenDocumentoTramitacionException(idError, ex1.getMessage()); // Registro el error inicial y devuelvo el error al registrar el error.
                }

            throw new  AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        } catch (Exception ex) {
            log.error("Se ha producido una exception al recuperar un Documento de tramitacion en el Expediente "+ docGestor.getNumeroExpediente(), ex);
            // Keep these two literals in step with the messages thrown by the inner catches. A match
            // means the inner catch has already registered the error, so it is rethrown with the
            // same idError and is not registered a second time. Any other message counts as a
            // general error and is registered below.
            if ( (ex.getMessage() != null && ex.getMessage().equals("FLEX_PLUG_DOK_GETDOC_TRAM")) ||
                 (ex.getMessage() != null && ex.getMessage().equals("FLEX_PLU_DOK_GETD_TRA_REL")) )
            {
                // El error ya esta registrado: se relanza con el mismo mensaje de error
                throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
            } else {
                log.info("Excepcion General al  consultar documento de tramitacion en Dokusi - ", ex);
                String mensajeExcepcion ="";
                // Registro de errores en BD
                try {
                    log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                    String causaExcepcion = ex.getCause() != null ? ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() : "";
                    mensajeExcepcion =  ex.getMessage();
                    String trazaError = ExceptionUtils.getStackTrace(ex);
                    // A general exception carries no tipologia, so 1 is used.
                    Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_GETDOC_TRAM", "Error al recuperar un documento de tramitaciÃ³n en Dokusi. LLamada Metodo getDocumento()", 1); // tipo 1 de mi Servicio
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".setDocumento()");
                    log.error("Error Registrado en BD correctamente. " + idError);
                } catch (Exception ex1) {
                    log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                    throw new  AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                }
                throw new  AlmacenDocumentoTramitacionException(idError, ex.getMessage());
            }

        }

        // Null when the document was not found, in Dokusi or in the database.
        return documentoReturn;
    }

    /**
     * Deletes a tramitación document of a relación (type "DCRE") or of an expediente (type "DT").
     * Returns true only when the database deletion succeeds and, if the document had an OID, its
     * OID relation is also removed. Order per branch: Dokusi first, then the document row, then
     * the OID relation, so a Dokusi failure leaves the database untouched.
     */
    @Override
    public boolean eliminarDocumento(Documento doc) throws AlmacenDocumentoTramitacionException {

        boolean result = false;
        // The cast sits outside the try, so a Documento that is not a DocumentoGestor escapes as
        // ClassCastException without being registered.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        // Stays 0 until a registration succeeds; exceptions thrown before that carry 0.
        int idError = 0;

        try {
            AdaptadorSQLBD adapt = null;
            try {
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                // Rethrown so the general catch registers it; nothing else runs without an
                // adapter.
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - eliminarDocumento", ex);
                throw ex;
            }

            if (docGestor.isDocRelacion()) { // ELIMINAR DOCUMENTO DE TRAMITACIÓN DE UNA RELACIÓN DE EXPEDIENTES
                // Only fills ejercicio when it is 0, taking the text before the first "/" of the
                // relación number, e.g. "15/X/7" gives 15. A non-numeric first part throws
                // NumberFormatException, which the general catch registers.
                if (docGestor.getEjercicio() == 0 && docGestor.getNumeroRelacion() != null && !docGestor.getNumeroRelacion().isEmpty()) {
                    String[] paramNumExp = docGestor.getNumeroRelacion().split("/");
                    String ejercicio = paramNumExp[0];
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                //Recuperar oid_documento almacenado previamente al guardado del doc
                oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DCRE",adapt);

                // An empty or null OID means the document was never stored in Dokusi, so only the
                // database row is deleted (else branch).
                if (oidDoc != null && !oidDoc.equals("")) {

                    // The Platea procedure code comes from the expediente number even in the
                    // relación branch.
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);

                    // A missing code aborts before any deletion; the general catch registers it.
                    if (idProc == null || idProc.equals("")) {
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }

                    log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);

                    try {
                        String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                        log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);
                    } catch (Lan6Excepcion ex) {
                        log.info("Ha habido un error el eliminar el documento de tramitacion en una relacion de expedientes desde DOKUSI " + oidDoc + " relacion : " + docGestor.getNumeroRelacion(), ex);
                        try {
                            // A failure while registering rethrows ex1, which is not a marker
                            // message, so the general catch registers it again as a generic error.
                            log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : ""));
                            
                            String causaExcepcion = (ex.getCause() != null ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                            String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                            String trazaError = ex.getTrazaExcepcion();
                            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLU_DOK_DELD_TRA_REL", "Error al eliminar un documento de tramitaciÃ³n en Dokusi, para una relaciÃ³n de expedientes. LLamada Metodo eliminarDocumento()", ex.gettipologia());
                            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumento()");
                            log.error("Error Registrado en BD correctamente. " + idError);
                        } catch (Exception ex1) {
                            log.info(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                            throw ex1;
                        }

                        // Error ya registrado: el catch general no lo vuelve a registrar
                        throw new Exception("FLEX_PLU_DOK_DELD_TRA_REL");
                    }
                    //Eliminar de la base de datos de relacion de OID's
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DCRE",adapt);
                    // The OID relation is removed only after the document row is gone; if the row
                    // delete fails both remain and result stays false.
                    if (result_borrarSoloBD) {
                        result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DCRE",adapt);
                    } else {
                        log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroRelacion());

                    }

                } else {
                    log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD");

                    //Eliminar de la base de datos de relacion de OID's
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DCRE",adapt);
                    if (!result_borrarSoloBD) {
                        log.info("No se ha podido Eliminar el documento tramitacion de una relacion de expedientes de BD " + docGestor.getNumeroRelacion());
                    } else {
                        // No OID relation exists here, so the row deletion alone decides the
                        // result.
                        result = result_borrarSoloBD;
                    }
                }

            } else {
                //EXPEDIENTE
                if (docGestor.getEjercicio() == 0 && docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                    String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                    String ejercicio = paramNumExp[0];
                    // Same derivation as for the relación, from the expediente number, e.g.
                    // "15/X/7" gives 15.
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }

                //Recuperar oid_documento almacenado previamente al guardado del doc
                oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DT",adapt);

                // An empty or null OID means the document is only in the database; the else branch
                // deletes just the row.
                if (oidDoc != null && !oidDoc.equals("")) {
                    //USAR ADAPTADORES PLATEA
                    
                    //Utilidad para recuperar codigo procedimiento de Platea, a partir del numExpediente
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false,adapt);

                    // A missing code aborts before any deletion; the general catch registers it.
                    if (idProc == null || idProc.equals("")) {
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }

                    log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);

                    try {
                        String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                        log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);
                    } catch (Lan6Excepcion ex) {
                        log.error("Ha habido un error el eliminar el documento de tramitacion en una relacion de expedientes desde DOKUSI " + oidDoc + " Expediente : " + docGestor.getNumeroExpediente(), ex);
                        // A failure while registering rethrows ex1; the general catch then
                        // registers it as a generic error.
                        try {
                            log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : ""));
                            String causaExcepcion = (ex.getCause() != null ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                            String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                            String trazaError = ex.getTrazaExcepcion();
                            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_TRAM", "Error al eliminar un documento de tramitaciÃ³n en Dokusi. LLamada Metodo eliminarDocumento()", ex.gettipologia());
                            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumento()");
                            log.error("Error Registrado en BD correctamente. " + idError);
                        } catch (Exception ex1) {
                            log.info(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                            throw ex1;
                        }

                        // Error ya registrado: el catch general no lo vuelve a registrar
                        throw new Exception("FLEX_PLUG_DOK_DELDOC_TRAM");
                    }
                    //Eliminar de la base de datos de relacion de OID's
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DT",adapt);
                    // The OID relation is removed only after the document row is gone; otherwise
                    // both remain and result stays false.
                    if (result_borrarSoloBD) {
                        result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DT",adapt);
                    } else {
                        log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente());

                    }
                } else {
                    log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD");
                    //Eliminar de la base de datos de relacion de OID's
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DT",adapt);
                    if (!result_borrarSoloBD) {
                        log.info("No se ha podido Eliminar el documento Tramitacion de BD "+ docGestor.getNumeroExpediente());
                    } else {
                        // No OID relation exists here, so the row deletion alone decides the
                        // result.
                        result = result_borrarSoloBD;
                    }
                }

            }
        } catch (Lan6Excepcion ex) {
            log.info(" Error de tipo Lan6Excepcion al eliminar documento de tramitacion en Dokusi - eliminarDocumento : "+ ex.getMessage());
            try {
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : ""));
                String causaExcepcion = (ex.getCause() != null ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_TRAM", "Error al eliminar un documento de tramitaciÃ³n en Dokusi. LLamada Metodo eliminarDocumento()", ex.gettipologia());
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".elimnarDocumento()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // When registration itself fails, the thrown exception carries the registration
                // failure's message, not the Dokusi error.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            // The message is the Lan6 trace, and idError is the id just registered.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        } catch (Exception ex) {
            log.info("Ha habido un error en la llamada al Dokusi para Eliminar un Documento - DOKUSI: " + oidDoc, ex);
            // These marker messages mean the inner handlers already registered the error;
            // rethrowing with their idError avoids a second record. They must match the strings
            // thrown in the inner handlers exactly.
            if ((ex.getMessage() != null) && (ex.getMessage().equals("FLEX_PLUG_DOK_DELDOC_TRAM") || ex.getMessage().equals("FLEX_PLU_DOK_DELD_TRA_REL"))) {
                throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
            }

            log.info("Excepcion General al  consultar documento de tramitacion en Dokusi - ", ex);

            // Kept outside the inner try so the final exception can carry the original message
            // once registration succeeds.
            String mensajeExcepcion = "";
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = (ex.getCause() != null ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                // Errors that do not come from Lan6 have no tipología of their own, so a fixed 1
                // is used.
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_TRAM", "Error al eliminar un documento de tramitaciÃ³n en Dokusi. LLamada Metodo eliminarDocumento()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumento()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // On registration failure idError still holds its earlier value, usually 0.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, mensajeExcepcion);
        }
        // False whenever the database deletion did not succeed; failures never reach here, they
        // always end in an exception.
        return result;

    }

    /**
     * Returns true or throws. Every failure caught below is first recorded through
     * GestionarErroresDokusi and then rethrown as AlmacenDocumentoTramitacionException, carrying
     * the recorded error id when recording succeeds.
     */
    @Override
    public boolean setFirmaDocumento(Documento doc) 
            throws AlmacenDocumentoTramitacionException {
        
        boolean firmaDoc = true;
        // The cast sits outside the try, so a Documento that is not a DocumentoGestor fails with
        // ClassCastException and is never recorded in the error table.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        // Stays 0 unless the error is recorded successfully.
        int idError = 0;
        try {
            AdaptadorSQLBD adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);
            // A missing procedure code raises a plain Exception, which the last catch records and
            // rethrows with this message.
            if (idProcedimiento == null || idProcedimiento.equals("")) {
                log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
            }
            log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
            new Lan6DokusiServicios(idProcedimiento);
            Lan6Documento lan6Documento = new Lan6Documento();

            lan6Documento.setTipoDocumental("ejgv_d_archivo");
            lan6Documento.setOrigen("ADMINISTRACION");
            String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
            String nombreDoc = docGestor.getNombreDocumento();
            String tituloDoc = docGestor.getNombreDocumento();
            try {
                // With no disallowed-character list configured, both name and title keep the
                // document name as sent. Both values are derived from the same document name.
                if (listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0) {
                    nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(),
                            listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                    tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(),
                            listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                }
            } catch (Exception ex) {
                log.error("Error en al Comprobar Caracteres No permitidos en el el Nombre del Fichero a Subir a DOKUSI", ex);
                throw ex;
            }
            lan6Documento.setTitulo(tituloDoc);
            lan6Documento.setNombre(nombreDoc);

            //LE ENVIAMOS LA EXTENSIÓN AL ADAPTADOR DE PLATEA DOKUSI
            if (".jpg".equals(docGestor.getExtension())) {
                docGestor.setExtension("jpg");
            }
            // Only ".jpg" with a leading dot is rewritten; other values pass through unless they
            // are "shtml", "xsig" or "dat".
            if ("shtml".equals(docGestor.getExtension())) {
                docGestor.setExtension("html");
            }
            if ("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension())) {
                docGestor.setExtension("xml");
            }
            // The guessed extension uses the sanitised name, or the name as sent when no
            // disallowed-character list is configured.
            if (docGestor.getExtension() == null || docGestor.getExtension().equals("")) {
                docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
            }
            lan6Documento.setFormat(docGestor.getExtension());
            lan6Documento.setContenido(docGestor.getFichero());

            List<Lan6Firma> firmas = new ArrayList<Lan6Firma>();
            Lan6Firma firma = new Lan6Firma();
            //TODO Como se hace para los valores de formato y tipo de firmas???
            firma.setEmplazamiento("detached");
            firma.setFormato("ES-T");
            firma.setTipo("xades");
            String FIRMA = "";
            String params[] = docGestor.getParams();
            // params must be non-null. A null array raises NullPointerException, which the general
            // catch records. FIRMA stays empty when no entry matches the configured name.
            for (int i = 0; i < params.length; i++) {
                if (params[i].equals(melanbideDokusiConfig.getString("NOMBRE_PARAM_FIRMA"))) {
                    FIRMA = params[i];
                    break;
                }
            }
            firma.setSign(FIRMA);
            firmas.add(firma);
            
            return firmaDoc;
            
        } catch (Lan6Excepcion ex) {
            log.info(" Error al hacer setFirmaDocumento - Dokusi - ", ex);
            try {
                // The size check keeps an exception with an empty message list from failing while
                // it is being logged.
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : ""));
                // The cause is rendered as "message - toString()" when it has a message, as
                // toString() alone when it doesn't, and as an empty string when there is no cause.
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";

                String mensajeExcepcion = (ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                // The error type comes from the exception itself, while the other two handlers
                // always pass 1.
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETFIRMADOC", "Error al anadir firma a un documento en Dokusi. LLamada Metodo anadirFirmaDocumento()", ex.gettipologia());
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                // If recording itself fails, idError keeps its previous value (0 here), and the
                // thrown exception carries the recording failure's message instead of the original
                // one.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, "", "", this.getClass().getName() + ".setFirmaDocumento()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            // The original trace, not its message, becomes the text of the thrown exception.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        } catch (AlmacenDocumentoTramitacionException ex) {
            log.info("AlmacenDocumentoTramitacionException anadir firma a documento en Dokusi - ", ex);

            String mensajeExcepcion = "";
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";

                mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETFIRMADOC", "Error al anadir firma a un documento en Dokusi. LLamada Metodo anadirFirmaDocumento()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, "", "", this.getClass().getName() + ".setDocumento()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw ex;

        } catch (Exception ex) {
            log.info("Excepcion General al  anadir firma a documento en Dokusi - ", ex);
            String mensajeExcepcion = "";
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETFIRMADOC", "Error al anadir firma a un documento en Dokusi. LLamada Metodo anadirFirmaDocumento()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, "", "", this.getClass().getName() + ".setDocumento()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
        
    }
    
    @Override
    public boolean isPluginGestor() {
        log.info("LLamada a Funcion isPluginGestor - Devolvera Siempre True - Trabajamos con el Gestor DOKUSI");
        return true;
    }

	/**
	 * Uploads an external document to Dokusi and records the link between the Flexia document and
	 * the returned OID. Returns true only when Dokusi returns a non-empty id, and false otherwise
	 * without throwing. Any other failure is recorded through GestionarErroresDokusi and surfaces
	 * as AlmacenDocumentoTramitacionException carrying the recorded error id.
	 */
	public boolean setDocumentoExterno(Documento doc) throws AlmacenDocumentoTramitacionException {

		boolean resultado = false;
		String idDocumento = "";
		 DocumentoGestor docGestor = (DocumentoGestor) doc;
		 int idError = 0;
		try{

			// Completamos ejercicio y procedimiento a partir del numero de expediente
			if(docGestor.getNumeroExpediente()!= null && !docGestor.getNumeroExpediente().isEmpty()){
				// The expedient number is expected as "exercise/procedure/...". For "7/ABC/12",
				// exercise is 7 and procedure is "ABC". Fewer than two parts, or a non-numeric
				// first part, throws and ends in the generic handler.
				String [] paramNumExp = docGestor.getNumeroExpediente().split("/");


				String ejercicio = paramNumExp[0];
				String codProcedimiento = paramNumExp[1];

				// Zero and null/empty mean unset; values already set by the caller are kept.
				if(docGestor.getEjercicio() == 0 ) {
					docGestor.setEjercicio(Integer.valueOf(ejercicio));
				}
				if(docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")) {
					docGestor.setCodProcedimiento(codProcedimiento);
				}
			}
			AdaptadorSQLBD adapt = null;
			try {
				// The adapter takes the municipality code as a String.
				// getListaCaracteresNoPermitidos below takes it unconverted.
				adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
			}catch(Exception ex) {
				log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - setDocumento",ex);
				throw ex;
			}

			String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),false,adapt);
			// REINT, or a procedure with no Platea code, never reaches Dokusi. REINT goes to the
			// database store and its result is returned as is, without writing the OID relation.
			// Any other unmapped procedure fails. The inner REINT check reads
			// docGestor's own code, not idProcedimiento.
			if(idProcedimiento == null || idProcedimiento.isEmpty() || "REINT".equalsIgnoreCase(idProcedimiento)) {
				if("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento())){
					return almacenDocumentoDokusiImplBBDD.setDocumentoExternoBBDD(docGestor);
				}else{
					log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : "+ docGestor.getCodProcedimiento());
					throw new Exception ("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento() );
				}
			}
			log.info("Instanciamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
			Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);

			Lan6Documento  lan6Documento = new Lan6Documento();
			// Datos fijos
			lan6Documento.setTipoDocumental("ejgv_d_archivo");
			lan6Documento.setOrigen("CIUDADANIA");

			String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
			String nombreDoc = docGestor.getNombreDocumento();
			String tituloDoc = docGestor.getNombreDocumento();
			try {
				// With a null or empty list, nombreDoc and tituloDoc both keep getNombreDocumento.
				if(listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0){
					nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
					tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
				}
			}catch(Exception ex) {
				log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI",ex);
				throw ex;
			}


			lan6Documento.setTitulo(tituloDoc);
			lan6Documento.setNombre(nombreDoc);

			// Normalizamos las extensiones a valores aceptados por Dokusi
			if(".jpg".equals(docGestor.getExtension())){
				docGestor.setExtension("jpg");
			}

			if("shtml".equals(docGestor.getExtension())){
				docGestor.setExtension("html");
			}
			if("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension()) ){
				docGestor.setExtension("xml");
			}

			// This must run after the name is sanitised, because the guess is made from nombreDoc,
			// not the raw name.
			if(docGestor.getExtension() == null || docGestor.getExtension().isEmpty() ) {
				docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
			}

			lan6Documento.setFormat(docGestor.getExtension());
			// "DE" is the same type key used to write the relation below and to look it up in
			// getDocumentoExterno; the three must agree.
			String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DE");
			lan6Documento.setNaturaleza(metadatoNaturaleza);

			log.info("lan6Documento.setTitulo: "+tituloDoc+
					" lan6Documento.setNombre: "+nombreDoc+
					" lan6Documento.setFormat: "+docGestor.getExtension()+
					" lan6Documento.setNaturaleza: "+metadatoNaturaleza);

			try {
				lan6Documento.setContenido(docGestor.getFichero());
			}catch(Exception ex) {
				log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi" ,ex);
				throw ex;
			}

			try {
				 idDocumento = servicios.guardarDocumento(lan6Documento);
	   		}catch (Lan6Excepcion ex) {
	   		 	 log.error("Error Lan6Excepcion  al guardarDocumento externo en Dokusi", ex);

	   		 	// Registramos el error en BD
				try {
					log.info("Vamos a registrar el error en BD : "  + (ex.getMessages().size()>0 ?   ex.getMessages().get(0).toString():""));

					String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " +ex.getCause().toString() : ex.getCause().toString()):"");
					String mensajeExcepcion = ( ex.getMessages().size() > 0 ?  ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
					String trazaError = ex.getTrazaExcepcion();

					Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_EXT", "Error al dar de alta un documento externo de DOKUSI. LLamada Metodo setDocumentoExterno()", ex.gettipologia());
					ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
					// idDocumento is still "" here because guardarDocumento threw before assigning
					// it.
					idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoExterno()");
					log.error("Error Registrado en BD correctamente. " + idError);
				}catch (Exception ex1) {
					log.info(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
					// If recording fails, that failure propagates instead of the marker. The
					// generic handler then records it as a general error.
					throw ex1;
				}
				// El error ya esta registrado; se marca con este mensaje para no registrarlo de nuevo
	   		 	throw new Exception("FLEX_PLUG_DOK_SETDOC_EXT");
	   		}

			// A null or empty id leaves resultado false and only logs; nothing is recorded as an
			// error.
			if(idDocumento!= null && !idDocumento.isEmpty()){
				log.info("Documento Guardado Correctamente en Dokusi OID- Id_DocumentoGuardado : " + idDocumento );
				resultado = true; // Dokusi ha devuelto el id del documento guardado
				// Guardamos la relacion entre los datos del documento en Flexia y el OID de Dokusi
				try {
					// A false result is only logged and resultado stays true. An exception here
					// goes to the generic handler even though the document is already stored in
					// Dokusi.
					boolean result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor,idDocumento,"DE",adapt);
					if(!result)
						log.info("Se ha presentado un error a intentar guardar los datos de clave primaria en flexia y relacion con oid del documento subido a dokusi");
				}catch(Exception ex) {
					log.error("Error al guardar el OID  y clave del doc en flexia en BD  *** ",ex);
					throw ex;
				}

			}else{
				log.info("No se ha podido realizar la operaciÃ³n Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
			}

		}catch (Lan6Excepcion ex) {

			// This handler is reached by Lan6Excepcion thrown outside the guardarDocumento block,
			// since that block converts its own into the marker exception.
			log.info(" Error Lan6Excepcion al hacer setDocumentoExterno - Dokusi - ",ex);

			try {
				log.info("Vamos a registrar el error en BD : "  + (ex.getMessages().size()>0 ?   ex.getMessages().get(0).toString():""));

				String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " +ex.getCause().toString() : ex.getCause().toString()):"");
				String mensajeExcepcion = ( ex.getMessages().size() > 0 ?  ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
				String trazaError = ex.getTrazaExcepcion();

				Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_EXT", "Error al dar de alta un documento externo de DOKUSI. LLamada Metodo setDocumentoExterno()", ex.gettipologia());
				ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
				idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoExterno()");
				log.error("Error Registrado en BD correctamente. " + idError);
			}catch (Exception ex1) {
				log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
				// The thrown exception carries the recording failure's message, and idError still
				// holds its previous value, 0 unless already set.
				throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
			}
			throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());


		} catch (Exception ex) {
			log.info("Ha habido una Exception  en la llamada al Dokusi para Dar de alta un Documento Externo - DOKUSI: " + idDocumento,ex);
			// The marker message means the inner guardarDocumento handler already recorded the
			// error, so it is rethrown without a second grabarError call. The marker text must
			// match the one thrown there.
			if(ex.getMessage() != null && ex.getMessage().equals("FLEX_PLUG_DOK_SETDOC_EXT")){
				throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
			}else{
				log.info("Excepcion General al  consultar documento de Externo en Dokusi - ",ex);
				String mensajeExcepcion = "";
				try {
					log.info("Vamos a registrar el error en BD : "  + (ex.getMessage()));

					String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " +ex.getCause().toString() : ex.getCause().toString()):"");
					mensajeExcepcion = ( ex.getMessage());
					String trazaError = ExceptionUtils.getStackTrace(ex);

					Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
					ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
					idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoExterno()");
					log.error("Error Registrado en BD correctamente. " + idError);
				}catch (Exception ex1) {
					log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
					throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
				}

				// Volvemos a lanzar la nueva Exception
				throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
			}



		}

		return resultado;
	}

	/**
	 * Loads the content of an external document into docGestor and returns that same object. When
	 * a Flexia–OID relation exists the content comes from Dokusi; otherwise it comes from the
	 * database. If neither yields content, fichero is left unchanged and no error is raised.
	 */
	public Documento getDocumentoExterno(Documento doc) throws AlmacenDocumentoTramitacionException {

		DocumentoGestor docGestor = (DocumentoGestor) doc;
		String oidDoc = "";
		int idError = 0;
		try{

			AdaptadorSQLBD adapt = null;
			try {
				// Unlike setDocumentoExterno, the adapter is obtained before the expedient number
				// is parsed, so a parse failure happens with the adapter already open.
				adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
			}catch(Exception ex) {
				log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento",ex);
				throw ex;
			}

			if(docGestor.getNumeroExpediente()!= null && !docGestor.getNumeroExpediente().isEmpty()){
				String [] paramNumExp = docGestor.getNumeroExpediente().split("/");

				String ejercicio = paramNumExp[0];
				String codProcedimiento = paramNumExp[1];

				if(docGestor.getEjercicio() == 0 ) {
					docGestor.setEjercicio(Integer.valueOf(ejercicio));
				}
				if(docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")) {
					docGestor.setCodProcedimiento(codProcedimiento);
				}

			}

			// Verificar si existe el OID en la tabla relacion
			oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,"DE",adapt);
			// An existing OID requires a Platea procedure code. Here REINT gets no special
			// handling.
			if(oidDoc != null && !oidDoc.isEmpty()){
				String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);
				if(idProc == null || idProc.equals("")){
					log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : "+ docGestor.getCodProcedimiento());
					throw new Exception ("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento() );
				}else{
					log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios("+idProc+");");
					Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
					// si tenemos el oid recuperamos el documento de dokusi
					try{
						Lan6Documento doclan6 = servicios.consultarDocumento(oidDoc);
						// A null document from Dokusi is only logged; the caller receives
						// docGestor with its previous content.
						if(doclan6 != null){
							docGestor.setFichero(doclan6.getContenido());
						}else{
							log.info("Lan6Documento doclan6 = servicios.consultarDocumento("+oidDoc+") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
						}
					}catch(Lan6Excepcion ex){
						log.info("Ha habido un error en al recuperar el documento externo desde DOKUSI : ",ex );
						throw ex;
					}
				}
			}else{
				// si NO tenemos el oid para el documento no lo tenemos realmente grabado en dokusi cogemos el contendio de BD
				log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
				byte []  contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoExternoBD(docGestor, adapt);
				if(contenido == null){
					log.info("No se ha podido recueperar el Contenido del Documento de BD" + docGestor.getNumeroExpediente());
				}else{
					docGestor.setFichero(contenido);
				}
			}

		}catch (Lan6Excepcion ex) {
			log.info("Lan6Excepcion  al  consultar documento externo en Dokusi - ", ex);
			try {
				log.info("Vamos a registrar el error en BD : "  + (ex.getMessages().size()>0 ?   ex.getMessages().get(0).toString():""));

				String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " +ex.getCause().toString() : ex.getCause().toString()):"");
				String mensajeExcepcion = ( ex.getMessages().size() > 0 ?  ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
				String trazaError = ex.getTrazaExcepcion();

				Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_GETDOC_EXT", "Error al consultar documento externo de DOKUSI. LLamada Metodo getDocumentoExterno()", 1);
				ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
				idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoExterno()");
				log.error("Error Registrado en BD correctamente. " + idError);
			}catch (Exception ex1) {
				log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
				throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
			}

			// The message here is the full stack trace, whereas setDocumentoExterno passes
			// getTrazaExcepcion().
			throw new AlmacenDocumentoTramitacionException(idError,ExceptionUtils.getStackTrace(ex));

		} catch (Exception ex) {
			log.info("Exception en la llamada a Dokusi para Recuperar un Documento Externo - DOKUSI: " + oidDoc,ex);
			try {
				log.info("Vamos a registrar el error en BD : "  + (ex.getMessage()));

				String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " +ex.getCause().toString() : ex.getCause().toString()):"");
				String mensajeExcepcion = ( ex.getMessage());
				String trazaError = ExceptionUtils.getStackTrace(ex);

				Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
				ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
				idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoExterno()");
				log.error("Error Registrado en BD correctamente. " + idError);
			}catch (Exception ex1) {
				log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
				throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
			}

			// Volvemos a lanzar la nueva Exception
			throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());

		}

		return docGestor;

	}

    /**
     * Deletes a document. It is removed from Dokusi first, then from the database, then its OID
     * link. If the Dokusi call throws, the database is left untouched. Returns true only when
     * every step that applies has succeeded.
     */
    @Override
    public boolean eliminarDocumentoExterno(Documento doc) throws AlmacenDocumentoTramitacionException
    {
        boolean result = false;
        DocumentoGestor docGestor = (DocumentoGestor)doc;
        String oidDoc = "";
        int idError = 0;
        try
        {
            AdaptadorSQLBD adapt = null;
            try
            {
                // This rethrow is caught by the outer catch(Exception) below, so a failure here is
                // also recorded as a generic plugin error.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } 
            catch(Exception ex)
            {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - eliminarDocumentoExterno", ex);
                throw ex;
            }
            // The file number must have at least two "/"-separated parts, and the first must be an
            // integer. For example, "12/PROC/7" gives ejercicio 12 and codProcedimiento "PROC".
            // Fewer parts, or a non-numeric first part, throws and ends in the generic error path.
            // Values already set on the document are kept.
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()){
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");                
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                if (docGestor.getEjercicio() == 0){
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                if(docGestor.getCodProcedimiento()==null || docGestor.getCodProcedimiento().equals(""))
                    docGestor.setCodProcedimiento(codProcedimiento);
            }
            // Comprobamos si el id de doc ya esta en BBDD            
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DE",adapt);                
            // A non-empty OID means the document was uploaded to Dokusi. An empty or null OID
            // means it only exists in the database, so only the database row is deleted.
            if(oidDoc != null && !oidDoc.isEmpty())
            {
                // The Platea procedure code is needed to build the Dokusi service. Without it
                // nothing is deleted, in Dokusi or in the database.
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);                
                if (idProc == null || idProc.equals("")){
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
                
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                try
                {
                    // Borramos el documento en el gestor dokusi
                    String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                    log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);                   
                }
                catch(Lan6Excepcion ex)
                {
                    log.info("Ha habido un error el eliminar el documento externo de DOKUSI " + oidDoc + " Expediente : " + docGestor.getNumeroExpediente(), ex);
                    throw ex;
                }
                // Borramos el documento en nuestra base de Datos.
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DE",adapt);                                                    
                // The OID link is removed only after the row is gone. If the row delete fails, the
                // link stays and result stays false, even though the file is already gone from
                // Dokusi.
                if (result_borrarSoloBD){
                    // Hay que eliminar la relacion del documento con su OID de Dokusi
                     result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor,"DE",adapt);
                }
                else{
                    log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente());
                }                                                
            }
            else
            {
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD"); 
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DE",adapt);
                if (!result_borrarSoloBD){
                    log.info("No se ha podido Eliminar el documento externo de BD " + docGestor.getNumeroExpediente()); 
                }
                else{
                    result = result_borrarSoloBD;
                }
            }            
            
            return result;
        }
        catch(Lan6Excepcion ex)
        {
            log.info("Lan6Excepcion  al  eliminarDocumentoExterno en Dokusi - ", ex);
            try
            {
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0 ) ? ex.getMessages().get(0).toString(): ""));
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() ) : "";
                String mensajeExcepcion = (ex.getMessages().size() > 0 ) ? ex.getMessages().get(0).toString(): "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                                "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_EXT", "Error al eliminar un documento externo de DOKUSI. LLamada Metodo eliminarDocumentoExterno()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean , ex);
                // idError stays 0 if recording fails. The exception thrown then carries the
                // recording failure's message, and the original error appears only in the log.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoExterno()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex2)
            {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex2);
                throw new AlmacenDocumentoTramitacionException (idError, ex2.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException (idError, ExceptionUtils.getStackTrace(ex));
        }
        catch(Exception ex)
        {
            log.info("Exception en la llamada a Dokusi para Eliminar un Documento Externo - DOKUSI: " + oidDoc, ex);
            try
            {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() ) : "";
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                                "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean , ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoExterno()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex2)
            {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex2);
                throw new AlmacenDocumentoTramitacionException (idError, ex2.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException (idError, ex.getMessage());
        }
    }

    /**
     * Stores a submitted document. REINT procedures go to the database only. An existing document
     * is updated in place. Otherwise the file is uploaded to Dokusi and the returned OID is
     * stored.
     */
    @Override
    public boolean setDocumentoPresentado(Documento doc) throws AlmacenDocumentoTramitacionException
    {
        boolean resultado = false;
        // Stays empty unless the upload returns an OID, so errors raised before the upload are
        // recorded without an OID.
        String idDocumento = "";
        DocumentoGestor docGestor = (DocumentoGestor)doc;
        int idError = 0;
        
        
        try
        {
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()){
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");                
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                if (docGestor.getEjercicio() == 0){
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                if(docGestor.getCodProcedimiento()==null || docGestor.getCodProcedimiento().equals(""))
                    docGestor.setCodProcedimiento(codProcedimiento);
            }

            AdaptadorSQLBD adapt = null;
            try
            {
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } 
            catch(Exception ex)
            {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - setDocumento", ex);
                throw ex;
            }

            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);        
            // Only REINT is allowed to bypass Dokusi. If the Platea code is missing or is REINT
            // but the document's own procedure code is not REINT, it is treated as a configuration
            // error and thrown.
            if (idProcedimiento == null || idProcedimiento.isEmpty() || "REINT".equalsIgnoreCase(idProcedimiento)){
                if("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento())){
                    return almacenDocumentoDokusiImplBBDD.setDocumentoPresentadoBBDD(docGestor);
                }else{
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
            }
            
            log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
            Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);

            //Preparamos el documento Lan6
            Lan6Documento lan6Documento = new Lan6Documento();            
            lan6Documento.setTipoDocumental("ejgv_d_archivo");            
            lan6Documento.setOrigen("CIUDADANIA");
            String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());

            String nombreDoc = docGestor.getNombreDocumento();
            String tituloDoc = docGestor.getNombreDocumento();

            try
            {
                // Name and title both come from getNombreDocumento after substitution. If no
                // disallowed-character list is configured, both keep the name as sent.
                if (listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0){
                    nombreDoc = (MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio()));
                    tituloDoc = (MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio()));
                }
            } 
            catch(Exception ex)
            {
                log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI", ex);
                throw ex;
            }
                

            lan6Documento.setTitulo(tituloDoc);
            lan6Documento.setNombre(nombreDoc);
            
            // These matches are exact and case-sensitive. For example, ".JPG" or "XSIG" pass
            // through unchanged. This runs before the empty check, so a null extension goes
            // straight to the name-based guess.
            if (".jpg".equals(docGestor.getExtension()))
                docGestor.setExtension("jpg");
            if ("shtml".equals(docGestor.getExtension()))
                docGestor.setExtension("html");
            if ("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension()))
                docGestor.setExtension("xml");

            if(docGestor.getExtension()==null||docGestor.getExtension().isEmpty())
                docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));


            lan6Documento.setFormat(docGestor.getExtension());
            String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DP");
            lan6Documento.setNaturaleza(metadatoNaturaleza);

            log.info("lan6Documento.setTitulo: " + tituloDoc + 
                      " lan6Documento.setNombre: " + nombreDoc +
                      " lan6Documento.setFormat: " + docGestor.getExtension()+
                      " lan6Documento.setNaturaleza: " + metadatoNaturaleza);
            
            try
            {
                lan6Documento.setContenido(docGestor.getFichero());
            }
            catch(Exception ex)
            {
                log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi", ex);
                throw ex;
            }

            // Dokusi: Comprobar si existe el documento en el gestor para actualizarlo                                
             if (MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DP",adapt))
             {                                 
                 return true;                                                        
             }
             
             
            try
            {
                idDocumento = servicios.guardarDocumento(lan6Documento);
            }
            catch(Lan6Excepcion ex)
            {
                log.error("Error lan6Exception en la llamada setDocumentoPresentado  - servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi", ex);
                throw ex;
            }
            
            // An empty or null OID is not an exception. It only logs and returns false.
            if (idDocumento != null && !idDocumento.isEmpty())
            {
                log.info("Documento Guardado Correctamente en Dokusi OID - Id_DocumentoGuardado : " + idDocumento);
                // The result reflects the Dokusi upload only. If storing the OID link returns
                // false, it is just logged and true is still returned. If it throws, the upload
                // has already happened and the error is recorded with this OID.
                resultado = true;
                try
                {
                    boolean result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DP",adapt);
                    if(!result)
                        log.info("Se ha presentado un error a intentar guardar el documento en BD - CLaves de flexia y rlacion con el OID devuelto por dokusi");
                }
                catch(Exception ex)
                {
                    log.error("Error al guardar el OID  en BD Flexia *** ", ex);
                    throw ex;
                }                
            }
            else
            {
                log.info("No se ha podido realizar la operaci\u00c3\u00b3n Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
            }
            return resultado;
        }
        
        
        catch(Lan6Excepcion ex)
        {
            log.info("Lan6Excepcion  al  guardarDocumentoPresentado en Dokusi - ", ex);
            try
            {
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0 ) ? ex.getMessages().get(0).toString() : ""));
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() ) : "";
                String mensajeExcepcion = (ex.getMessages().size() > 0 ) ? ex.getMessages().get(0).toString(): "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                                "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_PRE", "Error al dar de alta un documento presentado de DOKUSI. LLamada Metodo setDocumentoPresentado()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean , ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoPresentado()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex2)
            {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex2);
                throw new AlmacenDocumentoTramitacionException (idError, ex2.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException (idError, ex.getTrazaExcepcion());
        }
        catch(Exception ex)
        {
            log.info("Exception en la llamada a Dokusi para dar de alta un Documento Presentado - DOKUSI: " + idDocumento, ex);
            try
            {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() ) : "";
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                                "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean , ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoPresentado()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex2)
            {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex2);
                throw new AlmacenDocumentoTramitacionException (idError, ex2.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException (idError, ex.getMessage());
        }    
    }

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
                        docGestor.setFichero(doclan6.getContenido());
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
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoPresentadoBD(docGestor,adapt);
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
                 log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() >0)?ex.getMessages().get(0).toString():""));
                 // Cause text is "message - toString()" when the cause has a message, only
                 // toString() when it has none, and "" when there is no cause.
                 String causaExcepcion = ((ex.getCause()!=null)?((ex.getCause().getMessage()!=null)?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()) : "" );
                 String mensajeExcepcion = ((ex.getMessages().size() >0)?ex.getMessages().get(0).toString(): "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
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
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() >0)?ex.getMessages().get(0).toString():""));
                String causaExcepcion = ((ex.getCause()!=null)?((ex.getCause().getMessage()!=null)?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()) : "" );
                String mensajeExcepcion = ((ex.getMessages().size() >0)?ex.getMessages().get(0).toString(): "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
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

    /**
     * Uploads the document to Dokusi, unless the procedure is REINT, in which case it goes to the
     * database. The cast to DocumentoGestor runs outside the try, so a ClassCastException reaches
     * the caller without being recorded.
     */
    @Override
    public boolean setDocumentoDatoSuplementarioExpediente(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {
        boolean resultado = false;
        String idDocumento = "";
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        // Stays 0 unless grabarError returns, so a failure while recording the error produces an
        // exception with idError 0.
        int idError = 0;
        try {
            //(1) mapear parametros de entrada en servicios.guardarDocumento(documentoAGrabar);
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().equals("")) {
                //rellenamos el ejercicio y el código si las propiedades de docGestor no lo tiene rellenas
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                // The numero de expediente is split on "/": "12/ABC/345" gives ejercicio 12 and
                // codProcedimiento "ABC". A non-numeric first segment makes Integer.valueOf throw,
                // and the generic catch below records it.
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                // Values already set on docGestor win; the expediente number only fills gaps. The
                // getter below does not follow this rule for codProcedimiento.
                if (docGestor.getEjercicio() == 0) {
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                if (docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")) {
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }
            //Recuperamos el codProcedmimiento de platea a partir del numérico de especificado en el numExpediente
            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, con);
            //(2) Realizamos la llamada al servicio para instanciar el adaptador con el idProcedimiento.
            if (idProcedimiento != null && !idProcedimiento.isEmpty() && !"REINT".equalsIgnoreCase(idProcedimiento)) {
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);
                Lan6Documento lan6Documento = new Lan6Documento();
                String tipoDocumental = MeLanbideDokusiManager.getInstance().getTipoDocumentoCSE(docGestor.getCodMunicipio(), docGestor.getCodProcedimiento(), docGestor.getCodTipoDato(), con);
                log.info("Documento: " + doc.getNombreDocumento() + " Tipo documental recuperado de CSE: " + tipoDocumental);
                // An empty tipo documental from CSE falls back to the generic "ejgv_d_archivo"
                // type.
                lan6Documento.setTipoDocumental((tipoDocumental.equals(""))?"ejgv_d_archivo":tipoDocumental);
                lan6Documento.setOrigen("ADMINISTRACION");
                //Sustituimos en el nombre del documento los caracteres que DOKUSI no admite
                String [] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
                String nombreDoc = docGestor.getNombreDocumento();
                String tituloDoc = docGestor.getNombreDocumento();
                try {

                    if (listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0) {
                        // Nombre and titulo are built from the same source name with the same
                        // substitution, so the two always match.
                        nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                        tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                    }
                }catch (Exception ex) {
                    log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI - Campos Suplementarios nivel de expediente", ex);
                    throw ex;
                }
                lan6Documento.setTitulo(tituloDoc);
                lan6Documento.setNombre(nombreDoc);
                // The extension comparisons are exact and case-sensitive, so ".JPG", "SHTML" or
                // "XSIG" pass through unchanged.
                if (".jpg".equals(docGestor.getExtension())) {
                    docGestor.setExtension("jpg");
                }
                if ("shtml".equals(docGestor.getExtension())) {
                    docGestor.setExtension("html");
                }
                if ("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension())) {
                    docGestor.setExtension("xml");
                }
                // This runs after the mappings above and guesses from the already substituted
                // nombreDoc, not from the raw document name.
                if(docGestor.getExtension() == null || docGestor.getExtension().isEmpty()){
                    docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
                }
                lan6Documento.setFormat(docGestor.getExtension());
                // "DCSE" is the key used for naturaleza, the duplicate check, the relation tables
                // and the gestor data. The getter looks the OID up with the same key, so all of
                // them must stay equal.
                String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DCSE");
                lan6Documento.setNaturaleza(metadatoNaturaleza);
                log.info("lan6Documento.setTitulo: " + tituloDoc
                        + " lan6Documento.setNombre: " + nombreDoc
                        + " lan6Documento.setFormat: " + docGestor.getExtension()
                        + " lan6Documento.setNaturaleza: " + metadatoNaturaleza);
                try {
                    lan6Documento.setContenido(docGestor.getFichero());
                } catch (Exception ex) {
                    log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi", ex);
                    throw ex;
                }
                //Comprobacion previa antes de grabar
                boolean docExisteEnDok = MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DCSE", con);
                if(docExisteEnDok){
                   return true;
                }
                try {
                    //(3) Con el servicio instanciado en el paso anterios llamamos al metodo guardarDocumento(...);
                    idDocumento = servicios.guardarDocumento(lan6Documento);
                } catch (Lan6Excepcion ex) {
                    log.error("Error Dato Suplementario Nivel Expediente - en la llamada al servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi", ex);
                    throw ex;
                }
                //(4) Cuando vuelva el metodo y devuelva un oid hay que insertarlo en las tablas de relacion
                if (idDocumento != null && !idDocumento.isEmpty()) {
                    log.info("Documento Guardado Correctamente en Dokusi OID - Id_DocumentoGuardado : " + idDocumento);
                    resultado = true;
                    try {
                        //Guardamos el Oid Devuelto
                        boolean result = MeLanbideDokusiManager.getInstance().insertOIDDokusiTablasRelacion(idDocumento, docGestor, "DCSE", con);
                        if (result) {
                            //Grabamos los datos del documento subido al gestor
                            result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DCSE", con);
                            resultado = result;
                        } else {
                            resultado = result;
                            log.info("Se ha presentado un error a intentar guardar el OID devuelto por dokusi");
                        }

                    } catch (Exception ex) {
                        log.error("Error al guardar el OID  en BD Flexia *** ", ex);
                        throw ex;
                    }
                } else {
                    log.info("No se ha podido realizar la operaciÃ³n Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
                }
                return resultado;
            }else  if("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento())){
                   // Reached only when no usable Platea code was found and the procedure is REINT;
                   // the content is stored in the database instead of Dokusi.
                   return almacenDocumentoDokusiImplBBDD.setDocumentoDatoSuplementarioExpedienteBBDD(docGestor, con);
            }else {
                log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                // A plain Exception, so the generic catch records it under
                // PLUG_DOK_ERROR_GENERICO.
                throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
            }
        
        } catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  hacer setDocumentoDatoSuplementarioExpediente en Dokusi - ", ex);
            try {
                // getMessages() may be empty. In that case the log shows an empty message and the
                // recorded message uses the fixed fallback text.
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : ""));
                //Recuperamos los parametros para recuperar grabar el error
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = (ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString()
                        : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();

                //Instanciamos el bean de errores con algunos datos a Dkusi u a nuestra BD
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,
                        mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "FLEX_PLUG_DOK_SETDOC_CSE",
                       "Error al dar de alta un documento en un campo suplementario a nivel de Expediente en DOKUSI. LLamada Metodo setDocumentoDatoSuplementarioExpediente()",
                        1
                );
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                // idDocumento is still empty when the failure happened before or during
                // guardarDocumento, so the error row is stored without an OID.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDatoSuplementarioExpediente()");
                //Si ha sido posible registrar el error recibiremos un idError
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                // If recording fails, the exception thrown carries the recording failure's
                // message. The original error survives only in this log line.
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi para dar de alta un Documento en un Campo suplementario a nivel de expediente - DOKUSI: " + idDocumento, ex);
            //Guardamos el error en nuestra tabla de errores
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                //Recuperamos los parametros para recuperar grabar el error
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessage();
                // Unlike the Lan6Excepcion branch, the trace here is the full Java stack trace,
                // and the message thrown is getMessage(), which may be null.
                String trazaError = ExceptionUtils.getStackTrace(ex);

                //Instanciamos el bean de errores con algunos datos a Dkusi u a nuestra BD
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,
                        mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "PLUG_DOK_ERROR_GENERICO",
                       "Se ha presentado una Exception general en el Plugin de Dokusi",
                        1
                );
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDatoSuplementarioExpediente()");
                //Si ha sido posible registrar el error recibiremos un idError
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
    }

    /**
     * Returns the same DocumentoGestor, with its fichero filled from Dokusi when an OID is
     * registered for it, or from the database otherwise. Failures are recorded and wrapped the
     * same way as in the setter.
     */
    @Override
    public Documento getDocumentoDatosSuplementarios(Documento doc) throws AlmacenDocumentoTramitacionException {
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        int idError = 0;
        //Recuperamos el adaptador de pfl para poder consultar el numero del procedimiento
        //Obtenemos el adaptador para poder realizar las consultas a BD
        try {
            AdaptadorSQLBD adapt = null;
            try{
                // The adapter is chosen by codMunicipio and is used for every database lookup
                // below, including the Platea procedure code.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            }catch(Exception ex){
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento Campo Suplementario Nivel de Expediente", ex);
                throw ex;
            }
            //Completamos los campos necesarios para recuperar el identificador del documento guardado (oidDocumento)
            if(docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty())
            {
                //rellenamos el ejercicio si no lo tiene relleno y el código de procedimiento del numero de expediente
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];      
                String codProcedimiento = paramNumExp[1];
                if(docGestor.getEjercicio() == 0)
                {
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                // Unlike the setter, this always overwrites codProcedimiento with the code from
                // the expediente number, so the OID and database lookups use that code.
                docGestor.setCodProcedimiento(codProcedimiento);                
            }
            // The OID decides where the content lives: if it exists the content comes from Dokusi,
            // if not from the database.
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DCSE", adapt);
            //Si el documento tiene OID esta en el gestor DOKUSI y recuperamos su contenido de alli
            if(oidDoc != null && !oidDoc.isEmpty()){
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);
                //Si el identificador de Platea del procedimiento no existe lo registramos en el log
                if(idProc == null || idProc.equals("")){
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. "+ docGestor.getCodProcedimiento());
                }

                //(2) Realizamos la llamada al servicio para instanciar el adaptador con el idProcedimiento.
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);            
                try {                
                    Lan6Documento doclan6 = servicios.consultarDocumento(oidDoc);
                    // A null answer from Dokusi is only logged. The document is still returned,
                    // with whatever fichero it already had.
                    if (doclan6 != null){
                        docGestor.setFichero(doclan6.getContenido());
                    }else{
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                    }                                                          
                }catch(Lan6Excepcion ex) {
                    log.info("Ha habido una Lan6Exception al recuperar un documento de Registro desde DOKUSI : ", ex);
                    throw ex;
                }
            }
            else{//ES UN DOCUMENTO QUE ESTA EN BASE DE DATOS PUES RECUPERAMOS EL CONTENIDO
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoCampoSuplExpBD(docGestor, adapt);
                // Same rule for the database: missing content is logged, not thrown, and fichero
                // is left untouched.
                if(contenido == null){
                    log.info("No se ha podido recuperar el Contenido del Documento de BD" + docGestor.getNumeroExpediente());
                }
                else{
                    docGestor.setFichero(contenido);
                }
            }
            return docGestor;
       }catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  hacer getDocumentoDatoSuplementarios - Dokusi - ", ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : ""));
                //Recuperamos los parametros para recuperar grabar el error
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = (ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString()
                        : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();

                //Instanciamos el bean de errores con algunos datos a Dkusi u a nuestra BD
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,
                        mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "FLEX_PLUG_DOK_GETDOC_CSE",
                       "Error al consultar un documento en un campo suplementario a nivel de Expediente en DOKUSI. LLamada Metodo getDocumentoDatosSuplementarios()",
                        1
                );
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                // oidDoc is empty when the failure happened before the OID lookup returned, so the
                // error row is stored without one.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoDatosSuplementarios()");
                //Si ha sido posible registrar el error recibiremos un idError
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi al consultar un Documento en un campo suplementario a nivel de expediente - DOKUSI: " + oidDoc, ex);
            //Guardamos el error en nuestra tabla de errores
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                //Recuperamos los parametros para recuperar grabar el error
                String causaExcepcion = (ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);

                //Instanciamos el bean de errores con algunos datos a Dkusi u a nuestra BD
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,
                        mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "PLUG_DOK_ERROR_GENERICO",
                       "Se ha presentado una Exception general en el Plugin de Dokusi",
                        1
                );
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoDatosSuplementarios()");
                //Si ha sido posible registrar el error recibiremos un idError
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
    }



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
                if(oidDoc!=null && !oidDoc.isEmpty()){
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
                        (ex.getMessages().size()>0?ex.getMessages().get(0).toString():""));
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
           String nombreDoc=docGestor.getNombreDocumento(),tituloDoc=docGestor.getNombreDocumento();
           try{
             // Name and title are both built from the document name with the disallowed characters
             // replaced. If no list is configured, both keep the document name as sent.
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
                if (idDocumento != null && !idDocumento.isEmpty()) {
                    log.info("Documento Guardado Correctamente en Dokusi OID - Id_DocumentoGuardado : " + idDocumento);
                    // From here the method returns true once Dokusi has issued an OID, unless
                    // storing the relation or the document data afterwards reports false.
                    resultado=true;
                    //Si el documento se guarda en Dokusi con exito es cuando guardamos el idDocumento en BD Flexia
                    try{
                        //insertamos la nueva relacion de el documento guardado en Dokusi con sus datos de Flexia
                        result = MeLanbideDokusiManager.getInstance().insertOIDDokusiTablasRelacion(idDocumento, 
                            docGestor, "DCST",con);
                        // The document data is stored only after the OID relation row was
                        // inserted. A failed insert is logged and returns false.
                        if(result){/* Si, todo Ok el documento OID se grabo correctamente en flexia */
                            result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor,idDocumento, "DCST",con);  
                        }else{//Error al insertar en la tabla de relacion
                            log.info("Se ha presentado un error a intentar guardar el OID devuelto por dokusi");    
                        }
                        resultado = result;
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
                        (ex.getMessages().size()>0?ex.getMessages().get(0).toString():""));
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
        // Reached only on the insert path. False means Dokusi returned no OID, or storing the
        // relation or the document data reported false.
        return resultado;
    }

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
            if(oidDoc!=null && !oidDoc.isEmpty()){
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
                 log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "") ); 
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
            if(oidDoc!=null && !oidDoc.isEmpty()){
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
                 log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "") ); 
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
                    Boolean esDocScaneado = MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneado(docGestor, con);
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
                        String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
                        // Both keep the document name as sent when the municipality has no
                        // forbidden-character list.
                        String nombreDoc=docGestor.getNombreDocumento();
                        String tituloDoc=docGestor.getNombreDocumento();
                        try
                        {
                            if(listaCaracteresNoPermitidos!=null && listaCaracteresNoPermitidos.length>0)
                            {
                                nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(),listaCaracteresNoPermitidos,docGestor.getCodMunicipio());
                                tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(),listaCaracteresNoPermitidos,docGestor.getCodMunicipio());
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
                            metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DR");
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
                                boolean result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor,idDocumento,"DR", con);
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
                        boolean result = MeLanbideDokusiManager.getInstance().guardarBBDDDocRegistro(docGestor);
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
                log.info("Vamos a registrar el error en BD : "+(ex.getMessages().size()>0?ex.getMessages().get(0).toString():""));
                // ** En caso de error - Registramos datos en BBDD
                String causaExcepcion = ex.getCause()!=null?(ex.getCause().getMessage()!=null?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()):"";
                String mensajeExcepcion = ex.getMessages().size()>0?ex.getMessages().get(0).toString():"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean (causaExcepcion,
                   mensajeExcepcion, trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","FLEX_PLUG_DOK_SETDOC_REG",
                   "Error al dar de alta un documento de Registro en DOKUSI. LLamada Metodo setDocumentoRegistro()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                
               // Grabamos el error en BD (devuelve el ID)
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor,idDocumento,"",getClass().getName() +".setDocumentoRegistro()");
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
                idError =  GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor,idDocumento,"",getClass().getName() +".setDocumentoRegistro()");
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
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
                con = adapt.getConnection();
            }catch(Exception ex)
            {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento Documentos de Registro",ex);
                throw ex;    
            }
            
            
            // ** Establecemos el procedimiento del documento de registro segun si esta escaneado y con la digitalizacion finalizada
            Boolean esDocScaneado = MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneado(docGestor, con);
            Boolean esDigitalizacionFinalizada = MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneadoDigitaFinalizada(docGestor, con);
            // The procedure code must be set before the OID lookup and before creating
            // Lan6DokusiServicios, which is keyed by that code.
            establecerCodProcedimientoDocRegistro(docGestor, esDocScaneado,esDigitalizacionFinalizada, con);
            
            // ** Recuperamos el OID en BBDD
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DR", adapt);
            // A stored OID means the content is in Dokusi. With no OID it is read from the
            // database.
            if(oidDoc!=null && !"".equals(oidDoc))
            {
                String idProc = docGestor.getCodProcedimiento();
                log.info("Instanciamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios("+idProc+");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                log.info("Consultamos si es PDF para llamar con el Objeto y no con OID - Para recuperar la traza de error");
                Documento datosDocRegMimeyExtension = MeLanbideDokusiManager.getInstance().recuperaMimeTypeExtensionDocRegistroDsdBDRegexlanXOID(oidDoc, adapt);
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
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoRegistroBD(docGestor, adapt);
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
                log.info("Vamos a registrar el error en BD : "+(ex.getMessages().size()>0?ex.getMessages().get(0).toString():""));
                // ** En caso de error - Registramos datos en BBDD
                String causaExcepcion = ex.getCause()!=null?(ex.getCause().getMessage()!=null?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()):"";
                String mensajeExcepcion = ex.getMessages().size()>0?ex.getMessages().get(0).toString():"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean (causaExcepcion,
                   mensajeExcepcion, trazaError,"PLUGIN_DOKUSI_FLEXIA_APP","FLEX_PLUG_DOK_GETDOC_REG",
                   "Error al consultar un documento de Registro en DOKUSI. LLamada Metodo getDocumentoRegistro()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                
               // Grabamos el error en BD (devuelve el ID)
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor,oidDoc,"",getClass().getName() +".getDocumentoRegistro()");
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
                idError =  GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor,oidDoc,"",getClass().getName() +".getDocumentoRegistro()");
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

    /**
     * Elimina un documento de registro: del gestor DOKUSI si tiene OID, y siempre de BD.
     * Los errores se registran en BD y se propagan como AlmacenDocumentoTramitacionException.
     *
     * @param doc Documento de registro a eliminar
     * @param con Conexion a BD
     * @return boolean
     */
    @Override
    public boolean eliminarDocumentoRegistro(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {

        boolean result = false;
        // The cast sits outside the try, so a Documento that is not a DocumentoGestor reaches the
        // caller as a ClassCastException, and no error is recorded in BD.
        DocumentoGestor docGestor = (DocumentoGestor)doc;
        String oidDoc = "";
        int idError=0;

        try{
            /*
                Obtener si el documento es escaneado o digitalizado
            */
            Boolean esDocScaneado = MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneado(docGestor,con);
            // Both flags are read before the procedure code is set from them below. The DOKUSI
            // service is then built with that code.
            Boolean esDigitalizacionFinalizada = MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneadoDigitaFinalizada(docGestor,con);
            /*
             * Modificamos el codigoprocedimiento del docGestor
            */
            this.establecerCodProcedimientoDocRegistro(docGestor, esDocScaneado, esDigitalizacionFinalizada,con);
            /*
            Recuperamos el OID del documento registro desde la BBDD metadatos en FLEXIA
            */
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DR",con);
            // A null or empty OID both mean the content is held in BD only, so only the BD row is
            // deleted.
            if ((oidDoc != null) && !"".equals(oidDoc)){
                 //OID Distinto de nULL el documento esta almacenado en el gestor,
                 // Borramos el documento en DOKUSI:

                // Se envía la petición de borrado de documento a DOKUSI

                String idProc = docGestor.getCodProcedimiento();
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                // The service is built for each call, using the procedure code of this document.
                Lan6DokusiServicios servicios = new Lan6DokusiServicios( idProc );
                // The DOKUSI delete runs before the BD delete. If DOKUSI fails, the rethrow skips
                // the BD delete, so the row and its OID stay in BD.
                try{
                    String result_borrarDokusi = servicios.borrarDocumento( oidDoc );
                    log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar : "+ result_borrarDokusi );

                }catch(Lan6Excepcion ex)
                {
                    log.info("Ha habido un error el eliminar el documento de registro desde DOKUSI " + oidDoc
                        + " Expediente : "+ docGestor.getNumeroRegistro() + "- " + docGestor.getNombreDocumento(),ex);
                    throw ex;

                }
                //Borramos el documento en Flexia:
                result = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor,"DR",con);
            }else{
                 //OID NUll el documento no está almacenado en el gestor, esta en BBDD
                // Borramos solo en BBDD el documento:
                log.info("Documento NO tiene OID por tanto su contenio no esta almacenado en el gestor,  Esta en BD");
                // A failed BD delete is only logged and returns false. It does not throw.
                boolean result_borrarSoloBD=MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor,"DR",con);
                if(!result_borrarSoloBD){
                    log.info("No se ha podido Eliminar el documento de registro de BD " + docGestor.getNumeroRegistro()+"-"+docGestor.getNombreDocumento());
                }else{
                    result = result_borrarSoloBD;
                }

            }
            return result;

        }
    catch (Lan6Excepcion ex){
            log.info("Lan6Excepcion  al  eliminar Documento Registro - Dokusi - ", ex);
            try {
                // Only the first Lan6 message is used. With no messages, the logged text is empty.
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)?((ex.getMessages().get(0))).toString():""));
                // Cause text is "message - toString()" when the cause has a message, toString()
                // alone when it does not, and "" when there is no cause.
                String causaExcepcion= (ex.getCause() != null)?((ex.getCause().getMessage() != null)?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()):"";
                String mensajeExcepcion = (ex.getMessages().size()>0)?((ex.getMessages().get(0))).toString():"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();

                Lan6ErrorBean errorBean=new Lan6ErrorBean( causaExcepcion,
                mensajeExcepcion,
                trazaError,
                "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_REG",
                "Error al eliminar un documento de Registro en DOKUSI. LLamada Metodo eliminarDocumentoRegistro",
                1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                // If recording fails, idError stays 0 and the caller gets the recording failure's
                // message instead of the DOKUSI one.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoRegistro()");

                log.error("Error Registrado en BD correctamente. "+idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            // The code carried is the id of the error row just written in BD, and the message is
            // the Lan6 trace.
            throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());

        }
    catch (Exception ex)
        {
            // oidDoc is still "" here if the failure came before the OID lookup, so the recorded
            // error has no OID.
            log.info("Exception en la llamada a Dokusi para eliminar un Documento de Registro - DOKUSI: "+oidDoc, ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion= (ex.getCause() != null)?((ex.getCause().getMessage() != null)?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()):"";
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean=new Lan6ErrorBean( causaExcepcion,
                                                            mensajeExcepcion,
                                                            trazaError,
                                                            "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO",
                                                            "Se ha presentado una Exception general en el Plugin de Dokusi",
                                                            1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoRegistro()");
                log.error("Error Registrado en BD correctamente. "+idError );
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }

            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());

        }

    }


    /**
     * Deletes the file of every supplementary file field of the procedure by reusing one
     * DocumentoGestor. Only the last field's result is returned, so an empty or null field list
     * returns false. On return, doc's codTipoDato holds the last field's code.
     */
    public boolean eliminarTodosDocumentosDatosSuplementariosTramite(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {

        boolean exito = false;
        ArrayList<CampoSuplementarioFicheroVO> campos = new ArrayList<CampoSuplementarioFicheroVO>();
        DocumentoGestor docGestor = (DocumentoGestor)doc;
        int idError=0;

        try{
            campos = DatosSuplementariosDAO.getInstance().getCodigosCamposSuplementarioFicheroTramite(doc, con);
        }catch(TechnicalException ex)
        {
            log.info("Exception en la llamada a Dokusi para eliminarTodosDocumentosDatosSuplementariosTramite "
            + "- Recuperando los codigos de los campos Suplementarios a Borrar - DOKUSI: ", ex);
            try {
                    log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                    String causaExcepcion= (ex.getCause() != null)?((ex.getCause().getMessage() != null)?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()):"";
                    String mensajeExcepcion = ex.getMessage();
                    String trazaError = ExceptionUtils.getStackTrace(ex);
                    Lan6ErrorBean errorBean=new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,
                            "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELD_ALLCST",
                            "Error Recuperando los codigos de los campos Suplementarios a Borrar - Al eliminarTodosDocumentosDatosSuplementariosTramite - DOKUSI",
                            1);
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, "", "", this.getClass().getName() + ".eliminarTodosDocumentosDatosSuplementariosTramite()");

                    log.error("Error Registrado en BD correctamente. "+idError);
                } catch (Exception ex1) {
                    log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+ex.getMessage(), ex1);
                    throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                }
                    // The thrown code is the id the recorded error got.
                    throw new AlmacenDocumentoTramitacionException(
                    idError,
                    "Error al eliminar todos los archivos almacenados en campos suplementarios de tipo fichero de un determinado tr\u00c3\u00a1mite, debido a que no se han recuperado los c\u00c3\u00b3digos de los campos de BBDD: "+ ex.getMessage());
        }

        try{
            // A null list from the DAO is treated like an empty one.
            for(int i = 0; campos != null && i < campos.size(); i++){
                CampoSuplementarioFicheroVO campo = campos.get(i);
                // This overwrites the caller's document, because each field's delete selects its
                // file by codTipoDato.
                docGestor.setCodTipoDato(campo.getCodigoCampo());
                // An exception here stops the loop, so any later fields are left undeleted.
                exito = eliminarDocumentoDatosSuplementariosTramite(docGestor, con);

                if(exito){
                    log.error(this.getClass().getName()+".eliminarTodosDocumentosDatosSuplementariosTramite: Eliminado Correctamente el Documeto del Campo "+ docGestor.getCodTipoDato());
                }else{
                    log.error(this.getClass().getName()+".eliminarTodosDocumentosDatosSuplementariosTramite: No se ha podido Eliminar el Documeto del Campo "+ docGestor.getCodTipoDato());
                }
            }
        }catch(Exception ex)
        {
            log.info("Exception en la llamada a Dokusi para eliminarTodosDocumentosDatosSuplementariosTramite - DOKUSI: ", ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion= (ex.getCause() != null)?((ex.getCause().getMessage() != null)?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()):"";
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean=new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO",
                        "Se ha presentado una Exception general en el Plugin de Dokusi",1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, "", "", this.getClass().getName() + ".eliminarTodosDocumentosDatosSuplementariosTramite()");
                log.error("Error Registrado en BD correctamente. "+idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
        }

        return exito;
    }


    @Override
    public Documento getDocumentoRegistroConsulta(Documento doc, String origen)throws AlmacenDocumentoTramitacionException
    {
        log.info("Entramos en --- getDocumentoRegistroConsulta -- Plugin Dokusi ");
        log.info("-- getDocumentoRegistroConsulta -- origen : "+origen);
        int idError=0;

        try {

            return getDocumentoRegistro(doc);

        } catch (AlmacenDocumentoTramitacionException ex) {
            log.error("Error AlmacenDocumentoTramitacionException al recuperar Documento de Registro "
                    + "- Accediendo desde bandeja de entrada - Gestor Expedientes "
            + doc.getEjercicioAnotacion()+ "/" + doc.getNumeroRegistro(), ex);

            log.info("getDocumentoRegistroConsulta :  Codigo/getDescripcionError -*- getMessage " +
                ex.getCodigo() + "/"+ ex.getDescripcionError() + " -*- " + ex.getMessage());

            // The same exception is rethrown, so its original code reaches the caller and nothing
            // is written to BD.
            idError= ex.getCodigo();

            /*Si falla el documento de registro no realizamos el registrar en BBDD del error
             * solo log para ver excepcion*/
           throw ex;

        } catch (Exception ex) {
            // idError is never set on this path, so the wrapped exception always carries code 0.
            log.error("Error Exception al recuperar Documento de Registro - Accediendo desde bandeja de entrada - Gestor Expedientes "
            + doc.getEjercicioAnotacion()+ "/" + doc.getNumeroRegistro(), ex);

            log.info("getDocumentoRegistroConsulta - Exception no registrada en BBDD solo traceada y propagada a Flexia ");
            /*Si falla el documento de registro no realizamos el registrar en BBDD del error
             * solo log para ver excepcion*/
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
        }
    }


    /**
     * The call is recorded as unsupported, and then UnsupportedOperationException is always
     * thrown. Only a failure to record turns it into AlmacenDocumentoTramitacionException with
     * code 1.
     */
    public boolean setFirmaDocumentoExpediente(Documento doc) throws AlmacenDocumentoTramitacionException {
        try{
            registrarErrorLLamadaMetodosNoSoportados("setFirmaDocumentoExpediente()");
        } catch(Exception ex1)
        {
            log.info("Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. "
                +"Error que se intenta Registrar : UnsupportedOperationException ", ex1);
            throw new AlmacenDocumentoTramitacionException(1,ex1.getMessage());
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns the content of a tramitación or expediente-relation document. The extension and MIME
     * type of doc are set to match the requested format. Every failure is registered through
     * GestionarErroresDokusi and rethrown as AlmacenDocumentoTramitacionException.
     */
    @Override
    public byte[] getDocumento(Documento doc, Connection con)
            throws AlmacenDocumentoTramitacionException {

        byte[] documentoReturn = null;
        // doc must be a DocumentoGestor. The cast runs outside the try, so a ClassCastException
        // reaches the caller without being registered in BD.
        DocumentoGestor docGestor = (DocumentoGestor) doc;

        String oidDoc = "";
        // Stays 0 unless grabarError succeeds. The thrown exception carries whichever value it
        // holds.
        int idError = 0;
        try {
            AdaptadorSQLBD adapt = null;
            try {
                // The adapter is chosen by municipality code. A failure is logged and rethrown to
                // the generic handler below.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                   log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento" ,ex);
                    throw ex;
            }
            if (docGestor.isDocRelacion()) {//Relacion Exp
                // Adaptamos lo del ejercicio como viene en el expediente
                if( (docGestor.getEjercicio() == 0) && (docGestor.getNumeroRelacion() != null && !docGestor.getNumeroRelacion().isEmpty()) ){
                    // The ejercicio is taken from the first "/" segment of the relation number,
                    // and only when it is still 0. For example, "123/X/9" gives 123. A non-numeric
                    // first segment throws NumberFormatException, which the generic handler
                    // registers.
                    String paramNumExp[] = docGestor.getNumeroRelacion().split("/");
                    String ejercicio = paramNumExp[0];
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                // Relation documents are looked up with "DCRE". The tramitación branch uses "DT".
                oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,
                        "DCRE", adapt);
                // A null or empty OID means the document is not held in Dokusi, and the else
                // branch reads it from BD instead.
                if (oidDoc != null && !oidDoc.isEmpty()) {
                    //Vamos a determinar el codProcedimiento desde la informacion suministrada de flexia.
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),
                            false, adapt);

                    // Without a Platea procedure code the service cannot be built. idError is
                    // still 0 at this point.
                    if (idProc == null || idProc.equals("")) {
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        throw new AlmacenDocumentoTramitacionException(idError, "Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }
                    log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    try {
                        Lan6Documento doclan6 = null;
                        // From notifications the content is always requested as pdf, whatever
                        // extension the document has.
                        if (docGestor.isDesdeNotificacion()) {
                        /**
                         * Cuando se invoca a este método desde notificaciones se asume que el formato será PDF
                         */
                        log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde Notificaciones");
                        Lan6Documento doclan6temp = new Lan6Documento();
                        doclan6temp.setIdDocumento(oidDoc);
                        doclan6temp.setFormat("pdf");
                        log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a pdf");
                        // doc and docGestor are the same object, so this changes the caller's
                        // document. It happens before consultarDocumento runs, so the new
                        // extension and MIME type stay even if that call then throws.
                        doc.setExtension("pdf");
                        doc.setTipoMimeContenido("application/pdf");
                        doclan6 = servicios.consultarDocumento(doclan6temp);
                        log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension pdf");
                    }
                    else {
                        log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde el Tr\u00c3\u00a1mite");
                        Lan6Documento doclan6temp = new Lan6Documento();
                        doclan6temp.setIdDocumento(oidDoc);
                        // Precedence is odt first, then pdf, otherwise doc. The explicit extension
                        // is checked before the name, and guessExtensionFromName is only called
                        // when the explicit extension does not match.
                        if ((docGestor.getExtension() != null && docGestor.getExtension().equalsIgnoreCase("odt")) ||
                                MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("odt")) {
                            doclan6temp.setFormat("odt");
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a odt");
                            doc.setExtension("odt");
                            doc.setTipoMimeContenido("application/vnd.oasis.opendocument.text");
                        }
                        else {
                            if ((docGestor.getExtension() != null && docGestor.getExtension().equalsIgnoreCase("pdf")) ||
                                    MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("pdf")) {
                                doclan6temp.setFormat("pdf");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a PDF es el documento firmado");
                                doc.setExtension("pdf");
                                doc.setTipoMimeContenido("application/pdf");
                            }
                            else{
                                doclan6temp.setFormat("doc");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- paso doc");
                                doc.setExtension("doc");
                                doc.setTipoMimeContenido("application/msword");
                            }
                        }
                        doclan6 = servicios.consultarDocumento(doclan6temp);
                        log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension doc");
                    }

                    // A null answer from Dokusi is only logged, so the method returns null rather
                    // than throwing.
                    if (doclan6 != null) {
                        documentoReturn = doclan6.getContenido();
                    } else {
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                    }
                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error en al recuperar el documento de tramitacion en una relacion Expediente desde DOKUSI : ", ex);
                    // The sistema tag chosen here becomes the error code when the outer
                    // Lan6Excepcion handler registers the error, with its relation message.
                    ex.setSistema("FLEX_PLU_DOK_GETD_TRA_REL");
                    throw ex;
                }

            } else {

                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                //Recuperar el contenido
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoRelacionExpedientesBD(docGestor, adapt);
                // Missing BD content is not an error either. The method returns null.
                if (contenido == null) {
                    log.info("No se ha podido recueperar el Contenido del Documento de BD" + docGestor.getNumeroRelacion());
                } else {
                    documentoReturn = contenido;
                }
            }
            // FIN RECUPERAR DOCUMENTO DE RELACION DE EXPEDIENTES---------------------------------------------------
        } else { //INICIO RECUPERAR DOCUMENTO DE TRAMITACION

            //Recuperar el ejercicio desde el numero de expediente
            if ((docGestor.getEjercicio() == 0) && (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty())) {
                // Same derivation from the expediente number, for example "45/A/7" gives 45. It
                // must run before the OID lookup, which receives docGestor with this ejercicio.
                String paramNumExp[] = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                docGestor.setEjercicio(Integer.valueOf(ejercicio));

            }
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,
                    "DT", adapt);
            if (oidDoc != null && !oidDoc.isEmpty()) {
                    //Vamos a determinar el codProcedimiento desde la informacion suministrada de flexia.
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),
                            false, adapt);

                    if (idProc == null || idProc.equals("")) {
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        throw new AlmacenDocumentoTramitacionException(idError, "Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }
                    log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    try {
                        Lan6Documento doclan6 = null;
                        if (docGestor.isDesdeNotificacion()) {
                        /**
                         * Cuando se invoca a este método desde notificaciones se asume que el formato será PDF
                         */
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
                    else {
                        log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc + ") para el expedientes de Tramitacion -   Se llama desde el Tr\u00c3\u00a1mite");
                        Lan6Documento doclan6temp = new Lan6Documento();
                        doclan6temp.setIdDocumento(oidDoc);
                        if ((docGestor.getExtension() != null && docGestor.getExtension().equalsIgnoreCase("odt")) ||
                                MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("odt")) {
                            doclan6temp.setFormat("odt");
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a odt");
                            doc.setExtension("odt");
                            doc.setTipoMimeContenido("application/vnd.oasis.opendocument.text");
                        }
                        else {
                            if ((docGestor.getExtension() != null && docGestor.getExtension().equalsIgnoreCase("pdf")) ||
                                    MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("pdf")) {
                                doclan6temp.setFormat("pdf");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a PDF es el documento firmado");
                                doc.setExtension("pdf");
                                doc.setTipoMimeContenido("application/pdf");
                            }
                            else{
                                doclan6temp.setFormat("doc");
                                log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a doc");
                                doc.setExtension("doc");
                                doc.setTipoMimeContenido("application/msword");
                            }
                        }
                        doclan6 = servicios.consultarDocumento(doclan6temp);
                        log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension doc");
                    }


                    if (doclan6 != null) {
                        documentoReturn = doclan6.getContenido();
                    } else {
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                    }
                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error en al recuperar el documento de tramitacion desde DOKUSI : ", ex);
                    // Same tagging as the relation branch, with its own code.
                    ex.setSistema("FLEX_PLUG_DOK_GETDOC_TRAM");
                    throw ex;
                }

            } else {
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                //Recuperar el contenido
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoTramitacionBD(docGestor, adapt);
                if (contenido == null) {
                    log.info("No se ha podido recueperar el Contenido del Documento de BD" + docGestor.getNumeroExpediente());
                } else {
                    documentoReturn = contenido;
                }
            }
        }

        return documentoReturn;
    } catch(  Lan6Excepcion ex ) {
            log.info("Lan6Excepcion  al  consultar Documento de tramitacion con return []Bytes - Dokusi - " , ex);
        /**
         * Registro del Error
         */
        try {
            // Messages are read only when the list is non-empty, so an empty list logs an empty
            // string.
            log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : ""));
            //Datos para el registro del error
            String causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString(): ex.getCause().toString()): "";
            String mensajeExcepcion = ex.getMessages().size()>0?ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
            String trazaError = ex.getTrazaExcepcion();
            String code = "";
            String mensaje = "";

            // With no sistema set, the registration falls back to FLEX_PLUG_DOK_GETDOC_TRAM.
            if(ex.getSistema() != null ){
              code = ex.getSistema();
              if( code.equals("FLEX_PLUG_DOK_GETDOC_TRAM")){
                     mensaje =  "Error al recuperar un documento de tramitaci\u00c3\u00b3n en Dokusi. LLamada Metodo getDocumento()";
              }
              else if( code.equals("FLEX_PLU_DOK_GETD_TRA_REL")){
                     mensaje =  "Error al recuperar un documento de tramitaci\u00c3\u00b3n en Dokusi, para una relaci\u00c3\u00b3n de expedientes. LLamada Metodo getDocumento()";
              }
              else{
                    mensaje =  "Error al recuperar un documento de tramitaci\u00c3\u00b3n en Dokusi. LLamada Metodo getDocumento()";
              }
            }
            else{
               code = "FLEX_PLUG_DOK_GETDOC_TRAM";
               mensaje = "Error al recuperar un documento de tramitaci\u00c3\u00b3n en Dokusi. LLamada Metodo getDocumento()";
            }

            //Creacion del objeto Bean de error
            Lan6ErrorBean errorBean = new Lan6ErrorBean(  causaExcepcion,mensajeExcepcion,trazaError,
                                                           "PLUGIN_DOKUSI_FLEXIA_APP",
                                                           code,
                                                           mensaje,
                                                           1);

           ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                  //Establecemos el errorId
           idError =  GestionarErroresDokusi.grabarError(errorLan6Bean,
                                                         docGestor,
                                                         oidDoc,
                                                         "",
                                                         this.getClass().getName() + ".getDocumento()");
          log.error("Error Registrado en BD correctamente. " + idError);

        }
        catch (Exception ex1) {
            log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
            throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
        }



        // This is reached only after a successful registration. It carries the Lan6 trace text.
        throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());


    } catch(Exception ex ){

            log.info("Exception en la llamada a Dokusi para consultar un Documento de Tramitacion return []Bytes- DOKUSI: " + oidDoc,ex);

        try {
            log.info("Vamos a registrar el error en BD : " + ex.getMessage());
            //Datos para el registro del error
            String causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString(): ex.getCause().toString()): "";
            String mensajeExcepcion = ex.getMessage();
            // The full stack trace is stored, because a generic Exception has no Lan6 trace.
            String trazaError = ExceptionUtils.getStackTrace(ex);


            //Creacion del objeto Bean de error
            Lan6ErrorBean errorBean = new Lan6ErrorBean(  causaExcepcion,mensajeExcepcion,trazaError,
                                                           "PLUGIN_DOKUSI_FLEXIA_APP",
                                                           "PLUG_DOK_ERROR_GENERICO",
                                                           "Se ha presentado una Exception general en el Plugin de Dokusi",
                                                           1);

           ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                  //Establecemos el errorId
           idError =  GestionarErroresDokusi.grabarError(errorLan6Bean,
                                                         docGestor,
                                                         oidDoc,
                                                         "",
                                                         this.getClass().getName() + ".getDocumento()");
          log.error("Error Registrado en BD correctamente. " + idError);

        }
        catch (Exception ex1) {
               log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
               throw new  AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
        }
            // This is reached only after a successful registration. It carries only the original
            // message.
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
    }

}

    /**
     * Always fails. The call is registered first, then UnsupportedOperationException is thrown. If
     * registration fails, an AlmacenDocumentoTramitacionException with code 1 is thrown instead.
     */
    @Override
    public boolean setFirmaDocumentoExternoNotificacion(Documento doc) throws AlmacenDocumentoTramitacionException
    {
         try {
            this.registrarErrorLLamadaMetodosNoSoportados("setFirmaDocumentoExternoNotificacion()");
        }
        catch (Exception ex1) {
              log.info("Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : UnsupportedOperationException ",ex1);
              throw new AlmacenDocumentoTramitacionException(1,ex1.getMessage());
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Método utilizado para recuperar el documento externo de notificación del
     * gestor documental de Dokusi, o de BBDD si no está en el gestor.
     * Cualquier excepción es registrada en BBDD mediante los servicios de
     * Dokusi y se relanza como AlmacenDocumentoTramitacionException.
     *
     * @param doc DocumentoGestor con los parametros para recuperar el
     * documento de Notificación.
     * @param con
     * @return el documento con su contenido
     * @throws
     * es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException
     */
    public Documento getDocumentoExternoNotificacion(Documento doc, Connection con)
            throws AlmacenDocumentoTramitacionException {

        // The cast is outside the try, so a Documento that is not a DocumentoGestor fails with
        // ClassCastException and no error is recorded in BD.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        int idError = 0;
        AdaptadorSQLBD adapt = null;

        try {

            try {
                // The adapter is chosen per municipality code and is passed to every later lookup,
                // so it must be obtained first.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento", ex);
                throw ex;
            }//try-catch                    

            // Fills ejercicio and procedure code from a number such as "1234/ABC/5" (ejercicio
            // 1234, code "ABC"), but only where the caller left them at 0 or empty. A number with
            // no "/" or a non-numeric first part throws, and the generic catch records and
            // rethrows it.
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                //Recuperamos el ejercicio                                     
                if (docGestor.getEjercicio() == 0) {
                    if (ejercicio != null) {
                        docGestor.setEjercicio(Integer.valueOf(ejercicio));
                    }
                }
                //Recuperamos el codigo de Procedimiento
                if (docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")) {
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }

            //Recuperamos el OID del documento de Dokusi con los datos VO recibidos.
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DEAN", adapt);

            if (oidDoc != null && !oidDoc.isEmpty()) {

                // The Platea code is derived from the numero de expediente, not from
                // getCodProcedimiento(), even though the log and message below show the latter.
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);

                if (idProc == null || idProc.equals("")) {
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }//if (idProc == null || idProc.equals(""))

                log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);

                try {

                    Lan6Documento doclan6 = servicios.consultarDocumento(oidDoc);

                    // A null result leaves the fichero unchanged; the method still returns
                    // docGestor without content and without an exception.
                    if (doclan6 != null) {
                        //La informacion está en el Dokusi
                        docGestor.setFichero(doclan6.getContenido());
                    } else {
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                    }//if (doclan6 != null)                

                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error en al consultar un documento externo de notificacion en DOKUSI : ", ex);
                    throw ex;
                }

            } else {
                //No esta en el gestor, miramos en BBDD
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                // With no OID the content is read from BD instead; a null result is only logged,
                // as in the Dokusi branch.
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoExternoNotificacionBD(docGestor, adapt);

                if (contenido == null) {
                    log.info("No se ha podido recueperar el Contenido del Documento externo de NOtificacion de BD" + docGestor.getNumeroExpediente());
                } else {
                    docGestor.setFichero(contenido);
                }//if (contenido == null)
            }//if(oidDoc != null && !oidDoc.isEmpty())

        } catch (Lan6Excepcion ex) {
            log.info(" Error Lan6Excepcion al hacer getDocumentoExternoNotificacion - "
                    + "Dokusi - ", ex);

            //Grabamos el error en BD
            try {

                // getMessages() may be empty, so the first message is read only when size() > 0.
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : ""));

                // Cause text is "message - toString()" when the cause has a message, its
                // toString() alone otherwise, and "" with no cause.
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();

                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_GETDOC_EXTN", "Error al consultar un documento externo de notificacion en DOKUSI. LLamada Metodo getDocumentoExternoNotificacion()", ex.gettipologia());
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);

                // oidDoc is still "" if the failure happened before the OID lookup.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoExternoNotificacion()");

                log.error("Error Registrado en BD correctamente. " + idError);

            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea." + " Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // If recording fails, idError keeps its initial 0 and the recording error's
                // message replaces the original one.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }//try-catch

            // Carries the adapter trace, not the message, so callers get the full detail.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());

        } catch (Exception ex) {

            log.info("Ha habido una Exception  en la llamada al Dokusi "
                    + "para consultar un Documento Externo de Notificacion- DOKUSI: " + oidDoc, ex);

            String mensajeExcepcion = "";
            //Grabamos el error en BD
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());

                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);

                // Generic failures are recorded with a fixed code and tipologia 1, unlike the
                // Lan6Excepcion path, which takes ex.gettipologia().
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);

                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoExternoNotificacion()");

                log.error("Error Registrado en BD correctamente. " + idError);

            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea." + " Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }//try-catch

            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }//try-catch

        return docGestor;
    }//getDocumento

    /**
     * Método utilizado para dar de alta un documento externo de notificación
     * en el gestor documental de Dokusi. Los procedimientos REINT se guardan
     * en BBDD. Cualquier excepción es registrada en BBDD mediante los
     * servicios de Dokusi y se relanza como
     * AlmacenDocumentoTramitacionException.
     *
     * @param doc DocumentoGestor con los datos y el contenido del documento
     * de Notificación.
     *
     * @return true si el documento se ha guardado
     * @throws
     * es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException
     */
    public boolean setDocumentoExternoNotificacion(Documento doc) throws AlmacenDocumentoTramitacionException {
        boolean resultado = false;
        String idDocumento = "";
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        int idError = 0;

        try {

            // Same derivation as in getDocumentoExternoNotificacion; here it runs before the
            // adapter is obtained, so a malformed number fails first.
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                //Recuperamos el ejercicio                                     
                if (docGestor.getEjercicio() == 0) {
                    if (ejercicio != null) {
                        docGestor.setEjercicio(Integer.valueOf(ejercicio));
                    }
                }
                //Recuperamos el codigo de Procedimiento
                if (docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")) {
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }

            AdaptadorSQLBD adapt = null;
            try {
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - setDocumento", ex);
                throw ex;
            }//try-catch

            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);
            // A null, empty or REINT Platea code is accepted only when the document's own
            // procedure code is REINT; any other procedure is rejected. A document coded REINT
            // whose Platea code is something else still goes to Dokusi.
            if (idProcedimiento == null || idProcedimiento.isEmpty() || "REINT".equalsIgnoreCase(idProcedimiento)) {
                // Los documentos de procedimientos REINT se guardan en BBDD
                if("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento())){
                    // Returns straight away: nothing is sent to Dokusi and no OID is recorded.
                    return almacenDocumentoDokusiImplBBDD.setDocumentoExternoNotificacionBBDD(docGestor);
                }else{
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
            }

            //Instanciamos el servicio "Dokusi" de Platea.
            log.info("Instanciamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
            Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);


            // Dejamos preparados los atributos obligatorios en DOKUSI: 
            // Titulo documento, Nombre del Fichero, Extension. Solo se setea el contenido después
            Lan6Documento lan6Documento = new Lan6Documento();
            
            lan6Documento.setTipoDocumental("ejgv_d_archivo");
            lan6Documento.setOrigen("CIUDADANIA");
            
            // With a null or empty list, nombreDoc and tituloDoc keep the name sent by Flexia.
            String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
            String nombreDoc = docGestor.getNombreDocumento();
            String tituloDoc = docGestor.getNombreDocumento();
            try {
                if (listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0) {
                    nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                    // Title and name always get the same sanitised value.
                    tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                }
            } catch (Exception ex) {
                log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI", ex);
                throw ex;
            }

            lan6Documento.setTitulo(tituloDoc);
            lan6Documento.setNombre(nombreDoc);

            // These comparisons are case-sensitive: ".JPG" or "XSIG" pass through unchanged.
            if (".jpg".equals(docGestor.getExtension())) {
                docGestor.setExtension("jpg");
            }

            if ("shtml".equals(docGestor.getExtension())) {
                docGestor.setExtension("html");
            }

            // Signature and data files are sent to Dokusi with format "xml".
            if ("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension())) {
                docGestor.setExtension("xml");
            }

            //Comprobamos que la extension no esta vacia, y sino se la "adivinamos"
            if (docGestor.getExtension() == null || docGestor.getExtension().isEmpty()) {
                docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
            }//if (docGestor.getExtension() == null || docGestor.getExtension().isEmpty())

            lan6Documento.setFormat(docGestor.getExtension());

            //Recuperamos la "naturaleza" del documento para Dokusi.
            String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DEAN");
            lan6Documento.setNaturaleza(metadatoNaturaleza);
            log.info("lan6Documento.setTitulo: " + tituloDoc
                    + " lan6Documento.setNombre: " + nombreDoc
                    + " lan6Documento.setFormat: " + docGestor.getExtension()
                    + " lan6Documento.setNaturaleza: " + metadatoNaturaleza);

            try {
                // Wrapped on its own so a failure while loading the content is logged with its own
                // message before the generic handler records it.
                lan6Documento.setContenido(docGestor.getFichero());
            } catch (Exception ex) {
                log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi", ex);
                throw ex;
            }//try-catch   

            //Llamamos al servicio de Platea para guardar el Documento.
            try {
                idDocumento = servicios.guardarDocumento(lan6Documento);
            } catch (Lan6Excepcion ex) {
                log.error("Error en la llamada al servicio al dar de alta un documento externo de notificacion :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi", ex);
                throw ex;
            }//try-catch                

            // Any non-empty id counts as a successful upload; resultado is set before the OID is
            // written to BD.
            if (idDocumento != null && !idDocumento.isEmpty()) {
                log.info("Documento Guardado Correctamente en Dokusi"
                        + " OID- Id_DocumentoGuardado : " + idDocumento);
                resultado = true;

                //Guardamos el OID del doc en la BD de Flexía
                try {
                    // A false result is only logged and the method still returns true. An
                    // exception instead reaches the generic catch, although the document already
                    // exists in Dokusi.
                    boolean result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DEAN", adapt);
                    if (!result) {
                        log.info("Se ha presentado un error a intentar guardar los datos de clave primaria en flexia y relacion con oid del documento subido a dokusi");
                    }
                } catch (Exception ex) {
                    log.error("Error al guardar el OID  y clave del doc en flexia en BD  *** ", ex);
                    throw ex;
                }

            } else {
                // Returns false with no exception and nothing recorded in BD.
                log.info("No se ha podido realizar la operaci\u00c3\u00b3n Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
            }//if (idDocumento != null && !idDocumento.isEmpty())

            return resultado;

        } catch (Lan6Excepcion ex) {

            log.info(" Error Lan6Excepcion al hacer setDocumentoExternoNotificacion - "
                    + "Dokusi - ", ex);

            //Grabamos el error en BD
            try {

                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : ""));

                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();

                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_EXTN", "Error al dar de alta un documento externo de notificacion  en DOKUSI. LLamada Metodo setDocumentoExternoNotificacion()", ex.gettipologia());
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);

                // idDocumento is "" unless guardarDocumento had already returned.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoExternoNotificacion()");

                log.error("Error Registrado en BD correctamente. " + idError);

            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea." + " Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // If recording fails, idError keeps its initial 0.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }//try-catch

            // Carries the adapter trace, matching getDocumentoExternoNotificacion.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());

        } catch (Exception ex) {

            log.info("Ha habido una Exception  en la llamada al Dokusi para dar de alta un"
                    + " Documento Externo de Notificacion- DOKUSI: " + idDocumento, ex);

            String mensajeExcepcion = "";
            //Grabamos el error en BD
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());

                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);

                // Same generic code and tipologia 1 as in getDocumentoExternoNotificacion; only
                // the method name passed to grabarError differs.
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);

                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoExternoNotificacion()");

                log.error("Error Registrado en BD correctamente. " + idError);

            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea." + " Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }//try-catch

            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }//try-catch    
    }//setDocumentoExternoNotificacion

    @Override
    public boolean eliminarDocumentoExternoNotificacion(Documento doc) throws AlmacenDocumentoTramitacionException 
    {
        boolean result = false;
        // The cast sits outside the try. A Documento that is not a DocumentoGestor fails with
        // ClassCastException, and no error is recorded.
        DocumentoGestor docGestor = (DocumentoGestor)doc;
        String oidDoc = "";
        int idError = 0;
        //1.- Recuperamos el adaptador de BD.
        try
        {
            AdaptadorSQLBD adapt = null;

            try
            {
                // The adapter is chosen by the municipality code turned into text. A failure is
                // logged here and then recorded by the generic handler.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            }
            catch (Exception ex)
            {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - eliminarDocumentoExterno", ex);
                throw ex;
            }
            //2.- Recuperar oid / Recuperar codigo de procedimiento para platea.
            //Completamos ejercicio y codigo de procedimiento a partir del numero de expediente.
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty())
            {
                // The expediente number must have at least two "/"-separated parts. For example,
                // "12/ABC/345" gives ejercicio "12" and procedimiento "ABC". A value without "/"
                // throws ArrayIndexOutOfBoundsException, which the generic handler records.
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio =  paramNumExp[0];
                String codProcedimiento =  paramNumExp[1];

                // An ejercicio of 0 is treated as unset. A value already set is kept, and only
                // then is the first part parsed, so a non-numeric part fails only here.
                if (docGestor.getEjercicio() == 0 && ejercicio != null) {
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                if (docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")) {
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }

            // The same "DEAN" key is used for the OID lookup and for both deletions below, so all
            // three address the same records.
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DEAN", adapt);

            // With no OID, Dokusi is never called and only the database row is removed.
            if (oidDoc != null && !"".equals(oidDoc))
            {
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);
                // This check runs before any deletion, so a missing Platea code leaves both Dokusi
                // and the database unchanged.
                if (idProc == null || idProc.equals(""))
                {
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
                //3.- a Dokusi-Platea Vamos....
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);

                try
                {
                    // Dokusi is deleted before the database rows. If this call throws, nothing in
                    // the database is touched. If it succeeds and the row delete below returns
                    // false, the document is gone from Dokusi while its row and relation row stay,
                    // and the method returns false.
                    String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                    log.info("Documento externo de notificacion eliminado correctamente - Respuesta del servicio dokusi al borrar"+result_borrarDokusi);
                }
                catch (Lan6Excepcion ex)
                {
                    log.info("Ha habido un error Lan6Exception al eliminar un documento externo de notificacion de DOKUSI " + oidDoc + " Expediente : " + docGestor.getNumeroExpediente(), ex);
                    throw ex;
                }
                //4.- Borramos el registro en BD.
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DEAN", adapt);
                // The OID relation is removed only after the document row is gone; if the row delete
                // fails both remain and result stays false.
                if (result_borrarSoloBD)
                {
                    //5Borramos tambien registro de relacion
                    result =  MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DEAN", adapt);
                   
                }
                else
                {
                    log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente());
                }
            }
            else
            {
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD");
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DEAN", adapt);
                if (!result_borrarSoloBD)
                {
                    log.info("No se ha podido Eliminar el documento externo de notificacion de BD " + docGestor.getNumeroExpediente());
                }
                else
                {
                    result = result_borrarSoloBD;
                }
            }
            // False here means a database delete reported failure without throwing. Exceptions
            // never reach this return.
            return result;
        }
        catch (Lan6Excepcion ex)
        {
            log.info(" Error Lan6Excepcion al eliminarDocumentoExternoNotificacion - Dokusi - ", ex);

            //Registrar Error en BD de Adaptadores de platea.
            try
            {
                // getMessages() may be empty, so the first message is read only when present.
                log.info("Vamos a registrar el error en BD : "+ (ex.getMessages().size() > 0?ex.getMessages().get(0).toString():""));

                // The cause text is "message - toString" when the cause has a message, only
                // toString when it has none, and "" when there is no cause.
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                String mensajeExcepcion = (ex.getMessages().size() > 0?ex.getMessages().get(0).toString():"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,"PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_EXTN", "Error al eliminar un documento externo de Notificacion en DOKUSI. LLamada Metodo eliminarDocumentoExternoNotificacion", ex.gettipologia());
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoExternoNotificacion()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex1)
            {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }

            // The id returned by grabarError travels in the exception so the caller can refer to
            // the stored record.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        }
        catch (Exception ex)
        {
            log.info("Ha habido una Exception  en la llamada al Dokusi para eliminar un Documento Externo de Notificacion- DOKUSI: " + oidDoc, ex);

            String mensajeExcepcion = "";
            //Registrar Error en BD de Adaptadores de platea.
            try
            {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());

                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,"PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoExternoNotificacion()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex1)
            {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }

            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
    }

    /**
     * This method always throws. If recording the unsupported call fails, the caller gets
     * AlmacenDocumentoTramitacionException with code 1 instead of UnsupportedOperationException.
     */
    @Override
    public String getFirmaDocumentoExternoNotificacion(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException 
    {
        //Registrar Error en BD de Adaptadores de platea.
        try
        {
            registrarErrorLLamadaMetodosNoSoportados("getFirmaDocumentoExternoNotificacion()");
        }
        catch (Exception ex1)
        {
            log.info("Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + "UnsupportedOperationException ", ex1);
            throw new AlmacenDocumentoTramitacionException(1, ex1.getMessage());
        }
        throw new UnsupportedOperationException("Not supported yet. / Operacion no soportada - Plugin de Dokusi - Flexia");
    }

    @Override
    public String getNombreServicio()
    {
        return "DOKUSI";
    }

    /**
     * A null or empty code returns false without querying the manager.
     */
    private boolean validarDokusiActivoProcedimiento(String codProcedimiento, Connection con) throws Exception
    {
        boolean dokusiActivo = false;
        if (codProcedimiento != null && !codProcedimiento.isEmpty())
        {
            dokusiActivo = MeLanbideDokusiManager.getInstance().validarDokusiActivoProcedimiento(codProcedimiento, con);
        }
        else
        {
            log.error(this.getClass().getName() + ".validarDokusiActivoProcedimiento - Retornamos false porque codProcedimiento llega a nul o vacio ");
        }
        return dokusiActivo;
    }

    /*Registra en BD la llamada a un metodo no soportado por el Plugin de Dokusi*/
    private void registrarErrorLLamadaMetodosNoSoportados(String nombreMetodo) throws Exception
    {
        try
        {
            log.info("Vamos a registrar la llmada a un Metodo No Soportdo");
            String causaExcepcion = "LLamada a metodos no Implementados";
            String mensajeExcepcion = "Se ha realizado la llmada a un metodo no implementado en el Plugin de Dokusi";
            String trazaError = nombreMetodo;
            int idError = 0;

            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                    "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERR_MET_NOSUPPOR",
                    "MÃ©todo no Soportado por el plugin DOKUSI. Metodo no implementado.", 1);
            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, new Exception("MÃ©todo no Soportado por el plugin DOKUSI. Metodo no implementado."));
            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, null, "", "", this.getClass().getName() + "." + nombreMetodo);
            log.error("Error Registrado en BD correctamente. " + idError);
        }
        catch (Exception ex)
        {
            log.info("Exception al registrar error en llamadas a Metodos no Soportados", ex);
            throw ex;
        }
    }

    /**
     * Establece el codigo de Procedimiento de un documento de Anotacion de Registro:
     *  si es escaneado con digitalizacion finalizada, el de la anotacion de registro;
     *  si es escaneado sin finalizar, el configurado en el properties;
     *  si no es escaneado y no trae codigo, el del asunto de la anotacion.
     * @param docGestor
     * @param esDocScaneado
     * @param esDigiFinalizada
     * @param con
     * @throws java.lang.Exception
     */
    public void establecerCodProcedimientoDocRegistro(DocumentoGestor docGestor, Boolean esDocScaneado, Boolean esDigiFinalizada, Connection con) throws Exception
    {
        String codProcedimiento = docGestor.getCodProcedimiento();
        try
        {
            log.info("establecerCodProcedimientoDocRegistro -NoError- Cod. Procedimiento Recibido en  docGestor.getCodProcedimiento(): " + docGestor.getCodProcedimiento());

            if (esDocScaneado)
            {    
                // With digitization finished, the registry entry must have a procedure code. There
                // is no fallback to the configured value, and an empty result aborts with code 1.
                if (esDigiFinalizada) {  // recuperamos el codigo de procedimiento de la anotacion de registro correspondiente.
                    
                    codProcedimiento = MeLanbideDokusiManager.getInstance().obtenerCodProcedimientoAnotacionRegistro(docGestor, con);
                    if (codProcedimiento == null || "".equalsIgnoreCase(codProcedimiento)) 
                    {
                        //Error Doc digitalizado y finalizada no tiene asignado procedimiento de alta anotacion de Registro
                        log.info("establecerCodProcedimientoDocRegistro - Doc. Escaneado/Dig. Finalizada pero no hay cod Procedimiento asignado en Entrada de Registro");
                        throw new AlmacenDocumentoTramitacionException(1,"Codigo de Proecimiento no asignado a entrada de registro. Documento Escaneado y Digitalizacion Finalizada");
                    }
                    log.info("establecerCodProcedimientoDocRegistro -NoError- Doc Escaneado/DigitalizaciÃ³n Finalizada. Asignamos : " + codProcedimiento);
                } else  {
                     // For scanned documents still in digitization, the configured value is used
                     // as read, with no empty check.
                     codProcedimiento = ConfigurationParameter.getParameter("CODIGO_PROC_DOCS_ESCANEADOS_REGISTRO", "MELANBIDE_DOKUSI");
                }
                log.info("establecerCodProcedimientoDocRegistro -NoError- Doc Escaneado. Asignamos : " + codProcedimiento);
            }
            else
            {
                if (docGestor.getCodProcedimiento() != null && !docGestor.getCodProcedimiento().equals(""))
                {
                    log.info("establecerCodProcedimientoDocRegistro -NoError- No modificamos cod. Procedimiento. No es un Doc Escaneado y viene el codigo del procedimiento en el Objeto.");
                }
                else
                {
                    codProcedimiento = MeLanbideDokusiManager.getInstance().obtenerCodProcedimientoAnotacionRegistro(docGestor, con);
                    log.info("establecerCodProcedimientoDocRegistro -NoError- Doc No Escaneado - No Proc en Atributo. Asignamos desde Asunto de la Anotacion: " + codProcedimiento);
                }
            }
            docGestor.setCodProcedimiento(codProcedimiento);
        }
        catch (Exception e)
        {
            //Error al obtener el cod Proc
            log.error ("Error al establecerCodProcedimientoDocRegistro " + e.getMessage(),e);
            throw e;
        }
    }

    /**
     * Unlike getFirmaDocumentoExternoNotificacion, a failure to record is only logged here. The
     * caller always gets UnsupportedOperationException.
     */
    @Override
    public boolean setDocumentoExternoFicheroCSV(Documento doc) throws AlmacenDocumentoTramitacionException 
    {
        //Registrar Error en BD de Adaptadores de platea.
        try
        {
            registrarErrorLLamadaMetodosNoSoportados("setDocumentoExternoFicheroCSV");
        }
        catch (Exception ex)
        {
            log.error("Error al enviar mail en un metodo no implementado en ALmacen Dokusi.", ex);
        }
        throw new UnsupportedOperationException("Not supported yet. Metodo no implementado en la la clase Implementacion Dokusi");
    }

    /**
     * Steps: load the original, map it, swap number and template, find its OID with key "DT", copy
     * in Dokusi, revert a "V" signature state, insert the copy in the database, and link the new
     * OID to it.
     */
    @Override
    public void setDocumentoDuplicado(DocumentoFirma doc, String[] params) throws AlmacenDocumentoTramitacionException 
    {
        String mensajeExcepcion = "";
        int idError = 0;
        AdaptadorSQLBD adapt = null;
        Connection con = null;
        String idDocumento = "";
        DocumentosExpedienteDAO documentosExpedienteDAO = DocumentosExpedienteDAO.getInstance();
        DocumentoGestor docGestor = new DocumentoGestor();

        try
        {
            adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(doc.getCodMunicipio()));
            con = adapt.getConnection();
            //Recuperar datos completos del doc     
            DocumentoFirma datosCompletosDocOriginal = doc;
            log.info("Vamos a tratar el Documento: " + datosCompletosDocOriginal.getNumExpediente() + " - NumDoc: " + datosCompletosDocOriginal.getNumeroDocumento() + " - Plantilla: " + datosCompletosDocOriginal.getCodDocumento());
            // Data is loaded into the caller's object, so the mapping below sees the full record,
            // not only the fields passed in.
            documentosExpedienteDAO.getDocumentoTramitacionConFirma(datosCompletosDocOriginal, con);
            log.info("Recuperados los datos completos del Doc Original con getDocumentoTramitacionConFirma");
            docGestor = MeLanbideDokusiUtil.mapearDocumentoFirmaToDocumentoGestor(datosCompletosDocOriginal);
            log.info("Mapeo desde DocumentoFirma DocumentoGestor - Hecho " + docGestor.getNombreDocumento() + " - NumDoc: " + docGestor.getNumeroDocumento() + " - Plantilla: " + docGestor.getCodDocumento());
            //Cuando duplica tenemos num y cod de doc a la inversa. Lo corregimos aqui
            int numDocAux = datosCompletosDocOriginal.getCodDocumento();
            int codDocAux = datosCompletosDocOriginal.getNumeroDocumento();
            docGestor.setCodDocumento(codDocAux);
            docGestor.setNumeroDocumento(String.valueOf(numDocAux));
            log.info("Inverse de Num y Cod Docu Hecho:  NumDoc: " + docGestor.getNumeroDocumento() + " - Plantilla: " + docGestor.getCodDocumento());
            //Recuperar OId --------------------------------------------------------------------------
            docGestor.setIdDocGestor(MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DT", adapt));
            log.info("OId recogido de Dokusi y puesto en DocumentoGestor a Copiar.- Hecho - : " + ((docGestor.getIdDocGestor() != null ? docGestor.getIdDocGestor() : "-")));
            //Duplicar en Dokusi----------------------------------------------------------------------
            String oidDokuiDcoCopia = setDocumentoDuplicadoEnDokusi(docGestor);
            log.info("OId-DocumentoCopia : " + oidDokuiDcoCopia);
            if ("V".equalsIgnoreCase(datosCompletosDocOriginal.getEstadoFirma()))
            {
                log.info("Es una copia lo que vamos a Duplicar - Hacemos Revert ...");
                //Revert de estado tambien .. 
                documentosExpedienteDAO.revertEstadoDuplicadoDocumentoTramitacionConFirma(datosCompletosDocOriginal, con);
            }
            //Duplicar en BD y asignar el numero del documento nuevo
            docGestor.setNumeroDocumento(String.valueOf(documentosExpedienteDAO.setDocumentoTramitacionConFirma(datosCompletosDocOriginal, adapt, con)));
            //ins tabla relacion
            MeLanbideDokusiDAO.getInstance().insertOIDDokusiTablaRelacionDocTramitacion(oidDokuiDcoCopia, docGestor, con);
        }
        catch (AlmacenDocumentoTramitacionException ex)
        {
            log.error("Se ha producido un error dar de alta el  Documento de tramitacion en el Expediente " + docGestor.getNumeroExpediente(), ex);         
            throw ex;
        }
        catch (Exception ex)
        {
            log.error("Se ha producido un error dar de alta el  Documento de tramitacion en el Expediente " + docGestor.getNumeroExpediente(), ex);
            // An exception whose message is exactly one of these two codes is rethrown without a
            // new record, so idError stays 0. Any other message, including null, is recorded under
            // FLEX_PLUG_DOK_SETDOC_TRAM.
            if ((ex.getMessage() == null || !ex.getMessage().equals("FLEX_PLUG_DOK_SETDOC_TRAM")) && (ex.getMessage() == null || !ex.getMessage().equals("FLEX_PLU_DOK_SETD_TRA_REL")))
            {
                //Registrar Error en BD de Adaptadores de platea.
                log.info("Excepcion General al  guardar documento en Dokusi - ", ex);
                try
                {
                    log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                    String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                    mensajeExcepcion = ex.getMessage();
                    String trazaError = ExceptionUtils.getStackTrace(ex);
                    Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,"PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_TRAM", "Error al dar de alta un documento de tramitaciÃ³n en Dokusi. LLamada Metodo SetDocumento()", 1);
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDuplicado()");
                    log.error("Error Registrado en BD correctamente. " + idError);
                }
                catch (Exception ex1)
                {
                    log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                    throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                }
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
        finally
        {
            // The connection goes back to the adapter on every path once the adapter was obtained.
            // A failure here is only logged and does not replace an exception already thrown.
            try
            {
                if (adapt != null)
                {
                    adapt.devolverConexion(con);
                }
            }
            catch (Exception e)
            {
                log.error("GetDocumentoPresentado - Error al cerrar la conexion BBDD", e);
            }
        }

    }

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
        boolean result = eliminarDocumento(docGestor);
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
                log.info(("Vamos a registrar el error en BD : " + (e.getMessages().size() > 0 ? e.getMessages().get(0).toString() : "" )));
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
