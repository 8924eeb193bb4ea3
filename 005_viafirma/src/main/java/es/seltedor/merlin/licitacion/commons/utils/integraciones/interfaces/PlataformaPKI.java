/*
 * Contract of an electronic signature platform. It covers initialisation with a client id,
 * server-side signing that returns a signature id, and reading the signature's details back
 * through `obtenerInformacionFirma`. It also covers time stamps, document custody, registering and
 * verifying signatures, and the server and certificate details. `supports` lets a caller ask for a
 * `CapacidadesPlataformaPKI` value before using an optional feature.
 */
package es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces;

import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.DocumentoVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;
import es.seltedor.merlin.licitacion.exceptions.SleException;

/**
 * Plataforma de firma electrónica: firma en servidor, verificación de firmas y certificados.
 */
public interface PlataformaPKI {

    /**
     * Capacidades que una plataforma puede declarar con supports().
     */
    enum CapacidadesPlataformaPKI {
    }

    /**
     * Receives the client id the platform works with.
     */
    void init(String clientId);

    /**
     * Signs the given bytes on the server and returns the signature id, which
     * `EjemploFirmaServidor` then passes to `obtenerInformacionFirma`.
     */
    String firmaServidor(byte[] documento) throws Exception;

    ArrayListFirmasVO obtenerInformacionFirma(String firma) throws SleException;

    FirmaVO obtenerSelladoTiempo(String firma) throws SleException;

    String realizarCustodiaDocumentos(byte[] documento, String cookie, String extension) throws SleException;

    ArrayListFirmasVO registrarFirma(String firma, String cookie) throws SleException;

    /**
     * This overload takes the signed bytes as an array, and the next takes them as a
     * `DocumentoVO`.
     */
    ArrayListFirmasVO registrarFirma(String firma, String cookie, byte[] firmando) throws SleException;

    ArrayListFirmasVO registrarFirma(String firma, String cookie, DocumentoVO doc) throws SleException;

    ArrayListFirmasVO verificarFirma(String sFirmas, byte[] documento) throws SleException;

    /**
     * This verification also receives the time stamp, the OCSP response and the encoding.
     */
    ArrayListFirmasVO verificarFirma(String firma, byte[] documento, byte[] timestamp, byte[] ocsp, String encoding) throws SleException;

    String obtenerCertificadoServidor() throws Exception;

    FirmaVO obtenerInformacionCertificado(byte[] certificado) throws Exception;

    String getMetaInfo();

    /**
     * Tells whether the platform offers the given capability.
     */
    boolean supports(CapacidadesPlataformaPKI cppki);
}
