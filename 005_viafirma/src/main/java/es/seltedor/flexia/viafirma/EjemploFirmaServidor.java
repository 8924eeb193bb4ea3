package es.seltedor.flexia.viafirma;

import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Ejemplo: hace la parte del llamador. Firma en servidor el fichero indicado, imprime el id de la
 * firma y los firmantes que devuelve la información de esa firma.
 * Uso: EjemploFirmaServidor fichero
 * Las firmas quedan en la carpeta del parámetro viafirma.firmas.dir (por defecto en java.io.tmpdir).
 */
public class EjemploFirmaServidor {

    public static void main(String[] args) throws Exception {
        PKIviaFirma pki = new PKIviaFirma();
        String idFirma = pki.firmaServidor(Files.readAllBytes(Paths.get(args[0])));
        System.out.println("Id de firma: " + idFirma);
        ArrayListFirmasVO firmas = pki.obtenerInformacionFirma(idFirma);
        System.out.println("Firma válida: " + firmas.isValid());
        for (FirmaVO firma : firmas) {
            System.out.println("Firmante: " + firma.getNombrePersona() + ", NIF " + firma.getNif() + ", " + firma.getEmail()
                    + ", emisor " + firma.getAsuntoCertificado() + ", fecha " + new String(firma.getTimestamp())
                    + ", válida " + firma.isValido());
        }
    }
}
