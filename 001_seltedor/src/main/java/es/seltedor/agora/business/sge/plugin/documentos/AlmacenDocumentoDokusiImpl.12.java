package es.seltedor.agora.business.sge.plugin.documentos;
import es.seltedor.agora.business.sge.CampoSuplementarioFicheroVO;
import es.seltedor.agora.business.sge.persistence.manual.DatosSuplementariosDAO;
import es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.common.exception.TechnicalException;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.ErrorLan6ExcepcionBean;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.GestionarErroresDokusi;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.manager.MeLanbideDokusiManager;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.servicios.Lan6DokusiServicios;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6ErrorBean;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6Excepcion;
import java.sql.Connection;
import java.util.ArrayList;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * AlmacenDocumento backed by DOKUSI through the Lan6 adapters. Failures are recorded in BD through
 * GestionarErroresDokusi and surfaced as AlmacenDocumentoTramitacionException carrying the
 * recorded id.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {
    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);

    /**
     * Elimina un documento de registro: del gestor DOKUSI si tiene OID, y siempre de BD.
     * Los errores se registran en BD y se propagan como AlmacenDocumentoTramitacionException.
     *
     * @param doc Documento de registro a eliminar
     * @param con Conexion a BD
     * @return boolean
     */
    @Override
    public boolean eliminarDocumentoRegistro(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {

        boolean result = false;
        // The cast sits outside the try, so a Documento that is not a DocumentoGestor reaches the
        // caller as a ClassCastException, and no error is recorded in BD.
        DocumentoGestor docGestor = (DocumentoGestor)doc;
        String oidDoc = "";
        int idError=0;

        try{
            /*
                Obtener si el documento es escaneado o digitalizado
            */
            Boolean esDocScaneado = MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneado(docGestor,con);
            // Both flags are read before the procedure code is set from them below. The DOKUSI
            // service is then built with that code.
            Boolean esDigitalizacionFinalizada = MeLanbideDokusiManager.getInstance().esDocumentoRegistroEscaneadoDigitaFinalizada(docGestor,con);
            /*
             * Modificamos el codigoprocedimiento del docGestor
            */
            this.establecerCodProcedimientoDocRegistro(docGestor, esDocScaneado, esDigitalizacionFinalizada,con);
            /*
            Recuperamos el OID del documento registro desde la BBDD metadatos en FLEXIA
            */
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DR",con);
            // A null or empty OID both mean the content is held in BD only, so only the BD row is
            // deleted.
            if ((oidDoc != null) && !"".equals(oidDoc)){
                 //OID Distinto de nULL el documento esta almacenado en el gestor,
                 // Borramos el documento en DOKUSI:

                // Se envía la petición de borrado de documento a DOKUSI

                String idProc = docGestor.getCodProcedimiento();
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                // The service is built for each call, using the procedure code of this document.
                Lan6DokusiServicios servicios = new Lan6DokusiServicios( idProc );
                // The DOKUSI delete runs before the BD delete. If DOKUSI fails, the rethrow skips
                // the BD delete, so the row and its OID stay in BD.
                try{
                    String result_borrarDokusi = servicios.borrarDocumento( oidDoc );
                    log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar : "+ result_borrarDokusi );

                }catch(Lan6Excepcion ex)
                {
                    log.info("Ha habido un error el eliminar el documento de registro desde DOKUSI " + oidDoc
                        + " Expediente : "+ docGestor.getNumeroRegistro() + "- " + docGestor.getNombreDocumento(),ex);
                    throw ex;

                }
                //Borramos el documento en Flexia:
                result = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor,"DR",con);
            }else{
                 //OID NUll el documento no está almacenado en el gestor, esta en BBDD
                // Borramos solo en BBDD el documento:
                log.info("Documento NO tiene OID por tanto su contenio no esta almacenado en el gestor,  Esta en BD");
                // A failed BD delete is only logged and returns false. It does not throw.
                boolean result_borrarSoloBD=MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor,"DR",con);
                if(!result_borrarSoloBD){
                    log.info("No se ha podido Eliminar el documento de registro de BD " + docGestor.getNumeroRegistro()+"-"+docGestor.getNombreDocumento());
                }else{
                    result = result_borrarSoloBD;
                }

            }
            return result;

        }
    catch (Lan6Excepcion ex){
            log.info("Lan6Excepcion  al  eliminar Documento Registro - Dokusi - ", ex);
            try {
                // Only the first Lan6 message is used. With no messages, the logged text is empty.
                log.info("Vamos a registrar el error en BD : " + ((ex.getMessages().size()>0)?((ex.getMessages().get(0))).toString().toString():""));
                // Cause text is "message - toString()" when the cause has a message, toString()
                // alone when it does not, and "" when there is no cause.
                String causaExcepcion= (ex.getCause() != null)?((ex.getCause().getMessage() != null)?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()):"";
                String mensajeExcepcion = (ex.getMessages().size()>0)?((ex.getMessages().get(0))).toString():"No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ex.getTrazaExcepcion();

                Lan6ErrorBean errorBean=new Lan6ErrorBean( causaExcepcion,
                mensajeExcepcion,
                trazaError,
                "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_REG",
                "Error al eliminar un documento de Registro en DOKUSI. LLamada Metodo eliminarDocumentoRegistro",
                1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                // If recording fails, idError stays 0 and the caller gets the recording failure's
                // message instead of the DOKUSI one.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoRegistro()");

                log.error("Error Registrado en BD correctamente. "+idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            // The code carried is the id of the error row just written in BD, and the message is
            // the Lan6 trace.
            throw new AlmacenDocumentoTramitacionException(idError,ex.getTrazaExcepcion());

        }
    catch (Exception ex)
        {
            // oidDoc is still "" here if the failure came before the OID lookup, so the recorded
            // error has no OID.
            log.info("Exception en la llamada a Dokusi para eliminar un Documento de Registro - DOKUSI: "+oidDoc, ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion= (ex.getCause() != null)?((ex.getCause().getMessage() != null)?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()):"";
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean=new Lan6ErrorBean( causaExcepcion,
                                                            mensajeExcepcion,
                                                            trazaError,
                                                            "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO",
                                                            "Se ha presentado una Exception general en el Plugin de Dokusi",
                                                            1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoRegistro()");
                log.error("Error Registrado en BD correctamente. "+idError );
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }

            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());

        }

    }


    /**
     * Deletes the file of every supplementary file field of the procedure by reusing one
     * DocumentoGestor. Only the last field's result is returned, so an empty or null field list
     * returns false. On return, doc's codTipoDato holds the last field's code.
     */
    public boolean eliminarTodosDocumentosDatosSuplementariosTramite(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {

        boolean exito = false;
        ArrayList<CampoSuplementarioFicheroVO> campos = new ArrayList<CampoSuplementarioFicheroVO>();
        DocumentoGestor docGestor = (DocumentoGestor)doc;
        int idError=0;

        try{
            campos = DatosSuplementariosDAO.getInstance().getCodigosCamposSuplementarioFicheroTramite(doc, con);
        }catch(TechnicalException ex)
        {
            log.info("Exception en la llamada a Dokusi para eliminarTodosDocumentosDatosSuplementariosTramite "
            + "- Recuperando los codigos de los campos Suplementarios a Borrar - DOKUSI: ", ex);
            try {
                    log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                    String causaExcepcion= (ex.getCause() != null)?((ex.getCause().getMessage() != null)?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()):"";
                    String mensajeExcepcion = ex.getMessage();
                    String trazaError = ExceptionUtils.getStackTrace(ex);
                    Lan6ErrorBean errorBean=new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,
                            "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELD_ALLCST",
                            "Error Recuperando los codigos de los campos Suplementarios a Borrar - Al eliminarTodosDocumentosDatosSuplementariosTramite - DOKUSI",
                            1);
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, "", "", this.getClass().getName() + ".eliminarTodosDocumentosDatosSuplementariosTramite()");

                    log.error("Error Registrado en BD correctamente. "+idError);
                } catch (Exception ex1) {
                    log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+ex.getMessage(), ex1);
                    throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                }
                    // This path always throws code 5, whatever id the recorded error got. idError
                    // is only used when recording itself fails.
                    throw new AlmacenDocumentoTramitacionException(
                    5,
                    "Error al eliminar todos los archivos almacenados en campos suplementarios de tipo fichero de un determinado tr\u00c3\u00a1mite, debido a que no se han recuperado los c\u00c3\u00b3digos de los campos de BBDD: "+ ex.getMessage());
        }

        try{
            // A null list from the DAO is treated like an empty one.
            for(int i = 0; campos != null && i < campos.size(); i++){
                CampoSuplementarioFicheroVO campo = campos.get(i);
                // This overwrites the caller's document, because each field's delete selects its
                // file by codTipoDato.
                docGestor.setCodTipoDato(campo.getCodigoCampo());
                // An exception here stops the loop, so any later fields are left undeleted.
                exito = eliminarDocumentoDatosSuplementariosTramite(docGestor, con);

                if(exito){
                    log.error(this.getClass().getName()+".eliminarTodosDocumentosDatosSuplementariosTramite: Eliminado Correctamente el Documeto del Campo "+ docGestor.getCodTipoDato());
                }else{
                    log.error(this.getClass().getName()+".eliminarTodosDocumentosDatosSuplementariosTramite: No se ha podido Eliminar el Documeto del Campo "+ docGestor.getCodTipoDato());
                }
            }
        }catch(Exception ex)
        {
            log.info("Exception en la llamada a Dokusi para eliminarTodosDocumentosDatosSuplementariosTramite - DOKUSI: ", ex);
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion= (ex.getCause() != null)?((ex.getCause().getMessage() != null)?ex.getCause().getMessage()+" - "+ex.getCause().toString():ex.getCause().toString()):"";
                String mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean=new Lan6ErrorBean(causaExcepcion,mensajeExcepcion,trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP", "PLUG_DOK_ERROR_GENERICO",
                        "Se ha presentado una Exception general en el Plugin de Dokusi",1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, "", "", this.getClass().getName() + ".eliminarTodosDocumentosDatosSuplementariosTramite()");
                log.error("Error Registrado en BD correctamente. "+idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : "+ex.getMessage(), ex1);
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
        }

        return exito;
    }


    @Override
    public Documento getDocumentoRegistroConsulta(Documento doc, String origen)throws AlmacenDocumentoTramitacionException
    {
        String oid = origen;
        log.info("Entramos en --- getDocumentoRegistroConsulta -- Plugin Dokusi ");
        log.info("-- getDocumentoRegistroConsulta -- origen : "+origen);
        Documento docRegBanEntrada = new DocumentoGestor();
        int idError=0;

        try {

            docRegBanEntrada = getDocumentoRegistro(doc);
            return docRegBanEntrada;

        } catch (AlmacenDocumentoTramitacionException ex) {
            log.error("Error AlmacenDocumentoTramitacionException al recuperar Documento de Registro "
                    + "- Accediendo desde bandeja de entrada - Gestor Expedientes "
            + doc.getEjercicioAnotacion()+ "/" + doc.getNumeroRegistro(), ex);

            log.info("getDocumentoRegistroConsulta :  Codigo/getDescripcionError -*- getMessage " +
                ex.getCodigo() + "/"+ ex.getDescripcionError() + " -*- " + ex.getMessage());

            // The same exception is rethrown, so its original code reaches the caller and nothing
            // is written to BD.
            idError= ex.getCodigo();

            /*Si falla el documento de registro no realizamos el registrar en BBDD del error
             * solo log para ver excepcion*/
           throw ex;

        } catch (Exception ex) {
            // idError is never set on this path, so the wrapped exception always carries code 0.
            log.error("Error Exception al recuperar Documento de Registro - Accediendo desde bandeja de entrada - Gestor Expedientes "
            + doc.getEjercicioAnotacion()+ "/" + doc.getNumeroRegistro(), ex);

            log.info("getDocumentoRegistroConsulta - Exception no registrada en BBDD solo traceada y propagada a Flexia ");
            /*Si falla el documento de registro no realizamos el registrar en BBDD del error
             * solo log para ver excepcion*/
            throw new AlmacenDocumentoTramitacionException(idError,ex.getMessage());
        }
    }


    /**
     * The call is recorded as unsupported, and then UnsupportedOperationException is always
     * thrown. Only a failure to record turns it into AlmacenDocumentoTramitacionException with
     * code 1.
     */
    public boolean setFirmaDocumentoExpediente(Documento doc) throws AlmacenDocumentoTramitacionException {
        try{
            registrarErrorLLamadaMetodosNoSoportados("setFirmaDocumentoExpediente()");
        } catch(Exception ex1)
        {
            log.info("Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. "
                +"Error que se intenta Registrar : UnsupportedOperationException ", ex1);
            throw new AlmacenDocumentoTramitacionException(1,ex1.getMessage());
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
