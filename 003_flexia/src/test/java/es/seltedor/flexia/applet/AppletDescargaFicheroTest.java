/*
 * Tests for `AppletDescargaFichero`, started through `EjemploDescargaFichero.arrancar` as a
 * browser would start it, with a local `HttpServer` serving a random file both with and without a
 * Content-Length. Successful downloads must reproduce the bytes exactly. Each error case must
 * return false with the message from the applets/i18n bundle, including a destination outside
 * `java.io.tmpdir`, which is rejected before any file is written.
 */
package es.seltedor.flexia.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import es.seltedor.flexia.descarga.utiles.HttpFicheros;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AppletDescargaFicheroTest {

    private HttpServer servidor;
    private AppletDescargaFichero applet;
    /**
     * The size is two full `TAM_BUFFER` blocks plus 1234 bytes, so the copy loop runs more than
     * twice and ends on a partial read.
     */
    private final byte[] contenido = new byte[HttpFicheros.TAM_BUFFER * 2 + 1234];

    @Before
    public void arrancar() throws Exception {
        // A fixed seed makes the content the same on every run.
        new Random(7).nextBytes(contenido);
        // Port 0 lets the system choose a free port; `url` reads the actual port back.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/fichero.bin", intercambio -> {
            intercambio.sendResponseHeaders(200, contenido.length);
            OutputStream salida = intercambio.getResponseBody();
            salida.write(contenido);
            salida.close();
        });
        servidor.createContext("/sin-longitud.bin", intercambio -> {
            // A length of 0 makes `HttpServer` send the body chunked, with no Content-Length
            // header.
            intercambio.sendResponseHeaders(200, 0);
            OutputStream salida = intercambio.getResponseBody();
            salida.write(contenido);
            salida.close();
        });
        servidor.start();
        // Starts the applet with language "E", which is the bundle whose messages the error test
        // compares against.
        applet = EjemploDescargaFichero.arrancar("E");
    }

    @After
    public void parar() {
        applet.stop();
        applet.destroy();
        // The server stops with no delay for pending exchanges.
        servidor.stop(0);
    }

    private String url(String ruta) {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + ruta;
    }

    @Test
    public void descargaElFicheroByteAByte() throws Exception {
        File destino = File.createTempFile("descarga", ".bin");
        destino.deleteOnExit();
        assertTrue(applet.descargarFichero(url("/fichero.bin"), destino.getPath()));
        assertArrayEquals(contenido, Files.readAllBytes(destino.toPath()));
        // Sin ContentLength se descarga hasta el final del flujo
        assertTrue(applet.descargarFichero(url("/sin-longitud.bin"), destino.getPath()));
        assertArrayEquals(contenido, Files.readAllBytes(destino.toPath()));
    }

    @Test
    public void erroresDevuelvenFalsoYSuMensaje() throws Exception {
        ResourceBundle mensajes = ResourceBundle.getBundle("applets/i18n");
        // The destination is placed inside the applet's temp directory, so the path check cannot
        // be what fails here.
        String destino = new File(applet.getDirTmp(), "descarga-error.bin").getPath();

        // A blank URL (" ") counts as empty.
        assertFalse(applet.descargarFichero(" ", destino));
        assertEquals(mensajes.getString("error.url.vacia"), applet.getMensajeError());

        // An empty destination path has its own message.
        assertFalse(applet.descargarFichero(url("/fichero.bin"), ""));
        assertEquals(mensajes.getString("error.mensaje.vacio"), applet.getMensajeError());

        // A string that is not a URL reports the same message as an empty one.
        assertFalse(applet.descargarFichero("no es una url", destino));
        assertEquals(mensajes.getString("error.url.vacia"), applet.getMensajeError());

        // An unknown path on the server reports that the file is inaccessible.
        assertFalse(applet.descargarFichero(url("/no-existe"), destino));
        assertEquals(mensajes.getString("error.fichero.mensaje.inaccesible"), applet.getMensajeError());

        // Fuera del directorio temporal, que aquí es target/tmp
        String dirTmp = System.getProperty("java.io.tmpdir");
        // The temp directory is moved to target/tmp, so target/fuera.bin lies outside it.
        System.setProperty("java.io.tmpdir", new File("target", "tmp").getAbsolutePath());
        try {
            File fuera = new File("target", "fuera.bin");
            assertFalse(applet.descargarFichero(url("/fichero.bin"), fuera.getPath()));
            assertEquals(mensajes.getString("error.ruta.no.permitida"), applet.getMensajeError());
            // A rejected path must not leave a file behind.
            assertFalse(fuera.exists());
        } finally {
            System.setProperty("java.io.tmpdir", dirTmp);
        }
    }
}
