/*
 * Tests for registry documents. The documents belong to entry 2026/15 of expediente 2026/SUBV/1,
 * whose annotation is created first with a procedure and scanned and digitised flags. The tests
 * cover saving several documents in one call, reading them plainly or through a consultation,
 * deleting them, and sanitising names under the CARACTERES_NO_PERMITIDOS property. They also check
 * how the document's procedure is chosen from the annotation, the routing of scanned documents,
 * storage in R_RED when the procedure does not use Dokusi, and the error code and error-log entry
 * when the annotation has no procedure.
 */
package es.seltedor.agora.business.sge.plugin.documentos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * Documentos de registro.
 */
public class DocumentosRegistroTest extends PruebaDokusi {

    /**
     * Every registry document shares exercise 2026, registry 15, the expediente and a PDF mime
     * type. The extra `claves`, such as `pro=REINT`, are appended after these fixed ones.
     */
    private DocumentoGestor docRegistro(String num, String nombre, String contenido, String... claves) throws Exception {
        ArrayList<String> todas = new ArrayList<String>(Arrays.asList("eje=2026", "reg=15", "num=" + num, "exp=2026/SUBV/1", "mime=application/pdf"));
        todas.addAll(Arrays.asList(claves));
        return documento(nombre, contenido, todas.toArray(new String[0]));
    }

    private void anotacion(String pro, String escaneado, String digitalizada) throws Exception {
        // Builds the annotation from a document-less `docRegistro("1", ...)` so that it carries
        // the same exercise, registry and expediente as the test documents.
        EjemploAlmacenDocumentoDokusi.crearAnotacionRegistro(docRegistro("1", null, null), pro, escaneado, digitalizada, con);
    }

    @Test
    public void documentosDeUnaAnotacionSeGuardanLeenYEliminan() throws Exception {
        anotacion("SUBV", "N", "N");
        // Two documents in one call must produce two Dokusi OIDs.
        almacen.setDocumentosRegistro(new ArrayList<Documento>(Arrays.asList(docRegistro("1", "solicitud.pdf", "solicitud"), docRegistro("2", "anexo.pdf", "anexo"))), con);

        assertEquals(2, oidsEnDokusi().size());
        assertArrayEquals("solicitud".getBytes(StandardCharsets.UTF_8), almacen.getDocumentoRegistro(docRegistro("1", "solicitud.pdf", null)).getFichero());
        // The consultation variant takes an extra argument, "BANDEJA" here, and returns the same
        // bytes as the plain getter.
        assertArrayEquals("anexo".getBytes(StandardCharsets.UTF_8), almacen.getDocumentoRegistroConsulta(docRegistro("2", "anexo.pdf", null), "BANDEJA").getFichero());

        assertTrue(almacen.eliminarDocumentoRegistro(docRegistro("1", "solicitud.pdf", null), con));
        // After number 1 is deleted, only the OID recorded in R_RED for number 2 remains in
        // Dokusi.
        assertEquals(Arrays.asList((String) consultar("SELECT OID FROM R_RED WHERE NUD = 2")), oidsEnDokusi());
        assertNull(consultar("SELECT NUD FROM R_RED WHERE NUD = 1"));
    }

    @Test
    public void nombreYExtensionSeAdaptanADokusi() throws Exception {
        anotacion("SUBV", "N", "N");
        // With the property unset, the default disallowed characters apply: in "acta: final?.odt"
        // the colon and the question mark both become '_'. The format is taken from the extension,
        // giving "acta_ final_.odt|odt".
        almacen.setDocumentosRegistro(new ArrayList<Documento>(Arrays.asList(docRegistro("1", "acta: final?.odt", "a"))), con);
        assertEquals("acta_ final_.odt|odt", nombreYFormato("R_RED", 1));

        // Sin caracteres no permitidos el nombre va como llega y de él sale la extensión
        System.setProperty("CARACTERES_NO_PERMITIDOS", "");
        try {
            almacen.setDocumentosRegistro(new ArrayList<Documento>(Arrays.asList(docRegistro("2", "acta: final.odt", "b"))), con);
            // With an empty property the colon survives unchanged.
            assertEquals("acta: final.odt|odt", nombreYFormato("R_RED", 2));
        } finally {
            // Clearing the property in `finally` restores the defaults even if the assertion
            // fails.
            System.clearProperty("CARACTERES_NO_PERMITIDOS");
        }
    }

