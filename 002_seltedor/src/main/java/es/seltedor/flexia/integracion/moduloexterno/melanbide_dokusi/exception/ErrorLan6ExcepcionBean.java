package es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception;

import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6ErrorBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Datos de un error del plugin preparados para registrarlo con GestionarErroresDokusi: el código y
 * la descripción del error de Flexia, el sistema de origen y el mensaje, la causa y la traza de la
 * excepción.
 */
public class ErrorLan6ExcepcionBean {

    private final List<String> codes = new ArrayList<String>();
    private final List<String> messages = new ArrayList<String>();
    private final String mensajeExcepcion;
    private final String causaExcepcion;
    private final String trazaExcepcion;
    private final String sistema;

    public ErrorLan6ExcepcionBean(Lan6ErrorBean errorBean, Exception ex) {
        codes.add(errorBean.getIdentificador());
        messages.add(errorBean.getDescripcionError());
        mensajeExcepcion = errorBean.getMensaje();
        causaExcepcion = errorBean.getCausa();
        trazaExcepcion = errorBean.getTraza();
        sistema = errorBean.getCodigoAplicacion();
    }

    public List<String> getCodes() { return codes; }
    public List<String> getMessages() { return messages; }
    public String getMensajeExcepcion() { return mensajeExcepcion; }
    public String getCausaExcepcion() { return causaExcepcion; }
    public String getTrazaExcepcion() { return trazaExcepcion; }
    public String getSistema() { return sistema; }
}
