package es.seltedor.agora.business.sge.plugin.documentos;
import es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.ErrorLan6ExcepcionBean;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.GestionarErroresDokusi;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.manager.MeLanbideDokusiManager;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.MeLanbideDokusiUtil;
import es.seltedor.util.conexion.AdaptadorSQLBD;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.servicios.Lan6DokusiServicios;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6ErrorBean;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6Excepcion;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * AlmacenDocumento backed by Dokusi, reached through the Lan6 adapters. Each document is tracked
 * in Flexia by data rows plus a relation row that holds its Dokusi OID.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {

   //Logger
   private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);
   
   /**
    * Deletes a tramitacion document from Dokusi and then from the Flexia tables. Relation
    * documents use type "DCRE" and expediente documents use "DT". Returns true only if the last
    * database step succeeded. Any failure is recorded through GestionarErroresDokusi where
    * possible and rethrown as AlmacenDocumentoTramitacionException.
    */
   public boolean eliminarDocumento(Documento doc) throws AlmacenDocumentoTramitacionException 
   {
       // Set only by the final database step of a branch. Every path that fails without throwing
       // returns false.
       boolean result = false;
       // The cast sits outside the try, so a Documento that is not a DocumentoGestor escapes as an
       // unchecked ClassCastException instead of an AlmacenDocumentoTramitacionException.
       DocumentoGestor docGestor = (DocumentoGestor) doc;
       
       // Starts as "" so that the logs and error records always have an OID value, even when the
       // failure happens before the lookup.
       String oidDoc = "";
       // Stays 0 unless grabarError returns a value. It is passed into every
       // AlmacenDocumentoTramitacionException.
       int idError = 0;
       
       try {
           AdaptadorSQLBD adapt = null;
           try{
              adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
           }
           catch (Exception ex){
               log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - eliminarDocumento", ex);
               // Without an adapter no lookup can run, so the failure goes straight to the general
               // handler.
               throw ex;
           }

           if (docGestor.isDocRelacion()) {
                // Se debe recuperar el ejercicio del numero de relacion
                if (docGestor.getEjercicio()==0 && docGestor.getNumeroRelacion() != null && !docGestor.getNumeroRelacion().isEmpty()){
                    // Only the first "/"-separated part is used. For "15/ABC/7" the ejercicio
                    // becomes 15. A non-numeric first part makes Integer.valueOf throw
                    // NumberFormatException, which the general handler reports.
                    String paramNumExp[] = docGestor.getNumeroRelacion().split("/");
                    String ejercicio = paramNumExp[0];
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }

                //Si el documento no se encuentra como borrado en la tabla de relacion no hacemos nada con el documento
                //Relacion "DCRE" o Expediente "DT"
                oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DCRE", adapt);
                if(oidDoc!= null && oidDoc != ""){
                    // Recuperacion del Codigo del Procedimiento para el Servicio Platea mediante el numero de expediente
                    // Para esto pasamos el numero de expediente
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);
                    // Aborts before anything is deleted, so Dokusi and the database stay in step.
                    if (idProc == null || idProc.equals("")){
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }
                    // Instanciamos el Servicio de Dokusi
                    log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios("+idProc+");");
                    // A new service is built for each call, bound to the Platea procedure code
                    // just resolved.
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    //Invocamos el Servicio de Borrado de OID en el Dokusi
                    try{
                        String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                        log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);
                    }
                    catch (Lan6Excepcion ex) {
                        log.info("Ha habido un error el eliminar el documento de tramitacion en una relacion de expedientes desde DOKUSI " + oidDoc + " relacion : " + docGestor.getNumeroRelacion(), ex);
                        try {
                            // Only the first message of the Lan6Excepcion is logged and stored. An
                            // empty list gives "" in the log and a fixed text in the record.
                            log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? (String) ex.getMessages().get(0).toString().toString() : ""));
                            // The cause is recorded as its message plus its toString when it has a
                            // message, otherwise as toString alone, and as "" when there is no
                            // cause.
                            String causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                            String mensajeExcepcion = ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                            String trazaError = ex.getTrazaExcepcion();
                            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLU_DOK_DELD_TRA_REL", "Error al eliminar un documento de tramitación en Dokusi, para una relación de expedientes. LLamada Metodo eliminarDocumento()", ex.gettipologia());
                            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumento()");
                            log.error("Error Registrado en BD correctamente. " + idError);
                        } catch (Exception ex1) {
                            log.info(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                            // If the error cannot be recorded, that failure is passed to the outer
                            // handlers in place of the Dokusi one.
                            throw ex1;
                        }
                        //Se da un fallo al no poder borrar el documento en Dokusi, por tanto
                        //No podemos dejar borrar el documento en flexia para que podamos volver a intentar su borrado.
                        throw new Exception("FLEX_PLU_DOK_GETD_TRA_REL");    //CODIGO QUE DISPONEMOS PARA UNA RELACION

                    }

                    //Si ha conseguido borrar el documento en el servidor de Dokusi entonces lo eliminamos de su tabla de BD y tambien de la tabla de relacion.
                    // Primero borramos el Documento de BD de las tablas de Datos
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DCRE", adapt);
                    // Dokusi deletion has already succeeded here. If the data rows cannot be
                    // removed, the relation row is kept so the OID still points at the document,
                    // and the method returns false rather than throwing.
                    if (result_borrarSoloBD) {
                        // The relation row is removed last, so it disappears only after both the
                        // Dokusi copy and the data rows are gone.
                        result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DCRE", adapt);
                    }else {
                        //Fallo en el borrado de BD, documentos borrados de dokusi pero no eliminados de la tabla de datos.
                        log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroRelacion());
                    }
                     

                }
                else{
                    log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo " +
                            " Esta en BD"); // Podria ser que el borrado llego hasta ese punto y no se pudo borrar de BD

                    //Se usa el mismo metodo para intentar borrarlo de las tablas de datos.
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DCRE", adapt);
                    if (result_borrarSoloBD == false){
                        log.info("No se ha podido Eliminar el documento tramitacion de una relacion de expedientes de BD " + docGestor.getNumeroRelacion());
                    }
                    else{
                        result = result_borrarSoloBD;
                    }


                }
           }
           else {
                // Se debe recuperar el ejercicio del numero de expediente
                if (docGestor.getEjercicio() == 0&& docGestor.getNumeroExpediente() != null &&
                        !docGestor.getNumeroExpediente().isEmpty()) {
                   String paramNumExp[] = docGestor.getNumeroExpediente().split("/");
                   String ejercicio = paramNumExp[0];
                   docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }

                //Si el documento no se encuentra como borrado en la tabla de relacion no hacemos nada con el documento
                oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DT", adapt);
                if(oidDoc!= null && oidDoc != ""){
                    // Recuperacion del Codigo del Procedimiento para el Servicio Platea mediante el numero de expediente
                    // Para esto pasamos el numero de expediente
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(),adapt);
                    if (idProc == null || idProc.equals("")){
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }
                    // Instanciamos el Servicio de Dokusi
                    log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios("+idProc+");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    //Invocamos el Servicio de Borrado de OID en el Dokusi
                    try{
                        String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                        log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);
                    }
                    catch (Lan6Excepcion ex) {
                        log.error("Ha habido un error el eliminar el documento de tramitacion en una relacion de expedientes desde DOKUSI " + oidDoc + " Expediente : " + docGestor.getNumeroExpediente(), ex);
                        try {
                            log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? (String) ex.getMessages().get(0).toString().toString() : ""));
                            String causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                            String mensajeExcepcion = ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                            String trazaError = ex.getTrazaExcepcion();
                            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_TRAM", "Error al eliminar un documento de tramitación en Dokusi. LLamada Metodo eliminarDocumento()", ex.gettipologia());
                            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumento()");
                            log.error("Error Registrado en BD correctamente. " + idError);
                        } catch (Exception ex1) {
                            log.info(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                            throw ex1;
                        }
                        //Se da un fallo al no poder borrar el documento en Dokusi, por tanto
                        //No podemos dejar borrar el documento en flexia para que podamos volver a intentar su borrado.
                        throw new Exception("FLEX_PLU_DOK_GETD_TRA_REL");

                    }

                    //Si ha conseguido borrar el documento en el servidor de Dokusi entonces lo eliminamos de su tabla de BD y tambien de la tabla de relacion.
                    // Primero borramos el Documento de BD de las tablas de Datos
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DT", adapt);
                    // Same ordering as the relation branch: the relation row is removed only after
                    // the data rows were deleted.
                    if (result_borrarSoloBD) {
                        result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DT", adapt);
                    }else {
                        //Fallo en el borrado de BD, documentos borrados de dokusi pero no eliminados de la tabla de datos.
                        log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente());
                    }

                }
                else{
                    log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo " +
                            " Esta en BD"); // Podria ser que el borrado llego hasta ese punto y no se pudo borrar de BD

                    //Se usa el mismo metodo para intentar borrarlo de las tablas de datos.
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DT", adapt);
                    if (result_borrarSoloBD == false){
                        log.info("No se ha podido Eliminar el documento Tramitacion de BD " + docGestor.getNumeroExpediente());
                    }
                    else{
                        result = result_borrarSoloBD;
                    }
                }

           }
       } catch (Lan6Excepcion ex) {
            // Reached by a Lan6Excepcion from any call outside the inner Dokusi catch blocks. Its
            // trace, not its message, becomes the message of the exception thrown below.
            log.info(" Error de tipo Lan6Excepcion al eliminar documento de tramitacion en Dokusi - eliminarDocumento : " + ex.getMessage());
            try {
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? (String) ex.getMessages().get(0).toString().toString() : ""));
                String causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_TRAM", "Error al eliminar un documento de tramitación en Dokusi. LLamada Metodo eliminarDocumento()", ex.gettipologia());
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".elimnarDocumento()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // The resulting exception carries the recording failure's message, not the Dokusi
                // one, and idError stays 0 when grabarError did not return.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
           throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
       }
       catch (Exception ex) {
           log.info("Ha habido un error en la llamada al Dokusi para Eliminar un Documento - DOKUSI: " + oidDoc, ex);
            // Solo se registra el error en BD si la excepcion no lleva ya uno de los codigos de error de borrado
            if((ex.getMessage()==null || !ex.getMessage().equals("FLEX_PLUG_DOK_DELDOC_TRAM")) && (ex.getMessage()==null || !ex.getMessage().equals("FLEX_PLU_DOK_DELD_TRA_REL")))
            {
                log.info("Excepcion General al  consultar documento de tramitacion en Dokusi - ", ex);
                String causaExcepcion = "";
                String mensajeExcepcion = "";
                try {
                    log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                    causaExcepcion = ex.getCause() != null ? (ex.getCause().getMessage() != null ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "";
                    mensajeExcepcion = ex.getMessage();
                    // A general Exception has no Lan6 trace, so the full Java stack trace is
                    // stored instead.
                    String trazaError = ExceptionUtils.getStackTrace(ex);
                    // A general Exception has no tipologia of its own, so a fixed value is
                    // recorded in its place.
                    Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_TRAM", "Error al eliminar un documento de tramitación en Dokusi. LLamada Metodo eliminarDocumento()", 1);
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".setDocumento()");
                    log.error("Error Registrado en BD correctamente. " + idError);
                } catch (Exception ex1) {
                    log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                    throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                }
            }
            // Always thrown, whether or not the error was recorded. The message may be null when
            // the original exception had none.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());

        }
        return result;
    }
   
   
}
