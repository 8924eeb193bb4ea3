/*
 * Runs one storage operation from the command line through AlmacenDocumentoDokusiImpl, on a
 * connection from the adapter of the document's municipality. First it turns the key=value
 * arguments into a DocumentoGestor, runs the bundled SQL script, and can record a registry
 * annotation. Then ejecutar picks the store method from the operation and document type. Results
 * are printed; read contents are written to a file; store errors are printed with their recorded
 * number.
 */
package es.seltedor.agora.business.sge.plugin.documentos;

import es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoFirma;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.dao.MeLanbideDokusiDAO;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.manager.MeLanbideDokusiManager;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.ConstantesMeLanbide_Dokusi;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.MeLanbideDokusiUtil;
import es.seltedor.util.conexion.AdaptadorSQLBD;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Ejemplo: hace la parte del programa que carga el plugin. Crea las tablas en la BBDD de la
 * configuración si no existen, construye el documento con los argumentos y hace una operación.
 * Uso: EjemploAlmacenDocumentoDokusi operacion tipo clave=valor...
 *   operacion: guardar, leer, eliminar, eliminarTodos, duplicar, eliminarDuplicado, firmar, servicio
 *   tipo: DT (tramitación), DE, DP, DEAN, DCSE, DCST, DR
 *   claves: mun, exp, rel, tra, ocu, num, cod, campo, eje, reg, pro, mime, fichero (el que se
 *           guarda), salida (donde se escribe el leído), firma, notificacion; anotacion (su
 *           procedimiento), escaneado y digitalizada (S/N) dan de alta la anotación de registro
 */
public class EjemploAlmacenDocumentoDokusi {

