/*
 * Tests for `GestionSecuenciacionNumerosAnotacion` on an in-memory H2 copy of R_NRE. A series is
 * identified by department, unit, type and exercise. It starts at 1, increases by one on each call
 * and counts separately from any series that differs in one of those fields. A null department
 * fails with `NullPointerException`.
 */
package es.seltedor.flexia.business.registro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import es.seltedor.flexia.business.registro.vo.AnotacionRegistroVO;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GestionSecuenciacionNumerosAnotacionTest {

    private Connection con;

    @Before
    public void crearTabla() throws Exception {
        // The named in-memory database is created from the R_NRE.sql script before each test.
        con = DriverManager.getConnection("jdbc:h2:mem:registro", "sa", "");
        con.createStatement().execute(new String(getClass().getResourceAsStream("/R_NRE.sql").readAllBytes(), StandardCharsets.UTF_8));
    }

    @After
    public void cerrar() throws Exception {
        // The table is dropped after each test, so every test starts with no series.
        con.createStatement().execute("DROP TABLE R_NRE");
        con.close();
    }

    @Test
    public void serieNuevaEmpiezaEnUnoYSigue() throws Exception {
        AnotacionRegistroVO anotacion = new AnotacionRegistroVO(1, 10, "E", 2026);
        // Before the first number is issued, no series exists.
        assertFalse(GestionSecuenciacionNumerosAnotacion.existeSecuenciaNumeracion(1, 10, "E", 2026, con));
        assertEquals(1, GestionSecuenciacionNumerosAnotacion.getNumeroEntrada(anotacion, con));
        assertEquals(2, GestionSecuenciacionNumerosAnotacion.getNumeroEntrada(anotacion, con));
        // `recuperarNumeroSecuencia` returns the last number issued, 2, without issuing another.
        assertEquals(2, GestionSecuenciacionNumerosAnotacion.recuperarNumeroSecuencia(1, 10, "E", 2026, con));
    }

    @Test
    public void seriesDistintasCuentanAparte() throws Exception {
        GestionSecuenciacionNumerosAnotacion.getNumeroEntrada(new AnotacionRegistroVO(1, 10, "E", 2026), con);
        // Changing only the type, then only the exercise, then only the department each starts a
        // new series at 1.
        assertEquals(1, GestionSecuenciacionNumerosAnotacion.getNumeroEntrada(new AnotacionRegistroVO(1, 10, "S", 2026), con));
        assertEquals(1, GestionSecuenciacionNumerosAnotacion.getNumeroEntrada(new AnotacionRegistroVO(1, 10, "E", 2025), con));
        assertEquals(1, GestionSecuenciacionNumerosAnotacion.getNumeroEntrada(new AnotacionRegistroVO(2, 10, "E", 2026), con));
        // The first series kept its own count and continues at 2.
        assertEquals(2, GestionSecuenciacionNumerosAnotacion.getNumeroEntrada(new AnotacionRegistroVO(1, 10, "E", 2026), con));
    }

    @Test(expected = NullPointerException.class)
    public void departamentoNuloFalla() throws Exception {
        GestionSecuenciacionNumerosAnotacion.getNumeroEntrada(new AnotacionRegistroVO(null, 10, "E", 2026), con);
    }
}
