/*
 * Carries the code of one file-type supplementary field, as read from COD_CAMPO.
 */
package es.seltedor.agora.business.sge;

/**
 * Campo suplementario de tipo fichero.
 */
public class CampoSuplementarioFicheroVO {

    private String codigoCampo;

    public String getCodigoCampo() {
        return codigoCampo;
    }

    public void setCodigoCampo(String codigoCampo) {
        this.codigoCampo = codigoCampo;
    }
}
