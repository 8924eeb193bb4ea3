package es.seltedor.util.conexion;

/**
 * Error al obtener o devolver una conexión a BBDD.
 */
public class BDException extends Exception {

    public BDException(String mensaje, Throwable causa) {
        super(mensaje, causa);
    }
}
