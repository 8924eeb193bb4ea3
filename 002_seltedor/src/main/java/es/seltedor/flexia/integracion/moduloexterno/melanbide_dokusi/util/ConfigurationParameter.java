package es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Lee los parámetros de configuración. Una propiedad de sistema con el mismo nombre tiene
 * preferencia sobre el fichero de propiedades; un parámetro que no está en ninguno da null.
 */
public class ConfigurationParameter {

    private static final Logger log = Logger.getLogger(ConfigurationParameter.class);

    public static String getParameter(String clave, String fichero) {
        String valor = System.getProperty(clave);
        if (valor == null) {
            try {
                valor = ResourceBundle.getBundle(fichero).getString(clave);
            } catch (MissingResourceException e) {
                log.debug("Parametro " + clave + " no definido en " + fichero);
                valor = null;
            }
        }
        return valor;
    }
}
