package es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception;

/**
 * Error codes (COD_) and messages (MEN_) for the Dokusi plugin, grouped by calling module. Each
 * COD_ pairs with the MEN_ of the same suffix. Every code here is at most 25 characters long. The
 * shortened words keep the longest codes at exactly 25: FLEX_PLU_DOK_SETD_TRA_REL,
 * FLEX_PLUG_DOK_DELD_ALLCST and PLUG_DOK_ERR_MET_NOSUPPOR. New codes should stay within that
 * length to match.
 */
public class ConstantesGestionErroresDokusi { 
    
    // ---------- APARTADO PARA MODULOS CONFIGURADOS --- PLATEA = DOKUSI
    
    public static final String SISTEMA_ORIGEN_FLEXIA = "PLUGIN_DOKUSI_FLEXIA_APP";
    /**
     * Origin system identifiers, one per module that calls the plugin: the Flexia application, the
     * registry web service and the processing web service.
     */
    public static final String SISTEMA_ORIGEN_WSREGISTRO = "PLUGIN_DOKUSI_WSREGISTRO";
    public static final String SISTEMA_ORIGEN_WSTRAMITACION = "PLUGIN_DOKUSI_WSTRAMITACION";
    
    /**
     * Used as the message text when a Lan6Excepcion has no message at index 0 of getMessages().
     */
    public static final String LAN6EXCEPCION_SINMENSAJEERROR_MSG = "No se ha recibido mensaje de error en la excepcion Lan6Excepcion.getMessages().get(0)";
    
    /**
     * Module names, one per origin above.
     */
    public static final String NOMBRE_MODULO_DOKUSI_APPFLEXIA = "APP_DOKUSI";
    public static final String NOMBRE_MODULO_DOKUSI_WSTRAMITACION = "WSTRAMITACION_DOKUSI";
    public static final String NOMBRE_MODULO_DOKUSI_WSREGISTRO = "WSREGISTRO_DOKUSI";
    
    // ---------- APARTADO PARA ERRORES COMUN, O DE ERROR GENERICOS NO CONTROLADOS (CUALQUIER EXCEPCION)
    
    public static final String COD_ERROR_GENERICO = "PLUG_DOK_ERROR_GENERICO";
    /**
     * Generic code and message for any exception that no specific code below covers.
     */
    public static final String MEN_ERROR_GENERICO = "Se ha presentado una Exception general en el Plugin de Dokusi";
    /**
     * For plugin methods that have no implementation.
     */
    public static final String COD_ERROR_MET_NOSUPPOR = "PLUG_DOK_ERR_MET_NOSUPPOR";
    public static final String MEN_ERROR_MET_NOSUPPOR = "Método no Soportado por el plugin DOKUSI. Metodo no implementado.";
    
    /**
     * For a failed lookup of the procedure code. Without that code the Dokusi services cannot be
     * instantiated.
     */
    public static final String COD_FLEX_ERROR_CODPROCEDIMIENTO = "FLEX_PLUG_DOK_CODPROCED";
    public static final String MEN_FLEX_ERROR_CODPROCEDIMIENTO = "No se ha podido recuperar el codigo del procedimiento para instanciar los servicios de Dokusi";
    
    // ---------- APARTADO PARA ERRORES CONTROLADOS DEL MODULO APP  **************************************************   
    //  COD_FLEX_     -> CODIGO DE ERROR CONTROLADO DEL INTEGRADOR POR FLEXIA
    //  FLEX_PLUG_DOK_ -> CODIGO DE ERROR CONTROLADO FLEXIA - PLUGIN DOKUSI

    /* --- METODOS RELACIONADOS CON METODOS DE DOCUMENTOS ***************************************/
    //METODO setDocumento()
    public static final String COD_FLEX_ERROR_SETDOCUMENTO_TRAMI = "FLEX_PLUG_DOK_SETDOC_TRAM";
    // SE TRATA DE UN ERROR CONTROLADO DEL PLUGIN EN FLEXIA. EL METODOS setDocumento() de dokusi App Flexia.
    public static final String MEN_FLEX_ERROR_SETDOCUMENTO_TRAMI = "Error al dar de alta un documento de tramitación en Dokusi. LLamada Metodo SetDocumento()";

    // METODO getDocumento()
    public static final String COD_FLEX_ERROR_GETDOCUMENTO_TRAMI = "FLEX_PLUG_DOK_GETDOC_TRAM";
    // SE TRATA DE UN ERROR CONTROLADO DEL PLUGIN EN FLEXIA. EL METODOS getDocumento() de dokusi App Flexia.
    public static final String MEN_FLEX_ERROR_GETDOCUMENTO_TRAMI = "Error al recuperar un documento de tramitación en Dokusi. LLamada Metodo getDocumento()";
    
