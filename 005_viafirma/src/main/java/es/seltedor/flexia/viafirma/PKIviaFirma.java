/*
 * Implements PlataformaPKI on top of the Viafirma client, covering server-side signing and reading
 * back the signers of a signature. Each operation gets its client through inicializarViaFirma,
 * which first runs ConfigureUtil.init() and then takes the factory instance, so configuration is
 * loaded on first use rather than in init(). The signing methods pass data, a file name, and the
 * certificate alias and password from ConfigureUtil to signByServerWithTypeFileAndFormatSign, and
 * return the string the client gives back. The verification methods call getSignInfo and flatten
 * the result, including nested co-signers, into an ArrayListFirmasVO. They record the outcome in
 * resultadoVerificacion: "001" when not valid, "003" when an exception occurs, "004" when the
 * signature is null.
 */
package es.seltedor.flexia.viafirma;

import es.seltedor.common.util.security.CipherOperations;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.PlataformaPKI;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.DocumentoVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;
import es.seltedor.merlin.licitacion.exceptions.SleException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.viafirma.cliente.ViafirmaClient;
import org.viafirma.cliente.ViafirmaClientFactory;
import org.viafirma.cliente.firma.TypeFile;
import org.viafirma.cliente.firma.TypeFormatSign;
import org.viafirma.cliente.vo.FirmaInfoViafirma;

public class PKIviaFirma implements PlataformaPKI {

    Logger log = Logger.getLogger(PKIviaFirma.class);
    
    protected static final String VERIFICAR_CERTIFICADO = "VALIDACION CERTIFICADO";
    protected static final String ERR_NO_HAY_CERTIFICADO = "NO SE PUDO OBTENER EL CERTIFICADO";
    protected static final String ERR_SW = "EL SERVICIO WEB RETORNO UN CODIGO DE ERROR";
    protected static final String ERR_SW_NO_HAY_RESPUESTA = "EL SERVICIO WEB NO DEVOLVIO DATOS";
    protected static final String ERR_NO_HAY_DATOS_CERT = "NO SE OBTUVIERON LOS DATOS DEL CERTIFICADO";
    protected static final String ERR_DESC = "ERROR DESCONOCIDO";
    protected static final String ERR_CON_SW = "ERROR AL LLAMAR AL SERVICIO WEB DE VIA FIRMA";
    protected static final String ERR_COD_BASE64 = "ERROR AL CODIFICAR A BASE64";
    protected static final String ERR_URL = "URL DEL SERVICIO WEB MAL FORMATEADA";
    protected static final String ERR_IO = "ERROR EN ACCESO I/O";
    protected static final String ERR_JDOM = "ERROR AL PARSEAR EL XML DE RESPUESTA";
    protected static final String ERR_NO_HAY_DATOS_FIRMA = "NO SE OBTUVIERON LOS DATOS DE LOS FIRMANTES";
    
    /**
     * Returned unchanged by getMetaInfo.
     */
    private static String INFO = "PKI ViaFirma ($Revision$)";
    private String clientId = null;
    private boolean initOk = false;

    /**
     * Only logs; clientId is not stored, and the Viafirma configuration is loaded lazily by each
     * operation through inicializarViaFirma.
     */
    @Override
    public void init(String clientId) {
        if(log.isDebugEnabled()) log.debug("Iniciamos la PKI");
    }

