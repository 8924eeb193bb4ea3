// Sustituto del adaptador de Platea para Dokusi (librería externa no servida por ningún registro):
// documento de Dokusi con su contenido y metadatos.
package es.lanbide.lan6.adaptadoresPlatea.dokusi.beans;

public class Lan6Documento {

    private String idDocumento;
    private String nombre;
    private String titulo;
    private String format;
    private String origen;
    private String tipoDocumental;
    private String naturaleza;
    private boolean pdfa;
    private boolean convertirAPdf;
    private boolean conLocalizador;
    private byte[] contenido;

    public String getIdDocumento() { return idDocumento; }
    public void setIdDocumento(String idDocumento) { this.idDocumento = idDocumento; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public String getTitulo() { return titulo; }
    public void setTitulo(String titulo) { this.titulo = titulo; }
    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }
    public String getOrigen() { return origen; }
    public void setOrigen(String origen) { this.origen = origen; }
    public String getTipoDocumental() { return tipoDocumental; }
    public void setTipoDocumental(String tipoDocumental) { this.tipoDocumental = tipoDocumental; }
    public String getNaturaleza() { return naturaleza; }
    public void setNaturaleza(String naturaleza) { this.naturaleza = naturaleza; }
    public boolean isPDFA() { return pdfa; }
    public void setPDFA(boolean pdfa) { this.pdfa = pdfa; }
    public boolean isConvertirAPdf() { return convertirAPdf; }
    public void setConvertirAPdf(boolean convertirAPdf) { this.convertirAPdf = convertirAPdf; }
    public void setConLocalizador(boolean conLocalizador) { this.conLocalizador = conLocalizador; }
    public byte[] getContenido() { return contenido; }
    public void setContenido(byte[] contenido) { this.contenido = contenido; }
}