    // METODO eliminarDocumento()
    public static final String COD_FLEX_ERROR_DELDOCUMENTO_TRAMI = "FLEX_PLUG_DOK_DELDOC_TRAM";
    // SE TRATA DE UN ERROR CONTROLADO DEL PLUGIN EN FLEXIA. EL METODOS eliminarDocumento() de dokusi App Flexia.
    public static final String MEN_FLEX_ERROR_DELDOCUMENTO_TRAMI = "Error al eliminar un documento de tramitación en Dokusi. LLamada Metodo eliminarDocumento()";
    
    /* --- METODOS RELACIONADOS CON METODOS DE DOCUMENTOS Y RELACIONES DE EXPEDIENTES ***************************************/
    //METODO setDocumento()
    public static final String COD_FLEX_ERROR_SETDOCUMENTO_TRAMI_REL = "FLEX_PLU_DOK_SETD_TRA_REL";
    // SE TRATA DE UN ERROR CONTROLADO DEL PLUGIN EN FLEXIA. EL METODOS setDocumento() de dokusi App Flexia.
    public static final String MEN_FLEX_ERROR_SETDOCUMENTO_TRAMI_REL = "Error al dar de alta un documento de tramitación en Dokusi, para una relación de expedientes. LLamada Metodo SetDocumento()";

    // METODO getDocumento()
    public static final String COD_FLEX_ERROR_GETDOCUMENTO_TRAMI_REL = "FLEX_PLU_DOK_GETD_TRA_REL";
    // SE TRATA DE UN ERROR CONTROLADO DEL PLUGIN EN FLEXIA. EL METODOS getDocumento() de dokusi App Flexia.
    public static final String MEN_FLEX_ERROR_GETDOCUMENTO_TRAMI_REL = "Error al recuperar un documento de tramitación en Dokusi, para una relación de expedientes. LLamada Metodo getDocumento()";
    
    // METODO eliminarDocumento()
    public static final String COD_FLEX_ERROR_DELDOCUMENTO_TRAMI_REL = "FLEX_PLU_DOK_DELD_TRA_REL";
    // SE TRATA DE UN ERROR CONTROLADO DEL PLUGIN EN FLEXIA. EL METODOS eliminarDocumento() de dokusi App Flexia.
    public static final String MEN_FLEX_ERROR_DELDOCUMENTO_TRAMI_REL = "Error al eliminar un documento de tramitación en Dokusi, para una relación de expedientes. LLamada Metodo eliminarDocumento()";
    
    /** ************************************************************************************************************************ */
    //METODO setDocumentoExterno()
    public static final String COD_FLEX_ERROR_SETDOC_EXT = "FLEX_PLUG_DOK_SETDOC_EXT";
    /**
     * External documents: the SET, GET and DEL codes follow the set, get and delete method names.
     */
    public static final String MEN_FLEX_ERROR_SETDOC_EXT = "Error al dar de alta un documento externo de DOKUSI. LLamada Metodo setDocumentoExterno()";
    // METODO getDocumentoExterno
    public static final String COD_FLEX_ERROR_GETDOC_EXT = "FLEX_PLUG_DOK_GETDOC_EXT";
    public static final String MEN_FLEX_ERROR_GETDOC_EXT = "Error al consultar documento externo de DOKUSI. LLamada Metodo getDocumentoExterno()";
    // METODO eliminarDocumentoExterno
    public static final String COD_FLEX_ERROR_DELDOC_EXT = "FLEX_PLUG_DOK_DELDOC_EXT";
    public static final String MEN_FLEX_ERROR_DELDOC_EXT = "Error al eliminar un documento externo de DOKUSI. LLamada Metodo eliminarDocumentoExterno()";
    
     /** ************************************************************************************************************************ */
    
