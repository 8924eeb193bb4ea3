package es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.util;

/**
 * Fichero con las constantes\parametros para el modulo ME_LANBIDE_DOKUSI
 */
public class ConstantesMeLanbide_Dokusi {
    
    //Nombre del parametro NOMBRE_PLUGIN_ALMACENAMIENTO en el fichero de propiedades
    public static final String NOMBRE_PLUGIN_ALMACENAMIENTO = "NOMBRE_PLUGIN_ALMACENAMIENTO";
    
    //Fichero de propiedades
    public static final String FICHERO_PROPIEDADES = "MELANBIDE_DOKUSI";
    
    //Valor del parametro NOMBRE_PLUGIN_ALMACENAMIENTO para el plugin Dokusi
    public static final String PLUGIN_ALMACENAMIENTO_DOKUSI = "DOKUSI";
    
    //Tablas para relacion de documentos con sus codigos de Dokusi
    public static final String TABLA_MELANBIDE_DOKUSI_RELDOC_TRAMIT = "TABLA_MELANBIDE_DOKUSI_RELDOC_TRAMIT";
    /**
     * In this group each value is the same text as its constant name.
     */
    public static final String TABLA_MELANBIDE_DOKUSI_RELDOC_DOCEXT = "TABLA_MELANBIDE_DOKUSI_RELDOC_DOCEXT";
    public static final String TABLA_MELANBIDE_DOKUSI_RELDOC_DOCPRE = "TABLA_MELANBIDE_DOKUSI_RELDOC_DOCPRE";
    public static final String TABLA_MELANBIDE_DOKUSI_RELDOC_DOCCSE = "TABLA_MELANBIDE_DOKUSI_RELDOC_DOCCSE";
    public static final String TABLA_MELANBIDE_DOKUSI_RELDOC_DOCCST = "TABLA_MELANBIDE_DOKUSI_RELDOC_DOCCST";
    public static final String TABLA_MELANBIDE_DOKUSI_RELDOC_RELEXP = "TABLA_MELANBIDE_DOKUSI_RELDOC_RELEXP";
    public static final String TABLA_MELANBIDE_DOKUSI_RELDOC_EXTNOT = "TABLA_MELANBIDE_DOKUSI_RELDOC_EXTNOT";
    
    //Tablas de registro de tipos de documento en campos suplementarios Dokusi
    public static final String TABLA_MELANBIDE_DOKUSI_TIPODOC_CSE = "TABLA_MELANBIDE_DOKUSI_TIPODOC_CSE";
    /**
     * The values equal their names here as well.
     */
    public static final String TABLA_MELANBIDE_DOKUSI_TIPODOC_CST = "TABLA_MELANBIDE_DOKUSI_TIPODOC_CST";
    public static final String TABLA_MELANBIDE_DOKUSI_TIPODOC_TRAM = "TABLA_MELANBIDE_DOKUSI_TIPODOC_TRAM";

    //Tablas para busqueda de documentos
    public static final String TABLA_DOCUMENTOS_TRAMITACION = "TABLA_E_CRD";
    /**
     * From here the value differs from the name: TABLA_DOCUMENTOS_TRAMITACION holds "TABLA_E_CRD".
     * Search by value, not by name, when tracing where each one is read.
     */
    public static final String TABLA_OTROS_DOCUMENTOS_FLEXIA = "TABLA_E_DOC_EXT";
    public static final String TABLA_DOCUMENTOS_REGISTRO = "TABLA_R_RED";
    public static final String TABLA_DOCUMENTOS_PRESENTADOS = "TABLA_E_DOCS_PRESENTADOS";
    public static final String TABLA_DOCUMENTOS_RELACION_DOC_PRESE_EXP = "TABLA_E_DOE";
    public static final String TABLA_DOCUMENTOS_CAMPO_VARIABLE_EXP = "TABLA_E_TFI";
    public static final String TABLA_DOCUMENTOS_CAMPO_VARIABLE_TRAM = "TABLA_E_TFIT";
    public static final String TABLA_DOCUMENTOS_RELACION_EXPEDIENTES = "TABLA_G_CRD";
    public static final String TABLA_DOCUMENTOS_EXTERNOS_NOTIFICACION = "TABLA_ADJUNTO_EXT_NOTIFICACION";
    
