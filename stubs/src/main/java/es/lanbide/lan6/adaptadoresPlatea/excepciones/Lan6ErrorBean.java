// Sustituto del adaptador de Platea para Dokusi (librería externa no servida por ningún registro):
// datos de un error que se va a registrar.
package es.lanbide.lan6.adaptadoresPlatea.excepciones;

public class Lan6ErrorBean {

    private final String causa;
    private final String mensaje;
    private final String traza;
    private final String codigoAplicacion;
    private final String identificador;
    private final String descripcionError;
    private final int nivelError;

    public Lan6ErrorBean(String causa, String mensaje, String traza, String codigoAplicacion,
                         String identificador, String descripcionError, int nivelError) {
        this.causa = causa;
        this.mensaje = mensaje;
        this.traza = traza;
        this.codigoAplicacion = codigoAplicacion;
        this.identificador = identificador;
        this.descripcionError = descripcionError;
        this.nivelError = nivelError;
    }

    public String getCausa() { return causa; }
    public String getMensaje() { return mensaje; }
    public String getTraza() { return traza; }
    public String getCodigoAplicacion() { return codigoAplicacion; }
    public String getIdentificador() { return identificador; }
    public String getDescripcionError() { return descripcionError; }
}
