/*
 * Sends the altaTercero operation with Axis 1 as an RPC call. Each invocation builds a new Call on
 * the endpoint and Service given at construction, registers bean serializers for the three value
 * types under the urn:WSTercero namespace, declares the four input parameters and the return type,
 * then invokes and casts the reply. WSTerceroServiceLocator creates it and passes itself as the
 * Service.
 */
package es.seltedor.flexia.webservice.cliente.tercero.servicio;

import es.seltedor.flexia.webservice.cliente.tercero.datos.InfoConexionVO;
import es.seltedor.flexia.webservice.cliente.tercero.datos.ResultadoAltaTerceroVO;
import es.seltedor.flexia.webservice.cliente.tercero.datos.TerceroVO;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.log4j.Logger;

/**
 * Stub del puerto WSTerceroPort: llamada RPC/encoded de Axis, los VO como beans.
 */
public class WSTerceroPortBindingStub extends Stub implements WSTerceroPort {

    private static final Logger LOG = Logger.getLogger(WSTerceroPortBindingStub.class);

    private static final String NS = "urn:WSTercero";
    private static final QName QN_TERCERO = new QName(NS, "TerceroVO");
    private static final QName QN_INFO_CONEXION = new QName(NS, "InfoConexionVO");
    private static final QName QN_RESULTADO = new QName(NS, "ResultadoAltaTerceroVO");

    /**
     * Fills the endpoint and service fields inherited from Stub. altaTercero casts service to
     * org.apache.axis.client.Service, so any other javax.xml.rpc.Service implementation fails with
     * ClassCastException on the first call.
     */
    public WSTerceroPortBindingStub(URL endpointURL, javax.xml.rpc.Service service) {
        super.cachedEndpoint = endpointURL;
        super.service = service;
    }

    public ResultadoAltaTerceroVO altaTercero(TerceroVO tercero, boolean ignorarFlujoAltas,
            boolean ignorarDuplicado, InfoConexionVO parametros) throws RemoteException {
        Call call = new Call((Service) service);
        call.setTargetEndpointAddress(cachedEndpoint);
        call.setOperationName(new QName(NS, "altaTercero"));
        registrar(call, TerceroVO.class, QN_TERCERO);
        registrar(call, InfoConexionVO.class, QN_INFO_CONEXION);
        registrar(call, ResultadoAltaTerceroVO.class, QN_RESULTADO);
        // Parameters are sent by position, so this order must match the Object array passed to
        // invoke below.
        call.addParameter("tercero", QN_TERCERO, TerceroVO.class, ParameterMode.IN);
        call.addParameter("ignorarFlujoAltas", XMLType.XSD_BOOLEAN, boolean.class, ParameterMode.IN);
        call.addParameter("ignorarDuplicado", XMLType.XSD_BOOLEAN, boolean.class, ParameterMode.IN);
        call.addParameter("parametros", QN_INFO_CONEXION, InfoConexionVO.class, ParameterMode.IN);
        call.setReturnType(QN_RESULTADO, ResultadoAltaTerceroVO.class);
        // Reads the document before sending, so a null tercero throws NullPointerException with no
        // network call.
        LOG.debug("WSTerceroPortBindingStub.altaTercero() Dirección: " + cachedEndpoint + " | documento = " + tercero.getDocumento());
        // Axis reports transport and SOAP faults as AxisFault, which is a RemoteException.
        return (ResultadoAltaTerceroVO) call.invoke(new Object[] {tercero, Boolean.valueOf(ignorarFlujoAltas),
                Boolean.valueOf(ignorarDuplicado), parametros});
    }

    private static void registrar(Call call, Class clase, QName tipo) {
        call.registerTypeMapping(clase, tipo, new BeanSerializerFactory(clase, tipo), new BeanDeserializerFactory(clase, tipo));
    }
}
