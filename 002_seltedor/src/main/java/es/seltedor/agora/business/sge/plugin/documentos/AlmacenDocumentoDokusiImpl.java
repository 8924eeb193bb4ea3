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
 * Stores tramitación documents in Dokusi through Lan6DokusiServicios. REINT procedures without a
 * Platea procedure code are stored in the database instead. Every failure leaves as
 * AlmacenDocumentoTramitacionException, except the ClassCastException from the cast below, which
 * happens before the try.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento{

    private final org.apache.log4j.Logger       log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);    
    ResourceBundle      melanbideDokusiConfig   = ResourceBundle.getBundle("MELANBIDE_DOKUSI");
    ResourceBundle      documentosConfig        = ResourceBundle.getBundle("documentos");      
    SimpleDateFormat    formatDateLogMetodos    = new SimpleDateFormat("yyyyMMddHHmmssSSS");   
    private AlmacenDocumentoDokusiImplBBDD      almacenDocumentoDokusiImplBBDD = new AlmacenDocumentoDokusiImplBBDD();  
	
	/**
     * Guarda un documento
     *
     * @param doc documento a guardar. debe ser un objeto DocumentoGestor
     * @return true o false dependiendo del resultado de la operación
     */
    @Override
    public boolean setDocumento(Documento doc)throws AlmacenDocumentoTramitacionException {
        boolean resultado       = false;
        String idDocumento      = "";
        String idProcedimiento  = "";
        DocumentoGestor docGestor = (DocumentoGestor) doc;        
        AdaptadorSQLBD adapt    = null;
        Connection con          = null;
        // This stays 0 unless an error record was written. It is the id carried by every
        // AlmacenDocumentoTramitacionException this method throws.
        int idError             = 0;
        try {            
            // The adapter is chosen by municipality. The connection taken from it is used for the
            // local lookups and links, and is handed back in finally.
            adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            con = adapt.getConnection();            
            idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), adapt);           
           
            
            // With no Platea procedure code, only REINT (any letter case) goes to the database.
            // Any other procedure throws an Exception whose message is not one of the two codes,
            // so it is registered as a general error.
            if (idProcedimiento == null || idProcedimiento.equals("")) {
                // Si es REINT lo subimos a BBDD.
                if ("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento())){
                    // Returning here still runs the finally block, which hands the connection
                    // back.
                    return almacenDocumentoDokusiImplBBDD.setDocumentoBBDD(docGestor);
                }else{
                    log.error("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento() );
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
            } else {                
                //***********************************************************
                //Instanciar la clase de Servicios
                //***********************************************************
                log.info("Instanciamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);
                //Creamos objeto de tipo Doumento del API de Dokusi para gurdar en dokusi y le aginamos valores
                Lan6Documento lan6Documento = new Lan6Documento();
                //Recuperar el tipo documental de la plantilla.
                String tipoDocumental = MeLanbideDokusiManager.getInstance().getTipoDocumentoPlantilla(docGestor.getCodMunicipio(), docGestor.getCodProcedimiento(), 
                                          docGestor.getCodTramite(), docGestor.getCodDocumento(), con );
                log.info("Documento: " +  doc.getNombreDocumento() + " Tipo documental recuperado de PLANTILLA: " + tipoDocumental + ".");
                // An empty template type falls back to "ejgv_d_archivo". A null one throws here
                // and ends as a general error.
                lan6Documento.setTipoDocumental((tipoDocumental.equals("")) ?  "ejgv_d_archivo" : tipoDocumental);
                lan6Documento.setOrigen("ADMINISTRACION");
                //Comprobamos si hay que sustituir Caracteres No permitidos
                //*****************************************************************
                String [] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
                // If the list of disallowed characters is null or empty, name and title stay empty
                // strings. They are sent to Dokusi and used for the extension guess as they are.
                String nombreDoc = "";
                String tituloDoc = "";
                log.info("Antes de comprobar caracteres No permitidos : Nombre del Documento recibido de Flexia " + docGestor.getNombreDocumento() );
                try{
                    if(listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0){
                         // Name and title come from the same source and the same substitution, so
                         // they always hold the same value.
                         nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                         tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                    }
                }catch (Exception ex) {
                    log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI", ex);
                    throw ex;
                }
                                
                //Despues de sustituidos los caracteres No Permitidos devemos setear los nombres al objeto documento
                log.info("Nombre Documento retornado por susituirCaracteresEspeciales :  " + nombreDoc);
                lan6Documento.setTitulo(tituloDoc);
                lan6Documento.setNombre(nombreDoc);
                
                // Algunas extensiones se normalizan antes de asignar el formato
                if (".jpg".equals(docGestor.getExtension())) docGestor.setExtension("jpg");
                if ("shtml".equals(docGestor.getExtension())) docGestor.setExtension("html");
                if ("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension())) docGestor.setExtension("xml");
                
                // The extension is guessed from the cleaned name only when it is still null or
                // empty after normalisation.
                if(docGestor.getExtension() == null || docGestor.getExtension().isEmpty()){
                    docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
                }
                lan6Documento.setFormat(docGestor.getExtension());
                // Only the exact value "1" turns either option on. A null parameter throws at the
                // equals calls and ends as a general error.
                String convertirPDF = ConfigurationParameter.getParameter("CONVERTIR_PDF","MELANBIDE_DOKUSI");
                String addLocalizacion = ConfigurationParameter.getParameter("ADD_LOCALIZADOR","MELANBIDE_DOKUSI");
                // The PDF check ignores case. Example: format "PDF" sets PDFA and leaves
                // conversion off, even when CONVERTIR_PDF is "1".
                if ("pdf".equalsIgnoreCase(lan6Documento.getFormat())) { 
                    log.info("ASignamos PDFA ");
                    lan6Documento.setPDFA(true); 
                }
                
                if (convertirPDF.equals("1") && !"pdf".equalsIgnoreCase(lan6Documento.getFormat())) {
                    lan6Documento.setConvertirAPdf(true);
                }else{
                    lan6Documento.setConvertirAPdf(false);
                }
                if (addLocalizacion.equals("1")) {
                    lan6Documento.setConLocalizador(true);
                }else{
                    lan6Documento.setConLocalizador(false);
                }
                // Se usa siempre la naturaleza del tipo DT
                String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DT");
                lan6Documento.setNaturaleza(metadatoNaturaleza);
                log.info( "lan6Documento.setTitulo: " + tituloDoc + 
                        " lan6Documento.setNombre: " + nombreDoc +
                        " lan6Documento.setFormat: " + docGestor.getExtension() + 
                        " lan6Documento.setNaturaleza: " + metadatoNaturaleza + 
                        " lan6Documento.setPDFA: " + lan6Documento.isPDFA() + 
                        " lan6Documento.setConvertirAPdf: " + lan6Documento.isConvertirAPdf()); 
                
                try{
                    // The content is set before the branch split, so a failure here aborts both
                    // paths before anything is uploaded.
                    lan6Documento.setContenido(docGestor.getFichero());
                }catch (Exception ex) {
                    log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi", ex);
                    throw ex;
                }
                
                // Documents for a relation of expedientes link their local data with "DCRE"
                // instead of "DT". Their failures are registered under FLEX_PLU_DOK_SETD_TRA_REL.
                if (docGestor.isDocRelacion()) {
                    // NO debe de formar parte de ningún expediente
                    // Si ya existe en Flexia Guardamos sol y salimos.
                    if (MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DCRE", con)) return true;
                    try {
                        idDocumento = servicios.guardarDocumento(lan6Documento);
                    }
                    catch (Lan6Excepcion ex) {
                        log.error("Error en la llamada al servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi", ex);
                        //*********************************************************************************************************
                        // Registrar Info Error Excepcion capturada en Dokusi. Llamada a Servicios Registrar Error Servicio Dokusi.
                        //*********************************************************************************************************
                        try {
                            log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)? ex.getMessages().get(0).toString().toString() : ""));
                            String causaExcepcion = (ex.getCause() != null) ? (ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() : "";
                            String mensajeExcepcion = (ex.getMessages().size()>0)? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)"; 
                            String trazaError = ex.getTrazaExcepcion();
                            Lan6ErrorBean errorBean = new Lan6ErrorBean (causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLU_DOK_SETD_TRA_REL" ,"Error al dar de alta un documento de tramitaci\u00f3n en Dokusi, para una relaci\u00f3n de expedientes. LLamada Metodo SetDocumento()", ex.gettipologia());
                            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                            // idDocumento is still "" here because guardarDocumento did not
                            // return.
                            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento , "", this.getClass().getName() + ".setDocumento()" );
                            log.error("Error Registrado en BD correctamente. " + idError);                       
                        } catch (Exception ex1) {
                            log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                            // If registering fails, this exception's message is neither code. The
                            // general handler therefore tries once more to register it as a
                            // general error.
                            throw ex1;
                        }
                        //******* Fin Registrar Info Error Excepcion capturada en  Servicios
                        throw new Exception("FLEX_PLU_DOK_SETD_TRA_REL");
                    }                    
                    // A null or empty id from Dokusi returns false without throwing and without
                    // writing an error record.
                    if (idDocumento != null && !"".equals(idDocumento)) {
                        log.info("Documento de una relacion de Expedientes Guardado Correctamente en Dokusi OID- Id_DocumentoGuardado : " + idDocumento);
                        resultado = true;
                        try{
                            // By now the document is already in Dokusi. A false result only gets
                            // logged and the method still returns true. An exception ends in the
                            // general handler, so the caller gets an error although the upload
                            // succeeded.
                            boolean result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DCRE", con);
                            if (!result) log.info("No se ha podido guardar los datos del documento y la relacion con el oid de dokusi");                                                    
                        }catch (Exception ex){
                            log.error("Se ha presentado un error a intentar gguardar los datos del documento y la relacion con el oid de dokusi de DOC subido a  dokusi *** ", ex);
                            throw ex;
                        }                        
                    } else {
                        log.info("No se ha podido realizar la operaci\u00f3n Guardar Documento de Una relacion de Expedientes - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");                        
                    }     
                    return resultado;
                }  // Fin docRelacion.                
                
                // *****************************************************************
                // ***** Llamada normal al Metodo setDocumento
                // *****************************************************************
                // Si tiene modificar permitido
                // Si ya existe en Flexia Guardamos sol y salimos.                                
                if (MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DT", con)) return true;
                
                try {
                    idDocumento = servicios.guardarDocumento(lan6Documento);                    
                }
                catch (Lan6Excepcion ex) {
                    log.error("Error en la llamada al servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi", ex);                    
                    //*********************************************************************************************************
                    // Registrar Info Error Excepcion capturada en Dokusi. Llamada a Servicios Registrar Error Servicio Dokusi.
                    //*********************************************************************************************************
                    try {
                        log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)? ex.getMessages().get(0).toString().toString() : ""));
                        String causaExcepcion = (ex.getCause() != null) ? (ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() : "";
                        String mensajeExcepcion = (ex.getMessages().size()>0)? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)"; 
                        String trazaError = ex.getTrazaExcepcion();
                        Lan6ErrorBean errorBean = new Lan6ErrorBean (causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_TRAM" , "Error al dar de alta un documento de tramitaci\u00f3n en Dokusi. LLamada Metodo SetDocumento()", ex.gettipologia());
                        ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                        idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento , "", this.getClass().getName() + ".setDocumento()" );
                        log.error("Error Registrado en BD correctamente. " + idError);                       
                    } catch (Exception ex1) {
                        log.error(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                        throw ex1;
                    }
                    //******* Fin Registrar Info Error Excepcion capturada en  Servicios
                    throw new Exception("FLEX_PLUG_DOK_SETDOC_TRAM");
                }                
                // A null or empty id returns false with no error record.
                if (idDocumento != null && !"".equals(idDocumento)) {
                    log.info("Documento Guardado Correctamente en Dokusi OID- Id_DocumentoGuardado : " + idDocumento);
                    resultado = true;     //Documento Guardado Correctamente en Dokusi                                    
                    try{
                        // Same as the relation branch, but the local data is linked with "DT". A
                        // false result still returns true; an exception becomes a registered
                        // general error after a successful upload.
                        boolean result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DT", con);
                        if (!result) log.info("No se ha podido guardar los datos del documento Primary Key y la relacion con oid en flexia de DOC subido a  dokusi");                                                    
                    }catch (Exception ex){
                        log.info("Se ha presentado un error alguardar los datos del documento Primary Key y la relacion con oid en flexia de DOC subido a  dokusi *** ", ex);
                        throw ex;
                    }
                    
                } else {
                    log.info("No se ha podido realizar la operaci\u00f3n Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");                    
                }     
                return resultado;                
            }
        } catch (BDException e) {
            log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - setDocumento", e);  
            throw new AlmacenDocumentoTramitacionException(idError, e.getMessage());
        }catch (Lan6Excepcion e) {
            log.error("Error al guardar documento en Dokusi - Traza desde jar de dokusi", e);                        
            //*********************************************************************************************************
            // Registrar Info Error Excepcion capturada en Dokusi. Llamada a Servicios Registrar Error Servicio Dokusi.
            //*********************************************************************************************************
            String mensajeExcepcion = "";
            try {
                log.info("Vamos a registrar el error en BD : " + ((e.getMessages().size()>0)? e.getMessages().get(0).toString().toString() : ""));
                String causaExcepcion = (e.getCause() != null) ? (e.getCause().getMessage() != null) ? e.getCause().getMessage() + " - " + e.getCause().toString() : e.getCause().toString() : "";
                mensajeExcepcion = (e.getMessages().size()>0)? e.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)"; 
                String trazaError = ExceptionUtils.getStackTrace(e);
                Lan6ErrorBean errorBean = new Lan6ErrorBean (causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_TRAM" , "Error al dar de alta un documento de tramitaci\u00f3n en Dokusi. LLamada Metodo SetDocumento()", e.gettipologia());
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, e);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento , "", this.getClass().getName() + ".setDocumento()" );
                log.error("Error Registrado en BD correctamente. " + idError);                       
            } catch (Exception ex) {
                log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + e.getMessage(), ex);
                // If registering fails, the caller gets the registration error's message, not the
                // Dokusi one.
                throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
            }
            //******* Fin Registrar Info Error Excepcion capturada en  Servicios
            throw new AlmacenDocumentoTramitacionException(idError, mensajeExcepcion);            
        } catch (AlmacenDocumentoTramitacionException ex){            
            log.error("Se ha producido un error dar de alta el  Documento de tramitacion en el Expediente " + docGestor.getNumeroExpediente(), ex);
            throw ex;
        }catch (Exception ex){
            log.error("Se ha producido un error dar de alta el  Documento de tramitacion en el Expediente " + docGestor.getNumeroExpediente(), ex);
            //*********************************************************************************************************************************************************
            // Si ya se ha creado el error porque se presenta una excepcion o incidencia al guardar o modificar, en la llamada al adaptador de Platea no se crea otro
            // de tipo general.
            if ((ex.getMessage() != null && ex.getMessage().equals("FLEX_PLUG_DOK_SETDOC_TRAM")) || (ex.getMessage() != null && ex.getMessage().equals("FLEX_PLU_DOK_SETD_TRA_REL"))){
                
            }else{
                log.info("Excepcion General al  guardar documento en Dokusi - ", ex);
                //*********************************************************************************************************
                // Registrar Info Error Excepcion capturada en Dokusi. Llamada a Servicios Registrar Error Servicio Dokusi.
                //********************************************************************************************************* 
                String mensajeExcepcion = "";
                try {
                    log.info("Vamos a registrar el error en BD : " +  ex.getMessage());
                    String causaExcepcion = (ex.getCause() != null) ? (ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() : "";
                    mensajeExcepcion = ex.getMessage(); 
                    String trazaError = ExceptionUtils.getStackTrace(ex);
                    // General errors are registered with tipología 1, because no Lan6Excepcion is
                    // available to supply one.
                    Lan6ErrorBean errorBean = new Lan6ErrorBean (causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_TRAM" , "Error al dar de alta un documento de tramitaci\u00f3n en Dokusi. LLamada Metodo SetDocumento()", 1);
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento , "", this.getClass().getName() + ".setDocumento()" );
                    log.error("Error Registrado en BD correctamente. " + idError);                       
                } catch (Exception ex1) {
                    log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                    // A failed registration replaces the original error in the exception, but the
                    // original is still logged above.
                    throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                }
                //******* Fin Registrar Info Error Excepcion capturada en  Servicios                            
            }                
            //*********************************************************************************************************************************************************
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
            
        } finally {            
            try {
                // This runs on every path, including the early returns. A failure while handing
                // back the connection is only logged, so it cannot hide the outcome or the
                // exception already in flight.
                if(adapt != null) adapt.devolverConexion(con);
            } catch (Exception e) {
                log.error("GetDocumentoPresentado - Error al cerrar la conexion BBDD", e);
            }
        }
    }            	

}
