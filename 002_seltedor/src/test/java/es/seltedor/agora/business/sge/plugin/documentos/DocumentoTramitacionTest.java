/*
 * Exercises the store with step documents: saving to Dokusi with an E_CRD row and an OID relation
 * row, relation documents, reading, replacing, deleting, adapting names and formats, and logging
 * errors. Procedure SUBV is expected in Dokusi, REINT content in the FICHERO column of E_CRD, and
 * a procedure with no Platea code fails. Every store call is checked against the Dokusi directory
 * and the tables through the inherited helpers. Error codes are checked against the text log read
 * by registroErrores.
 */
package es.seltedor.agora.business.sge.plugin.documentos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.GestionarErroresDokusi;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.beans.Lan6Documento;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/**
 * Documentos de tramitación.
 */
public class DocumentoTramitacionTest extends PruebaDokusi {

    /**
     * A step-1, occurrence-1 document with code 7, named acta.pdf. num becomes its NUD, and null
     * content is what reads and deletes pass.
     */
    private DocumentoGestor acta(String exp, String num, String contenido) throws Exception {
        return documento("acta.pdf", contenido, "exp=" + exp, "tra=1", "ocu=1", "num=" + num, "cod=7");
    }

    @Test
    public void guardaEnDokusiConSuFilaYSuRelacion() throws Exception {
        // Maps procedure SUBV, step 1 and document code 7 to the type that is later checked on the
        // Dokusi object.
        con.createStatement().execute("INSERT INTO MELANBIDE_DOKUSI_TIPODOC_TRAM VALUES (1, 'SUBV', 1, 7, 'ejgv_d_acta')");
        assertTrue(almacen.setDocumento(acta("2026/SUBV/1", "1", "contenido del acta")));

        List<String> oids = oidsEnDokusi();
        assertEquals(1, oids.size());
        Lan6Documento lan6 = enDokusi(oids.get(0));
        assertEquals("contenido del acta", new String(lan6.getContenido(), StandardCharsets.UTF_8));
        assertEquals("acta.pdf", lan6.getNombre());
        assertEquals("pdf", lan6.getFormat());
        assertEquals("ejgv_d_acta", lan6.getTipoDocumental());
        // The E_CRD row keeps the name, but FICHERO must be null because the bytes are expected
        // only in Dokusi.
        assertEquals("acta.pdf", consultar("SELECT NOMBRE FROM E_CRD WHERE NUM = '2026/SUBV/1' AND NUD = 1 AND FICHERO IS NULL"));
        // The relation row is keyed by file number, step, occurrence and NUD, and must hold the
        // OID of the new object.
        assertEquals(oids.get(0), consultar("SELECT OID FROM MELANBIDE_DOKUSI_RELDOC_TRAMIT WHERE NUM = '2026/SUBV/1' AND TRA = 1 AND OCU = 1 AND NUD = 1"));
    }

    @Test
    public void documentoDeRelacionVaComoDCRE() throws Exception {
        // rel= makes this a relation document. It is expected under the relation number
        // 2026/SUBV/R5, in G_CRD and in MELANBIDE_DOKUSI_RELDOC_RELEXP, rather than under the file
        // number.
        DocumentoGestor doc = documento("informe.odt", "informe de la relacion", "rel=2026/SUBV/R5", "exp=2026/SUBV/1", "tra=2", "ocu=1", "num=3");
        assertTrue(almacen.setDocumento(doc));

        String oid = (String) consultar("SELECT OID FROM MELANBIDE_DOKUSI_RELDOC_RELEXP WHERE NUM = '2026/SUBV/R5' AND NUD = 3");
        assertEquals(oidsEnDokusi().get(0), oid);
        assertEquals("informe.odt", consultar("SELECT NOMBRE FROM G_CRD WHERE NUM = '2026/SUBV/R5' AND NUD = 3"));
        // The same document object then serves for the read and the delete, and the delete must
        // remove both the Dokusi object and the relation row.
        assertArrayEquals("informe de la relacion".getBytes(StandardCharsets.UTF_8), almacen.getDocumento(doc));
        assertTrue(almacen.eliminarDocumento(doc));
        assertTrue(oidsEnDokusi().isEmpty());
        assertNull(consultar("SELECT OID FROM MELANBIDE_DOKUSI_RELDOC_RELEXP"));
    }

