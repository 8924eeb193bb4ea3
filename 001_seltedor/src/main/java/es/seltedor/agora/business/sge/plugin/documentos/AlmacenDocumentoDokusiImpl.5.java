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

public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento{

	
	private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);

	private AlmacenDocumentoDokusiImplBBDD almacenDocumentoDokusiImplBBDD = new AlmacenDocumentoDokusiImplBBDD();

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
			// Any other unmapped procedure fails. The REINT check on the next line reads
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
			String nombreDoc = "";
			String tituloDoc = "";
			try {
				// With a null or empty list, nombreDoc and tituloDoc both stay "". Both are
				// derived from getNombreDocumento.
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
					log.info("Vamos a registrar el error en BD : "  + (ex.getMessages().size()>0 ?   ex.getMessages().get(0).toString().toString():""));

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
				log.info("Vamos a registrar el error en BD : "  + (ex.getMessages().size()>0 ?   ex.getMessages().get(0).toString().toString():""));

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
				log.info("Vamos a registrar el error en BD : "  + (ex.getMessages().size()>0 ?   ex.getMessages().get(0).toString().toString():""));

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



}
