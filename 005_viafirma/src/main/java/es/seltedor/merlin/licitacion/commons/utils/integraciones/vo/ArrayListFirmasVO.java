package es.seltedor.merlin.licitacion.commons.utils.integraciones.vo;

import java.util.ArrayList;

/**
 * Firmantes de una firma, con su validez global y el código del resultado de la verificación.
 */
public class ArrayListFirmasVO extends ArrayList<FirmaVO> {

    private boolean globalValidity = true;
    private String resultadoVerificacion;

    public void setGlobalValidity(boolean globalValidity) {
        this.globalValidity = globalValidity;
    }

    /**
     * Válida si no se ha marcado como no válida, tiene firmantes y todos son válidos.
     */
    public boolean isValid() {
        if (!globalValidity || isEmpty()) {
            return false;
        }
        for (FirmaVO firma : this) {
            if (!firma.isValido()) {
                return false;
            }
        }
        return true;
    }

    public String getResultadoVerificacion() {
        return resultadoVerificacion;
    }

    public void setResultadoVerificacion(String resultadoVerificacion) {
        this.resultadoVerificacion = resultadoVerificacion;
    }
}
