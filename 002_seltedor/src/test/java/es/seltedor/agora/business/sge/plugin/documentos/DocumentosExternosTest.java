/*
 * Tests for the plugin's external documents, presented documents and external notification
 * attachments, each stored through `almacen`, read back and deleted. Contents go to the Dokusi
 * folder that `PruebaDokusi` prepares, with one row in the matching MELANBIDE_DOKUSI_RELDOC_*
 * table. The exception is a REINT expediente, where the bytes stay in the database and Dokusi
 * stays empty. Each test starts with fresh tables and an empty Dokusi folder, so the first
 * document always gets number 1 and `oidsEnDokusi` lists only that test's files.
 */
package es.seltedor.agora.business.sge.plugin.documentos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Documentos externos, presentados y adjuntos externos de notificación.
 */
public class DocumentosExternosTest extends PruebaDokusi {

    /**
     * Encodes as UTF-8, the same encoding `documento` uses for the stored content, so the byte
     * arrays compare equal.
     */
    private static byte[] bytes(String texto) {
        return texto.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void documentoExternoSeGuardaLeeYElimina() throws Exception {
        DocumentoGestor doc = documento("factura.pdf", "factura", "exp=2026/SUBV/1");
        assertTrue(almacen.setDocumentoExterno(doc));
        // `setDocumentoExterno` writes the assigned number back into the document; in an empty
        // E_DOC_EXT the first one is "1".
        assertEquals("1", doc.getNumeroDocumento());
        // The relation row for expediente 2026/SUBV/1, number 1, must hold the OID of the single
        // `.contenido` file in the Dokusi folder.
        assertEquals(oidsEnDokusi().get(0), consultar("SELECT OID FROM MELANBIDE_DOKUSI_RELDOC_DOCEXT WHERE NUM = '2026/SUBV/1' AND NUD = 1"));

        // The lookup carries no content, only the expediente and the number, so the returned bytes
        // can only come from storage.
        assertArrayEquals(bytes("factura"), almacen.getDocumentoExterno(documento("factura.pdf", null, "exp=2026/SUBV/1", "num=1")).getFichero());

        assertTrue(almacen.eliminarDocumentoExterno(documento("factura.pdf", null, "exp=2026/SUBV/1", "num=1")));
        // Deletion must clear all three places: the Dokusi file, the E_DOC_EXT row and the
        // relation row.
        assertTrue(oidsEnDokusi().isEmpty());
        assertNull(consultar("SELECT NUD FROM E_DOC_EXT"));
        assertNull(consultar("SELECT OID FROM MELANBIDE_DOKUSI_RELDOC_DOCEXT"));
    }

    @Test
    public void documentoPresentadoSeLocalizaPorSuCodigoEnElExpediente() throws Exception {
        assertTrue(almacen.setDocumentoPresentado(documento("dni.pdf", "dni", "exp=2026/SUBV/1", "cod=4")));
        // A presented document is found by its code (`cod=4`), and the E_DOE row links that code
        // to document number 1.
        assertEquals(1, ((Number) consultar("SELECT NUD FROM E_DOE WHERE NUM = '2026/SUBV/1' AND COD = 4")).intValue());

        assertArrayEquals(bytes("dni"), almacen.getDocumentoPresentado(documento("dni.pdf", null, "exp=2026/SUBV/1", "cod=4")).getFichero());

        assertTrue(almacen.eliminarDocumentoPresentado(documento("dni.pdf", null, "exp=2026/SUBV/1", "cod=4")));
        assertTrue(oidsEnDokusi().isEmpty());
        assertNull(consultar("SELECT NUD FROM E_DOCS_PRESENTADOS"));
        assertNull(consultar("SELECT NUD FROM E_DOE"));
        assertNull(consultar("SELECT OID FROM MELANBIDE_DOKUSI_RELDOC_DOCPRE"));
    }

    @Test
    public void adjuntoDeNotificacionSeGuardaLeeYElimina() throws Exception {
        // Here no `num` key is given, so the number comes from the store.
        DocumentoGestor doc = documento("anexo.pdf", "anexo", "exp=2026/SUBV/1");
        assertTrue(almacen.setDocumentoExternoNotificacion(doc));

        // The read-back document reuses the number that `setDocumentoExternoNotificacion`
        // assigned, so the test does not depend on its value.
        DocumentoGestor leido = documento("anexo.pdf", null, "exp=2026/SUBV/1", "num=" + doc.getNumeroDocumento());
        // Unlike the other getters, this one takes the test's connection as its second argument.
        assertArrayEquals(bytes("anexo"), almacen.getDocumentoExternoNotificacion(leido, con).getFichero());

        assertTrue(almacen.eliminarDocumentoExternoNotificacion(leido));
        assertTrue(oidsEnDokusi().isEmpty());
        assertNull(consultar("SELECT NUD FROM ADJUNTO_EXT_NOTIFICACION"));
        assertNull(consultar("SELECT OID FROM MELANBIDE_DOKUSI_RELDOC_EXTNOT"));
    }

    @Test
    public void conReintSeGuardanEnBBDD() throws Exception {
        // In a REINT expediente all three kinds are given explicit numbers (5, 6, 7) and are
        // expected to be kept in the database.
        assertTrue(almacen.setDocumentoExterno(documento("factura.pdf", "factura", "exp=2026/REINT/2", "num=5")));
        assertTrue(almacen.setDocumentoPresentado(documento("dni.pdf", "dni", "exp=2026/REINT/2", "num=6", "cod=4")));
        assertTrue(almacen.setDocumentoExternoNotificacion(documento("anexo.pdf", "anexo", "exp=2026/REINT/2", "num=7")));

        // No file reached Dokusi, yet each getter still returns the original bytes.
        assertTrue(oidsEnDokusi().isEmpty());
        assertArrayEquals(bytes("factura"), almacen.getDocumentoExterno(documento("factura.pdf", null, "exp=2026/REINT/2", "num=5")).getFichero());
        assertArrayEquals(bytes("dni"), almacen.getDocumentoPresentado(documento("dni.pdf", null, "exp=2026/REINT/2", "cod=4")).getFichero());
        assertArrayEquals(bytes("anexo"), almacen.getDocumentoExternoNotificacion(documento("anexo.pdf", null, "exp=2026/REINT/2", "num=7"), con).getFichero());
        assertTrue(almacen.eliminarDocumentoExterno(documento("factura.pdf", null, "exp=2026/REINT/2", "num=5")));
        assertNull(consultar("SELECT NUD FROM E_DOC_EXT"));
    }

    @Test
    public void unDocumentoQueNoEsta() throws Exception {
        // A missing presented document comes back as null.
        assertNull(almacen.getDocumentoPresentado(documento("dni.pdf", null, "exp=2026/SUBV/1", "cod=9")));
        assertFalse(almacen.eliminarDocumentoPresentado(documento("dni.pdf", null, "exp=2026/SUBV/1", "cod=9")));
        // A missing external document comes back as an object with a null `fichero`, not as null,
        // so the getter is dereferenced here.
        assertNull(almacen.getDocumentoExterno(documento("factura.pdf", null, "exp=2026/SUBV/1", "num=9")).getFichero());
        assertFalse(almacen.eliminarDocumentoExterno(documento("factura.pdf", null, "exp=2026/SUBV/1", "num=9")));
    }
}
