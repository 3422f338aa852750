/*
 * Opens a classpath resource from the root, e.g. "img/a.png" is looked up as "/img/a.png". It
 * throws IOException rather than returning null.
 */
package api;

import java.io.IOException;
import java.io.InputStream;

public class ResourceLoader {

    public static InputStream openResource(String path) throws IOException {

        InputStream is = ResourceLoader.class.getResourceAsStream("/" + path);

        if (is != null) {
            return is;
        }
        
        throw new IOException("Recurso no encontrado: " + path);
    }
}
