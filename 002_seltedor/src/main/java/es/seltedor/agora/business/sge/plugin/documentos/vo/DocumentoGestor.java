package es.seltedor.agora.business.sge.plugin.documentos.vo;

/**
 * Documento que se entrega al plugin del gestor documental: además de sus datos lleva su OID en
 * el gestor y los datos de la petición.
 */
public class DocumentoGestor extends Documento {

    private String idDocGestor;
    private String codTramiteVisible;
    private boolean desdeNotificacion;
    private String[] params;

    public String getIdDocGestor() { return idDocGestor; }
    public void setIdDocGestor(String idDocGestor) { this.idDocGestor = idDocGestor; }
    public String getCodTramiteVisible() { return codTramiteVisible; }
    public boolean isDesdeNotificacion() { return desdeNotificacion; }
    public void setDesdeNotificacion(boolean desdeNotificacion) { this.desdeNotificacion = desdeNotificacion; }
    public String[] getParams() { return params; }
    public void setParams(String[] params) { this.params = params; }
}