    public static void main(String[] args) throws Exception {
        // args[0] is the operation and args[1] the type; key=value pairs start at index 2. Fewer
        // than two arguments make copyOfRange throw.
        Map<String, String> valores = leerValores(Arrays.copyOfRange(args, 2, args.length));
        DocumentoGestor doc = crearDocumento(valores);
        AdaptadorSQLBD adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(doc.getCodMunicipio()));
        Connection con = adapt.getConnection();
        try {
            // The script runs before anything else, so the operation and annotation find their
            // tables.
            crearTablas(con);
            if (valores.containsKey("anotacion")) {
                // Runs before the operation, so a DR save or read can use the annotation.
                crearAnotacionRegistro(doc, valores.get("anotacion"), valores.get("escaneado"), valores.get("digitalizada"), con);
            }
            Object resultado;
            try {
                resultado = ejecutar(new AlmacenDocumentoDokusiImpl(), args[0], args[1], doc, valores, con);
            } catch (AlmacenDocumentoTramitacionException e) {
                resultado = "error registrado con el numero " + e.getCodigo() + ": " + e.getMessage();
            }
            if (resultado instanceof byte[]) {
                // Reads return bytes, which need the salida key to name the output file. Only
                // their size is printed.
                Files.write(new File(valores.get("salida")).toPath(), (byte[]) resultado);
                resultado = ((byte[]) resultado).length + " bytes en " + valores.get("salida");
            }
            System.out.println(args[0] + " " + args[1] + ": " + resultado);
            // Printed whenever the document carries a number, for example one given with num.
            if (doc.getNumeroDocumento() != null) {
                System.out.println("numero de documento: " + doc.getNumeroDocumento());
            }
        } finally {
            // The connection goes back to the adapter on every path.
            adapt.devolverConexion(con);
        }
    }

    /**
     * Valores de los argumentos clave=valor.
     */
    static Map<String, String> leerValores(String... claves) {
        Map<String, String> valores = new HashMap<String, String>();
        for (String clave : claves) {
            // Splits at the first '=', so "exp=2026/A=B" gives key "exp" and value "2026/A=B". A
            // repeated key keeps its last value. An argument without '=' makes substring throw.
            valores.put(clave.substring(0, clave.indexOf('=')), clave.substring(clave.indexOf('=') + 1));
        }
        return valores;
    }

    /**
     * Documento con los datos de los argumentos; el ejercicio y el procedimiento se toman del
     * número de expediente (o de relación) y el nombre y la extensión del fichero.
     */
    static DocumentoGestor crearDocumento(Map<String, String> valores) throws Exception {
        DocumentoGestor doc = new DocumentoGestor();
        // Missing keys default to municipality 1 and 0 for step, occurrence, cod, eje and reg.
        // num, campo and mime stay null.
        doc.setCodMunicipio(Integer.parseInt(valores.getOrDefault("mun", "1")));
        // A relation number takes precedence over the expediente number. For example
        // rel=2026/REL/3 gives year 2026 and procedure "REL", and marks the document as a relation
        // document.
        String numero = valores.containsKey("rel") ? valores.get("rel") : valores.get("exp");
        doc.setNumeroExpediente(valores.get("exp"));
        doc.setNumeroRelacion(valores.get("rel"));
        doc.setDocRelacion(valores.containsKey("rel"));
        if (numero != null) {
            doc.setEjercicio(Integer.parseInt(numero.split("/")[0]));
            doc.setCodProcedimiento(numero.split("/")[1]);
        }
        // An explicit pro overrides the procedure taken from the number.
        doc.setCodProcedimiento(valores.getOrDefault("pro", doc.getCodProcedimiento()));
        doc.setCodTramite(Integer.parseInt(valores.getOrDefault("tra", "0")));
        doc.setOcurrenciaTramite(Integer.parseInt(valores.getOrDefault("ocu", "0")));
        doc.setNumeroDocumento(valores.get("num"));
        doc.setCodDocumento(Integer.parseInt(valores.getOrDefault("cod", "0")));
        doc.setCodTipoDato(valores.get("campo"));
        doc.setEjercicioAnotacion(Integer.parseInt(valores.getOrDefault("eje", "0")));
        doc.setNumeroRegistro(Integer.parseInt(valores.getOrDefault("reg", "0")));
        doc.setTipoMimeContenido(valores.get("mime"));
        doc.setDesdeNotificacion(valores.containsKey("notificacion"));
        // The signature value always goes in a one-element params array, empty when firma is
        // absent.
        doc.setParams(new String[] {valores.getOrDefault("firma", "")});
        if (valores.containsKey("fichero")) {
            File fichero = new File(valores.get("fichero"));
            doc.setNombreDocumento(fichero.getName());
            doc.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(fichero.getName()));
            // The whole file is read into memory; its name also supplies the document name and
            // extension.
            doc.setFichero(Files.readAllBytes(fichero.toPath()));
        }
        return doc;
    }

    /**
     * Crea las tablas del plugin que aún no existen.
     */
    static void crearTablas(Connection con) throws Exception {
        // The script is read from the classpath root as UTF-8.
        String sql = new String(EjemploAlmacenDocumentoDokusi.class.getResourceAsStream("/melanbide_dokusi.sql").readAllBytes(), StandardCharsets.UTF_8);
        Statement st = con.createStatement();
        try {
            // The (?m) flag makes ^ and $ match at each line, so whole-line comments are removed
            // before splitting on ';'. The empty piece after the last ';' is skipped as blank.
            for (String sentencia : sql.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!sentencia.isBlank()) {
                    st.execute(sentencia);
                }
            }
        } finally {
            st.close();
        }
    }

    /**
     * Da de alta la anotación de registro del documento, en lugar de la que hubiera, con su
     * procedimiento y si sus documentos están escaneados y su digitalización finalizada (S/N).
     */
    static void crearAnotacionRegistro(Documento doc, String pro, String escaneado, String digitalizada, Connection con) throws Exception {
        String tabla = MeLanbideDokusiDAO.getTabla(ConstantesMeLanbide_Dokusi.TABLA_ANOTACIONES_REGISTRO);
        // Deleting the row first lets the example be rerun for the same annotation without a
        // duplicate key. NUM is written as the text of the registry number.
        MeLanbideDokusiDAO.ejecutar("DELETE FROM " + tabla + " WHERE MUN = ? AND EJE = ? AND NUM = ?",
                new ArrayList<Object>(Arrays.asList(doc.getCodMunicipio(), doc.getEjercicioAnotacion(), String.valueOf(doc.getNumeroRegistro()))), con);
        MeLanbideDokusiDAO.ejecutar("INSERT INTO " + tabla + " (MUN, EJE, NUM, PRO, ESCANEADO, DIGITALIZACION_FINALIZADA) VALUES (?, ?, ?, ?, ?, ?)",
                new ArrayList<Object>(Arrays.asList(doc.getCodMunicipio(), doc.getEjercicioAnotacion(), String.valueOf(doc.getNumeroRegistro()), pro,
                        escaneado == null ? "N" : escaneado, digitalizada == null ? "N" : digitalizada)), con);
    }

    /**
     * Documento con firma que identifica el documento de tramitación doc (su número va en
     * codDocumento).
     */
    static DocumentoFirma crearDocumentoFirma(Documento doc) {
        DocumentoFirma firma = new DocumentoFirma();
        firma.setCodMunicipio(doc.getCodMunicipio());
        firma.setNumExpediente(doc.getNumeroExpediente());
        firma.setCodTramite(doc.getCodTramite());
        firma.setOcurrenciaTramite(doc.getOcurrenciaTramite());
        // The numbers swap: num becomes codDocumento, the NUD matched by DocumentosExpedienteDAO,
        // and cod becomes numeroDocumento, the COD column. For example num=2 and cod=5 give
        // codDocumento 2 and numeroDocumento 5. Without num, parseInt throws. Year and procedure
        // are not copied.
        firma.setCodDocumento(Integer.parseInt(doc.getNumeroDocumento()));
        firma.setNumeroDocumento(doc.getCodDocumento());
        return firma;
    }

    /**
     * Lets read branches print null when the store returns no document.
     */
    private static byte[] fichero(Documento doc) {
        return doc == null ? null : doc.getFichero();
    }

    /**
     * Returns the value main prints: a boolean, a fixed word, a String or the read bytes.
     * Operations that ignore the type are checked first, then saves and reads by type.
     */
    static Object ejecutar(AlmacenDocumentoDokusiImpl almacen, String operacion, String tipo, DocumentoGestor doc, Map<String, String> valores, Connection con) throws Exception {
        if ("servicio".equals(operacion)) return almacen.getNombreServicio() + " - plugin gestor: " + almacen.isPluginGestor();
        if ("firmar".equals(operacion)) return almacen.setFirmaDocumento(doc);
        if ("duplicar".equals(operacion)) {
            almacen.setDocumentoDuplicado(crearDocumentoFirma(doc), null);
            return "duplicado";
        }
        if ("eliminarDuplicado".equals(operacion)) {
            almacen.eliminarDocumentoDuplicado(crearDocumentoFirma(doc), null);
            return "eliminado";
        }
        if ("eliminarTodos".equals(operacion)) {
            // Only DCST removes all step supplementary field documents; any other type removes all
            // tramitación documents of the step.
            return "DCST".equals(tipo) ? almacen.eliminarTodosDocumentosDatosSuplementariosTramite(doc, con) : almacen.eliminarTodosDocumentosTramite(doc, con);
        }
        if ("guardar".equals(operacion)) {
            if ("DE".equals(tipo)) return almacen.setDocumentoExterno(doc);
            if ("DP".equals(tipo)) return almacen.setDocumentoPresentado(doc);
            if ("DEAN".equals(tipo)) return almacen.setDocumentoExternoNotificacion(doc);
            if ("DCSE".equals(tipo)) return almacen.setDocumentoDatoSuplementarioExpediente(doc, con);
            if ("DCST".equals(tipo)) return almacen.setDocumentoDatoSuplementarioTramite(doc, con);
            if ("DR".equals(tipo)) {
                // Registry documents are saved as a list, here of one. The method's result is not
                // used, so the fixed word "guardado" is returned.
                almacen.setDocumentosRegistro(new ArrayList<Documento>(Arrays.asList(doc)), con);
                return "guardado";
            }
            // An unknown type, including "DT", is saved as a tramitación document.
            return almacen.setDocumento(doc);
        }
        if ("leer".equals(operacion)) {
            if ("DE".equals(tipo)) return fichero(almacen.getDocumentoExterno(doc));
            if ("DP".equals(tipo)) return fichero(almacen.getDocumentoPresentado(doc));
            if ("DEAN".equals(tipo)) return fichero(almacen.getDocumentoExternoNotificacion(doc, con));
            if ("DCSE".equals(tipo)) return fichero(almacen.getDocumentoDatosSuplementarios(doc));
            if ("DCST".equals(tipo)) return fichero(almacen.getDocumentoDatosSuplementariosTramite(doc));
            if ("DR".equals(tipo)) return fichero(almacen.getDocumentoRegistroConsulta(doc, null));
            return almacen.getDocumento(doc);
        }
        // Any operation not matched above, not only "eliminar", reaches these delete branches.
        if ("DE".equals(tipo)) return almacen.eliminarDocumentoExterno(doc);
        if ("DP".equals(tipo)) return almacen.eliminarDocumentoPresentado(doc);
        if ("DEAN".equals(tipo)) return almacen.eliminarDocumentoExternoNotificacion(doc);
        if ("DCSE".equals(tipo)) return almacen.eliminarDocumentoDatosSuplementarios(doc, con);
        if ("DCST".equals(tipo)) return almacen.eliminarDocumentoDatosSuplementariosTramite(doc, con);
        if ("DR".equals(tipo)) return almacen.eliminarDocumentoRegistro(doc, con);
        return almacen.eliminarDocumento(doc);
    }
}