    @Test
    public void reglasDelProcedimientoDelDocumento() throws Exception {
        // The annotation has procedure SUBV and both flags set to "S"; the document itself claims
        // OTRO.
        anotacion("SUBV", "S", "S");
        DocumentoGestor doc = docRegistro("1", "a.pdf", null, "pro=OTRO");
        // With both boolean arguments true, the annotation's SUBV replaces the document's OTRO.
        almacen.establecerCodProcedimientoDocRegistro(doc, true, true, con);
        assertEquals("SUBV", doc.getCodProcedimiento());

        doc.setCodProcedimiento("OTRO");
        // With true then false, the result is the fixed REGESC.
        almacen.establecerCodProcedimientoDocRegistro(doc, true, false, con);
        assertEquals("REGESC", doc.getCodProcedimiento());

        doc.setCodProcedimiento("OTRO");
        // With both false, a procedure already on the document is kept.
        almacen.establecerCodProcedimientoDocRegistro(doc, false, false, con);
        assertEquals("OTRO", doc.getCodProcedimiento());

        doc.setCodProcedimiento(null);
        // With both false and no procedure on the document, the annotation's SUBV fills the gap.
        almacen.establecerCodProcedimientoDocRegistro(doc, false, false, con);
        assertEquals("SUBV", doc.getCodProcedimiento());

        // After `anotacion` is called again with a null procedure, the case that needs the
        // annotation's procedure fails with error code 1.
        anotacion(null, "S", "S");
        try {
            almacen.establecerCodProcedimientoDocRegistro(doc, true, true, con);
            fail();
        } catch (AlmacenDocumentoTramitacionException e) {
            assertEquals(1, e.getCodigo());
        }
    }

    @Test
    public void escaneadoSinDigitalizarVaAlProcedimientoDeEscaneados() throws Exception {
        // The annotation is scanned ("S") but not digitised ("N"), and the document says REINT.
        anotacion("SUBV", "S", "N");
        almacen.setDocumentosRegistro(new ArrayList<Documento>(Arrays.asList(docRegistro("1", "escaneo.pdf", "escaneo", "pro=REINT"))), con);
        // REINT no tiene código de Platea: va a Dokusi con el de REGESC
        assertEquals(1, oidsEnDokusi().size());
        // The single Dokusi OID is the one recorded for the document in R_RED.
        assertEquals(oidsEnDokusi().get(0), consultar("SELECT OID FROM R_RED WHERE NUD = 1"));
    }

    @Test
    public void sinDokusiActivoLaBBDDGuardaElDocumento() throws Exception {
        // Procedure REINT with neither flag set sends the document to the database.
        anotacion("REINT", "N", "N");
        almacen.setDocumentosRegistro(new ArrayList<Documento>(Arrays.asList(docRegistro("1", "solicitud.pdf", "solicitud", "pro=REINT"))), con);

        assertTrue(oidsEnDokusi().isEmpty());
        // The bytes sit in R_RED.FICHERO on a row whose OID is null.
        assertArrayEquals("solicitud".getBytes(StandardCharsets.UTF_8), (byte[]) consultar("SELECT FICHERO FROM R_RED WHERE OID IS NULL"));
        assertArrayEquals("solicitud".getBytes(StandardCharsets.UTF_8), almacen.getDocumentoRegistro(docRegistro("1", "solicitud.pdf", null, "pro=REINT")).getFichero());
        assertTrue(almacen.eliminarDocumentoRegistro(docRegistro("1", "solicitud.pdf", null, "pro=REINT"), con));
        assertNull(consultar("SELECT NUD FROM R_RED"));
    }

    @Test
    public void laConsultaPropagaElErrorRegistrado() throws Exception {
        // An annotation without a procedure makes the consultation fail.
        anotacion(null, "S", "S");
        try {
            almacen.getDocumentoRegistroConsulta(docRegistro("1", "solicitud.pdf", null), "BANDEJA");
            fail();
        } catch (AlmacenDocumentoTramitacionException e) {
            assertEquals(1, e.getCodigo());
            // Besides error code 1, the error log must name the expediente and the entry as
            // exercise/registry.
            assertTrue(registroErrores().contains("IDFLEXIA=2026/SUBV/1 2026/15"));
        }
    }
}
