/*
 * Carries one signer's data from a signature verification: identity fields, the certificate
 * subject, timestamp and OCSP bytes, and a validity flag. ArrayListFirmasVO.isValid checks
 * isValido on every element, and valido starts as false, so a FirmaVO on which setValido(true) is
 * never called makes its whole list invalid.
 */
package es.seltedor.merlin.licitacion.commons.utils.integraciones.vo;

/**
 * Datos de un firmante: su certificado, el sello de tiempo y la validez de su firma.
 */
public class FirmaVO {

    private String nif;
    private String nombrePersona;
    private String nombre;
    private String apellido1;
    private String email;
    private byte[] timestamp;
    private byte[] ocsp;
    private boolean valido;
    private String asuntoCertificado;

    public String getNif() {
        return nif;
    }

    public void setNif(String nif) {
        this.nif = nif;
    }

    public String getNombrePersona() {
        return nombrePersona;
    }

    public void setNombrePersona(String nombrePersona) {
        this.nombrePersona = nombrePersona;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getApellido1() {
        return apellido1;
    }

    public void setApellido1(String apellido1) {
        this.apellido1 = apellido1;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the stored array itself, not a copy, so changes a caller makes to it are seen by
     * every other holder of this FirmaVO.
     */
    public byte[] getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(byte[] timestamp) {
        this.timestamp = timestamp;
    }

    public void setOcsp(byte[] ocsp) {
        this.ocsp = ocsp;
    }

    public boolean isValido() {
        return valido;
    }

    public void setValido(boolean valido) {
        this.valido = valido;
    }

    /**
     * PKIviaFirmaTest expects a full distinguished name here, in comma-separated form, not a
     * single name part.
     */
    public String getAsuntoCertificado() {
        return asuntoCertificado;
    }

    public void setAsuntoCertificado(String asuntoCertificado) {
        this.asuntoCertificado = asuntoCertificado;
    }
}
