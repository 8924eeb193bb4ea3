package es.seltedor.agora.business.sge.plugin.documentos;

import es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoFirma;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.ErrorLan6ExcepcionBean;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.GestionarErroresDokusi;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.manager.MeLanbideDokusiManager;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.MeLanbideDokusiUtil;
import es.seltedor.util.conexion.AdaptadorSQLBD;
import es.seltedor.util.conexion.BDException;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.beans.Lan6Documento;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.servicios.Lan6DokusiServicios;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6ErrorBean;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6Excepcion;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Document store backed by Dokusi. Failures leave as AlmacenDocumentoTramitacionException carrying
 * the id of the error record written through GestionarErroresDokusi, or 0 when no record was
 * written.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {

    //Logger
    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);
    /**
     * Timestamps for the Begin/End log lines, 17 digits from year down to milliseconds with no
     * separators.
     */
    SimpleDateFormat formatDateLogMetodos = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    
   
    /**
     * Elimina el documento duplicado de un tramite de un expediente en el
     * almacen de documentos.
     *
     * @param doc
     * @param params
     * @throws AlmacenDocumentoTramitacionException
     */
    @Override
    public void eliminarDocumentoDuplicado(DocumentoFirma doc,
            String[] params) throws AlmacenDocumentoTramitacionException {
        log.info("eliminarDocumentoDuplicado Begin - " + formatDateLogMetodos.format(new Date()));
        DocumentoGestor docGestor = MeLanbideDokusiUtil.mapearDocumentoFirmaToDocumentoGestor(doc);
        //Hacemos el intercambio de valores del numero del documento con el Codigo del Documento
        int numDocAux = doc.getCodDocumento();
        int codDocAux = doc.getNumeroDocumento();
        // Example: a DocumentoFirma with codDocumento 7 and numeroDocumento 3 gives a
        // DocumentoGestor with codDocumento 3 and numeroDocumento "7".
        docGestor.setCodDocumento(codDocAux);
        docGestor.setNumeroDocumento(String.valueOf(numDocAux));
        log.debug("setCodDocumento - setNumeroDocumento -- Intecambio Hecho... ");

        // The result of eliminarDocumento is only logged, so a document that could not be removed
        // does not raise an exception from this method.
        log.info("eliminarDocumentoDuplicado? - " + eliminarDocumento(docGestor)  + " - " + formatDateLogMetodos.format(new Date()) );
        
    }

    @Override
    public boolean eliminarTodosDocumentosTramite(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {
        // Never changes: the method either returns true or throws.
        boolean retorno = true;
        int idError = 0;
        log.info("eliminarTodosDocumentosTramite Begin - " + formatDateLogMetodos.format(new Date()) );
        // A null document throws with error id 0 and nothing is read or removed.
        if (doc != null) {
            List<Documento> listaDocumentosTramite = new ArrayList<Documento>();
            try {
                log.info("--Leemos documentos para: " + doc.getNumeroExpediente() + " " + doc.getCodTramite());
                log.info(doc.isDocRelacion() ? "--Tratamos una Relacion de expedientes: " + doc.getNumeroRelacion() + " - NroExpedienteRecibido:" + doc.getNumeroExpediente() + "-" + doc.getCodTramite() : "--Tratamos Expediente-Tramite " + doc.getNumeroExpediente() + "-" + doc.getCodTramite());
                listaDocumentosTramite = MeLanbideDokusiManager.getInstance().getTodosDocumentosTramitacionExpedienteOrelacionExpts(doc, con);

                // A null or empty list removes nothing and the method still returns true.
                if (listaDocumentosTramite != null && listaDocumentosTramite.size() > 0) {
                    for (Documento documento : listaDocumentosTramite) {
                        log.info("--Tratamos Documento:  Nro:" + documento.getNumeroDocumento() + " Cod:" + documento.getCodDocumento() + " Nom:" + documento.getNombreDocumento() + " Ext:" + documento.getExtension());
                        // A false result for one document is only logged and the loop goes on with
                        // the next one.
                        log.info(eliminarDocumento(documento) ? "Dcumento eliminado correctamente." : "No se ha podido eliminar el documento");
                    }
                } else {
                    log.info("Lista expedientes consultada recibida a null o no se han recuperado documentos para dicho expediente/tramite, no se procesa ningun documento.");
                }

            } catch (Exception ex) {
                log.info("Error en la llamada Dokusi para Eliminar Todos los documenos Tramitacion en un Tramite " + (doc != null ? doc.getNumeroExpediente() + " " + doc.getCodTramite() : "ID Objeto Documento recibido a null"), ex);
                // Solo se registra en BD el error cuando el mensaje no es uno de los codigos de error del plugin
                if ((ex.getMessage() == null || !ex.getMessage().equals("FLEX_PLUG_DOK_DELDOC_TRAM")) && (ex.getMessage() == null || !ex.getMessage().equals("FLEX_PLU_DOK_DELD_TRA_REL"))) {
                    log.info("Excepcion General al  eliminar todos los  documentos de tramitacion en Dokusi - ", ex);
                    //Log del Error
                    String causaExcepcion = "";
                    String mensajeExcepcion = "";
                    try {
                        log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                        causaExcepcion = ex.getCause() != null ? ((ex.getCause().getMessage() != null) ? (ex.getCause().getMessage() + " - " + ex.getCause().toString()) : (ex.getCause().toString())) : "";
                        mensajeExcepcion = ex.getMessage();
                        String trazaError = ExceptionUtils.getStackTrace(ex);
                        Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_TRAM", "Error al eliminar un documento de tramitación en Dokusi. LLamada Metodo eliminarDocumento()", 1);
                        ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                        idError = GestionarErroresDokusi.grabarError(errorLan6Bean, (DocumentoGestor) doc, "", "", this.getClass().getName() + ".eliminarDocumentoDuplicado()");
                        log.error("Error Registrado en BD correctamente. " + idError);
                    } catch (Exception ex1) {
                        log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                        // If writing the record fails, the exception carries the message of that
                        // failure instead of the original one.
                        throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
                    }
                }
                // Rethrows the original message with the id returned by grabarError, or 0 when
                // nothing was recorded.
                throw new AlmacenDocumentoTramitacionException(idError,  ex.getMessage());
            } finally {
                log.info("eliminarTodosDocumentosTramite End - " + formatDateLogMetodos.format(new Date()) );
            }
        } else {
            log.error("Objeto Documento recibido a nul al eliminar todos los documentos de tramitacion en un tramite ...");
            throw new AlmacenDocumentoTramitacionException(idError, "Objeto Documento recibido a nul al eliminar todos los documentos de tramitacion en un tramite ...");
        }
        return retorno;
    }

    @Override
    public String setDocumentoDuplicadoEnDokusi(Documento doc)
            throws AlmacenDocumentoTramitacionException {
        // Stays empty until copiarDocumento returns, so error records written before the copy
        // store an empty document id.
        String idDocumento = "";
        // This cast is outside the try, so a doc that is not a DocumentoGestor reaches the caller
        // as ClassCastException, without logging or an error record.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        AdaptadorSQLBD adapt = null;
        Connection con = null;
        int idError = 0;
        log.info("setDocumentoDuplicadoEnDokusi - " + formatDateLogMetodos.format(new Date()) );
        try {
            // The connection is taken from the adapter for the document's municipality and is
            // handed back in the finally block.
            adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            con = adapt.getConnection();
            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), con);
            // A null or empty code goes to the general handler at the end, which records it as
            // FLEX_PLUG_DOK_SETDOC_TRAM.
            if(idProcedimiento == null || idProcedimiento.equals("")){
                log.error("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : "+docGestor.getCodProcedimiento() );
                throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. "+docGestor.getCodProcedimiento());
            }
            log.info("Instanciamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios("+ idProcedimiento +");" );
            Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);
            Lan6Documento lan6Documento = new Lan6Documento();
            lan6Documento.setIdDocumento(docGestor.getIdDocGestor());
            
            log.info("Vamos a dar de alta la copia en Dokusi : " + docGestor.getNumeroExpediente() + "" + " - " + docGestor.getCodTramite() + " - " + docGestor.getOcurrenciaTramite() + " - " + lan6Documento.getNombre() + " - " + docGestor.getIdDocGestor());
            // This check runs before copiarDocumento, so a document without an OID never reaches
            // the Dokusi service.
            if(docGestor.getIdDocGestor() == null || docGestor.getIdDocGestor().isEmpty()){
                log.error("No se ha recueprado correctamente el OID del Documento a Copiar : "+docGestor.getNumeroExpediente());
                throw new Exception("No se ha recueprado correctamente el OID del Documento a Copiar : "+docGestor.getNumeroExpediente() + " - " + docGestor.getCodTramite() + " - " + docGestor.getOcurrenciaTramite() + " - " + lan6Documento.getNombre() + " - " + docGestor.getIdDocGestor());
            }
            // Returns the id of the new copy, which is the value this method returns.
            idDocumento = servicios.copiarDocumento(lan6Documento);
            log.info("Documento "+ docGestor.getIdDocGestor() +" Copiado en Dokusi Corrrectamente a "+idDocumento);

        } catch (BDException e) {
            log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - setDocumentoDuplicadoEnDokusi", e);
            throw new AlmacenDocumentoTramitacionException(idError, e.getMessage());
        } catch (Lan6Excepcion e) {
            log.error("Error al copiar documento en Dokusi - Traza desde jar de dokusi", e);
            //Log del Error
            String causaExcepcion = "";
            String mensajeExcepcion = "";
            try {
                // Only the first entry of getMessages is used. An empty list gives a fixed text as
                // the message to record.
                log.info("Vamos a registrar el error en BD : " + (e.getMessages().size() > 0 ? e.getMessages().get(0).toString().toString() : ""));
                causaExcepcion = e.getCause() != null ? ((e.getCause().getMessage() != null) ? (e.getCause().getMessage() + " - " + e.getCause().toString()) : (e.getCause().toString())) : "";
                mensajeExcepcion = e.getMessages().size() > 0 ? e.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
                String trazaError = ExceptionUtils.getStackTrace(e);
                // The tipologia comes from the Dokusi exception here, while the general handler
                // below always records 1.
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_TRAM", "Error al dar de alta un documento de tramitación en Dokusi. LLamada Metodo SetDocumento()", e.gettipologia());
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, e);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDuplicadoEnDokusi()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex) {
                log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + e.getMessage(), ex);
                throw new AlmacenDocumentoTramitacionException(idError,  ex.getMessage());
            }
            // Carries the first Dokusi message, not e.getMessage(), together with the recorded
            // error id.
            throw new AlmacenDocumentoTramitacionException(idError, mensajeExcepcion);
        }
        catch (AlmacenDocumentoTramitacionException ex) {
            log.error("Se ha producido un error dar de alta el  Documento Duplicado e Dokusi de tramitacion en el Expediente " + docGestor.getNumeroExpediente() + " - " + docGestor.getIdDocGestor(), ex);
            throw ex;
        } catch (Exception ex) {
            log.error("Se ha producido un error dar de alta el  Documento de tramitacion en el Expediente " + docGestor.getNumeroExpediente() + " - " + docGestor.getIdDocGestor(), ex);
            // Solo se registra en BD el error cuando el mensaje no es uno de los codigos de error del plugin
            if ((ex.getMessage() == null || !ex.getMessage().equals("FLEX_PLUG_DOK_SETDOC_TRAM")) && (ex.getMessage() == null || !ex.getMessage().equals("FLEX_PLU_DOK_SETD_TRA_REL"))) {
                log.info("Excepcion General al  copiar documento en Dokusi - ", ex);
                String causaExcepcion = "";
                String mensajeExcepcion = "";
                try {
                    log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                    causaExcepcion = ex.getCause() != null ? ((ex.getCause().getMessage() != null) ? (ex.getCause().getMessage() + " - " + ex.getCause().toString()) : (ex.getCause().toString())) : "";
                    mensajeExcepcion = ex.getMessage();
                    String trazaError = ExceptionUtils.getStackTrace(ex);
                    Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_SETDOC_TRAM", "Error al dar de alta un documento de tramitación en Dokusi. LLamada Metodo SetDocumento()", 1);
                    ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                    idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDuplicadoEnDokusi()");
                    log.error("Error Registrado en BD correctamente. " + idError);
                } catch (Exception ex1) {
                    log.error("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                    throw new AlmacenDocumentoTramitacionException(idError,  ex1.getMessage());
                }
            }
            throw new AlmacenDocumentoTramitacionException(idError,  ex.getMessage());
        } finally {
            // Runs on every path. A failure to hand back the connection is only logged, so it
            // cannot replace the exception already being thrown.
            try {
                if (adapt != null) {
                    adapt.devolverConexion(con);
                }
            } catch (Exception e) {
                log.error("setDocumentoDuplicadoEnDokusi - Error al cerrar la conexion BBDD", e);
            }
        }
        // Reached only when the copy succeeded.
        log.info("setDocumentoDuplicadoEnDokusi - End() " + formatDateLogMetodos.format(new Date()) );
        return idDocumento;
    }
}
