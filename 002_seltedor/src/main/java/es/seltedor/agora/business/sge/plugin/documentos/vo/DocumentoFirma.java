/*
 * Holds the identifying data of a tramitación document together with its signature state as a
 * mutable bean. Each field is read and written only through its own getter and setter pair, with
 * no validation, conversion or derived values, so callers must fill it consistently.
 */
package es.seltedor.agora.business.sge.plugin.documentos.vo;

/**
 * Documento de tramitación con su estado de firma. Aquí codDocumento es el número del documento
 * en el trámite y numeroDocumento el código de su plantilla.
 */
public class DocumentoFirma {

    /**
     * The int fields default to 0 and the String fields to null until their setter is called, so
     * an unset code reads the same as a real 0.
     */
    private int codMunicipio;
    /**
     * The procedure code and the expediente number are kept as text, while the municipality, year,
     * trámite, occurrence and both document codes are numeric.
     */
    private String codProcedimiento;
    private int ejercicio;
    private String numExpediente;
    private int codTramite;
    private int ocurrenciaTramite;
    private int codDocumento;
    private int numeroDocumento;
    private String nombreDocumento;
    private String extension;
    /**
     * Kept as free text: the setter accepts any value, including null, without checking it against
     * a set of states.
     */
    private String estadoFirma;

    public int getCodMunicipio() { return codMunicipio; }
    public void setCodMunicipio(int codMunicipio) { this.codMunicipio = codMunicipio; }
    public String getCodProcedimiento() { return codProcedimiento; }
    public void setCodProcedimiento(String codProcedimiento) { this.codProcedimiento = codProcedimiento; }
    public int getEjercicio() { return ejercicio; }
    public void setEjercicio(int ejercicio) { this.ejercicio = ejercicio; }
    public String getNumExpediente() { return numExpediente; }
    public void setNumExpediente(String numExpediente) { this.numExpediente = numExpediente; }
    public int getCodTramite() { return codTramite; }
    public void setCodTramite(int codTramite) { this.codTramite = codTramite; }
    public int getOcurrenciaTramite() { return ocurrenciaTramite; }
    public void setOcurrenciaTramite(int ocurrenciaTramite) { this.ocurrenciaTramite = ocurrenciaTramite; }
    public int getCodDocumento() { return codDocumento; }
    public void setCodDocumento(int codDocumento) { this.codDocumento = codDocumento; }
    public int getNumeroDocumento() { return numeroDocumento; }
    public void setNumeroDocumento(int numeroDocumento) { this.numeroDocumento = numeroDocumento; }
    public String getNombreDocumento() { return nombreDocumento; }
    public void setNombreDocumento(String nombreDocumento) { this.nombreDocumento = nombreDocumento; }
    public String getExtension() { return extension; }
    public void setExtension(String extension) { this.extension = extension; }
    public String getEstadoFirma() { return estadoFirma; }
    public void setEstadoFirma(String estadoFirma) { this.estadoFirma = estadoFirma; }
}
