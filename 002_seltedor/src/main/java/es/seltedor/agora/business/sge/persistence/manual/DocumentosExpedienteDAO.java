/*
 * Reads and writes rows of the tramitación documents table, keyed by municipality, year,
 * expediente, step, occurrence and document number (NUD). It fills a DocumentoFirma from its row,
 * clears its signature state, and inserts a copy under the next free NUD. Every statement runs on
 * the caller's connection through MeLanbideDokusiDAO, and every parameter list is built in the
 * order of the CLAVE placeholders.
 */
package es.seltedor.agora.business.sge.persistence.manual;

import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoFirma;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.dao.MeLanbideDokusiDAO;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.ConstantesMeLanbide_Dokusi;
import es.seltedor.util.conexion.AdaptadorSQLBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Acceso a los documentos de tramitación de los expedientes y a su estado de firma.
 */
public class DocumentosExpedienteDAO {

    private static final Logger log = Logger.getLogger(DocumentosExpedienteDAO.class);
    private static DocumentosExpedienteDAO instance = null;

    /**
     * The five-column key shared by all three statements. Placeholders that callers append, such
     * as NUD, must come after these five values.
     */
    private static final String CLAVE = " WHERE MUN = ? AND EJE = ? AND NUM = ? AND TRA = ? AND OCU = ?";

    public static synchronized DocumentosExpedienteDAO getInstance() {
        if (instance == null) {
            instance = new DocumentosExpedienteDAO();
        }
        return instance;
    }

    private static String getTabla() {
        return MeLanbideDokusiDAO.getTabla(ConstantesMeLanbide_Dokusi.TABLA_DOCUMENTOS_TRAMITACION);
    }

    /**
     * Returns a new mutable list on each call so callers can append NUD or the insert values
     * without touching other calls.
     */
    private static List<Object> getValoresTramite(DocumentoFirma doc) {
        return new ArrayList<Object>(Arrays.asList(doc.getCodMunicipio(), doc.getEjercicio(), doc.getNumExpediente(), doc.getCodTramite(), doc.getOcurrenciaTramite()));
    }

    /**
     * Completa el documento, identificado por su expediente, trámite y número (codDocumento), con
     * los datos de su fila: plantilla (numeroDocumento), nombre, extensión y estado de firma.
     */
    public void getDocumentoTramitacionConFirma(DocumentoFirma doc, Connection con) throws SQLException {
        // Fills a missing year or procedure from the expediente number before the key is built.
        // For example "2026/SUBV/7" gives year 2026 and procedure "SUBV". A number with fewer than
        // two parts fails here when either field is missing.
        String[] datosExpediente = doc.getNumExpediente().split("/");
        if (doc.getEjercicio() == 0) {
            doc.setEjercicio(Integer.parseInt(datosExpediente[0]));
        }
        if (doc.getCodProcedimiento() == null || doc.getCodProcedimiento().isEmpty()) {
            doc.setCodProcedimiento(datosExpediente[1]);
        }
        List<Object> valores = getValoresTramite(doc);
        // codDocumento is matched against NUD; the COD column read below goes into
        // numeroDocumento.
        valores.add(doc.getCodDocumento());
        PreparedStatement ps = MeLanbideDokusiDAO.preparar("SELECT COD, NOMBRE, EXTENSION, ESTADO_FIRMA FROM " + getTabla() + CLAVE + " AND NUD = ?", valores, con);
        try {
            ResultSet rs = ps.executeQuery();
            // A missing row is reported as SQLException, naming the document and expediente,
            // rather than leaving doc half filled.
            if (!rs.next()) {
                throw new SQLException("No existe el documento " + doc.getCodDocumento() + " del expediente " + doc.getNumExpediente());
            }
            doc.setNumeroDocumento(rs.getInt("COD"));
            doc.setNombreDocumento(rs.getString("NOMBRE"));
            doc.setExtension(rs.getString("EXTENSION"));
            doc.setEstadoFirma(rs.getString("ESTADO_FIRMA"));
        } finally {
            // Closed in finally so the statement is released even when the row is missing.
            ps.close();
        }
    }

    /**
     * Quita al documento la marca de duplicado ("V") antes de duplicarlo.
     */
    public void revertEstadoDuplicadoDocumentoTramitacionConFirma(DocumentoFirma doc, Connection con) throws SQLException {
        List<Object> valores = getValoresTramite(doc);
        valores.add(doc.getCodDocumento());
        // Clears the column in the database and then mirrors it on doc, so a later
        // setDocumentoTramitacionConFirma copies a null state.
        MeLanbideDokusiDAO.ejecutar("UPDATE " + getTabla() + " SET ESTADO_FIRMA = NULL" + CLAVE + " AND NUD = ?", valores, con);
        doc.setEstadoFirma(null);
    }

    /**
     * Da de alta en el trámite un duplicado del documento con el siguiente número de documento,
     * que devuelve.
     */
    public int setDocumentoTramitacionConFirma(DocumentoFirma doc, AdaptadorSQLBD adapt, Connection con) throws SQLException {
        // MAX(NUD) is null when the step occurrence has no documents. It is read as Number because
        // the driver decides the numeric type.
        Object maximo = MeLanbideDokusiDAO.consultar("SELECT MAX(NUD) FROM " + getTabla() + CLAVE, getValoresTramite(doc), con);
        // Null gives 0 + 1 = 1; a highest NUD of 3 gives 4.
        int numeroDocumento = (maximo == null ? 0 : ((Number) maximo).intValue()) + 1;
        List<Object> valores = getValoresTramite(doc);
        // Appended after the five key values to match the column list: NUD, COD, NOMBRE,
        // EXTENSION, ESTADO_FIRMA.
        valores.addAll(Arrays.asList(numeroDocumento, doc.getNumeroDocumento(), doc.getNombreDocumento(), doc.getExtension(), doc.getEstadoFirma()));
        MeLanbideDokusiDAO.ejecutar("INSERT INTO " + getTabla() + " (MUN, EJE, NUM, TRA, OCU, NUD, COD, NOMBRE, EXTENSION, ESTADO_FIRMA) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", valores, con);
        log.info("Duplicado el documento " + doc.getCodDocumento() + " del expediente " + doc.getNumExpediente() + " con el numero " + numeroDocumento);
        return numeroDocumento;
    }
}