     //METODO setDocumentoPresentado()
    public static final String COD_FLEX_ERROR_SETDOC_PRE = "FLEX_PLUG_DOK_SETDOC_PRE";
    /**
     * Documents presented with an expediente: the same SET, GET and DEL scheme.
     */
    public static final String MEN_FLEX_ERROR_SETDOC_PRE = "Error al dar de alta un documento presentado de DOKUSI. LLamada Metodo setDocumentoPresentado()";
    // METODO getDocumentoPresentado
    public static final String COD_FLEX_ERROR_GETDOC_PRE = "FLEX_PLUG_DOK_GETDOC_PRE";
    public static final String MEN_FLEX_ERROR_GETDOC_PRE = "Error al consultar documento presentado de DOKUSI. LLamada Metodo getDocumentoPresentado()";
    // METODO eliminarDocumentoPresentado
    public static final String COD_FLEX_ERROR_DELDOC_PRE = "FLEX_PLUG_DOK_DELDOC_PRE";
    public static final String MEN_FLEX_ERROR_DELDOC_PRE = "Error al eliminar un documento presetnado de DOKUSI. LLamada Metodo eliminarDocumentoPresentado()";
    
    /** ************************************************************************************************************************ */
    
    //METODO setDocumentoDatoSuplementarioExpediente()
    public static final String COD_FLEX_ERROR_SETDOC_CSE = "FLEX_PLUG_DOK_SETDOC_CSE";
    /**
     * CSE marks documents in a supplementary field at expediente level.
     */
    public static final String MEN_FLEX_ERROR_SETDOC_CSE = "Error al dar de alta un documento en un campo suplementario a nivel de Expediente en DOKUSI. LLamada Metodo setDocumentoDatoSuplementarioExpediente()";
    // METODO getDocumentoDatosSuplementarios
    public static final String COD_FLEX_ERROR_GETDOC_CSE = "FLEX_PLUG_DOK_GETDOC_CSE";
    public static final String MEN_FLEX_ERROR_GETDOC_CSE = "Error al consultar un documento en un campo suplementario a nivel de Expediente en DOKUSI. LLamada Metodo getDocumentoDatosSuplementarios()";
    // METODO eliminarDocumentoDatosSuplementarios
    public static final String COD_FLEX_ERROR_DELDOC_CSE = "FLEX_PLUG_DOK_DELDOC_CSE";
    public static final String MEN_FLEX_ERROR_DELDOC_CSE = "Error al eliminar un documento en un campo suplementario a nivel de Expediente en DOKUSI. LLamada Metodo eliminarDocumentoDatosSuplementarios()";
   
    /** ************************************************************************************************************************ */
    
    //METODO setDocumentoDatoSuplementarioTramite()
    public static final String COD_FLEX_ERROR_SETDOC_CST = "FLEX_PLUG_DOK_SETDOC_CST";
    /**
     * CST marks documents in a supplementary field at tramite level.
     */
    public static final String MEN_FLEX_ERROR_SETDOC_CST = "Error al dar de alta un documento en un campo suplementario a nivel de Tramite en DOKUSI. LLamada Metodo setDocumentoDatoSuplementarioTramite()";
    // METODO getDocumentoDatoSuplementarioTramite
    public static final String COD_FLEX_ERROR_GETDOC_CST = "FLEX_PLUG_DOK_GETDOC_CST";
    public static final String MEN_FLEX_ERROR_GETDOC_CST = "Error al consultar un documento en un campo suplementario a nivel de Tramite en DOKUSI. LLamada Metodo getDocumentoDatoSuplementarioTramite()";
    // METODO eliminarDocumentoDatoSuplementarioTramite
    public static final String COD_FLEX_ERROR_DELDOC_CST = "FLEX_PLUG_DOK_DELDOC_CST";
    public static final String MEN_FLEX_ERROR_DELDOC_CST = "Error al eliminar un documento en un campo suplementario a nivel de Tramite en DOKUSI. LLamada Metodo eliminarDocumentoDatoSuplementarioTramite()";
    
    /** ************************************************************************************************************************ */
    
    //METODO setDocumentoRegistro()
    public static final String COD_FLEX_ERROR_SETDOC_REG = "FLEX_PLUG_DOK_SETDOC_REG";
    /**
     * Registry documents: the same SET, GET and DEL scheme.
     */
    public static final String MEN_FLEX_ERROR_SETDOC_REG = "Error al dar de alta un documento de Registro en DOKUSI. LLamada Metodo setDocumentoRegistro()";
    // METODO getDocumentoRegistro
    public static final String COD_FLEX_ERROR_GETDOC_REG = "FLEX_PLUG_DOK_GETDOC_REG";
    public static final String MEN_FLEX_ERROR_GETDOC_REG = "Error al consultar un documento de Registro en DOKUSI. LLamada Metodo getDocumentoRegistro()";
    // METODO eliminarDocumentoRegistro
    public static final String COD_FLEX_ERROR_DELDOC_REG = "FLEX_PLUG_DOK_DELDOC_REG";
    public static final String MEN_FLEX_ERROR_DELDOC_REG = "Error al eliminar un documento de Registro en DOKUSI. LLamada Metodo eliminarDocumentoRegistro";
    