    @Test
    public void leeLosMismosBytesDeDokusiYDeBBDD() throws Exception {
        // The REINT acta is not sent to Dokusi, so only one OID exists in total and its bytes sit
        // in E_CRD.FICHERO. Both reads must give the same bytes, with or without the caller's
        // connection.
        almacen.setDocumento(acta("2026/SUBV/1", "1", "acta en dokusi"));
        almacen.setDocumento(acta("2026/REINT/2", "1", "acta de reintegro"));

        assertArrayEquals("acta en dokusi".getBytes(StandardCharsets.UTF_8), almacen.getDocumento(acta("2026/SUBV/1", "1", null)));
        assertArrayEquals("acta en dokusi".getBytes(StandardCharsets.UTF_8), almacen.getDocumento(acta("2026/SUBV/1", "1", null), con));
        assertArrayEquals("acta de reintegro".getBytes(StandardCharsets.UTF_8), almacen.getDocumento(acta("2026/REINT/2", "1", null)));
        assertArrayEquals("acta de reintegro".getBytes(StandardCharsets.UTF_8), almacen.getDocumento(acta("2026/REINT/2", "1", null), con));
        assertEquals(1, oidsEnDokusi().size());
        assertEquals("acta de reintegro", new String((byte[]) consultar("SELECT FICHERO FROM E_CRD WHERE NUM = '2026/REINT/2'"), StandardCharsets.UTF_8));
    }

    @Test
    public void desdeNotificacionSePideElPdf() throws Exception {
        almacen.setDocumento(documento("acta.odt", "acta", "exp=2026/SUBV/1", "tra=1", "ocu=1", "num=1"));
        // notificacion=si on a read switches the passed document to PDF. The .odt stored earlier
        // comes back with extension pdf and MIME type application/pdf set on doc.
        DocumentoGestor doc = documento("acta.odt", null, "exp=2026/SUBV/1", "tra=1", "ocu=1", "num=1", "notificacion=si");
        almacen.getDocumento(doc);
        assertEquals("pdf", doc.getExtension());
        assertEquals("application/pdf", doc.getTipoMimeContenido());
    }

    @Test
    public void eliminaElDocumentoYTodosLosDelTramite() throws Exception {
        almacen.setDocumento(acta("2026/SUBV/1", "1", "uno"));
        almacen.setDocumento(acta("2026/SUBV/1", "2", "dos"));
        almacen.setDocumento(acta("2026/SUBV/1", "3", "tres"));

        // Deleting NUD 1 removes its object, its E_CRD row and its relation row, and leaves NUD 2
        // and 3.
        assertTrue(almacen.eliminarDocumento(acta("2026/SUBV/1", "1", null)));
        assertEquals(2, oidsEnDokusi().size());
        assertNull(consultar("SELECT NUD FROM E_CRD WHERE NUD = 1"));
        assertNull(consultar("SELECT NUD FROM MELANBIDE_DOKUSI_RELDOC_TRAMIT WHERE NUD = 1"));

        // The NUD of 0 does not narrow this deletion: both remaining documents of step 1,
        // occurrence 1 go, along with their rows.
        assertTrue(almacen.eliminarTodosDocumentosTramite(acta("2026/SUBV/1", "0", null), con));
        assertTrue(oidsEnDokusi().isEmpty());
        assertNull(consultar("SELECT NUD FROM E_CRD"));
        assertNull(consultar("SELECT NUD FROM MELANBIDE_DOKUSI_RELDOC_TRAMIT"));
    }

    @Test
    public void guardarOtraVezSustituyeElDocumento() throws Exception {
        almacen.setDocumento(acta("2026/SUBV/1", "1", "primera version"));
        String oidAnterior = oidsEnDokusi().get(0);

        // Saving the same NUD again creates a new Dokusi object and drops the old one. The single
        // relation row must then point to the new OID.
        assertTrue(almacen.setDocumento(acta("2026/SUBV/1", "1", "segunda version")));

        List<String> oids = oidsEnDokusi();
        assertEquals(1, oids.size());
        assertFalse(oids.contains(oidAnterior));
        assertEquals(oids.get(0), consultar("SELECT OID FROM MELANBIDE_DOKUSI_RELDOC_TRAMIT"));
        assertArrayEquals("segunda version".getBytes(StandardCharsets.UTF_8), almacen.getDocumento(acta("2026/SUBV/1", "1", null)));
    }

