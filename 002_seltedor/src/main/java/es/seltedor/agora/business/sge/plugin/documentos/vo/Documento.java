/*
 * Holds everything an operation may need to find or store one document: municipality, procedure
 * and year, expediente or relation number, step and occurrence, document numbers, supplementary
 * field code, registry annotation key and type, name, extension, MIME type and content. Which
 * fields matter depends on the operation; unused ones keep their defaults of 0, false or null.
 */
package es.seltedor.agora.business.sge.plugin.documentos.vo;

/**
 * Documento de Flexia: los datos que lo identifican (expediente, trámite, relación, anotación de
 * registro o campo suplementario) y su contenido.
 */
public class Documento {

    /**
     * Also picks the database adapter in AlmacenDocumentoBBDDImpl and in the example.
     */
    private int codMunicipio;
    private String codProcedimiento;
    private int ejercicio;
    private String numeroExpediente;
    private String numeroRelacion;
    /**
     * Decides the type code in AlmacenDocumentoBBDDImpl.setDocumento. In the example it is set
     * whenever rel is given.
     */
    private boolean docRelacion;
    private int codTramite;
    private int ocurrenciaTramite;
    /**
     * Kept as text, while codDocumento is an int. The example fills it from num, and
     * crearDocumentoFirma parses it into the signature document's codDocumento.
     */
    private String numeroDocumento;
    private int codDocumento;
    /**
     * Identifies the supplementary field; the example fills it from campo.
     */
    private String codTipoDato;
    /**
     * Together with numeroRegistro and the municipality, forms the key of the registry annotation
     * written by crearAnotacionRegistro.
     */
    private int ejercicioAnotacion;
    private int numeroRegistro;
    /**
     * A value of "S" is what gives the nature "3" checked by the test; other registry documents
     * get "4".
     */
    private String tipoRegistro;
    private String nombreDocumento;
    private String extension;
    private String tipoMimeContenido;
    private byte[] fichero;

    public int getCodMunicipio() { return codMunicipio; }
    public void setCodMunicipio(int codMunicipio) { this.codMunicipio = codMunicipio; }
    public String getCodProcedimiento() { return codProcedimiento; }
    public void setCodProcedimiento(String codProcedimiento) { this.codProcedimiento = codProcedimiento; }
    public int getEjercicio() { return ejercicio; }
    public void setEjercicio(int ejercicio) { this.ejercicio = ejercicio; }
    public String getNumeroExpediente() { return numeroExpediente; }
    public void setNumeroExpediente(String numeroExpediente) { this.numeroExpediente = numeroExpediente; }
    public String getNumeroRelacion() { return numeroRelacion; }
    public void setNumeroRelacion(String numeroRelacion) { this.numeroRelacion = numeroRelacion; }
    public boolean isDocRelacion() { return docRelacion; }
    public void setDocRelacion(boolean docRelacion) { this.docRelacion = docRelacion; }
    public int getCodTramite() { return codTramite; }
    public void setCodTramite(int codTramite) { this.codTramite = codTramite; }
    public int getOcurrenciaTramite() { return ocurrenciaTramite; }
    public void setOcurrenciaTramite(int ocurrenciaTramite) { this.ocurrenciaTramite = ocurrenciaTramite; }
    public String getNumeroDocumento() { return numeroDocumento; }
    public void setNumeroDocumento(String numeroDocumento) { this.numeroDocumento = numeroDocumento; }
    public int getCodDocumento() { return codDocumento; }
    public void setCodDocumento(int codDocumento) { this.codDocumento = codDocumento; }
    public String getCodTipoDato() { return codTipoDato; }
    public void setCodTipoDato(String codTipoDato) { this.codTipoDato = codTipoDato; }
    public int getEjercicioAnotacion() { return ejercicioAnotacion; }
    public void setEjercicioAnotacion(int ejercicioAnotacion) { this.ejercicioAnotacion = ejercicioAnotacion; }
    public int getNumeroRegistro() { return numeroRegistro; }
    public void setNumeroRegistro(int numeroRegistro) { this.numeroRegistro = numeroRegistro; }
    public String getTipoRegistro() { return tipoRegistro; }
    public void setTipoRegistro(String tipoRegistro) { this.tipoRegistro = tipoRegistro; }
    public String getNombreDocumento() { return nombreDocumento; }
    public void setNombreDocumento(String nombreDocumento) { this.nombreDocumento = nombreDocumento; }
    public String getExtension() { return extension; }
    public void setExtension(String extension) { this.extension = extension; }
    public String getTipoMimeContenido() { return tipoMimeContenido; }
    public void setTipoMimeContenido(String tipoMimeContenido) { this.tipoMimeContenido = tipoMimeContenido; }
    public byte[] getFichero() { return fichero; }
    /**
     * Stores the given array itself, and the getter returns that same array, so later changes to
     * it show through.
     */
    public void setFichero(byte[] fichero) { this.fichero = fichero; }
}
