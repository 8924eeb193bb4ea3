/*
 * Reads, for one occurrence of a procedure step of an expediente, the codes of the file-type
 * supplementary fields that hold a document. The query runs on the caller's connection and its
 * table name is resolved through MeLanbideDokusiDAO. A single shared instance is used.
 */
package es.seltedor.agora.business.sge.persistence.manual;

import es.seltedor.agora.business.sge.CampoSuplementarioFicheroVO;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.common.exception.TechnicalException;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.dao.MeLanbideDokusiDAO;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.ConstantesMeLanbide_Dokusi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Acceso a los datos suplementarios de los expedientes.
 */
public class DatosSuplementariosDAO {

    private static final Logger log = Logger.getLogger(DatosSuplementariosDAO.class);
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static DatosSuplementariosDAO instance = null;

    /**
     * Synchronized so that concurrent first calls still build only one instance.
     */
    public static synchronized DatosSuplementariosDAO getInstance() {
        if (instance == null) {
            instance = new DatosSuplementariosDAO();
        }
        return instance;
    }

    /**
     * Códigos de los campos suplementarios de tipo fichero que tienen documento en la ocurrencia del
     * trámite del expediente.
     */
    public ArrayList<CampoSuplementarioFicheroVO> getCodigosCamposSuplementarioFicheroTramite(Documento doc, Connection con) throws TechnicalException {
        ArrayList<CampoSuplementarioFicheroVO> campos = new ArrayList<CampoSuplementarioFicheroVO>();
        // Codes come back in COD_CAMPO order, so repeated calls list them the same way.
        String sql = "SELECT COD_CAMPO FROM " + MeLanbideDokusiDAO.getTabla(ConstantesMeLanbide_Dokusi.TABLA_DOCUMENTOS_CAMPO_VARIABLE_TRAM)
                + " WHERE MUN = ? AND EJE = ? AND NUM = ? AND TRA = ? AND OCU = ? ORDER BY COD_CAMPO";
        try {
            // The values follow the order of the placeholders: municipality, year, expediente
            // number, step, occurrence.
            PreparedStatement ps = MeLanbideDokusiDAO.preparar(sql, new ArrayList<Object>(Arrays.asList(doc.getCodMunicipio(), doc.getEjercicio(),
                    doc.getNumeroExpediente(), doc.getCodTramite(), doc.getOcurrenciaTramite())), con);
            try {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    CampoSuplementarioFicheroVO campo = new CampoSuplementarioFicheroVO();
                    campo.setCodigoCampo(rs.getString("COD_CAMPO"));
                    campos.add(campo);
                }
            } finally {
                // Closing the statement also closes its result set under JDBC, so it is closed in
                // finally whether reading succeeds or fails.
                ps.close();
            }
        } catch (SQLException e) {
            log.error("Error al recuperar los campos suplementarios de tipo fichero del tramite", e);
            // Any SQL failure is logged and rethrown as TechnicalException with the same message
            // and cause. When no rows match, the result is an empty list, not null.
            throw new TechnicalException(e.getMessage(), e);
        }
        // Callers receive a new list on each call.
        return campos;
    }
}
