/*
 * Builds and runs the SQL that stores Flexia documents and the Dokusi OIDs linked to them,
 * choosing tables and key columns from the document type code. Each operation resolves a table
 * name from the module properties through getTablaDocumentos or getTablaRelacion. It builds its
 * WHERE or INSERT from getColumnasClave and binds values in that same column order through
 * valores, then runs them with preparar and ejecutar or consultar. Key values come from the
 * Documento, so a registro document binds its annotation year and register number instead of the
 * expediente ones. Connections come from the caller and are never closed here; only statements
 * are.
 */
package es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.dao;

import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.ConfigurationParameter;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.ConstantesMeLanbide_Dokusi;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Acceso a las tablas de documentos de Flexia y a las tablas de relación de sus documentos con los
 * OID de Dokusi. Cada tipo de documento (DT, DCRE, DE, DP, DEAN, DCSE, DCST, DR) tiene su tabla de
 * documentos y su tabla de relación, cuyos nombres están en MELANBIDE_DOKUSI.properties; los
 * documentos de registro guardan el OID en su propia tabla.
 */
public class MeLanbideDokusiDAO {

    private static final Logger log = Logger.getLogger(MeLanbideDokusiDAO.class);
    private static MeLanbideDokusiDAO instance = null;

    /**
     * Creates the shared instance on first use; synchronized so that concurrent first calls get
     * the same object.
     */
    public static synchronized MeLanbideDokusiDAO getInstance() {
        if (instance == null) {
            instance = new MeLanbideDokusiDAO();
        }
        return instance;
    }

    /**
     * Table names are not fixed in code: each one is whatever the properties file holds for the
     * key, so a missing key yields whatever ConfigurationParameter returns for it.
     */
    public static String getTabla(String clave) {
        return ConfigurationParameter.getParameter(clave, ConstantesMeLanbide_Dokusi.FICHERO_PROPIEDADES);
    }

