package es.seltedor.agora.business.sge.plugin.documentos;

import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.dao.MeLanbideDokusiDAO;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.manager.MeLanbideDokusiManager;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.beans.Lan6Documento;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.servicios.Lan6DokusiServicios;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Base de las pruebas del plugin: BBDD H2 en memoria con las tablas del plugin, almacén de Dokusi
 * y registro de errores en carpetas temporales, y el plugin como lo crea el programa que lo carga.
 */
public abstract class PruebaDokusi {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    protected AlmacenDocumentoDokusiImpl almacen;
    protected Connection con;
    protected File dokusi;
    protected File errores;

    @Before
    public void preparar() throws Exception {
        System.setProperty("BD_URL", "jdbc:h2:mem:dokusi;DB_CLOSE_DELAY=-1;MODE=Oracle");
        dokusi = carpeta.newFolder("dokusi");
        errores = carpeta.newFolder("errores");
        System.setProperty("dokusi.almacen.dir", dokusi.getPath());
        System.setProperty("lan6.errores.dir", errores.getPath());
        con = MeLanbideDokusiManager.getInstance().getAdaptSQLBD("1").getConnection();
        EjemploAlmacenDocumentoDokusi.crearTablas(con);
        almacen = new AlmacenDocumentoDokusiImpl();
    }

    @After
    public void limpiar() throws Exception {
        con.createStatement().execute("DROP ALL OBJECTS");
        con.close();
    }

    /**
     * Documento construido como lo hace el ejemplo con los argumentos clave=valor, con el
     * contenido y el nombre dados.
     */
    protected DocumentoGestor documento(String nombre, String contenido, String... claves) throws Exception {
        DocumentoGestor doc = EjemploAlmacenDocumentoDokusi.crearDocumento(EjemploAlmacenDocumentoDokusi.leerValores(claves));
        doc.setNombreDocumento(nombre);
        doc.setFichero(contenido == null ? null : contenido.getBytes(StandardCharsets.UTF_8));
        return doc;
    }

    /** OID de los documentos que hay en el almacén de Dokusi. */
    protected List<String> oidsEnDokusi() {
        List<String> oids = new ArrayList<String>();
        for (String fichero : dokusi.list()) {
            if (fichero.endsWith(".contenido")) {
                oids.add(fichero.substring(0, fichero.indexOf('.')));
            }
        }
        return oids;
    }

    protected Lan6Documento enDokusi(String oid) throws Exception {
        return new Lan6DokusiServicios("").consultarDocumento(oid);
    }

    /** Nombre y formato en Dokusi del documento con ese número en la tabla de relación dada. */
    protected String nombreYFormato(String tabla, int numero) throws Exception {
        Lan6Documento lan6 = enDokusi((String) consultar("SELECT OID FROM " + tabla + " WHERE NUD = ?", numero));
        return lan6.getNombre() + "|" + lan6.getFormat();
    }

    protected Object consultar(String sql, Object... valores) throws Exception {
        return MeLanbideDokusiDAO.consultar(sql, new ArrayList<Object>(Arrays.asList(valores)), con);
    }

    protected String registroErrores() throws Exception {
        return new String(Files.readAllBytes(new File(errores, "registro-errores.txt").toPath()), StandardCharsets.UTF_8);
    }
}
