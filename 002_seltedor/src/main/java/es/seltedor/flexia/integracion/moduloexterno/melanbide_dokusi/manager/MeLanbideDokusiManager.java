package es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.manager;

import es.seltedor.agora.business.sge.plugin.documentos.GestorDokusiImpl;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.dao.MeLanbideDokusiDAO;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.ConfigurationParameter;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.ConstantesMeLanbide_Dokusi;
import es.seltedor.util.conexion.AdaptadorSQLBD;
import es.seltedor.util.conexion.BDException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Operaciones del módulo MELANBIDE_DOKUSI sobre los datos de los documentos en Flexia: la
 * configuración, las tablas de documentos y las tablas de relación con los OID de Dokusi. Los
 * métodos que reciben un AdaptadorSQLBD toman una conexión de él, hacen lo mismo que los que
 * reciben la conexión y la devuelven.
 */
public class MeLanbideDokusiManager {

    private static final Logger log = Logger.getLogger(MeLanbideDokusiManager.class);
    private static MeLanbideDokusiManager instance = null;
    private final MeLanbideDokusiDAO dao = MeLanbideDokusiDAO.getInstance();

    public static synchronized MeLanbideDokusiManager getInstance() {
        if (instance == null) {
            instance = new MeLanbideDokusiManager();
        }
        return instance;
    }

    private static String getParametro(String clave) {
        return ConfigurationParameter.getParameter(clave, ConstantesMeLanbide_Dokusi.FICHERO_PROPIEDADES);
    }

    /**
     * Adaptador de la BBDD de la organización, con la URL, el usuario y la contraseña de los
     * parámetros BD_URL, BD_USUARIO y BD_PASSWORD.
     */
    public AdaptadorSQLBD getAdaptSQLBD(String codOrganizacion) throws BDException {
        log.debug("getAdaptSQLBD para la organizacion " + codOrganizacion);
        return new AdaptadorSQLBD(getParametro("BD_URL"), getParametro("BD_USUARIO"), getParametro("BD_PASSWORD"));
    }

    /**
     * Caracteres que no pueden ir en el nombre de un documento en Dokusi, cada uno un carácter del
     * parámetro CARACTERES_NO_PERMITIDOS; null si no está definido o está vacío.
     */
    public String[] getListaCaracteresNoPermitidos(int codMunicipio) {
        String caracteres = getParametro("CARACTERES_NO_PERMITIDOS");
        return caracteres == null || caracteres.isEmpty() ? null : caracteres.split("(?!^)");
    }

    /**
     * Sustituye en el nombre cada carácter no permitido por un guión bajo.
     */
    public String sustituirCaracteresEspeciales(String nombre, String[] noPermitidos, int codMunicipio) {
        String resultado = nombre;
        for (String caracter : noPermitidos) {
            resultado = resultado.replace(caracter, ConstantesMeLanbide_Dokusi.GUION_BAJO);
        }
        return resultado;
    }

    /**
     * Metadato naturaleza de Dokusi de un tipo de documento, del parámetro METADATO_NATURALEZA_ más
     * el tipo.
     */
    public String getMetadatoNaturalezaxTipoDocumentoFromProperties(String tipoDoc) {
        return getParametro("METADATO_NATURALEZA_" + tipoDoc);
    }

    private String getTipoDocumental(String tabla, String condicion, List<Object> valores, Connection con) throws Exception {
        Object tipo = MeLanbideDokusiDAO.consultar("SELECT TIPO_DOCUMENTAL FROM " + MeLanbideDokusiDAO.getTabla(tabla) + " WHERE " + condicion, valores, con);
        return tipo == null ? "" : (String) tipo;
    }

    private static List<Object> lista(Object... valores) {
        return new ArrayList<Object>(Arrays.asList(valores));
    }