    /**
     * Any code not matched here, including null, falls through to the tramitación table.
     */
    private static String getTablaDocumentos(String tipoDoc) {
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_RELACIONEXPTES.equals(tipoDoc)) return getTabla(ConstantesMeLanbide_Dokusi.TABLA_DOCUMENTOS_RELACION_EXPEDIENTES);
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_EXTERNO.equals(tipoDoc)) return getTabla(ConstantesMeLanbide_Dokusi.TABLA_OTROS_DOCUMENTOS_FLEXIA);
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_PESENTADO.equals(tipoDoc)) return getTabla(ConstantesMeLanbide_Dokusi.TABLA_DOCUMENTOS_PRESENTADOS);
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_EXTERNO_NOTIFICACION.equals(tipoDoc)) return getTabla(ConstantesMeLanbide_Dokusi.TABLA_DOCUMENTOS_EXTERNOS_NOTIFICACION);
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_CAMPOSUPLEXP.equals(tipoDoc)) return getTabla(ConstantesMeLanbide_Dokusi.TABLA_DOCUMENTOS_CAMPO_VARIABLE_EXP);
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_CAMPOSUPLTRA.equals(tipoDoc)) return getTabla(ConstantesMeLanbide_Dokusi.TABLA_DOCUMENTOS_CAMPO_VARIABLE_TRAM);
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_REGISTRO.equals(tipoDoc)) return getTabla(ConstantesMeLanbide_Dokusi.TABLA_DOCUMENTOS_REGISTRO);
        return getTabla(ConstantesMeLanbide_Dokusi.TABLA_DOCUMENTOS_TRAMITACION);
    }

    /**
     * A registro document gets its own documents table as its relation table, because its OID is a
     * column of that table. As a result, recuperaOID, actualizarOID and borrarRelacion for that
     * type work on the document row itself.
     */
    private static String getTablaRelacion(String tipoDoc) {
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_RELACIONEXPTES.equals(tipoDoc)) return getTabla(ConstantesMeLanbide_Dokusi.TABLA_MELANBIDE_DOKUSI_RELDOC_RELEXP);
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_EXTERNO.equals(tipoDoc)) return getTabla(ConstantesMeLanbide_Dokusi.TABLA_MELANBIDE_DOKUSI_RELDOC_DOCEXT);
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_PESENTADO.equals(tipoDoc)) return getTabla(ConstantesMeLanbide_Dokusi.TABLA_MELANBIDE_DOKUSI_RELDOC_DOCPRE);
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_EXTERNO_NOTIFICACION.equals(tipoDoc)) return getTabla(ConstantesMeLanbide_Dokusi.TABLA_MELANBIDE_DOKUSI_RELDOC_EXTNOT);
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_CAMPOSUPLEXP.equals(tipoDoc)) return getTabla(ConstantesMeLanbide_Dokusi.TABLA_MELANBIDE_DOKUSI_RELDOC_DOCCSE);
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_CAMPOSUPLTRA.equals(tipoDoc)) return getTabla(ConstantesMeLanbide_Dokusi.TABLA_MELANBIDE_DOKUSI_RELDOC_DOCCST);
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_REGISTRO.equals(tipoDoc)) return getTabla(ConstantesMeLanbide_Dokusi.TABLA_DOCUMENTOS_REGISTRO);
        return getTabla(ConstantesMeLanbide_Dokusi.TABLA_MELANBIDE_DOKUSI_RELDOC_TRAMIT);
    }

    /**
     * Columnas que identifican un documento de cada tipo: organización, ejercicio y número (del
     * expediente, de la relación o de la anotación), y el trámite, el número del documento o el
     * código del campo suplementario según el tipo.
     */
    private static String[] getColumnasClave(String tipoDoc) {
        // The order of each array is the order of the placeholders built by where and insert and
        // of the values added by valores, so all three must stay in step.
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_CAMPOSUPLEXP.equals(tipoDoc)) return new String[] {"MUN", "EJE", "NUM", "COD_CAMPO"};
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_CAMPOSUPLTRA.equals(tipoDoc)) return new String[] {"MUN", "EJE", "NUM", "TRA", "OCU", "COD_CAMPO"};
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_TRAMITACION.equals(tipoDoc) || ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_RELACIONEXPTES.equals(tipoDoc)) {
            return new String[] {"MUN", "EJE", "NUM", "TRA", "OCU", "NUD"};
        }
        // This default covers external, presented, notification and registro documents, and any
        // unmatched code.
        return new String[] {"MUN", "EJE", "NUM", "NUD"};
    }

    /**
     * Maps a key column name to the document's value for it. For example, for a registro document
     * EJE gives getEjercicioAnotacion and NUM gives the register number as text.
     */
    private static Object getValorClave(Documento doc, String tipoDoc, String columna) {
        boolean registro = ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_REGISTRO.equals(tipoDoc);
        if ("MUN".equals(columna)) return doc.getCodMunicipio();
        if ("EJE".equals(columna)) return registro ? doc.getEjercicioAnotacion() : doc.getEjercicio();
        if ("NUM".equals(columna)) {
            if (registro) return String.valueOf(doc.getNumeroRegistro());
            return ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_RELACIONEXPTES.equals(tipoDoc) ? doc.getNumeroRelacion() : doc.getNumeroExpediente();
        }
        if ("TRA".equals(columna)) return doc.getCodTramite();
        if ("OCU".equals(columna)) return doc.getOcurrenciaTramite();
        if ("NUD".equals(columna)) {
            // Un documento sin número aún no está en ninguna tabla
            return doc.getNumeroDocumento() == null || doc.getNumeroDocumento().isEmpty() ? null : Integer.valueOf(doc.getNumeroDocumento());
        }
        // Only COD_CAMPO reaches this line, since every other key column is handled above.
        return doc.getCodTipoDato();
    }

    /**
     * For the trámite-field type this yields " WHERE MUN = ? AND EJE = ? AND NUM = ? AND TRA = ?
     * AND OCU = ? AND COD_CAMPO = ?". The leading space lets it follow a table name directly.
     */
    private static String where(String tipoDoc) {
        StringBuilder where = new StringBuilder(" WHERE ");
        String[] columnas = getColumnasClave(tipoDoc);
        for (int i = 0; i < columnas.length; i++) {
            where.append(i > 0 ? " AND " : "").append(columnas[i]).append(" = ?");
        }
        return where.toString();
    }

    private static List<Object> getValoresClave(Documento doc, String tipoDoc) {
        return valores(new ArrayList<Object>(), doc, tipoDoc);
    }

    /**
     * Los valores dados seguidos de los de la clave del documento.
     */
    private static List<Object> valores(List<Object> primeros, Documento doc, String tipoDoc) {
        // Copying leaves the caller's list unchanged. Putting the given values first matches SQL
        // in which the SET or extra INSERT placeholders come before the key ones.
        List<Object> valores = new ArrayList<Object>(primeros);
        for (String columna : getColumnasClave(tipoDoc)) {
            valores.add(getValorClave(doc, tipoDoc, columna));
        }
        return valores;
    }

    /**
     * Sentencia preparada con los valores dados como parámetros.
     */
    public static PreparedStatement preparar(String sql, List<Object> valores, Connection con) throws SQLException {
        log.debug("Query: " + sql + " Parametros: " + valores);
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < valores.size(); i++) {
            // JDBC parameter indexes start at 1, so list element i binds to placeholder i + 1.
            ps.setObject(i + 1, valores.get(i));
        }
        return ps;
    }

    public static int ejecutar(String sql, List<Object> valores, Connection con) throws SQLException {
        PreparedStatement ps = preparar(sql, valores, con);
        try {
            // Returns the affected row count, and the finally block closes the statement even when
            // the update throws.
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Primera columna de la primera fila de la consulta (el contenido de un BLOB en bytes); null si
     * no hay filas.
     */
    public static Object consultar(String sql, List<Object> valores, Connection con) throws SQLException {
        PreparedStatement ps = preparar(sql, valores, con);
        try {
            ResultSet rs = ps.executeQuery();
            // Only the first row is read; any further matching rows are ignored.
            Object valor = rs.next() ? rs.getObject(1) : null;
            // A BLOB is read as bytes while the result set is still open, since closing the
            // statement closes its result set.
            return valor instanceof Blob ? rs.getBytes(1) : valor;
        } finally {
            ps.close();
        }
    }

    public String recuperaOID(Documento doc, String tipoDoc, Connection con) throws SQLException {
        // The cast assumes the OID column comes back as a String. The result is null when no row
        // matches the key.
        return (String) consultar("SELECT OID FROM " + getTablaRelacion(tipoDoc) + where(tipoDoc), getValoresClave(doc, tipoDoc), con);
    }

    public boolean insertOIDDokusiTablasRelacion(String oid, Documento doc, String tipoDoc, Connection con) throws SQLException {
        List<Object> oidDoc = new ArrayList<Object>();
        oidDoc.add(oid);
        // For a tramitación document this builds "INSERT INTO t (OID, MUN, EJE, NUM, TRA, OCU,
        // NUD) VALUES" with seven placeholders. It returns true only if exactly one row was
        // inserted.
        return ejecutar(insert(getTablaRelacion(tipoDoc), "OID", tipoDoc, 1), valores(oidDoc, doc, tipoDoc), con) == 1;
    }

    public void insertOIDDokusiTablaRelacionDocTramitacion(String oid, DocumentoGestor doc, Connection con) throws SQLException {
        // The insert's boolean result is dropped here.
        insertOIDDokusiTablasRelacion(oid, doc, ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_TRAMITACION, con);
    }

    /**
     * INSERT de las columnas dadas seguidas de las de la clave del tipo de documento.
     */
    private static String insert(String tabla, String columnas, String tipoDoc, int numColumnas) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(tabla).append(" (").append(columnas);
        for (String columna : getColumnasClave(tipoDoc)) {
            sql.append(", ").append(columna);
        }
        // The placeholder count is one "?" plus (numColumnas - 1 + key count) more. For example, 3
        // data columns and 4 key columns give 1 + 2 + 4 = 7. numColumnas must equal the number of
        // names in columnas, or the counts differ.
        return sql.append(") VALUES (?").append(", ?".repeat(numColumnas - 1 + getColumnasClave(tipoDoc).length)).append(")").toString();
    }

    public boolean actualizarOID(String oid, Documento doc, String tipoDoc, Connection con) throws SQLException {
        List<Object> oidDoc = new ArrayList<Object>();
        oidDoc.add(oid);
        // The SET placeholder comes first, matching the oid placed first in the value list. Any
        // number of matched rows above zero counts as success.
        return ejecutar("UPDATE " + getTablaRelacion(tipoDoc) + " SET OID = ?" + where(tipoDoc), valores(oidDoc, doc, tipoDoc), con) > 0;
    }

    public boolean borrarRelacion(Documento doc, String tipoDoc, Connection con) throws SQLException {
        // For a registro document this deletes the document row itself, because the relation table
        // is the registro documents table.
        return ejecutar("DELETE FROM " + getTablaRelacion(tipoDoc) + where(tipoDoc), getValoresClave(doc, tipoDoc), con) > 0;
    }

    /**
     * Da de alta el documento en su tabla con su nombre, extensión y contenido, que no se guarda si
     * está en Dokusi con el OID dado. Los documentos externos, presentados y de notificación sin
     * número lo toman de su secuencia y el documento lo recibe; el presentado se relaciona además
     * con el expediente en E_DOE por su código de documento. El de registro guarda su tipo MIME y
     * su OID.
     */
    public boolean insertarDocumento(Documento doc, String tipoDoc, String oid, Connection con) throws SQLException {
        String secuencia = null;
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_EXTERNO.equals(tipoDoc)) secuencia = ConstantesMeLanbide_Dokusi.SEQUENCE_DOC_EXTERNO;
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_PESENTADO.equals(tipoDoc)) secuencia = ConstantesMeLanbide_Dokusi.SEQUENCE_DOC_PRESENTADO;
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_EXTERNO_NOTIFICACION.equals(tipoDoc)) secuencia = ConstantesMeLanbide_Dokusi.SEQUENCE_DOC_EXTERNO_NOTIFICACION;
        // This must run before the key values are built at the INSERT, because the NUD key value
        // is read from the document. The document is changed in place, so the caller sees the new
        // number.
        if (secuencia != null && (doc.getNumeroDocumento() == null || doc.getNumeroDocumento().isEmpty())) {
            // Oracle-style NEXTVAL FROM DUAL; the returned Number is turned into text, for example
            // 42 becomes "42".
            doc.setNumeroDocumento(String.valueOf(consultar("SELECT " + getTabla(secuencia) + ".NEXTVAL FROM DUAL", new ArrayList<Object>(), con)));
        }
        List<Object> datos = new ArrayList<Object>();
        datos.add(doc.getNombreDocumento());
        datos.add(doc.getExtension());
        // Content goes into FICHERO only when there is no OID; a document stored in Dokusi gets a
        // null FICHERO.
        datos.add(oid == null ? doc.getFichero() : null);
        String columnas = "NOMBRE, EXTENSION, FICHERO";
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_TRAMITACION.equals(tipoDoc) || ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_RELACIONEXPTES.equals(tipoDoc)) {
            columnas += ", COD";
            datos.add(doc.getCodDocumento());
        }
        // When oid is null, as in saving a registro document to the database only, the OID column
        // is written as null.
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_REGISTRO.equals(tipoDoc)) {
            columnas += ", MIME, OID";
            datos.add(doc.getTipoMimeContenido());
            datos.add(oid);
        }
        // datos.size() sets the number of extra placeholders. For example, a registro document has
        // 5 data values plus 4 key columns, giving 9 placeholders.
        boolean insertado = ejecutar(insert(getTablaDocumentos(tipoDoc), columnas, tipoDoc, datos.size()), valores(datos, doc, tipoDoc), con) == 1;
        // The link row is inserted only after the main insert succeeds, with COD followed by the
        // presented-document key. Its count is ignored, so the return value reflects only the main
        // insert.
        if (insertado && ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_PESENTADO.equals(tipoDoc)) {
            List<Object> codigo = new ArrayList<Object>();
            codigo.add(doc.getCodDocumento());
            ejecutar(insert(getTabla(ConstantesMeLanbide_Dokusi.TABLA_DOCUMENTOS_RELACION_DOC_PRESE_EXP), "COD", tipoDoc, 1), valores(codigo, doc, tipoDoc), con);
        }
        return insertado;
    }

    public boolean actualizarDocumento(Documento doc, String tipoDoc, Connection con) throws SQLException {
        List<Object> datos = new ArrayList<Object>();
        datos.add(doc.getNombreDocumento());
        datos.add(doc.getExtension());
        // Only the name and extension change; FICHERO and the key are left as they are.
        return ejecutar("UPDATE " + getTablaDocumentos(tipoDoc) + " SET NOMBRE = ?, EXTENSION = ?" + where(tipoDoc), valores(datos, doc, tipoDoc), con) > 0;
    }

    public boolean borrarDocumento(Documento doc, String tipoDoc, Connection con) throws SQLException {
        if (ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_PESENTADO.equals(tipoDoc)) {
            // The link row is deleted first, with the same key. Its count is ignored, so the
            // result depends only on the document delete.
            ejecutar("DELETE FROM " + getTabla(ConstantesMeLanbide_Dokusi.TABLA_DOCUMENTOS_RELACION_DOC_PRESE_EXP) + where(tipoDoc), getValoresClave(doc, tipoDoc), con);
        }
        return ejecutar("DELETE FROM " + getTablaDocumentos(tipoDoc) + where(tipoDoc), getValoresClave(doc, tipoDoc), con) > 0;
    }

    public byte[] recuperaContenido(Documento doc, String tipoDoc, Connection con) throws SQLException {
        // Returns null both when no row matches and when FICHERO is null.
        return (byte[]) consultar("SELECT FICHERO FROM " + getTablaDocumentos(tipoDoc) + where(tipoDoc), getValoresClave(doc, tipoDoc), con);
    }

    /**
     * Documentos de tramitación de una ocurrencia de trámite de un expediente, o de una relación de
     * expedientes si el documento recibido es de una relación.
     */
    public List<Documento> getDocumentosTramite(Documento doc, Connection con) throws SQLException {
        // The type is chosen from isDocRelacion, which also makes the NUM value the relation
        // number instead of the expediente number.
        String tipoDoc = doc.isDocRelacion() ? ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_RELACIONEXPTES : ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_TRAMITACION;
        List<Object> valores = new ArrayList<Object>();
        // Only the first five key columns are bound, leaving out NUD, so every document of that
        // trámite occurrence matches instead of a single one.
        for (String columna : new String[] {"MUN", "EJE", "NUM", "TRA", "OCU"}) {
            valores.add(getValorClave(doc, tipoDoc, columna));
        }
        PreparedStatement ps = preparar("SELECT NUD, COD, NOMBRE, EXTENSION FROM " + getTablaDocumentos(tipoDoc)
                + " WHERE MUN = ? AND EJE = ? AND NUM = ? AND TRA = ? AND OCU = ? ORDER BY NUD", valores, con);
        List<Documento> documentos = new ArrayList<Documento>();
        try {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Each row becomes a new DocumentoGestor that copies the identifying fields of the
                // query document. It does not copy content: only NUD (read as text), COD, name and
                // extension come from the row.
                DocumentoGestor documento = new DocumentoGestor();
                documento.setCodMunicipio(doc.getCodMunicipio());
                documento.setCodProcedimiento(doc.getCodProcedimiento());
                documento.setEjercicio(doc.getEjercicio());
                documento.setNumeroExpediente(doc.getNumeroExpediente());
                documento.setNumeroRelacion(doc.getNumeroRelacion());
                documento.setDocRelacion(doc.isDocRelacion());
                documento.setCodTramite(doc.getCodTramite());
                documento.setOcurrenciaTramite(doc.getOcurrenciaTramite());
                documento.setNumeroDocumento(rs.getString("NUD"));
                documento.setCodDocumento(rs.getInt("COD"));
                documento.setNombreDocumento(rs.getString("NOMBRE"));
                documento.setExtension(rs.getString("EXTENSION"));
                documentos.add(documento);
            }
        } finally {
            // Closing the statement also closes its result set, including when reading a row
            // throws.
            ps.close();
        }
        return documentos;
    }
}
