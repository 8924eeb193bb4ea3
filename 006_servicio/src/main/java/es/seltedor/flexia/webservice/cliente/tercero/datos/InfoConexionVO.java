package es.seltedor.flexia.webservice.cliente.tercero.datos;

import java.io.Serializable;

/**
 * Datos de conexión de la llamada: la organización que la hace.
 */
public class InfoConexionVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String organizacion;

    public String getOrganizacion() {
        return organizacion;
    }

    public void setOrganizacion(String organizacion) {
        this.organizacion = organizacion;
    }
}
