package es.seltedor.agora.business.sge.plugin.documentos.exception;

/**
 * Error técnico de un gestor documental.
 */
public class TechnicalDocumentoException extends Exception {
}
