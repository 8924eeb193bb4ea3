// Sustituto del adaptador de Platea para Dokusi (librería externa no servida por ningún registro):
// guarda cada documento (contenido y metadatos) en la carpeta del parámetro dokusi.almacen.dir
// (por defecto dokusi bajo la carpeta temporal) con un OID nuevo; lo consulta, copia y borra por OID.
package es.lanbide.lan6.adaptadoresPlatea.dokusi.servicios;

import es.lanbide.lan6.adaptadoresPlatea.dokusi.beans.Lan6Documento;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6Excepcion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.UUID;

public class Lan6DokusiServicios {

    private static final String[] METADATOS = {"nombre", "titulo", "format", "origen", "tipoDocumental", "naturaleza"};

    private final String idProcedimientoPlatea;
    private final File almacen = new File(System.getProperty("dokusi.almacen.dir",
            new File(System.getProperty("java.io.tmpdir"), "dokusi").getPath()));

    public Lan6DokusiServicios(String idProcedimientoPlatea) {
        this.idProcedimientoPlatea = idProcedimientoPlatea;
    }

    public String guardarDocumento(Lan6Documento doc) throws Lan6Excepcion {
        String oid = UUID.randomUUID().toString();
        Properties metadatos = new Properties();
        String[] valores = {doc.getNombre(), doc.getTitulo(), doc.getFormat(), doc.getOrigen(), doc.getTipoDocumental(), doc.getNaturaleza()};
        for (int i = 0; i < METADATOS.length; i++) {
            if (valores[i] != null) {
                metadatos.setProperty(METADATOS[i], valores[i]);
            }
        }
        metadatos.setProperty("procedimiento", String.valueOf(idProcedimientoPlatea));
        try {
            almacen.mkdirs();
            Files.write(fichero(oid, ".contenido").toPath(), doc.getContenido());
            FileOutputStream salida = new FileOutputStream(fichero(oid, ".properties"));
            try {
                metadatos.store(salida, null);
            } finally {
                salida.close();
            }
        } catch (Exception e) {
            throw new Lan6Excepcion("Error al guardar el documento en Dokusi: " + e.getMessage(), e, 2);
        }
        return oid;
    }

    public Lan6Documento consultarDocumento(Lan6Documento doc) throws Lan6Excepcion {
        return consultarDocumento(doc.getIdDocumento());
    }

    public Lan6Documento consultarDocumento(String oid) throws Lan6Excepcion {
        Lan6Documento doc = new Lan6Documento();
        Properties metadatos = new Properties();
        try {
            FileInputStream entrada = new FileInputStream(fichero(oid, ".properties"));
            try {
                metadatos.load(entrada);
            } finally {
                entrada.close();
            }
            doc.setContenido(Files.readAllBytes(fichero(oid, ".contenido").toPath()));
        } catch (IOException e) {
            throw new Lan6Excepcion("No existe en Dokusi el documento " + oid, e, 1);
        }
        doc.setIdDocumento(oid);
        doc.setNombre(metadatos.getProperty("nombre"));
        doc.setTitulo(metadatos.getProperty("titulo"));
        doc.setFormat(metadatos.getProperty("format"));
        doc.setOrigen(metadatos.getProperty("origen"));
        doc.setTipoDocumental(metadatos.getProperty("tipoDocumental"));
        doc.setNaturaleza(metadatos.getProperty("naturaleza"));
        return doc;
    }

    public String borrarDocumento(String oid) throws Lan6Excepcion {
        if (!fichero(oid, ".contenido").delete() | !fichero(oid, ".properties").delete()) {
            throw new Lan6Excepcion("No existe en Dokusi el documento " + oid, null, 1);
        }
        return oid;
    }

    public String copiarDocumento(Lan6Documento doc) throws Lan6Excepcion {
        return guardarDocumento(consultarDocumento(doc.getIdDocumento()));
    }

    private File fichero(String oid, String extension) {
        return new File(almacen, oid + extension);
    }
}
