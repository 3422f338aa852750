package modelo.cliente;

import modelo.caja.Caja;

/**
 * Encapsula el estado de la sesion activa del usuario:
 * el empleado autenticado y la caja en uso.
 */
public final class Sesion {

    /**
     * volatile so a value set on one thread is seen by reads on others.
     */
    private static volatile Employee empleadoActual;
    private static volatile Caja     cajaActual;

    // ── Empleado ──────────────────────────────────────────────────────────────

    public static void setEmpleadoActual(Employee empleado) {
        Sesion.empleadoActual = empleado;
    }

    public static Employee getEmpleadoActual() {
        return empleadoActual;
    }

    /**
     * Retorna el ID del empleado autenticado.
     * Si no hay empleado en sesion se retorna 1.
     */
    public static int getEmpleadoId() {
        // With no employee in session, work is attributed to id 1.
        return empleadoActual != null ? empleadoActual.getId() : 1;
    }

    /**
     * Retorna "Nombre Apellidos" del empleado autenticado.
     * Si no hay empleado en sesion retorna "ADMIN".
     */
    public static String getNombreEmpleado() {
        if (empleadoActual == null) return "ADMIN";
        // Each part is trimmed and then joined. If both parts are null or blank, the result is
        // "EMPLEADO #" plus the id.
        String nombre = (empleadoActual.getNombre()    != null ? empleadoActual.getNombre().trim()    : "")
                      + " "
                      + (empleadoActual.getApellidos()  != null ? empleadoActual.getApellidos().trim() : "");
        nombre = nombre.trim();
        return nombre.isEmpty() ? "EMPLEADO #" + empleadoActual.getId() : nombre;
    }

    // ── Caja ──────────────────────────────────────────────────────────────────

    public static void setCajaActual(Caja caja) {
        Sesion.cajaActual = caja;
    }

    /**
     * Retorna el ID de la caja de la sesion activa.
     * Fallback: 1.
     */
    public static int getCajaId() {
        return cajaActual != null ? cajaActual.getId() : 1;
    }
}
