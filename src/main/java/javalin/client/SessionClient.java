/*
 * Handles employee login, logout and authorization over HTTP, turning the server's reply into an
 * Employee. Login turns server errors whose message contains a known code into two typed
 * exceptions, so callers can tell a wrong password from an unknown user. The base URL override
 * lets an instance target another server. INSTANCE passes null, so it uses the inherited base URL.
 */
package javalin.client;

import java.util.LinkedHashMap;
import java.util.Map;

import modelo.cliente.Employee;

/**
 * Cliente HTTP de sesión.
 */
public final class SessionClient extends ApiClient {

    /**
     * Built with null, so baseUrl() falls through to the superclass value.
     */
    public static final SessionClient INSTANCE = new SessionClient(null);

    public static final class InvalidPasswordException extends IllegalStateException {
        public InvalidPasswordException() {
            super("CONTRASENA_INVALIDA");
        }
    }

    public static final class UserNotFoundException extends IllegalStateException {
        public UserNotFoundException() {
            super("USUARIO_NO_ENCONTRADO");
        }
    }

    private final String baseUrlOverride;

    private SessionClient(String baseUrl) {
        this.baseUrlOverride = baseUrl;
    }

    @Override
    protected String baseUrl() {
        return baseUrlOverride == null ? super.baseUrl() : baseUrlOverride;
    }

    public Employee login(String usuario, String contrasena, int idCaja, String comentario) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("usuario", usuario);
        body.put("claveAcceso", contrasena);
        body.put("idCaja", idCaja);
        body.put("comentario", comentario);
        try {
            return buildSessionUser(postMap("/api/empleados/sesion", body));
        } catch (InvalidPasswordException | UserNotFoundException e) {
            throw e;
        } catch (IllegalStateException e) {
            String message = e.getMessage() == null ? "" : e.getMessage();
            if (message.contains("CONTRASENA_INVALIDA")) {
                throw new InvalidPasswordException();
            }
            if (message.contains("USUARIO_NO_ENCONTRADO")) {
                throw new UserNotFoundException();
            }
            throw e;
        }
    }

    public void logout(int idEmpleado, int idCaja, String comentario) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("idEmpleado", idEmpleado);
        body.put("idCaja", idCaja);
        // A null comment is sent as an empty string.
        body.put("comentario", comentario == null ? "" : comentario);
        postMap("/api/empleados/sesion/cierre", body);
    }

    public Employee authorize(String usuario, String contrasena) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("usuario", usuario);
        body.put("claveAcceso", contrasena);
        return buildSessionUser(postMap("/api/empleados/autorizar", body));
    }

    private static Employee buildSessionUser(Map<String, Object> response) {
        // The password is not carried into the Employee, which gets an empty string instead. An
        // empty rol defaults to "ADMINISTRADOR".
        String rol = getString(response, "rol");
        return new Employee(
                getInt(response, "id"),
                getString(response, "nombre"),
                getString(response, "apellidoPaterno"),
                getString(response, "telefono"),
                getString(response, "email"),
                getString(response, "usuario"),
                "",
                getBoolean(response, "activo"),
                rol.isEmpty() ? "ADMINISTRADOR" : rol
        );
    }

}
