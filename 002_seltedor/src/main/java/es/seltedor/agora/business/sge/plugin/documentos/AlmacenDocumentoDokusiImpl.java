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
 * Stores tramitación documents in Dokusi through Lan6DokusiServicios. REINT procedures without a
 * Platea procedure code are stored in the database instead. Failures leave as
 * AlmacenDocumentoTramitacionException, except a ClassCastException from casting the argument to
 * DocumentoGestor before the try, and UnsupportedOperationException from unsupported operations.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento{

    private final org.apache.log4j.Logger       log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);    
    // BUNDLE DE CONFIGURACION PROPIO DEL MODULO MELANBIDE_DOKUSI
    ResourceBundle      melanbideDokusiConfig   = ResourceBundle.getBundle("MELANBIDE_DOKUSI");
    ResourceBundle      documentosConfig        = ResourceBundle.getBundle("documentos");      
    /**
     * Timestamps for the Begin/End log lines, 17 digits from year down to milliseconds with no
     * separators.
     */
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
                // If the list of disallowed characters is null or empty, name and title keep the
                // name sent by Flexia.
                String nombreDoc = docGestor.getNombreDocumento();
                String tituloDoc = docGestor.getNombreDocumento();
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
                            log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)? ex.getMessages().get(0).toString() : ""));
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
                        log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)? ex.getMessages().get(0).toString() : ""));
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
                log.info("Vamos a registrar el error en BD : " + ((e.getMessages().size()>0)? e.getMessages().get(0).toString() : ""));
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
                                    log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)? ex.getMessages().get(0).toString():""));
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
                                    log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)? ex.getMessages().get(0).toString():""));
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
                        log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)? ex.getMessages().get(0).toString():""));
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

   
   /**
    * Deletes a tramitacion document from Dokusi and then from the Flexia tables. Relation
    * documents use type "DCRE" and expediente documents use "DT". Returns true only if the last
    * database step succeeded. Any failure is recorded through GestionarErroresDokusi where
    * possible and rethrown as AlmacenDocumentoTramitacionException.
    */
   public boolean eliminarDocumento(Documento doc) throws AlmacenDocumentoTramitacionException 
   {
       // Set only by the final database step of a branch. Every path that fails without throwing
       // returns false.
       boolean result = false;
       // The cast sits outside the try, so a Documento that is not a DocumentoGestor escapes as an
       // unchecked ClassCastException instead of an AlmacenDocumentoTramitacionException.
       DocumentoGestor docGestor = (DocumentoGestor) doc;
       
       // Starts as "" so that the logs and error records always have an OID value, even when the
       // failure happens before the lookup.
       String oidDoc = "";
       // Stays 0 unless grabarError returns a value. It is passed into every
       // AlmacenDocumentoTramitacionException.
       int idError = 0;
       
       try {
           AdaptadorSQLBD adapt = null;
           try{
              adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
           }
           catch (Exception ex){
               log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - eliminarDocumento", ex);
               // Without an adapter no lookup can run, so the failure goes straight to the general
               // handler.
               throw ex;
           }

           if (docGestor.isDocRelacion()) {
                // Se debe recuperar el ejercicio del numero de relacion
                if (docGestor.getEjercicio()==0 && docGestor.getNumeroRelacion() != null && !docGestor.getNumeroRelacion().isEmpty()){
                    // Only the first "/"-separated part is used. For "15/ABC/7" the ejercicio
                    // becomes 15. A non-numeric first part makes Integer.valueOf throw
                    // NumberFormatException, which the general handler reports.
                    String paramNumExp[] = docGestor.getNumeroRelacion().split("/");
                    String ejercicio = paramNumExp[0];
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }

                //Si el documento no se encuentra como borrado en la tabla de relacion no hacemos nada con el documento
                //Relacion "DCRE" o Expediente "DT"
                oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DCRE", adapt);
                if(oidDoc!= null && !oidDoc.isEmpty()){
                    // Recuperacion del Codigo del Procedimiento para el Servicio Platea mediante el numero de expediente
                    // Para esto pasamos el numero de expediente
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);
                    // Aborts before anything is deleted, so Dokusi and the database stay in step.
                    if (idProc == null || idProc.equals("")){
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }
                    // Instanciamos el Servicio de Dokusi
                    log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios("+idProc+");");
                    // A new service is built for each call, bound to the Platea procedure code
                    // just resolved.
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    //Invocamos el Servicio de Borrado de OID en el Dokusi
                    try{
                        String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                        log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);
                    }
                    catch (Lan6Excepcion ex) {
                        log.info("Ha habido un error el eliminar el documento de tramitacion en una relacion de expedientes desde DOKUSI " + oidDoc + " relacion : " + docGestor.getNumeroRelacion(), ex);
                        try {
                            // Only the first message of the Lan6Excepcion is logged and stored. An
                            // empty list gives "" in the log and a fixed text in the record.
                            log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : ""));
                            // The cause is recorded as its message plus its toString when it has a
                            // message, otherwise as toString alone, and as "" when there is no
                            // cause.
                            String causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                            String mensajeExcepcion = ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                            String trazaError = ex.getTrazaExcepcion();
                            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLU_DOK_DELD_TRA_REL", "Error al eliminar un documento de tramitación en Dokusi, para una relación de expedientes. LLamada Metodo eliminarDocumento()", ex.gettipologia());
                            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumento()");
                            log.error("Error Registrado en BD correctamente. " + idError);
                        } catch (Exception ex1) {
                            log.info(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                            // If the error cannot be recorded, that failure is passed to the outer
                            // handlers in place of the Dokusi one.
                            throw ex1;
                        }
                        //Se da un fallo al no poder borrar el documento en Dokusi, por tanto
                        //No podemos dejar borrar el documento en flexia para que podamos volver a intentar su borrado.
                        throw new Exception("FLEX_PLU_DOK_DELD_TRA_REL");    //CODIGO QUE DISPONEMOS PARA UNA RELACION

                    }

                    //Si ha conseguido borrar el documento en el servidor de Dokusi entonces lo eliminamos de su tabla de BD y tambien de la tabla de relacion.
                    // Primero borramos el Documento de BD de las tablas de Datos
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DCRE", adapt);
                    // Dokusi deletion has already succeeded here. If the data rows cannot be
                    // removed, the relation row is kept so the OID still points at the document,
                    // and the method returns false rather than throwing.
                    if (result_borrarSoloBD) {
                        // The relation row is removed last, so it disappears only after both the
                        // Dokusi copy and the data rows are gone.
                        result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DCRE", adapt);
                    }else {
                        //Fallo en el borrado de BD, documentos borrados de dokusi pero no eliminados de la tabla de datos.
                        log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroRelacion());
                    }
                     

                }
                else{
                    log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo " +
                            " Esta en BD"); // Podria ser que el borrado llego hasta ese punto y no se pudo borrar de BD

                    //Se usa el mismo metodo para intentar borrarlo de las tablas de datos.
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DCRE", adapt);
                    if (result_borrarSoloBD == false){
                        log.info("No se ha podido Eliminar el documento tramitacion de una relacion de expedientes de BD " + docGestor.getNumeroRelacion());
                    }
                    else{
                        result = result_borrarSoloBD;
                    }


                }
           }
           else {
                // Se debe recuperar el ejercicio del numero de expediente
                if (docGestor.getEjercicio() == 0&& docGestor.getNumeroExpediente() != null &&
                        !docGestor.getNumeroExpediente().isEmpty()) {
                   String paramNumExp[] = docGestor.getNumeroExpediente().split("/");
                   String ejercicio = paramNumExp[0];
                   docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }

                //Si el documento no se encuentra como borrado en la tabla de relacion no hacemos nada con el documento
                oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DT", adapt);
                if(oidDoc!= null && !oidDoc.isEmpty()){
                    // Recuperacion del Codigo del Procedimiento para el Servicio Platea mediante el numero de expediente
                    // Para esto pasamos el numero de expediente
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);
                    if (idProc == null || idProc.equals("")){
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }
                    // Instanciamos el Servicio de Dokusi
                    log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios("+idProc+");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    //Invocamos el Servicio de Borrado de OID en el Dokusi
                    try{
                        String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                        log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);
                    }
                    catch (Lan6Excepcion ex) {
                        log.error("Ha habido un error el eliminar el documento de tramitacion en una relacion de expedientes desde DOKUSI " + oidDoc + " Expediente : " + docGestor.getNumeroExpediente(), ex);
                        try {
                            log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : ""));
                            String causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                            String mensajeExcepcion = ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                            String trazaError = ex.getTrazaExcepcion();
                            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_TRAM", "Error al eliminar un documento de tramitación en Dokusi. LLamada Metodo eliminarDocumento()", ex.gettipologia());
                            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumento()");
                            log.error("Error Registrado en BD correctamente. " + idError);
                        } catch (Exception ex1) {
                            log.info(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                            throw ex1;
                        }
                        //Se da un fallo al no poder borrar el documento en Dokusi, por tanto
                        //No podemos dejar borrar el documento en flexia para que podamos volver a intentar su borrado.
                        throw new Exception("FLEX_PLUG_DOK_DELDOC_TRAM");

                    }

                    //Si ha conseguido borrar el documento en el servidor de Dokusi entonces lo eliminamos de su tabla de BD y tambien de la tabla de relacion.
                    // Primero borramos el Documento de BD de las tablas de Datos
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DT", adapt);
                    // Same ordering as the relation branch: the relation row is removed only after
                    // the data rows were deleted.
                    if (result_borrarSoloBD) {
                        result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DT", adapt);
                    }else {
                        //Fallo en el borrado de BD, documentos borrados de dokusi pero no eliminados de la tabla de datos.
                        log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente());
                    }

                }
                else{
                    log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo " +
                            " Esta en BD"); // Podria ser que el borrado llego hasta ese punto y no se pudo borrar de BD

                    //Se usa el mismo metodo para intentar borrarlo de las tablas de datos.
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DT", adapt);
                    if (result_borrarSoloBD == false){
                        log.info("No se ha podido Eliminar el documento Tramitacion de BD " + docGestor.getNumeroExpediente());
                    }
                    else{
                        result = result_borrarSoloBD;
                    }
                }

           }
       } catch (Lan6Excepcion ex) {
            // Reached by a Lan6Excepcion from any call outside the inner Dokusi catch blocks. Its
            // trace, not its message, becomes the message of the exception thrown below.
            log.info(" Error de tipo Lan6Excepcion al eliminar documento de tramitacion en Dokusi - eliminarDocumento : " + ex.getMessage());
            try {
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : ""));
                String causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_TRAM", "Error al eliminar un documento de tramitación en Dokusi. LLamada Metodo eliminarDocumento()", ex.gettipologia());
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".elimnarDocumento()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // The resulting exception carries the recording failure's message, not the Dokusi
                // one, and idError stays 0 when grabarError did not return.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
           throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
       }
       catch (Exception ex) {
           log.info("Ha habido un error en la llamada al Dokusi para Eliminar un Documento - DOKUSI: " + oidDoc, ex);
            // Solo se registra el error en BD si la excepcion no lleva ya uno de los codigos de error de borrado
            if((ex.getMessage()==null || !ex.getMessage().equals("FLEX_PLUG_DOK_DELDOC_TRAM")) && (ex.getMessage()==null || !ex.getMessage().equals("FLEX_PLU_DOK_DELD_TRA_REL")))
            {
                log.info("Excepcion General al  consultar documento de tramitacion en Dokusi - ", ex);
                String causaExcepcion = "";
                String mensajeExcepcion = "";
                try {
                    log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                    causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                    mensajeExcepcion = ex.getMessage();
                    // A general Exception has no Lan6 trace, so the full Java stack trace is
                    // stored instead.
                    String trazaError = ExceptionUtils.getStackTrace(ex);
                    // A general Exception has no tipologia of its own, so a fixed value is
                    // recorded in its place.
                    Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_TRAM", "Error al eliminar un documento de tramitación en Dokusi. LLamada Metodo eliminarDocumento()", 1);
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumento()");
                    log.error("Error Registrado en BD correctamente. " + idError);
                } catch (Exception ex1) {
                    log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                    throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                }
            }
            // Always thrown, whether or not the error was recorded. The message may be null when
            // the original exception had none.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());

        }
        return result;
    }

	
	
	/**
	 * Anade una firma al documento
	 * @param doc
	 * @throws AlmacenDocumentoTramitacionException
	 */
	@Override
	public boolean setFirmaDocumento(Documento doc)
            throws AlmacenDocumentoTramitacionException {
		boolean firmaDoc = true;
		// The cast runs outside the try, so a Documento that is not a DocumentoGestor fails with
		// ClassCastException and is never recorded in the error table.
		DocumentoGestor docGestor = (DocumentoGestor)doc;
		// idError stays 0 unless grabarError returns an id, so an exception thrown because
		// recording itself failed carries 0.
		int idError = 0;
		try {
			AdaptadorSQLBD adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
			String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), adapt);
			// The generic Exception thrown here is caught by the last handler, recorded, and
			// rethrown as AlmacenDocumentoTramitacionException.
			if((idProcedimiento==null) || (idProcedimiento.equals(""))){
				log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
				throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " +  docGestor.getCodProcedimiento());
			}
			log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
			Lan6DokusiServicios  servicios = new Lan6DokusiServicios(idProcedimiento);
			
			Lan6Documento lan6Documento = new Lan6Documento();
			lan6Documento.setTipoDocumental("ejgv_d_archivo");
			lan6Documento.setOrigen("ADMINISTRACION");

			String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
			String nombreDoc = docGestor.getNombreDocumento();
			String tituloDoc = docGestor.getNombreDocumento();
			try{
				// With no list, or an empty one, nombreDoc and tituloDoc both keep the name sent by
				// Flexia.
				if(listaCaracteresNoPermitidos!=null && listaCaracteresNoPermitidos.length>0){
					nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
					// Title and name are built from the same source name, so they always come out
					// equal.
					tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
				}
			}catch(Exception ex){
				log.error("Error en al Comprobar Caracteres No permitidos en el el Nombre del Fichero a Subir a DOKUSI",ex);
				throw ex;
			}

			lan6Documento.setTitulo(tituloDoc);
			lan6Documento.setNombre(nombreDoc);
			
			// Only these exact lowercase values are remapped: ".jpg" to "jpg", "shtml" to "html",
			// and "xsig" or "dat" to "xml"; any other extension is passed through as is.
			if (".jpg".equals(docGestor.getExtension()))
				docGestor.setExtension("jpg");
			if ("shtml".equals(docGestor.getExtension()))
				docGestor.setExtension("html");
			if(("xsig".equals(docGestor.getExtension())) || ("dat".equals(docGestor.getExtension())))
				docGestor.setExtension("xml");
			
			// This runs after the remapping, so the fallback from the file name applies only when
			// no extension was given at all.
			if(docGestor.getExtension()==null || "".equals(docGestor.getExtension())){
				docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
			}
			
			lan6Documento.setFormat(docGestor.getExtension());
			
			//Recuperamos el Contenido desde la propia variable Documento donde se envio el contenido en formato array de bytes
			lan6Documento.setContenido(docGestor.getFichero());

			
			List<Lan6Firma> firmas = new ArrayList<Lan6Firma>();
			
			Lan6Firma firma = new Lan6Firma();
			firma.setEmplazamiento("detached");
			firma.setFormato("ES-T");
			firma.setTipo("xades");
			
			String FIRMA = "";
			String [] params = docGestor.getParams(); 
			// Takes the first parameter equal to the configured NOMBRE_PARAM_FIRMA; if none
			// matches, the signature stays empty. A null params array or a missing key fails here
			// and is recorded by the general handler.
			for (int i = 0; i < params.length; i++) {
				if (params[i].equals(melanbideDokusiConfig.getString("NOMBRE_PARAM_FIRMA"))) {
					FIRMA= params[i];
					break;
				}
			}
			firma.setSign(FIRMA);
			
			firmas.add(firma);

		}
		catch(Lan6Excepcion ex){
			log.info(" Error al hacer setFirmaDocumento - Dokusi - ",ex);
			try{
				// getMessages() may be empty, so every read of element 0 is guarded by a size
				// check.
				log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "") );
				// Cause text is "message - toString()" when the cause has a message, toString()
				// alone when it has none, and empty when there is no cause.
				String causaExcepcion = ((ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage()  + " - " + ex.getCause().toString()  : ex.getCause().toString()) : ""));
				String mensajeExcepcion = ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
				String trazaError = ex.getTrazaExcepcion();

				// The tipologia comes from the Lan6 exception itself; the other handlers always
				// pass 1.
				Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion ,trazaError ,"PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETFIRMADOC", "Error al anadir firma a un documento en Dokusi. LLamada Metodo anadirFirmaDocumento()",ex.gettipologia());
				ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);

				idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, "", "",this.getClass().getName() + ".setFirmaDocumento()");
				
				log.error("Error Registrado en BD correctamente. " + idError);
			}
			catch(Exception ex1){
				log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
				throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
			}
			throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
		}
		catch(AlmacenDocumentoTramitacionException ex){
			log.info("AlmacenDocumentoTramitacionException anadir firma a documento en Dokusi - ",ex);
			String mensajeExcepcion = "";
			try{
				log.info("Vamos a registrar el error en BD : " + ex.getMessage());
				String causaExcepcion = ((ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage()  + " - " + ex.getCause().toString()  : ex.getCause().toString()) : ""));
				mensajeExcepcion = ex.getMessage();
				String trazaError = ExceptionUtils.getStackTrace(ex);
				
				Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion   ,trazaError ,"PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETFIRMADOC", "Error al anadir firma a un documento en Dokusi. LLamada Metodo anadirFirmaDocumento()",1);
				ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
				
				idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, "", "",this.getClass().getName() + ".setDocumento()");

				log.error("Error Registrado en BD correctamente. " + idError);
			}
			catch(Exception ex1){
				log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
				throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
			}
			throw ex;
		}
		catch(Exception ex){
			log.info("Excepcion General al  anadir firma a documento en Dokusi - ",ex);
			String mensajeExcepcion = "";
			try{
				log.info("Vamos a registrar el error en BD : " + ex.getMessage());
				String causaExcepcion = ((ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage()  + " - " + ex.getCause().toString()  : ex.getCause().toString()) : ""));
				mensajeExcepcion = ex.getMessage();
				String trazaError = ExceptionUtils.getStackTrace(ex);
				
				Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion   ,trazaError ,"PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETFIRMADOC", "Error al anadir firma a un documento en Dokusi. LLamada Metodo anadirFirmaDocumento()",1);
				ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
				
				idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, "", "",this.getClass().getName() + ".setDocumento()");

				log.error("Error Registrado en BD correctamente. " + idError);
			}
			catch(Exception ex1){
				log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
				throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
			}

			// The new exception carries the id of the recorded error, so callers can look it up.
			throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
		}
		
		// Always true on return, because every failure leaves by an exception.
		return firmaDoc;
	
	}

	
	@Override
    public boolean isPluginGestor() {
        log.info("LLamada a Funcion isPluginGestor - Devolvera Siempre True - Trabajamos con el Gestor DOKUSI");
        return true;
    }

    /**
     * Guarda un Documento Externo con los Datos necesarios (DocumentoGestor) para poder indentificar unívocamente al mismo y
     * posteriormente poder recuperarlo. A Pesar de que indica en el interfaz el uso de Documento se espera un DocumentoGestor
     *
     * @param doc
     *
     * @return true si el documento se ha guardado correctamente en Dokusi
     * @throws AlmacenDocumentoTramitacionException
     */
    @Override
    public boolean setDocumentoExterno(Documento doc) throws AlmacenDocumentoTramitacionException {

        boolean resultado = false;
        String idDocumento = "";
        // Callers must pass a DocumentoGestor. The cast is outside the try, so any other Documento
        // makes a ClassCastException reach the caller directly, unrecorded and not wrapped.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        int idError=0;
        try {
            
            //Obtenemos el Ejercicio y Procedimiento si el documentoGestor tiene los datos del numero de expediente
            if(docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()){
                // The expedient number is expected as at least two "/"-separated segments with a
                // numeric first one: "N/PROC/M" gives ejercicio N and codProcedimiento "PROC".
                // Without a slash the index 1 access throws, and a non-numeric first segment makes
                // Integer.valueOf throw. Both end in the generic handler.
                String [] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];

                //Comprobamos si tenemos cargado el ejercicio si no actualizamos el dato
                if(docGestor.getEjercicio() == 0){
                    // Zero means the ejercicio was never set. A value already on the document is
                    // kept over the one parsed from the expedient number.
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                //Comprobamos si tenemos cargado el procedimiento si no actualizamos el dato
                if(docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")){
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }
            
            //Recuperamos el adaptador
            AdaptadorSQLBD adapt = null;
            try {
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - setDocumento", ex);
                throw ex;
            }
            
            //Recueprando el codigo de procedimiento de platea desde el codigo de procedimiento
            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);

            //Comprobamos si tenemos cargado el procedimiento y continuamos grabando el documento
            if (idProcedimiento == null || idProcedimiento.equals("")){
                
                //Para el procedimiento REINT el documento se guarda en BBDD
                if("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento())){
                    // The REINT check reads codProcedimiento after it may have been filled from
                    // the expedient number, so it must stay after that parsing. Only REINT falls
                    // back to database storage; its result is returned directly and nothing is
                    // sent to Dokusi.
                    return almacenDocumentoDokusiImplBBDD.setDocumentoExternoBBDD(docGestor);
                }
                
                log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                // Any other procedure without a Platea code fails here and is recorded as a
                // generic plugin error.
                throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
            }else{                
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
                // The service is created on every call, bound to the Platea procedure code.
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);

                //Instanciamos un nuevo documento Platea
                Lan6Documento lan6Documento = new Lan6Documento();
                lan6Documento.setTipoDocumental("ejgv_d_archivo");
                lan6Documento.setOrigen("CIUDADANIA");
                
                //Recuperamos la lista de caracteres especificados en el properties de Dokusi como no permitidos
                String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
                
                //Inicializamos el Nombre del Documento y el Titulo del Documento sin caracteres especiales
                String nombreDoc = docGestor.getNombreDocumento();
                // Name and title keep getNombreDocumento unless a non-empty list of disallowed
                // characters is configured for the municipality.
                String tituloDoc = docGestor.getNombreDocumento();
                
                try{
                    //Realizamos la sustitucion del titulo y el nombre del fichero a quitarle los caracteres no permitidos
                    if(listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0 ){
                        nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos,docGestor.getCodMunicipio() );
                        tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos,docGestor.getCodMunicipio() );
                    }
                }catch(Exception ex){
                    log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI", ex);
                    throw ex;
                }

                lan6Documento.setTitulo(tituloDoc);
                lan6Documento.setNombre(nombreDoc);
                // Extension checks are exact and case-sensitive. Only the literal ".jpg" loses its
                // dot; "shtml" maps to "html", and "xsig" and "dat" are sent as "xml".
                if(".jpg".equals(docGestor.getExtension())){
                    docGestor.setExtension("jpg");
                }
                if("shtml".equals(docGestor.getExtension())){
                    docGestor.setExtension("html");
                }
                // Incluimos mas extensiones
                if("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension())){
                    docGestor.setExtension("xml");
                }
                
                //Comprobamos si tenemos guardada la extensión sino lo recuperamos
                if(docGestor.getExtension() == null || docGestor.getExtension().isEmpty()){
                    // This runs after the mappings above, so a guessed extension is never
                    // remapped. It is guessed from the cleaned name, not the original one.
                    docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
                }
                // The format must be set after all extension adjustments so the bean gets the
                // final value, which is also written back to docGestor.
                lan6Documento.setFormat(docGestor.getExtension());

                // The same "DE" key is passed when saving the OID relation and when looking it up
                // in getDocumentoExterno. Changing one without the other breaks retrieval.
                String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DE");
                lan6Documento.setNaturaleza(metadatoNaturaleza);
                log.info("lan6Documento.setTitulo: " + tituloDoc + " lan6Documento.setNombre: "+ nombreDoc + " lan6Documento.setFormat: " + docGestor.getExtension() + " lan6Documento.setNaturaleza: " +  metadatoNaturaleza );
                
                try{
                    //Cargamos el contenido en el Bean de platea
                    lan6Documento.setContenido(docGestor.getFichero());
                }catch(Exception ex){
                    log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi", ex);
                    throw ex;
                }

                try{
                    //Invocamos el sericio de Guardar Documento del Adaptador de Platea Para Dokusi.
                    idDocumento = servicios.guardarDocumento(lan6Documento);

                }catch (Lan6Excepcion ex) {
                    
                    //La llamada ha sido Procesada pero Han saltado Excepciones, se procesa.
                    log.error("Error Lan6Excepcion  al guardarDocumento externo en Dokusi", ex);
                    
                    try{
                        // getMessages() is indexed only when non-empty. An empty list logs an
                        // empty string and stores a fixed placeholder message.
                        log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)?ex.getMessages().get(0).toString():"") );

                            // The cause text is "message - toString()" when the cause has a
                            // message, only toString() when it does not, and empty when there is
                            // no cause.
                            String causaExcepcion = (ex.getCause() != null)? (ex.getCause().getMessage() != null)?ex.getCause().getMessage() + " - " +  ex.getCause().toString():ex.getCause().toString():"";
                            String mensajeExcepcion = (ex.getMessages().size()>0)? ex.getMessages().get(0).toString():"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                            String trazaError = ex.getTrazaExcepcion();
                            String codigoAplicacion = "PLUGIN_DOKUSI_FLEXIA_APP";
                            String identificador  = "FLEX_PLUG_DOK_SETDOC_EXT";
                            String descripcionError  = "Error al dar de alta un documento externo de DOKUSI. LLamada Metodo setDocumentoExterno()";
                            int nivelError  = ex.gettipologia();
                            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,codigoAplicacion,identificador,descripcionError,nivelError);
                            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                            // idDocumento is still empty here because guardarDocumento did not
                            // return.
                            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor ,idDocumento ,"",this.getClass().getName() + ".setDocumentoExterno()");
                            log.error("Error Registrado en BD correctamente. " + idError);
                    }catch(Exception ex1){
                        log.info(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                        // A failure while recording the error is rethrown as is and reaches the
                        // generic handler, which records it again as a generic error.
                        throw ex1;
                    }   
                    // This exact message tells the outer generic handler that the failure is
                    // already recorded, so it is not written to the error table twice. Keep it
                    // identical to the string that handler checks.
                    throw new Exception("FLEX_PLUG_DOK_SETDOC_EXT");
                }
                
                //Identifica si el procedimiento de registro del documento externo en Dokusi se ha realizado correctamente
                if (idDocumento != null && !idDocumento.isEmpty()){

                    //Comunicamos que el documento ha sido cargado correctamente en dokusi
                    log.info("Documento Guardado Correctamente en Dokusi OID- Id_DocumentoGuardado : " + idDocumento);
                    // resultado is set before the OID relation is saved. A false result from that
                    // save is only logged and true is still returned. An exception from it makes
                    // the whole call fail even though the document is already in Dokusi.
                    resultado = true;

                    try{
                        //Guardamos en BBDD la clave primaria con la que se ha guardado el documento en la tabla
                        boolean result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor,idDocumento, "DE",adapt );
                        if(!result){
                            log.info("Se ha presentado un error a intentar guardar los datos de clave primaria en flexia y relacion con oid del documento subido a dokusi");
                        }
                    }catch(Exception ex){
                        log.error("Error al guardar el OID  y clave del doc en flexia en BD  *** ", ex);
                        throw ex;
                    }

                }else{
                    log.info("No se ha podido realizar la operación Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
                }

                return resultado;
            }
        }catch (Lan6Excepcion ex) {
            //Error Lanzado por la Plataforma de Platea
            log.info(" Error Lan6Excepcion al hacer setDocumentoExterno - Dokusi - ", ex);
            
            // This handler is reached by a Lan6Excepcion raised anywhere in the try except the
            // guardarDocumento call, which has its own handler.
            try{
                        log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)?ex.getMessages().get(0).toString():"") );

                            String causaExcepcion = (ex.getCause() != null)? (ex.getCause().getMessage() != null)?ex.getCause().getMessage() + " - " +  ex.getCause().toString():ex.getCause().toString():"";
                            String mensajeExcepcion = (ex.getMessages().size()>0)? ex.getMessages().get(0).toString():"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                            String trazaError = ex.getTrazaExcepcion();
                            String codigoAplicacion = "PLUGIN_DOKUSI_FLEXIA_APP";
                            String identificador  = "FLEX_PLUG_DOK_SETDOC_EXT";
                            String descripcionError  = "Error al dar de alta un documento externo de DOKUSI. LLamada Metodo setDocumentoExterno()";
                            int nivelError  = ex.gettipologia();
                            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,codigoAplicacion,identificador,descripcionError,nivelError);
                            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor ,idDocumento ,"",this.getClass().getName() + ".setDocumentoExterno()");
                            log.error("Error Registrado en BD correctamente. " + idError);
            }catch(Exception ex1){
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                // If recording fails, the thrown exception carries the recording error's message,
                // and idError may still be 0.
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
           // The exception message here is the Platea trace text, not the first entry of
           // getMessages().
           throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());
        } catch (Exception ex) {
            
            log.info("Ha habido una Exception  en la llamada al Dokusi para Dar de alta un Documento Externo - DOKUSI: " + idDocumento, ex);
           
            // Only the marker thrown after a recorded guardarDocumento failure skips registration.
            // In that case idError still holds the id returned by the earlier grabarError call, so
            // the final exception carries it.
            if(ex.getMessage() != null && ex.getMessage().equals("FLEX_PLUG_DOK_SETDOC_EXT")){
             //La Exception ya ha sido registrada en BD no hay que hacer nada mas
            }else{
                //Exception general, para registrar en BBDD en la tabla especifica de PLUGIN DOKUSI 
                log.info("Excepcion General al  consultar documento de Externo en Dokusi - ",ex);
                String mensajeExcepcion = "";
                
                try{
                    log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                    
                    String causaExcepcion = (ex.getCause() != null)? (ex.getCause().getMessage() != null)?ex.getCause().getMessage() + " - " +  ex.getCause().toString():ex.getCause().toString():"";
                    mensajeExcepcion = ex.getMessage();
                    String trazaError = ExceptionUtils.getStackTrace(ex);
                    String codigoAplicacion = "PLUGIN_DOKUSI_FLEXIA_APP";
                    String identificador  = "PLUG_DOK_ERROR_GENERICO";
                    String descripcionError  = "Se ha presentado una Exception general en el Plugin de Dokusi";
                    // Generic errors are always recorded with level 1 and identifier
                    // PLUG_DOK_ERROR_GENERICO. Lan6Excepcion errors in this method take their
                    // level from gettipologia.
                    int nivelError  = 1;
                    Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,codigoAplicacion,identificador,descripcionError,nivelError);
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor ,idDocumento ,"",this.getClass().getName() + ".setDocumentoExterno()");
                    log.error("Error Registrado en BD correctamente. " + idError);
                    
                }catch(Exception ex1){
                    log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                    throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
                }
            }
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
        }
    }

    /**
     * Recupera documento externo desde DOKUSI. o de la BBDD
     * @return el DocumentoGestor recibido con el contenido del fichero cargado
     * @throws AlmacenDocumentoTramitacionException
     */
    @Override
    public Documento getDocumentoExterno(Documento doc) throws AlmacenDocumentoTramitacionException {

        // As in setDocumentoExterno, a non-DocumentoGestor argument throws ClassCastException
        // before the try and is not recorded.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        int idError = 0;
        String causaExcepcion = "";
        String mensajeExcepcion = "";
        String trazaError = "";
        String identificador = "";
        String descripcionError = "";
        int nivelError = 0;
        
        try{
            
            //Recuperamos el adaptador
            AdaptadorSQLBD adapt = null;
            try {
                // Here the adapter is obtained before the expedient number is parsed. Both steps
                // precede the OID lookup, which receives the updated docGestor.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento", ex);
                throw ex;
            }
            
            //Obtenemos el Ejercicio y Procedimiento si el documentoGestor tiene los datos del numero de expediente
            if(docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()){
                String [] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];

                //Comprobamos si tenemos cargado el ejercicio si no actualizamos el dato
                if(docGestor.getEjercicio() == 0){
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                //Comprobamos si tenemos cargado el procedimiento si no actualizamos el dato
                if(docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")){
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }

            // Recuperamos de BD el OID del Documento si lo tiene
            
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,"DE",adapt );
            // A non-empty OID means the document was uploaded to Dokusi; otherwise its content is
            // read from the database. No REINT test is made here: the database path is chosen only
            // by the missing OID.
            if(oidDoc != null && !oidDoc.isEmpty()){
                //Recuperar documento desde Dokusi al objeto DocumentoGestor devuelto 
                
                //Recuperando el codigo de procedimiento de platea desde el codigo de procedimiento
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);

                // Comprobamos si tenemos cargado el procedimiento y continuamos recuperando el documento
                if (idProc == null || idProc.equals("")){
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }else{
                    log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);

                    //Recuperamos el documento externo desde Dokusi con el OID guardado en BBDD.
                    try{
                        Lan6Documento doclan6 = servicios.consultarDocumento(oidDoc);
                        // A null reply leaves the fichero unchanged, and the document is still
                        // returned without error.
                        if(doclan6 != null){
                            docGestor.setFichero(doclan6.getContenido());
                        }else{
                            log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc +") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                        }

                    } catch (Lan6Excepcion ex){
                        //La llamada ha sido Procesada pero Han saltado Excepciones, se realiza un throw
                        log.info("Ha habido un error en al recuperar el documento externo desde DOKUSI : ", ex);
                        // This is rethrown so the outer Lan6Excepcion handler records it with
                        // identifier FLEX_PLUG_DOK_GETDOC_EXT.
                        throw ex;
                    }
                }
            }else{
                //No encontramos en la tabla el documento en documentos Dokusi
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                // Recuperamos el contenido desde BD
               byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoExternoBD(docGestor, adapt);
               // Missing database content is only logged; the fichero keeps whatever it held
               // before.
               if(contenido == null){
                   log.info("No se ha podido recueperar el Contenido del Documento de BD" + docGestor.getNumeroExpediente());
               }else{
                   docGestor.setFichero(contenido);
               }
            }
            // The same instance passed in is returned, with its fichero and possibly its ejercicio
            // and codProcedimiento changed.
            return docGestor;
        
         } catch (Lan6Excepcion ex) {
            //Error Lanzado por la Plataforma de Platea
            log.info("Lan6Excepcion  al  consultar documento externo en Dokusi - ", ex);
            
            try{
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)?ex.getMessages().get(0).toString():"") );
                causaExcepcion = (ex.getCause() != null)? (ex.getCause().getMessage() != null)?ex.getCause().getMessage() + " - " +  ex.getCause().toString():ex.getCause().toString():"";
                mensajeExcepcion = (ex.getMessages().size()>0)? ex.getMessages().get(0).toString():"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                trazaError = ex.getTrazaExcepcion();
                identificador  = "FLEX_PLUG_DOK_GETDOC_EXT";
                descripcionError  = "Error al consultar documento externo de DOKUSI. LLamada Metodo getDocumentoExterno()";
                // Consulting errors from Platea are always recorded with level 1, unlike the save
                // path.
                nivelError  = 1;
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,"PLUGIN_DOKUSI_FLEXIA_APP",identificador,descripcionError,nivelError);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor ,oidDoc ,"",this.getClass().getName() + ".setDocumentoExterno()");
                log.error("Error Registrado en BD correctamente. " + idError);
                
            }catch(Exception ex1){
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            // Here the exception message is the full stack trace of the Lan6Excepcion.
            throw new AlmacenDocumentoTramitacionException(idError,ExceptionUtils.getStackTrace(ex));
        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi para Recuperar un Documento Externo - DOKUSI: " + oidDoc, ex);
            
            //Exception general, para registrar en BBDD en la tabla especifica de PLUGIN DOKUSI 
            try{
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                
                causaExcepcion = (ex.getCause() != null)? (ex.getCause().getMessage() != null)?ex.getCause().getMessage() + " - " +  ex.getCause().toString():ex.getCause().toString():"";
                mensajeExcepcion = ex.getMessage();
                trazaError = ExceptionUtils.getStackTrace(ex);
                identificador = "PLUG_DOK_ERROR_GENERICO";
                descripcionError  = "Se ha presentado una Exception general en el Plugin de Dokusi";
                nivelError  = 1;
                
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,"PLUGIN_DOKUSI_FLEXIA_APP",identificador,descripcionError,nivelError);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor ,oidDoc ,"",this.getClass().getName() + ".getDocumentoExterno()");
                log.error("Error Registrado en BD correctamente. " + idError);
                
            }catch(Exception ex1){
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
        }
    }

    /**
     * Deletes a Flexia document and, if it has a Dokusi OID, its Dokusi copy too. Steps run in a
     * fixed order: Dokusi delete, then the BD row, then the OID relation. A Dokusi failure throws
     * before anything local is removed. Returns true only when every local step it attempted
     * succeeded. Any failure is recorded with grabarError and rethrown as
     * AlmacenDocumentoTramitacionException.
     */
    @Override
    public boolean eliminarDocumentoExterno(Documento doc) throws AlmacenDocumentoTramitacionException {
        
        
        boolean result = false;
        // The cast runs before the try, so a Documento that is not a DocumentoGestor throws
        // ClassCastException without being recorded through grabarError.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        // Starts as "" so the catch blocks pass a non-null OID to grabarError even when the
        // failure happens before the lookup.
        String oidDoc = "";
        int idError = 0;
        try {

            AdaptadorSQLBD adapt = null;
            try {
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));

            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - eliminarDocumentoExterno", ex);
                throw ex;
            }

            //Obtenemos ejercicio y procedimiento a partir del número de expediente.
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                // The expediente number is expected as "year/procedure/...". Without a '/',
                // paramNumExp[1] throws ArrayIndexOutOfBoundsException. A non-numeric year makes
                // Integer.valueOf throw. Both end in the generic Exception branch.
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");

                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];

                // Values already present on the document win. The parsed year and procedure only
                // fill a zero year or an empty procedure.
                if (docGestor.getEjercicio() == 0) {
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }

                if (docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")) {
                    docGestor.setCodProcedimiento(codProcedimiento);
                }

            }

            //obtener el identificador del documento en Dokusi con el identificador de documento de Flexia 
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DE", adapt);

            //solo si se ha recuperado el oid correctamente
            if (oidDoc != null && !oidDoc.isEmpty()) {

                //Obtenemos el codigo del procedimiento de Platea a partir del número de expediente
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), adapt);
                // Unlike setDocumentoPresentado, there is no REINT fallback here. A missing Platea
                // code aborts the delete before Dokusi is called and is recorded as
                // PLUG_DOK_ERROR_GENERICO. The code is only needed when an OID exists, so BD-only
                // documents never hit this check.
                if (idProc == null || idProc.equals("")) {
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }

                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);

                //Si todo es correcto llamada para eliminar de DOKUSI
                try {

                    String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                    log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);

                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error el eliminar el documento externo de DOKUSI " + oidDoc + " Expediente : " + docGestor.getNumeroExpediente(), ex);

                    throw ex;
                }

                //Eliminado de DOKUSI: se elimina de BD y la relacion con el OID
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DE", adapt);
                // The OID relation is removed only after the BD row is gone. If the BD delete
                // fails, the relation stays and the result is false, even though Dokusi has
                // already deleted the document.
                if (result_borrarSoloBD) {
                    result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DE", adapt);
                } else {
                    log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente());
                }

            } else {
                //el documento no existe en el gestor - solo esta en BD
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD");
                // Without an OID, Dokusi is never called, and the outcome depends only on the BD
                // delete.
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DE", adapt);

                if (!result_borrarSoloBD) {
                    log.info("No se ha podido Eliminar el documento externo de BD " + docGestor.getNumeroExpediente());
                } else {
                    result = result_borrarSoloBD;
                }

            }

            return result;

        } //catch Exception del adaptador de Platea para DOKUSI
        catch (Lan6Excepcion ex) {
            
            // Lan6Excepcion is handled before the generic branch. It is recorded with its own
            // code, FLEX_PLUG_DOK_DELDOC_EXT, and uses the adapter's getTrazaExcepcion instead of
            // a local stack trace.
            log.info("Lan6Excepcion  al  eliminarDocumentoExterno en Dokusi - ", ex);
            
            try {
                // An empty getMessages() list logs an empty string instead of indexing into it.
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "") );
                // Example: a cause with a message gives "message - cause.toString()", a cause
                // without one gives just cause.toString(), and no cause gives "".
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() ) : "");
                String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString(): "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();

                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, 
                                                            mensajeExcepcion, 
                                                            trazaError, 
                                                            "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                            "FLEX_PLUG_DOK_DELDOC_EXT", 
                                                            "Error al eliminar un documento externo de DOKUSI. LLamada Metodo eliminarDocumentoExterno()", 
                                                            1 
                                                        );
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, 
                                                            docGestor, 
                                                            oidDoc, 
                                                            "",  
                                                            this.getClass().getName() + ".eliminarDocumentoExterno()"
                                                           );
                log.error("Error Registrado en BD correctamente. "  + idError);   
            } catch (Exception ex2) {
                
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex2);
                // If grabarError itself throws, idError is still 0. The exception then carries the
                // recording failure's message, not the original error.
                throw new AlmacenDocumentoTramitacionException(idError, ex2.getMessage());
            }
            
                
            // The delete path rethrows with the full stack trace of the Lan6Excepcion.
            // setDocumentoPresentado uses getTrazaExcepcion instead.
            throw new AlmacenDocumentoTramitacionException(idError,  ExceptionUtils.getStackTrace(ex));
            
        } catch (Exception ex) {
            
            log.info("Exception en la llamada a Dokusi para Eliminar un Documento Externo - DOKUSI: " + oidDoc, ex);
            
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage() );
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() ) : "");
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
       
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, 
                                                        mensajeExcepcion, 
                                                        trazaError, 
                                                        "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                        "PLUG_DOK_ERROR_GENERICO", 
                                                        "Se ha presentado una Exception general en el Plugin de Dokusi", 
                                                        1 
                                                    );
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, 
                                                            docGestor, 
                                                            oidDoc, 
                                                            "",  
                                                            this.getClass().getName() + ".eliminarDocumentoExterno()"
                                                           );
                log.error("Error Registrado en BD correctamente. "  + idError); 
            } catch (Exception ex2) {
                
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex2);
                throw new AlmacenDocumentoTramitacionException(idError, ex2.getMessage());
            }
            
                
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
        

    }

    
    /**
     * Uploads a presented document to Dokusi and stores the OID relation in Flexia. REINT
     * procedures without a Platea code are stored only in BBDD. Failures are recorded with
     * grabarError and rethrown as AlmacenDocumentoTramitacionException.
     */
    @Override
    public boolean setDocumentoPresentado(Documento doc) throws AlmacenDocumentoTramitacionException {

        boolean resultado = false;
        String idDocumento = "";
        // As in the delete, the cast is outside the try, so a ClassCastException is not recorded
        // as an error.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        int idError = 0;

        try {
            //Obtenemos ejercicio y procedimiento a partir del número de expediente.
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                // The number is parsed before the Platea code is looked up because the REINT check
                // below reads codProcedimiento. That value may only be known once it is filled in
                // from the expediente number.
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");

                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];

                if (docGestor.getEjercicio() == 0) {
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }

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
            }

            //Obtenemos el codigo del procedimiento de Platea a partir del número de expediente
            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), adapt);

            // A missing Platea code is tolerated only for REINT, and the comparison ignores case.
            // Every other procedure throws and is recorded as PLUG_DOK_ERROR_GENERICO.
            if (idProcedimiento == null || idProcedimiento.equals("")) {

                /*
                    Procedimiento REINT sin codigo de Platea: el documento se almacena en BBDD
                 */
                if ("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento() ) ){
                    // Returns whatever the BBDD store reports. No Dokusi service is created and no
                    // OID is recorded.
                    return almacenDocumentoDokusiImplBBDD.setDocumentoPresentadoBBDD(docGestor);
                } else {
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
            }

            log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
            Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);

            //Creamos una instancia del objeto Lan6Documento
            //Relleno datos
            Lan6Documento lan6Documento = new Lan6Documento();

            lan6Documento.setTipoDocumental("ejgv_d_archivo");
            lan6Documento.setOrigen("CIUDADANIA");

            String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
            // Name and title keep getNombreDocumento when the list of disallowed characters is
            // null or empty, because both are changed only inside the check below.
            String nombreDoc = docGestor.getNombreDocumento();
            String tituloDoc = docGestor.getNombreDocumento();

            //Substituir caracteres no permitidos - ORIGINALES POR LOS QUE ACEPTA EL SERVICO DE DOKUSI
            try {
                if (listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0) {
                    nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                    tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                }
            } catch (Exception ex) {
                log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI", ex);
                throw ex;
            }

            lan6Documento.setTitulo(tituloDoc);
            lan6Documento.setNombre(nombreDoc);

            
            //format Dokusi
            //Se adaptan algunas extensiones de Flexia a formatos aceptados por Dokusi
            if (".jpg".equals(docGestor.getExtension())) {
                docGestor.setExtension("jpg");
            }
            if ("shtml".equals(docGestor.getExtension())) {
                docGestor.setExtension("html");
            }
            if ("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension())) {
                docGestor.setExtension("xml");
            }
            // This runs after the mappings above, so it only guesses an extension when none was
            // set. The guess uses the sanitised nombreDoc, or the name as sent when no
            // disallowed-character list exists.
            if (docGestor.getExtension() == null || docGestor.getExtension().isEmpty()) {
                docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
            }
            lan6Documento.setFormat(docGestor.getExtension());

            //Desde el properties buscamos el metadato para el tipo de documento
            String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DP");
            lan6Documento.setNaturaleza(metadatoNaturaleza);

            log.info("lan6Documento.setTitulo: " + tituloDoc + " lan6Documento.setNombre: " + nombreDoc + " lan6Documento.setFormat: " + docGestor.getExtension() + " lan6Documento.setNaturaleza: " + metadatoNaturaleza);

            try {
                lan6Documento.setContenido(docGestor.getFichero());
            } catch (Exception ex) {
                log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi", ex);
                throw ex;
            }

            //Si el documento se ha modificado en el gestor no se guarda de nuevo
            boolean hayQueModificar = MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DP", adapt);
            // When modificarDocumento reports true, the method returns without calling
            // guardarDocumento or writing a new OID relation.
            if (hayQueModificar) {
                return true;
            } else {
                //Guardamos el documento
                try {
                    idDocumento = servicios.guardarDocumento(lan6Documento);
                } catch (Lan6Excepcion ex) {
                    log.error("Error lan6Exception en la llamada setDocumentoPresentado  - servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi", ex);
                    throw ex;
                }

                //verificar si se ha guardado en el servicio
                if (idDocumento != null && !idDocumento.isEmpty()) {
                    //se ha guardado el documento osea correctamente por parte del servicio de dokusi
                    log.info("Documento Guardado Correctamente en Dokusi OID - Id_DocumentoGuardado : " + idDocumento);
                    resultado = true;
                    //guardar relacion idDocumento_DocFlexia-DocDokusi en BD Flexia para realizar busquedas posteriores
                    try {
                        // A false result here is only logged, and the method still returns true.
                        // Only an exception from this call turns into a failure.
                        boolean result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DP", adapt);
                        if (!result) {
                            log.info("Se ha presentado un error a intentar guardar el documento en BD - CLaves de flexia y rlacion con el OID devuelto por dokusi");
                        }
                    } catch (Exception ex) {
                        log.error("Error al guardar el OID  en BD Flexia *** ", ex);
                        throw ex;
                    }

                } else {
                    log.info("No se ha podido realizar la operación Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
                }

                return resultado;
            }

        }

        //catch Exception del adaptador de Platea para DOKUSI
        catch (Lan6Excepcion ex) {
            
            // Same recording scheme as the delete, under the code FLEX_PLUG_DOK_SETDOC_PRE.
            // idDocumento is still "" when guardarDocumento is what threw.
            log.info("Lan6Excepcion  al  guardarDocumentoPresentado en Dokusi - ", ex);
            
            try {
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "") );
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() ) : "");
                String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString(): "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();

                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, 
                                                            mensajeExcepcion, 
                                                            trazaError, 
                                                            "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                            "FLEX_PLUG_DOK_SETDOC_PRE", 
                                                            "Error al dar de alta un documento presentado de DOKUSI. LLamada Metodo setDocumentoPresentado()", 
                                                            1 
                                                        );

                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, 
                                                            docGestor, 
                                                            idDocumento, 
                                                            "",  
                                                            this.getClass().getName() + ".setDocumentoPresentado()"
                                                           );
                log.error("Error Registrado en BD correctamente. "  + idError);   
            } catch (Exception ex2) {
                
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex2);
                throw new AlmacenDocumentoTramitacionException(idError, ex2.getMessage());
            }
            
                
            // This path rethrows with the adapter's own trace from getTrazaExcepcion, not
            // ExceptionUtils.getStackTrace.
            throw new AlmacenDocumentoTramitacionException(idError,  ex.getTrazaExcepcion());
            
        }  catch (Exception ex) {

            log.info("Exception en la llamada a Dokusi para dar de alta un Documento Presentado - DOKUSI: " + idDocumento, ex);
            
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage() );
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString() ) : "");
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
       
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, 
                                                        mensajeExcepcion, 
                                                        trazaError, 
                                                        "PLUGIN_DOKUSI_FLEXIA_APP", 
                                                        "PLUG_DOK_ERROR_GENERICO", 
                                                        "Se ha presentado una Exception general en el Plugin de Dokusi", 
                                                        1 
                                                    );
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, 
                                                            docGestor, 
                                                            idDocumento, 
                                                            "",  
                                                            this.getClass().getName() + ".setDocumentoPresentado()"
                                                           );
                log.error("Error Registrado en BD correctamente. "  + idError); 
            } catch (Exception ex2) {
                
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex2);
                throw new AlmacenDocumentoTramitacionException(idError, ex2.getMessage());
            }

            // For a generic failure, only the message reaches the caller. The full stack trace is
            // kept only in the recorded error.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
    }

    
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
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size()>0?ex.getMessages().get(0).toString():""));                                                                                                                            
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
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size()>0?ex.getMessages().get(0).toString():""));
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

    @Override
    public boolean setDocumentoDatoSuplementarioExpediente(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {
        boolean resultado = false;

        String idDocumento = ""; //En este campo se devuelve el OID del Documento 
        // The cast sits outside the try, so a Documento that is not a DocumentoGestor throws
        // ClassCastException straight to the caller without any error being recorded; docGestor
        // must also exist before the try because the catch blocks pass it to grabarError.
        DocumentoGestor docGestor = (DocumentoGestor) doc;

        int idError = 0;
        try {
            //Sacamos los datos que faltan  - codigo procedimiento y ejercicio se pueden recuperar del NumeroExpediente
            if (docGestor.getNumeroExpediente()!=null && !docGestor.getNumeroExpediente().equals("")){
               
                // The file number must have at least two "/"-separated fields and the first must
                // parse as an integer; otherwise the index or NumberFormatException falls into the
                // general catch and is recorded as PLUG_DOK_ERROR_GENERICO.
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0]; //Primer Campo
                String codProcedimiento = paramNumExp[1]; //Segundo Campo
                
                // Values already on the document win here: ejercicio is filled only when 0 and the
                // procedure code only when null or empty, unlike the getter, which always
                // overwrites the procedure code.
                if (docGestor.getEjercicio()==0){
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                if (docGestor.getCodProcedimiento()==null || docGestor.getCodProcedimiento().equals("")){
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }
            
            
            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), con);

            if (idProcedimiento == null || idProcedimiento.equals("")) {
                // Only REINT may go on without a Platea code, and it is stored in the database
                // instead of DOKUSI; the comparison ignores case and a null procedure code never
                // matches.
                if("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento())){
                    return almacenDocumentoDokusiImplBBDD.setDocumentoDatoSuplementarioExpedienteBBDD(docGestor, con);
                }else{
                    //Para cualquier otro procedimiento que no sea reintegros no se puede recuperar el codigo de platea
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    // This plain Exception is handled by the general catch below, so it is
                    // recorded with the generic error code and then rethrown as
                    // AlmacenDocumentoTramitacionException.
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
                
            } else {
                
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);

                Lan6Documento lan6Documento = new Lan6Documento();

                //El tipo documental viene del CSE, pero puede devolver ""
                String tipoDocumental = MeLanbideDokusiManager.getInstance().getTipoDocumentoCSE(docGestor.getCodMunicipio(), docGestor.getCodProcedimiento(), docGestor.getCodTipoDato(), con);
                log.info("Documento: " + doc.getNombreDocumento() + " Tipo documental recuperado de CSE: " + tipoDocumental);
                // An empty CSE document type falls back to "ejgv_d_archivo"; the value is only
                // checked for "", not for null.
                tipoDocumental = tipoDocumental.equals("") ? "ejgv_d_archivo" : tipoDocumental;

                lan6Documento.setTipoDocumental(tipoDocumental);
                lan6Documento.setOrigen("ADMINISTRACION");
                
                
                //Recuperamos el nombre del Documento - Cambiando los caracteres especiales
                String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
                // Name and title keep the name as sent unless a non-empty list of forbidden
                // characters is configured for the municipality.
                String nombreDoc = docGestor.getNombreDocumento();
                String tituloDoc = docGestor.getNombreDocumento();
                try{
                    if (listaCaracteresNoPermitidos!=null && listaCaracteresNoPermitidos.length>0){
                         nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                         tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                    }
                }catch(Exception ex){
                     log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI - Campos Suplementarios nivel de expediente", ex);
                    // Rethrown exceptions from these inner blocks reach the outer general catch,
                    // so they are logged twice and recorded as generic errors.
                    throw ex;
                }
                
                lan6Documento.setTitulo(tituloDoc);
                lan6Documento.setNombre(nombreDoc);

                //Normalizamos la extension antes de enviarla
                //Comprobamos antes si me viene .jpg
                if (".jpg".equals(docGestor.getExtension())) {
                    // These rewrites change the extension on docGestor itself, so the caller and
                    // the later relation and gestor writes see the normalised value, for example
                    // "dat" becomes "xml".
                    docGestor.setExtension("jpg");
                }

                //Si me llega shtml me lo paso a html
                if ("shtml".equals(docGestor.getExtension())) {
                    docGestor.setExtension("html");
                }

                //Si me llega xsig o dat lo convierto a xml
                if ("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension())) {
                    docGestor.setExtension("xml");
                }
                //Si la extension llega nula o vacia la adivinamos.
                if (docGestor.getExtension() == null || docGestor.getExtension().isEmpty()) {
                    // The guess runs after the rewrites and only when no extension arrived; it
                    // works from the cleaned name, or the name as sent when no forbidden-character
                    // list exists.
                    docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
                }

                // Must follow the normalisation above so DOKUSI receives the final extension.
                lan6Documento.setFormat(docGestor.getExtension());

                // "DCSE" is the key used for every step of this document kind, including the OID
                // lookup in getDocumentoDatosSuplementarios; changing it in one place breaks
                // retrieval.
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

                //***************************************************************************************
                //INICIO Si modificarDocumento resuelve el alta, no se guarda un documento nuevo
                if (MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DCSE", con)) {
                    // When the existing document is updated instead, the method returns true
                    // without saving a new document or recording a new OID.
                    return true;
                }
                //FIN Tema Versionado
                //***************************************************************************************

                try {
                    idDocumento = servicios.guardarDocumento(lan6Documento);
                } catch (Lan6Excepcion ex) {
                    log.error("Error Dato Suplementario Nivel Expediente - en la llamada al servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi", ex);
                    // Goes to the Lan6Excepcion catch, which records the error with code
                    // FLEX_PLUG_DOK_SETDOC_CSE.
                    throw ex;
                }

                // A null or empty OID is not an exception: the method returns false and nothing is
                // recorded in the error table.
                if (idDocumento != null && !idDocumento.isEmpty()) {
                    log.info("Documento Guardado Correctamente en Dokusi OID - Id_DocumentoGuardado : " + idDocumento);
                    // This true is provisional; the result of the relation insert and of the
                    // gestor data write replace it.
                    resultado = true;

                    //*****************************************************************************
                    //1.1.- INSERTAMOS EN LAS TABLAS DE RELACION el OID
                    //*****************************************************************************
                    //Insertamos en la Tabla el OID recuperado con los datos que tenemos para poder
                    //recuperar posteriormente el OID si fuese necesario
                    try {
                        //Guardamos
                        boolean result = MeLanbideDokusiManager.getInstance().insertOIDDokusiTablasRelacion(idDocumento, docGestor, "DCSE", con);

                        //********************************************************************************************************************************
                        //1.2.- GRABAMOS LOS DATOS DEL DOCUMENTO SUBIDO AL GESTOR
                        //********************************************************************************************************************************
                        if (result) {
                            // The gestor data is written only when the OID was stored in the
                            // relation tables.
                            result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DCSE", con);

                            resultado = result;

                        } else {
                            resultado = result; //result es false, por tanto se devuelve false
                            log.info("Se ha presentado un error a intentar guardar el OID devuelto por dokusi");
                        }

                    } catch (Exception ex) {
                        log.error("Error al guardar el OID  en BD Flexia *** ", ex);
                        throw ex;
                    }

                } else {
                    log.info("No se ha podido realizar la operación Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
                }
            }
            return resultado;
        } catch (Lan6Excepcion ex) {

            // This catch must stay above the general one so Lan6 errors keep their own code and
            // the adapter's trace instead of the generic record.
            log.info("Lan6Excepcion  al  hacer setDocumentoDatoSuplementarioExpediente en Dokusi - ", ex);
            //MANEJAMOS LOS DATOS PARA REGISTRAR LA EXCEPCION EN BD.
            try {
                // getMessages() may be empty, so every read of its first element is guarded by
                // size().
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : ""));
                ErrorLan6ExcepcionBean errorLan6Bean;
                // Cause text is "message - toString()" when the cause has a message, only
                // toString() when it does not, and "" with no cause.
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", 
                    "FLEX_PLUG_DOK_SETDOC_CSE", "Error al dar de alta un documento en un campo suplementario a nivel de Expediente en DOKUSI. LLamada Metodo setDocumentoDatoSuplementarioExpediente()",
                    1);
    
                
                errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                // If recording fails, idError keeps its initial 0 and the thrown exception carries
                // the recording failure's message; the original error is only logged.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDatoSuplementarioExpediente()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // An exception thrown inside a catch block is not caught by the sibling catch
                // below, so this leaves the method directly.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            //FIN DE MANEJO DE DATOS E INSERSION DE LA EXCEPCION EN LA TABLA.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());

        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi para dar de alta un Documento en un Campo suplementario a nivel de expediente - DOKUSI: " + idDocumento, ex);

            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                ErrorLan6ExcepcionBean errorLan6Bean;
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", 
                    "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 
                    1);
    
                errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDatoSuplementarioExpediente()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());

        }

    }//setDocumentoDatoSuplementarioExpediente

    @Override
    public Documento getDocumentoDatosSuplementarios(Documento doc) throws AlmacenDocumentoTramitacionException {
        
        // Same rule as the setter: the cast happens outside the try, so a wrong type is never
        // recorded.
        DocumentoGestor docGestor = (DocumentoGestor) doc;

        String oidDoc = "";
        int idError = 0;

        try {
            AdaptadorSQLBD adapt = null;
            try {
                // The adapter is chosen by municipality and is used both for the OID lookup and
                // for the database fallback.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento Campo Suplementario Nivel de Expediente", ex);
                throw ex;
            }

            //Sacamos los datos que faltan  - codigo procedimiento y ejercicio se pueden recuperar del NumeroExpediente
            if (docGestor.getNumeroExpediente()!=null && !docGestor.getNumeroExpediente().isEmpty()){
               
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0]; //Primer Campo
                String codProcedimiento = paramNumExp[1]; //Segundo Campo
                
                if (docGestor.getEjercicio()==0){
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                // The procedure code is always taken from the file number here, so the OID lookup
                // below uses the code in the file number rather than any value set by the caller.
                docGestor.setCodProcedimiento(codProcedimiento);
                
            }
           
            
            //Recuperamos el OID
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DCSE", adapt);

            // No OID means the document was never uploaded to DOKUSI and is read from the database
            // table instead.
            if (oidDoc != null && !oidDoc.isEmpty()) {
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), adapt);

                if (idProc == null || idProc.equals("")) {
                    //No se ha recueprado correctamente el codigo del procedimiento para platea del Propertie.
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                } else {
                    log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");

                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    Lan6Documento doclan6 = null;
                    try {
                        doclan6 = servicios.consultarDocumento(oidDoc);
                        if (doclan6 != null) {
                            // When DOKUSI returns null the fichero is left unchanged and docGestor
                            // is still returned without an error.
                            docGestor.setFichero(doclan6.getContenido());
                        } else {
                            log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                        }
                    } catch (Lan6Excepcion ex) {
                        log.info("Ha habido una Lan6Exception al recuperar un documento de Registro desde DOKUSI : ", ex);
                        throw ex;
                    }

                }
            } else {
                //Mirar en la tabla fisica si lo tenemos.
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                // A null content is only logged; no exception is raised and the fichero keeps
                // whatever it held before.
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoCampoSuplExpBD(docGestor, adapt);

                //Tratamos el documento encontrado
                if (contenido == null) {
                    log.info("No se ha podido recuperar el Contenido del Documento de BD" + docGestor.getNumeroExpediente());
                } else {
                    docGestor.setFichero(contenido);
                }//if contenido null
            }
           
            // Returns the same object it received, with ejercicio, procedure code and fichero
            // possibly modified.
            return docGestor;

        } catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  hacer getDocumentoDatoSuplementarios - Dokusi - ", ex);

            /**
             * MANEJAMOS LOS DATOS PARA REGISTRAR LA EXCEPCION EN BD.
             */
            try {
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : ""));
                ErrorLan6ExcepcionBean errorLan6Bean;

                //Datos del Constructor del ErrorLan6Bean
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", 
                    "FLEX_PLUG_DOK_GETDOC_CSE", "Error al consultar un documento en un campo suplementario a nivel de Expediente en DOKUSI. LLamada Metodo getDocumentoDatosSuplementarios()", 
                    1);

                errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);

                // oidDoc is still "" here when the failure happened before the OID lookup.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoDatosSuplementarios()");

                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            //Fin de manejo de datos para registrar en Bbdd
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());

        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi al consultar un Documento en un campo suplementario a nivel de expediente - DOKUSI: " + oidDoc, ex);

            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                ErrorLan6ExcepcionBean errorLan6Bean;
                String causaExcepcion = (ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", 
                    "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi",
                   1);
                

                errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoDatosSuplementarios()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());

        }
    }

    /**
     * A partir del numero de expediente recuperar codigo procedimiento, ejercicio y llamar 
     * @param doc
     * @param con
     * @return 
     */
    @Override
    public boolean eliminarDocumentoDatosSuplementarios(Documento doc, Connection con ) 
            throws es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException {
        
        boolean result = false;
        // The cast runs before the try, so a Documento that is not a DocumentoGestor throws
        // ClassCastException directly and no error record is written.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        int idError = 0;
        
        try {
            if(docGestor.getNumeroExpediente()!=null && !docGestor.getNumeroExpediente().isEmpty()){
                // The expediente number must have at least two "/"-separated parts. For example
                // "12/ABC/7" gives ejercicio 12 and procedimiento "ABC". With no "/" the index 1
                // access throws, and the generic handler records that error.
                String [] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0]; // primer elemento del array devuelto
                String codProcedimiento = paramNumExp[1]; // segundo elemento del array devuelto

                // An ejercicio already set on the document wins, and only 0 is replaced. A
                // non-numeric first part throws NumberFormatException here.
                if(docGestor.getEjercicio() == 0) 
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));

                // Unlike the alta method, this always overwrites the procedure code with the one
                // taken from the number.
                docGestor.setCodProcedimiento(codProcedimiento);
            }

            //Recuperar OID Documento
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,"DCSE",con);
            
            // A null or empty OID means there is no relation row, so the file lives only in the
            // Flexia database and only the database delete runs.
            if(oidDoc!=null && !oidDoc.equals("")){
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), con);
                if (idProc==null || idProc.equals("") ){
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());

                }else{
                    log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc+ ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    //Borrar fichero en el Gestor DOKUSI
                    try{
                        String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                        log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);
                    }catch (Lan6Excepcion ex) {
                        log.info("Ha habido un error el eliminar el documento en un campo suplementario a nivel de expediente desde DOKUSI " + oidDoc + " Expediente : " + docGestor.getNumeroExpediente() + "- " + docGestor.getCodTipoDato(),ex);
                        throw ex;
                    }
                    //Si ha ido bien en el gestor Eliminamos de BD Flexia tb
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DCSE",con);
                    if(result_borrarSoloBD){
                        //Si se ha borrado de BBDD Flexia Borrar TODO
                        result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor,"DCSE",con);
                    }else{
                        log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente() + "-" + docGestor.getCodTipoDato());
                    }
                }
            }else{//Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD");
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor,"DCSE",con);
                if(!result_borrarSoloBD)
                    log.info("No se ha podido Eliminar el documento de campo suplementario a nivel de expediente de BD " + docGestor.getNumeroExpediente()  + "-" + docGestor.getCodTipoDato());
                else
                    result = result_borrarSoloBD;
            }
        }catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  eliminarDocumentoDatosSuplementarios - Dokusi - " , ex);
            try
            {
                // The message list can be empty, so the first entry is read only when size is
                // greater than 0.
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size()>0? ex.getMessages().get(0).toString() : ""));
                String causaExcepcion = ex.getCause()!=null? (ex.getCause().getMessage()!=null? ex.getCause().getMessage() + " - " + ex.getCause().toString()  : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessages().size()>0? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";

                // Dokusi errors carry their own trace. The general branch builds one with
                // ExceptionUtils instead.
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,
                        mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "FLEX_PLUG_DOK_DELDOC_CSE",
                        "Error al eliminar un documento en un campo suplementario a nivel de Expediente en DOKUSI. LLamada Metodo eliminarDocumentoDatosSuplementarios()",
                        1);

                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                // oidDoc is still "" when the failure happened before or during the OID lookup.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoDatosSuplementarios()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex1)
             {
                 log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                 // If recording fails, the new exception carries the recording error's message,
                 // and the original error is only in the log.
                 throw new AlmacenDocumentoTramitacionException (idError,ex1.getMessage());
             }
             throw new AlmacenDocumentoTramitacionException (idError,ex.getTrazaExcepcion());

        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi al elimiar un Documento en un campo suplementario a nivel de expediente - DOKUSI: " + oidDoc, ex);
            try
            {
                log.info("Vamos a registrar el error en BD : " +  ex.getMessage());
                String causaExcepcion = ex.getCause() != null? (ex.getCause().getMessage()!=null? ex.getCause().getMessage() + " - " + ex.getCause().toString()  : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessage();

                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,
                        mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "PLUG_DOK_ERROR_GENERICO",
                        "Se ha presentado una Exception general en el Plugin de Dokusi",
                        1);

                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoDatosSuplementarios()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex1)
             {
                 log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                 throw new AlmacenDocumentoTramitacionException (idError,ex1.getMessage());
             }

            throw new AlmacenDocumentoTramitacionException (idError,ex.getMessage());
        } 
        return result;
    }
    
    
    /**
     * Método para dar de alta un campo suplementario a nivel de trámite
     * @param doc
     * @param con
     * @return 
     */
    public boolean setDocumentoDatoSuplementarioTramite(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {
        // Uploads a trámite-level supplementary-field document to Dokusi and records the returned
        // OID in the Flexia relation tables. It returns false without throwing when Dokusi gives
        // back no OID.
        boolean resultado = false;
        String idDocumento = "";
        // The cast runs before the try, as in the delete method, so a wrong type is not recorded.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        int idError = 0;

        try {
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().equals("")) {
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0]; // primer elemento del array devuelto
                String codProcedimiento = paramNumExp[1];

                // An ejercicio already set is kept, and only 0 is replaced.
                if (docGestor.getEjercicio() == 0) 
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));

                // Here the caller's procedure code is kept when present. It is replaced only when
                // null or empty.
                if (docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("") )
                    docGestor.setCodProcedimiento(codProcedimiento);
            }

            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), con);

            if (idProcedimiento == null || idProcedimiento.equals("")) {
                // Without a Platea code, a REINT procedure is stored through the database-only
                // path. Any other procedure is treated as a configuration error.
                if("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento())){
                    return almacenDocumentoDokusiImplBBDD.setDocumentoDatoSuplementarioTramiteBBDD(docGestor,con);
                }else{
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
            } else {
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);
                Lan6Documento lan6Documento = new Lan6Documento();

                //Tipo Documental
                String tipoDocumental = MeLanbideDokusiManager.getInstance().getTipoDocumentoCST(docGestor.getCodMunicipio(), docGestor.getCodProcedimiento(), docGestor.getCodTramite(), docGestor.getCodTipoDato(), con);
                log.info("Documento: " + doc.getNombreDocumento() + " Tipo documental recuperado de CST: " + tipoDocumental);
                // An empty documentary type from CST falls back to "ejgv_d_archivo".
                lan6Documento.setTipoDocumental(tipoDocumental.equals("") ? "ejgv_d_archivo" : tipoDocumental);
                lan6Documento.setOrigen("ADMINISTRACION");

                //Comprobar Caracteres No permitidos en el Nombre del Documento
                String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
                String nombreDoc = docGestor.getNombreDocumento();
                String tituloDoc = docGestor.getNombreDocumento();
                try
                {
                    if(listaCaracteresNoPermitidos!=null&&listaCaracteresNoPermitidos.length>0){
                        nombreDoc =  MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(),listaCaracteresNoPermitidos,docGestor.getCodMunicipio());
                        tituloDoc =  MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(),listaCaracteresNoPermitidos,docGestor.getCodMunicipio());
                    }
                }
                catch (Exception ex)
                {
                    log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI - Campos Suplementarios nivel de Tramite" , ex);
                    throw ex;
                }
                lan6Documento.setTitulo(tituloDoc);
                lan6Documento.setNombre(nombreDoc);
                
                // These mappings run before the empty check below, so only a missing extension is
                // guessed, and the guess uses the sanitized name.
                if(".jpg".equals(docGestor.getExtension()))
                    docGestor.setExtension("jpg");
                
                if("shtml".equals(docGestor.getExtension()))
                    docGestor.setExtension("html");
                
                // Both "xsig" and "dat" are sent to Dokusi with format "xml".
                if("xsig".equals(docGestor.getExtension())|| "dat".equals(docGestor.getExtension())){
                    docGestor.setExtension("xml");
                }
                
                if (docGestor.getExtension() == null || docGestor.getExtension().isEmpty() ){
                    docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
                }

                lan6Documento.setFormat(docGestor.getExtension());

                //Metadato Naturaleza
                String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DCST");
                lan6Documento.setNaturaleza(metadatoNaturaleza);

                log.info("lan6Documento.setTitulo: " + tituloDoc + " lan6Documento.setNombre: " + nombreDoc + " lan6Documento.setFormat: " + docGestor.getExtension() + " lan6Documento.setNaturaleza: " + metadatoNaturaleza);
                try{
                    lan6Documento.setContenido(docGestor.getFichero());
                }catch (Exception ex) {
                    log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi", ex);
                    throw ex;
                }

                // When modificarDocumento reports true, the method returns true at once. The
                // document built above is not uploaded, and no new OID is stored.
                if(MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DCST",con)){
                    return true;
                }else{
                    
                    try
                    {
                        //Guardar Documento
                        idDocumento = servicios.guardarDocumento(lan6Documento);
                    }
                    catch (Lan6Excepcion ex)
                    {
                        log.error("Error - setDocumentodatoSuplementarioTramite - en la llamada al servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi", ex);
                        throw ex;
                    }
                    // A null or empty OID leaves resultado false and writes nothing to the
                    // relation tables.
                    if (idDocumento != null && !idDocumento.equals("")) {
                        log.info("Documento Guardado Correctamente en Dokusi OID - Id_DocumentoGuardado : " + idDocumento);
                        // resultado is set as soon as Dokusi returns an OID. A false result from
                        // the relation insert or the data write then replaces it.
                        resultado = true;

                        try {
                            //almacenar en la tabla de relacion el id de dokusi junto a los id de Flexia
                            boolean result = MeLanbideDokusiManager.getInstance().insertOIDDokusiTablasRelacion(idDocumento, docGestor, "DCST",con);
                            //almacenar en bd los datos del archivo subido al gestor
                            if (result) {
                                // The file data is saved only after the OID relation row was
                                // inserted, so no data row exists without its OID.
                                result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DCST",con);
                            } else {
                                log.info("Se ha presentado un error a intentar guardar el OID devuelto por dokusi");
                            }
                            resultado = result;
                        } catch (Exception ex) {
                            log.error("Error al guardar el OID  en BD Flexia *** ", ex);
                            throw ex;
                        }
                    } else {
                        log.info("No se ha podido realizar la operación Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
                    }
                }
                return resultado;
            }
        } catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  hacer setDocumentoDatoSuplementarioTramite - Dokusi - " , ex);
            try
            {
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size()>0? ex.getMessages().get(0).toString() : ""));
                String causaExcepcion = ex.getCause()!=null? (ex.getCause().getMessage()!=null? ex.getCause().getMessage() + " - " + ex.getCause().toString()  : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessages().size()>0? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";

                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,
                        mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "FLEX_PLUG_DOK_SETDOC_CST",
                        "Error al dar de alta un documento en un campo suplementario a nivel de Tramite en DOKUSI. LLamada Metodo setDocumentoDatoSuplementarioTramite()",
                        1);

                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                // idDocumento is "" unless Dokusi already returned an OID, for example when the
                // relation insert threw afterwards.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDatoSuplementarioTramite()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex1)
             {
                 log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                 // If recording fails, the original error survives only in the log.
                 throw new AlmacenDocumentoTramitacionException (idError,ex1.getMessage());
             }

             throw new AlmacenDocumentoTramitacionException (idError,ex.getTrazaExcepcion());

        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi al dar de alta un Documento en un campo suplementario a nivel de tramite - DOKUSI: " + idDocumento, ex);
            try
            {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = ex.getCause()!=null? (ex.getCause().getMessage()!=null? ex.getCause().getMessage() + " - " + ex.getCause().toString()  : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessage();

                String trazaError = ExceptionUtils.getStackTrace(ex);
                
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,
                        mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "PLUG_DOK_ERROR_GENERICO",
                        "Se ha presentado una Exception general en el Plugin de Dokusi",
                        1);

                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDatosSuplementarioTramite()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex1)
             {
                 log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                 throw new AlmacenDocumentoTramitacionException (idError,ex1.getMessage());
             }

             throw new AlmacenDocumentoTramitacionException (idError,ex.getMessage());
        }
    }

    @Override
    public Documento getDocumentoDatosSuplementariosTramite(Documento doc) throws AlmacenDocumentoTramitacionException {
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        int idError = 0;
        try {
            AdaptadorSQLBD adapt = null;
            try {
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD( String.valueOf(docGestor.getCodMunicipio()) );
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento Campo Suplementario Nivel de Tramite", ex);
                throw ex;
            }
            
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                // The expediente number must contain at least one "/" and a numeric first part.
                // For "2019/PRC/17", ejercicio is 2019 and the procedure is PRC. Without a "/" or
                // with a non-numeric year, the exception ends in the generic handler.
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                // A year already set on the document wins over the one taken from the expediente
                // number.
                if (docGestor.getEjercicio() == 0) {
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                docGestor.setCodProcedimiento(codProcedimiento);
            }
            
            // This runs after the expediente fields are filled, so the lookup receives the
            // completed docGestor. A null or empty OID means the document is stored only in the
            // database.
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DCST", adapt);

            if (oidDoc != null && !oidDoc.equals("")) { // SI TIENE OID significa que el documento está almacenado en el gestor documental y sólo nos falta el contenido del documento
                //DATOS PARA EL PLUGIN.
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), adapt);
                // A missing Platea procedure code aborts with a plain Exception, recorded as
                // PLUG_DOK_ERROR_GENERICO.
                if(idProc==null || idProc.equals("")){
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento()); 
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc+");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                try {
                    Lan6Documento doclan6 = servicios.consultarDocumento(oidDoc);
                    // A null answer leaves the fichero unchanged. The document is still returned,
                    // with no error raised.
                    if(doclan6!=null){
                        docGestor.setFichero(doclan6.getContenido());
                    }else{
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                    }
                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error en al recuperar el documento de un campo suplementario a nivel de tramite desde desde DOKUSI : ", ex);
                    // Rethrown so the outer handler records it under FLEX_PLUG_DOK_GETDOC_CST.
                    throw ex;
                 }
            } else {
                // SI NO TIENE OID RECUPERO EL CONTENIDO DEL DOCUMENTO DIRECTAMENTE DE LA BASE DE DATOS
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoCampoSuplTraBD(docGestor, adapt);
                // A missing database content is only logged. The caller gets the document without
                // fichero.
                if (contenido == null) {
                    log.info("No se ha podido recuperar el Contenido del Documento de BD" + docGestor.getNumeroExpediente());
                } else {
                    docGestor.setFichero(contenido);
                }
            }
            return docGestor;
        } catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  hacer getDocumentoDatoSuplementarioTramite - Dokusi - ", ex);
            try {
                // The size check keeps an empty message list from throwing
                // IndexOutOfBoundsException inside the handler.
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : ""));
                //Datos Error para Preparar ErrorBean
                String causaExcepcion    = ex.getCause()!=null?(ex.getCause().getMessage()!=null?(ex.getCause().getMessage() + " - " + ex.getCause().toString()):ex.getCause().toString()):"";
                String mensajeExcepcion  = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError        = ex.getTrazaExcepcion();
                // CONTRUCCIÓN DE LA EXCEPCION LAN6
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_GETDOC_CST", "Error al consultar un documento en un campo suplementario a nivel de Tramite en DOKUSI. LLamada Metodo getDocumentoDatoSuplementarioTramite()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                //LLAMADA A SERVICIO DE CONTROL DE ERRORES PLATEA
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "",(this.getClass().getName() + ".getDocumentoDatosSuplementariosTramite()"));
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // If recording fails, idError is still 0 and the message is the recording error's,
                // not the original Dokusi error's.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            // The Dokusi trace, not the short message, becomes the exception text.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi para consultar un Documento de un campo suplementario a nivel de tramite - DOKUSI: " + oidDoc, ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                //Datos Error para Preparar ErrorBean
                String causaExcepcion    = ex.getCause()!=null?(ex.getCause().getMessage()!=null?(ex.getCause().getMessage() + " - " + ex.getCause().toString()):ex.getCause().toString()):"";
                String mensajeExcepcion  = ex.getMessage();
                // The full stack trace comes from commons-lang, because a generic Exception has no
                // Lan6 trace.
                String trazaError        = ExceptionUtils.getStackTrace(ex);
                //CONTRUCCIÓN DE LA EXCEPCION LAN6
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                //LLAMADA A SERVICIO DE CONTROL DE ERRORES PLATEA
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "",(this.getClass().getName() + ".getDocumentoDatosSuplementariosTramite()"));
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            // ex.getMessage() may be null, for example for a NullPointerException.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }

    }
    
    @Override
    public boolean eliminarDocumentoDatosSuplementariosTramite(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {
        boolean result = false;
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        int idError = 0;
        try {
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                if (docGestor.getEjercicio() == 0) {
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                docGestor.setCodProcedimiento(codProcedimiento);
            }
            
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DCST", con);

            
            if (oidDoc != null && !oidDoc.equals("")) { // SI TIENE OID significa que el documento está almacenado en el gestor documental y hay que borrarlo tambien de alli
                //DATOS PARA EL PLUGIN.
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), con);
                if(idProc==null || idProc.equals("")){
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento()); 
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc+");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                try {
                    // Dokusi is deleted before the database. If the database delete then fails,
                    // the Dokusi copy is already gone while the row and its OID relation remain.
                    String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                    log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);
                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error el eliminar el documento en un campo suplementario a nivel de tramite desde DOKUSI " + oidDoc + " Expediente : " + docGestor.getNumeroExpediente(), ex);
                    // Rethrown so the outer handler records it under FLEX_PLUG_DOK_DELDOC_CST.
                    throw ex;
                }
                
                // BORRADO DEL DOCUMENTO EN BD Y, SI SE CONSIGUE, DE SU RELACION CON EL OID
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DCST",con);
                // The OID relation is removed only after the row is gone, and the result of that
                // removal becomes the method's result.
                if(result_borrarSoloBD){
                    result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DCST", con);
                }else{
                    log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente());
                }
            } else {
                // SI NO TIENE OID EL DOCUMENTO SOLO ESTA EN LA BASE DE DATOS Y SE BORRA DE ALLI
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD");
                // In the database-only branch the result is true exactly when the row was deleted.
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DCST",con);
                if(!result_borrarSoloBD){
                    log.info("No se ha podido Eliminar el documento DE CAMPOS SUPLEMENTARIOS  nivel de tramite de BD " + docGestor.getNumeroExpediente());
                }else{//SI SE HA BORRADO DE BD, PODEMOS ENTENDER QUE SE HA BORRADO
                    result = result_borrarSoloBD;
                }
            }
            return result;
        } catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  eliminarDocumentoDatosSuplementariosTramite - Dokusi - ", ex);
            try {
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : ""));
                //Datos Error para Preparar ErrorBean
                String causaExcepcion    = ex.getCause()!=null?(ex.getCause().getMessage()!=null?(ex.getCause().getMessage() + " - " + ex.getCause().toString()):ex.getCause().toString()):"";
                String mensajeExcepcion  = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError        = ex.getTrazaExcepcion();
                //CONTRUCCIÓN DE LA EXCEPCION LAN6
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_CST", "Error al eliminar un documento en un campo suplementario a nivel de Tramite en DOKUSI. LLamada Metodo eliminarDocumentoDatoSuplementarioTramite()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                //LLAMADA A SERVICIO DE CONTROL DE ERRORES PLATEA
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "",(this.getClass().getName() + ".eliminarDocumentoDatosSuplementariosTramite()"));
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi para eliminar un Documento de un campo suplementario a nivel de tramite - DOKUSI: " + oidDoc, ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                //Datos Error para Preparar ErrorBean
                String causaExcepcion    = ex.getCause()!=null?(ex.getCause().getMessage()!=null?(ex.getCause().getMessage() + " - " + ex.getCause().toString()):ex.getCause().toString()):"";
                String mensajeExcepcion  = ex.getMessage();
                String trazaError        = ExceptionUtils.getStackTrace(ex);
                //CONTRUCCIÓN DE LA EXCEPCION LAN6
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO", "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                //LLAMADA A SERVICIO DE CONTROL DE ERRORES PLATEA
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "",(this.getClass().getName() + ".eliminarDocumentoDatosSuplementariosTramite()"));
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
    }

    public void setDocumentosRegistro(ArrayList<Documento> documentos, Connection con) throws AlmacenDocumentoTramitacionException {
        // Starts as an empty DocumentoGestor so the error handlers have an object to pass to
        // grabarError even when the failure comes before any document is read.
        DocumentoGestor docGestor = new DocumentoGestor();
        String idDocumento = "";
        int idError = 0;
        try {
            if (documentos != null) {
                log.info(" Set documentos de registro Numero de Documento Recibidos : " + documentos.size());
                for (Documento doc : documentos) {
                    // Reset per document so an error record for this document never carries the
                    // OID of the previous one.
                    idDocumento = "";
                    // A Documento that is not a DocumentoGestor fails here with
                    // ClassCastException, which the generic handler records and wraps.
                    docGestor = (DocumentoGestor) doc;
                    String codProcedimiento = "";
                    log.info(" Documento a Tratar : " + docGestor.getNombreDocumento());
                    Boolean esDocScaneado = MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneado(docGestor, con);
                    // Must run before the check below and before the Platea lookup, since both
                    // read getCodProcedimiento(). The third argument is always false on upload,
                    // while getDocumentoRegistro passes esDigitalizacionFinalizada.
                    establecerCodProcedimientoDocRegistro(docGestor, esDocScaneado, false, con);
                    // A document goes to the database when it is not scanned and Dokusi is off for
                    // its procedure, or whenever it has no content. A scanned document with
                    // content always goes to Dokusi, whatever the procedure setting.
                    if ((!esDocScaneado && !validarDokusiActivoProcedimiento(docGestor.getCodProcedimiento(), con))
                            || (docGestor.getFichero() == null || !(docGestor.getFichero().length > 0))) {
                        log.info(" **  Guardamos el Documento en BBDD **  " + docGestor.getEjercicioAnotacion() + "/" + docGestor.getNumeroRegistro());
                        // A false result is only logged; the loop continues with the next
                        // document.
                        boolean result = MeLanbideDokusiManager.getInstance().guardarBBDDDocRegistro(docGestor);
                        if (result) {
                            log.info(" **  Documento Guardado Correctamente **  " + docGestor.getNombreDocumento());
                        } else {
                            log.info(" ** No se ha podido guardar en BBDD -PluginDokusi- el Documento de regitro paara **  " + docGestor.getEjercicioAnotacion() + "/" + docGestor.getNumeroRegistro() + " - " + docGestor.getNombreDocumento());
                        }
                        log.info(" **  Fin Guardando Documento de Registro en BBDD - Plugin Dokusi -  **  " + docGestor.getEjercicioAnotacion() + "/" + docGestor.getNumeroRegistro() + " - " + docGestor.getNombreDocumento());
                    } else {
                        String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlatea(docGestor.getCodProcedimiento(), con);
                        if ((idProcedimiento != null) && (!idProcedimiento.equals(""))) {
                            log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios("
                                    + idProcedimiento + ");");
                            Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);
                            Lan6Documento lan6Documento = new Lan6Documento();
                            // Every registry document is sent with the same document type and
                            // origin.
                            lan6Documento.setTipoDocumental("ejgv_d_archivo");
                            lan6Documento.setOrigen("ADMINISTRACION");

                            String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
                            // Title and name both come from getNombreDocumento(). They keep it
                            // unchanged when the municipality has no forbidden-character list.
                            String nombreDoc = docGestor.getNombreDocumento();
                            String tituloDoc = docGestor.getNombreDocumento();
                            try {
                                if (listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0) {
                                    nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                                    tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());

                                }
                            } catch (Exception ex) {
                                log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI - Documentos Registro", ex);
                                throw (ex);
                            }
                            lan6Documento.setTitulo(tituloDoc);
                            lan6Documento.setNombre(nombreDoc);
                            // The extension mapping is case-sensitive and changes docGestor
                            // itself, so the caller and the later R_RED write see the normalized
                            // value. For example "xsig" becomes "xml", while "XSIG" or ".pdf" pass
                            // through unchanged.
                            if (".jpg".equals(docGestor.getExtension())) {
                                docGestor.setExtension("jpg");
                            }
                            if ("shtml".equals(docGestor.getExtension())) {
                                docGestor.setExtension("html");
                            }
                            if ("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension())) {
                                docGestor.setExtension("xml");
                            }
                            // Runs after the mappings, so only a missing extension is guessed,
                            // never a mapped one.
                            if ((docGestor.getExtension() == null) || ("".equals(docGestor.getExtension()))) {
                                docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
                            }
                            lan6Documento.setFormat(docGestor.getExtension());

                            //Establecemos el metadato de naturaleza de cada tipo de documento a alta en Dokusi
                            //Para los tipos de documento de Registro
                            String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DR");
                            lan6Documento.setNaturaleza(metadatoNaturaleza);
                            log.info("lan6Documento.setTitulo: " + tituloDoc + " lan6Documento.setNombre: " + nombreDoc + " lan6Documento.setFormat: " + docGestor.getExtension() + " lan6Documento.setNaturaleza: " + metadatoNaturaleza);
                            try {
                                lan6Documento.setContenido(docGestor.getFichero());
                            } catch (Exception ex) {
                                log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi - Dcumentos de registro", ex);
                                throw (ex);
                            }
                            //Si el documento se modifica en DOKUSI no se vuelve a subir
                            if (MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DR", con)) {
                                log.info("Documento de Registro Modificado -- Correctamente : " + docGestor.getNumeroRegistro() + " - " + docGestor.getNombreDocumento());
                            } else {
                                //Llamada al Servicio del plugin
                                try {
                                    // A Lan6Excepcion rethrown here reaches the outer Platea
                                    // handler and is recorded with code FLEX_PLUG_DOK_SETDOC_REG.
                                    idDocumento = servicios.guardarDocumento(lan6Documento);
                                } catch (Lan6Excepcion ex) {
                                    log.error("Error Lan6Exception en la llamada al servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi - Documentos de registro", ex);
                                    throw (ex);
                                }
                                // An empty or null id from Platea is only logged: no exception, no
                                // R_RED row, and the loop moves on to the next document.
                                if (idDocumento != null && !"".equals(idDocumento)) {
                                    log.info("Documento Guardado Correctamente en Dokusi OID - Id_DocumentoGuardado : " + idDocumento);
                                    /*
                                 *FIN SUBIDA DE DOCUMENTO A DOKUSI OK
                                     */
                                    //AHORA GUARDAMOS EN R_RED DEL MODELO FLEXIA LOS DATOS DEL FICHERO SUBIDO " ***********************
                                    try {
                                        // Runs only after an upload that returned an id. A false
                                        // result is only logged, leaving the document in Dokusi
                                        // without a stored OID. An exception reaches the generic
                                        // handler with idDocumento already set, so the error
                                        // record holds the OID.
                                        boolean result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DR", con);
                                        if (!result) {
                                            log.info("Se ha presentado un error a intentar guardar en la tabla R_RED los datos del documento subido a Dokusi. Incluyendo el OID");
                                        }

                                    } catch (Exception ex) {
                                        log.error("Error al guardar el OID  en BD Flexia *** ", ex);
                                        throw (ex);
                                    }
                                } else {
                                    log.info("No se ha podido realizar la operación Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
                                }
                            }

                        } else {
                            log.info("No se ha recueperado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                            // Stops the whole list. Documents handled earlier in this call stay
                            // stored, and the rest are not processed.
                            throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                        }
                    }
                }
            } else {
                // A null list is only logged; an empty list simply skips the loop.
                log.info("No se ha recibido ningun Documento de Regsitro en la lista -ArrayList<Documento> documentos *** ");
            }

        } catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  realizar el setDocumentoRegistro - Dokusi - ", ex);
            try {
                // An empty message list logs "", and the mensaje below falls back to a fixed text.
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : ""));
                // Cause text is "message - toString()" when the cause has a message, toString()
                // alone when it has none, and "" when there is no cause.
                String causaExcepcion = ((ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? (ex.getCause().getMessage() + " - " + ex.getCause().toString()) : ex.getCause().toString()) : "");
                String mensajeExcepcion = ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_REG",
                        "Error al dar de alta un documento de Registro en DOKUSI. LLamada Metodo setDocumentoRegistro()",
                        1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                // Records the error against the last document reached and its OID, which is ""
                // unless the upload had already returned one.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoRegistro()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // If recording fails, the recording error's message replaces the original one,
                // which then survives only in the log. idError is still 0 when grabarError itself
                // threw.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            // The Platea trace becomes the exception message; the generic path uses getMessage()
            // instead.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());

        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi para dar de alta un Documento de Registro - DOKUSI: " + idDocumento, ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = ((ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? (ex.getCause().getMessage() + " - " + ex.getCause().toString()) : ex.getCause().toString()) : "");
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO",
                        "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoRegistro()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
    }

    /**
     * Returns the same object it received, with fichero filled from Dokusi or the database. When
     * neither yields content, fichero keeps its previous value. Unlike setDocumentosRegistro, it
     * takes its own connection and gives it back in the finally block.
     */
    public Documento getDocumentoRegistro(Documento doc) throws AlmacenDocumentoTramitacionException {
        // Outside the try, so a wrong type escapes as a raw ClassCastException with no error
        // record.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        AdaptadorSQLBD adapt = null;
        Connection con = null;
        int idError = 0;
        try {
            try {
                // A connection is taken per call from the municipality's adapter. If this fails,
                // adapt stays null and the finally block has nothing to return.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
                con = adapt.getConnection();
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento Documentos de Registro", ex);
                throw (ex);
            }
            Boolean esDocScaneado = MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneado(docGestor, con);
            //Es Escaneado - Comprobamos el tipo de procedio --- PPAL o Documentos Digitalizados
            //Si es Doc digitalizado comprobar si el cambio de procedimiento se ha hecho o no ---- Codigo especial que viene por parametro
            Boolean esDigitalizacionFinalizada = MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneadoDigitaFinalizada(docGestor, con);
            // Must run before the Platea lookup, which reads getCodProcedimiento(). Here the real
            // digitization flag is passed instead of false.
            establecerCodProcedimientoDocRegistro(docGestor, esDocScaneado, esDigitalizacionFinalizada, con);
            //Recuperamos de la tabla R_RED. Los datos del documento, para ver el identificador del gestor Documental. Asi utilizamos los datos y no los que llegan en el objeto docGestor
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DR", adapt);
            if (oidDoc != null && !oidDoc.equals("")) {

                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlatea(docGestor.getCodProcedimiento(), con);
                if (idProc == null || idProc.equals("")) {
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                } else {
                    log.info("Instanciamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios("
                            + idProc + ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    //Antes de llamar con solo el OID o primero el Obletro con idDocumento y formato compprobaremos si es PDF
                    log.info("Consultamos si es PDF para llamar con el Objeto y no con OID - Para recuperar la traza de error");
                    Documento datosDocRegMimeyExtension = MeLanbideDokusiManager.getInstance().recuperaMimeTypeExtensionDocRegistroDsdBDRegexlanXOID(oidDoc, adapt);
                    try {
                        Lan6Documento doclan6 = null;

                        // Only a scanned PDF is requested as an object with format "pdf". The MIME
                        // check ignores case and needs a non-null extension even though the
                        // extension value itself is not used. Every other case asks by OID alone.
                        if (datosDocRegMimeyExtension != null && datosDocRegMimeyExtension.getExtension() != null && datosDocRegMimeyExtension.getTipoMimeContenido() != null
                                && "application/pdf".equalsIgnoreCase(datosDocRegMimeyExtension.getTipoMimeContenido())) {
                            if (esDocScaneado) {
                                log.info("Llamamos metodo con Objeto  Lan6Documento Doc Registro - El documento de registro es un PDF");
                                Lan6Documento doclan6temp = new Lan6Documento();
                                doclan6temp.setIdDocumento(oidDoc);
                                doclan6temp.setFormat("pdf");
                                doclan6 = servicios.consultarDocumento(doclan6temp);
                            } else {
                                //Si no es escaneado no metemos la extension  - Llamamos al metodo con OID para recoger el pdf original
                                log.info("Llamamos metodo con solo OID Doc Registro");
                                doclan6 = servicios.consultarDocumento(oidDoc);
                            }
                        } else {
                            //Si no es PDF - Llamamos al metodo con OID para recoger el docuemento original
                            log.info("Llamamos metodo con solo OID Doc Registro");
                            doclan6 = servicios.consultarDocumento(oidDoc);
                        }
                        // A null reply is only logged; fichero keeps its previous content and no
                        // exception is raised.
                        if (doclan6 != null) {
                            docGestor.setFichero(doclan6.getContenido());
                            log.info("Documento recogido correctamente de dokusi --  asignamos el contenido par return");
                        } else {
                            log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                        }
                    } catch (Lan6Excepcion ex) {
                        log.info("Ha habido un error en al consultar un documento de Registro desde DOKUSI : ", ex);
                        throw (ex);
                    }
                }

            } else {
                log.info("Documento NO tiene OID por tanto no esta almacenado en el gestor,   Esta en BD");
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoRegistroBD(docGestor, adapt);
                // Null content is only logged; the document is returned without new content.
                if (contenido == null) {
                    log.info("No se ha podido recuperar el Contenido del Documento de BD" + docGestor.getNumeroRegistro());
                } else {
                    docGestor.setFichero(contenido);
                }
            }

        } catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  realizar el getDocumentoRegistro - Dokusi - ", ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : ""));
                String causaExcepcion = ((ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? (ex.getCause().getMessage() + " - " + ex.getCause().toString()) : ex.getCause().toString()) : "");
                String mensajeExcepcion = ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_GETDOC_REG",
                        "Error al consultar un documento de Registro en DOKUSI. LLamada Metodo getDocumentoRegistro()",
                        1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoRegistro()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());

        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi para consultar un Documento de Registro - DOKUSI: " + oidDoc, ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = ((ex.getCause() != null) ? ((ex.getCause().getMessage() != null) ? (ex.getCause().getMessage() + " - " + ex.getCause().toString()) : ex.getCause().toString()) : "");
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO",
                        "Se ha presentado una Exception general en el Plugin de Dokusi", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".getDocumentoRegistro()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        } finally {
            // Runs on success and after either handler throws. A failure returning the connection
            // is only logged, so it never replaces the exception being thrown.
            try {
                if (adapt != null) {
                    adapt.devolverConexion(con);
                }

            } catch (Exception e) {
                log.info("GetDocumentoRegistro - Error al cerrar la conexion BBDD", e);
            }
        }
        return docGestor;
    }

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
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : ""));
                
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
            // If the field codes cannot be read, nothing is deleted. The thrown code is the id of
            // the recorded error.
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
            throw new AlmacenDocumentoTramitacionException(idError, "Error al eliminar todos los archivos almacenados en campos suplementarios de tipo fichero de un determinado trámite, debido a que no se han recuperado los códigos de los campos de BBDD: " + ex.getMessage());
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
      
      log.info("Entramos en --- getDocumentoRegistroConsulta -- Plugin Dokusi ");
      log.info("-- getDocumentoRegistroConsulta -- origen : " + origen);
      
      // The first catch rethrows the original exception, so the idError assigned there is never
      // used by the generic catch. There it is always 0.
      int idError = 0;
      
      try{
        // This method writes no error record of its own: failures are logged and propagated.
        return getDocumentoRegistro(doc);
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

    @Override
    public byte[] getDocumento(Documento doc,Connection con)
        throws AlmacenDocumentoTramitacionException
    {
        byte[] documentoReturn = null;
        // The caller's object is cast, not copied, so the extension and MIME type set below
        // through doc are seen by the caller. A doc that is not a DocumentoGestor fails here,
        // before the try, so no error row is written for it.
        es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor docGestor = (es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor) doc;
        String oidDoc = "";
        int idError = 0;
    try {
        AdaptadorSQLBD adapt = null;
        try {
            // The SQL adaptor is chosen by municipality code. A failure is logged here, then
            // logged and registered again by the outer handlers.
            adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));   
        }
        catch (Exception ex) {
            log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento",ex);
            throw ex;
        }
        // Relation documents are looked up with type "DCRE" and the relation number. All others
        // use "DT" and the expediente number.
        if (docGestor.isDocRelacion()) {
            // Sin ejercicio: se toma del numero de relacion (ejercicio/...)
            if (docGestor.getEjercicio() == 0 && docGestor.getNumeroRelacion() != null && !docGestor.getNumeroRelacion().isEmpty()) {
                // Only the text before the first "/" is used. For example, "15/R/000042" gives
                // ejercicio 15. A first segment that is not a number throws NumberFormatException,
                // which the generic handler below registers.
                String[]  paramNumExp = docGestor.getNumeroRelacion().split("/");
                String ejercicio = paramNumExp[0]; 
                docGestor.setEjercicio(Integer.valueOf(ejercicio));
            }
            // A null or empty OID means the document is not in the document manager, and its
            // content is read from the database instead.
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,"DCRE",adapt);
            if (oidDoc != null && !oidDoc.isEmpty()) {
                            
                // The Platea procedure code comes from the expediente number even in the relation
                // branch. When it is missing, idError is still 0 because nothing has been
                // registered yet.
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);
                if (idProc == null || idProc.equals("")) {
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new AlmacenDocumentoTramitacionException(idError,"Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
                            
                log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios("+idProc+");");
                // The service is built per call for the resolved procedure code.
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                try {
                    Lan6Documento doclan6 = null;
                    // Calls from notifications always request pdf, because those documents are
                    // signed, and the stored extension is ignored.
                    if (docGestor.isDesdeNotificacion()) {
                        log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc +
                                 ") para el expedientes de Tramitacion -   Se llama desde Notificaciones");
                        //Se llama desde notificaciones y por ello son documentos firmados: Extension PDF
                        Lan6Documento doclan6temp = new Lan6Documento();
                        doclan6temp.setIdDocumento(oidDoc);
                        doclan6temp.setFormat("pdf");
                        //Para Flexia
                        log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a pdf");
                        // doc and docGestor are the same object, so these setters change the
                        // caller's document even if the content later comes back null.
                        doc.setExtension("pdf");
                        doc.setTipoMimeContenido("application/pdf");
                        doclan6 =
                                servicios.consultarDocumento(doclan6temp);
                        log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension pdf");

                    } else {
                        log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc +
                                 ") para el expedientes de Tramitacion -   Se llama desde el Trámite");

                        Lan6Documento doclan6temp = new Lan6Documento();
                        doclan6temp.setIdDocumento(oidDoc);
                        // The order matters: odt is tested before pdf, and either the stored
                        // extension or the guess from the name is enough. A document with
                        // extension "pdf" but a name ending in .odt is therefore requested as odt.
                        if ((docGestor.getExtension() != null &&
                             docGestor.getExtension().equalsIgnoreCase("odt")) ||
                            MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("odt")) {
                            doclan6temp.setFormat("odt");
                            //Para Flexia
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a odt");
                            doc.setExtension("odt");
                            doc.setTipoMimeContenido("application/vnd.oasis.opendocument.text");
                        } else if ((docGestor.getExtension() != null &&
                                    docGestor.getExtension().equalsIgnoreCase("pdf")) ||
                                   MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("pdf")) {
                            doclan6temp.setFormat("pdf");
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a PDF es el documento firmado");
                            //Para Flexia
                            doc.setExtension("pdf");
                            doc.setTipoMimeContenido("application/pdf");
                        } else {
                            //Para Flexia
                            doclan6temp.setFormat("doc");
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- paso doc");
                            doc.setExtension("doc");
                            doc.setTipoMimeContenido("application/msword");
                        }
                        doclan6 =
                                servicios.consultarDocumento(doclan6temp);
                        log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension doc");
                    }
                    // A null result from Dokusi is only logged, and the method then returns null
                    // instead of throwing.
                    if (doclan6 != null) {
                        documentoReturn = doclan6.getContenido();
                    } else {
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                    }
                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error en al recuperar el documento de tramitacion en una relacion Expediente desde DOKUSI : ", ex);
                    // This code marks a failure in the relation branch so the outer handler can
                    // label the error row.
                    ex.setSistema("FLEX_PLU_DOK_GETD_TRA_REL");
                    // This rethrow is caught by the outer Lan6Excepcion handler of this method,
                    // not by the caller.
                    throw ex;
                }
            } else {
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");

                // Buscar en tabla de modelo y BBDD ...
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoRelacionExpedientesBD(docGestor,adapt);


                // Content that is not found is only logged, and null is returned.
                if (contenido == null) {
                    log.info("No se ha podido recueperar el Contenido del Documento de BD" + docGestor.getNumeroRelacion());
                } else {
                    documentoReturn = contenido;
                }
            }
        } else {
            // Sin ejercicio: se toma del numero de expediente (ejercicio/...)
            if (docGestor.getEjercicio() == 0 && docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                String[]  paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0]; 
                docGestor.setEjercicio(Integer.valueOf(ejercicio));
            }

            // Same flow as the relation branch, but with type "DT" and Lan6 code
            // FLEX_PLUG_DOK_GETDOC_TRAM.
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,"DT",adapt);
                        
            if (oidDoc != null && !oidDoc.isEmpty()) {
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);
                if (idProc == null || idProc.equals("")) {
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new AlmacenDocumentoTramitacionException(idError,"Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }				
                log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios("+idProc+");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                try {
                    Lan6Documento doclan6 = null; 
                    // Notification calls again force pdf here.
                    if (docGestor.isDesdeNotificacion()) {
                        log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc +
                                 ") para el expedientes de Tramitacion -   Se llama desde Notificaciones");
                        //Se llama desde notificaciones y por ello son documentos firmados: Extension PDF
                        Lan6Documento doclan6temp = new Lan6Documento();
                        doclan6temp.setIdDocumento(oidDoc);
                        doclan6temp.setFormat("pdf");
                        //Para Flexia
                        log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a pdf");
                        doc.setExtension("pdf");
                        doc.setTipoMimeContenido("application/pdf");
                        doclan6 =
                                servicios.consultarDocumento(doclan6temp);
                        log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension pdf");

                    } else {
                        log.info("NO-ERROR - Vamos a consultar documento (" + oidDoc +
                                 ") para el expedientes de Tramitacion -   Se llama desde el Trámite");

                        Lan6Documento doclan6temp = new Lan6Documento();
                        doclan6temp.setIdDocumento(oidDoc);
                        // The odt-before-pdf order is the same as in the relation branch.
                        if ((docGestor.getExtension() != null &&
                             docGestor.getExtension().equalsIgnoreCase("odt")) ||
                            MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("odt")) {
                            doclan6temp.setFormat("odt");
                            //Para Flexia
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a odt");
                            doc.setExtension("odt");
                            doc.setTipoMimeContenido("application/vnd.oasis.opendocument.text");
                        } else if ((docGestor.getExtension() != null &&
                                    docGestor.getExtension().equalsIgnoreCase("pdf")) ||
                                   MeLanbideDokusiUtil.guessExtensionFromName(docGestor.getNombreDocumento()).equalsIgnoreCase("pdf")) {
                            doclan6temp.setFormat("pdf");
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a PDF es el documento firmado");
                            //Para Flexia
                            doc.setExtension("pdf");
                            doc.setTipoMimeContenido("application/pdf");
                        } else {
                            //Para Flexia
                            doclan6temp.setFormat("doc");
                            log.info("Actualizo la extension de objeto recibido - lo pasan por referencia. -- Paso a doc");
                            doc.setExtension("doc");
                            doc.setTipoMimeContenido("application/msword");
                        }
                        doclan6 =
                                servicios.consultarDocumento(doclan6temp);
                        log.info("NO-ERROR - Llamada a Dokusi pasando un objeto completo - Lan6Documento - Extension doc");
                    }
                    // A null result from Dokusi gives a null return, as in the relation branch.
                    if (doclan6 != null) {
                        documentoReturn = doclan6.getContenido();
                    } else {
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento(" + oidDoc + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                    }
                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error en al recuperar el documento de tramitacion desde DOKUSI : ", ex);
                    // This code marks a tramitación failure for the outer handler.
                    ex.setSistema("FLEX_PLUG_DOK_GETDOC_TRAM");
                    throw ex;
                }
                            
            } else {
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                            
                // Buscar en tabla de modelo y BBDD ...
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoTramitacionBD(docGestor,adapt);
                            
                    // Null content is logged and null is returned.
                    if (contenido == null) {
                        log.info("No se ha podido recueperar el Contenido del Documento de BD" + docGestor.getNumeroExpediente());
                    } else {
                        documentoReturn = contenido;
                    } 
                }
            }
		// This returns null when neither Dokusi nor the database gave any content.
		return documentoReturn;
	}catch(Lan6Excepcion ex)
	{
            log.info("Lan6Excepcion  al  consultar Documento de tramitacion con return []Bytes - Dokusi - ",ex); 
            try {
                // The check on size guards against a Lan6Excepcion whose message list is empty.
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : "")); 
                String causaExcepcion = null;
                // The cause is recorded as its message plus toString, or only toString when it has
                // no message. With no cause it is an empty string.
                if (ex.getCause() != null) {
                    causaExcepcion = (ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString();
                } else {
                    causaExcepcion = "";
                }
                String mensajeExcepcion = (ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                String code = "";
                String mensaje = "";
                // The sistema code tells which branch failed, and a null code gets the default
                // tramitación code.
                if (ex.getSistema() != null) {
                    code = ex.getSistema();
                    if (code.equals("FLEX_PLUG_DOK_GETDOC_TRAM")) {
                        mensaje =  "Error al recuperar un documento de tramitación en Dokusi. LLamada Metodo getDocumento()";
                    }  else if (code.equals("FLEX_PLU_DOK_GETD_TRA_REL")) {
                         mensaje =  "Error al recuperar un documento de tramitación en Dokusi, para una relación de expedientes. LLamada Metodo getDocumento()";
                    } else {
                        mensaje =  "Error al recuperar un documento de tramitación en Dokusi. LLamada Metodo getDocumento()";
                    }
                } else {
                    code = "FLEX_PLUG_DOK_GETDOC_TRAM";
                    mensaje = "Error al recuperar un documento de tramitación en Dokusi. LLamada Metodo getDocumento()";
                }
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError, "PLUGIN_DOKUSI_FLEXIA_APP",code,mensaje,1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                //Registrar en BD 
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean,docGestor,oidDoc,"",this.getClass().getName() + ".getDocumento()");
                log.error("Error Registrado en BD correctamente. " + idError);
                } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                // If writing the error fails, the original Lan6Excepcion reaches the caller only
                // through the log. The thrown exception carries the registration failure's message
                // and an idError still at its earlier value.
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
                }
                // The Lan6 trace, not its message, becomes the message of the exception thrown to
                // the caller.
                throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());
	}catch(Exception ex)
	{
            log.info("Exception en la llamada a Dokusi para consultar un Documento de Tramitacion return []Bytes- DOKUSI: " + oidDoc, ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage()); 
                String causaExcepcion = null;
                if (ex.getCause() != null) {
                    causaExcepcion = (ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString();
                } else {
                    causaExcepcion = "";
                }
                String mensajeExcepcion = ex.getMessage();
                // A generic exception has no Lan6 trace, so the full stack trace is stored
                // instead.
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError, "PLUGIN_DOKUSI_FLEXIA_APP","PLUG_DOK_ERROR_GENERICO","Se ha presentado una Exception general en el Plugin de Dokusi",1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean,ex);
                //Registrar en BD 
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean,docGestor,oidDoc,"",this.getClass().getName() + ".getDocumento()");
                log.error("Error Registrado en BD correctamente. " + idError);
                } catch (Exception ex1) {
                    log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                    // As above, a failed registration replaces the original message with that of
                    // the registration failure.
                    throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
                }
            // The caller gets the registered id and the original message.
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
	}
    }

    /**
     * This operation is not supported. The call is first written to the error table, then
     * UnsupportedOperationException is always thrown.
     */
    public boolean setFirmaDocumentoExternoNotificacion(Documento doc)
            throws AlmacenDocumentoTramitacionException {
        try {
            registrarErrorLLamadaMetodosNoSoportados("setFirmaDocumentoExternoNotificacion()");
        } catch (Exception ex1) {
            log.info("Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : UnsupportedOperationException ", ex1);
            // If the write fails, AlmacenDocumentoTramitacionException with code 1 is thrown
            // instead of UnsupportedOperationException.
            throw new AlmacenDocumentoTramitacionException(1,ex1.getMessage());
        }
            
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Documento getDocumentoExternoNotificacion(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {
        // The cast runs before the try, so a doc that is not a DocumentoGestor raises
        // ClassCastException without an error record being written.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        int idError=0;
        try {
            AdaptadorSQLBD adapt = null;
            try {
                // The adaptador is chosen by codMunicipio. A failure is logged and rethrown so the
                // generic handler below records it.
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - getDocumento",ex);
                throw ex;
            }
            // The expediente number is split on "/": "7/ABC/15" gives ejercicio 7 and
            // codProcedimiento "ABC". A non-numeric first part or a value without "/" throws, and
            // the generic handler catches it.
            if(docGestor.getNumeroExpediente()!=null && !docGestor.getNumeroExpediente().isEmpty()){
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                // Values already set on the document win. Ejercicio is filled only while it is 0,
                // and the procedure only while it is null or empty.
                if(docGestor.getEjercicio()==0 && ejercicio!=null ){
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                if(docGestor.getCodProcedimiento()==null || docGestor.getCodProcedimiento().equals("")){
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }
            //Recuperar el oid del documento
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,"DEAN",adapt);
            if(oidDoc!=null && !oidDoc.isEmpty()){
                // The Platea procedure code decides which DOKUSI service instance is used. Without
                // it the read is aborted and recorded as a generic error.
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);
                if(idProc==null || idProc.equals("")){
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. "+ docGestor.getCodProcedimiento());
                }
                log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios("+idProc+");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                try {
                    Lan6Documento doclan6 = servicios.consultarDocumento(oidDoc);
                    // A null answer leaves the fichero unchanged. The document is still returned
                    // and no exception is raised.
                    if(doclan6!=null){
                        docGestor.setFichero(doclan6.getContenido());
                    }else{
                        log.info("Lan6Documento doclan6 = servicios.consultarDocumento("+oidDoc+") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                    }
                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error en al consultar un documento externo de notificacion en DOKUSI : ", ex);
                    throw ex;
                }
            }else{
                // Without an OID the content is read from the local database instead of DOKUSI.
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor  Esta en BD");
                byte[] contenido = MeLanbideDokusiManager.getInstance().recuperaContenidoDocumentoExternoNotificacionBD(docGestor,adapt);
                // As with DOKUSI, missing content is only logged and the document is returned
                // without a fichero.
                if(contenido==null){
                    log.info("No se ha podido recueperar el Contenido del Documento externo de NOtificacion de BD" + docGestor.getNumeroExpediente());
                }else{
                    docGestor.setFichero(contenido);
                }
            }
            // Returns the same object that was passed in, with ejercicio, procedure and fichero
            // possibly filled in.
            return docGestor;
        }catch (Lan6Excepcion ex) {
            log.info(" Error Lan6Excepcion al hacer getDocumentoExternoNotificacion - Dokusi - ", ex);
           
            try {
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size()>0 ? ex.getMessages().get(0).toString() : ""));
                // Cause text is "message - toString()" when the cause has a message, only
                // toString() when it has none, and "" when there is no cause.
                String causaExcepcion = ex.getCause()!=null ? (ex.getCause().getMessage()!=null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                // Only the first Lan6 message is recorded.
                String mensajeExcepcion = ex.getMessages().size()>0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_GETDOC_EXTN",
                "Error al consultar un documento externo de notificacion en DOKUSI. LLamada Metodo getDocumentoExternoNotificacion()", ex.gettipologia());
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc,"", this.getClass().getName() +".getDocumentoExternoNotificacion()");
                    log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+  ex.getMessage()  , ex1);  
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            // Here the exception carries the Lan6 trace, while the generic handler passes
            // getMessage().
            throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());
        } catch (Exception ex) {
            log.info("Ha habido una Exception " +  " en la llamada al Dokusi para consultar un Documento Externo de Notificacion- DOKUSI: "+ oidDoc, ex);
            String mensajeExcepcion = "";
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = ex.getCause()!=null ? (ex.getCause().getMessage()!=null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                // Generic errors use a fixed code and typology, whichever exception caused them.
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO",
                    "Se ha presentado una Exception general en el Plugin de Dokusi" , 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "",this.getClass().getName() +".getDocumentoExternoNotificacion()");
                    log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+  ex.getMessage()  , ex1);  
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
        }
    }
    
     @Override
    public boolean setDocumentoExternoNotificacion(Documento doc) throws AlmacenDocumentoTramitacionException {
        boolean resultado = false;
        // Starts as "" so that error records written before guardarDocumento returns still get a
        // value.
        String idDocumento = "";
        // Cast outside the try, as in getDocumentoExternoNotificacion.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        int idError=0;
        try {
           // *** ACTUALIZAR LOS DATOS DEL DOCUMENTO PARA QUE PUEDA SER PROCESADO CORRECTAMENTE EN DOKUSI *****************************
           if(docGestor.getNumeroExpediente()!=null && !docGestor.getNumeroExpediente().isEmpty()){
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                if(docGestor.getEjercicio()==0 && ejercicio!=null ){
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                if(docGestor.getCodProcedimiento()==null || docGestor.getCodProcedimiento().equals("")){
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }
        AdaptadorSQLBD adapt = null;
        try {
            adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
        } catch (Exception ex) {
            log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - setDocumento",ex);
            throw ex;
        }
        String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);
            
            if(idProcedimiento==null || idProcedimiento.equals("")){
                // Only REINT may go on without a Platea procedure code, and it is stored in the
                // database. Any other procedure is aborted and recorded as a generic error.
                if("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento())){
                    // Sin procedimiento de Platea se guarda en BD
                    return almacenDocumentoDokusiImplBBDD.setDocumentoExternoNotificacionBBDD(docGestor);
                }
                log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. "+ docGestor.getCodProcedimiento());
            }

            log.info("Instanciamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios("+idProcedimiento+");");
            Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);
            Lan6Documento lan6Documento = new Lan6Documento();
            // Fixed document type and origin for every document sent from here.
            lan6Documento.setTipoDocumental("ejgv_d_archivo");
            lan6Documento.setOrigen("CIUDADANIA");
            
            /**** SUSTITUIMOS EN EL NOMBRE DEL FICHERO LOS CARACTERES NO PERMITIDOS ********/
            String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());

            String nombreDoc = docGestor.getNombreDocumento();
            String tituloDoc = docGestor.getNombreDocumento();
            try {
                // Both name and title come from getNombreDocumento, so they are equal. When the
                // list is null or empty, both keep it unchanged.
                if (listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0) {
                        nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                        tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
                }
            } catch (Exception ex) {
                log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI",ex);
                throw ex;
            }

            lan6Documento.setTitulo(tituloDoc);
            lan6Documento.setNombre(nombreDoc);
            // Extensions are compared exactly and case-sensitively, so ".jpg" becomes "jpg" but
            // "JPG" is left as is. A null extension passes these checks unchanged.
            if(".jpg".equals(docGestor.getExtension())){
                docGestor.setExtension("jpg");
            }
            if("shtml".equals(docGestor.getExtension())){
                docGestor.setExtension("html");
            }
            // Both signed and data files are sent with the xml format.
            if("xsig".equals(docGestor.getExtension()) || "dat".equals(docGestor.getExtension()) ){
                docGestor.setExtension("xml");
            }
            // This runs after the mappings above, so only a still-missing extension is guessed
            // from the cleaned name.
            if(docGestor.getExtension()== null || docGestor.getExtension().isEmpty() ){
               docGestor.setExtension( MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
            }

            // Must come after the normalisation above so the mapped extension is the one sent.
            lan6Documento.setFormat(docGestor.getExtension());
            String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DEAN");
            lan6Documento.setNaturaleza(metadatoNaturaleza);
            log.info("lan6Documento.setTitulo: " + tituloDoc + " lan6Documento.setNombre: " + nombreDoc + " lan6Documento.setFormat: " + docGestor.getExtension() +" lan6Documento.setNaturaleza: " + metadatoNaturaleza);
            try {
                lan6Documento.setContenido(docGestor.getFichero());
            } catch (Exception ex) {
                log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi",ex);
                throw ex;
            }
            try {
                idDocumento = servicios.guardarDocumento(lan6Documento);
            } catch (Lan6Excepcion ex) {
                log.error("Error en la llamada al servicio al dar de alta un documento externo de notificacion :  idDocumento = servicios.guardarDocumento(lan6Documento)" + " - Jar de Dokusi", ex);
                throw ex;
            }
            // A non-empty OID marks success even if grabarDatosDocumentoSubidoGestor returns
            // false; that case is only logged.
            if(idDocumento!=null && !idDocumento.isEmpty()){
                log.info("Documento Guardado Correctamente en Dokusi OID- Id_DocumentoGuardado : " + idDocumento);
                resultado = true;
               try {
                    boolean result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor,idDocumento , "DEAN",adapt);
                    if(!result){
                        log.info("Se ha presentado un error a intentar guardar los datos de clave primaria en flexia y relacion con oid del documento subido a dokusi");
                    }
                } catch (Exception ex) {
                    log.error("Error al guardar el OID  y clave del doc en flexia en BD  *** ", ex);
                    throw ex;
                }
            }else{
                // An empty or null OID returns false without an exception or error record.
                log.info("No se ha podido realizar la operación Guardar Documento" +" - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
            }
            return resultado;
            
        }catch (Lan6Excepcion ex) {
            log.info(" Error Lan6Excepcion al hacer setDocumentoExternoNotificacion - Dokusi - ", ex);
           
            try {
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size()>0 ? ex.getMessages().get(0).toString() : ""));
                String causaExcepcion = ex.getCause()!=null ? (ex.getCause().getMessage()!=null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessages().size()>0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_EXTN",
                "Error al dar de alta un documento externo de notificacion  en DOKUSI. LLamada Metodo setDocumentoExternoNotificacion()", ex.gettipologia());
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento,"", this.getClass().getName() +".setDocumentoExternoNotificacion()");
                    log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+  ex.getMessage()  , ex1);  
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());
        } catch (Exception ex) {
            log.info("Ha habido una Exception " +  " en la llamada al Dokusi para dar de alta un Documento Externo de Notificacion- DOKUSI: "+ idDocumento, ex);
            String mensajeExcepcion = "";
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = ex.getCause()!=null ? (ex.getCause().getMessage()!=null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO",
                    "Se ha presentado una Exception general en el Plugin de Dokusi" , 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "",this.getClass().getName() +".setDocumentoExternoNotificacion()");
                    log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+  ex.getMessage()  , ex1);  
                throw new AlmacenDocumentoTramitacionException(idError,ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
        }
    }

    @Override
    public boolean eliminarDocumentoExternoNotificacion(Documento doc) throws AlmacenDocumentoTramitacionException {
        boolean result = false;
        // The caller must pass a DocumentoGestor. This cast sits outside the try, so a
        // ClassCastException propagates without being recorded.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        int idError = 0;
        try {
            AdaptadorSQLBD adapt = null;
            try {
                 adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - eliminarDocumentoExterno", ex);
                throw ex;
            }
                        
            //Completa ejercicio y codigo de procedimiento a partir del numero de expediente si no vienen informados
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                // Expects the file number as "ejercicio/codProcedimiento/...". For example,
                // "2015/ABC/000123" gives ejercicio 2015 and code "ABC". A value with no "/"
                // throws ArrayIndexOutOfBounds, and a non-numeric first part throws
                // NumberFormatException; both go to the generic handler.
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0];
                String codProcedimiento = paramNumExp[1];
                // Values already set on the document are kept. Only an ejercicio of 0 or an empty
                // procedure code is filled in.
                if (docGestor.getEjercicio() == 0 && ejercicio != null) {
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                if (docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("")) {
                    docGestor.setCodProcedimiento(codProcedimiento);
                }
            }

            //1.- Recupero el OID del documento que queremos borrar
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DEAN", adapt);
            // A non-empty OID means the document is held in Dokusi. Otherwise it exists only in
            // the database.
            if (oidDoc != null && !oidDoc.isEmpty()) {

                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), adapt);    //Recuperamos el Código de Procedimiento de Platea del expediente.
                if (idProc == null || idProc.equals("")) {
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
                //Instanciamos el Servicio de Lan6e
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                // The service is built per Platea procedure code, so that code must be resolved
                // first.
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                //1.- Borramos el documento en Dokusi 
                try {
                    // Order matters. Dokusi is deleted first, then the database row, then the OID
                    // relation. If Dokusi fails, the exception is rethrown and nothing in the
                    // database is touched.
                    String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                    log.info("Documento externo de notificacion eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);
                } catch (Lan6Excepcion ex) {
                    log.info("Ha habido un error Lan6Exception al eliminar un documento externo de notificacion de DOKUSI " +oidDoc+ " Expediente : "+ docGestor.getNumeroExpediente(), ex);
                    throw ex;
                }

                //2.- Borramos el documento de BD
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DEAN", adapt);
                // The relation is removed only after the database row is gone. If the row delete
                // fails, the relation stays and the result is false even though the Dokusi copy is
                // already deleted.
                if (result_borrarSoloBD) {
                    //3 Borramos la relacion entre el OID y el documento de Flexia
                    result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DEAN", adapt);
                } else {
                    log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente());
                }
            } else { //1.- El documento no está almacenado en el Gestor --Dokusi.

                //1.1.- Solo existe en BD
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD");
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DEAN", adapt);
                if (!result_borrarSoloBD)
                    log.info("No se ha podido Eliminar el documento externo de notificacion de BD "+docGestor.getNumeroExpediente());
                else {
                    // Returns true only when the database delete succeeded.
                    result = result_borrarSoloBD;
                }
            }

            return result;
                    
        } catch (Lan6Excepcion ex) {
            // This catch must stay before catch (Exception) so that Dokusi errors are recorded
            // with their own code, trace and tipologia.
            log.info(" Error Lan6Excepcion al eliminarDocumentoExternoNotificacion - Dokusi - ", ex);
            try {

                // getMessages() may be empty, so every access to the first message is guarded.
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : ""));
                // Cause text is "message - toString" when the cause has a message, only toString
                // when it has none, and "" when there is no cause.
                String causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "FLEX_PLUG_DOK_DELDOC_EXTN",
                        "Error al eliminar un documento externo de Notificacion en DOKUSI. LLamada Metodo eliminarDocumentoExternoNotificacion",
                        ex.gettipologia());
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoExternoNotificacion()");
                log.error("Error Registrado en BD correctamente. " + idError);

            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // If recording fails, the thrown exception carries idError 0 and the recording
                // failure's message instead of the Dokusi error.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            // Carries the Dokusi exception trace, not its message.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());

        } catch (Exception ex) {
            log.info("Ha habido una Exception  en la llamada al Dokusi para eliminar un Documento Externo de Notificacion- DOKUSI: " + oidDoc, ex);
            String mensajeExcepcion = "";
            try {

                // Any other failure, including a malformed file number or a missing Platea code,
                // is recorded under the generic code with tipologia 1.
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "PLUG_DOK_ERROR_GENERICO",
                        "Se ha presentado una Exception general en el Plugin de Dokusi",
                        1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoExternoNotificacion()");
                log.error("Error Registrado en BD correctamente. " + idError);

            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }
    }
    

    @Override
    public String getFirmaDocumentoExternoNotificacion(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {
        try {
            // The call is recorded before throwing. If recording fails,
            // AlmacenDocumentoTramitacionException with id 1 replaces the
            // UnsupportedOperationException.
            registrarErrorLLamadaMetodosNoSoportados("getFirmaDocumentoExternoNotificacion()");
        } catch (Exception ex1) {
            log.info("Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : UnsupportedOperationException ", ex1);
            throw new AlmacenDocumentoTramitacionException(1, ex1.getMessage());
        }
        throw new UnsupportedOperationException("Not supported yet. / Operacion no soportada - Plugin de Dokusi - Flexia");
    }

    @Override
    public String getNombreServicio() {
        return "DOKUSI";
    }

    /**
     * Returns false for a null or empty code without querying the manager.
     */
    private boolean validarDokusiActivoProcedimiento(String codProcedimiento, Connection con) throws Exception {

        boolean dokusiActivo = false;
        if (codProcedimiento != null && !codProcedimiento.isEmpty()) {
            dokusiActivo = MeLanbideDokusiManager.getInstance().validarDokusiActivoProcedimiento(codProcedimiento, con);
        } else {
            log.error(this.getClass().getName() + ".validarDokusiActivoProcedimiento - Retornamos false porque codProcedimiento llega a nul o vacio ");
        }

        return dokusiActivo;
    }

    /**
     * Método que registra en base de datos la llamada a un método no soportado.
     *
     * @param nombreMetodo Nombre completo del metodo no soportado del
     * interfaz.
     */
    private void registrarErrorLLamadaMetodosNoSoportados(String nombreMetodo) throws Exception {
        try {

            log.info("Vamos a registrar la llmada a un Metodo No Soportdo");
            String causaExcepcion = "LLamada a metodos no Implementados";
            String mensajeExcepcion = "Se ha realizado la llmada a un metodo no implementado en el Plugin de Dokusi";
            String trazaError = nombreMetodo;
            int idError = 0;
            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion,
                    trazaError,
                    "PLUGIN_DOKUSI_FLEXIA_APP",
                    "PLUG_DOK_ERR_MET_NOSUPPOR",
                    "Método no Soportado por el plugin DOKUSI. Metodo no implementado.",
                    1);
            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, new Exception("Método no Soportado por el plugin DOKUSI. Metodo no implementado."));
            // No document or OID is involved, so both are passed as null and "".
            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, null, "", "", this.getClass().getName() + "." + nombreMetodo);
            log.error("Error Registrado en BD correctamente. " + idError);

        } catch (Exception ex) {
            log.info("Exception al registrar error en llamadas a Metodos no Soportados", ex);
            throw ex;
        }

    }

    /**
     * Método para establecer el codigo de procedimiento en un docGestor dependiendo del tipo de documento.
     * @param docGestor
     * @param esDocScanadeo
     * @param esDigiFinalizada
     * @param con
     * @throws Exception 
     */
    @Override
    public void establecerCodProcedimientoDocRegistro(DocumentoGestor docGestor, Boolean esDocScanadeo, Boolean esDigiFinalizada, Connection con) throws Exception {
        String codProcedimiento=docGestor.getCodProcedimiento();
        try {

            log.info("establecerCodProcedimientoDocRegistro -NoError- Cod. Procedimiento Recibido en  docGestor.getCodProcedimiento(): " + docGestor.getCodProcedimiento());
            // Both Boolean flags are unboxed here and in the next branch, so a null value throws
            // NullPointerException. Cases: scanned and digitized takes the code from the registry
            // annotation and requires it to be non-empty. Scanned but not digitized takes the
            // configured CODIGO_PROC_DOCS_ESCANEADOS_REGISTRO. Not scanned looks up the annotation
            // only when the document carries no code.
            if (esDocScanadeo) { //Docuemnto Escaneado.
                if (esDigiFinalizada) {     //SI PRECISA Digitalización y ya se ha hecho.
                    codProcedimiento = MeLanbideDokusiManager.getInstance().obtenerCodProcedimientoAnotacionRegistro(docGestor, con);
                    if (null == codProcedimiento || "".equalsIgnoreCase(codProcedimiento)) {
                        log.info("establecerCodProcedimientoDocRegistro - Doc. Escaneado/Dig. Finalizada pero no hay cod Procedimiento asignado en Entrada de Registro");
                        throw new AlmacenDocumentoTramitacionException(1, "Codigo de Proecimiento no asignado a entrada de registro. Documento Escaneado y Digitalizacion Finalizada");
                    }
                    log.info("establecerCodProcedimientoDocRegistro -NoError- Doc Escaneado/Digitalización Finalizada. Asignamos : " + codProcedimiento);
                     } else {
                    codProcedimiento = ConfigurationParameter.getParameter("CODIGO_PROC_DOCS_ESCANEADOS_REGISTRO", "MELANBIDE_DOKUSI");
                 }
                 
                 log.info("establecerCodProcedimientoDocRegistro -NoError- Doc Escaneado. Asignamos : " + codProcedimiento);
            } else {
                if (docGestor.getCodProcedimiento() != null && !docGestor.getCodProcedimiento().equals(""))
                    log.info("establecerCodProcedimientoDocRegistro -NoError- No modificamos cod. Procedimiento. No es un Doc Escaneado y viene el codigo del procedimiento en el Objeto.");
                else {
                    codProcedimiento=MeLanbideDokusiManager.getInstance().obtenerCodProcedimientoAnotacionRegistro(docGestor, con);
                    log.info("establecerCodProcedimientoDocRegistro -NoError- Doc No Escaneado - No Proc en Atributo. Asignamos desde Asunto de la Anotacion: "+codProcedimiento);
                }
            }
            docGestor.setCodProcedimiento(codProcedimiento);
        } catch (Exception e) {
            log.error("Error al establecerCodProcedimientoDocRegistro " + e.getMessage(), e);
            throw e;
        }
    }
    
    @Override
    public boolean setDocumentoExternoFicheroCSV(Documento doc) throws AlmacenDocumentoTramitacionException {
        try{
            // Unlike getFirmaDocumentoExternoNotificacion, a recording failure here is only
            // logged. The UnsupportedOperationException is always thrown.
            registrarErrorLLamadaMetodosNoSoportados("setDocumentoExternoFicheroCSV");
        }catch(Exception ex){
            log.error("Error al enviar mail en un metodo no implementado en ALmacen Dokusi.", ex);
        }
        throw new UnsupportedOperationException("Not supported yet. Metodo no implementado en la la clase Implementacion Dokusi");
    }

    @Override
    public void setDocumentoDuplicado(DocumentoFirma doc, String[] params) throws AlmacenDocumentoTramitacionException {
        int idError = 0;
        AdaptadorSQLBD adapt=null;
        Connection con = null;
        String idDocumento = "";
        DocumentosExpedienteDAO documentosExpedienteDAO=DocumentosExpedienteDAO.getInstance();
        DocumentoGestor docGestor=new DocumentoGestor();
        try{
            // The connection taken here is returned in the finally block on every path.
            adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(doc.getCodMunicipio()));
            con=adapt.getConnection();
            // This is an alias, not a copy. The DAO call below fills in the caller's doc object
            // itself.
            DocumentoFirma datosCompletosDocOriginal= doc;
            log.info("Vamos a tratar el Documento: "+datosCompletosDocOriginal.getNumExpediente()+" - NumDoc: "+datosCompletosDocOriginal.getNumeroDocumento()+" - Plantilla: "+datosCompletosDocOriginal.getCodDocumento());
            documentosExpedienteDAO.getDocumentoTramitacionConFirma(datosCompletosDocOriginal, con);
            log.info("Recuperados los datos completos del Doc Original con getDocumentoTramitacionConFirma");
            docGestor=MeLanbideDokusiUtil.mapearDocumentoFirmaToDocumentoGestor(datosCompletosDocOriginal);
            log.info("Mapeo desde DocumentoFirma DocumentoGestor - Hecho "+docGestor.getNombreDocumento()+" - NumDoc: "+docGestor.getNumeroDocumento()+" - Plantilla: "+docGestor.getCodDocumento());
            
            // Example: an original with codDocumento 7 and numeroDocumento 3 ends up with
            // docGestor codDocumento 3 and numeroDocumento "7".
            int numDocAux=datosCompletosDocOriginal.getCodDocumento();
            int codDocAux=datosCompletosDocOriginal.getNumeroDocumento();
            
            //Trabajamos al reves porque mapearDocumentoFirmaToDocumentoGestor mapea num y cod de documento al reves
            docGestor.setCodDocumento(codDocAux);
            docGestor.setNumeroDocumento(String.valueOf(numDocAux));
            log.info("Inverse de Num y Cod Docu Hecho: " + " NumDoc: "+docGestor.getNumeroDocumento()+" - Plantilla: "+docGestor.getCodDocumento());  
            // Looked up with "DT", unlike the "DEAN" used for notification documents. The result
            // may be null, in which case the log shows "-".
            docGestor.setIdDocGestor(MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DT", adapt));
            log.info("OId recogido de Dokusi y puesto en DocumentoGestor a Copiar.- Hecho - : "+(docGestor.getIdDocGestor()!=null?docGestor.getIdDocGestor():"-"));  
            
            // The copy is created in Dokusi before any database row exists. Its OID is linked only
            // after the new document number is known.
            String oidDokuiDcoCopia=setDocumentoDuplicadoEnDokusi(docGestor);
            log.info("OId-DocumentoCopia : "+oidDokuiDcoCopia);
            //Es una copia lo que vamos a Duplicar -> HACEMOS Revert de la copia a duplicar antes de clonarlo y asignarle nuevo NumDoc
            if("V".equalsIgnoreCase(datosCompletosDocOriginal.getEstadoFirma())){
                log.info("Es una copia lo que vamos a Duplicar - Hacemos Revert ...");
                documentosExpedienteDAO.revertEstadoDuplicadoDocumentoTramitacionConFirma(datosCompletosDocOriginal, con);
            }
            //Damos de alta el documento duplicado y guardamos su nuevo numero de documento
            docGestor.setNumeroDocumento(String.valueOf(documentosExpedienteDAO.setDocumentoTramitacionConFirma(datosCompletosDocOriginal, adapt, con)));
            
            //Insertar OID En dokusi Tabla de Relación Entre Expediente, DocumentoTramitacion, Dokusi
            MeLanbideDokusiDAO.getInstance().insertOIDDokusiTablaRelacionDocTramitacion(oidDokuiDcoCopia,docGestor,con);
            
        } catch (AlmacenDocumentoTramitacionException ex) {
            // Already-typed errors are rethrown unchanged and are not recorded again. This catch
            // must stay before catch (Exception).
            log.error("Se ha producido un error dar de alta el  Documento de tramitacion en el Expediente " + docGestor.getNumeroExpediente(), ex);
            throw ex;
        } catch (Exception ex) {
            log.error("Se ha producido un error dar de alta el  Documento de tramitacion en el Expediente " + docGestor.getNumeroExpediente(), ex);
            // Exceptions whose message is exactly one of these two codes are not recorded here.
            // They are still rethrown, with idError 0.
            if ((ex.getMessage() == null || !ex.getMessage().equals("FLEX_PLUG_DOK_SETDOC_TRAM"))
                    && (ex.getMessage() == null || !ex.getMessage().equals("FLEX_PLU_DOK_SETD_TRA_REL"))) {
                log.info("Excepcion General al  guardar documento en Dokusi - ", ex);
                String mensajeExcepcion = "";
                try {
                    log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                    String causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                    mensajeExcepcion = ex.getMessage();
                    String trazaError = ExceptionUtils.getStackTrace(ex);
                    Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion,
                            trazaError,
                            "PLUGIN_DOKUSI_FLEXIA_APP",
                            "FLEX_PLUG_DOK_SETDOC_TRAM",
                            "Error al dar de alta un documento de tramitación en Dokusi. LLamada Metodo SetDocumento()",
                            1);
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    // idDocumento is never assigned, so "" is always recorded as the OID.
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDuplicado()");
                    log.error("Error Registrado en BD correctamente. " + idError);

                } catch (Exception ex1) {
                    log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                    throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                }
            }
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
        }finally{
            // Errors while returning the connection are only logged, so they never replace the
            // exception already in flight.
            try{
                if(adapt!=null){
                    adapt.devolverConexion(con);
                }
            }catch(Exception e){
                log.error("GetDocumentoPresentado - Error al cerrar la conexion BBDD",e);
            }
        }
    }

    
   
    /**
     * Elimina el documento duplicado de un tramite de un expediente en el
     * almacen de documentos.
     *
     * @param doc
     * @param params
     * @throws AlmacenDocumentoTramitacionException
     */
    @Override
    public void eliminarDocumentoDuplicado(DocumentoFirma doc,
            String[] params) throws AlmacenDocumentoTramitacionException {
        log.info("eliminarDocumentoDuplicado Begin - " + formatDateLogMetodos.format(new Date()));
        DocumentoGestor docGestor = MeLanbideDokusiUtil.mapearDocumentoFirmaToDocumentoGestor(doc);
        //Hacemos el intercambio de valores del numero del documento con el Codigo del Documento
        int numDocAux = doc.getCodDocumento();
        int codDocAux = doc.getNumeroDocumento();
        // Example: a DocumentoFirma with codDocumento 7 and numeroDocumento 3 gives a
        // DocumentoGestor with codDocumento 3 and numeroDocumento "7".
        docGestor.setCodDocumento(codDocAux);
        docGestor.setNumeroDocumento(String.valueOf(numDocAux));
        log.debug("setCodDocumento - setNumeroDocumento -- Intecambio Hecho... ");

        // The result of eliminarDocumento is only logged, so a document that could not be removed
        // does not raise an exception from this method.
        log.info("eliminarDocumentoDuplicado? - " + eliminarDocumento(docGestor)  + " - " + formatDateLogMetodos.format(new Date()) );
        
    }

    @Override
    public boolean eliminarTodosDocumentosTramite(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {
        // Never changes: the method either returns true or throws.
        boolean retorno = true;
        int idError = 0;
        log.info("eliminarTodosDocumentosTramite Begin - " + formatDateLogMetodos.format(new Date()) );
        // A null document throws with error id 0 and nothing is read or removed.
        if (doc != null) {
            List<Documento> listaDocumentosTramite = new ArrayList<Documento>();
            try {
                log.info("--Leemos documentos para: " + doc.getNumeroExpediente() + " " + doc.getCodTramite());
                log.info(doc.isDocRelacion() ? "--Tratamos una Relacion de expedientes: " + doc.getNumeroRelacion() + " - NroExpedienteRecibido:" + doc.getNumeroExpediente() + "-" + doc.getCodTramite() : "--Tratamos Expediente-Tramite " + doc.getNumeroExpediente() + "-" + doc.getCodTramite());
                listaDocumentosTramite = MeLanbideDokusiManager.getInstance().getTodosDocumentosTramitacionExpedienteOrelacionExpts(doc, con);

                // A null or empty list removes nothing and the method still returns true.
                if (listaDocumentosTramite != null && listaDocumentosTramite.size() > 0) {
                    for (Documento documento : listaDocumentosTramite) {
                        log.info("--Tratamos Documento:  Nro:" + documento.getNumeroDocumento() + " Cod:" + documento.getCodDocumento() + " Nom:" + documento.getNombreDocumento() + " Ext:" + documento.getExtension());
                        // A false result for one document is only logged and the loop goes on with
                        // the next one.
                        log.info(eliminarDocumento(documento) ? "Dcumento eliminado correctamente." : "No se ha podido eliminar el documento");
                    }
                } else {
                    log.info("Lista expedientes consultada recibida a null o no se han recuperado documentos para dicho expediente/tramite, no se procesa ningun documento.");
                }

            } catch (Exception ex) {
                log.info("Error en la llamada Dokusi para Eliminar Todos los documenos Tramitacion en un Tramite " + (doc != null ? doc.getNumeroExpediente() + " " + doc.getCodTramite() : "ID Objeto Documento recibido a null"), ex);
                // Solo se registra en BD el error cuando el mensaje no es uno de los codigos de error del plugin
                if ((ex.getMessage() == null || !ex.getMessage().equals("FLEX_PLUG_DOK_DELDOC_TRAM")) && (ex.getMessage() == null || !ex.getMessage().equals("FLEX_PLU_DOK_DELD_TRA_REL"))) {
                    log.info("Excepcion General al  eliminar todos los  documentos de tramitacion en Dokusi - ", ex);
                    //Log del Error
                    String causaExcepcion = "";
                    String mensajeExcepcion = "";
                    try {
                        log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                        causaExcepcion = ex.getCause() != null ? ((ex.getCause().getMessage() != null) ? (ex.getCause().getMessage() + " - " + ex.getCause().toString()) : (ex.getCause().toString())) : "";
                        mensajeExcepcion = ex.getMessage();
                        String trazaError = ExceptionUtils.getStackTrace(ex);
                        Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_TRAM", "Error al eliminar un documento de tramitación en Dokusi. LLamada Metodo eliminarDocumento()", 1);
                        ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                        idError = GestionarErroresDokusi.grabarError(errorLan6Bean, (DocumentoGestor) doc, "", "", this.getClass().getName() + ".eliminarDocumentoDuplicado()");
                        log.error("Error Registrado en BD correctamente. " + idError);
                    } catch (Exception ex1) {
                        log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                        // If writing the record fails, the exception carries the message of that
                        // failure instead of the original one.
                        throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                    }
                }
                // Rethrows the original message with the id returned by grabarError, or 0 when
                // nothing was recorded.
                throw new AlmacenDocumentoTramitacionException(idError,  ex.getMessage());
            } finally {
                log.info("eliminarTodosDocumentosTramite End - " + formatDateLogMetodos.format(new Date()) );
            }
        } else {
            log.error("Objeto Documento recibido a nul al eliminar todos los documentos de tramitacion en un tramite ...");
            throw new AlmacenDocumentoTramitacionException(idError, "Objeto Documento recibido a nul al eliminar todos los documentos de tramitacion en un tramite ...");
        }
        return retorno;
    }

    @Override
    public String setDocumentoDuplicadoEnDokusi(Documento doc)
            throws AlmacenDocumentoTramitacionException {
        // Stays empty until copiarDocumento returns, so error records written before the copy
        // store an empty document id.
        String idDocumento = "";
        // This cast is outside the try, so a doc that is not a DocumentoGestor reaches the caller
        // as ClassCastException, without logging or an error record.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        AdaptadorSQLBD adapt = null;
        Connection con = null;
        int idError = 0;
        log.info("setDocumentoDuplicadoEnDokusi - " + formatDateLogMetodos.format(new Date()) );
        try {
            // The connection is taken from the adapter for the document's municipality and is
            // handed back in the finally block.
            adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            con = adapt.getConnection();
            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), con);
            // A null or empty code goes to the general handler at the end, which records it as
            // FLEX_PLUG_DOK_SETDOC_TRAM.
            if(idProcedimiento == null || idProcedimiento.equals("")){
                log.error("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : "+docGestor.getCodProcedimiento() );
                throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. "+docGestor.getCodProcedimiento());
            }
            log.info("Instanciamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios("+ idProcedimiento +");" );
            Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);
            Lan6Documento lan6Documento = new Lan6Documento();
            lan6Documento.setIdDocumento(docGestor.getIdDocGestor());
            
            log.info("Vamos a dar de alta la copia en Dokusi : " + docGestor.getNumeroExpediente() + "" + " - " + docGestor.getCodTramite() + " - " + docGestor.getOcurrenciaTramite() + " - " + lan6Documento.getNombre() + " - " + docGestor.getIdDocGestor());
            // This check runs before copiarDocumento, so a document without an OID never reaches
            // the Dokusi service.
            if(docGestor.getIdDocGestor() == null || docGestor.getIdDocGestor().isEmpty()){
                log.error("No se ha recueprado correctamente el OID del Documento a Copiar : "+docGestor.getNumeroExpediente());
                throw new Exception("No se ha recueprado correctamente el OID del Documento a Copiar : "+docGestor.getNumeroExpediente() + " - " + docGestor.getCodTramite() + " - " + docGestor.getOcurrenciaTramite() + " - " + lan6Documento.getNombre() + " - " + docGestor.getIdDocGestor());
            }
            // Returns the id of the new copy, which is the value this method returns.
            idDocumento = servicios.copiarDocumento(lan6Documento);
            log.info("Documento "+ docGestor.getIdDocGestor() +" Copiado en Dokusi Corrrectamente a "+idDocumento);

        } catch (BDException e) {
            log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - setDocumentoDuplicadoEnDokusi", e);
            throw new AlmacenDocumentoTramitacionException(idError, e.getMessage());
        } catch (Lan6Excepcion e) {
            log.error("Error al copiar documento en Dokusi - Traza desde jar de dokusi", e);
            //Log del Error
            String causaExcepcion = "";
            String mensajeExcepcion = "";
            try {
                // Only the first entry of getMessages is used. An empty list gives a fixed text as
                // the message to record.
                log.info("Vamos a registrar el error en BD : " + (e.getMessages().size() > 0 ? e.getMessages().get(0).toString() : ""));
                causaExcepcion = e.getCause() != null ? ((e.getCause().getMessage() != null) ? (e.getCause().getMessage() + " - " + e.getCause().toString()) : (e.getCause().toString())) : "";
                mensajeExcepcion = e.getMessages().size() > 0 ? e.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ExceptionUtils.getStackTrace(e);
                // The tipologia comes from the Dokusi exception here, while the general handler
                // below always records 1.
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_TRAM", "Error al dar de alta un documento de tramitación en Dokusi. LLamada Metodo SetDocumento()", e.gettipologia());
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, e);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDuplicadoEnDokusi()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex) {
                log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + e.getMessage(), ex);
                throw new AlmacenDocumentoTramitacionException(idError,  ex.getMessage());
            }
            // Carries the first Dokusi message, not e.getMessage(), together with the recorded
            // error id.
            throw new AlmacenDocumentoTramitacionException(idError, mensajeExcepcion);
        }
        catch (AlmacenDocumentoTramitacionException ex) {
            log.error("Se ha producido un error dar de alta el  Documento Duplicado e Dokusi de tramitacion en el Expediente " + docGestor.getNumeroExpediente() + " - " + docGestor.getIdDocGestor(), ex);
            throw ex;
        } catch (Exception ex) {
            log.error("Se ha producido un error dar de alta el  Documento de tramitacion en el Expediente " + docGestor.getNumeroExpediente() + " - " + docGestor.getIdDocGestor(), ex);
            // Solo se registra en BD el error cuando el mensaje no es uno de los codigos de error del plugin
            if ((ex.getMessage() == null || !ex.getMessage().equals("FLEX_PLUG_DOK_SETDOC_TRAM")) && (ex.getMessage() == null || !ex.getMessage().equals("FLEX_PLU_DOK_SETD_TRA_REL"))) {
                log.info("Excepcion General al  copiar documento en Dokusi - ", ex);
                String causaExcepcion = "";
                String mensajeExcepcion = "";
                try {
                    log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                    causaExcepcion = ex.getCause() != null ? ((ex.getCause().getMessage() != null) ? (ex.getCause().getMessage() + " - " + ex.getCause().toString()) : (ex.getCause().toString())) : "";
                    mensajeExcepcion = ex.getMessage();
                    String trazaError = ExceptionUtils.getStackTrace(ex);
                    Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_TRAM", "Error al dar de alta un documento de tramitación en Dokusi. LLamada Metodo SetDocumento()", 1);
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDuplicadoEnDokusi()");
                    log.error("Error Registrado en BD correctamente. " + idError);
                } catch (Exception ex1) {
                    log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                    throw new AlmacenDocumentoTramitacionException(idError,  ex1.getMessage());
                }
            }
            throw new AlmacenDocumentoTramitacionException(idError,  ex.getMessage());
        } finally {
            // Runs on every path. A failure to hand back the connection is only logged, so it
            // cannot replace the exception already being thrown.
            try {
                if (adapt != null) {
                    adapt.devolverConexion(con);
                }
            } catch (Exception e) {
                log.error("setDocumentoDuplicadoEnDokusi - Error al cerrar la conexion BBDD", e);
            }
        }
        // Reached only when the copy succeeded.
        log.info("setDocumentoDuplicadoEnDokusi - End() " + formatDateLogMetodos.format(new Date()) );
        return idDocumento;
    }
}
