/*
 * Bundles an employee, a total, a comment, a Properties set and a list of container sale lines
 * into one object whose fields are set once in the constructor and only read back through getters.
 */
package vista.venta_productos.pago_terminal;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import modelo.cliente.Employee;
import modelo.ventas.DetalleVentaEnvase;

public final class SaleContext {

    private final Employee employee;
    private final float total;
    private final String comment;
    private final Properties properties;
    private final List<DetalleVentaEnvase> containers;

    public SaleContext(Employee employee, float total, String comment, Properties properties, List<DetalleVentaEnvase> containers) {
        this.employee = employee;
        this.total = total;
        // A null comment becomes "" and null containers become an immutable empty list. The
        // employee and properties are kept as given and may be null.
        this.comment = comment != null ? comment : "";
        this.properties = properties;
        this.containers = containers != null ? containers : Collections.emptyList();
    }

    public final Employee getEmployee() {
        return employee;
    }

    public final float getTotal() {
        return total;
    }

    public final String getComment() {
        return comment;
    }

    public final Properties getProperties() {
        return properties;
    }

    /**
     * Returns the list given to the constructor without copying it, so changes made through the
     * caller's reference show up here; only the substituted empty list is immutable.
     */
    public final List<DetalleVentaEnvase> getContainers() {
        return containers;
    }
}
