// Sustituto de org.viafirma.cliente.vo.FirmaInfoViafirma del cliente de viafirma: datos de una firma
// y de su firmante.
package org.viafirma.cliente.vo;

import java.util.List;

public class FirmaInfoViafirma {

    private String firstName;
    private String lastName;
    private String numberUserId;
    private String email;
    private String caName;
    private String signTimeStamp;
    private boolean valid;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNumberUserId() {
        return numberUserId;
    }

    public void setNumberUserId(String numberUserId) {
        this.numberUserId = numberUserId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCaName() {
        return caName;
    }

    public void setCaName(String caName) {
        this.caName = caName;
    }

    public String getSignTimeStamp() {
        return signTimeStamp;
    }

    public void setSignTimeStamp(String signTimeStamp) {
        this.signTimeStamp = signTimeStamp;
    }

    public boolean getValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    // El sustituto firma con un único firmante y sin OIDs de política
    public String getOids() {
        return null;
    }

    public List<FirmaInfoViafirma> getOtherSigners() {
        return null;
    }
}
