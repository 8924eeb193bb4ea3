// Sustituto de org.viafirma.cliente.firma.TypeFile del cliente de viafirma: tipos de fichero a firmar.
package org.viafirma.cliente.firma;

public enum TypeFile {
    txt, TXT
}
