package es.seltedor.flexia.descarga.utiles;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Log {
    
    /** Defines the constant value corresponding to the error level trace.
     */
    public static final int NIVEL_TRAZA_ERROR = 15;
   
    /** Defines the constant value corresponding to the debug level trace.
    */
    public static final int NIVEL_TRAZA_DEBUG = 20;
   
    /** Defines the constant value corresponding to the trace level trace.
    */
    public static final int NIVEL_TRAZA_TRACE = 30;

    /** Indicates the current trace level. */
    private static int nivelTraza = NIVEL_TRAZA_ERROR;
    
    /** Defines the constant value corresponding to the info level trace */
    private static final int NIVEL_TRAZA_INFO = 10;
    
    public static void setNivelTraza(int nuevoNivel) {
        switch(nuevoNivel) {
            case NIVEL_TRAZA_ERROR:
                mensaje("INFO", "Fijando nivel de traza a ERROR");
                nivelTraza=nuevoNivel;
                break;
            case NIVEL_TRAZA_DEBUG:
                mensaje("INFO", "Fijando nivel de traza a DEBUG");
                nivelTraza=nuevoNivel;
                break;
            case NIVEL_TRAZA_TRACE:
                mensaje("INFO", "Fijando nivel de traza a TRACE");
                nivelTraza=nuevoNivel;
                break;
            default:
                mensaje("ERROR", "Intento de fijación de nivel de traza no permitido: "+nuevoNivel);
        }
    }

    public static void info(String info) {
        mensaje("INFO", info);
    }

    public static void trace(String trace) {
        if (nivelTraza>=NIVEL_TRAZA_TRACE) {
            mensaje("TRACE", trace);
        }
    }

    public static void debug(String debug) {
        if(nivelTraza>=NIVEL_TRAZA_DEBUG)
            mensaje("DEBUG",debug);   
    }

    public static void error(String error) {
        if (nivelTraza>=NIVEL_TRAZA_ERROR)
            mensaje("ERROR",error);
    }

    private static void mensaje(String trazaTipo, String mensaje) {
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar hoy = Calendar.getInstance();
        System.out.println(formato.format(hoy.getTime())+" <"+trazaTipo+"> "+mensaje);            
    }
}
