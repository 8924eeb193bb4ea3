package es.seltedor.flexia.webservice.cliente.tercero.datos;

import java.io.Serializable;

/**
 * Tercero que se da de alta: su documento de identidad y su nombre.
 */
public class TerceroVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String documento;
    private String nombre;

    public String getDocumento() {
        return documento;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
