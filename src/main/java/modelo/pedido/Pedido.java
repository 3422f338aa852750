/*
 * Represents a supplier purchase order row in the "pedido" table: supplier, employee, dates,
 * total, comment, visibility and the physical-change and credit-note flags. The constructors
 * prepare a new row for EntidadBase, while update and hide write changes with their own UPDATE
 * statements. cargarPedidoCompleto fills three transient lists of order lines from their finders.
 * guardar inserts a new visible order dated today, takes the insert result as its id, and then
 * stores its product lines from the given purchase lines in one batch.
 */
package modelo.pedido;

import conexion.DatabaseConnectionManager;
import api.AppUtils;
import modelo.EntidadBase;
import modelo.cliente.Employee;
import modelo.cliente.Proveedor;
import modelo.compra.DetalleCompra;

import java.util.ArrayList;

public final class Pedido extends EntidadBase {

    //columnas
    public static int ID = 0, ID_PROVEEDOR = 1, ID_EMPLEADO = 2,
            FECHA = 3, TOTAL_PAGAR = 4, COMENTARIO = 5,
            FECHA_ENTREGA = 6, VISIBLE = 7, IS_CAMBIO_FISICO = 8,
            IS_NOTA_CREDITO = 9;

    private static final String TABLE_NAME = "pedido";

    private Proveedor proveedor;
    private Employee empleado;
    private int id, idProveedor, idEmpleado;
    private String fecha, comentario, fecha_entrega;
    private float totalPagar;
    private boolean visible, isCambioFisico, isNotaCredito;

    /**
     * Names paired by position with the value array in the nine-argument constructor; id is not
     * listed.
     */
    private static final String TABLE_COLUMNS[] = {
        "id_proveedor",
        "id_empleado",
        "fecha",
        "total_pagar",
        "comentario",
        "fecha_entrega",
        "visible",
        "is_cambio_fisico",
        "is_nota_credito",};

    public Pedido() {
        super(TABLE_NAME);
    }

    /**
     * Both flags start false.
     */
    public Pedido(Proveedor proveedor, Employee empleado, String fecha, float totalPagar,
            String comentario, String fechaEntrega, boolean visible) {
        this(proveedor, empleado, fecha, totalPagar, comentario, fechaEntrega, visible, false, false);
    }

    public Pedido(Proveedor proveedor, Employee empleado, String fecha, float totalPagar,
            String comentario, String fecha_entrega, boolean visible, boolean isCambioFisico,
            boolean isNotaCredito) {
        // Text values are quoted with inner quotes doubled; booleans go in as Java booleans.
        super(TABLE_NAME, TABLE_COLUMNS,
                new Object[]{
                    proveedor.getId(),
                    empleado.getId(),
                    "'" + String.valueOf(fecha).replace("'", "''") + "'",
                    totalPagar,
                    "'" + String.valueOf(comentario).replace("'", "''") + "'",
                    "'" + String.valueOf(fecha_entrega).replace("'", "''") + "'",
                    visible, isCambioFisico, isNotaCredito
                });
        this.fecha = fecha;
        // Stores the supplier and its id in one expression; a null supplier or employee throws
        // NullPointerException.
        this.idProveedor = (this.proveedor = proveedor).getId();
        this.idEmpleado = (this.empleado = empleado).getId();
        this.totalPagar = totalPagar;
        this.comentario = comentario;
        this.fecha_entrega = fecha_entrega;
        this.visible = visible;
        this.isCambioFisico = isCambioFisico;
        this.isNotaCredito = isNotaCredito;
    }

    public final int getId() {
        return id;
    }

    @Override
    public final Object[] getFilaTabla() {
        // Display row in TABLE_COLUMNS order, without the order id.
        return new Object[]{
            idProveedor, idEmpleado, fecha, totalPagar,
            comentario, fecha_entrega, visible,
            isCambioFisico, isNotaCredito
        };
    }