    /**
     * Tipo documental de Dokusi de la plantilla de un documento de tramitación; "" si no tiene.
     */
    public String getTipoDocumentoPlantilla(int codMunicipio, String codProcedimiento, int codTramite, int codDocumento, Connection con) throws Exception {
        return getTipoDocumental(ConstantesMeLanbide_Dokusi.TABLA_MELANBIDE_DOKUSI_TIPODOC_TRAM, "MUN = ? AND PRO = ? AND TRA = ? AND COD = ?",
                lista(codMunicipio, codProcedimiento, codTramite, codDocumento), con);
    }

    /**
     * Tipo documental de Dokusi de un campo suplementario de expediente; "" si no tiene.
     */
    public String getTipoDocumentoCSE(int codMunicipio, String codProcedimiento, String codTipoDato, Connection con) throws Exception {
        return getTipoDocumental(ConstantesMeLanbide_Dokusi.TABLA_MELANBIDE_DOKUSI_TIPODOC_CSE, "MUN = ? AND PRO = ? AND COD_CAMPO = ?",
                lista(codMunicipio, codProcedimiento, codTipoDato), con);
    }

    /**
     * Tipo documental de Dokusi de un campo suplementario de trámite; "" si no tiene.
     */
    public String getTipoDocumentoCST(int codMunicipio, String codProcedimiento, int codTramite, String codTipoDato, Connection con) throws Exception {
        return getTipoDocumental(ConstantesMeLanbide_Dokusi.TABLA_MELANBIDE_DOKUSI_TIPODOC_CST, "MUN = ? AND PRO = ? AND TRA = ? AND COD_CAMPO = ?",
                lista(codMunicipio, codProcedimiento, codTramite, codTipoDato), con);
    }

