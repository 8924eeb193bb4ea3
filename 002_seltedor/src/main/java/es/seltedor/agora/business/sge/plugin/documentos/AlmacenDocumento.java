/*
 * Declares the operations that a Flexia document storage plugin offers, grouped by kind of
 * document: tramitación, external, presented, sent to portafirmas, expediente and step
 * supplementary fields, registry, notification, CSV file and duplicates. Most operations receive a
 * Documento that identifies the document and, on saves, carries its content. Failures are reported
 * through AlmacenDocumentoTramitacionException, which carries the number the error was recorded
 * under.
 */
package es.seltedor.agora.business.sge.plugin.documentos;

import es.seltedor.agora.business.portafirmas.documentofirma.vo.DocumentoOtroFirmaVO;
import es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoFirma;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;

import java.sql.Connection;

/**
 * Plugin de almacenamiento de los documentos de Flexia.
 */
public interface AlmacenDocumento {

    boolean setDocumento(Documento doc) throws AlmacenDocumentoTramitacionException;

    /**
     * Returns the raw content. The Documento-returning readers below return the document with its
     * content inside it instead.
     */
    byte[] getDocumento(Documento doc) throws AlmacenDocumentoTramitacionException;

    /**
     * Same read, but on a connection the caller supplies and keeps ownership of.
     */
    byte[] getDocumento(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException;

    boolean eliminarDocumento(Documento doc) throws AlmacenDocumentoTramitacionException;

    /**
     * Removes every document of the step occurrence identified by doc, not just one.
     */
    boolean eliminarTodosDocumentosTramite(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException;

    boolean setFirmaDocumento(Documento doc) throws AlmacenDocumentoTramitacionException;

    /**
     * Lets the caller ask whether this plugin hands documents to a document manager.
     */
    boolean isPluginGestor();

    String getNombreServicio();

    boolean setDocumentoExterno(Documento doc) throws AlmacenDocumentoTramitacionException;

    Documento getDocumentoExterno(Documento doc) throws AlmacenDocumentoTramitacionException;

    boolean eliminarDocumentoExterno(Documento doc) throws AlmacenDocumentoTramitacionException;

    boolean setDocumentoPresentado(Documento doc) throws AlmacenDocumentoTramitacionException;

    Documento getDocumentoPresentado(Documento doc) throws AlmacenDocumentoTramitacionException;

    boolean eliminarDocumentoPresentado(Documento doc) throws AlmacenDocumentoTramitacionException;

    DocumentoOtroFirmaVO getDocumentoExternoPortafirmas(DocumentoOtroFirmaVO doc) throws AlmacenDocumentoTramitacionException;

    boolean setFirmaDocumentoExternoPortafirmas(DocumentoOtroFirmaVO doc) throws AlmacenDocumentoTramitacionException;

    /**
     * Methods that take a Connection run on the caller's connection. The plain versions have no
     * such parameter.
     */
    boolean setDocumentoDatoSuplementarioExpediente(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException;

    Documento getDocumentoDatosSuplementarios(Documento doc) throws AlmacenDocumentoTramitacionException;

    boolean eliminarDocumentoDatosSuplementarios(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException;

    boolean setDocumentoDatoSuplementarioTramite(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException;

    Documento getDocumentoDatosSuplementariosTramite(Documento doc) throws AlmacenDocumentoTramitacionException;

    boolean eliminarDocumentoDatosSuplementariosTramite(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException;

    /**
     * origen is passed through as given; the example passes null.
     */
    Documento getDocumentoRegistroConsulta(Documento doc, String origen) throws AlmacenDocumentoTramitacionException;

    boolean eliminarDocumentoRegistro(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException;

    /**
     * Unlike the other operations, this one declares plain Exception. Its flags say whether the
     * registry document was scanned and whether its digitization finished.
     */
    void establecerCodProcedimientoDocRegistro(DocumentoGestor docGestor, Boolean esDocScanadeo, Boolean esDigiFinalizada, Connection con) throws Exception;

    boolean setFirmaDocumentoExpediente(Documento doc) throws AlmacenDocumentoTramitacionException;

    Documento getDocumentoExternoNotificacion(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException;

    boolean setDocumentoExternoNotificacion(Documento doc) throws AlmacenDocumentoTramitacionException;

    boolean eliminarDocumentoExternoNotificacion(Documento doc) throws AlmacenDocumentoTramitacionException;

    boolean setFirmaDocumentoExternoNotificacion(Documento doc) throws AlmacenDocumentoTramitacionException;

    String getFirmaDocumentoExternoNotificacion(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException;

    boolean setDocumentoExternoFicheroCSV(Documento doc) throws AlmacenDocumentoTramitacionException;

    /**
     * doc identifies the tramitación document through its expediente, step, occurrence and
     * codDocumento. params may be null, as the example passes.
     */
    void setDocumentoDuplicado(DocumentoFirma doc, String[] params) throws AlmacenDocumentoTramitacionException;

    /**
     * Returns a String, unlike the boolean results of the other save operations.
     */
    String setDocumentoDuplicadoEnDokusi(Documento doc) throws AlmacenDocumentoTramitacionException;

    void eliminarDocumentoDuplicado(DocumentoFirma doc, String[] params) throws AlmacenDocumentoTramitacionException;
}
