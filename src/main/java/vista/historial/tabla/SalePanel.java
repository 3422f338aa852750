/*
 * Shows one online sale as its item lines in a SalesOrderPanel, with shipping and total labels and
 * buttons to print a ticket, cancel the sale and push a new store status; item returns start from
 * the item panel. setSale loads a sale and resets the view, and every action reads the current
 * sale field, so actions follow whichever sale was loaded last or came back from a return.
 * Cancellations and returns go through VentaOnlineApi. Each Producto in the reply is then pushed
 * to the SalesParentPanel, and the ReceivablesPanel is told to drop or update the row. clearSale
 * empties the view.
 */
package vista.historial.tabla;

import api.AppStrings;
import api.AppUtils;
import api.AppSetting;
import api.printing.TicketPrintService;
import api.ticket.layout.PrintSettings;

import telrotia.ConfirmDialog;
import telrotia.IconButton;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import modelo.cliente.Employee;
import modelo.ventaonline.DetalleVentaOnline;
import modelo.ventaonline.VentaOnline;
import modelo.ventaonline.VentaOnlineApi;
import modelo.ecommerce.pedido.RemoteOrderStatus;
import modelo.producto.Producto;

import vista.mi_negocio.configuracion.CashDrawerDialog;
import vista.reportes.detalle.CantidadDevolucionDialog;
import vista.venta_productos.SalesParentPanel;

public final class SalePanel extends JPanel implements ActionListener {
    private VentaOnline sale;
    private SalesOrderPanel saleItems;
    private JLabel totalLabel, shipmentLabel;
    private IconButton ticketButton, cancelButton;
    private JButton updateStatusButton;
    private JComboBox<RemoteOrderStatus> statusCombo;
    private JPanel buttonsPanel;
    /**
     * Receives every Producto the server returns after a cancellation or return, so the sales
     * view's stock stays in step.
     */
    private final SalesParentPanel productSaleService;
    /**
     * May be null; each use is guarded, so the panel also works without a receivables list.
     */
    private final ReceivablesPanel onChange;
    private final Employee session;

    public SalePanel(Employee s, VentaOnline sale, SalesParentPanel service, ReceivablesPanel onChange) {
        super(new BorderLayout());
        session = s;
        this.sale = sale;
        this.productSaleService=service;
        this.onChange = onChange;
        init();
    }

