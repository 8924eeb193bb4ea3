/*
 * Tests for the duplicate of a signed tramitación document, for signature requests and for the
 * store methods that are not supported. A duplicate gets its own Dokusi OID and its own E_CRD row
 * while keeping the original's code. Reading it returns the original's content, and deleting it
 * leaves the original readable. `setFirmaDocumento` succeeds only when `params` are present;
 * otherwise it fails with code 1 and a logged IDERROR. Six unsupported methods must each log their
 * name as SITUACION before throwing.
 */
package es.seltedor.agora.business.sge.plugin.documentos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.seltedor.agora.business.portafirmas.documentofirma.vo.DocumentoOtroFirmaVO;
import es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Duplicado de un documento firmado, petición de firma y métodos no soportados.
 */
public class DuplicadoFirmaTest extends PruebaDokusi {

    /**
     * An acta is addressed by expediente, tramite 1, occurrence 1, number and code 7; `contenido`
     * is null when the acta is only used as a lookup key.
     */
    private DocumentoGestor acta(String num, String contenido) throws Exception {
        return documento("acta.pdf", contenido, "exp=2026/SUBV/1", "tra=1", "ocu=1", "num=" + num, "cod=7");
    }

    @Test
    public void duplicadoConSuOidYSuFilaQueSeEliminaSinTocarElOriginal() throws Exception {
        almacen.setDocumento(acta("1", "acta firmada"));
        // Marks the stored acta with ESTADO_FIRMA 'V' before it is duplicated.
        con.createStatement().execute("UPDATE E_CRD SET ESTADO_FIRMA = 'V'");
        String oidOriginal = oidsEnDokusi().get(0);

        // Duplicating document 1 creates document 2.
        almacen.setDocumentoDuplicado(EjemploAlmacenDocumentoDokusi.crearDocumentoFirma(acta("1", null)), null);

        String oidCopia = (String) consultar("SELECT OID FROM MELANBIDE_DOKUSI_RELDOC_TRAMIT WHERE NUD = 2");
        // The copy's relation row must point to a different Dokusi OID than the original.
        assertNotEquals(oidOriginal, oidCopia);
        assertEquals(7, ((Number) consultar("SELECT COD FROM E_CRD WHERE NUD = 2")).intValue());
        // After duplication, the original row's ESTADO_FIRMA is expected to be null, although it
        // was 'V' before.
        assertNull(consultar("SELECT ESTADO_FIRMA FROM E_CRD WHERE NUD = 1"));
        // The copy serves the original's signed bytes under number 2.
        assertArrayEquals("acta firmada".getBytes(StandardCharsets.UTF_8), almacen.getDocumento(acta("2", null)));

        almacen.eliminarDocumentoDuplicado(EjemploAlmacenDocumentoDokusi.crearDocumentoFirma(acta("2", null)), null);
        // Deleting the copy removes only its Dokusi file, its E_CRD row is gone, and the original
        // still returns its content.
        assertEquals(1, oidsEnDokusi().size());
        assertNull(consultar("SELECT NUD FROM E_CRD WHERE NUD = 2"));
        assertArrayEquals("acta firmada".getBytes(StandardCharsets.UTF_8), almacen.getDocumento(acta("1", null)));
    }

    @Test
    public void peticionDeFirma() throws Exception {
        DocumentoGestor doc = acta("1", "acta");
        doc.setExtension("pdf");
        // With `params` set, the request succeeds both with a "pdf" extension and with a null one.
        doc.setParams(new String[] {"otro", "firma"});
        assertTrue(almacen.setFirmaDocumento(doc));
        doc.setExtension(null);
        assertTrue(almacen.setFirmaDocumento(doc));

        // Without `params` the call throws code 1 and logs FLEX_PLUG_DOK_SETFIRMADOC.
        doc.setParams(null);
        try {
            almacen.setFirmaDocumento(doc);
            fail();
        } catch (AlmacenDocumentoTramitacionException e) {
            assertEquals(1, e.getCodigo());
            assertTrue(registroErrores().contains("IDERROR=FLEX_PLUG_DOK_SETFIRMADOC"));
        }
    }

    @Test
    public void metodosNoSoportadosSeRegistran() throws Exception {
        final DocumentoGestor doc = acta("1", null);
        final DocumentoOtroFirmaVO otro = new DocumentoOtroFirmaVO();
        Callable<?>[] llamadas = {
            () -> almacen.setFirmaDocumentoExpediente(doc),
            () -> almacen.getDocumentoExternoPortafirmas(otro),
            () -> almacen.setFirmaDocumentoExternoPortafirmas(otro),
            () -> almacen.setFirmaDocumentoExternoNotificacion(doc),
            () -> almacen.getFirmaDocumentoExternoNotificacion(doc, con),
            () -> almacen.setDocumentoExternoFicheroCSV(doc)
        };
        // `fail()` throws an AssertionError, which the `UnsupportedOperationException` catch does
        // not trap, so a call that returns normally breaks the test.
        for (Callable<?> llamada : llamadas) {
            try {
                llamada.call();
                fail();
            } catch (UnsupportedOperationException e) {
                // se lanza siempre después de registrar la llamada
            }
        }
        String registro = registroErrores();
        assertTrue(registro.contains("ID=6\t"));
        for (String metodo : new String[] {"setFirmaDocumentoExpediente()", "getDocumentoExternoPortafirmas()", "setFirmaDocumentoExternoPortafirmas()",
                "setFirmaDocumentoExternoNotificacion()", "getFirmaDocumentoExternoNotificacion()", "setDocumentoExternoFicheroCSV"}) {
            // Each method must be logged with its fully qualified class name.
            // `setDocumentoExternoFicheroCSV` is matched without "()", so a match on its prefix is
            // enough.
            assertTrue(metodo, registro.contains("SITUACION=" + AlmacenDocumentoDokusiImpl.class.getName() + "." + metodo));
        }
    }
}