    //Propiedades de la gestión de documentos escaneados en anotación de registro
    public static final String CODIGO_PROC_DOCS_ESCANEADOS_REGISTRO = "CODIGO_PROC_DOCS_ESCANEADOS_REGISTRO";
    /**
     * This is a second key beside CODIGO_PROC_DOCS_ESCANEADOS_REGISTRO. The two values differ only
     * by the _FIN_DIGITALIZACION suffix.
     */
    public static final String CODIGO_PROC_DOCS_ESCANEADOS_REGISTRO_FIN_DIGITALIZACION = "CODIGO_PROC_DOCS_ESCANEADOS_REGISTRO_FIN_DIGITALIZACION";
    //Tabla de anotaciones de registro
    public static final String TABLA_ANOTACIONES_REGISTRO = "TABLA_R_RES";
    
    //Tablas para configuracion de los plugins
    public static final String TABLA_PLUGIN_PROCEDIMIENTOS = "TABLA_PLUGIN_PROCEDIMIENTOS";
    public static final String TABLA_PLUGIN_ALAMACENES_DISPO = "TABLA_PLUGIN_ALAMACENES_DISPO";
    /**
     * Unlike its neighbours, this value has no TABLA_ prefix ("PLUGIN_DOC_REGISTRO"). Do not
     * change it to fit the pattern.
     */
    public static final String TABLA_PLUGIN_REGISTRO = "PLUGIN_DOC_REGISTRO";
    /**
     * It also has no TABLA_ prefix.
     */
    public static final String TABLA_PLUGIN_DOCEXTPORTAFIRMAS = "PLUGIN_DOC_EXT_PORTAFIRMAS";
    
    public static final String TABLA_A_PLT = "TABLA_A_PLT";
        
    //Codigo especial para confirmar que es un documento de tramitación
    public static final String CODIGO_DOCUMENTO_TRAMITACION = "DT";
    
    //Codigo especial para confirmar que es un documento externo
    public static final String CODIGO_DOCUMENTO_EXTERNO = "DE";
    
    //Codigo especial para confirmar que es un documento de registro
    public static final String CODIGO_DOCUMENTO_REGISTRO = "DR";

    //Codigo especial para confirmar que es un documento presentado
    public static final String CODIGO_DOCUMENTO_PESENTADO = "DP";


    //Codigo especial para confirmar que es un documento de campo suplementario de expediente
    public static final String CODIGO_DOCUMENTO_CAMPOSUPLEXP = "DCSE";

    //Codigo especial para confirmar que es un documento de campo suplementario de tramite
    public static final String CODIGO_DOCUMENTO_CAMPOSUPLTRA = "DCST";

    //Codigo especial para confirmar que es un documento de relacion de expedientes
    public static final String CODIGO_DOCUMENTO_RELACIONEXPTES = "DCRE";
    
    //Codigo especial para confirmar que es un documento externo de los que tiene la notificacion en una tabla
    public static final String CODIGO_DOCUMENTO_EXTERNO_NOTIFICACION = "DEAN";
    
    //Prefijos de parametros
    public static final String PREFIJO_ID_PROC = "ID_PROC_";

    //Secuencia para obtener el código de los documentos de la notificacion
    public static final String SEQUENCE_DOC_EXTERNO_NOTIFICACION = "SEQUENCE_SEQ_FILE_EXT_NOTIFICACION";
    
    /**
     * Sequence values carry a SEQUENCE_ prefix before the sequence name, like the notification
     * sequence above.
     */
    public static final String SEQUENCE_DOC_EXTERNO = "SEQUENCE_SEQ_E_DOC_EXT";
    
