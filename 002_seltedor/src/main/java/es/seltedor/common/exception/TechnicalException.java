package es.seltedor.common.exception;

/**
 * Error técnico de acceso a datos.
 */
public class TechnicalException extends Exception {

    public TechnicalException(String mensaje, Throwable causa) {
        super(mensaje, causa);
    }
}
