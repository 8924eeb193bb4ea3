/*
 * Extends the JAX-RPC Service with accessors for the WSTerceroPort endpoint address and for
 * obtaining that port's stub.
 */
package es.seltedor.flexia.webservice.cliente.tercero.servicio;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

/**
 * 
 * WebService's Tercero reference interface
 */
public interface WSTerceroService extends Service    {
    public String getWSTerceroPortAddress();

    public WSTerceroPort getWSTerceroPort() throws ServiceException;

    /**
     * The caller supplies the endpoint URL the returned port should use.
     */
    public WSTerceroPort getWSTerceroPort(URL portAddress) throws ServiceException;
}
