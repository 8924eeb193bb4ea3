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

public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {
    
    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);
    /**
     * The bundle loads when the instance is created, so a missing MELANBIDE_DOKUSI bundle makes
     * construction fail.
     */
    ResourceBundle melanbideDokusiConfig
            = ResourceBundle.getBundle("MELANBIDE_DOKUSI");
    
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
            String nombreDoc = "";
            String tituloDoc = "";
            try {
                // With no disallowed-character list configured, both name and title stay as empty
                // strings. Both values are derived from the same document name.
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
            if (docGestor.getExtension().equals(".jpg")) {
                docGestor.setExtension("jpg");
            }
            // Only ".jpg" with a leading dot is rewritten; other values pass through unless they
            // are "shtml", "xsig" or "dat".
            if (docGestor.getExtension().equals("shtml")) {
                docGestor.setExtension("html");
            }
            if (docGestor.getExtension().equals("xsig") || docGestor.getExtension().equals("dat")) {
                docGestor.setExtension("xml");
            }
            // The guessed extension uses the sanitised name, which is empty when no
            // disallowed-character list is configured.
            if (docGestor.getExtension() == null || docGestor.getExtension().equals("")) {
                docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
            }
            lan6Documento.setFormat(docGestor.getExtension());
            try {
                FileInputStream fileInput = new FileInputStream("MyDocTest");
                BufferedInputStream bufferedInput = new BufferedInputStream(fileInput);
                byte[] array = new byte[1000];
                bufferedInput.read(array);
                lan6Documento.setContenido(docGestor.getFichero());
            } catch (FileNotFoundException e) {
                log.info("FileNotFoundException - setFirmaDocumento -Dokusi ", e);
                throw new AlmacenDocumentoTramitacionException(0, e.getMessage());
            } catch (IOException e) {
                log.info("IOException - setFirmaDocumento -Dokusi ", e);
                throw new AlmacenDocumentoTramitacionException(0, e.getMessage());
            }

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
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size() > 0) ? ex.getMessages().get(0).toString().toString() : ""));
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
    
}
