package es.seltedor.flexia.integracion.moduloexterno.melanbide_dokusi.exception.gestionmensaje;

// Clase definida para poder tener todas las constantes en un mismo sitio y poder reutilizarlas en las diferentes clases de edicion de propiedades
public class GestionMensajeErrorDokusiConstantes {

    // Establecemos el Nombre del Gestor
    public static String NOMBRE_GESTOR = "DOKUSI";
    // Establecemos las constantes para el nombre de las propiedades
    public static String LITERAL_TEXTO_ERROR_GENERICO_ = "TEXTO_ERROR_GENERICO_";
    /**
     * Names ending in "_" are prefixes and the ones without it are whole property names. Keep the
     * trailing underscore when adding similar entries.
     */
    public static String LITERAL_TEXTO_NO_MOSTRAR_MENSAJE_ERROR = "TEXTO_NO_MOSTRAR_MENSAJE_ERROR_";
    public static String LITERAL_ERROR = "ERROR";
    public static String LITERAL_ETIQUETA = "ETIQUETA";
    public static String LITERAL_ENTORNO = "ENTORNO";
    public static String LITERAL_CODIGOS_NO_MOSTRAR_MENSAJE = "CODIGOS_NO_MOSTRAR_MENSAJE";
    // Establecemos las constantes para las Etiquetas de los diferentes contenidos
    public static String ETIQUETA_ENTORNO = "ENTORNO_";
    /**
     * Every content label is a prefix ending in "_", following the ENTORNO_ pattern above.
     */
    public static String ETIQUETA_FECHAYHORA = "FECHAYHORA_";
    public static String ETIQUETA_ID = "ID_";
    public static String ETIQUETA_CODIGO = "CODIGO_";
    public static String ETIQUETA_DESCRIPCION = "DESCRIPCION_";
    public static String ETIQUETA_CRITICIDAD = "CRITICIDAD_";
    public static String ETIQUETA_PROCEDIMIENTO = "PROCEDIMIENTO_";
    public static String ETIQUETA_OID = "OID_";
    public static String ETIQUETA_IDFLEXIA = "IDFLEXIA_";
    public static String ETIQUETA_MENSAJE = "MENSAJE_";
    public static String ETIQUETA_CAUSA = "CAUSA_";
    public static String ETIQUETA_ORIGEN = "ORIGEN_";
    public static String ETIQUETA_METODO = "METODO_";
    public static String ETIQUETA_LOG = "LOG_";
    public static String ETIQUETA_EVENTO = "EVENTO_";
    public static String ETIQUETA_OBSERVACIONES_ = "OBSERVACIONES_";
    public static String ETIQUETA_EXCEPCION = "EXCEPCION_";
    public static String ETIQUETA_TRAZA = "TRAZA_";
    
}
