/*
 * Shows a purchase summary as a two-column grid of bold captions and right-aligned values, one row
 * per metric. The constructor creates one value label per caption and keys it by the caption text;
 * mostrarResumen later finds each label by that same caption string, and reiniciar resets all of
 * them to a dash. Because lookup uses the literal text, every caption passed to set must match a
 * constructor caption exactly, accents included.
 */
package vista.reportes.resumen;

import api.AppStrings;
import api.AppUtils;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import modelo.cliente.Employee;
import modelo.compra.PurchaseSummary;

/**
 * Resumen de compras del periodo consultado (pestaña DASHBOARD de compras).
 */
public final class ResumenPanel extends JPanel {

    /**
     * Keeps the labels in construction order; the map is used for lookup by caption in set and for
     * the reset loop in reiniciar.
     */
    private final Map<String, JLabel> values = new LinkedHashMap<>();

    public ResumenPanel(Employee employee) {
        super(new BorderLayout());
        // Zero rows with two columns lets GridLayout add rows as needed: the 19 captions below
        // give 19 rows of caption and value.
        JPanel grid = new JPanel(new GridLayout(0, 2, 10, 6));
        grid.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        for (String title : new String[]{"TOTAL COMPRAS", "# COMPRAS", "TOTAL PAGADO", "PENDIENTE / CRÉDITO",
                "COMPRA PROMEDIO", "CANCELACIONES", "PRIMERA COMPRA", "ÚLTIMA COMPRA", "UNIDADES COMPRADAS",
                "EFECTIVO", "TARJETA", "TRANSFERENCIA", "COMPRAS A CRÉDITO", "CAMBIOS FÍSICOS",
                "NOTAS DE CRÉDITO", "COMPRAS", "COMPRAS / APP", "MARCAS COMPRADAS", "CLASIFICACIONES COMPRADAS"}) {
            JLabel name = new JLabel(title);
            name.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
            JLabel value = new JLabel("", SwingConstants.RIGHT);
            value.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 15));
            values.put(title, value);
            grid.add(name);
            grid.add(value);
        }
        // Placed in NORTH so the grid keeps its preferred height instead of stretching to fill the
        // panel.
        add(grid, BorderLayout.NORTH);
        // Every value starts as a dash until a summary is shown.
        reiniciar();
    }

    /**
     * Paired figures show the amount first and then the count, so CANCELACIONES reads as the
     * formatted amount followed by the count in parentheses.
     */
    public final void mostrarResumen(PurchaseSummary data, Date from, Date to, int reportMode) {
        // A null summary leaves the labels as they are, so the dashes or the previously shown
        // figures stay visible.
        if (data == null) {
            return;
        }
        set("TOTAL COMPRAS", AppUtils.formatCurrency(data.getTotalCompras()));
        set("# COMPRAS", String.valueOf(data.getNumCompras()));
        set("TOTAL PAGADO", AppUtils.formatCurrency(data.getTotalPagado()));
        set("PENDIENTE / CRÉDITO", AppUtils.formatCurrency(data.getTotalPendiente()));
        set("COMPRA PROMEDIO", AppUtils.formatCurrency(data.getCompraPromedio()));
        set("CANCELACIONES", AppUtils.formatCurrency(data.getTotalCanceladas()) + " (" + data.getNumCanceladas() + ")");
        set("PRIMERA COMPRA", data.getHoraPrimeraCompra());
        set("ÚLTIMA COMPRA", data.getHoraUltimaCompra());
        set("UNIDADES COMPRADAS", AppUtils.formatNumber(data.getTotalPiezasCompradas()) + " piezas");
        set("EFECTIVO", AppUtils.formatCurrency(data.getTotalEfectivo()));
        set("TARJETA", AppUtils.formatCurrency(data.getTotalTarjeta()));
        set("TRANSFERENCIA", AppUtils.formatCurrency(data.getTotalTransferencia()));
        set("COMPRAS A CRÉDITO", AppUtils.formatCurrency(data.getTotalCredito()));
        set("CAMBIOS FÍSICOS", AppUtils.formatCurrency(data.getTotalCambiosFisicos()) + " (" + data.getNumCambiosFisicos() + ")");
        set("NOTAS DE CRÉDITO", AppUtils.formatCurrency(data.getTotalNotasCredito()) + " (" + data.getNumNotasCredito() + ")");
        set("COMPRAS", AppUtils.formatCurrency(data.getTotalDesktop()) + " (" + data.getNumDesktop() + ")");
        set("COMPRAS / APP", AppUtils.formatCurrency(data.getTotalApp()) + " (" + data.getNumApp() + ")");
        set("MARCAS COMPRADAS", String.valueOf(data.getTotalMarcasCompradas()));
        set("CLASIFICACIONES COMPRADAS", String.valueOf(data.getTotalClasificacionesCompradas()));
    }

    public final void reiniciar() {
        // Called from the constructor and again whenever the panel has to be blanked.
        for (JLabel value : values.values()) {
            value.setText("-");
        }
    }

    /**
     * The title must be one of the constructor's captions; an unknown one gives a null label and a
     * NullPointerException.
     */
    private void set(String title, String text) {
        values.get(title).setText(text);
    }
}
