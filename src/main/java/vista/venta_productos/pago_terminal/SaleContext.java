package vista.venta_productos.pago_terminal;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import modelo.cliente.Employee;
import modelo.ventas.DetalleVentaEnvase;

/**
 * Immutable holder of the data for one sale screen.
 */
public final class SaleContext {

    private final Employee sale;
    private final float factor;
    private final String title;
    private final Properties properties;
    private final List<DetalleVentaEnvase> items;

    public SaleContext(Employee sale, float factor, String title, Properties properties, List<DetalleVentaEnvase> items) {
        this.sale = sale;
        this.factor = factor;
        // A null title becomes "" and null items become an immutable empty list. The sale and
        // properties are kept as given and may be null.
        this.title = title != null ? title : "";
        this.properties = properties;
        this.items = items != null ? items : Collections.emptyList();
    }

    public final Employee getSale() {
        return sale;
    }

    public final float getFactor() {
        return factor;
    }

    public final String getTitle() {
        return title;
    }

    public final Properties getProperties() {
        return properties;
    }

    public final List<DetalleVentaEnvase> getItems() {
        return items;
    }
}
