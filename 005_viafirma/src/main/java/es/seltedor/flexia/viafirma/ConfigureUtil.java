/*
 * Reads the Viafirma client settings from the "configPKI" resource bundle and uses them to start
 * ViafirmaClientFactory. init() loads all six values and calls the factory's init only while the
 * factory reports it is not yet initialised. Each getter returns its cached static value, reading
 * just its own key from the bundle when that field is still null. Because the fields are static,
 * values loaded by init() are reused by every later getter call. If the factory was already
 * initialised elsewhere, init() fills nothing and each getter loads its own value on first use.
 */
package es.seltedor.flexia.viafirma;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.viafirma.cliente.ViafirmaClientFactory;

public class ConfigureUtil {

    private static final Logger log = Logger.getLogger(ConfigureUtil.class);
    private static String URL_VIAFIRMA;
    private static String URL_VIAFIRMA_WS;
    private static String API_KEY;
    private static String API_PASS;
    private static String CERTALIAS;
    private static String CERTPASS;
    /**
     * Base name passed to ResourceBundle.getBundle, so it resolves through the default locale and
     * class loader, for example to configPKI.properties on the classpath.
     */
    private static String PROPS_FILE = "configPKI";

    public static void init() {
        if (log.isDebugEnabled()) {
            log.debug("init() : BEGIN");
        }
        // Once the factory is initialised, later calls skip the bundle read entirely, so repeated
        // calls from each PKI operation cost only this check.
        if (! ViafirmaClientFactory.isInit()){
             
             if (log.isDebugEnabled()) {
                log.debug("Inicializamos las propiedades del cliente de via firma");
            }
            ResourceBundle bundleViaFirma;
            try {
                // A missing bundle or any missing key throws MissingResourceException here, before
                // the factory is touched, and the catch below turns it into an
                // IllegalStateException.
                bundleViaFirma = ResourceBundle.getBundle(PROPS_FILE);
                URL_VIAFIRMA = bundleViaFirma.getString("PLATPKI_URL_VIAFIRMA");
                URL_VIAFIRMA_WS = bundleViaFirma.getString("PLATPKI_URL_VIAFIRMA_WS");
                API_KEY = bundleViaFirma.getString("PLATPKI_API_KEY");
                API_PASS = bundleViaFirma.getString("PLATPKI_API_PASS");
                CERTALIAS = bundleViaFirma.getString("PLATPKI_CERTALIAS");
                CERTPASS = bundleViaFirma.getString("PLATPKI_CERTPASS");
                if(log.isDebugEnabled()){
                    log.debug("Propiedades recuperadas");
                    log.debug("URL_VIAFIRMA = " + URL_VIAFIRMA);
                    log.debug("URL_VIAFIRMA_WS = " + URL_VIAFIRMA_WS);
                    log.debug("API_KEY = " + API_KEY);
                    // The two passwords are masked in the log; the other four values are logged as
                    // read.
                    log.debug("API_PASS = ********");
                    log.debug("CERTALIAS = " + CERTALIAS);
                    log.debug("CERTPASS = ********");
                }
                // Only the two URLs, the API key and the API password go to the factory; the
                // certificate alias and password stay in the static fields for server-side signing
                // through getCertAlias and getCertPass.
                ViafirmaClientFactory.init(URL_VIAFIRMA,URL_VIAFIRMA_WS,API_KEY,API_PASS);
             }catch (Exception ex) {
                log.error("Se ha producido un error iniciando las propiedades del cliente viafirma", ex);
                // The failure is rethrown unchecked with its cause. The factory stays
                // uninitialised, so the next init() call reads the bundle again.
                throw new IllegalStateException("Se ha producido un error iniciando las propiedades del cliente viafirma", ex);
             }
             
        }
        if (log.isDebugEnabled()) {
            log.debug("init() : END");
        }
    }
    
    
    /**
     * Returns the main server URL. It uses the value init() cached, or reads PLATPKI_URL_VIAFIRMA
     * on the first call if the field is null.
     */
    public static String getViafirmaServer() {
        if (log.isDebugEnabled()) {
            log.debug("getViaFirmaServer() : BEGIN");
        }
        
        // Lazy load used when init() has not filled this field. A missing bundle or key here
        // throws MissingResourceException to the caller.
        if (URL_VIAFIRMA == null) {
            ResourceBundle bundleViaFirma = ResourceBundle.getBundle(PROPS_FILE);
            URL_VIAFIRMA = bundleViaFirma.getString("PLATPKI_URL_VIAFIRMA");
        }
        
        if(log.isDebugEnabled()){
            log.debug("viaFirmaServer = " + URL_VIAFIRMA);
        }
        
        if (log.isDebugEnabled()) {
            log.debug("getViaFirmaServer() : END");
        }
        return URL_VIAFIRMA;
    }
    
