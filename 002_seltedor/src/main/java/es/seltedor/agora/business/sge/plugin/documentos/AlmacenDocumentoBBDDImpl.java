/*
 * Saves documents of Flexia in its own database, choosing the document type code from the method
 * called. Methods without a Connection borrow one from the adapter of the document's municipality
 * and always return it. The expediente and step supplementary field methods use the caller's
 * connection instead. The actual insert is done by MeLanbideDokusiDAO.insertarDocumento, whose
 * result is returned as is.
 */
package es.seltedor.agora.business.sge.plugin.documentos;

import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.dao.MeLanbideDokusiDAO;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.manager.MeLanbideDokusiManager;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.ConstantesMeLanbide_Dokusi;
import es.seltedor.util.conexion.AdaptadorSQLBD;

import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * Almacén de documentos en la BBDD de Flexia: guarda el documento con su contenido en la tabla de
 * su tipo.
 */
public class AlmacenDocumentoBBDDImpl {

    private static final Logger log = Logger.getLogger(AlmacenDocumentoBBDDImpl.class);

    private boolean guardar(Documento doc, String tipoDoc) throws Exception {
        // The adapter is chosen by municipality code, so documents of different municipalities may
        // go to different databases.
        AdaptadorSQLBD adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(doc.getCodMunicipio()));
        Connection con = adapt.getConnection();
        try {
            return guardar(doc, tipoDoc, con);
        } finally {
            // The connection goes back to the adapter even when the insert throws.
            adapt.devolverConexion(con);
        }
    }

    private boolean guardar(Documento doc, String tipoDoc, Connection con) throws Exception {
        log.info("Guardamos en BBDD el documento " + doc.getNombreDocumento() + " de tipo " + tipoDoc + " - Expediente " + doc.getNumeroExpediente());
        // Only the type code varies between callers; the third argument is always null here.
        return MeLanbideDokusiDAO.getInstance().insertarDocumento(doc, tipoDoc, null, con);
    }

    public boolean setDocumento(Documento doc) throws Exception {
        // Documents flagged as relation documents are stored with the relation type code; all
        // others are stored with the tramitación type code.
        return guardar(doc, doc.isDocRelacion() ? ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_RELACIONEXPTES : ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_TRAMITACION);
    }

    public boolean setDocumentoExterno(Documento doc) throws Exception {
        return guardar(doc, ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_EXTERNO);
    }

    public boolean setDocumentoPresentado(Documento doc) throws Exception {
        return guardar(doc, ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_PESENTADO);
    }

    public boolean setDocumentoExternoNotificacion(Documento doc) throws Exception {
        return guardar(doc, ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_EXTERNO_NOTIFICACION);
    }

    /**
     * Neither this method nor the next closes or returns the caller's connection.
     */
    public boolean setDocumentoDatoSuplementarioExpediente(Documento doc, Connection con) throws Exception {
        return guardar(doc, ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_CAMPOSUPLEXP, con);
    }

    public boolean setDocumentoDatoSuplementarioTramite(Documento doc, Connection con) throws Exception {
        return guardar(doc, ConstantesMeLanbide_Dokusi.CODIGO_DOCUMENTO_CAMPOSUPLTRA, con);
    }
}
