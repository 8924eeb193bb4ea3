// Sustituto del registro de errores de Lan6 (librería externa no servida por ningún registro):
// los campos de un error, en el orden en que se registran.
package com.lanbide.lan6.errores.bean;

import java.util.LinkedHashMap;
import java.util.Map;

public class ErrorBean {

    private final Map<String, String> campos = new LinkedHashMap<String, String>();

    public Map<String, String> getCampos() { return campos; }

    public void setIdError(String idError) { campos.put("IDERROR", idError); }
    public void setMensajeError(String mensajeError) { campos.put("MENSAJEERROR", mensajeError); }
    public void setMensajeExcepError(String mensajeExcepError) { campos.put("MENSAJEEXCEPCION", mensajeExcepError); }
    public void setCausa(String causa) { campos.put("CAUSA", causa); }
    public void setTraza(String traza) { campos.put("TRAZA", traza); }
    public void setIdProcedimiento(String idProcedimiento) { campos.put("IDPROCEDIMIENTO", idProcedimiento); }
    public void setEvento(String evento) { campos.put("EVENTO", evento); }
    public void setIdFlexia(String idFlexia) { campos.put("IDFLEXIA", idFlexia); }
    public void setIdClave(String idClave) { campos.put("IDCLAVE", idClave); }
    public void setSistemaOrigen(String sistemaOrigen) { campos.put("SISTEMAORIGEN", sistemaOrigen); }
    public void setSituacion(String situacion) { campos.put("SITUACION", situacion); }
    public void setErrorLog(String errorLog) { campos.put("ERRORLOG", errorLog); }
}
