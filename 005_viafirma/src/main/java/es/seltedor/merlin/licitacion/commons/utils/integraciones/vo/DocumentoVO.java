package es.seltedor.merlin.licitacion.commons.utils.integraciones.vo;

/**
 * Documento firmado o por firmar: su contenido.
 */
public class DocumentoVO {

    private byte[] documento;

    public byte[] getDocumento() {
        return documento;
    }

    public void setDocumento(byte[] documento) {
        this.documento = documento;
    }
}