    public static final String SEQUENCE_DOC_PRESENTADO = "SEQUENCE_SEQ_E_DOCS_PRESENTADOS";
        
    //Propiedades para saber si podemos añadir localizador o debemos convertir el documento a pdf
    public static final String BOOLEAN_ADD_LOCALIZADOR = "ADD_LOCALIZADOR";
    /**
     * Despite the BOOLEAN_ in the names, these values are property names, not flags.
     */
    public static final String BOOLEAN_CONVERTIR_PDF = "CONVERTIR_PDF";

    //Otros parametros utilizados
    public static final String GUION = "-";
    public static final String GUION_BAJO = "_";
    public static final String DOT = ".";
    public static final String CERO = "0";
    /**
     * This is a single "@" character.
     */
    public static final String ELEMENTO_REEMPLAZAR = "@";
    public static final String SUFIJO_EXT = "EXT";
    
    //Nombre del parametro de los documentos firmados
    public static final String NOMBRE_PARAM_FIRMA = "NOMBRE_PARAM_FIRMA";
    
    //Tipos de datos estandar para marcar en dokusi
    public static final String TIPO_CODIFICACION_ESTANDAR = "UTF_8";
    public static final String TIPO_MIME_ESTANDAR = "application/octet-stream";

    //Extensiones de documento
    public static final String EXTENSION_DOC_WORD = "doc";
    /**
     * Extensions are stored lowercase and without the leading dot. DOT is kept as a separate
     * constant.
     */
    public static final String EXTENSION_DOCX_WORD = "docx";
    public static final String EXTENSION_ODT_LIBREOFFICE = "odt";
    public static final String EXTENSION_PDF = "pdf";

    /**
     * Yes/no flags have two spellings, the full word (SI/NO) and a single letter (S/N). Both sets
     * exist side by side.
     */
    public static final String LITERAL_NO = "NO";
    public static final String LITERAL_SI = "SI";
    public static final String LITERAL_NO_N = "N";
    public static final String LITERAL_SI_S = "S";

    //Otros parametros
    public static final String PREFIJO_TABLAS_HISTORICO = "PREFIJO_TABLAS_HISTORICO";

    //Tipos mime utilizados
    public static final String MIME_TYPE_DOC  = "application/msword";
    /**
     * Each MIME type is a standard type string for the file format named by its constant.
     */
    public static final String MIME_TYPE_PDF  = "application/pdf";
    public static final String MIME_TYPE_XLS  = "application/vnd.ms-excel";
    public static final String MIME_TYPE_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String MIME_TYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String MIME_TYPE_ODT  = "application/vnd.oasis.opendocument.text";
    
    //Metadatatos naturaleza 
    public static final String METADATATO_NATURALEZA_1_PAPEL = "METADATATO_NATURALEZA_1";
    /**
     * The meaning lives only in the constant name. The values are keys numbered 1 to 6, so the
     * number in the name and the value must stay in step.
     */
    public static final String METADATATO_NATURALEZA_2_PAPEL_COMPULSADO = "METADATATO_NATURALEZA_2";
    public static final String METADATATO_NATURALEZA_3_ELECTRONICO = "METADATATO_NATURALEZA_3";
    public static final String METADATATO_NATURALEZA_4_DIGITALIZADO = "METADATATO_NATURALEZA_4";
    public static final String METADATATO_NATURALEZA_5_DIGITALIZADO_COPIA_AUTENTICA = "METADATATO_NATURALEZA_5";
    public static final String METADATATO_NATURALEZA_6_DIGITALIZADO_COMPULSADO = "METADATATO_NATURALEZA_6";
    
    //Procedimiento de reintegros
    public static final String COD_PROCEDIMIENTO_REINT = "REINT";
    /**
     * This is the supplementary field code paired with the REINT procedure code above.
     */
    public static final String COD_CAMPO_SUPLE_REINT_NUMEXPEDIENTE = "NUMEXPSUPLEMENTARIO";
    
}
