/*
 * Turns an exception raised during document handling into an ErrorBean and passes it to
 * RegistroErrores.registroError, returning that call's answer as an int.
 * prepararExceptionGrabarError takes a raw Exception and derives its message, cause text and stack
 * trace. It wraps them in a Lan6ErrorBean and an ErrorLan6ExcepcionBean, then calls grabarError.
 * grabarError copies those fields into the ErrorBean, strips single quotes and adds the procedure
 * id and log file path from configuration. Both methods log any failure and rethrow it.
 */
package es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception;

import com.lanbide.lan6.errores.bean.ErrorBean;
import com.lanbide.lan6.registro.error.RegistroErrores;

import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.ConfigurationParameter;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6ErrorBean;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class GestionarErroresDokusi {
    public static Logger _log =  Logger.getLogger(GestionarErroresDokusi.class);
    
    /**
     * Each null field of the exception bean is replaced by a fixed placeholder text, so the
     * registry always receives a non-null message, cause, trace and origin system.
     */
    public static int grabarError(ErrorLan6ExcepcionBean e, DocumentoGestor docGestor
            , String oidDocumento, String oidDocumentoAnterior, String claseMetodoError) throws Exception {
        //Llamada al metodo RegistroErrores.registroError() de registrar error
        ErrorBean errorBean = new ErrorBean();
        int respuestaGrabarErrorInt = 0;
        try {
            // Only the first message is kept; with no messages the field becomes an empty string.
            // The error codes below follow the same rule.
            if(e.getMessages() != null && e.getMessages().size()>0){
                errorBean.setMensajeError(e.getMessages().get(0)+"");
            }else{
               errorBean.setMensajeError(""); 
            } 
            // Single quotes are removed from the message, the cause and, further down, the trace,
            // so none of the stored texts contain apostrophes.
            errorBean.setMensajeExcepError(e.getMensajeExcepcion() != null?e.getMensajeExcepcion().replaceAll("'", "") : "MensajeExcepcion Recibido a Null");
            errorBean.setCausa(e.getCausaExcepcion()!= null ? e.getCausaExcepcion().replaceAll("'", ""): "CausaExcepcion Recibida a Null");
            String traza = e.getTrazaExcepcion() != null ? e.getTrazaExcepcion(): "TrazaExcepcion Recibida a Null";
            // The trace is cut to 4000 characters before the quotes are removed, so the stored
            // value can end up shorter than 4000.
            errorBean.setTraza(limitarString(traza, 4000).replaceAll("'", ""));

            //Procedimiento
            String idProcedimiento = "";
            // The procedure id is read under the key "ID_PROC_" plus the procedure code in the
            // MELANBIDE_DOKUSI configuration. It stays empty when there is no DocumentoGestor or
            // no procedure code.
            if(docGestor != null && docGestor.getCodProcedimiento() !=null){
                idProcedimiento = ConfigurationParameter.getParameter("ID_PROC_" + docGestor.getCodProcedimiento(),"MELANBIDE_DOKUSI");
            }
            errorBean.setIdProcedimiento(idProcedimiento);

            //Pendiente de ver que se le pasa en modulos externos
            String evento = "";
            errorBean.setEvento(evento);

            //Error
            //ID_ERROR
            if(e.getCodes()!= null && e.getCodes().size()>0){
                errorBean.setIdError(e.getCodes().get(0)+"");
            }else{
               errorBean.setIdError(""); 
            }  

            //ID_FLEXIA
            String identificadorExpediente = "";
            // The id is the file number, then a space, then year/record when both are positive.
            // Example: file "EXP1", year 5, record 7 gives "EXP1 5/7". With no file number it
            // gives "5/7". With a zero record it gives "EXP1 " with a trailing space.
            if(docGestor != null){
               if(docGestor.getNumeroExpediente() != null){
                   identificadorExpediente = docGestor.getNumeroExpediente();
               }
               if(!identificadorExpediente.isEmpty()){
                    identificadorExpediente +=  " ";
               }
               if(docGestor.getEjercicioAnotacion() > 0 && docGestor.getNumeroRegistro() > 0){
                    identificadorExpediente += docGestor.getEjercicioAnotacion() + "/" + docGestor.getNumeroRegistro() ;
               }
            }
            errorBean.setIdFlexia(identificadorExpediente);

            //CLAVE
            errorBean.setIdClave(oidDocumento);
            errorBean.setSistemaOrigen(e.getSistema()!=null? e.getSistema() : "Sistema Origen recibido a Null");

            errorBean.setSituacion(claseMetodoError);

            // The error log field holds the path configured for the RollingFile appender in the
            // log4j settings.
            String ficheroLog = ConfigurationParameter.getParameter("log4j.appender.RollingFile.File", "log4j");
            errorBean.setErrorLog(ficheroLog);
            String respuestaGrabarError = RegistroErrores.registroError(errorBean);
            
            // A null or empty answer maps to 0. A non-numeric answer throws NumberFormatException,
            // which the catch below logs and rethrows.
            respuestaGrabarErrorInt = (respuestaGrabarError != null && !respuestaGrabarError.isEmpty()) ? Integer.valueOf(respuestaGrabarError).intValue():0;
            
            _log.error("respuestaGrabarError RegistroErrores.registroError() " + respuestaGrabarError );
            return respuestaGrabarErrorInt;
        }catch(Exception ex){
            _log.error("GestionarErroresDokusi - Error al registrar en BD Errores presentados en Dokusi" , ex);
            throw ex;
        }
    }
    
    /**
     * Returns an empty string for null or empty input, otherwise at most the first limite
     * characters.
     */
    private static String limitarString(String trazaExcepcion, int limite) {
        String cadenaLimitada = "";
        if(trazaExcepcion != null && !trazaExcepcion.isEmpty()){
            if(trazaExcepcion.length() > limite){
                cadenaLimitada =  trazaExcepcion.substring(0, limite);
            }else
                cadenaLimitada  = trazaExcepcion;
        }
        
        return cadenaLimitada;
        
    }
    
    public static int prepararExceptionGrabarError(Exception exception, String sistemaOrigen, String codigoErrorFlexia, String mensajeErrorFlexia, int tipologia, String nombreMetodo, DocumentoGestor docGestor, String oidDocumento, String oidDocumentoAnterior) throws Exception {
        int resultado = 0;
        
        try{
            // Falls back to a fixed text when the exception has no message or an empty one.
            String mensajeException = (exception.getMessage() != null && !exception.getMessage().isEmpty()) ? exception.getMessage() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
            _log.info("Vamos a registrar el error en BD : " + mensajeException);
            // The cause text is the cause's message, then " - ", then its toString(). Without a
            // message it is the toString() alone, and without a cause it is an empty string.
            String causaExcepcion = exception.getCause() != null? (exception.getCause().getMessage() != null ? exception.getCause().getMessage() + " - " +exception.getCause().toString():exception.getCause().toString()):"";
            // The full stack trace text comes from commons-lang ExceptionUtils.
            String trazaError = ExceptionUtils.getStackTrace (exception);
            
            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,mensajeException,trazaError,sistemaOrigen,codigoErrorFlexia, mensajeErrorFlexia, tipologia);
            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, exception);            
            resultado = GestionarErroresDokusi.grabarError(errorLan6Bean,docGestor,oidDocumento,oidDocumentoAnterior,nombreMetodo);
            _log.error("Error Registrado en BD correctamente. " + resultado);
            return resultado;
        } catch (Exception e) {
            // Logs both the exception being recorded and the one that stopped the recording, then
            // rethrows the latter.
            _log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : ", exception);
            _log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error Presentado : ", e);
            throw e;
        }
    }
    
}
