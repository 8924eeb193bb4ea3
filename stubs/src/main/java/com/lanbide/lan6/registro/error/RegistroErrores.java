// Sustituto del registro de errores de Lan6 (librería externa no servida por ningún registro):
// añade cada error, con todos sus campos, como una línea del fichero registro-errores.txt de la
// carpeta del parámetro lan6.errores.dir (por defecto lan6-errores bajo la carpeta temporal) y
// devuelve su número.
package com.lanbide.lan6.registro.error;

import com.lanbide.lan6.errores.bean.ErrorBean;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;

public class RegistroErrores {

    public static synchronized String registroError(ErrorBean bean) throws IOException {
        File carpeta = new File(System.getProperty("lan6.errores.dir",
                new File(System.getProperty("java.io.tmpdir"), "lan6-errores").getPath()));
        carpeta.mkdirs();
        File registro = new File(carpeta, "registro-errores.txt");
        int numero = registro.exists() ? Files.readAllLines(registro.toPath(), StandardCharsets.UTF_8).size() + 1 : 1;
        StringBuilder linea = new StringBuilder("ID=").append(numero);
        for (Map.Entry<String, String> campo : bean.getCampos().entrySet()) {
            linea.append('\t').append(campo.getKey()).append('=')
                 .append(String.valueOf(campo.getValue()).replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t"));
        }
        linea.append('\n');
        Files.write(registro.toPath(), linea.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return String.valueOf(numero);
    }
}
