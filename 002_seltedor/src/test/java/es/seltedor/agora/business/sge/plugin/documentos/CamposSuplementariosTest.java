/*
 * Checks how the store saves, reads back, replaces and deletes documents attached to supplementary
 * fields, both of a file (expediente) and of a procedure step (trámite). With procedure SUBV the
 * tests expect the content in Dokusi, with the typed document taken from a mapping table and the
 * OID kept in a relation table. With REINT they expect no Dokusi object and the field kept in
 * E_TFI or E_TFIT. Documents are built with the inherited documento helper. Dokusi and the tables
 * are inspected through oidsEnDokusi, enDokusi and consultar.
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
 * Documentos de campos suplementarios del expediente y del trámite.
 */
public class CamposSuplementariosTest extends PruebaDokusi {

    private static byte[] bytes(String texto) {
        return texto.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds a field document for step 2, occurrence 1. The field code goes in campo=, and the
     * delete-all test passes an empty code to mean the whole step.
     */
    private DocumentoGestor campoTramite(String exp, String campo, String contenido) throws Exception {
        return documento("plano.pdf", contenido, "exp=" + exp, "tra=2", "ocu=1", "campo=" + campo);
    }

    @Test
    public void campoDelExpedienteSeGuardaLeeYElimina() throws Exception {
        // Maps procedure SUBV and field PLANO to the document type that the next assertion expects
        // on the Dokusi object.
        con.createStatement().execute("INSERT INTO MELANBIDE_DOKUSI_TIPODOC_CSE VALUES (1, 'SUBV', 'PLANO', 'ejgv_d_plano')");
        assertTrue(almacen.setDocumentoDatoSuplementarioExpediente(documento("plano.pdf", "plano", "exp=2026/SUBV/1", "campo=PLANO"), con));
        assertEquals("ejgv_d_plano", enDokusi(oidsEnDokusi().get(0)).getTipoDocumental());
        // The OID recorded against field PLANO must be the one of the only object in Dokusi.
        assertEquals(oidsEnDokusi().get(0), consultar("SELECT OID FROM MELANBIDE_DOKUSI_RELDOC_DOCCSE WHERE COD_CAMPO = 'PLANO'"));

        assertArrayEquals(bytes("plano"), almacen.getDocumentoDatosSuplementarios(documento("plano.pdf", null, "exp=2026/SUBV/1", "campo=PLANO")).getFichero());

        // Deleting must remove the Dokusi object and leave no row in E_TFI or in the relation
        // table. consultar gives null when no row matches.
        assertTrue(almacen.eliminarDocumentoDatosSuplementarios(documento("plano.pdf", null, "exp=2026/SUBV/1", "campo=PLANO"), con));
        assertTrue(oidsEnDokusi().isEmpty());
        assertNull(consultar("SELECT COD_CAMPO FROM E_TFI"));
        assertNull(consultar("SELECT OID FROM MELANBIDE_DOKUSI_RELDOC_DOCCSE"));
    }

    @Test
    public void alSustituirUnCampoDelExpedienteConservaSuTipoDocumental() throws Exception {
        con.createStatement().execute("INSERT INTO MELANBIDE_DOKUSI_TIPODOC_CSE VALUES (1, 'SUBV', 'PLANO', 'ejgv_d_plano')");
        almacen.setDocumentoDatoSuplementarioExpediente(documento("plano.pdf", "plano", "exp=2026/SUBV/1", "campo=PLANO"), con);
        // Saving the same field a second time replaces the document instead of adding one. One
        // object stays, and it keeps the type from the mapping row.
        assertTrue(almacen.setDocumentoDatoSuplementarioExpediente(documento("plano.pdf", "plano nuevo", "exp=2026/SUBV/1", "campo=PLANO"), con));

        assertEquals(1, oidsEnDokusi().size());
        assertEquals("ejgv_d_plano", enDokusi(oidsEnDokusi().get(0)).getTipoDocumental());
    }

    @Test
    public void campoDelTramiteSeGuardaLeeYElimina() throws Exception {
        // Step fields use their own mapping table, keyed by procedure, step 2 and field code.
        con.createStatement().execute("INSERT INTO MELANBIDE_DOKUSI_TIPODOC_CST VALUES (1, 'SUBV', 2, 'PLANO', 'ejgv_d_plano_tramite')");
        assertTrue(almacen.setDocumentoDatoSuplementarioTramite(campoTramite("2026/SUBV/1", "PLANO", "plano del tramite"), con));
        assertEquals("ejgv_d_plano_tramite", enDokusi(oidsEnDokusi().get(0)).getTipoDocumental());

        assertArrayEquals(bytes("plano del tramite"), almacen.getDocumentoDatosSuplementariosTramite(campoTramite("2026/SUBV/1", "PLANO", null)).getFichero());

        assertTrue(almacen.eliminarDocumentoDatosSuplementariosTramite(campoTramite("2026/SUBV/1", "PLANO", null), con));
        assertTrue(oidsEnDokusi().isEmpty());
        assertNull(consultar("SELECT COD_CAMPO FROM E_TFIT"));
        assertNull(consultar("SELECT OID FROM MELANBIDE_DOKUSI_RELDOC_DOCCST"));
    }

    @Test
    public void conReintCadaCampoVaASuTabla() throws Exception {
        // With REINT neither save puts anything in Dokusi. The file field lands in E_TFI and the
        // step field in E_TFIT with TRA = 2, and each read returns its own content even though
        // both fields are named PLANO.
        assertTrue(almacen.setDocumentoDatoSuplementarioExpediente(documento("plano.pdf", "del expediente", "exp=2026/REINT/2", "campo=PLANO"), con));
        assertTrue(almacen.setDocumentoDatoSuplementarioTramite(campoTramite("2026/REINT/2", "PLANO", "del tramite"), con));

        assertTrue(oidsEnDokusi().isEmpty());
        assertEquals("PLANO", consultar("SELECT COD_CAMPO FROM E_TFI"));
        assertEquals("PLANO", consultar("SELECT COD_CAMPO FROM E_TFIT WHERE TRA = 2"));
        assertArrayEquals(bytes("del expediente"), almacen.getDocumentoDatosSuplementarios(documento("plano.pdf", null, "exp=2026/REINT/2", "campo=PLANO")).getFichero());
        assertArrayEquals(bytes("del tramite"), almacen.getDocumentoDatosSuplementariosTramite(campoTramite("2026/REINT/2", "PLANO", null)).getFichero());
    }

    @Test
    public void eliminaTodosLosCamposDelTramite() throws Exception {
        almacen.setDocumentoDatoSuplementarioTramite(campoTramite("2026/SUBV/1", "PLANO", "plano"), con);
        almacen.setDocumentoDatoSuplementarioTramite(campoTramite("2026/SUBV/1", "MEMORIA", "memoria"), con);
        // A third document under step 3 with the same field name, which the step-2 delete-all must
        // leave alone.
        almacen.setDocumentoDatoSuplementarioTramite(documento("otro.pdf", "de otro tramite", "exp=2026/SUBV/1", "tra=3", "ocu=1", "campo=PLANO"), con);

        // An empty field code with step 2, occurrence 1 deletes every field document of that step.
        // PLANO and MEMORIA go, so one Dokusi object and the step-3 row remain.
        assertTrue(almacen.eliminarTodosDocumentosDatosSuplementariosTramite(campoTramite("2026/SUBV/1", "", null), con));
        assertEquals(1, oidsEnDokusi().size());
        assertEquals(3, ((Number) consultar("SELECT TRA FROM E_TFIT")).intValue());
    }

    @Test
    public void unCampoSinDocumento() throws Exception {
        // A field with no document reads back as a document with null content rather than failing.
        // Deleting it, singly or with delete-all on a step that has none, reports false.
        assertNull(almacen.getDocumentoDatosSuplementarios(documento("plano.pdf", null, "exp=2026/SUBV/1", "campo=NADA")).getFichero());
        assertNull(almacen.getDocumentoDatosSuplementariosTramite(campoTramite("2026/SUBV/1", "NADA", null)).getFichero());
        assertFalse(almacen.eliminarDocumentoDatosSuplementariosTramite(campoTramite("2026/SUBV/1", "NADA", null), con));
        assertFalse(almacen.eliminarTodosDocumentosDatosSuplementariosTramite(campoTramite("2026/SUBV/1", "", null), con));
    }
}
