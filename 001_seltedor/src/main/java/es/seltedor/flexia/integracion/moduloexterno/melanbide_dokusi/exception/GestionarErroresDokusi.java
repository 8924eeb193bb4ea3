package es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception;

import com.lanbide.lan6.errores.bean.ErrorBean;
import com.lanbide.lan6.registro.error.RegistroErrores;

import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.ConfigurationParameter;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.ConstantesMeLanbide_Dokusi;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6ErrorBean;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Static helpers that copy an exception's data into an ErrorBean and record it through
 * RegistroErrores.registroError. Both public methods log any failure and rethrow it, so a failed
 * recording always reaches the caller.
 */
public class GestionarErroresDokusi {

    public static Logger _log = Logger.getLogger(GestionarErroresDokusi.class);
    
    /**
     * Fills every ErrorBean field, using an empty string or a "...a Null" text when a value is
     * missing. Returns the numeric reply of registroError, or 0 when the reply is null or empty.
     */
    public static int grabarError(ErrorLan6ExcepcionBean e, DocumentoGestor docGestor, String oidDocumento, String oidDocumentoAnterior, String claseMetodoError) throws Exception {
        
        ErrorBean errorBean = new ErrorBean();
        int respuestaGrabarErrorInt = 0;        
        
        try {

            // Parametros que vienen al metodo grabarError desde Lan6Excepcion
            /*
            e.getCodes().get(0)                     => IDERROR
            e.getMessages().get(0)                  => MENSAJEERROR
            e.getMensajeExcepcion()                 => MENSAJEEXCEPCION
            e.getCausaExcepcion()                   => CAUSA
            e.getTrazaExcepcion()                   => TRAZA
            e.getSistema()                          => SISTEMAORIGEN
            */
            
            // Parametros obtenidos a partir del documento recibido por parametro:
            /*
            docGestor.getCodProcedimiento()         => IDPROCEDIMIENTO
            docGestor.getNumeroExpediente()         => IDFLEXIA 01
            docGestor.getEjercicioAnotacion()       => IDFLEXIA 02
            docGestor.getNumeroRegistro()           => IDFLEXIA 03
            */ 

            // Parametros que vienen por parametro directamente 
            /*
            oidDocumento                            => IDCLAVE
            claseMetodoError                        => SITUACION
            */
            
            // Parametros que vamos a recibir por configuracion:
            /*
            log4j.appender.RollingFile.File         => ERRORLOG
            */
            
            
            // Validamos el Array de Mensajes Flexia
            if(e.getMessages()!=null && e.getMessages().size() > 0) {
                // A null first element becomes the text "null" through the + "" concatenation, not
                // an empty string.
                errorBean.setMensajeError(e.getMessages().get(0) + "");
            } else {
                // Sin mensaje Flexia ------------------------------------------------------------
                errorBean.setMensajeError("");
            }// Fin IF e.getMessages()!=null

            
            // Mensaje de Excepcion -----------------------------------------------------------------------------------------------------------
            errorBean.setMensajeExcepError(e.getMensajeExcepcion() != null
                    ? e.getMensajeExcepcion().replaceAll("'","")
                    : "MensajeExcepcion Recibido a Null");
            
            
            // Tag CAUSA -----------------------------------------------------------------------------------------------------------------------
            errorBean.setCausa(e.getCausaExcepcion() != null
                    ? e.getCausaExcepcion().replaceAll("'","")
                    : "CausaExcepcion Recibida a Null");
            
            
            // Tag TRAZA ------------------------------------------------------------------------------------------------------------------------
            // Tratamos el String TRAZA para que no contenga mas de 4000 caracteres
            String traza = e.getTrazaExcepcion() != null ? e.getTrazaExcepcion() : "TrazaExcepcion Recibida a Null";
            // The trace is cut before the apostrophes are removed, so the result never exceeds
            // 4000 characters and can be shorter. For example, a 5000-character trace with 10
            // apostrophes in its first 4000 characters ends up 3990 long.
            errorBean.setTraza(limitarString(traza, 4000).replaceAll("'",""));            
            
            
            // Codigo de Procedimiento ----------------------------------------------------------------------------------------------------------
            String idProcedimiento = "";
            // The procedure id is read from the MELANBIDE_DOKUSI properties under "ID_PROC_" plus
            // the code, so code ABC reads key ID_PROC_ABC. It stays empty when there is no
            // document or no code.
            if(docGestor!= null && docGestor.getCodProcedimiento() != null ){
                // Obtenemos idProcedimiento
                idProcedimiento = ConfigurationParameter.getParameter(ConstantesMeLanbide_Dokusi.PREFIJO_ID_PROC + docGestor.getCodProcedimiento(), ConstantesMeLanbide_Dokusi.FICHERO_PROPIEDADES);                
            }           
            errorBean.setIdProcedimiento(idProcedimiento);     
            
            
            // Evento - Dato no obligatorio -----------------------------------------------------------------------------------------------------
            String evento = "";
            // Evento is optional and is always sent empty.
            errorBean.setEvento(evento);            
            
            
            // Error ----------------------------------------------------------------------------------------------------------------------------
            // IDError - (Codigo de Error)
            if(e.getCodes()!=null && e.getCodes().size() > 0) {
                // Same rule as the message: only the first code is used, and a null element
                // becomes "null".
                errorBean.setIdError(e.getCodes().get(0) + "");
            } else {
                errorBean.setIdError("");
            }// Fin IF e.getCodes()!=null          
                        
            
            // Identificador Expediente -------------------------------------------------------------------------------------------------------
            String identificadorExpediente = "";
            // IDFLEXIA is built as "<expediente> <ejercicio>/<registro>". Expediente EXP1 with
            // ejercicio 5 and registro 15 gives "EXP1 5/15". With no registro it gives "EXP1 "
            // with a trailing space, with no expediente it gives "5/15", and with no document it
            // gives "".
            if ( docGestor != null ) {
                if ( docGestor.getNumeroExpediente()!= null ) {
                    identificadorExpediente = docGestor.getNumeroExpediente();
                }
                // Concatenamos solo si el exp no esta vacio - Separador
                if ( ! identificadorExpediente.isEmpty() ) {
                    identificadorExpediente += " ";
                }

                // The registro part is added only when both numbers are positive. A zero or
                // negative value in either one drops the whole part.
                if ( ( docGestor.getEjercicioAnotacion()> 0 ) && ( docGestor.getNumeroRegistro() > 0) ) {
                    identificadorExpediente += docGestor.getEjercicioAnotacion() + "/" + docGestor.getNumeroRegistro();
                }
            }           
            errorBean.setIdFlexia(identificadorExpediente);                 
            
            
            // Identificador de Documento -----------------------------------------------------------------------------------------------------
            errorBean.setIdClave(oidDocumento);           
            
            
            // Sistema Origen ------------------------------------------------------------------------------------------------------------------
            errorBean.setSistemaOrigen(e.getSistema()!= null ? e.getSistema() : "Sistema Origen recibido a Null");           
            
            
            // Situacion -----------------------------------------------------------------------------------------------------------------------
            // Le indicamos el metodo en el que se ha producido el error
            errorBean.setSituacion(claseMetodoError);            
                        
            
            // ErrorLog ------------------------------------------------------------------------------------------------------------------------
            // Obtenemos el nombre del fichero de Log que se define Log4J.
            String ficheroLog = ConfigurationParameter.getParameter("log4j.appender.RollingFile.File", "log4j");
            errorBean.setErrorLog(ficheroLog);
            
            // Finalmente registramos el Error en BD utilizando el Metodo registroError()
            String respuestaGrabarError = RegistroErrores.registroError(errorBean);
            // A reply that is not numeric throws NumberFormatException. The catch below logs it
            // and rethrows it.
            respuestaGrabarErrorInt = (respuestaGrabarError!=null && !respuestaGrabarError.isEmpty()) ?  Integer.valueOf(respuestaGrabarError): 0;            
            // This is logged at error level on every call, successful or not.
            _log.error("respuestaGrabarError RegistroErrores.registroError() " + respuestaGrabarError);
            
            return respuestaGrabarErrorInt;
            
            
        } catch (Exception ex) {
            
            // The original exception is rethrown unchanged after logging.
            _log.error("GestionarErroresDokusi - Error al registrar en BD Errores presentados en Dokusi", ex);
            throw ex;
            
        }
    }
    
