// Sustituto del adaptador de Platea para Dokusi (librería externa no servida por ningún registro):
// excepción de los servicios del adaptador, con sus mensajes, su traza y su tipología.
package es.lanbide.lan6.adaptadoresPlatea.excepciones;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class Lan6Excepcion extends Exception {

    private final List<String> messages = new ArrayList<String>();
    private final int tipologia;
    private String sistema;

    public Lan6Excepcion(String mensaje, Throwable causa, int tipologia) {
        super(mensaje, causa);
        this.messages.add(mensaje);
        this.tipologia = tipologia;
    }

    public List<String> getMessages() {
        return messages;
    }

    public String getTrazaExcepcion() {
        StringWriter traza = new StringWriter();
        printStackTrace(new PrintWriter(traza));
        return traza.toString();
    }

    public int gettipologia() {
        return tipologia;
    }

    public String getSistema() {
        return sistema;
    }

    public void setSistema(String sistema) {
        this.sistema = sistema;
    }
}
