package es.seltedor.flexia.business.registro.util;

import es.seltedor.flexia.business.registro.vo.AnotacionRegistroVO;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Ejemplo: hace la parte del llamador. Crea la tabla R_NRE si no existe y obtiene el siguiente
 * número de entrada de la serie indicada.
 * Uso: EjemploNumeroEntrada departamento unidad tipo ejercicio
 * La base de datos es la del parámetro registro.jdbc.url (por defecto un fichero H2 en target/).
 */
public class EjemploNumeroEntrada {

    public static void main(String[] args) throws Exception {
        String url = System.getProperty("registro.jdbc.url", "jdbc:h2:file:./target/registro");
        Connection con = DriverManager.getConnection(url, "sa", "");
        try {
            Statement st = con.createStatement();
            st.execute(new String(EjemploNumeroEntrada.class.getResourceAsStream("/R_NRE.sql").readAllBytes(), StandardCharsets.UTF_8));
            st.close();
            AnotacionRegistroVO anotacion = new AnotacionRegistroVO(Integer.valueOf(args[0]), Integer.valueOf(args[1]), args[2], Integer.parseInt(args[3]));
            System.out.println(GestionSecuenciacionNumerosAnotacion.getNumeroEntrada(anotacion, con));
        } finally {
            con.close();
        }
    }
}
