/*
 * Copies the bytes behind a URL into a local file and reports success as a boolean instead of
 * throwing. descarga opens the connection and the destination file, each inside its own privileged
 * block, and then hands both streams to copy. copy picks one of two strategies from the advertised
 * content length, and leeBloqueando fills each fixed-size block. Any IOException along the way
 * ends as a false result.
 */
package es.seltedor.flexia.descarga.utiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class HttpFicheros {

  		/** Tamaño del buffer (bytes) */
    public static final int TAM_BUFFER = 63 * 1024;

    /**
     * Descarga de un archivo.
     * @param origen (La URL de la descarga).
     * @param destino (Fichero de destino).
     * @return Verdadero si todo está bien.
     */
    public static boolean descarga(final URL origen, final File destino) {
        try {
            // Conectarse a una URL y obtener el flujo de descarga
            final URLConnection conexion = (URLConnection) AccessController.doPrivileged(new PrivilegedAction() {

                // Any failure while opening or connecting is logged and returned as null, so the
                // caller sees a single "no connection" case and nothing escapes the privileged
                // block.
                public Object run() {
                    URLConnection conexion = null;
                    try {
                        conexion = origen.openConnection();
                        conexion.setAllowUserInteraction(false);
                        conexion.setDoInput(true);
                        conexion.setDoOutput(false);
                        conexion.setUseCaches(false);
                        conexion.connect();
                    } catch (Exception e) {
                        Log.error(origen.getPath() + " : " + e.getMessage());
                        conexion = null;
                    }

                    return conexion;
                }
            });
            if (conexion == null) {
                return false;
            }
            // getContentLength gives -1 when the server sends no length, and copy treats that the
            // same as zero.
            final long longitud = conexion.getContentLength();
            if (longitud < 0L) {
                Log.debug("Non existe ContentLength");
            }

            final InputStream entrada = conexion.getInputStream();
            // Apertura privilegiada del fichero de destino
            final FileOutputStream salida = (FileOutputStream) AccessController.doPrivileged(new PrivilegedAction() {

                public Object run() {
                    FileOutputStream salida = null;
                    try {
                        salida = new FileOutputStream(destino);
                    } catch (Exception e) {
                        Log.error(destino.getAbsolutePath() + " : " + e.getMessage());
                        salida = null;
                    }

                    return salida;
                }
            });
            // The input stream is already open at this point, so it is closed before giving up on
            // a destination that cannot be created.
            if (salida == null) {
                entrada.close();
                return false;
            }

            // The advertised length is passed on, so a stream shorter than it makes copy return
            // false even though a partial file was written.
            if (!copy(entrada, salida, longitud, TAM_BUFFER)) {
                entrada.close();
                salida.close();
                return false;
            }

            if (entrada != null) {
                entrada.close();
            }
            if (salida != null) {
                salida.close();
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }

  	/**
   	 * Transferencia de los datos.
  	 */
    private static boolean copy(InputStream entrada, OutputStream salida, long longitud, int tamannoBloque) {
        try {
            // Without a usable length there is no size to check, so bytes are copied until read
            // returns -1 and any amount counts as success.
            if (longitud <= 0L) {
                // Sin ContentLength (o vacío): se copia hasta el final del flujo
                byte[] buffer = new byte[tamannoBloque];
                int recibidos;
                while ((recibidos = entrada.read(buffer)) >= 0) {
                    salida.write(buffer, 0, recibidos);
                }
                salida.flush();
                return true;
            }
            long totalRecibidos = 0;
            // The read buffer is never larger than the data, so a 1000-byte body uses one
            // 1000-byte block with no remainder.
            int tamBufferLectura = (int) Math.min(tamannoBloque, longitud);
            final long numBloques = longitud / tamBufferLectura;
            // For example, 100000 bytes with the 64512-byte buffer give one full block and a
            // remainder of 100000 - 64512 = 35488 bytes.
            final int tamUltimoBloque = (int) (longitud - (tamBufferLectura * numBloques));
            Log.debug("Tx " + longitud + " bytes: " + numBloques + " blq (" + (tamBufferLectura * numBloques) + " bytes) +" + tamUltimoBloque + " bytes");

            byte[] buffer = new byte[tamBufferLectura];
            long posicion = 0;
            while (posicion < numBloques) {
                int recibidos = leeBloqueando(entrada, buffer, 0, tamBufferLectura);
                // A block that comes back short means the stream ended before the advertised
                // length, which is reported as failure.
                if (recibidos != tamBufferLectura) {
                    throw new IOException();
                }
                salida.write(buffer);
                salida.flush();
                totalRecibidos += recibidos;
                posicion++;
            }
            Log.debug(" : " + posicion + " Blqs.");

            // Reading the remainder into the same buffer only touches its first tamUltimoBloque
            // bytes, so only that many are written. Bytes past the advertised length are never
            // read.
            if (tamUltimoBloque > 0) {
                int recibidos = leeBloqueando(entrada, buffer, 0, tamUltimoBloque);
                if (recibidos != tamUltimoBloque) {
                    throw new IOException();
                }
                salida.write(buffer, 0, tamUltimoBloque);
                totalRecibidos += recibidos;
                Log.debug("Tx resto:" + recibidos);
            }

            salida.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Lee del flujo hasta completar los datos pedidos o llegar al final del flujo.
     * @param entrada (Flujo de entrada).
     * @param buffer (Array de bytes).
     * @param desplazamiento (Tamaño del desplazamiento).
     * @param longitud (Tamaño de los datos).
     * @return Devuelve el número de bytes leídos.
     * @throws IOException (Excepción por el tratamiento de entrada/salida).
     */
    private static final int leeBloqueando(InputStream entrada, byte[] buffer, int desplazamiento, int longitud) throws IOException {
        int leidos = 0;
        // A single read may return fewer bytes than asked for, so reading repeats at the advancing
        // offset until the request is met.
        while (leidos < longitud) {
            final int tot = entrada.read(buffer, desplazamiento + leidos, longitud - leidos);
            // At end of stream the partial count is returned, and the caller compares it with the
            // size it asked for.
            if (tot < 0) {
                break;
            }
            leidos += tot;
        }
        return leidos;
    }
}