    /** ************************************************************************************************************************ */
    
    //METODO setDocumentoExternoNotificacion()
    public static final String COD_FLEX_ERROR_SETDOC_EXTN = "FLEX_PLUG_DOK_SETDOC_EXTN";
    /**
     * EXTN marks external notification documents, as distinct from EXT above.
     */
    public static final String MEN_FLEX_ERROR_SETDOC_EXTN = "Error al dar de alta un documento externo de notificacion  en DOKUSI. LLamada Metodo setDocumentoExternoNotificacion()";
    // METODO getDocumentoExternoNotificacion
    public static final String COD_FLEX_ERROR_GETDOC_EXTN = "FLEX_PLUG_DOK_GETDOC_EXTN";
    public static final String MEN_FLEX_ERROR_GETDOC_EXTN = "Error al consultar un documento externo de notificacion en DOKUSI. LLamada Metodo getDocumentoExternoNotificacion()";
    // METODO eliminarDocumentoExternoNotificacion
    public static final String COD_FLEX_ERROR_DELDOC_EXTN = "FLEX_PLUG_DOK_DELDOC_EXTN";
    public static final String MEN_FLEX_ERROR_DELDOC_EXTN = "Error al eliminar un documento externo de Notificacion en DOKUSI. LLamada Metodo eliminarDocumentoExternoNotificacion";
   
     /** ************************************************************************************************************************ */
    
    //METODO anadirFirmaDocumento()
    public static final String COD_FLEX_ERROR_SETFIRMADOC = "FLEX_PLUG_DOK_SETFIRMADOC";
    /**
     * Adding a signature to a document already stored in Dokusi.
     */
    public static final String MEN_FLEX_ERROR_SETFIRMADOC = "Error al anadir firma a un documento en Dokusi. LLamada Metodo anadirFirmaDocumento()";
  
     /** ************************************************************************************************************************ */
    
    //METODO eliminarTodosDocumentosDatosSuplementariosTramite()
    public static final String COD_FLEX_ERROR_DELDOC_ALLCST = "FLEX_PLUG_DOK_DELD_ALLCST";
    /**
     * This code covers the step that reads which supplementary field codes to delete, not the
     * delete itself.
     */
    public static final String MEN_FLEX_ERROR_DELDOC_ALLCST = "Error Recuperando los codigos de los campos Suplementarios a Borrar - Al eliminarTodosDocumentosDatosSuplementariosTramite - DOKUSI";
    
    
    
    // ---------- APARTADO PARA ERRORES CONTROLADOS DEL MODULO WS REGISTRO  **************************************************  
    // COD_WSREG?_*     -> CODIGO DE ERROR CONTROLADO DEL INTEGRADOR POR WS
    //  WSRE_ -> CODIGO DE ERROR CONTROLADO WS - PLUGIN DOKUSI ** DE REGISTRO
    
    /* APARTADO Servicios y Metodos gestion documentos */
    
    //METODO GUARDAR DOCUMENTOS REGISTRO
    public static final String COD_WSREG_ERROR_SETDOCUMENTO = "WSRE_";
    public static final String MEN_WSREG_ERROR_SETDOCUMENTO = "WSRE_";
    // ---------- APARTADO PARA ERRORES CONTROLADOS DEL MODULO WS Tramitacion  **************************************************  
    // COD_WSTRA?_*     -> CODIGO DE ERROR CONTROLADO DEL INTEGRADOR POR WS
    // WSTR_ -> CODIGO DE ERROR CONTROLADO WS - TRAMITACION
    
    /* APARTADO Servicios y Metodos gestion documentos */
    
    public static final String COD_WSTRA_ERROR_SETDOCUMENTO = "WSTR_PLUG_DOK_SETDOC_TRAM";
    public static final String MEN_WSTRA_ERROR_SETDOCUMENTO = "Error al dar de alta un documento de tramitación en Dokusi, Servicio invocado desde Web Service de Registro";
    
    
    // --------------------------------------------------------------------------------------------------------------------------------------- 
    
    /* APARTADO E LAS PROPERTIES DE LOS LOG 4 J  */
     public static final String FICHERO_PROPIEDADES_LOG4J = "log4j";
    /**
     * FICHERO_PROPIEDADES_LOG4J is the base name "log4j" with no extension. This key inside it
     * holds the rolling file path.
     */
    public static final String NOMBRE_KEY_FICHEROLOG_LOG4J = "log4j.appender.RollingFile.File";
    
    
    
}
