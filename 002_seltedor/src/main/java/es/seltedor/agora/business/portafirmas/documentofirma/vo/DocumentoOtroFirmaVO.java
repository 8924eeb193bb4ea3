package es.seltedor.agora.business.portafirmas.documentofirma.vo;

/**
 * Documento externo enviado al portafirmas.
 */
public class DocumentoOtroFirmaVO {
}
