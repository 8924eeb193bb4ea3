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
 * Document store backed by Dokusi through the Platea adapters; every failure it can register is
 * written to the database and surfaced as AlmacenDocumentoTramitacionException.
 */
public class AlmacenDocumentoDokusiImpl implements AlmacenDocumento{

    private final Logger log = Logger.getLogger(AlmacenDocumentoDokusiImpl.class);

    /**
     * Deletes a tramitación document of a relación (type "DCRE") or of an expediente (type "DT").
     * Returns true only when the database deletion succeeds and, if the document had an OID, its
     * OID relation is also removed. Order per branch: Dokusi first, then the document row, then
     * the OID relation, so a Dokusi failure leaves the database untouched.
     */
    @Override
    public boolean eliminarDocumento(Documento doc) throws AlmacenDocumentoTramitacionException {

        boolean result = false;
        // The cast sits outside the try, so a Documento that is not a DocumentoGestor escapes as
        // ClassCastException without being registered.
        DocumentoGestor docGestor = (DocumentoGestor) doc;
        String oidDoc = "";
        // Stays 0 until a registration succeeds; exceptions thrown before that carry 0.
        int idError = 0;

        try {
            AdaptadorSQLBD adapt = null;
            try {
                adapt = MeLanbideDokusiManager.getInstance().getAdaptSQLBD(String.valueOf(docGestor.getCodMunicipio()));
            } catch (Exception ex) {
                // Rethrown so the general catch registers it; nothing else runs without an
                // adapter.
                log.error("Error al recuperar el adaptador getAdaptSQLBD  - Jar de Dokusi - eliminarDocumento", ex);
                throw ex;
            }

            if (docGestor.isDocRelacion()) { // ELIMINAR DOCUMENTO DE TRAMITACIÓN DE UNA RELACIÓN DE EXPEDIENTES
                // Only fills ejercicio when it is 0, taking the text before the first "/" of the
                // relación number, e.g. "15/X/7" gives 15. A non-numeric first part throws
                // NumberFormatException, which the general catch registers.
                if (docGestor.getEjercicio() == 0 && docGestor.getNumeroRelacion() != null && !docGestor.getNumeroRelacion().isEmpty()) {
                    String[] paramNumExp = docGestor.getNumeroRelacion().split("/");
                    String ejercicio = paramNumExp[0];
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }
                //Recuperar oid_documento almacenado previamente al guardado del doc
                oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DCRE",adapt);

                // An empty or null OID means the document was never stored in Dokusi, so only the
                // database row is deleted (else branch).
                if (oidDoc != null && !oidDoc.equals("")) {

                    // The Platea procedure code comes from the expediente number even in the
                    // relación branch.
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false, adapt);

                    // A missing code aborts before any deletion; the general catch registers it.
                    if (idProc == null || idProc.equals("")) {
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }

                    log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);

                    try {
                        String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                        log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);
                    } catch (Lan6Excepcion ex) {
                        log.info("Ha habido un error el eliminar el documento de tramitacion en una relacion de expedientes desde DOKUSI " + oidDoc + " relacion : " + docGestor.getNumeroRelacion(), ex);
                        try {
                            // A failure while registering rethrows ex1, which is not a marker
                            // message, so the general catch registers it again as a generic error.
                            log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString().toString() : ""));
                            
                            String causaExcepcion = (ex.getCause() != null ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                            String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                            String trazaError = ex.getTrazaExcepcion();
                            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLU_DOK_DELD_TRA_REL", "Error al eliminar un documento de tramitaciÃ³n en Dokusi, para una relaciÃ³n de expedientes. LLamada Metodo eliminarDocumento()", ex.gettipologia());
                            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumento()");
                            log.error("Error Registrado en BD correctamente. " + idError);
                        } catch (Exception ex1) {
                            log.info(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                            throw ex1;
                        }

                        // Error ya registrado: el catch general no lo vuelve a registrar
                        throw new Exception("FLEX_PLU_DOK_DELD_TRA_REL");
                    }
                    //Eliminar de la base de datos de relacion de OID's
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DCRE",adapt);
                    // The OID relation is removed only after the document row is gone; if the row
                    // delete fails both remain and result stays false.
                    if (result_borrarSoloBD) {
                        result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DCRE",adapt);
                    } else {
                        log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroRelacion());

                    }

                } else {
                    log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD");

                    //Eliminar de la base de datos de relacion de OID's
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DCRE",adapt);
                    if (!result_borrarSoloBD) {
                        log.info("No se ha podido Eliminar el documento tramitacion de una relacion de expedientes de BD " + docGestor.getNumeroRelacion());
                    } else {
                        // No OID relation exists here, so the row deletion alone decides the
                        // result.
                        result = result_borrarSoloBD;
                    }
                }

            } else {
                //EXPEDIENTE
                if (docGestor.getEjercicio() == 0 && docGestor.getNumeroExpediente() != null && !docGestor.getNumeroExpediente().isEmpty()) {
                    String[] paramNumExp = docGestor.getNumeroExpediente().split("/");
                    String ejercicio = paramNumExp[0];
                    // Same derivation as for the relación, from the expediente number, e.g.
                    // "15/X/7" gives 15.
                    docGestor.setEjercicio(Integer.valueOf(ejercicio));
                }

                //Recuperar oid_documento almacenado previamente al guardado del doc
                oidDoc = MeLanbideDokusiManager.getInstance().recuperaOIDDocumentoConDatosFlexia(docGestor, "DT",adapt);

                // An empty or null OID means the document is only in the database; the else branch
                // deletes just the row.
                if (oidDoc != null && !oidDoc.equals("")) {
                    //USAR ADAPTADORES PLATEA
                    
                    //Utilidad para recuperar codigo procedimiento de Platea, a partir del numExpediente
                    String idProc = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(docGestor.getNumeroExpediente(), false,adapt);

                    // A missing code aborts before any deletion; the general catch registers it.
                    if (idProc == null || idProc.equals("")) {
                        log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties : " + docGestor.getCodProcedimiento());
                        throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + docGestor.getCodProcedimiento());
                    }

                    log.info("Instancioamos el Servicio de Dokusi : Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProc + ");");
                    Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProc);

                    try {
                        String result_borrarDokusi = servicios.borrarDocumento(oidDoc);
                        log.info("Documento eliminado correctamente - Respuesta del servicio dokusi al borrar" + result_borrarDokusi);
                    } catch (Lan6Excepcion ex) {
                        log.error("Ha habido un error el eliminar el documento de tramitacion en una relacion de expedientes desde DOKUSI " + oidDoc + " Expediente : " + docGestor.getNumeroExpediente(), ex);
                        // A failure while registering rethrows ex1; the general catch then
                        // registers it as a generic error.
                        try {
                            log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString().toString() : ""));
                            String causaExcepcion = (ex.getCause() != null ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                            String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                            String trazaError = ex.getTrazaExcepcion();
                            Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_TRAM", "Error al eliminar un documento de tramitaciÃ³n en Dokusi. LLamada Metodo eliminarDocumento()", ex.gettipologia());
                            ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                            idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".eliminarDocumento()");
                            log.error("Error Registrado en BD correctamente. " + idError);
                        } catch (Exception ex1) {
                            log.info(" Dokusi. Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                            throw ex1;
                        }

                        // Error ya registrado: el catch general no lo vuelve a registrar
                        throw new Exception("FLEX_PLUG_DOK_DELDOC_TRAM");
                    }
                    //Eliminar de la base de datos de relacion de OID's
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DT",adapt);
                    // The OID relation is removed only after the document row is gone; otherwise
                    // both remain and result stays false.
                    if (result_borrarSoloBD) {
                        result = MeLanbideDokusiManager.getInstance().borrarRelacionOID_DocFlexia(docGestor, "DT",adapt);
                    } else {
                        log.info("No se ha podido elimnar de BD el documento eliminado en dokusi -- Tampoco se elimina la relacion" + docGestor.getNumeroExpediente());

                    }
                } else {
                    log.info("Documento NO existe en tabla de relacion por tanto no esta almacenado en el gestor, solo  Esta en BD");
                    //Eliminar de la base de datos de relacion de OID's
                    boolean result_borrarSoloBD = MeLanbideDokusiManager.getInstance().borrarDocumentoSoloBD(docGestor, "DT",adapt);
                    if (!result_borrarSoloBD) {
                        log.info("No se ha podido Eliminar el documento Tramitacion de BD "+ docGestor.getNumeroExpediente());
                    } else {
                        // No OID relation exists here, so the row deletion alone decides the
                        // result.
                        result = result_borrarSoloBD;
                    }
                }

            }
        } catch (Lan6Excepcion ex) {
            log.info(" Error de tipo Lan6Excepcion al eliminar documento de tramitacion en Dokusi - eliminarDocumento : "+ ex.getMessage());
            try {
                log.info("Vamos a registrar el error en BD : " + (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString().toString() : ""));
                String causaExcepcion = (ex.getCause() != null ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                String mensajeExcepcion = (ex.getMessages().size() > 0 ? ex.getMessages().get(0).toString() : "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)");
                String trazaError = ex.getTrazaExcepcion();
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_TRAM", "Error al eliminar un documento de tramitaciÃ³n en Dokusi. LLamada Metodo eliminarDocumento()", ex.gettipologia());
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".elimnarDocumento()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // When registration itself fails, the thrown exception carries the registration
                // failure's message, not the Dokusi error.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            // The message is the Lan6 trace, and idError is the id just registered.
            throw new AlmacenDocumentoTramitacionException(idError, ex.getTrazaExcepcion());
        } catch (Exception ex) {
            log.info("Ha habido un error en la llamada al Dokusi para Eliminar un Documento - DOKUSI: " + oidDoc, ex);
            // These marker messages mean the inner handlers already registered the error;
            // rethrowing with their idError avoids a second record. They must match the strings
            // thrown in the inner handlers exactly.
            if ((ex.getMessage() != null) && (ex.getMessage().equals("FLEX_PLUG_DOK_DELDOC_TRAM") || ex.getMessage().equals("FLEX_PLU_DOK_DELD_TRA_REL"))) {
                throw new AlmacenDocumentoTramitacionException(idError, ex.getMessage());
            }

            log.info("Excepcion General al  consultar documento de tramitacion en Dokusi - ", ex);

            // Kept outside the inner try so the final exception can carry the original message
            // once registration succeeds.
            String mensajeExcepcion = "";
            try {
                log.info("Vamos a registrar el error en BD : " + ex.getMessage());
                String causaExcepcion = (ex.getCause() != null ? ((ex.getCause().getMessage() != null) ? ex.getCause().getMessage() + " - " + ex.getCause().toString() : ex.getCause().toString()) : "");
                mensajeExcepcion = ex.getMessage();
                String trazaError = ExceptionUtils.getStackTrace(ex);
                // Errors that do not come from Lan6 have no tipología of their own, so a fixed 1
                // is used.
                Lan6ErrorBean errorBean = new Lan6ErrorBean(causaExcepcion, mensajeExcepcion, trazaError, "PLUGIN_DOKUSI_FLEXIA_APP", "FLEX_PLUG_DOK_DELDOC_TRAM", "Error al eliminar un documento de tramitaciÃ³n en Dokusi. LLamada Metodo eliminarDocumento()", 1);
                ErrorLan6ExcepcionBean errorLan6Bean = new ErrorLan6ExcepcionBean(errorBean, ex);
                idError = GestionarErroresDokusi.grabarError(errorLan6Bean, docGestor, oidDoc, "", this.getClass().getName() + ".setDocumento()");
                log.error("Error Registrado en BD correctamente. " + idError);
            } catch (Exception ex1) {
                log.info("Dokusi.Flexia Error al registrar errores mediante servicios de Adaptadores de platea. Error que se intenta Registrar : " + ex.getMessage(), ex1);
                // On registration failure idError still holds its earlier value, usually 0.
                throw new AlmacenDocumentoTramitacionException(idError, ex1.getMessage());
            }
            throw new AlmacenDocumentoTramitacionException(idError, mensajeExcepcion);
        }
        // False whenever the database deletion did not succeed; failures never reach here, they
        // always end in an exception.
        return result;

    }

}