    private void init() {
        saleItems = new SalesOrderPanel();
        totalLabel = new JLabel("TOTAL : " + AppUtils.formatCurrency(saleItems.getTotal()));
        totalLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 30));
        shipmentLabel = new JLabel("ENVÍO : ");
        shipmentLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 20));
        // Three rows of two cells, filled in order: ticket, cancel, status combo, update button,
        // shipping, total.
        buttonsPanel = new JPanel(new GridLayout(3, 2));
        ticketButton = new IconButton(AppStrings.PRINT_LABEL + " TICKET", "/i/print2_35x35.png", AppStrings.PRINT_LABEL + " TICKET");
        cancelButton = new IconButton(AppStrings.CANCEL_LABEL + " VENTA", "/i/cancel_red_35x35.png", AppStrings.CANCEL_LABEL + " VENTA");
        // Starts with all seven statuses until setSale narrows the list through
        // refreshStatusOptions.
        statusCombo = new JComboBox<>(new RemoteOrderStatus[]{
                RemoteOrderStatus.CONFIRMADO, RemoteOrderStatus.PREPARANDO,
                RemoteOrderStatus.LISTO, RemoteOrderStatus.ENVIADO,
                RemoteOrderStatus.ENTREGADO, RemoteOrderStatus.CANCELADO,
                RemoteOrderStatus.RECHAZADO});
        updateStatusButton = new JButton("ACTUALIZAR ESTADO EN TIENDA");
        if (sale != null) {
        }
        super.add(saleItems, BorderLayout.CENTER);
        buttonsPanel.add(ticketButton);
        // Only unrestricted sessions, or restricted ones whose role equals 2, get the cancel and
        // status controls; other sessions get three empty labels so shipping and total keep their
        // grid cells.
        if (!AppUtils.restrictedSession || (AppUtils.restrictedSession && AppUtils.sessionRole == 2)) {
            buttonsPanel.add(cancelButton);
            buttonsPanel.add(statusCombo);
            buttonsPanel.add(updateStatusButton);
        } else {
            buttonsPanel.add(new JLabel());
            buttonsPanel.add(new JLabel());
            buttonsPanel.add(new JLabel());
        }
        buttonsPanel.add(shipmentLabel);
        buttonsPanel.add(totalLabel);
        super.add(buttonsPanel, BorderLayout.SOUTH);

        ticketButton.addActionListener(this);
        cancelButton.addActionListener(this);
        updateStatusButton.addActionListener(this);
        // Returns are started from the item panel, which calls back processRefund.
        saleItems.setOnReturn(this::processRefund);
        // Reads sale.getEstado() from the constructor's sale, so the panel must be built with a
        // non-null sale.
        saleItems.setReturnEnabled(!AppStrings.CANCELLED_LABEL.equalsIgnoreCase(sale.getEstado()));
    }

    public final void setSale(VentaOnline sale) {
        this.sale = sale;
        // Exact, case-sensitive match here, while init and processRefund compare ignoring case.
        boolean cancelled = sale.getEstado().equals(AppStrings.CANCELLED_LABEL);
        ticketButton.setVisible(true);
        cancelButton.setVisible(!cancelled);
        cancelButton.setEnabled(!cancelled);
        saleItems.setReturnEnabled(!cancelled);
        saleItems.showOrder(sale);
        totalLabel.setText("TOTAL : " + AppUtils.formatCurrency(sale.getTotalPagar()));
        shipmentLabel.setText("ENVÍO : " + AppUtils.formatCurrency(sale.getCostoEnvio()));
        // The combo and update button follow the online status, not the local estado that drives
        // cancellation.
        refreshStatusOptions(sale.getEstadoOnline());
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == ticketButton && sale != null && sale.getId() > 0) {
            PrintSettings ticketSettings = new PrintSettings(0f,0f,false,"");
            TicketPrintService.getInstance().printOrder(session, sale, ticketSettings, saleItems.getItems(), "");
        }

        if (e.getSource() == cancelButton && sale != null && sale.getId() > 0) {
            VentaOnline serverSale;
            // Reloads the sale from the server so the decision uses its current state; an
            // IllegalStateException from the API shows its message and stops here.
            try { serverSale = new VentaOnlineApi().getSale(sale.getId()); } catch (IllegalStateException ex) { AppUtils.showError("VENTAS EN LÍNEA", ex.getMessage(), 6); return; }
            // A missing or already cancelled server sale hides the cancel button instead of
            // asking.
            if (serverSale == null || serverSale.getEstado().equals(AppStrings.CANCELLED_LABEL)) { AppUtils.showError("VENTA CANCELADA", "LA VENTA YA HA SIDO CANCELADA", 3); cancelButton.setVisible(false); cancelButton.setEnabled(false); } else {
                // The amount shown depends on the server state: PAGADO refunds the full total, the
                // pending label refunds what was paid so far, and any other state shows 0. For
                // example, a pending sale with total 100 and 40 paid shows 40.
                float refundAmount = 0;
                if (serverSale.getEstado().equals("PAGADO")) {
                    refundAmount = serverSale.getTotalPagar();
                }

                if (serverSale.getEstado().equals(AppStrings.PENDING_LABEL)) {
                    refundAmount = serverSale.getMontoPagado();
                }

                ConfirmDialog confirm = new ConfirmDialog(
                        AppUtils.getParentFrame(SalePanel.this),
                        "Eliminar producto by SampleDev",
                        "¿Está seguro de cancelar la venta?\n"
                                + "Se le devolverá " + AppUtils.formatCurrency(refundAmount) + " al cliente.",
                        AppUtils.loadIcon("cancel_red_50x50.png")
                );

                if (confirm.getResult() == JOptionPane.OK_OPTION) {
                    int cajaCount = AppSetting.getCajaCount();
                    Map<String,Object> cancelSnap;
                    // Sends the cancellation with the till count and employee id, then pushes each
                    // returned product to the sales view. On failure the method returns before any
                    // UI change, so the cancel button stays visible.
                    try { cancelSnap = new VentaOnlineApi().getVariantSummary(sale.getId(), cajaCount, session.getId()); for (Producto p : VentaOnlineApi.parseProductos(cancelSnap)) productSaleService.updateProduct(p); } catch (IllegalStateException ex) { AppUtils.showError("VENTAS EN LÍNEA", ex.getMessage(), 6); return; }
                    AppUtils.showNotification("VENTA CANCELADA EXITOSAMENTE", AppStrings.CANCEL_LABEL + " VENTA", 5);
                    cancelButton.setVisible(false);
                    saleItems.setReturnEnabled(false);
                    // Removes the item panel's context menu once the sale is cancelled.
                    saleItems.setComponentPopupMenu(null);
                    if(onChange != null) {
                        onChange.removeRow(sale.getId());
                    }
                }
            }
        }
        if (e.getSource() == updateStatusButton && sale != null) {
            RemoteOrderStatus requestedStatus = (RemoteOrderStatus) statusCombo.getSelectedItem();
            try {
                // Sends the chosen status name for this sale id, and a non-null reply replaces the
                // local sale. The combo is then narrowed from the requested status, not from the
                // reply.
                VentaOnline updated = new VentaOnlineApi().findSaleByCode(sale.getId(), requestedStatus.name());
                if (updated != null) sale = updated;
                refreshStatusOptions(requestedStatus.name());
                AppUtils.showNotification("ESTADO PENDIENTE DE SINCRONIZACIÓN", "TIENDA EN LÍNEA", 4);
            } catch (IllegalStateException ex) {
                AppUtils.showError("TIENDA EN LÍNEA", ex.getMessage(), 6);
            }
        }
    }

    /**
     * Maps a status, English or Spanish in any case, to the statuses allowed next. Null becomes
     * PENDING and, like any unknown value, falls to the default. For example, "listo" gives
     * ENVIADO, ENTREGADO and CANCELADO. Delivered, cancelled and rejected give none, which
     * disables the update button.
     */
    private void refreshStatusOptions(String status) {
        RemoteOrderStatus[] allowed = switch (status == null ? "PENDING" : status.toUpperCase()) {
            case "CONFIRMED", "CONFIRMADO" -> new RemoteOrderStatus[]{
                    RemoteOrderStatus.PREPARANDO, RemoteOrderStatus.CANCELADO};
            case "PREPARING", "PREPARANDO" -> new RemoteOrderStatus[]{
                    RemoteOrderStatus.LISTO, RemoteOrderStatus.CANCELADO};
            case "READY", "LISTO" -> new RemoteOrderStatus[]{
                    RemoteOrderStatus.ENVIADO, RemoteOrderStatus.ENTREGADO,
                    RemoteOrderStatus.CANCELADO};
            case "SHIPPED", "ENVIADO" -> new RemoteOrderStatus[]{
                    RemoteOrderStatus.ENTREGADO};
            case "DELIVERED", "ENTREGADO", "CANCELLED", "CANCELADO",
                 "REJECTED", "RECHAZADO" -> new RemoteOrderStatus[]{};
            default -> new RemoteOrderStatus[]{
                    RemoteOrderStatus.CONFIRMADO, RemoteOrderStatus.PREPARANDO,
                    RemoteOrderStatus.CANCELADO, RemoteOrderStatus.RECHAZADO};
        };
        statusCombo.setModel(new DefaultComboBoxModel<>(allowed));
        updateStatusButton.setEnabled(allowed.length > 0);
    }

    /**
     * Returns part of one line in this order: check the sale and selection, ask for a quantity,
     * compute the refund, confirm, maybe open the cash drawer, then send the return and refresh
     * from the reply.
     */
    private void processRefund() {
        if (sale == null || sale.getId() <= 0) return;
        if (AppStrings.CANCELLED_LABEL.equalsIgnoreCase(sale.getEstado())) { AppUtils.showError("DEVOLUCIÓN", "LA VENTA YA HA SIDO CANCELADA", 3); return; }
        if (!saleItems.hasSelection()) {
            JOptionPane.showMessageDialog(null,"FAVOR DE SELECCIONAR UN PRODUCTO A DEVOLVER.");
            return;
        }
        DetalleVentaOnline detail = saleItems.getSelectedLine();
        // Lines with no quantity left, or already cancelled, cannot be returned again.
        if (detail == null || detail.getCantidad() <= 0f || AppStrings.CANCELLED_LABEL.equalsIgnoreCase(detail.getEstado())) { AppUtils.showError("DEVOLUCIÓN", "ESTE PRODUCTO YA FUE DEVUELTO O ESTÁ CANCELADO", 3); return; }
        CantidadDevolucionDialog dialog = new CantidadDevolucionDialog(detail.getProducto(), detail.getCantidad());
        if (dialog.mostrar(saleItems) != JOptionPane.OK_OPTION) return;
        float returnedQty = dialog.getCantidad();
        if (returnedQty <= 0f) return;
        // Value of the returned units, rounded; 2 units at 12.5 give 25.
        float returnedValue = AppUtils.roundAmount(detail.getPrecioVenta() * returnedQty);
        // A PAGADO sale refunds the full value returned. Otherwise only what was paid beyond the
        // new total is refunded: total 100, paid 60 and 50 returned leave 50 owed, so 10 is
        // refunded; with 40 paid the refund is 0.
        float refund = 0f;
        if ("PAGADO".equalsIgnoreCase(sale.getEstado())) {
            refund = returnedValue;
        } else {
            float remainingTotal = AppUtils.roundAmount(sale.getTotalPagar() - returnedValue);
            if (sale.getMontoPagado() >= remainingTotal) refund = AppUtils.roundAmount(sale.getMontoPagado() - remainingTotal);
        }
        String productName = detail.getProducto() == null ? "PRODUCTO" : detail.getProducto().getDescripcion();
        String message = AppStrings.ADD_LABEL + " " + returnedQty + " " + productName + " AL INVENTARIO\nSE LE DEVOLVERÁ " + AppUtils.formatCurrency(refund) + " AL CLIENTE\n¿ESTÁ SEGURO DE CONTINUAR?";
        ConfirmDialog confirm = new ConfirmDialog(AppUtils.getParentFrame(SalePanel.this),"DEVOLUCIÓN DE PRODUCTO by SampleDev", message, AppUtils.getProductIcon(detail.getProducto(), 100));
        if (confirm.getResult() != JOptionPane.OK_OPTION) return;
        // Opens the drawer only for a positive refund paid in cash, where a blank or missing
        // payment form counts as cash, and only if the CONFIG flag at
        // CashDrawerDialog.shoppingIndex is '1'. This runs after confirmation and before the
        // server request.
        if (refund > 0f && (sale.getFormaDePago() == null || sale.getFormaDePago().isBlank() || "EFECTIVO".equalsIgnoreCase(sale.getFormaDePago().trim()))) {
            Properties configProperties = AppUtils.getDrawerSettings();
            if (configProperties.getProperty("CONFIG").charAt(CashDrawerDialog.shoppingIndex) == '1') AppUtils.openCashDrawer(configProperties.getProperty("PRINTER"), configProperties.getProperty("CODE"));
        }
        int cajaCount = AppSetting.getCajaCount();
        Map<String,Object> returnSnap;
        try {
            // Any IllegalStateException from the request or the parsing shows the error, and steps
            // already done inside this try stay done.
            returnSnap = new VentaOnlineApi().getStockSummary(sale.getId(), detail.getId(), returnedQty, cajaCount, session.getId());
            VentaOnline resultVenta = VentaOnlineApi.parseVenta(returnSnap);
            // A valid sale in the reply replaces the local one; setSale redraws lines, totals and
            // status options, and the receivables list gets the updated sale.
            if (resultVenta != null && resultVenta.getId() > 0) { sale = resultVenta; setSale(resultVenta); if(onChange != null) onChange.addSale(resultVenta); }
            for (Producto prod : VentaOnlineApi.parseProductos(returnSnap)) productSaleService.updateProduct(prod);
            // The reply flags when the return left the sale cancelled; cancel and returns are then
            // switched off and the row is removed.
            if (VentaOnlineApi.getBoolean(returnSnap, "cancelada")) { cancelButton.setVisible(false); saleItems.setReturnEnabled(false); if(onChange != null) onChange.removeRow(sale.getId()); AppUtils.showNotification("VENTA CANCELADA", "#" + sale.getId(), 3); }
            AppUtils.showNotification("DEVOLUCION EXITOSA", productName, 3);
        } catch (IllegalStateException ex) { AppUtils.showError("DEVOLUCIÓN", ex.getMessage(), 6); return; }
    }

    /**
     * Resets to no sale, so the button handlers and processRefund then do nothing. Only the total
     * label is reset; the shipping label and status combo keep their last values.
     */
    public final void clearSale() {
        sale = null;
        totalLabel.setText("$0.00");
        cancelButton.setVisible(false);
        ticketButton.setVisible(false);
        saleItems.clearDetails();
    }
}
