package es.seltedor.flexia.business.registro.util;

import es.seltedor.flexia.business.registro.vo.AnotacionRegistroVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class GestionSecuenciacionNumerosAnotacion {

    private static final Logger LOG = Logger.getLogger(GestionSecuenciacionNumerosAnotacion.class);

    /**
     * Obtiene el número de entrada que servirá para identificar a la anotación que se está registrando
     * @param altaReg Instancia AnotacionRegistroVO con todos los datos necesarios para obtener el número de
     * entrada adecuado
     * @param c Conexión a BBDD
     * @return El nuevo número de entrada
     * @throws SQLException
     */
    public static long getNumeroEntrada(AnotacionRegistroVO altaReg, Connection c) throws SQLException {
        // Order matters: the row is incremented before it is read, so the value returned is the
        // one just reserved. A new series is inserted at 0 and comes back as 1; a row holding 41
        // comes back as 42.
        boolean existeSecuencia = false;
        long numeroAnotacion = -1;

        try {
            // getCodDepartamento and getCodUnidad return Integer and are unboxed here, so a null
            // in either throws NullPointerException before any SQL runs.
            int departamento = altaReg.getCodDepartamento();
            int uor = altaReg.getCodUnidad();
            int ejercicio = altaReg.getEjercicio();
            String tipo = altaReg.getTipoAnotacion();

            // comprobar que existe la secuencia de numeración
            existeSecuencia = existeSecuenciaNumeracion(departamento, uor, tipo, ejercicio, c);

            // A row whose NRE_NUM is still 0 counts as missing, the same as no row at all.
            if (!existeSecuencia) {
                // si no existe secuencia se crea.
                existeSecuencia = iniciarSecuenciaNumeracion(departamento, uor, tipo, ejercicio, c);
            } // if

            if (existeSecuencia) {
                actualizarNumeroEntrada(departamento, uor, tipo, ejercicio, c);
                numeroAnotacion = recuperarNumeroSecuencia(departamento, uor, tipo, ejercicio, c);
            } // if

            // -1 stays only if the counter was never incremented and read. Because the counter
            // starts at 0 and is incremented first, a successful read is at least 1.
            if (numeroAnotacion == -1) {
                throw new SQLException("ERROR EN EL VALOR DEVUELTO AL OBTENER EL NUEVO NUMERO DE ENTRADA");
            } // if

            return numeroAnotacion;

        } catch (SQLException sqle) {
            // Each method prints and rethrows, so one failure is printed once per level it passes
            // through.
            sqle.printStackTrace();
            throw sqle;
        }
    } // getNumeroEntrada

    /**
     * Se obtiene el número de entrada para la anotación que se está registrando
     * @param codDepartamento Id de departamento
     * @param codUnidad Id de Unidad Orgánica
     * @param tipoAnotacion Tipo de Anotación
     * @param ejercicio Ejercicio
     * @param con Conexión a BBDD
     * @return El número de secuencia de numeración, o 0 si no existe la secuencia
     * @throws SQLException
     */
    public static long recuperarNumeroSecuencia(int codDepartamento, int codUnidad, String tipoAnotacion, int ejercicio, Connection con) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        long numero = 0;
        // The placeholder order is UOR, TIP, EJE, DEP, not the method's argument order. The
        // setters below must follow the SQL.
        String sqlQuery = "SELECT NRE_NUM FROM R_NRE WHERE "
                + "NRE_UOR = ? AND NRE_TIP = ? AND NRE_EJE = ? AND NRE_DEP = ?";
        LOG.debug("GestionSecuenciacionNumerosAnotacion.recuperarNumeroSecuencia() Query: " + sqlQuery);
        LOG.debug("GestionSecuenciacionNumerosAnotacion.recuperarNumeroSecuencia() Parámetros de la query: unidadOrganica = "
                + codUnidad + " | tipoAnotacion = " + tipoAnotacion + " | ejercicio = " + ejercicio + " | departamento = " + codDepartamento);
        try {
            ps = con.prepareStatement(sqlQuery);

            int i = 1;
            ps.setInt(i++, codUnidad);
            ps.setString(i++, tipoAnotacion);
            ps.setInt(i++, ejercicio);
            ps.setInt(i, codDepartamento);

            rs = ps.executeQuery();
            // Only the first row is read. With no matching row the result stays 0.
            if (rs.next()) {
                numero = rs.getLong("NRE_NUM");
            }

        } catch (SQLException sqle) {
            sqle.printStackTrace();
            throw sqle;
        } finally {
            // Liberar recursos: cerrar el ResultSet y el PreparedStatement
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } // finally
        // This runs only after the statement has been closed without error, so a failed query is
        // never logged as a result.
        LOG.info("GestionSecuenciacionNumerosAnotacion.recuperarNumeroSecuencia() Número de secuencia recuperado: " + numero);
        return numero;
    } // recuperarNumeroSecuencia

    /**
     * Método que comprueba si existe la secuencia de configuración necesaria para obtener el nuevo numero de entrada
     * para una anotación
     * @param codDepartamento identificador del departamento
     * @param codUnidad identificador de la unidad orgánica
     * @param tipoAnotacion Tipo de anotación que se está registrando
     * @param ejercicio Año
     * @param con Conexión a BBDD
     * @return true si el número de secuencia recuperado es mayor que 0
     * @throws SQLException
     */
    public static boolean existeSecuenciaNumeracion(int codDepartamento, int codUnidad, String tipoAnotacion, int ejercicio, Connection con) throws SQLException {
        // Any value of 0 or less, including "no row", returns false.
        boolean existe = false;

        try {
            long numeroSecuencia = recuperarNumeroSecuencia(codDepartamento, codUnidad, tipoAnotacion, ejercicio, con);

            if (numeroSecuencia > 0) {
                existe = true;
            }
            return existe;

        } catch (SQLException sqle) {
            sqle.printStackTrace();
            throw sqle;
        }
    } // existeSecuenciaNumeracion

    /**
     * Inicia la secuencia de obtención del numero de entrada con numero 0
     * @param codDepartamento identificador del departamento
     * @param codUnidad identificador de la unidad organica
     * @param tipoAnotacion Tipo de anotación que se está registrando
     * @param ejercicio Año
     * @param con Conexión a BBDD
     * @return true si se ha insertado exactamente una fila
     * @throws SQLException
     */
    private static boolean iniciarSecuenciaNumeracion(int codDepartamento, int codUnidad, String tipoAnotacion, int ejercicio, Connection con) throws SQLException {
        PreparedStatement ps = null;
        int insertedRows = 0;
        // The placeholder order here is EJE, DEP, UOR, TIP, unlike the SELECT and UPDATE. The bind
        // order below matches it.
        String sqlQuery = "INSERT INTO R_NRE "
                + "(NRE_NUM, NRE_EJE, NRE_DEP, NRE_UOR, NRE_TIP) VALUES (0, ?, ?, ?, ?)";
        LOG.debug("GestionSecuenciacionNumerosAnotacion.iniciarSecuenciaNumeracion() Query: " + sqlQuery);
        LOG.debug("GestionSecuenciacionNumerosAnotacion.iniciarSecuenciaNumeracion() Parámetros de la query: unidadOrganica = "
                + codUnidad + " | tipoAnotacion = " + tipoAnotacion + " | ejercicio = " + ejercicio + " | departamento = " + codDepartamento);
        try {
            ps = con.prepareStatement(sqlQuery);

            int i = 1;
            ps.setInt(i++, ejercicio);
            ps.setInt(i++, codDepartamento);
            ps.setInt(i++, codUnidad);
            ps.setString(i, tipoAnotacion);

            insertedRows = ps.executeUpdate();

            // Anything but exactly one row throws, so a normal return is always true.
            if (insertedRows == 0 || insertedRows > 1) {
                throw new SQLException("ERROR EN LA CONSULTA QUE INSERTA NUA NUEVA SECUENCIA DE NUMEROS DE ENTRADA");
            } // if
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            throw sqle;
        } finally {
            // Liberar recursos: cerrar el PreparedStatement
            if (ps != null) {
                ps.close();
            }
        } // finally
        // Nothing here commits. The caller's connection decides when the new row and the later
        // increment become visible.
        return insertedRows == 1;
    } // iniciarSecuenciaNumeracion

    /**
     * Aumenta el número de secuencia de la serie indicada en la tabla correspondiente
     * @param codDepartamento identificador del departamento
     * @param codUnidad identificador de la unidad orgánica
     * @param tipoAnotacion Tipo de anotación que se está registrando
     * @param ejercicio Año
     * @param con Conexión a BBDD
     * @throws SQLException
     */
    private static void actualizarNumeroEntrada(int codDepartamento, int codUnidad, String tipoAnotacion, int ejercicio, Connection con) throws SQLException {
        PreparedStatement ps = null;
        // The increment is done in SQL as NRE_NUM + 1 rather than by writing back a value read
        // earlier.
        String sqlQuery = "UPDATE R_NRE SET NRE_NUM = "
                + "NRE_NUM + 1 WHERE "
                + "NRE_UOR = ? AND NRE_TIP = ? AND NRE_EJE = ? AND NRE_DEP = ?";
        LOG.debug("GestionSecuenciacionNumerosAnotacion.actualizarNumeroEntrada() Query: " + sqlQuery);
        LOG.debug("GestionSecuenciacionNumerosAnotacion.actualizarNumeroEntrada() Parámetros de la query: unidadOrganica = "
                + codUnidad + " | " + "tipoAnotacion = " + tipoAnotacion
                + " | ejercicio = " + ejercicio + " | departamento = " + codDepartamento);
        try {
            ps = con.prepareStatement(sqlQuery);

            int i = 1;
            ps.setInt(i++, codUnidad);
            ps.setString(i++, tipoAnotacion);
            ps.setInt(i++, ejercicio);
            ps.setInt(i, codDepartamento);

            int updatedRows = ps.executeUpdate();

            // Zero rows means the series row is gone. More than one means duplicate rows for the
            // same key, which would also advance every copy.
            if (updatedRows == 0 || updatedRows > 1) {
                throw new SQLException("ERROR EN EL VALOR DEVUELTO AL ACTUALIZAR EL NUEVO NUMERO DE ENTRADA");
            }

        } catch (SQLException sqle) {
            sqle.printStackTrace();
            throw sqle;
        } finally {
            // Liberar recursos: cerrar el PreparedStatement
            if (ps != null) {
                ps.close();
            }
        } // finally
    } // actualizarNumeroEntrada

} // class GestionSecuenciacionNumerosAnotacion
