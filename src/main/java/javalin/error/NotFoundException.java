package javalin.error;

/**
 * Registro inexistente; ApiServer lo responde como 404 con el mensaje en JSON.
 */
public class NotFoundException extends RuntimeException {

    /**
     * The int and long forms only turn the id into text; e.g. ("Producto", 42) gives "Producto no
     * encontrado: 42".
     */
    public NotFoundException(String entidad, int id) {
        this(entidad, String.valueOf(id));
    }

    public NotFoundException(String entidad, long id) {
        this(entidad, String.valueOf(id));
    }

    public NotFoundException(String entidad, String id) {
        super(entidad + " no encontrado: " + id);
    }
}