    public static String getViafirmaServerWS() {
        if (log.isDebugEnabled()) {
            log.debug("getViafirmaServerWS() : BEGIN");
        }
        
        // Same lazy load as getViafirmaServer: the key is read only while the field is null, and
        // bundle errors are not caught.
        if (URL_VIAFIRMA_WS == null) {
            ResourceBundle bundleViaFirma = ResourceBundle.getBundle(PROPS_FILE);
            URL_VIAFIRMA_WS = bundleViaFirma.getString("PLATPKI_URL_VIAFIRMA_WS");
        }
        
        if(log.isDebugEnabled()){
            log.debug("URL_VIAFIRMA_WS = " + URL_VIAFIRMA_WS);
        }
        
        if (log.isDebugEnabled()) {
            log.debug("getViafirmaServerWS() : END");
        }
        return URL_VIAFIRMA_WS;
    }
    
    public static String getApiKey() {
        if (log.isDebugEnabled()) {
            log.debug("getApiKey() : BEGIN");
        }
        
        if (API_KEY == null) {
            ResourceBundle bundleViaFirma = ResourceBundle.getBundle(PROPS_FILE);
            API_KEY = bundleViaFirma.getString("PLATPKI_API_KEY");
        }
        
        if(log.isDebugEnabled()){
            log.debug("API_KEY = " + API_KEY);
        }
        
        if (log.isDebugEnabled()) {
            log.debug("getApiKey() : END");
        }
        return API_KEY;
    }
    
    /**
     * Only a masked placeholder is logged, but the real password is returned to the caller.
     */
    public static String getApiPass() {
        if (log.isDebugEnabled()) {
            log.debug("getApiPass() : BEGIN");
        }
        
        if (API_PASS == null) {
            ResourceBundle bundleViaFirma = ResourceBundle.getBundle(PROPS_FILE);
            API_PASS = bundleViaFirma.getString("PLATPKI_API_PASS");
        }
        
        if(log.isDebugEnabled()){
            log.debug("API_PASS = ********");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("getApiPass() : END");
        }
        return API_PASS;
    }
    
    public static String getCertAlias() {
        if (log.isDebugEnabled()) {
            log.debug("getCertAlias() : BEGIN");
        }
        
        if (CERTALIAS == null) {
            ResourceBundle bundleViaFirma = ResourceBundle.getBundle(PROPS_FILE);
            CERTALIAS = bundleViaFirma.getString("PLATPKI_CERTALIAS");
        }
        
        if(log.isDebugEnabled()){
            log.debug("CERTALIAS = " + CERTALIAS);
        }
        
        if (log.isDebugEnabled()) {
            log.debug("getCertAlias() : END");
        }
        return CERTALIAS;
    }
    
    public static String getCertPass() {
        if (log.isDebugEnabled()) {
            log.debug("getCertPass() : BEGIN");
        }
        
        // The value read here is the one PKIviaFirma passes with the certificate alias when it
        // signs on the server.
        if (CERTPASS == null) {
            ResourceBundle bundleViaFirma = ResourceBundle.getBundle(PROPS_FILE);
            CERTPASS = bundleViaFirma.getString("PLATPKI_CERTPASS");
        }
        
        if(log.isDebugEnabled()){
            log.debug("CERTPASS = ********");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("getCertPass() : END");
        }
        return CERTPASS;
    }
    
}
