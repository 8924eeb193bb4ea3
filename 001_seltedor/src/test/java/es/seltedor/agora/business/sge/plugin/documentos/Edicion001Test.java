/*
 * Checks two behaviours of the Dokusi store that set this edition apart, using the store, document
 * builder and query helpers inherited from PruebaDokusi. In the first, a document whose expediente
 * procedure matches the ID_PROC_REINT system property is kept in the database: nothing reaches
 * Dokusi and its content reads back intact. In the second, two registry documents under the same
 * annotation are saved together, and only the one of registry type "S" is given nature "3"; the
 * other gets "4".
 */
package es.seltedor.agora.business.sge.plugin.documentos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * Lo que esta edición de AlmacenDocumentoDokusiImpl hace distinto de la de 002_seltedor; el resto
 * de los trabajos lo prueban aquí las pruebas de 002_seltedor.
 */
public class Edicion001Test extends PruebaDokusi {

    @Test
    public void codigoDePlateaReintVaABBDD() throws Exception {
        // The property must be set before setDocumento runs, and it is cleared in finally so that
        // no later test sees it, even when an assertion fails.
        System.setProperty("ID_PROC_REINT", "REINT");
        try {
            // The procedure "REINT" comes from the expediente number "2026/REINT/2" and matches
            // the property value.
            DocumentoGestor doc = documento("acta.pdf", "acta de reintegro", "exp=2026/REINT/2", "tra=1", "ocu=1", "num=1");
            assertTrue(almacen.setDocumento(doc));
            // An empty OID list shows the document went to the database and not to Dokusi.
            assertTrue(oidsEnDokusi().isEmpty());
            assertArrayEquals("acta de reintegro".getBytes(StandardCharsets.UTF_8), almacen.getDocumento(doc));
        } finally {
            System.clearProperty("ID_PROC_REINT");
        }
    }

    @Test
    public void registroDeTipoSLlevaLaNaturaleza3() throws Exception {
        DocumentoGestor tipoS = documento("a.pdf", "a", "eje=2026", "reg=15", "num=1", "exp=2026/SUBV/1");
        tipoS.setTipoRegistro("S");
        DocumentoGestor otro = documento("b.pdf", "b", "eje=2026", "reg=15", "num=2", "exp=2026/SUBV/1");
        // Registers annotation 2026/15 with procedure "SUBV", not scanned and not digitized. Both
        // documents share it, since each carries eje=2026 and reg=15.
        EjemploAlmacenDocumentoDokusi.crearAnotacionRegistro(tipoS, "SUBV", "N", "N", con);
        almacen.setDocumentosRegistro(new ArrayList<Documento>(Arrays.asList(tipoS, otro)), con);

        // Rows are matched through NUD to the num given to each document: 1 is the type "S" one, 2
        // is the other.
        assertEquals("3", enDokusi((String) consultar("SELECT OID FROM R_RED WHERE NUD = 1")).getNaturaleza());
        assertEquals("4", enDokusi((String) consultar("SELECT OID FROM R_RED WHERE NUD = 2")).getNaturaleza());
    }
}
