// Sustituto de org.viafirma.cliente.firma.TypeFormatSign del cliente de viafirma: formatos de firma.
package org.viafirma.cliente.firma;

public enum TypeFormatSign {
    XADES_EPES_ENVELOPED
}
