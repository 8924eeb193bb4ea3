/*
 * Runs the client against an in-process ServidorTercero started once for the class and stopped
 * after all tests. Each call builds a new locator and a stub aimed at the server's actual port, so
 * WSTercero.properties does not decide the address.
 */
package es.seltedor.flexia.webservice.cliente.tercero.servicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import es.seltedor.flexia.webservice.cliente.tercero.datos.InfoConexionVO;
import es.seltedor.flexia.webservice.cliente.tercero.datos.ResultadoAltaTerceroVO;
import es.seltedor.flexia.webservice.cliente.tercero.datos.TerceroVO;

import java.net.ServerSocket;
import java.net.URL;
import java.rmi.RemoteException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import servidor.tercero.ServidorTercero;

public class WSTerceroServiceLocatorTest {

    /**
     * Shared by all tests, so registrations persist between them. Each test uses its own document
     * number, so duplicate checks do not depend on test order.
     */
    private static ServidorTercero servidor;

    @BeforeClass
    public static void arrancar() throws Exception {
        servidor = ServidorTercero.arrancar(0);
    }

    @AfterClass
    public static void parar() {
        servidor.parar();
    }

    private static ResultadoAltaTerceroVO alta(int puerto, String documento, boolean ignorarDuplicado) throws Exception {
        TerceroVO tercero = new TerceroVO();
        tercero.setDocumento(documento);
        tercero.setNombre("Ane Etxeberria");
        InfoConexionVO parametros = new InfoConexionVO();
        parametros.setOrganizacion("1");
        WSTerceroPort port = new WSTerceroServiceLocator().getWSTerceroPort(new URL("http://localhost:" + puerto + ServidorTercero.RUTA));
        return port.altaTercero(tercero, false, ignorarDuplicado, parametros);
    }

    @Test
    public void terceroNuevoRecibeCodigo() throws Exception {
        ResultadoAltaTerceroVO resultado = alta(servidor.getPuerto(), "11111111H", false);
        assertEquals("OK", resultado.getEstado());
        assertNotNull(resultado.getCodTercero());
    }

    @Test
    public void duplicadoSeRechazaSalvoIgnorarDuplicado() throws Exception {
        // The first registration gets a code. Repeating the document without ignorarDuplicado
        // gives DUPLICADO and no code. With the flag set, the registration succeeds with a code
        // different from the first.
        Integer primero = alta(servidor.getPuerto(), "22222222J", false).getCodTercero();
        ResultadoAltaTerceroVO duplicado = alta(servidor.getPuerto(), "22222222J", false);
        assertEquals("DUPLICADO", duplicado.getEstado());
        assertNull(duplicado.getCodTercero());
        ResultadoAltaTerceroVO aceptado = alta(servidor.getPuerto(), "22222222J", true);
        assertEquals("OK", aceptado.getEstado());
        assertNotEquals(primero, aceptado.getCodTercero());
    }

    @Test(expected = RemoteException.class)
    public void sinServidorDaRemoteException() throws Exception {
        // Binding port 0 gets a free port from the system. Closing it leaves that port with
        // nothing listening, so the call fails to connect and Axis throws a RemoteException.
        ServerSocket libre = new ServerSocket(0);
        int puerto = libre.getLocalPort();
        libre.close();
        alta(puerto, "33333333P", false);
    }
}