    public final void setTotalPagar(float totalPagar) {
        this.totalPagar = totalPagar;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setCambioFisico(boolean enabled) {
        this.isCambioFisico = enabled;
    }

    public final void setNotaCredito(boolean enabled) {
        this.isNotaCredito = enabled;
    }

    @Override
    public final void update() {
        db = DatabaseConnectionManager.getInstance();
        // Rewrites every column except fecha. visible is written as true/false while the two flags
        // are written as 1/0, and a comment it's becomes 'it''s'.
        db.executeStatement("UPDATE pedido \n SET "
                + "\nid_proveedor = " + idProveedor + ","
                + "id_empleado= " + this.idEmpleado + ","
                + "total_pagar = " + this.totalPagar + ","
                + "comentario = '" + String.valueOf(this.comentario).replace("'", "''") + "',"
                + "fecha_entrega = '" + String.valueOf(this.fecha_entrega).replace("'", "''") + "',"
                + "visible = " + this.visible + ","
                + "is_cambio_fisico = " + (isCambioFisico ? 1 : 0) + ","
                + "is_nota_credito = " + (isNotaCredito ? 1 : 0)
                + "\nWHERE id=" + "'" + this.id + "'");
    }

    public final void hide(boolean visible) {
        // The argument is not read; the order always becomes hidden.
        this.visible = false;
        db = DatabaseConnectionManager.getInstance();
        db.executeStatement("UPDATE pedido \n SET "
                + "\nvisible = " + false
                + "\nWHERE id = " + this.id);
    }

    // ---- A whole order, as the purchase screen loads and saves it ----
    private transient ArrayList<DetallePedido> detallePedido;
    /**
     * Transient, so default Java serialization skips these three lists; they stay null until
     * cargarPedidoCompleto runs.
     */
    private transient ArrayList<PedidoCambioFisico> pedidoCambioFisicos;
    private transient ArrayList<PedidoNotaCredito> pedidoNotaDeCredito;

    /** Loads the product, physical-change and credit-note lines of order idPedido. */
    public final Pedido cargarPedidoCompleto(int idPedido) {
        // Only id and the three lists change; the header fields are not loaded. Each finder runs
        // its own query, and this is returned for chaining.
        this.id = idPedido;
        this.detallePedido = new DetallePedido().findByPedido(idPedido);
        this.pedidoCambioFisicos = new PedidoCambioFisico().findByPedido(idPedido);
        this.pedidoNotaDeCredito = new PedidoNotaCredito().findByPedido(idPedido);
        return this;
    }

    /**
     * Returns the list itself, not a copy, so caller changes affect this order.
     */
    public final ArrayList<DetallePedido> getDetallePedido() { return detallePedido; }
    public final ArrayList<PedidoCambioFisico> getPedidoCambioFisicos() { return pedidoCambioFisicos; }
    public final ArrayList<PedidoNotaCredito> getPedidoNotaDeCredito() { return pedidoNotaDeCredito; }

    /** Saves a new order for the supplier with the purchase lines given; false when the order row was not stored. */
    public final boolean guardar(Proveedor proveedor, Employee empleado, float total, String comentario, ArrayList<DetalleCompra> lineas) {
        // One date serves as both the order date and the delivery date.
        String fecha = AppUtils.fechaActual();
        // The result of insert() is taken as the new order's id; zero or less means the row was
        // not stored, and no lines are written.
        int idPedido = new Pedido(proveedor, empleado, fecha, total, comentario, fecha, true).insert();
        if (idPedido <= 0) {
            return false;
        }
        ArrayList<DetallePedido> detalles = new ArrayList<>();
        // Maps each purchase line field by field, with the purchase price becoming the line price.
        for (DetalleCompra d : lineas) {
            detalles.add(new DetallePedido(d.getProducto(), idPedido, d.getCantidad(), d.getPrecioCompra(), d.getSubImporte(),
                    d.getIva(), d.getDescuento(), d.getIeps(), d.getPresentacion(), d.getImporte(), d.getCantidadPresentacion()));
        }
        // With no lines no INSERT runs, and the method still returns true.
        if (!detalles.isEmpty()) {
            new DetallePedido().insertAll(detalles);
        }
        return true;
    }
}
