package es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util;

import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoFirma;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.util.conexion.AdaptadorSQLBD;

import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * Utilidades del módulo MELANBIDE_DOKUSI.
 */
public class MeLanbideDokusiUtil {

    private static final Logger log = Logger.getLogger(MeLanbideDokusiUtil.class);

    /**
     * Código de procedimiento de Platea de un procedimiento de Flexia, del parámetro ID_PROC_ más
     * el código en MELANBIDE_DOKUSI.properties; null si no está definido.
     */
    public static String getCodigoProcedimientoPlatea(String codProcedimiento, Connection con) {
        if (codProcedimiento == null || codProcedimiento.isEmpty()) {
            return null;
        }
        String idProcedimiento = ConfigurationParameter.getParameter(ConstantesMeLanbide_Dokusi.PREFIJO_ID_PROC + codProcedimiento, ConstantesMeLanbide_Dokusi.FICHERO_PROPIEDADES);
        log.debug("Codigo de procedimiento de Platea de " + codProcedimiento + " : " + idProcedimiento);
        return idProcedimiento;
    }

    /**
     * Código de procedimiento de Platea del procedimiento de un expediente, que es el segundo campo
     * de su número (ejercicio/procedimiento/numero); null si el número no lo tiene.
     */
    public static String getCodigoProcedimientoPlateaFromNumeroExpediente(String numExpediente, Connection con) {
        if (numExpediente == null || numExpediente.split("/").length < 2) {
            return null;
        }
        return getCodigoProcedimientoPlatea(numExpediente.split("/")[1], con);
    }

    public static String getCodigoProcedimientoPlateaFromNumeroExpediente(String numExpediente, AdaptadorSQLBD adapt) {
        return getCodigoProcedimientoPlateaFromNumeroExpediente(numExpediente, (Connection) null);
    }

    /**
     * Lo mismo que sin el indicador, que los llamadores pasan siempre a false.
     */
    public static String getCodigoProcedimientoPlateaFromNumeroExpediente(String numExpediente, boolean indicador, Connection con) {
        return getCodigoProcedimientoPlateaFromNumeroExpediente(numExpediente, con);
    }

    public static String getCodigoProcedimientoPlateaFromNumeroExpediente(String numExpediente, boolean indicador, AdaptadorSQLBD adapt) {
        return getCodigoProcedimientoPlateaFromNumeroExpediente(numExpediente, adapt);
    }

    /**
     * Extensión sin el punto del nombre de un fichero: "acta.pdf" da "pdf"; sin punto da "".
     */
    public static String guessExtensionFromName(String nombre) {
        if (nombre == null || nombre.lastIndexOf(ConstantesMeLanbide_Dokusi.DOT) < 0) {
            return "";
        }
        return nombre.substring(nombre.lastIndexOf(ConstantesMeLanbide_Dokusi.DOT) + 1);
    }

    /**
     * Pasa un documento con firma al documento del gestor. El número y el código del documento se
     * pasan tal cual, por lo que quedan al revés y los llamadores los intercambian.
     */
    public static DocumentoGestor mapearDocumentoFirmaToDocumentoGestor(DocumentoFirma doc) {
        DocumentoGestor docGestor = new DocumentoGestor();
        docGestor.setCodMunicipio(doc.getCodMunicipio());
        docGestor.setCodProcedimiento(doc.getCodProcedimiento());
        docGestor.setEjercicio(doc.getEjercicio());
        docGestor.setNumeroExpediente(doc.getNumExpediente());
        docGestor.setCodTramite(doc.getCodTramite());
        docGestor.setOcurrenciaTramite(doc.getOcurrenciaTramite());
        docGestor.setCodDocumento(doc.getCodDocumento());
        docGestor.setNumeroDocumento(String.valueOf(doc.getNumeroDocumento()));
        docGestor.setNombreDocumento(doc.getNombreDocumento());
        docGestor.setExtension(doc.getExtension());
        return docGestor;
    }

    /**
     * Copia los datos de un documento del gestor al documento que se guarda en BBDD.
     */
    public static Documento mapearDocumentoGestorToDocumentoBBDD(DocumentoGestor doc) {
        Documento docBBDD = new Documento();
        docBBDD.setCodMunicipio(doc.getCodMunicipio());
        docBBDD.setCodProcedimiento(doc.getCodProcedimiento());
        docBBDD.setEjercicio(doc.getEjercicio());
        docBBDD.setNumeroExpediente(doc.getNumeroExpediente());
        docBBDD.setNumeroRelacion(doc.getNumeroRelacion());
        docBBDD.setDocRelacion(doc.isDocRelacion());
        docBBDD.setCodTramite(doc.getCodTramite());
        docBBDD.setOcurrenciaTramite(doc.getOcurrenciaTramite());
        docBBDD.setNumeroDocumento(doc.getNumeroDocumento());
        docBBDD.setCodDocumento(doc.getCodDocumento());
        docBBDD.setCodTipoDato(doc.getCodTipoDato());
        docBBDD.setNombreDocumento(doc.getNombreDocumento());
        docBBDD.setExtension(doc.getExtension());
        docBBDD.setTipoMimeContenido(doc.getTipoMimeContenido());
        docBBDD.setFichero(doc.getFichero());
        return docBBDD;
    }
}
