/*
 * Carries the key of an annotation's number sequence (department, organisational unit, annotation
 * type and ejercicio) together with the number assigned to the annotation.
 * GestionSecuenciacionNumerosAnotacion.getNumeroEntrada reads the four key fields to find, create
 * and increment the matching R_NRE row, and returns the number without storing it here.
 */
package es.seltedor.flexia.business.registro.vo;

public class AnotacionRegistroVO {
    /**
     * Must be non-null before getNumeroEntrada is called, because it unboxes this to int;
     * codUnidad follows the same rule.
     */
    private Integer codDepartamento;
    private Integer codUnidad;
    private String tipoAnotacion;
    /**
     * Primitive, so the no-argument constructor leaves it at 0.
     */
    private int ejercicio;
    private Long numeroAnotacion;

    public AnotacionRegistroVO() {
    }

    public AnotacionRegistroVO(Integer codDepartamento, Integer codUnidad, String tipoAnotacion,
                               int ejercicio, Long numeroAnotacion) {
        this.codDepartamento = codDepartamento;
        this.codUnidad = codUnidad;
        this.tipoAnotacion = tipoAnotacion;
        this.ejercicio = ejercicio;
        this.numeroAnotacion = numeroAnotacion;
    }

    /**
     * Leaves numeroAnotacion null, for an annotation not yet numbered.
     */
    public AnotacionRegistroVO(Integer codDepartamento, Integer codUnidad, String tipoAnotacion, int ejercicio) {
        this.codDepartamento = codDepartamento;
        this.codUnidad = codUnidad;
        this.tipoAnotacion = tipoAnotacion;
        this.ejercicio = ejercicio;
    }

    public Integer getCodDepartamento() {
        return codDepartamento;
    }

    public void setCodDepartamento(Integer codDepartamento) {
        this.codDepartamento = codDepartamento;
    }

    public Integer getCodUnidad() {
        return codUnidad;
    }

    public void setCodUnidad(Integer codUnidad) {
        this.codUnidad = codUnidad;
    }

    public String getTipoAnotacion() {
        return tipoAnotacion;
    }

    public void setTipoAnotacion(String tipoAnotacion) {
        this.tipoAnotacion = tipoAnotacion;
    }

    public int getEjercicio() {
        return ejercicio;
    }

    public void setEjercicio(int ejercicio) {
        this.ejercicio = ejercicio;
    }

    public Long getNumeroAnotacion() {
        return numeroAnotacion;
    }

    public void setNumeroAnotacion(Long numeroAnotacion) {
        this.numeroAnotacion = numeroAnotacion;
    }
}
