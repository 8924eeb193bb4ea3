/*
 * Builds WSTerceroPortBindingStub instances for the third-party registration service, passing
 * itself as their Axis Service. The default address is read once per locator when it is
 * constructed, and the WSTerceroPort.direccion system property wins over the same key in
 * /WSTercero.properties. The overload that takes a URL ignores that address.
 */
package es.seltedor.flexia.webservice.cliente.tercero.servicio;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;
import org.apache.log4j.Logger;

/**
 * Localizador del servicio web de terceros: da el puerto WSTerceroPort.
 * La dirección por defecto es la de WSTercero.properties, o la de la propiedad de sistema del mismo nombre.
 */
public class WSTerceroServiceLocator extends Service implements WSTerceroService {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = Logger.getLogger(WSTerceroServiceLocator.class);

    private static final String CLAVE_DIRECCION = "WSTerceroPort.direccion";

    /**
     * Runs for every new locator, so each one rereads the file and the system property.
     */
    private String direccionWSTerceroPort = leerDireccion();

    public String getWSTerceroPortAddress() {
        return direccionWSTerceroPort;
    }

    public WSTerceroPort getWSTerceroPort() throws ServiceException {
        try {
            // With no address configured the field is null; new URL(null) then throws
            // MalformedURLException, which surfaces as ServiceException.
            return getWSTerceroPort(new URL(direccionWSTerceroPort));
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
    }

    public WSTerceroPort getWSTerceroPort(URL portAddress) throws ServiceException {
        LOG.debug("WSTerceroServiceLocator.getWSTerceroPort() Dirección del puerto: " + portAddress);
        return new WSTerceroPortBindingStub(portAddress, this);
    }

    private static String leerDireccion() {
        Properties propiedades = new Properties();
        try {
            InputStream entrada = WSTerceroServiceLocator.class.getResourceAsStream("/WSTercero.properties");
            propiedades.load(entrada);
            entrada.close();
        } catch (IOException e) {
            LOG.error("WSTerceroServiceLocator.leerDireccion() No se ha podido leer WSTercero.properties", e);
        }
        // Gives null when neither the system property nor the file defines the key.
        return System.getProperty(CLAVE_DIRECCION, propiedades.getProperty(CLAVE_DIRECCION));
    }
}
