/*
 * Opens and closes JDBC connections for one database whose URL and credentials are fixed when it
 * is built. getConnection wraps any SQLException in BDException, keeping the cause, and
 * devolverConexion does the same on close.
 */
package es.seltedor.util.conexion;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Da conexiones JDBC a la BBDD de una organización.
 */
public class AdaptadorSQLBD {

    private static final Logger log = Logger.getLogger(AdaptadorSQLBD.class);

    private final String url;
    private final String usuario;
    private final String password;

    public AdaptadorSQLBD(String url, String usuario, String password) {
        this.url = url;
        this.usuario = usuario;
        this.password = password;
    }

    /**
     * Each call asks DriverManager for a new connection, with no pooling. A failure is logged with
     * the URL before it is rethrown.
     */
    public Connection getConnection() throws BDException {
        try {
            return DriverManager.getConnection(url, usuario, password);
        } catch (SQLException e) {
            log.error("Error al obtener la conexion a BBDD " + url, e);
            throw new BDException("Error al obtener la conexion a BBDD: " + e.getMessage(), e);
        }
    }

    /**
     * A null connection is ignored, so a caller can pass whatever it holds from a finally block.
     */
    public void devolverConexion(Connection con) throws BDException {
        try {
            if (con != null) {
                con.close();
            }
        } catch (SQLException e) {
            throw new BDException("Error al cerrar la conexion a BBDD: " + e.getMessage(), e);
        }
    }
}
