/*
 * Declares what a document manager offers a storage plugin: storing a document, which returns a
 * String, plus reading its content, deleting, modifying, checking existence and recording the
 * expedientes of a relation.
 */
package es.seltedor.agora.business.sge.plugin.documentos;

import es.seltedor.agora.business.sge.plugin.documentos.exception.TechnicalDocumentoException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;

/**
 * Gestor documental al que un plugin de almacenamiento entrega los documentos.
 */
public interface GestorDocumental {

    String setDocumento(Documento dcmnt) throws TechnicalDocumentoException;

    byte[] getDocumento(Documento dcmnt) throws TechnicalDocumentoException;

    boolean eliminarDocumento(Documento dcmnt) throws TechnicalDocumentoException;

    boolean modificarDocumento(Documento dcmnt) throws TechnicalDocumentoException;

    /**
     * Unlike the other methods, this overload declares plain Exception. It takes the origin type
     * and the documentary type as strings.
     */
    boolean modificarDocumento(Documento dcmnt, String codTipoOrigen, String tipoDocumental) throws Exception;

    boolean setListaExpedientesRelacion(Documento dcmnt) throws TechnicalDocumentoException;

    boolean existeDocumento(Documento dcmnt) throws TechnicalDocumentoException;
}
