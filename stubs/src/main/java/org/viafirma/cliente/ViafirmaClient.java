// Sustituto de org.viafirma.cliente.ViafirmaClient del cliente de viafirma: firma en el propio proceso
// con la clave del alias pedido del almacén PKCS12 viafirma/firmante.p12 y guarda cada firma, con su
// id, en la carpeta del parámetro viafirma.firmas.dir (por defecto viafirma-firmas en java.io.tmpdir).
package org.viafirma.cliente;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.viafirma.cliente.firma.TypeFile;
import org.viafirma.cliente.firma.TypeFormatSign;
import org.viafirma.cliente.vo.FirmaInfoViafirma;

public class ViafirmaClient {

    private static final Logger log = Logger.getLogger(ViafirmaClient.class);
    private static final String ALGORITMO = "SHA256withRSA";
    private static final String ALMACEN = "/viafirma/firmante.p12";

    private final File carpeta = new File(System.getProperty("viafirma.firmas.dir",
            new File(System.getProperty("java.io.tmpdir"), "viafirma-firmas").getPath()));

    // El nombre, el tipo de fichero y el formato no cambian la firma: SHA256withRSA de los datos
    public String signByServerWithTypeFileAndFormatSign(String nombreFichero, byte[] datos, String alias,
            String password, TypeFile tipoFichero, TypeFormatSign formatoFirma) throws GeneralSecurityException, IOException {
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (InputStream in = ViafirmaClient.class.getResourceAsStream(ALMACEN)) {
            almacen.load(in, password.toCharArray());
        }
        Signature firma = Signature.getInstance(ALGORITMO);
        firma.initSign((PrivateKey) almacen.getKey(alias, password.toCharArray()));
        firma.update(datos);

        Properties guardada = new Properties();
        guardada.setProperty("datos", Base64.getEncoder().encodeToString(datos));
        guardada.setProperty("firma", Base64.getEncoder().encodeToString(firma.sign()));
        guardada.setProperty("certificado", Base64.getEncoder().encodeToString(almacen.getCertificate(alias).getEncoded()));
        guardada.setProperty("fecha", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        String idFirma = UUID.randomUUID().toString();
        carpeta.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(carpeta, idFirma + ".properties"))) {
            guardada.store(out, nombreFichero);
        }
        log.info("Firma de " + nombreFichero + " guardada con id " + idFirma);
        return idFirma;
    }

    public FirmaInfoViafirma getSignInfo(String idFirma) throws GeneralSecurityException, IOException, InvalidNameException {
        File fichero = new File(carpeta, idFirma + ".properties");
        if (!fichero.isFile()) {
            throw new IOException("Firma desconocida: " + idFirma);
        }
        Properties guardada = new Properties();
        try (InputStream in = new FileInputStream(fichero)) {
            guardada.load(in);
        }
        X509Certificate certificado = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(guardada.getProperty("certificado"))));
        Signature firma = Signature.getInstance(ALGORITMO);
        firma.initVerify(certificado);
        firma.update(Base64.getDecoder().decode(guardada.getProperty("datos")));

        // Datos del firmante, del asunto del certificado
        Map<String, String> nombres = new HashMap<String, String>();
        nombres.put("2.5.4.42", "GIVENNAME");
        nombres.put("2.5.4.4", "SURNAME");
        nombres.put("2.5.4.5", "SERIALNUMBER");
        nombres.put("1.2.840.113549.1.9.1", "EMAILADDRESS");
        Map<String, String> asunto = new HashMap<String, String>();
        for (Rdn rdn : new LdapName(certificado.getSubjectX500Principal().getName(X500Principal.RFC2253, nombres)).getRdns()) {
            asunto.put(rdn.getType(), rdn.getValue().toString());
        }
        FirmaInfoViafirma info = new FirmaInfoViafirma();
        info.setFirstName(asunto.get("GIVENNAME"));
        info.setLastName(asunto.get("SURNAME"));
        info.setNumberUserId(asunto.get("SERIALNUMBER"));
        info.setEmail(asunto.get("EMAILADDRESS"));
        info.setCaName(certificado.getIssuerX500Principal().getName());
        info.setSignTimeStamp(guardada.getProperty("fecha"));
        info.setValid(firma.verify(Base64.getDecoder().decode(guardada.getProperty("firma"))));
        return info;
    }
}
