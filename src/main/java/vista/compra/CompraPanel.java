package vista.compra;

import api.AppStrings;
import api.AppUtils;
import api.printing.TicketPrintService;
import api.ticket.layout.PosSaleRequest;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import modelo.cliente.Employee;
import modelo.compra.Compra;
import modelo.compra.DetalleCompra;
import modelo.producto.Producto;

/**
 * Detalle de una compra: sus datos arriba y, en pestañas, los productos comprados, los cambios
 * físicos y la nota de crédito. Imprime el ticket de la compra (devolver) o el de un abono
 * (devolverParcial).
 */
public final class CompraPanel extends JPanel {

    private final Employee employee;
    private Compra compra;
    private final JLabel headerLabel;
    private final SupplierListPanel detailList;
    private final SupplierTablePanel physicalChangesList;
    private final CompraProveedorPanel creditNoteList;

    public CompraPanel(Employee employee, Compra compra, ArrayList<Producto> products) {
        super(new BorderLayout());
        this.employee = employee;
        // A single space keeps the label's height while no purchase is shown.
        headerLabel = new JLabel(" ");
        detailList = new SupplierListPanel();
        physicalChangesList = new SupplierTablePanel();
        creditNoteList = new CompraProveedorPanel();
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("DETALLE DE COMPRA", AppUtils.loadIcon("a/detalle_productos_25x25.png"), detailList);
        tabs.addTab("CAMBIOS FISICOS", AppUtils.loadIcon("a/cambio_fisico_25x25.png"), physicalChangesList);
        tabs.addTab("NOTA DE CRÉDITO", AppUtils.loadIcon("a/nota_credito_25x25.png"), creditNoteList);
        add(headerLabel, BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
        // Null leaves the panel empty until setCompra is called.
        if (compra != null) {
            setCompra(compra);
        }
    }

    /**
     * The purchases list passes itself in; the detail only reads the purchase, so the list is not
     * changed from here.
     */
    public CompraPanel(Employee employee, Compra compra, ArrayList<Producto> products, CuentasPagarPanel tablePanel) {
        this(employee, compra, products);
    }

    /** Muestra la compra y carga sus productos, cambios físicos y nota de crédito. */
    public final void setCompra(Compra compra) {
        this.compra = compra;
        // A purchase without a supplier shows an empty name.
        headerLabel.setText("COMPRA #" + compra.getId()
                + "   " + AppStrings.SUPPLIER_LABEL + " : " + (compra.getProveedor() != null ? compra.getProveedor().getNombre() : "")
                + "   " + compra.getFecha()
                + "   " + AppStrings.TOTAL_LABEL + " : " + AppUtils.formatMoney(compra.getTotalPagar())
                + "   " + AppStrings.PENDING_LABEL + " : " + AppUtils.formatMoney(compra.getPendiente())
                + "   " + compra.getEstado());
        // All three tabs load by the purchase id, so they always show the same purchase.
        detailList.loadSupplier(compra.getId());
        physicalChangesList.loadSupplier(compra.getId());
        creditNoteList.loadProveedor(compra.getId());
    }

    public final void limpiar() {
        compra = null;
        headerLabel.setText(" ");
        detailList.clearView();
        physicalChangesList.clearView();
        creditNoteList.clear();
    }

    /** Imprime el ticket de la compra mostrada con sus productos y totales. */
    public final void devolver() {
        // Nothing is printed while no purchase is shown.
        if (compra == null) {
            return;
        }
        // A copy, so the totals and the printed lines come from the same snapshot of the detail
        // tab.
        ArrayList<DetalleCompra> lineas = new ArrayList<>(detailList.getSuppliers());
        // The ticket totals are recomputed from the lines shown, not read from the purchase.
        int productos = 0;
        float subtotal = 0, iva = 0, descuento = 0, ieps = 0;
        for (DetalleCompra linea : lineas) {
            // Counts units, not lines: lines of 2 and 3 units give 5.
            productos += linea.getCantidad();
            subtotal += linea.getSubImporte();
            iva += linea.getIvaPesos();
            descuento += linea.getDescuentoPesos();
            ieps += linea.getIepsPesos();
        }
        // The paid flag is true only when nothing remains pending (pendiente <= 0).
        PosSaleRequest request = new PosSaleRequest(compra.getMontoPagado(), 0.0F, compra.getTotalPagar(),
                compra.getPendiente() <= 0.0F, compra.getFormaPago(), productos, subtotal, iva, descuento, ieps);
        TicketPrintService.getInstance().printDetailed(employee, compra, request, lineas);
    }

    /**
     * Imprime el comprobante de un abono: lo recibido y lo que queda pendiente de la compra, sin
     * el desglose de productos.
     */
    public final void devolverParcial(float abono, float pendiente) {
        if (compra == null) {
            return;
        }
        // The total is abono plus pendiente: abono 300 with 200 pending gives 500 and is marked
        // unpaid. Zero counts and an empty line list keep the product breakdown off the ticket.
        PosSaleRequest request = new PosSaleRequest(abono, 0.0F, abono + pendiente, pendiente <= 0.0F,
                compra.getFormaPago(), 0, 0.0F, 0.0F, 0.0F, 0.0F);
        TicketPrintService.getInstance().printDetailed(employee, compra, request, new ArrayList<>());
    }
}
