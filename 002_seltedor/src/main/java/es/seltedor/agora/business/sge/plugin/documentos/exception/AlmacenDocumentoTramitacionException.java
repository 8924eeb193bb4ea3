package es.seltedor.agora.business.sge.plugin.documentos.exception;

/**
 * Error del almacén de documentos: lleva el número con el que se registró el error (0 si no se
 * registró) y su descripción.
 */
public class AlmacenDocumentoTramitacionException extends Exception {

    private final int codigo;

    public AlmacenDocumentoTramitacionException(int codigo, String descripcionError) {
        super(descripcionError);
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    public String getDescripcionError() {
        return getMessage();
    }
}
