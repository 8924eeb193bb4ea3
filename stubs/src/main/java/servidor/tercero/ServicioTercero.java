// Sustituto de: la lógica del servicio web de terceros (su operación altaTercero), que no está en este programa.
// Guarda los terceros en memoria, da a cada uno un código nuevo y rechaza un segundo tercero con el mismo
// documento salvo con ignorarDuplicado. Sus beans tienen la misma forma XML que los VO del cliente.
package servidor.tercero;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ServicioTercero {

    private static final Logger LOG = Logger.getLogger(ServicioTercero.class);

    private final List<Tercero> terceros = new ArrayList<Tercero>();

    /**
     * ignorarFlujoAltas no cambia nada: el sustituto no tiene flujo de altas.
     */
    public synchronized Resultado altaTercero(Tercero tercero, boolean ignorarFlujoAltas, boolean ignorarDuplicado,
            InfoConexion parametros) {
        Resultado resultado = new Resultado();
        if (!ignorarDuplicado) {
            for (Tercero guardado : terceros) {
                if (guardado.getDocumento().equals(tercero.getDocumento())) {
                    LOG.info("ServicioTercero.altaTercero() Tercero duplicado: " + tercero.getDocumento());
                    resultado.setEstado("DUPLICADO");
                    resultado.setMensaje("Ya existe un tercero con el documento " + tercero.getDocumento());
                    return resultado;
                }
            }
        }
        terceros.add(tercero);
        resultado.setEstado("OK");
        resultado.setCodTercero(Integer.valueOf(terceros.size()));
        resultado.setMensaje("Tercero " + tercero.getNombre() + " dado de alta para la organización " + parametros.getOrganizacion());
        LOG.info("ServicioTercero.altaTercero() " + resultado.getMensaje() + " con el código " + resultado.getCodTercero());
        return resultado;
    }

    public static class Tercero implements Serializable {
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

    public static class InfoConexion implements Serializable {
        private static final long serialVersionUID = 1L;
        private String organizacion;

        public String getOrganizacion() {
            return organizacion;
        }

        public void setOrganizacion(String organizacion) {
            this.organizacion = organizacion;
        }
    }

    public static class Resultado implements Serializable {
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
}
