/*
 * Checks PKIviaFirma. Ids from three of its server-signing calls must be readable through
 * obtenerInformacionFirma, and the result must carry the signer's identity, timestamp and
 * validity. Null or unknown signatures must come back invalid with their result code, and
 * verificarCertificado must return the FirmaVO stored on the request.
 */
package es.seltedor.flexia.viafirma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.DocumentoVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class PKIviaFirmaTest {

    /**
     * JUnit 4 creates a new test-class instance for each test method, so every test gets its own
     * PKIviaFirma.
     */
    private final PKIviaFirma pki = new PKIviaFirma();

    @Test
    public void firmaServidorDevuelveIdsQueElServicioConoce() throws Exception {
        String idTexto = pki.firmaServidor("<deposito/>");
        String idBytes = pki.firmaServidor("documento".getBytes());
        String idNoCustodiado = pki.firmaServidorDocumentoNoCustodiado("doc.pdf", "application/pdf", "documento".getBytes());
        assertTrue(pki.obtenerInformacionFirma(idTexto).isValid());
        assertTrue(pki.obtenerInformacionFirma(idBytes).isValid());
        assertTrue(pki.obtenerInformacionFirma(idNoCustodiado).isValid());
    }

    @Test
    public void informacionFirmaTraeLosDatosDelFirmante() throws Exception {
        String idFirma = pki.firmaServidor("documento".getBytes());
        ArrayListFirmasVO firmas = pki.obtenerInformacionFirma(idFirma);
        assertEquals(1, firmas.size());
        FirmaVO firma = firmas.get(0);
        assertEquals("12345678Z", firma.getNif());
        assertEquals("JUAN", firma.getNombre());
        assertEquals("PRUEBA GARCIA", firma.getApellido1());
        assertEquals("juan.prueba@example.com", firma.getEmail());
        assertEquals("CN=AC Pruebas Flexia,O=Flexia,C=ES", firma.getAsuntoCertificado());
        assertNotNull(firma.getTimestamp());
        assertTrue(firma.isValido());
        // Con documento se va por la verificación de tres argumentos
        assertTrue(pki.verificarFirma(idFirma, "documento".getBytes()).isValid());
    }

    @Test
    public void firmaNulaODesconocidaDaSuCodigo() throws Exception {
        DocumentoVO doc = new DocumentoVO();
        doc.setDocumento("documento".getBytes());
        // A null signature and an id never issued both yield a list whose isValid is false, which
        // ArrayListFirmasVO gives when the list is empty, globalValidity was cleared or a signer
        // is invalid. The result code tells them apart: "004" for null and "003" for unknown.
        ArrayListFirmasVO nula = pki.registrarFirma(null, "cookie", doc);
        assertFalse(nula.isValid());
        assertEquals("004", nula.getResultadoVerificacion());
        ArrayListFirmasVO desconocida = pki.obtenerInformacionFirma("desconocida");
        assertFalse(desconocida.isValid());
        assertEquals("003", desconocida.getResultadoVerificacion());
    }

    @Test
    public void certificadoDeLaPeticionYConfiguracion() throws Exception {
        final FirmaVO firma = new FirmaVO();
        // The proxy answers getAttribute("firmaVO") with the prepared FirmaVO and all other calls
        // with null. The method name is tested first, so args[0] is not read for calls without
        // arguments. A method returning a primitive would throw NullPointerException through this
        // proxy.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class },
                (proxy, metodo, args) -> "getAttribute".equals(metodo.getName()) && "firmaVO".equals(args[0]) ? firma : null);
        assertSame(firma, pki.verificarCertificado(request));
        assertEquals("PKI ViaFirma ($Revision$)", pki.getMetaInfo());
        assertEquals("firmante", ConfigureUtil.getCertAlias());
        assertEquals("http://localhost:8080/viafirma", ConfigureUtil.getViafirmaServer());
    }
}
