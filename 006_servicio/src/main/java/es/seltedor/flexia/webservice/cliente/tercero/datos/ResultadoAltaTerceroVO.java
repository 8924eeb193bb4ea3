package es.seltedor.flexia.webservice.cliente.tercero.datos;

import java.io.Serializable;

/**
 * Resultado del alta: estado, mensaje y código del tercero nuevo (nulo si no se ha dado de alta).
 */
public class ResultadoAltaTerceroVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String estado;
    private String mensaje;
    private Integer codTercero;

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public Integer getCodTercero() {
        return codTercero;
    }

    public void setCodTercero(Integer codTercero) {
        this.codTercero = codTercero;
    }
}
