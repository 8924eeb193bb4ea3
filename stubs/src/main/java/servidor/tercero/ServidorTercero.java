// Sustituto de: el servidor del servicio web de terceros (puerto WSTerceroPort), que no está en este programa.
// Un servicio Axis 1.4 (RPC/encoded, ServicioTercero) servido en localhost por el servidor HTTP del JDK.
package servidor.tercero;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.server.AxisServer;
import org.apache.log4j.Logger;

public class ServidorTercero implements HttpHandler {

    private static final Logger LOG = Logger.getLogger(ServidorTercero.class);

    public static final String RUTA = "/tercero/WSTerceroPort";
    private static final String NS = "urn:WSTercero";

    private final AxisServer motor;
    private final HttpServer http;

    private ServidorTercero(int puerto) throws IOException {
        SOAPService servicio = new SOAPService(new RPCProvider());
        servicio.setName("WSTerceroPort");
        servicio.setOption("className", ServicioTercero.class.getName());
        servicio.setOption("allowedMethods", "altaTercero");
        // Una sola instancia del servicio: guarda los terceros mientras viva el servidor
        servicio.setOption("scope", "application");
        TypeMapping tm = servicio.getTypeMappingRegistry().getOrMakeTypeMapping(Constants.URI_DEFAULT_SOAP_ENC);
        registrar(tm, ServicioTercero.Tercero.class, "TerceroVO");
        registrar(tm, ServicioTercero.InfoConexion.class, "InfoConexionVO");
        registrar(tm, ServicioTercero.Resultado.class, "ResultadoAltaTerceroVO");
        // La operación declarada, como en un deploy.wsdd: así Axis no lee los nombres de los parámetros
        // del bytecode de ServicioTercero (su lector no entiende las clases de Java 17)
        OperationDesc operacion = new OperationDesc("altaTercero", new ParameterDesc[] {
            new ParameterDesc(new QName("", "tercero"), ParameterDesc.IN, new QName(NS, "TerceroVO"), ServicioTercero.Tercero.class),
            new ParameterDesc(new QName("", "ignorarFlujoAltas"), ParameterDesc.IN, XMLType.XSD_BOOLEAN, boolean.class),
            new ParameterDesc(new QName("", "ignorarDuplicado"), ParameterDesc.IN, XMLType.XSD_BOOLEAN, boolean.class),
            new ParameterDesc(new QName("", "parametros"), ParameterDesc.IN, new QName(NS, "InfoConexionVO"), ServicioTercero.InfoConexion.class)
        }, new QName("", "altaTerceroReturn"));
        operacion.setReturnType(new QName(NS, "ResultadoAltaTerceroVO"));
        operacion.setReturnClass(ServicioTercero.Resultado.class);
        servicio.getServiceDescription().addOperationDesc(operacion);
        SimpleProvider configuracion = new SimpleProvider();
        configuracion.deployService("WSTerceroPort", servicio);
        motor = new AxisServer(configuracion);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        http.createContext(RUTA, this);
        http.start();
    }

    /**
     * Arranca el servidor en localhost; con el puerto 0 toma uno libre (ver getPuerto).
     */
    public static ServidorTercero arrancar(int puerto) throws IOException {
        ServidorTercero servidor = new ServidorTercero(puerto);
        LOG.info("ServidorTercero.arrancar() Servicio de terceros en http://localhost:" + servidor.getPuerto() + RUTA);
        return servidor;
    }

    public int getPuerto() {
        return http.getAddress().getPort();
    }

    public void parar() {
        http.stop(0);
    }

    /**
     * Uso: ServidorTercero [puerto] (por defecto 8089, el de WSTercero.properties)
     */
    public static void main(String[] args) throws IOException {
        ServidorTercero servidor = arrancar(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Servicio de terceros en http://localhost:" + servidor.getPuerto() + RUTA);
    }

    public void handle(HttpExchange intercambio) throws IOException {
        MessageContext contexto = new MessageContext(motor);
        contexto.setRequestMessage(new Message(intercambio.getRequestBody(), false,
                intercambio.getRequestHeaders().getFirst("Content-Type"), null));
        int codigo = 200;
        Message respuesta;
        try {
            contexto.setTargetService("WSTerceroPort");
            motor.invoke(contexto);
            respuesta = contexto.getResponseMessage();
        } catch (AxisFault fallo) {
            LOG.error("ServidorTercero.handle() Error en la llamada", fallo);
            codigo = 500;
            respuesta = new Message(fallo);
        }
        byte[] cuerpo = respuesta.getSOAPPartAsBytes();
        intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        intercambio.sendResponseHeaders(codigo, cuerpo.length);
        OutputStream salida = intercambio.getResponseBody();
        salida.write(cuerpo);
        salida.close();
    }

    private static void registrar(TypeMapping tm, Class clase, String tipo) {
        QName qname = new QName(NS, tipo);
        tm.register(clase, qname, new BeanSerializerFactory(clase, qname), new BeanDeserializerFactory(clase, qname));
    }
}