    /**
     * Returns "" for null or empty input. Otherwise returns the first limite characters, or the
     * whole string when it is shorter. limite must not be negative: a negative value throws once
     * the text is longer than it.
     */
    private static String limitarString(String trazaExcepcion, int limite) {
        String cadenaLimitada = "";
        
        if (trazaExcepcion == null || trazaExcepcion.isEmpty()) {
            return cadenaLimitada;
        }
        
        if (trazaExcepcion.length() > limite) {
            cadenaLimitada = trazaExcepcion.substring(0, limite);
        } else {
            cadenaLimitada = trazaExcepcion;
        }
        
        return cadenaLimitada;
    }

    /**
     * Wraps a caught exception into Lan6ErrorBean and then ErrorLan6ExcepcionBean, and records it
     * through grabarError. exception must not be null: a null one fails at getMessage(), and that
     * failure is logged and rethrown.
     */
    public static int prepararExceptionGrabarError(Exception exception, String sistemaOrigen, String codigoErrorFlexia,
            String mensajeErrorFlexia, int tipologia, String nombreMetodo, DocumentoGestor docGestor, 
            String oidDocumento, String oidDocumentoAnterior) throws Exception {

        int resultado = 0;

        try {

            // Preparamos las variables necesarias para llamar al metodo grabarError
            // Mensaje de Error Java -----------------------------------------------------------------------------------STRING
            // Mensaje:
            String mensajeException = exception.getMessage() != null && !exception.getMessage().isEmpty()
                    ? exception.getMessage()
                    : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
            // A null or empty message is replaced by a fixed text, so the logged and stored
            // message is never blank.
            _log.info("Vamos a registrar el error en BD : " + mensajeException);
            
            
            // Causa:
            String causaExcepcion = exception.getCause() != null
                    ? (exception.getCause().getMessage() != null
                    ? exception.getCause().getMessage() + " - " + exception.getCause().toString()
                    : exception.getCause().toString())
                    : "";
            // The cause is stored as "message - toString()", e.g. "disk - java.io.IOException:
            // disk", or as toString() alone when the cause has no message, or as "" when there is
            // no cause. The full stack trace, including the cause chain, goes in the trace, which
            // grabarError later cuts to 4000 characters.
            String trazaError = ExceptionUtils.getStackTrace(exception);

            // Creamos un objeto 'Lan6ErrorBean' para construir el ErrorLan6ExcepcionBean------------------------------OBJETO
            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeException, trazaError, sistemaOrigen,
                    codigoErrorFlexia, mensajeErrorFlexia, tipologia);

            // Preparamos el objeto necesario para que pueda ser recibido por el metodo de guardado del error------------OBJETO
            // Obtenemos el objeto ErrorLan6ExcepcionBean llamando al constructor de ErrorLan6ExcepcionBean y 
            // enviando los datos rellenados y el objeto Exception que captura el Catch.
            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, exception);

            resultado = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor,
                    oidDocumento, oidDocumentoAnterior, nombreMetodo);
            _log.error("Error Registrado en BD correctamente. " + resultado);
            
            return resultado;            

        } catch (Exception e) {
            // Both the exception being recorded and the recording failure are logged, so neither
            // is lost when the failure is rethrown.
            _log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : ", exception);
            _log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error Presentado : ", e);
            throw e;
        }
    }
    
}
