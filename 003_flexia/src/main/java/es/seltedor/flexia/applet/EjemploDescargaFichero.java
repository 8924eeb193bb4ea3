package es.seltedor.flexia.applet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

/**
 * Ejemplo: hace la parte del navegador. Crea el applet, le pasa el parámetro IDIOMA y descarga
 * la URL indicada en el fichero indicado.
 * Uso: EjemploDescargaFichero url pathFichero [idioma]
 */
public class EjemploDescargaFichero {

    public static void main(String[] args) {
        AppletDescargaFichero applet = arrancar(args.length > 2 ? args[2] : "E");
        boolean resultado = applet.descargarFichero(args.length > 0 ? args[0] : null, args.length > 1 ? args[1] : null);
        System.out.println("descargarFichero: " + resultado);
        System.out.println("mensajeError: " + applet.getMensajeError());
        applet.stop();
        applet.destroy();
        System.exit(resultado ? 0 : 1);
    }

    /** Crea el applet como lo hace el navegador: stub con el parámetro IDIOMA, init y start. */
    static AppletDescargaFichero arrancar(final String idioma) {
        AppletDescargaFichero applet = new AppletDescargaFichero();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String nombre) { return "IDIOMA".equals(nombre) ? idioma : null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int ancho, int alto) { }
        });
        applet.init();
        applet.start();
        return applet;
    }
}
