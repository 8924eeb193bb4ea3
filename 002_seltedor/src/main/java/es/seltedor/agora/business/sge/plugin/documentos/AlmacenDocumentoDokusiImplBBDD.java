/*
 * Registers Flexia tramitación documents in the database through AlmacenDocumentoBBDDImpl, with
 * one public entry point per document kind (tramitación, externo, presentado, supplementary data
 * at expediente or trámite level, and externo de notificación). Each entry point casts the
 * Documento to DocumentoGestor, normalises its name and extension in
 * preparacionValidacionPreviaSetDocumento, maps it with MeLanbideDokusiUtil and hands it to the
 * matching AlmacenDocumentoBBDDImpl method. Any failure is logged, recorded through
 * GestionarErroresDokusi and rethrown as AlmacenDocumentoTramitacionException carrying the
 * recorded error id. Four entry points borrow a pooled connection for the document's municipality
 * and return it in finally, while the two supplementary-data methods use the caller's connection.
 */
package es.seltedor.agora.business.sge.plugin.documentos;

import es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.GestionarErroresDokusi;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.manager.MeLanbideDokusiManager;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.MeLanbideDokusiUtil;
import es.seltedor.util.conexion.AdaptadorSQLBD;
import es.seltedor.util.conexion.BDException;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class AlmacenDocumentoDokusiImplBBDD {

    /**
     * Registered under the AlmacenDocumentoDokusiImpl category, so entries from this class show
     * that logger name and follow its log4j configuration.
     */
    private static final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);
    /**
     * Both bundles are loaded when each instance is built; if either properties bundle is absent,
     * construction fails with MissingResourceException.
     */
    ResourceBundle melanbideDokusiConfig = ResourceBundle.getBundle("MELANBIDE_DOKUSI");
    ResourceBundle documentosConfig = ResourceBundle.getBundle("documentos");

    /**
     * Produces a 17-character timestamp down to milliseconds (4 year, 2 each for month, day, hour,
     * minute and second, 3 millisecond digits).
     */
    SimpleDateFormat formatDateLogMetodos = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * Registers a tramitación document and returns whatever AlmacenDocumentoBBDDImpl.setDocumento
     * reports; every exception inside the try comes out as AlmacenDocumentoTramitacionException.
     */
    public boolean setDocumentoBBDD(Documento doc) throws AlmacenDocumentoTramitacionException, Exception {
        // The cast sits outside the try, so a Documento that is not a DocumentoGestor raises
        // ClassCastException directly instead of being recorded as a Dokusi error.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        AdaptadorSQLBD adapt = null;
        Connection con = null;
        String nombreMetodo = getClass().getSimpleName() + ".setDocumentoBBDD()";
        try {
            // The adapter is chosen by the document's municipality code turned into a String, so
            // each municipality reaches its own database configuration.
            adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            con = adapt.getConnection();
            // Normalisation must run before mapping, because the mapper copies the cleaned name
            // and the possibly guessed extension into the database document.
            preparacionValidacionPreviaSetDocumento(docGestor);
            //Dar de alta documento en BBDD
            AlmacenDocumentoBBDDImpl almacenBBDD = new AlmacenDocumentoBBDDImpl();
            return almacenBBDD.setDocumento(MeLanbideDokusiUtil.mapearDocumentoGestorToDocumentoBBDD(docGestor));
        } catch (Exception ex) {
            // The relación flag is logged because it decides which error code below is recorded.
            log.error("Exception " + nombreMetodo + " - Relacion Expedientes? " + docGestor.isDocRelacion(), ex);
            String codigoErrorFlexia = "FLEX_PLUG_DOK_SETDOC_TRAM";
            String descripcionErrorFlexia = "Error al dar de alta un documento de tramitaci\u00f3n en Dokusi. LLamada Metodo SetDocumento()";
            // Builds a readable key for the error record; for example expediente E1, visible
            // trámite 3, trámite 12, number 1 and code 5 give "E1 --> 3(12) -->Nro 1 -->Cod 5".
            String oidDocumento = docGestor.getNumeroExpediente() + " --> " + docGestor.getCodTramiteVisible() + "("
                    + docGestor.getCodTramite() + ")" + " -->Nro " + docGestor.getNumeroDocumento() + " -->Cod " + docGestor.getCodDocumento();
            String oidDocumentoAnterior = "";
            // Documents belonging to a relación de expedientes get their own code and description
            // so the two failure cases can be told apart in the error records.
            if (docGestor.isDocRelacion()) {
                codigoErrorFlexia = "FLEX_PLU_DOK_SETD_TRA_REL";
                descripcionErrorFlexia = "Error al dar de alta un documento de tramitaci\u00f3n en Dokusi, para una relaci\u00f3n de expedientes. LLamada Metodo SetDocumento()";
            }
            // Persists the failure and returns its id, which the thrown exception carries back to
            // the caller together with the Flexia code.
            int idError = GestionarErroresDokusi.prepararExceptionGrabarError(ex,
                    "PLUGIN_DOKUSI_FLEXIA_APP", codigoErrorFlexia, descripcionErrorFlexia, 1, nombreMetodo, docGestor, oidDocumento, oidDocumentoAnterior);
            throw new AlmacenDocumentoTramitacionException(idError, codigoErrorFlexia);
        } finally {
            // Runs on success and failure alike; adapt is still null only when getAdaptSQLBD
            // failed, and then there is no connection to return.
            try {
                if (adapt != null) {
                    adapt.devolverConexion(con);
                }
            } catch (BDException e) {
                // A failure to give the connection back is only logged, so it neither replaces the
                // boolean already returned nor hides the exception already thrown.
                log.error(nombreMetodo + " - Error al cerrar la conexion BBDD", e);
            }
        }

    }

    /**
     * Same flow as setDocumentoBBDD, but it delegates to setDocumentoExterno and always records
     * FLEX_PLUG_DOK_SETDOC_EXT, since there is no relación variant here.
     */
    public boolean setDocumentoExternoBBDD(Documento doc) throws AlmacenDocumentoTramitacionException, Exception {
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        AdaptadorSQLBD adapt = null;
        Connection con = null;
        String nombreMetodo = getClass().getSimpleName() + ".setDocumentoExternoBBDD()";
        try {
            adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            con = adapt.getConnection();
            preparacionValidacionPreviaSetDocumento(docGestor);
            //Dar de alta documento en BBDD
            AlmacenDocumentoBBDDImpl almacenBBDD = new AlmacenDocumentoBBDDImpl();
            return almacenBBDD.setDocumentoExterno(MeLanbideDokusiUtil.mapearDocumentoGestorToDocumentoBBDD(docGestor));
        } catch (Exception ex) {
            log.error("Exception - " + nombreMetodo, ex);
            String codigoErrorFlexia = "FLEX_PLUG_DOK_SETDOC_EXT";
            String descripcionErrorFlexia = "Error al dar de alta un documento externo de DOKUSI. LLamada Metodo setDocumentoExterno()";
            String oidDocumento = docGestor.getNumeroExpediente() + " --> " + docGestor.getCodTramiteVisible() + "("
                    + docGestor.getCodTramite() + ")" + " -->Nro " + docGestor.getNumeroDocumento() + " -->Cod " + docGestor.getCodDocumento();
            String oidDocumentoAnterior = "";
            int idError = GestionarErroresDokusi.prepararExceptionGrabarError(ex,
                    "PLUGIN_DOKUSI_FLEXIA_APP", codigoErrorFlexia, descripcionErrorFlexia, 1, nombreMetodo, docGestor, oidDocumento, oidDocumentoAnterior);
            throw new AlmacenDocumentoTramitacionException(idError, codigoErrorFlexia);
        } finally {
            try {
                if (adapt != null) {
                    adapt.devolverConexion(con);
                }
            } catch (BDException e) {
                log.error(nombreMetodo + " - Error al cerrar la conexion BBDD", e);
            }
        }

    }

    /**
     * Same flow for documents presented by the interested party: it delegates to
     * setDocumentoPresentado and records FLEX_PLUG_DOK_SETDOC_PRE on failure.
     */
    public boolean setDocumentoPresentadoBBDD(Documento doc) throws AlmacenDocumentoTramitacionException, Exception {
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        AdaptadorSQLBD adapt = null;
        Connection con = null;
        String nombreMetodo = getClass().getSimpleName() + ".setDocumentoPresentadoBBDD()";
        try {
            adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            con = adapt.getConnection();
            preparacionValidacionPreviaSetDocumento(docGestor);
            //Dar de alta documento en BBDD
            AlmacenDocumentoBBDDImpl almacenBBDD = new AlmacenDocumentoBBDDImpl();
            return almacenBBDD.setDocumentoPresentado(MeLanbideDokusiUtil.mapearDocumentoGestorToDocumentoBBDD(docGestor));
        } catch (Exception ex) {
            log.error("Exception - " + nombreMetodo, ex);
            String codigoErrorFlexia = "FLEX_PLUG_DOK_SETDOC_PRE";
            String descripcionErrorFlexia = "Error al dar de alta un documento presentado de DOKUSI. LLamada Metodo setDocumentoPresentado()";
            String oidDocumento = docGestor.getNumeroExpediente() + " --> " + docGestor.getCodTramiteVisible() + "("
                    + docGestor.getCodTramite() + ")" + " -->Nro " + docGestor.getNumeroDocumento() + " -->Cod " + docGestor.getCodDocumento();
            String oidDocumentoAnterior = "";
            int idError = GestionarErroresDokusi.prepararExceptionGrabarError(ex,
                    "PLUGIN_DOKUSI_FLEXIA_APP", codigoErrorFlexia, descripcionErrorFlexia, 1, nombreMetodo, docGestor, oidDocumento, oidDocumentoAnterior);
            throw new AlmacenDocumentoTramitacionException(idError, codigoErrorFlexia);
        } finally {
            try {
                if (adapt != null) {
                    adapt.devolverConexion(con);
                }
            } catch (BDException e) {
                log.error(nombreMetodo + " - Error al cerrar la conexion BBDD", e);
            }
        }

    }

    /**
     * Works inside the caller's connection, which is passed through to AlmacenDocumentoBBDDImpl
     * and never closed here; the caller owns it and decides when it is committed and released.
     */
    public boolean setDocumentoDatoSuplementarioExpedienteBBDD(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException, Exception {
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String nombreMetodo = getClass().getSimpleName() + ".setDocumentoDatoSuplementarioExpedienteBBDD()";
        try {
            preparacionValidacionPreviaSetDocumento(docGestor);
            //Dar de alta documento en BBDD
            AlmacenDocumentoBBDDImpl almacenBBDD = new AlmacenDocumentoBBDDImpl();
            // The result concerns a document attached to an expediente-level supplementary field;
            // failures are recorded with code FLEX_PLUG_DOK_SETDOC_CSE.
            return almacenBBDD.setDocumentoDatoSuplementarioExpediente(MeLanbideDokusiUtil.mapearDocumentoGestorToDocumentoBBDD(docGestor), con);
        } catch (Exception ex) {
            log.error("Exception - " + nombreMetodo, ex);
            String codigoErrorFlexia = "FLEX_PLUG_DOK_SETDOC_CSE";
            String descripcionErrorFlexia = "Error al dar de alta un documento en un campo suplementario a nivel de Expediente en DOKUSI. LLamada Metodo setDocumentoDatoSuplementarioExpediente()";
            String oidDocumento = docGestor.getNumeroExpediente() + " --> " + docGestor.getCodTramiteVisible() + "("
                    + docGestor.getCodTramite() + ")" + " -->Nro " + docGestor.getNumeroDocumento() + " -->Cod " + docGestor.getCodDocumento();
            String oidDocumentoAnterior = "";
            int idError = GestionarErroresDokusi.prepararExceptionGrabarError(ex,
                    "PLUGIN_DOKUSI_FLEXIA_APP", codigoErrorFlexia, descripcionErrorFlexia, 1, nombreMetodo, docGestor, oidDocumento, oidDocumentoAnterior);
            throw new AlmacenDocumentoTramitacionException(idError, codigoErrorFlexia);
        }
    }

    /**
     * Trámite-level counterpart of setDocumentoDatoSuplementarioExpedienteBBDD; it also uses the
     * caller's connection and leaves its lifecycle to the caller.
     */
    public boolean setDocumentoDatoSuplementarioTramiteBBDD(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException, Exception {
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String nombreMetodo = getClass().getSimpleName() + ".setDocumentoDatoSuplementarioTramiteBBDD()";
        try {
            preparacionValidacionPreviaSetDocumento(docGestor);
            //Dar de alta documento en BBDD
            AlmacenDocumentoBBDDImpl almacenBBDD = new AlmacenDocumentoBBDDImpl();
            return almacenBBDD.setDocumentoDatoSuplementarioTramite(MeLanbideDokusiUtil.mapearDocumentoGestorToDocumentoBBDD(docGestor), con);
        } catch (Exception ex) {
            log.error("Exception - " + nombreMetodo, ex);
            // The CST suffix separates trámite-level failures from the expediente-level CSE code
            // in the error records.
            String codigoErrorFlexia = "FLEX_PLUG_DOK_SETDOC_CST";
            String descripcionErrorFlexia = "Error al dar de alta un documento en un campo suplementario a nivel de Tramite en DOKUSI. LLamada Metodo setDocumentoDatoSuplementarioTramite()";
            String oidDocumento = docGestor.getNumeroExpediente() + " --> " + docGestor.getCodTramiteVisible() + "("
                    + docGestor.getCodTramite() + ")" + " -->Nro " + docGestor.getNumeroDocumento() + " -->Cod " + docGestor.getCodDocumento();
            String oidDocumentoAnterior = "";
            int idError = GestionarErroresDokusi.prepararExceptionGrabarError(ex,
                    "PLUGIN_DOKUSI_FLEXIA_APP", codigoErrorFlexia, descripcionErrorFlexia, 1, nombreMetodo, docGestor, oidDocumento, oidDocumentoAnterior);
            throw new AlmacenDocumentoTramitacionException(idError, codigoErrorFlexia);
        }
    }

    /**
     * Same borrowed-connection flow as setDocumentoExternoBBDD, delegating to
     * setDocumentoExternoNotificacion and recording FLEX_PLUG_DOK_SETDOC_EXTN on failure.
     */
    public boolean setDocumentoExternoNotificacionBBDD(Documento doc) throws AlmacenDocumentoTramitacionException, Exception {
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        AdaptadorSQLBD adapt = null;
        Connection con = null;
        String nombreMetodo = getClass().getSimpleName() + ".setDocumentoExternoNotificacionBBDD()";
        try {
            adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            con = adapt.getConnection();
            preparacionValidacionPreviaSetDocumento(docGestor);
            //Dar de alta documento en BBDD
            AlmacenDocumentoBBDDImpl almacenBBDD = new AlmacenDocumentoBBDDImpl();
            return almacenBBDD.setDocumentoExternoNotificacion(MeLanbideDokusiUtil.mapearDocumentoGestorToDocumentoBBDD(docGestor));
        } catch (Exception ex) {
            log.error("Exception - " + nombreMetodo, ex);
            String codigoErrorFlexia = "FLEX_PLUG_DOK_SETDOC_EXTN";
            String descripcionErrorFlexia = "Error al dar de alta un documento externo de notificacion  en DOKUSI. LLamada Metodo setDocumentoExternoNotificacion()";
            String oidDocumento = docGestor.getNumeroExpediente() + " --> " + docGestor.getCodTramiteVisible() + "("
                    + docGestor.getCodTramite() + ")" + " -->Nro " + docGestor.getNumeroDocumento() + " -->Cod " + docGestor.getCodDocumento();
            String oidDocumentoAnterior = "";
            int idError = GestionarErroresDokusi.prepararExceptionGrabarError(ex,
                    "PLUGIN_DOKUSI_FLEXIA_APP", codigoErrorFlexia, descripcionErrorFlexia, 1, nombreMetodo, docGestor, oidDocumento, oidDocumentoAnterior);
            throw new AlmacenDocumentoTramitacionException(idError, codigoErrorFlexia);
        } finally {
            try {
                if (adapt != null) {
                    adapt.devolverConexion(con);
                }
            } catch (BDException e) {
                log.error(nombreMetodo + " - Error al cerrar la conexion BBDD", e);
            }
        }

    }

    /**
     * Changes docGestor in place: it cleans the name of characters the municipality forbids and
     * fills a missing extension. It never throws, so a problem here never stops the registration
     * that follows.
     */
    private static void preparacionValidacionPreviaSetDocumento(DocumentoGestor docGestor) {
        String nombreDoc = "";
        try {
            log.info("Antes de comprobar caracteres No permitidos : Nombre del Documento recibido de Flexia " + docGestor.getNombreDocumento());
            // The forbidden-character list is set per municipality; a null or empty list means the
            // received name is kept unchanged.
            String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().
                    getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
            if (listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0) {
                nombreDoc = MeLanbideDokusiManager.getInstance().
                        sustituirCaracteresEspeciales(docGestor.getNombreDocumento(), listaCaracteresNoPermitidos, docGestor.getCodMunicipio());
            } else {
                nombreDoc = docGestor.getNombreDocumento();
            }
            log.info("Nombre Documento retornado por susituirCaracteresEspeciales :  " + nombreDoc);
            // Reached only if the lookup and substitution succeeded; if either throws, the
            // document keeps its original name.
            docGestor.setNombreDocumento(nombreDoc);
            //Comprobamos la extension y si es necesario La cambiamos
            if (docGestor.getExtension() == null || docGestor.getExtension().isEmpty()) {
                // Only a null or empty extension is replaced, and the guess uses the already
                // cleaned name, so an extension supplied by the caller is never overwritten.
                docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
            }
        } catch (Exception ex) {
            // Exceptions are logged and swallowed on purpose, so the calling method goes on with
            // whatever name and extension were set before the failure.
            log.error("Exception preparacionValidacionPreviaSetDocumento - No propagada - ", ex);
        }

    }

}
