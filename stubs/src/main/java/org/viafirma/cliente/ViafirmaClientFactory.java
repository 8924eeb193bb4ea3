// Sustituto de org.viafirma.cliente.ViafirmaClientFactory del cliente de viafirma: inicia y entrega
// el cliente único.
package org.viafirma.cliente;

import org.apache.log4j.Logger;

public class ViafirmaClientFactory {

    private static final Logger log = Logger.getLogger(ViafirmaClientFactory.class);
    private static ViafirmaClient instancia;

    public static boolean isInit() {
        return instancia != null;
    }

    // Las direcciones y la clave de API no se usan: el sustituto firma en el propio proceso
    public static void init(String urlViafirma, String urlViafirmaWS, String apiKey, String apiPass) {
        log.info("Iniciando el cliente viafirma para " + urlViafirma);
        instancia = new ViafirmaClient();
    }

    public static ViafirmaClient getInstance() {
        return instancia;
    }
}
