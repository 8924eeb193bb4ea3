/*
 * Computes the SHA-256 digest of a byte array and returns it as a hex string, logged at debug
 * level.
 */
package es.seltedor.common.util.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.apache.log4j.Logger;

/**
 * Operaciones criptográficas comunes.
 */
public class CipherOperations {

    /**
     * Log4j logger shared by the class's static methods.
     */
    private static final Logger log = Logger.getLogger(CipherOperations.class);

    /**
     * Resumen SHA-256 de los datos, en hexadecimal.
     */
    public static String obtenerHash(byte[] datos) throws NoSuchAlgorithmException {
        // `HexFormat.of()` writes lowercase hex with no separators, so a SHA-256 digest always
        // gives 64 characters.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(datos));
        // The guard skips building the debug message when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("obtenerHash() - hash = " + hash);
        }
        return hash;
    }
}