    /**
     * Si el documento ya está en Dokusi lo sustituye por su nueva versión con
     * GestorDokusiImpl.modificarDocumento y devuelve true; si no está devuelve false para que el
     * llamador lo dé de alta.
     */
    public boolean modificarDocumento(DocumentoGestor doc, String tipoDoc, Connection con) throws Exception {
        String oid = dao.recuperaOID(doc, tipoDoc, con);
        if (oid == null || oid.isEmpty()) {
            return false;
        }
        log.info("El documento ya esta en Dokusi con OID " + oid + " - Se guarda una nueva version");
        String tipoDocumental = "";
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_TRAMITACION.equals(tipoDoc) || ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_RELACIONEXPTES.equals(tipoDoc)) {
            tipoDocumental = getTipoDocumentoPlantilla(doc.getCodMunicipio(), doc.getCodProcedimiento(), doc.getCodTramite(), doc.getCodDocumento(), con);
        } else if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_CAMPOSUPLEXP.equals(tipoDoc)) {
            tipoDocumental = getTipoDocumentoCSE(doc.getCodMunicipio(), doc.getCodProcedimiento(), doc.getCodTipoDato(), con);
        } else if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_CAMPOSUPLTRA.equals(tipoDoc)) {
            tipoDocumental = getTipoDocumentoCST(doc.getCodMunicipio(), doc.getCodProcedimiento(), doc.getCodTramite(), doc.getCodTipoDato(), con);
        }
        GestorDokusiImpl.getInstance().modificarDocumento(doc, tipoDoc, tipoDocumental);
        return true;
    }

    public boolean modificarDocumento(DocumentoGestor doc, String tipoDoc, AdaptadorSQLBD adapt) throws Exception {
        Connection con = adapt.getConnection();
        try {
            return modificarDocumento(doc, tipoDoc, con);
        } finally {
            adapt.devolverConexion(con);
        }
    }

    /**
     * Graba los datos del documento subido a Dokusi en su tabla de documentos y su relación con el
     * OID. Los documentos de campos suplementarios ya tienen la relación grabada por
     * insertOIDDokusiTablasRelacion, y los de registro guardan el OID en su propia tabla.
     */
    public boolean grabarDatosDocumentoSubidoGestor(DocumentoGestor doc, String oid, String tipoDoc, Connection con) throws Exception {
        boolean grabado = dao.insertarDocumento(doc, tipoDoc, oid, con);
        if (grabado && !ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_CAMPOSUPLEXP.equals(tipoDoc) && !ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_CAMPOSUPLTRA.equals(tipoDoc)
                && !ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_REGISTRO.equals(tipoDoc)) {
            grabado = dao.insertOIDDokusiTablasRelacion(oid, doc, tipoDoc, con);
        }
        return grabado;
    }

    public boolean grabarDatosDocumentoSubidoGestor(DocumentoGestor doc, String oid, String tipoDoc, AdaptadorSQLBD adapt) throws Exception {
        Connection con = adapt.getConnection();
        try {
            return grabarDatosDocumentoSubidoGestor(doc, oid, tipoDoc, con);
        } finally {
            adapt.devolverConexion(con);
        }
    }

    public boolean insertOIDDokusiTablasRelacion(String oid, DocumentoGestor doc, String tipoDoc, Connection con) throws Exception {
        return dao.insertOIDDokusiTablasRelacion(oid, doc, tipoDoc, con);
    }

    public boolean updateOIDDokusiTablasRelacion(String oidNuevo, DocumentoGestor doc, String tipoDoc, AdaptadorSQLBD adapt) throws Exception {
        Connection con = adapt.getConnection();
        try {
            return dao.actualizarOID(oidNuevo, doc, tipoDoc, con);
        } finally {
            adapt.devolverConexion(con);
        }
    }

    /**
     * Actualiza el nombre y la extensión del documento en su tabla; el contenido está en Dokusi.
     */
    public boolean updateTablasDocumentosalModificarDoc(DocumentoGestor doc, String tipoDoc, AdaptadorSQLBD adapt) throws Exception {
        Connection con = adapt.getConnection();
        try {
            return dao.actualizarDocumento(doc, tipoDoc, con);
        } finally {
            adapt.devolverConexion(con);
        }
    }

    /**
     * OID en Dokusi del documento; null si no está en Dokusi.
     */
    public String recuperaOIDDocumentoConDatosFlexia(DocumentoGestor doc, String tipoDoc, Connection con) throws Exception {
        return dao.recuperaOID(doc, tipoDoc, con);
    }

    public String recuperaOIDDocumentoConDatosFlexia(DocumentoGestor doc, String tipoDoc, AdaptadorSQLBD adapt) throws Exception {
        Connection con = adapt.getConnection();
        try {
            return recuperaOIDDocumentoConDatosFlexia(doc, tipoDoc, con);
        } finally {
            adapt.devolverConexion(con);
        }
    }

    /**
     * Contenido del documento guardado en BBDD; null si no está.
     */
    private byte[] recuperaContenidoBD(DocumentoGestor doc, String tipoDoc, AdaptadorSQLBD adapt) throws Exception {
        Connection con = adapt.getConnection();
        try {
            return dao.recuperaContenido(doc, tipoDoc, con);
        } finally {
            adapt.devolverConexion(con);
        }
    }

    public byte[] recuperaContenidoDocumentoTramitacionBD(DocumentoGestor doc, AdaptadorSQLBD adapt) throws Exception {
        return recuperaContenidoBD(doc, ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_TRAMITACION, adapt);
    }

    public byte[] recuperaContenidoDocumentoRelacionExpedientesBD(DocumentoGestor doc, AdaptadorSQLBD adapt) throws Exception {
        return recuperaContenidoBD(doc, ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_RELACIONEXPTES, adapt);
    }

    public byte[] recuperaContenidoDocumentoExternoBD(DocumentoGestor doc, AdaptadorSQLBD adapt) throws Exception {
        return recuperaContenidoBD(doc, ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_EXTERNO, adapt);
    }

    public byte[] recuperaContenidoDocumentoPresentadoBD(DocumentoGestor doc, AdaptadorSQLBD adapt) throws Exception {
        return recuperaContenidoBD(doc, ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_PESENTADO, adapt);
    }

    public byte[] recuperaContenidoDocumentoExternoNotificacionBD(DocumentoGestor doc, AdaptadorSQLBD adapt) throws Exception {
        return recuperaContenidoBD(doc, ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_EXTERNO_NOTIFICACION, adapt);
    }

    public byte[] recuperaContenidoDocumentoCampoSuplExpBD(DocumentoGestor doc, AdaptadorSQLBD adapt) throws Exception {
        return recuperaContenidoBD(doc, ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_CAMPOSUPLEXP, adapt);
    }

    public byte[] recuperaContenidoDocumentoCampoSuplTraBD(DocumentoGestor doc, AdaptadorSQLBD adapt) throws Exception {
        return recuperaContenidoBD(doc, ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_CAMPOSUPLTRA, adapt);
    }

    public byte[] recuperaContenidoDocumentoRegistroBD(DocumentoGestor doc, AdaptadorSQLBD adapt) throws Exception {
        return recuperaContenidoBD(doc, ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_REGISTRO, adapt);
    }

    /**
     * Borra el documento de su tabla de documentos, no su relación con el OID.
     */
    public boolean borrarDocumentoSoloBD(DocumentoGestor doc, String tipoDoc, Connection con) throws Exception {
        return dao.borrarDocumento(doc, tipoDoc, con);
    }

    public boolean borrarDocumentoSoloBD(DocumentoGestor doc, String tipoDoc, AdaptadorSQLBD adapt) throws Exception {
        Connection con = adapt.getConnection();
        try {
            return borrarDocumentoSoloBD(doc, tipoDoc, con);
        } finally {
            adapt.devolverConexion(con);
        }
    }

    public boolean borrarRelacionOID_DocFlexia(DocumentoGestor doc, String tipoDoc, Connection con) throws Exception {
        return dao.borrarRelacion(doc, tipoDoc, con);
    }

    public boolean borrarRelacionOID_DocFlexia(DocumentoGestor doc, String tipoDoc, AdaptadorSQLBD adapt) throws Exception {
        Connection con = adapt.getConnection();
        try {
            return borrarRelacionOID_DocFlexia(doc, tipoDoc, con);
        } finally {
            adapt.devolverConexion(con);
        }
    }

    /**
     * Documentos de tramitación de la ocurrencia del trámite del expediente, o de la relación de
     * expedientes si el documento es de una relación. Sin ejercicio se toma el del número.
     */
    public List<Documento> getTodosDocumentosTramitacionExpedienteOrelacionExpts(Documento doc, Connection con) throws Exception {
        if (doc.getEjercicio() == 0) {
            doc.setEjercicio(Integer.valueOf((doc.isDocRelacion() ? doc.getNumeroRelacion() : doc.getNumeroExpediente()).split("/")[0]));
        }
        return dao.getDocumentosTramite(doc, con);
    }

    /**
     * Número del documento presentado que corresponde en E_DOE al código de documento del
     * expediente; 0 si no hay.
     */
    public int obtieneNumeroDocPresentadoConCodDocdeE_DOE(DocumentoGestor doc, Connection con) throws Exception {
        Object numero = MeLanbideDokusiDAO.consultar("SELECT NUD FROM " + MeLanbideDokusiDAO.getTabla(ConstantesMeLanbide_Dokusi.TABLA_DOCUMENTOS_RELACION_DOC_PRESE_EXP)
                + " WHERE COD = ? AND MUN = ? AND EJE = ? AND NUM = ?", lista(doc.getCodDocumento(), doc.getCodMunicipio(), doc.getEjercicio(), doc.getNumeroExpediente()), con);
        return numero == null ? 0 : ((Number) numero).intValue();
    }

    public int obtieneNumeroDocPresentadoConCodDocdeE_DOE(DocumentoGestor doc, AdaptadorSQLBD adapt) throws Exception {
        Connection con = adapt.getConnection();
        try {
            return obtieneNumeroDocPresentadoConCodDocdeE_DOE(doc, con);
        } finally {
            adapt.devolverConexion(con);
        }
    }

    /**
     * Valor de una columna de la anotación de registro del documento; null si no existe.
     */
    private String getDatoAnotacionRegistro(String columna, DocumentoGestor doc, Connection con) throws Exception {
        return (String) MeLanbideDokusiDAO.consultar("SELECT " + columna + " FROM " + MeLanbideDokusiDAO.getTabla(ConstantesMeLanbide_Dokusi.TABLA_ANOTACIONES_REGISTRO)
                + " WHERE MUN = ? AND EJE = ? AND NUM = ?", lista(doc.getCodMunicipio(), doc.getEjercicioAnotacion(), doc.getNumeroRegistro()), con);
    }

    public Boolean esDocumentoRegistroEscaneado(DocumentoGestor doc, Connection con) throws Exception {
        return ConstantesMeLanbide_Dokusi.LITERAL_SI_S.equals(getDatoAnotacionRegistro("ESCANEADO", doc, con));
    }

    public Boolean esDocumentoRegistroEscaneadoDigitaFinalizada(DocumentoGestor doc, Connection con) throws Exception {
        return ConstantesMeLanbide_Dokusi.LITERAL_SI_S.equals(getDatoAnotacionRegistro("DIGITALIZACION_FINALIZADA", doc, con));
    }

    public String obtenerCodProcedimientoAnotacionRegistro(DocumentoGestor doc, Connection con) throws Exception {
        return getDatoAnotacionRegistro("PRO", doc, con);
    }

    /**
     * true si el procedimiento tiene como plugin de almacenamiento el de Dokusi.
     */
    public boolean validarDokusiActivoProcedimiento(String codProcedimiento, Connection con) throws Exception {
        return ConstantesMeLanbide_Dokusi.PLUGIN_ALMACENAMIENTO_DOKUSI.equals(MeLanbideDokusiDAO.consultar("SELECT PLUGIN FROM "
                + MeLanbideDokusiDAO.getTabla(ConstantesMeLanbide_Dokusi.TABLA_PLUGIN_PROCEDIMIENTOS) + " WHERE PRO = ?", lista(codProcedimiento), con));
    }

    /**
     * Guarda el documento de registro con su contenido en BBDD, cuando no va a Dokusi.
     */
    public boolean guardarBBDDDocRegistro(DocumentoGestor doc) throws Exception {
        AdaptadorSQLBD adapt = getAdaptSQLBD(String.valueOf(doc.getCodMunicipio()));
        Connection con = adapt.getConnection();
        try {
            return dao.insertarDocumento(doc, ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_REGISTRO, null, con);
        } finally {
            adapt.devolverConexion(con);
        }
    }

    /**
     * Extensión y tipo MIME del documento de registro que está en Dokusi con el OID dado; null si
     * no hay ninguno.
     */
    public Documento recuperaMimeTypeExtensionDocRegistroDsdBDRegexlanXOID(String oid, AdaptadorSQLBD adapt) throws Exception {
        String tabla = MeLanbideDokusiDAO.getTabla(ConstantesMeLanbide_Dokusi.TABLA_DOCUMENTOS_REGISTRO);
        Connection con = adapt.getConnection();
        try {
            Object extension = MeLanbideDokusiDAO.consultar("SELECT EXTENSION FROM " + tabla + " WHERE OID = ?", lista(oid), con);
            if (extension == null) {
                return null;
            }
            Documento doc = new Documento();
            doc.setExtension((String) extension);
            doc.setTipoMimeContenido((String) MeLanbideDokusiDAO.consultar("SELECT MIME FROM " + tabla + " WHERE OID = ?", lista(oid), con));
            return doc;
        } finally {
            adapt.devolverConexion(con);
        }
    }
}
