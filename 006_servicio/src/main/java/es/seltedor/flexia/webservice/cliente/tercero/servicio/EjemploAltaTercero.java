package es.seltedor.flexia.webservice.cliente.tercero.servicio;

import es.seltedor.flexia.webservice.cliente.tercero.datos.InfoConexionVO;
import es.seltedor.flexia.webservice.cliente.tercero.datos.ResultadoAltaTerceroVO;
import es.seltedor.flexia.webservice.cliente.tercero.datos.TerceroVO;

/**
 * Ejemplo: hace la parte del llamador. Da de alta el tercero indicado en el servicio web de terceros
 * (el de WSTercero.properties, que ha de estar arrancado) e imprime el resultado.
 * Uso: EjemploAltaTercero documento nombre organizacion [ignorarDuplicado]
 */
public class EjemploAltaTercero {

    public static void main(String[] args) throws Exception {
        TerceroVO tercero = new TerceroVO();
        tercero.setDocumento(args[0]);
        tercero.setNombre(args[1]);
        InfoConexionVO parametros = new InfoConexionVO();
        parametros.setOrganizacion(args[2]);
        boolean ignorarDuplicado = args.length > 3 && Boolean.parseBoolean(args[3]);
        WSTerceroService servicio = new WSTerceroServiceLocator();
        ResultadoAltaTerceroVO resultado = servicio.getWSTerceroPort().altaTercero(tercero, false, ignorarDuplicado, parametros);
        System.out.println(resultado.getEstado() + " " + resultado.getCodTercero() + " " + resultado.getMensaje());
    }
}
