// Sustituto del adaptador de Platea para Dokusi (librería externa no servida por ningún registro):
// firma de un documento.
package es.lanbide.lan6.adaptadoresPlatea.dokusi.beans;

public class Lan6Firma {

    private String emplazamiento;
    private String formato;
    private String tipo;
    private String sign;

    public void setEmplazamiento(String emplazamiento) { this.emplazamiento = emplazamiento; }
    public void setFormato(String formato) { this.formato = formato; }
    public void setTipo(String tipo) { this.tipo = tipo; }
    public void setSign(String sign) { this.sign = sign; }
}
