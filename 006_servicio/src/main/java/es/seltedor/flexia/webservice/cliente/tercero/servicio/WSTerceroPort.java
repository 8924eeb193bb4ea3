package es.seltedor.flexia.webservice.cliente.tercero.servicio;

import es.seltedor.flexia.webservice.cliente.tercero.datos.InfoConexionVO;
import es.seltedor.flexia.webservice.cliente.tercero.datos.ResultadoAltaTerceroVO;
import es.seltedor.flexia.webservice.cliente.tercero.datos.TerceroVO;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * 
 * Defines the endpoint of the Web Service for the remote client.
 *
 */
public interface WSTerceroPort extends Remote {
    
	/**
	 * Add a new "third party" to the system with the data received.
	 * 
	 * @param tercero 			data of the third party to add.
	 * @param ignorarFlujoAltas flag to ignore the registration flow.
	 * @param ignorarDuplicado	flag to ignore the duplicated record check.
	 * @param parametros		connection data.
	 * @return	the result of the operation.
	 * @throws RemoteException	if the remote call fails.
	 */
    public ResultadoAltaTerceroVO altaTercero(
    		TerceroVO tercero,
    		boolean ignorarFlujoAltas, 
    		boolean ignorarDuplicado, 
    		InfoConexionVO parametros) throws RemoteException;
}
