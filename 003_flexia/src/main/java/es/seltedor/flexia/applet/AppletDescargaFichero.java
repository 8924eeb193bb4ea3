package es.seltedor.flexia.applet;

import es.seltedor.flexia.descarga.utiles.HttpFicheros;
import es.seltedor.flexia.descarga.utiles.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

public class AppletDescargaFichero extends JApplet {

    /** The version of the applet. */
    public static final String VERSION = "3.3.2";
    
    private String mensajeError             = null;

    public void init() {
        Log.debug(">>>>>>>>> init() >>>");
        super.init();

        String idiomaAplicacion = "G";
        if (getParameter("IDIOMA") != null)
            idiomaAplicacion = getParameter("IDIOMA");

        if (idiomaAplicacion.compareTo("E") == 0)
            Locale.setDefault(new Locale("es"));
        else
            Locale.setDefault(new Locale("gz"));
    }

    /** It replaces the standard start method. The Java Plugin will invoke it
     * each time that the Java virtual machine must start to execute the applet. */
    public void start() {
        Log.debug("*** start() ***");
    }

    /** It replaces the standard stop method. The Java Plugin will invoke it
     * each time that the Java virtual machine must stop to execute the applet. */
    public void stop() {
        Log.debug("*** stop() ***");
    }

    /** It replaces the standard destroy method. The Java Plugin will invoke it
     * each time that the Java virtual machine must destroy the applet.
     * It requests a garbage collection and runs the finalizers of the objects
     * pending to GC. */
    public void destroy() {
        Log.debug("<<<<<<<<<  destroy() <<<<");
        System.gc();
        System.runFinalization();
    }

    /** It refreshes the look and feel of the applet's component tree. */
    public final void run() {
        SwingUtilities.updateComponentTreeUI(this);
    }

    /** It returns the version of the applet.
     * @return version of the applet. */
    public String getVersion() {
        return VERSION;
    }

    public void setNivelTraza(int nivel) {
        Log.setNivelTraza(nivel);
    }

    /** Gets the message error generated during the execution.
     * @return Text error message.
     */
    public String getMensajeError() {
        return this.mensajeError;
    }

    /** Downloads a file in local file system. 
     * @param urlFichero URL of the file that the user must download.
     * @param pathFichero Destination local path of the file, including file name.
     * @return boolean indicating if the process has been successful.
     */
    public boolean descargarFichero(String urlFichero, String pathFichero) {
        Log.debug("descargarFichero()");
        // Test the URL to download
        if (urlFichero == null || urlFichero.trim().length() == 0) {
            Log.error("firmaFicheroURL(): URL vacía o nulo.");
            this.mensajeError = ResourceBundle.getBundle("applets/i18n").getString("error.url.vacia");
            return false;
        } else
            Log.trace("firmaFicheroURL(): urlFichero = " + urlFichero);

        // Test the destination local path
        if (pathFichero == null || pathFichero.trim().length() == 0) {
            Log.error("firmaFichero(): Path de fichero vacío o nulo.");
            this.mensajeError = ResourceBundle.getBundle("applets/i18n").getString("error.mensaje.vacio");
            return false;
        } else
            Log.trace("firmaFicheroURL(): pathFichero = " + pathFichero);

        // The destination local path must lie inside the temporary folder of the system
        if (!dentroDirTmp(new File(pathFichero))) {
            Log.error("firmaFichero(): Path de fichero fuera del directorio temporal.");
            this.mensajeError = ResourceBundle.getBundle("applets/i18n").getString("error.ruta.no.permitida");
            return false;
        }

        // Build the URL of origin
        URL origen = null;
        try {
            origen = new URL(urlFichero);
        } catch (MalformedURLException e) {
            Log.error("firmaFicheroURL(): URL incorrecto del archivo de descarga.");
            this.mensajeError = ResourceBundle.getBundle("applets/i18n").getString("error.url.vacia");
            return false;
        }

        // It starts the download
        if (!HttpFicheros.descarga(origen, new File(pathFichero))) {
            Log.error("firmaFicheroURL(): No se ha podido descargar el fichero origen.");
            this.mensajeError = ResourceBundle.getBundle("applets/i18n").getString("error.fichero.mensaje.inaccesible");
            return false;
        }

        return true;
    }

    /** It tells if the file lies inside the temporary folder of the system, once its path is resolved. */
    private boolean dentroDirTmp(File fichero) {
        try {
            return fichero.getCanonicalFile().toPath().startsWith(new File(getDirTmp()).getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /** It returns the default location for the temporary files of the system.
     * @return String with the path assigned to the system for those files that they are created in tmp directory.
     * @throws SecurityException If the user does not have permission to read that variable.
     */
    public String getDirTmp() {
        return (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty("java.io.tmpdir");
            }
        });
    }
}
