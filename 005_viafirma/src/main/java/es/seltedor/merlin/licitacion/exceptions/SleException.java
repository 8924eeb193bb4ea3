package es.seltedor.merlin.licitacion.exceptions;

/**
 * Error de las integraciones (firma, custodia) con su causa.
 */
public class SleException extends Exception {

    public SleException(String mensaje, Throwable causa) {
        super(mensaje, causa);
    }
}
