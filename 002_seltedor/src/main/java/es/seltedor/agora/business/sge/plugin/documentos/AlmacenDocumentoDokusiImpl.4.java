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
import es.lanbide.lan6.adaptadoresPlatea.dokusi.beans.Lan6Firma;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.servicios.Lan6DokusiServicios;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6ErrorBean;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6Excepcion;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Dokusi document store.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento  {

	private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);
	
	
	// BUNDLE DE CONFIGURACION PROPIO DEL MODULO MELANBIDE_DOKUSI
	ResourceBundle melanbideDokusiConfig = ResourceBundle.getBundle("MELANBIDE_DOKUSI");
	
	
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
			String nombreDoc = "";
			String tituloDoc = "";
			try{
				// With no list, or an empty one, nombreDoc and tituloDoc both stay empty and the
				// document is sent with no name or title.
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
			try{
				FileInputStream fileInput = new FileInputStream("MyDocTest");
				BufferedInputStream bufferedInput =  new BufferedInputStream(fileInput);  
				byte[] array = new byte[1000];
				bufferedInput.read(array);
				lan6Documento.setContenido(docGestor.getFichero());
			}catch(FileNotFoundException e){
				log.info("FileNotFoundException - setFirmaDocumento -Dokusi ",e);
				throw new AlmacenDocumentoTramitacionException(idError, e.getMessage());
			}catch(IOException e){
				log.info("IOException - setFirmaDocumento -Dokusi ",e);
				throw new AlmacenDocumentoTramitacionException(idError, e.getMessage());
			}

			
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
				log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString().toString() : "") );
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
	
}