    /**
     * Signs the string's own bytes, encoded with the platform default charset, as an XAdES-EPES
     * enveloped signature. Any failure, including an IllegalStateException from ConfigureUtil, is
     * logged and rethrown as a checked Exception with the same message.
     */
    public String firmaServidor(String xmlDeposito) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("firmaServidor() : BEGIN");
        }
        try {
            if (log.isDebugEnabled()) {
                log.debug("Iniciando firma en servidor");
            }
            ViafirmaClient viafirmaClient = inicializarViaFirma();
            if (log.isDebugEnabled()) {
                log.debug("Viafirma inicializado correctamente");
            }

            // Recuperamos los datos a firmar, a partir del String xmlDeposito
            byte[] datosAFirmar = xmlDeposito.getBytes();
            
            if (log.isDebugEnabled()) {
                log.debug("Invocando a viaFirma...");
            }
            
            if(log.isDebugEnabled()){
                log.debug("Certificado : " + ConfigureUtil.getCertAlias());
            }
            
            if(log.isDebugEnabled()){
                log.debug("Pass : ********");
            }
            
            if(log.isDebugEnabled()){
                log.debug("URL : " + ConfigureUtil.getViafirmaServer());
            }
            
            if(log.isDebugEnabled() && datosAFirmar != null){
                log.debug("PKIvia.firmaServidor()  - Datos con longitud : " + datosAFirmar.length);
            }

            // The string the client returns is passed back unchanged; this overload sends
            // TypeFile.txt, while the byte[] overload sends TypeFile.TXT.
            String idFirma = viafirmaClient.signByServerWithTypeFileAndFormatSign(
                    "test.txt",        // Nombre del fichero
                    datosAFirmar,          // Datos a firmar
                    ConfigureUtil.getCertAlias(),  // Alias del certificado con el que se firma
                    ConfigureUtil.getCertPass(),  // Password del certificado
                    TypeFile.txt, 
                    TypeFormatSign.XADES_EPES_ENVELOPED);
            if (log.isDebugEnabled()) {
                log.debug("idFirma = " + idFirma);
            }
            if (log.isDebugEnabled()) {
                log.debug("firmaServidor() : END");
            }
            return idFirma;
        } catch (Exception e) {
            log.error(ERR_URL + " : " + e.getMessage());
            throw new Exception(e.getMessage(), e);
        }
    }

    /**
     * Unlike the String overload, this signs the bytes of the hash string returned by
     * CipherOperations.obtenerHash rather than the document itself. The initial "" is never
     * returned on failure, because every exception is rethrown with the ERR_URL prefix added to
     * its message.
     */
    @Override
    public String firmaServidor(byte[] documento) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("firmaServidor() : BEGIN");
        }
        
        String idFirma ="";
        try {
            if (log.isDebugEnabled()) {
                log.debug("Iniciando firma en servidor");
            }
            ViafirmaClient viafirmaClient = inicializarViaFirma();
            if (log.isDebugEnabled()) {
                log.debug("Viafirma inicializado correctamente");
            }
            // Generamos el hash de los datos a firmar
            byte[] datosAFirmar = CipherOperations.obtenerHash(documento).getBytes();
            
            if (log.isDebugEnabled()) {
                log.debug("Invocando a viaFirma...");
            }
            
            if(log.isDebugEnabled()){
                log.debug("Certificado : " + ConfigureUtil.getCertAlias());
            }
            
            if(log.isDebugEnabled()){
                log.debug("Pass : ********");
            }
            
            if(log.isDebugEnabled()){
                log.debug("URL : " + ConfigureUtil.getViafirmaServer());
            }
            
            if(log.isDebugEnabled() && datosAFirmar != null){
                log.debug("firmaServidor()  - Datos con longitud : " + datosAFirmar.length);
            }
            
            // Realizamos la firma
            idFirma = viafirmaClient.signByServerWithTypeFileAndFormatSign(
                    "prueba.txt",                               // Nombre del fichero
                    datosAFirmar,  // Datos a firmar
                    ConfigureUtil.getCertAlias(),                        // Alias del certificado con el que se firma
                    ConfigureUtil.getCertPass(),                          // Password del certificado
                    TypeFile.TXT, 
                    TypeFormatSign.XADES_EPES_ENVELOPED);

        } catch (Exception e) {
            log.error(ERR_URL + " : " + e.getMessage());
            throw new Exception(ERR_URL + " : " + e.getMessage(),e);
        }
        if(log.isDebugEnabled()){
            log.debug("Firmado = " + idFirma);
        }
          
        if (log.isDebugEnabled()) {
            log.debug("firmaServidor() : END");
        }
        return idFirma;
    }

    /**
     * Passes a null document, so verificarFirma takes the verificarFirmaInfo path.
     */
    @Override
    public ArrayListFirmasVO obtenerInformacionFirma(String firma) throws SleException {
        if(log.isDebugEnabled()) log.debug("obtenerInformacionFirma()");
        return verificarFirma(firma, null);
    }

    @Override
    public FirmaVO obtenerSelladoTiempo(String firma) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String realizarCustodiaDocumentos(byte[] documento, String cookie, String extension) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ArrayListFirmasVO registrarFirma(String firma, String cookie) throws SleException {
        if(log.isDebugEnabled()) log.debug("registrarFirma()");
        // The cookie is not used; this is the same as obtenerInformacionFirma(firma).
        return obtenerInformacionFirma(firma);
    }

    /**
     * The cookie is ignored and the result comes from verificarFirmaVia. Unlike
     * verificarFirmaInfo, that path answers a null firma with code "004" and also turns
     * configuration failures into code "003" instead of throwing.
     */
    @Override
    public ArrayListFirmasVO registrarFirma(String firma, String cookie, byte[] firmando) throws SleException {
        if (log.isDebugEnabled()) {
            log.debug("registrarFirma() : BEGIN");
        }
        ArrayListFirmasVO aFirmas = verificarFirmaVia(firma, firmando, true);
        if (log.isDebugEnabled()) {
            log.debug("registrarFirma() : END");
        }
        return aFirmas;
    }

    
    @Override
    public ArrayListFirmasVO registrarFirma(String firma, String cookie, DocumentoVO doc) throws SleException {
        if(log.isDebugEnabled()) log.debug("registrarFirma()");
        // A null doc throws NullPointerException here, before any Viafirma call.
        return registrarFirma(firma, cookie, doc.getDocumento());
    }

    /**
     * Chooses the path by the document: a non-null array goes to verificarFirmaVia and null goes
     * to verificarFirmaInfo. The two paths differ only in how they handle a null signature and
     * setup failures.
     */
    @Override
    public ArrayListFirmasVO verificarFirma(String sFirmas, byte[] documento) throws SleException {
        if (log.isDebugEnabled()) {
            log.debug("verificarFirma() : BEGIN");
        }
        if (documento != null) {
            if (log.isDebugEnabled()) {
                log.debug("verificarFirma() : BEGIN");
            }
            return verificarFirmaVia(sFirmas, documento, false);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("verificarFirma() : BEGIN");
            }
            return verificarFirmaInfo(sFirmas);
        }
    }

    @Override
    public ArrayListFirmasVO verificarFirma(String firma, byte[] documento, byte[] timestamp, byte[] ocsp, String encoding) throws SleException {
        if(log.isDebugEnabled()) log.debug("verificarFirma()");
        return null;
    }

    /**
     * Never throws in practice. The outer catch turns failures from inicializarViaFirma into
     * globalValidity false with code "003". The inner catch does the same for getSignInfo or for
     * building the list, for example when the signature info lacks a timestamp.
     */
    private ArrayListFirmasVO verificarFirmaVia(String sFirmas, byte[] documento, boolean bVerificarFirma) throws SleException {
        if (log.isDebugEnabled()) {
            log.debug("verificarFirmaVia() : BEGIN");
        }
        ArrayListFirmasVO firmasVO = new ArrayListFirmasVO();
        try {          
            
            ViafirmaClient viafirmaClient = inicializarViaFirma();

            try {
                // Checked before contacting the service: a null signature returns an empty invalid
                // list with code "004".
                if (sFirmas == null) {
                    firmasVO.setGlobalValidity(false);
                    firmasVO.setResultadoVerificacion("004");
                    log.error(ERR_URL + " : " + "La firma es nula");
                    return firmasVO;
                }
                FirmaInfoViafirma info = viafirmaClient.getSignInfo(sFirmas);
                // When the client returns null, the empty list created above is returned and this
                // method sets no result code.
                if (info != null) {
                    firmasVO =  obtenerInformacionCertificado(info);
                    if(! firmasVO.isValid()){
                        // A list that does not report isValid() gets code "001"; otherwise no code
                        // is set here.
                        firmasVO.setResultadoVerificacion("001");
                    }
                }
            } catch (Exception e) {
                log.error(ERR_URL + " : " + e.getMessage());
                firmasVO.setGlobalValidity(false);
                firmasVO.setResultadoVerificacion("003");
            }
            if (log.isDebugEnabled()) {
                log.debug("verificarFirmaVia() : END");
            }
            return firmasVO;
        } catch (Exception e) {
            log.error(ERR_URL + " : " + e.getMessage());
            firmasVO.setGlobalValidity(false);
            firmasVO.setResultadoVerificacion("003");
            return firmasVO;
        }
    }

    /**
     * inicializarViaFirma runs outside the try, so a configuration failure propagates as
     * IllegalStateException instead of becoming code "003". A null sFirmas is sent to the client
     * as it is, and any exception from that call or from obtenerInformacionCertificado, including
     * a null info, ends as code "003".
     */
    private ArrayListFirmasVO verificarFirmaInfo(String sFirmas) throws SleException {
        if (log.isDebugEnabled()) {
            log.debug("verificarFirmaInfo() : BEGIN");
        }
        
        ArrayListFirmasVO firmasVO = new ArrayListFirmasVO();
        ViafirmaClient viafirmaClient = inicializarViaFirma();
        try {
            FirmaInfoViafirma info = viafirmaClient.getSignInfo(sFirmas);
            firmasVO =  obtenerInformacionCertificado(info); 
            if(! firmasVO.isValid()){
                firmasVO.setResultadoVerificacion("001");
            }
            if (log.isDebugEnabled()) {
                log.debug("verificarFirmaInfo() : END");
            }
            return firmasVO;
        } catch (Exception e) {
            log.error(ERR_URL + " : " + e.getMessage());
            firmasVO.setGlobalValidity(false);
            firmasVO.setResultadoVerificacion("003");
            return firmasVO;
        }
    }

    /**
     * Builds one FirmaVO for this signer and recurses into getOtherSigners. Each co-signer's list
     * is added before this signer's entry, so the principal comes last. Example: principal A with
     * co-signers B and C, where C has co-signer D, gives [B, D, C, A].
     */
    private  ArrayListFirmasVO obtenerInformacionCertificado(FirmaInfoViafirma viaFirma){
        if (log.isDebugEnabled()) {
            log.debug("obtenerInformacionCertificado() : BEGIN");
        }
        ArrayListFirmasVO firmasRes = new ArrayListFirmasVO();        
        FirmaVO firmaRes = new FirmaVO();
        
        // Datos del firmante principal
        firmaRes.setNif(viaFirma.getNumberUserId());
        firmaRes.setNombrePersona(viaFirma.getFirstName() + " " + viaFirma.getLastName());
        firmaRes.setNombre(viaFirma.getFirstName());
        firmaRes.setApellido1(viaFirma.getLastName());
        firmaRes.setEmail(viaFirma.getEmail());
        // The timestamp string is stored as its bytes; a null timestamp throws
        // NullPointerException, which both callers catch and report as code "003".
        firmaRes.setTimestamp(viaFirma.getSignTimeStamp().getBytes());
        firmaRes.setValido(true);
        firmaRes.setAsuntoCertificado(viaFirma.getCaName());
       
        if(viaFirma.getOids() != null){
            // The OID string's bytes are stored in the OCSP field, and only when the info has
            // OIDs.
            firmaRes.setOcsp(viaFirma.getOids().getBytes());
        }
        if(viaFirma.getOtherSigners() != null && viaFirma.getOtherSigners().size() > 0){
           ArrayListFirmasVO firmasInt = new ArrayListFirmasVO();
            for(FirmaInfoViafirma inf : viaFirma.getOtherSigners()){
                firmasInt.addAll(obtenerInformacionCertificado(inf));
            }
            if(firmasInt.size() >0){
                firmasRes.addAll(firmasInt);
            }
        }
        // The validity reported by the signature info replaces the provisional true set above, and
        // it is the value callers see.
        firmaRes.setValido(viaFirma.getValid());
        firmasRes.add(firmaRes);
        
        if (log.isDebugEnabled()) {
            log.debug("obtenerInformacionCertificado() : BEGIN");
        }
        return firmasRes;
    }

    
    /**
     * Runs at the start of every signing and verification call. After the factory is initialised,
     * ConfigureUtil.init() returns at once. A bad configuration surfaces here as
     * IllegalStateException.
     */
    private  ViafirmaClient inicializarViaFirma() {
        
        if(log.isDebugEnabled()) log.debug("inicializarViaFirma() : BEGIN");
        // Si necesitamos configurar algo, lo llamamos
        ConfigureUtil.init();
        if(log.isDebugEnabled()) log.debug("PKIvia.inicializarViaFirma()  - Obteniendo instancia viaFirma ");
        ViafirmaClient viafirmaClient = ViafirmaClientFactory.getInstance();

        if(log.isDebugEnabled()) log.debug("inicializarViaFirma() : END");
        return viafirmaClient;
    }

    @Override
    public String obtenerCertificadoServidor() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public FirmaVO obtenerInformacionCertificado(byte[] certificado) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getMetaInfo() {
        return INFO;
    }

    @Override
    public boolean supports(CapacidadesPlataformaPKI cppki) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

     /**
      * Delegates to firmaServidor(byte[]), so the hash of the document is signed; the name and
      * MIME type are not used. Any failure is logged and wrapped in SleException.
      */
     public String firmaServidorDocumentoNoCustodiado(String nombreDocumento, String tipoMIME, byte[] documento) throws SleException {
         try {
             return firmaServidor(documento);
        } catch (Exception e) {
            log.error(new StringBuilder("firmaServidorDocumentoNoCustodiado () - Error realizando la firma de servidor para Afirma").append(
                            e.getMessage()),e);
            throw new SleException("Error realizando la firma de servidor documento no custodiado.",e);
        }
    }
    
    public String firmaServidorDocumentoCustodiado(String identificadorDocumentoCustodiado) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Makes no Viafirma call and only returns the FirmaVO stored under the request attribute
     * "firmaVO". It returns null when the attribute is absent and throws ClassCastException when
     * the attribute holds another type.
     */
    public FirmaVO verificarCertificado(HttpServletRequest request) throws SleException {
        
        log.info("Entrando en metodo verificarCertificado de la request");
       
        //Recuperamos el objeto FirmaVO del request
        log.info("Obteniendo el certificado de la request");
        FirmaVO firmaRVO = (FirmaVO) request.getAttribute("firmaVO");
        
        return firmaRVO;
    }
    
    public boolean verificarCertificado(byte[] bCertificado) throws SleException {
        
        return false;
        
    }
}
