package es.seltedor.agora.business.sge.plugin.documentos;

import es.seltedor.agora.business.sge.plugin.documentos.exception.TechnicalDocumentoException;
import es.seltedor.agora.business.sge.plugin.documentos.vo.Documento;
import es.seltedor.agora.business.sge.plugin.documentos.vo.DocumentoGestor;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.manager.MeLanbideDokusiManager;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.ConfigurationParameter;
import es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util.MeLanbideDokusiUtil;
import es.seltedor.util.conexion.AdaptadorSQLBD;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.beans.Lan6Documento;
import es.lanbide.lan6.adaptadoresPlatea.dokusi.servicios.Lan6DokusiServicios;
import es.lanbide.lan6.adaptadoresPlatea.excepciones.Lan6Excepcion;

import org.apache.log4j.Logger;

/**
 * Implementacion para el Gestor Dokusi de PLATEA
 * <p/>
 * En esta clase utilizaremos los servicios de LAN6, haciendo llamadas directas a dichos Servicios.
 * */
public class GestorDokusiImpl implements GestorDocumental {

    private Logger log = Logger.getLogger(GestorDokusiImpl.class);
    private static volatile GestorDokusiImpl instance = null;

    /**
     * Returns the shared instance and creates it on first use.
     */
    public static GestorDokusiImpl getInstance() {
        if (GestorDokusiImpl.instance == null) {
            synchronized (GestorDokusiImpl.class) {
                if (GestorDokusiImpl.instance == null) {
                    GestorDokusiImpl.instance = new GestorDokusiImpl();
                }
            }
        }
        return GestorDokusiImpl.instance;
    }
    @Override
    public String setDocumento(Documento dcmnt) throws TechnicalDocumentoException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] getDocumento(Documento dcmnt) throws TechnicalDocumentoException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean eliminarDocumento(Documento dcmnt) throws TechnicalDocumentoException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean modificarDocumento(Documento dcmnt) throws TechnicalDocumentoException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean setListaExpedientesRelacion(Documento dcmnt) throws TechnicalDocumentoException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean existeDocumento(Documento dcmnt) throws TechnicalDocumentoException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Replaces a stored document in Dokusi by saving the new content under a new OID, pointing the
     * relation tables at it and deleting the old one, then updating the document tables. Returns
     * true when the table updates succeed, and false when no new OID comes back. Every exception is
     * logged and rethrown unchanged.
     */
    @Override
    public boolean modificarDocumento(Documento dcmnt, String codTipoOrigen, String tipoDocumental) throws Exception {
        log.info("Entra en metodo modificarDocumento de la clase GestorDokusiImpl");
        boolean modificado = false;
        MeLanbideDokusiManager _meLanbideDokusiManager = MeLanbideDokusiManager.getInstance();
        
        if ( dcmnt == null){
            log.info("Nos llega el documento a null -- Va a dar error No podemos hacer la modificacion");
        }
        // A null dcmnt is only logged above. doc.getCodMunicipio() then throws NullPointerException,
        // which is only logged, and doc.getNumeroExpediente() throws it again, which the outer catch
        // logs and rethrows. A non-null argument must be a DocumentoGestor.
        DocumentoGestor doc = (DocumentoGestor) dcmnt;
        String oid = "";
        AdaptadorSQLBD adapt = null;
        // A failure to get the adapter is only logged, so adapt stays null and is still passed to
        // every lookup and update below.
        try{
            adapt = _meLanbideDokusiManager.getAdaptSQLBD(String.valueOf(doc.getCodMunicipio()));
        }catch(Exception ex){
            log.error("No se pudo recuperar el adaptador para la conexion de BD - Desde " + this.getClass().getName() , ex);
        }
        try {
            String idProcedimiento = MeLanbideDokusiUtil.getCodigoProcedimientoPlateaFromNumeroExpediente(doc.getNumeroExpediente(),adapt);
            // The Dokusi services are built per procedure, so a null or empty procedure code stops
            // the method before any call reaches Dokusi.
            if (idProcedimiento == null || idProcedimiento.equals("")) {
                log.info("No se ha recueprado correctamente el codigo del procedimiento para platea del MELANBIDE_DOKUSI.properties - Al Modificar un documento :  " + doc.getCodProcedimiento());
                throw new Exception("Codigo Procedimiento de Platea no recuperado del Properties. " + doc.getCodProcedimiento());
            }
            log.info("Lan6DokusiServicios servicios = new Lan6DokusiServicios(" + idProcedimiento + "); - para modficiar documento en GestorDokusiImpl");
            Lan6DokusiServicios servicios = new Lan6DokusiServicios(idProcedimiento);
            Lan6Documento lan6DocumentoModificar = new Lan6Documento();
            Lan6Documento lan6DocumentoNuevoModificado = new Lan6Documento();
            // The OID comes from the Flexia data for this document and origin type. It is the one
            // deleted once the new copy has been saved.
            oid = _meLanbideDokusiManager.recuperaOIDDocumentoConDatosFlexia(doc,codTipoOrigen,adapt);
            lan6DocumentoModificar = servicios.consultarDocumento(oid);
            // This lookup only confirms that the document exists and provides its format for the
            // log. The new document below copies nothing from it.
            if (lan6DocumentoModificar == null) {
                log.info("Lan6Documento lan6DocumentoModificar = servicios.consultarDocumento(" + oid + ") -- Ha Devuelto Null -- No se ha podido recuperar el documento del Gestor DOKUSI");
                throw new Exception("No se puede modificar el documento - Documento no recuperado en Dokusi : " + oid +" - " + doc.getNombreDocumento());
            }
            log.info("Lan6Documento lan6DocumentoModificar = servicios.consultarDocumento(" + oid + ") -- recuperado Correctamente del Gestor DOKUSI");
            String oid_anterior = oid;
            log.info("Hemos Recuperado el Documento de Dokusi " + oid_anterior);
            String oid_nuevo = "";

            // The new document gets only the new content and the metadata set below. Fields not
            // set here keep the Lan6Documento defaults.
            lan6DocumentoNuevoModificado.setContenido(doc.getFichero());
            String[] listaCaracteresNoPermitidos = MeLanbideDokusiManager.getInstance().getListaCaracteresNoPermitidos(doc.getCodMunicipio());
            String nombreDoc = doc.getNombreDocumento();
            String tituloDoc = doc.getNombreDocumento();
            // Name and title come from the same call on getNombreDocumento. If the list is null or
            // empty, or the replacement throws, the document is saved with the name as sent.
            try{
                if( listaCaracteresNoPermitidos != null && listaCaracteresNoPermitidos.length > 0){
                    nombreDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(doc.getNombreDocumento(), listaCaracteresNoPermitidos, doc.getCodMunicipio());
                    tituloDoc = MeLanbideDokusiManager.getInstance().sustituirCaracteresEspeciales(doc.getNombreDocumento(), listaCaracteresNoPermitidos, doc.getCodMunicipio());
                }
            }catch(Exception ex){
                log.error("Error en al Comprobar Caracteres No permitidos en el Nombre del Fichero a Subir a DOKUSI",ex);
            }
            lan6DocumentoNuevoModificado.setNombre(nombreDoc);
            log.info("lan6DocumentoModificar.setNombre(nombreDoc)" + nombreDoc);
            
            // Extension matches are exact and case-sensitive. For example ".jpg" becomes "jpg",
            // "shtml" becomes "html", and "xsig" or "dat" become "xml". doc is changed in place,
            // so later table updates receive the normalised value.
            if ( ".jpg".equals(doc.getExtension())){
                doc.setExtension("jpg");
            }
            if ( "shtml".equals(doc.getExtension())){
                doc.setExtension("html");
            }
            if ( "xsig".equals(doc.getExtension()) || "dat".equals(doc.getExtension()))
            {
                doc.setExtension("xml");
            }
            // A null or empty extension is guessed from the cleaned name, or from the name as sent
            // when no replacement took place.
            if ( doc.getExtension() == null || doc.getExtension().isEmpty())
            {
                doc.setExtension(MeLanbideDokusiUtil.guessExtensionFromName(nombreDoc));
            }
            lan6DocumentoNuevoModificado.setFormat(doc.getExtension());

            log.info("lan6DocumentoModificar.setFormat(doc.getExtension()) : " + doc.getExtension() + " Extension del documento recuperado de Dokusi : " + lan6DocumentoModificar.getFormat() );

            // An empty tipoDocumental falls back to "ejgv_d_archivo". A null one throws
            // NullPointerException.
            lan6DocumentoNuevoModificado.setTipoDocumental(tipoDocumental.equals("") ? "ejgv_d_archivo" : tipoDocumental);
            lan6DocumentoNuevoModificado.setOrigen("ADMINISTRACION");
            lan6DocumentoNuevoModificado.setTitulo(tituloDoc);
            // Only origin "DT" gets the PDF-A, conversion and localizer flags. Other origins keep
            // the Lan6Documento defaults for them.
            if (codTipoOrigen.equals("DT")){
                // Both parameters switch their option on only for the exact value "1"; any other
                // value turns it off.
                final String convertirPDF = ConfigurationParameter.getParameter("CONVERTIR_PDF", "MELANBIDE_DOKUSI");
                final String addLocalizacion = ConfigurationParameter.getParameter("ADD_LOCALIZADOR", "MELANBIDE_DOKUSI");
                if ("pdf".equalsIgnoreCase(lan6DocumentoNuevoModificado.getFormat())) {
                    log.info("ASignamos PDFA ");
                    lan6DocumentoNuevoModificado.setPDFA(true);
                }
                // Si pide que se convierta a PDF comprobaremos que no venga el documento en ese formato, para no hacerlo.
                // Si el documento ya viene en PDF, simpre le asignaremos el PDFA=1 para que me convierta y haga pdf-A
                if (convertirPDF.equals("1") && !"pdf".equalsIgnoreCase(lan6DocumentoNuevoModificado.getFormat())) {
                    lan6DocumentoNuevoModificado.setConvertirAPdf(true);
                } else {
                    lan6DocumentoNuevoModificado.setConvertirAPdf(false);
                }
                // ---- Añadir localizador
                if (addLocalizacion.equals("1")) {
                    lan6DocumentoNuevoModificado.setConLocalizador(true);
                } else {
                    lan6DocumentoNuevoModificado.setConLocalizador(false);
                }
            }
            String metadatoNaturaleza = MeLanbideDokusiManager.getInstance().getMetadatoNaturalezaxTipoDocumentoFromProperties("DT");
            lan6DocumentoNuevoModificado.setNaturaleza(metadatoNaturaleza);
            log.info("lan6Documento.setTitulo: " + tituloDoc + " "
                        + "lan6Documento.setNombre: " + nombreDoc + " "
                        + "lan6Documento.setFormat: " + lan6DocumentoNuevoModificado.getFormat() + " "
                        + "lan6Documento.setNaturaleza: " + metadatoNaturaleza + " "
                        + "lan6Documento.setPDFA: " + lan6DocumentoNuevoModificado.isPDFA() + " "
                        + "lan6Documento.setConvertirAPdf: " + lan6DocumentoNuevoModificado.isConvertirAPdf()
            );
            
            //MODIFICAR DOCUMENTO = ALTA y BORRADO + Updates de sus OIDS en BD. 
            try {
                // Order matters: the new document is saved before the old one is deleted. A failed
                // save rethrows here, so the original stays in Dokusi and the tables keep its OID.
                oid_nuevo = servicios.guardarDocumento(lan6DocumentoNuevoModificado);  //Servicio DOKUSI para ALTA DE DOCUMENTO
                log.info("Hemos dado de alta un documento al actualizar documento - OID _Nuevo: " + oid_nuevo);
            } catch (Lan6Excepcion e) {
                e.printStackTrace();
                log.info("Error en " + this.getClass().getName() + " Al Guardar documento - generando un nevo OID para modificacion de documentos", e);
                throw e;
            }
            // With a null or empty new OID, nothing is deleted, no table is updated and the method
            // returns false.
            if (oid_nuevo != null && !oid_nuevo.isEmpty()) {
                //actualizamos el OID en las tablas de relacion
                if ( !oid_anterior.equals(oid_nuevo)){
                    // The relation tables are rewritten only when Dokusi returned a different OID.
                    modificado = _meLanbideDokusiManager.updateOIDDokusiTablasRelacion(oid_nuevo,doc, codTipoOrigen,adapt);
                    log.info("Se ha hecho update correctamente del oid : " + oid_anterior + " al nuevi oid del documento actualizado. " + oid_nuevo);
                }
                // The delete uses the OID read from the Flexia data, once the relation points at the
                // new one. If it throws, the document table update below is skipped.
                String resultado = servicios.borrarDocumento(oid);
                log.info("Resultado devuelto por el servicio al borrar " + resultado + " **  Fin resulado - Si no hay Excepction ha ido bien.");
                //Actualizar en las tablas de documentos, sin el contenido del fichero
                
                doc.setFichero(null);
                // The content was cleared just above so the file bytes are not written to the
                // document tables. The caller's doc comes back without its content. A failed
                // relation update keeps the result false.
                modificado = _meLanbideDokusiManager.updateTablasDocumentosalModificarDoc(doc,codTipoOrigen,adapt) && (modificado || oid_anterior.equals(oid_nuevo));
                log.info("Se ha hecho update correctamente en las tablas de documentos al modificar un doc, en dokusi (Borrado y alta nuevo doc) oid BBDD inicial : " + oid_anterior + " al oid devuelto servicios documento actualizado. " + oid_nuevo+ "  " + doc.getNumeroExpediente() + doc.getNumeroRelacion() +
                        " Tramite(Visuble)/Ocurrencia/Numdoc"+ doc.getCodTramite() + "(" + doc.getCodTramiteVisible() + ")" + "/" + doc.getOcurrenciaTramite() + "/" + doc.getNumeroDocumento() );
            } else {
                log.info("No se ha podido dar de alta en el gestor un documento al modificar.");
            }
        } catch (Lan6Excepcion e1) {
            // Lan6Excepcion must stay before Exception because it is the narrower catch. Both
            // branches only log and rethrow.
            log.error("Error en " + this.getClass().getName() + "Al Modificar un Documento Existente en el Gestor", e1);
            throw e1;
        }catch (Exception ex) {
            log.error("Error en " + this.getClass().getName() + "Al Modificar un Documento Existente en el Gestor", ex);
            throw ex;
        }

        return modificado;
    }

    
}
