package es.seltedor.agora.business.sge.plugin.documentos;

import es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.ErrorLan6ExcepcionBean;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.GestionarErroresDokusi;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.manager.MeLanbideDokusiManager;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.MeLanbideDokusiUtil;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.beans.Lan6Documento;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.servicios.Lan6DokusiServicios;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6ErrorBean;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6Excepcion;
import java.sql.Connection;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Stores and deletes supplementary-field documents in Dokusi and keeps the Flexia relation and
 * document tables in step. Every failure inside the try blocks is recorded through
 * GestionarErroresDokusi and rethrown as AlmacenDocumentoTramitacionException carrying the record
 * id, or 0 when recording itself failed.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento {
    
    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);
    
    private AlmacenDocumentoDokusiImplBBDD almacenDocumentoDokusiImplBBDD = new AlmacenDocumentoDokusiImplBBDD();
    
    /**
     * A partir del numero de expediente recuperar codigo procedimiento, ejercicio y llamar 
     * @param doc
     * @param con
     * @return 
     */
    @Override
    public boolean eliminarDocumentoDatosSuplementarios(Documento doc, Connection con ) 
            throws es.seltedor.agora.business.sge.plugin.documentos.exception.AlmacenDocumentoTramitacionException {
        
        boolean result = false;
        // The cast runs before the try, so a Documento that is not a DocumentoGestor throws
        // ClassCastException directly and no error record is written.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        int idError = 0;
        
        try {
            if(docGestor.getNumeroExpediente()!=null && !docGestor.getNumeroExpediente().isEmpty()){
                // The expediente number must have at least two "/"-separated parts. For example
                // "12/ABC/7" gives ejercicio 12 and procedimiento "ABC". With no "/" the index 1
                // access throws, and the generic handler records that error.
                String [] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0]; // primer elemento del array devuelto
                String codProcedimiento = paramNumExp[1]; // segundo elemento del array devuelto

                // An ejercicio already set on the document wins, and only 0 is replaced. A
                // non-numeric first part throws NumberFormatException here.
                if(docGestor.getEjercicio() == 0) 
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));

                // Unlike the alta method, this always overwrites the procedure code with the one
                // taken from the number.
                docGestor.setCodProcedimiento(codProcedimiento);
            }

            //Recuperar OID Documento
            oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor,"DCSE",con);
            
            // A null or empty OID means there is no relation row, so the file lives only in the
            // Flexia database and only the database delete runs.
            if(oidDoc!=null && !oidDoc.equals("")){
                String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), con);
                if (idProc==null || idProc.equals("") ){
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());

                }else{
                    log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc+ ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);
                    //Borrar fichero en el Gestor DOKUSI
                    try{
                        String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                        log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);
                    }catch (Lan6Excepcion ex) {
                        log.info("Ha habido un error el eliminar el documento en un campo suplementario a nivel de expediente desde DOKUSI " + oidDoc + " Expediente : " + docGestor.getNumeroExpediente() + "- " + docGestor.getCodTipoDato(),ex);
                        throw ex;
                    }
                    //Si ha ido bien en el gestor Eliminamos de BD Flexia tb
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DCSE",con);
                    if(result_borrarSoloBD){
                        //Si se ha borrado de BBDD Flexia Borrar TODO
                        result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor,"DCSE",con);
                    }else{
                        log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente() + "-" + docGestor.getCodTipoDato());
                    }
                }
            }else{//Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD
                log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD");
                boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor,"DCSE",con);
                if(!result_borrarSoloBD)
                    log.info("No se ha podido Eliminar el documento de campo suplementario a nivel de expediente de BD " + docGestor.getNumeroExpediente()  + "-" + docGestor.getCodTipoDato());
                else
                    result = result_borrarSoloBD;
            }
        }catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  eliminarDocumentoDatosSuplementarios - Dokusi - " , ex);
            try
            {
                // The message list can be empty, so the first entry is read only when size is
                // greater than 0.
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size()>0? ex.getMessages().get(0).toString().toString() : ""));
                String causaExcepcion = ex.getCause()!=null? (ex.getCause().getMessage()!=null? ex.getCause().getMessage() + " - " + ex.getCause().toString()  : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessages().size()>0? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";

                // Dokusi errors carry their own trace. The general branch builds one with
                // ExceptionUtils instead.
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,
                        mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "FLEX_PLUG_DOK_DELDOC_CSE",
                        "Error al eliminar un documento en un campo suplementario a nivel de Expediente en DOKUSI. LLamada Metodo eliminarDocumentoDatosSuplementarios()",
                        1);

                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                // oidDoc is still "" when the failure happened before or during the OID lookup.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoDatosSuplementarios()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex1)
             {
                 log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                 // If recording fails, the new exception carries the recording error's message,
                 // and the original error is only in the log.
                 throw new AlmacenDocumentoTramitacionException (idError,ex1.getMessage());
             }
             throw new AlmacenDocumentoTramitacionException (idError,ex.getTrazaExcepcion());

        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi al elimiar un Documento en un campo suplementario a nivel de expediente - DOKUSI: " + oidDoc, ex);
            try
            {
                log.info("Vamos a registrar el error en BD : " +  ex.getMessage());
                String causaExcepcion = ex.getCause() != null? (ex.getCause().getMessage()!=null? ex.getCause().getMessage() + " - " + ex.getCause().toString()  : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessage();

                String trazaError = ExceptionUtils.getStackTrace(ex);
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,
                        mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "PLUG_DOK_ERROR_GENERICO",
                        "Se ha presentado una Exception general en el Plugin de Dokusi",
                        1);

                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumentoDatosSuplementarios()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex1)
             {
                 log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                 throw new AlmacenDocumentoTramitacionException (idError,ex1.getMessage());
             }

            throw new AlmacenDocumentoTramitacionException (idError,ex.getMessage());
        } 
        return result;
    }
    
    
    /**
     * Método para dar de alta un campo suplementario a nivel de trámite
     * @param doc
     * @param con
     * @return 
     */
    public boolean setDocumentoDatoSuplementarioTramite(Documento doc, Connection con) throws AlmacenDocumentoTramitacionException {
        // Uploads a trámite-level supplementary-field document to Dokusi and records the returned
        // OID in the Flexia relation tables. It returns false without throwing when Dokusi gives
        // back no OID.
        boolean resultado = false;
        String idDocumento = "";
        // The cast runs before the try, as in the delete method, so a wrong type is not recorded.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        int idError = 0;

        try {
            if (docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().equals("")) {
                String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                String ejercicio = paramNumExp[0]; // primer elemento del array devuelto
                String codProcedimiento = paramNumExp[1];

                // An ejercicio already set is kept, and only 0 is replaced.
                if (docGestor.getEjercicio() == 0) 
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));

                // Here the caller's procedure code is kept when present. It is replaced only when
                // null or empty.
                if (docGestor.getCodProcedimiento() == null || docGestor.getCodProcedimiento().equals("") )
                    docGestor.setCodProcedimiento(codProcedimiento);
            }

            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), con);

            if (idProcedimiento == null || idProcedimiento.equals("")) {
                // Without a Platea code, a REINT procedure is stored through the database-only
                // path. Any other procedure is treated as a configuration error.
                if("REINT".equalsIgnoreCase(docGestor.getCodProcedimiento())){
                    return almacenDocumentoDokusiImplBBDD.setDocumentoDatoSuplementarioTramiteBBDD(docGestor,con);
                }else{
                    log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                    throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                }
            } else {
                log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + ");");
                Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);
                Lan6Documento lan6Documento = new Lan6Documento();

                //Tipo Documental
                String tipoDocumental = MeLanbideDokusiManager.getInstance().getTipoDocumentoCST(docGestor.getCodMunicipio(), docGestor.getCodProcedimiento(), docGestor.getCodTramite(), docGestor.getCodTipoDato(), con);
                log.info("Documento: " + doc.getNombreDocumento() + " Tipo documental recuperado de CST: " + tipoDocumental);
                // An empty documentary type from CST falls back to "ejgv_d_archivo".
                lan6Documento.setTipoDocumental(tipoDocumental.equals("") ? "ejgv_d_archivo" : tipoDocumental);
                lan6Documento.setOrigen("ADMINISTRACION");

                //Comprobar Caracteres No permitidos en el Nombre del Documento
                String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(docGestor.getCodMunicipio());
                String nombreDoc = "";
                String tituloDoc = "";
                try
                {
                    if(listaCaracteresNoPermitidos!=null&&listaCaracteresNoPermitidos.length>0){
                        nombreDoc =  MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(),listaCaracteresNoPermitidos,docGestor.getCodMunicipio());
                        tituloDoc =  MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(docGestor.getNombreDocumento(),listaCaracteresNoPermitidos,docGestor.getCodMunicipio());
                    }
                }
                catch (Exception ex)
                {
                    log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI - Campos Suplementarios nivel de Tramite" , ex);
                    throw ex;
                }
                lan6Documento.setTitulo(tituloDoc);
                lan6Documento.setNombre(nombreDoc);
                
                // These mappings run before the empty check below, so only a missing extension is
                // guessed, and the guess uses the sanitized name.
                if(".jpg".equals(docGestor.getExtension()))
                    docGestor.setExtension("jpg");
                
                if("shtml".equals(docGestor.getExtension()))
                    docGestor.setExtension("html");
                
                // Both "xsig" and "dat" are sent to Dokusi with format "xml".
                if("xsig".equals(docGestor.getExtension())|| "dat".equals(docGestor.getExtension())){
                    docGestor.setExtension("xml");
                }
                
                if (docGestor.getExtension() == null || docGestor.getExtension().isEmpty() ){
                    docGestor.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
                }

                lan6Documento.setFormat(docGestor.getExtension());

                //Metadato Naturaleza
                String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DCST");
                lan6Documento.setNaturaleza(metadatoNaturaleza);

                log.info("lan6Documento.setTitulo: " + tituloDoc + " lan6Documento.setNombre: " + nombreDoc + " lan6Documento.setFormat: " + docGestor.getExtension() + " lan6Documento.setNaturaleza: " + metadatoNaturaleza);
                try{
                    lan6Documento.setContenido(docGestor.getFichero());
                }catch (Exception ex) {
                    log.error("Error en la llamada al metodo lan6Documento.setContenido(docGestor.getFichero()) del adaptador de Platea para dokusi", ex);
                    throw ex;
                }

                // When modificarDocumento reports true, the method returns true at once. The
                // document built above is not uploaded, and no new OID is stored.
                if(MeLanbideDokusiManager.getInstance().modificarDocumento(docGestor, "DCST",con)){
                    return true;
                }else{
                    
                    try
                    {
                        //Guardar Documento
                        idDocumento = servicios.guardarDocumento(lan6Documento);
                    }
                    catch (Lan6Excepcion ex)
                    {
                        log.error("Error - setDocumentodatoSuplementarioTramite - en la llamada al servicio :  idDocumento = servicios.guardarDocumento(lan6Documento) - Jar de Dokusi", ex);
                        throw ex;
                    }
                    // A null or empty OID leaves resultado false and writes nothing to the
                    // relation tables.
                    if (idDocumento != null && !idDocumento.equals("")) {
                        log.info("Documento Guardado Correctamente en Dokusi OID - Id_DocumentoGuardado : " + idDocumento);
                        // resultado is set as soon as Dokusi returns an OID. A false result from
                        // the relation insert is only logged and does not change the return value.
                        resultado = true;

                        try {
                            //almacenar en la tabla de relacion el id de dokusi junto a los id de Flexia
                            boolean result = MeLanbideDokusiManager.getInstance().insertOIDDokusiTablasRelacion(idDocumento, docGestor, "DCST",con);
                            //almacenar en bd los datos del archivo subido al gestor
                            if (result) {
                                // The file data is saved only after the OID relation row was
                                // inserted, so no data row exists without its OID.
                                result = MeLanbideDokusiManager.getInstance().grabarDatosDocumentoSubidoGestor(docGestor, idDocumento, "DCST",con);
                            } else {
                                log.info("Se ha presentado un error a intentar guardar el OID devuelto por dokusi");
                            }
                        } catch (Exception ex) {
                            log.error("Error al guardar el OID  en BD Flexia *** ", ex);
                            throw ex;
                        }
                    } else {
                        log.info("No se ha podido realizar la operación Guardar Documento - Error en el Adaptador Platea -  Valor devuelto por el servicio null o Vacio");
                    }
                }
                return resultado;
            }
        } catch (Lan6Excepcion ex) {
            log.info("Lan6Excepcion  al  hacer setDocumentoDatoSuplementarioTramite - Dokusi - " , ex);
            try
            {
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size()>0? ex.getMessages().get(0).toString().toString() : ""));
                String causaExcepcion = ex.getCause()!=null? (ex.getCause().getMessage()!=null? ex.getCause().getMessage() + " - " + ex.getCause().toString()  : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessages().size()>0? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";

                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,
                        mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "FLEX_PLUG_DOK_SETDOC_CST",
                        "Error al dar de alta un documento en un campo suplementario a nivel de Tramite en DOKUSI. LLamada Metodo setDocumentoDatoSuplementarioTramite()",
                        1);

                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                // idDocumento is "" unless Dokusi already returned an OID, for example when the
                // relation insert threw afterwards.
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDatoSuplementarioTramite()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex1)
             {
                 log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                 // If recording fails, the original error survives only in the log.
                 throw new AlmacenDocumentoTramitacionException (idError,ex1.getMessage());
             }

             throw new AlmacenDocumentoTramitacionException (idError,ex.getTrazaExcepcion());

        } catch (Exception ex) {
            log.info("Exception en la llamada a Dokusi al dar de alta un Documento en un campo suplementario a nivel de tramite - DOKUSI: " + idDocumento, ex);
            try
            {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = ex.getCause()!=null? (ex.getCause().getMessage()!=null? ex.getCause().getMessage() + " - " + ex.getCause().toString()  : ex.getCause().toString()) : "";
                String mensajeExcepcion = ex.getMessage();

                String trazaError = ExceptionUtils.getStackTrace(ex);
                
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion,
                        mensajeExcepcion,
                        trazaError,
                        "PLUGIN_DOKUSI_FLEXIA_APP",
                        "PLUG_DOK_ERROR_GENERICO",
                        "Se ha presentado una Exception general en el Plugin de Dokusi",
                        1);

                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, idDocumento, "", this.getClass().getName() + ".setDocumentoDatosSuplementarioTramite()");
                log.error("Error Registrado en BD correctamente. " + idError);
            }
            catch (Exception ex1)
             {
                 log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(),ex1);
                 throw new AlmacenDocumentoTramitacionException (idError,ex1.getMessage());
             }

             throw new AlmacenDocumentoTramitacionException (idError,ex.getMessage());
        }
    }
    
}