    @Test
    public void unFalloSeRegistraYLaExcepcionLlevaSuNumero() throws Exception {
        // Each failure below is recorded in the error log, and the exception's code equals the ID
        // of its log entry. The save under OTRO, which has no Platea procedure code, gets 1, and
        // the later failures get 2, 3 and 4.
        try {
            almacen.setDocumento(acta("2026/OTRO/3", "1", "sin procedimiento de Platea"));
            fail();
        } catch (AlmacenDocumentoTramitacionException e) {
            assertEquals(1, e.getCodigo());
            assertTrue(e.getDescripcionError().contains("Codigo Procedimiento de Platea no recuperado"));
        }
        almacen.setDocumento(acta("2026/SUBV/1", "1", "borrado de Dokusi por fuera"));
        // Deleting the content file from the Dokusi directory makes both reads and the delete of
        // this document fail.
        new File(dokusi, oidsEnDokusi().get(0) + ".contenido").delete();
        try {
            almacen.getDocumento(acta("2026/SUBV/1", "1", null));
            fail();
        } catch (AlmacenDocumentoTramitacionException e) {
            assertEquals(2, e.getCodigo());
        }
        try {
            almacen.getDocumento(acta("2026/SUBV/1", "1", null), con);
            fail();
        } catch (AlmacenDocumentoTramitacionException e) {
            assertEquals(3, e.getCodigo());
        }
        try {
            almacen.eliminarDocumento(acta("2026/SUBV/1", "1", null));
            fail();
        } catch (AlmacenDocumentoTramitacionException e) {
            assertEquals(4, e.getCodigo());
        }
        // Recording an error directly returns the next ID, 5.
        assertEquals(5, GestionarErroresDokusi.prepararExceptionGrabarError(new Exception("sin conexion"), "PLUGIN_DOKUSI_FLEXIA_APP",
                "FLEX_PLUG_DOK_SETDOC_TRAM", "Error al dar de alta en BBDD", 1, "setDocumentoBBDD()", null, "", ""));
        // Each log entry is tab-separated KEY=value fields starting with its ID. IDFLEXIA carries
        // the file number, and no sixth entry may exist.
        String registro = registroErrores();
        assertTrue(registro.startsWith("ID=1\tMENSAJEERROR=Error al dar de alta un documento de tramitaci"));
        assertTrue(registro.contains("IDERROR=FLEX_PLUG_DOK_SETDOC_TRAM\tIDFLEXIA=2026/OTRO/3 \t"));
        assertTrue(registro.contains("ID=2\tMENSAJEERROR=Error al recuperar un documento de tramitaci"));
        assertTrue(registro.contains("IDERROR=FLEX_PLUG_DOK_GETDOC_TRAM"));
        assertTrue(registro.contains("ID=3\tMENSAJEERROR=Error al recuperar un documento de tramitaci"));
        assertTrue(registro.contains("ID=4\tMENSAJEERROR=Error al eliminar un documento de tramitaci"));
        assertTrue(registro.contains("ID=5\tMENSAJEERROR=Error al dar de alta en BBDD\t"));
        assertFalse(registro.contains("ID=6\t"));
    }

    @Test
    public void nombreYExtensionSeAdaptanADokusi() throws Exception {
        // With the default settings ':' and '?' in the name become '_'. A leading dot in the
        // extension is dropped, shtml goes as html, and xsig goes as xml. nombreYFormato reads
        // name|format back by NUD.
        almacen.setDocumento(documento("acta: final?.pdf", "a", "exp=2026/SUBV/1", "tra=1", "ocu=1", "num=1"));
        DocumentoGestor foto = documento("foto", "b", "exp=2026/SUBV/1", "tra=1", "ocu=1", "num=2");
        foto.setExtension(".jpg");
        almacen.setDocumento(foto);
        DocumentoGestor pagina = documento("pagina", "c", "exp=2026/SUBV/1", "tra=1", "ocu=1", "num=3");
        pagina.setExtension("shtml");
        almacen.setDocumento(pagina);
        DocumentoGestor firma = documento("firma", "d", "exp=2026/SUBV/1", "tra=1", "ocu=1", "num=4");
        firma.setExtension("xsig");
        almacen.setDocumento(firma);

        assertEquals("acta_ final_.pdf|pdf", nombreYFormato("MELANBIDE_DOKUSI_RELDOC_TRAMIT", 1));
        assertEquals("foto|jpg", nombreYFormato("MELANBIDE_DOKUSI_RELDOC_TRAMIT", 2));
        assertEquals("pagina|html", nombreYFormato("MELANBIDE_DOKUSI_RELDOC_TRAMIT", 3));
        assertEquals("firma|xml", nombreYFormato("MELANBIDE_DOKUSI_RELDOC_TRAMIT", 4));

        // Sin caracteres no permitidos el nombre va como llega, también al sustituir el documento
        System.setProperty("CARACTERES_NO_PERMITIDOS", "");
        try {
            almacen.setDocumento(documento("acta: final.odt", "e", "exp=2026/SUBV/1", "tra=1", "ocu=1", "num=5"));
            assertEquals("acta: final.odt|odt", nombreYFormato("MELANBIDE_DOKUSI_RELDOC_TRAMIT", 5));
            almacen.setDocumento(documento("acta: final.odt", "f", "exp=2026/SUBV/1", "tra=1", "ocu=1", "num=5"));
            assertEquals("acta: final.odt|odt", nombreYFormato("MELANBIDE_DOKUSI_RELDOC_TRAMIT", 5));
        } finally {
            // Clearing the system property brings back the properties-file value for later tests,
            // since ConfigurationParameter looks at system properties first.
            System.clearProperty("CARACTERES_NO_PERMITIDOS");
        }
    }

    @Test
    public void identidadDelPlugin() {
        // The store reports DOKUSI as its service name and itself as a document-manager plugin.
        assertEquals("DOKUSI", almacen.getNombreServicio());
        assertTrue(almacen.isPluginGestor());
    }
}
