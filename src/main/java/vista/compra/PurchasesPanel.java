/*
 * Builds the purchases screen. It has a filter bar (date pickers, barcode, status and product
 * filters, quick-range buttons), a split pane with the purchase table on the left and a purchase
 * detail view on the right, and a right-click menu of row actions. Searches run in SearchWorker,
 * which calls loadPurchases off the event thread and posts table changes back to it. Selecting a
 * row starts a DetailLoader. The pay action chains PurchaseFetcher, runPayment and
 * PaymentRegistrar, and the supplier action runs SupplierUpdater. These workers reach back into
 * the package-visible fields tablePanel, detailView, frame, config, products and session.
 */
package vista.compra;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.LoadingPanel;

import com.toedter.calendar.JDateChooser;

import telrotia.ConfirmDialog;
import telrotia.CopiesDialog;
import telrotia.DigitField;
import telrotia.GenericComboBox;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.ProductSelectorPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import modelo.cliente.Employee;
import modelo.compra.Compra;
import modelo.producto.Producto;
import modelo.reportes.RangoReporte;

import javalin.client.CatalogoClient;

import vista.PaymentsPanel;

public final class PurchasesPanel extends JPanel implements ActionListener, ItemListener {

    /**
     * Package-visible because the workers read its selection and date range when they rerun a
     * search after a change.
     */
    CuentasPagarPanel tablePanel;
    private DigitField barcodeField;
    private GenericComboBox statusCombo;
    private ProductSelectorPanel filterPanel;

    private IconButton searchButton, clearButton, allButton,
        todayButton, yesterdayButton, weekButton, monthButton, yearButton;

    private JToggleButton hideDetailToggle;
    private JToggleButton physicalChangesToggle,creditNoteToggle;
    private JPanel northPanel;
    private IconLabel statusLabel, startDateLabel, endDateLabel, barcodeLabel;
    private JDateChooser startDateChooser, endDateChooser;
    final Employee session;
    
    JFrame frame;
    /**
     * Drawer settings. They are loaded once here and reloaded by PaymentRegistrar after each
     * payment, before its drawer flag is read.
     */
    Properties config;
    /**
     * Handed to every CompraPanel built here and to the one built for a payment ticket.
     */
    ArrayList<Producto> products;
    
    private JSplitPane splitPane;
    private JPanel detailPanel;
    CompraPanel detailView;
    /**
     * All wiring happens in this constructor. The detail view is created after tablePanel because
     * it receives the table panel.
     */
    public PurchasesPanel(Employee session, ArrayList<Producto> products, JFrame frame) {
        super(new BorderLayout());
        this.frame = frame;
        this.session = session;
        this.products=products;
        // self lets the anonymous listener classes below reach the panel, since this inside them
        // refers to the listener object.
        PurchasesPanel self = this;
        config = AppUtils.getDrawerSettings();
        barcodeLabel = new IconLabel("", "a/barcode_25x25.png");
        barcodeField = new DigitField(11,15);
        barcodeLabel.setDisplayedMnemonic(KeyEvent.VK_C);
        barcodeLabel.setLabelFor(barcodeField);
        tablePanel = new CuentasPagarPanel();
        statusCombo = new GenericComboBox();
        statusCombo.addItem(AppStrings.ALL_LABEL);
        statusCombo.addItem(AppStrings.PENDING_LABEL);
        statusCombo.addItem("PAGADO");
        statusCombo.addItem(AppStrings.CANCELLED_LABEL);        
        filterPanel = new ProductSelectorPanel(true,true,true);

        startDateLabel = new IconLabel("FECHA INICIO : ");
        startDateChooser = new JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
        startDateChooser.setLocale(AppUtils.LOCALE);
        // The start date defaults to today and the end date is left empty, which the tooltips
        // describe as a one-day query.
        startDateChooser.setDate(new Date());

        endDateLabel = new IconLabel("FECHA FIN : ");
        endDateChooser = new JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
        endDateChooser.setLocale(AppUtils.LOCALE);
        // The editor property is set only when the chooser exposes both an editor and its
        // component, so a missing editor does not throw.
        if (endDateChooser.getDateEditor() != null && endDateChooser.getDateEditor().getUiComponent() != null) {
            endDateChooser.getDateEditor().getUiComponent().putClientProperty("JTextField.showClearButton", Boolean.TRUE);
        }
        AppUtils.setTooltip(startDateChooser, "Fecha de inicio (o día único si Fecha Fin está vacía).");
        AppUtils.setTooltip(endDateChooser, "Fecha fin (opcional). Dejar vacía (XXXX-XX-XX) para consultar solo 1 día.");

        statusLabel = new IconLabel("COMPRAS : ", 20);
        searchButton = new IconButton("", "/i/search_25x25.png", KeyEvent.VK_R, "CONSULTAR (ALT+R)", 12);
        allButton = new IconButton(AppStrings.ALL_LABEL, "/i/search_25x25.png", KeyEvent.VK_T, 12);
        todayButton = new IconButton("HOY", "/i/search_25x25.png", KeyEvent.VK_H, 12);
        yesterdayButton = new IconButton("AYER", "/i/search_25x25.png", KeyEvent.VK_A, 12);
        weekButton = new IconButton("ESTA SEMANA", "/i/search_25x25.png", KeyEvent.VK_S, 12);
        monthButton = new IconButton("ESTE MES", "/i/search_25x25.png", KeyEvent.VK_M, 12);
        yearButton = new IconButton("ESTE AÑO", "/i/search_25x25.png", KeyEvent.VK_L, 12);
        clearButton = new IconButton("", "/i/clear_25x25.png", KeyEvent.VK_L, "LIMPIAR (ALT+L)", 12);

        hideDetailToggle = new JToggleButton("");
        hideDetailToggle.setIcon(AppUtils.loadIcon("hide_25x25.png"));
        hideDetailToggle.addItemListener(self);
        physicalChangesToggle = new JToggleButton("");
        physicalChangesToggle.setIcon(AppUtils.loadIcon("a/cambio_fisico_25x25.png"));
        AppUtils.setTooltip(physicalChangesToggle,"CAMBIOS FISICOS");
        creditNoteToggle = new JToggleButton("");
        creditNoteToggle.setIcon(AppUtils.loadIcon("a/nota_credito_25x25.png"));
        AppUtils.setTooltip(creditNoteToggle,"NOTA DE CRÉDITO");
        
        northPanel = new JPanel(new BorderLayout());

        AppUtils.setTooltip(todayButton, "Presione el botón para ver las compras del día");
        JPanel topRow   = new JPanel(new FlowLayout());
        JPanel rangeRow = new JPanel(new FlowLayout());
        JPanel statusRow = new JPanel(new FlowLayout());
       
        topRow.add(startDateLabel);
        topRow.add(startDateChooser);
        topRow.add(endDateLabel);
        topRow.add(endDateChooser);
        // The barcode field appears only when AppUtils.b is false or AppUtils.d equals 2. The same
        // test further down decides whether the range and status rows are added at all.
        if(!AppUtils.b||(AppUtils.b&&AppUtils.d==2)){
            topRow.add(barcodeLabel);
            topRow.add(barcodeField);
        }        
        topRow.add(searchButton);
        topRow.add(clearButton);
        
        
        rangeRow.add(todayButton);
        rangeRow.add(yesterdayButton);
        rangeRow.add(weekButton);
        rangeRow.add(monthButton);  
        rangeRow.add(yearButton);  
        rangeRow.add(allButton);        
        // GIRO is upper-cased so the contains checks ignore case. An empty value also passes, so
        // the two toggles are shown when no value is set, provided AppUtils.b is false.
        String giro = AppSetting.GIRO.getValue().toUpperCase();
        if(!AppUtils.b &&
            (giro.isEmpty() || 
            giro.contains("ABARROTES") || 
            giro.contains("FRUTAS"))
        ){
            rangeRow.add(physicalChangesToggle);
            rangeRow.add(creditNoteToggle);
        }
        
        statusRow.add(statusLabel);
        statusRow.add(statusCombo);
        statusRow.add(filterPanel);
        statusRow.add(hideDetailToggle);        
        
        
        northPanel.add(topRow,   BorderLayout.NORTH);
        if(!AppUtils.b||(AppUtils.b&&AppUtils.d==2)){
        northPanel.add(rangeRow, BorderLayout.CENTER);
        northPanel.add(statusRow, BorderLayout.SOUTH);
        }        
        add(northPanel, BorderLayout.NORTH);

        detailPanel = new JPanel(new BorderLayout());
        detailView = new CompraPanel(session, null,products,tablePanel);
        detailPanel.add(detailView, BorderLayout.CENTER);

        // The minimum sizes keep the divider from narrowing the table below 520 or the detail
        // below 360 pixels. A resize weight of 1.0 gives all extra width to the table, so the
        // detail stays near its preferred 550.
        tablePanel.setMinimumSize(new Dimension(520, 0));
        detailPanel.setMinimumSize(new Dimension(360, 0));
        detailPanel.setPreferredSize(new Dimension(550, 0));

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tablePanel, detailPanel);
        splitPane.setResizeWeight(1.0);
        splitPane.setOneTouchExpandable(true);
        splitPane.setContinuousLayout(true);
        splitPane.setDividerSize(8);
        add(splitPane, BorderLayout.CENTER);

        searchButton.addActionListener(this);
        clearButton.addActionListener(this);
        allButton.addActionListener(this);
        todayButton.addActionListener(this);
        yesterdayButton.addActionListener(this);
        weekButton.addActionListener(this);
        monthButton.addActionListener(this);
        yearButton.addActionListener(this);

        JPopupMenu menu = new JPopupMenu();
        Font font = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);

        String pagoLabel = AppStrings.ADD_LABEL + " PAGO";
        JMenuItem payItem = new JMenuItem(pagoLabel, AppUtils.loadIcon("pagos2_25x25.png"));
        // The pay item is disabled before the fetch so it cannot start a second payment.
        // PurchaseFetcher, runPayment or PaymentRegistrar turns it back on. The remote flag is
        // read once here and carried through the whole chain.
        payItem.addActionListener(e -> {
            int selectedRow = self.tablePanel.getSelectedRow();
            if (selectedRow < 0) { AppUtils.showError("COMPRAS", "COMPRA NO SELECCIONADA", 3); return; }
            final int purchaseId = self.tablePanel.getSelectedId();
            final boolean remote = CatalogoClient.isCajaAdicionalActiva();
            final Object[] rowData  = self.tablePanel.getSelectedRowData();
            payItem.setEnabled(false);
            new PurchaseFetcher(self, remote, purchaseId, payItem, rowData).execute();
        });

        JMenuItem paymentsDetailItem = new JMenuItem("DETALLE DE PAGOS", AppUtils.loadIcon("detalle_pagos_25x25.png"));
        paymentsDetailItem.addActionListener(e -> {
            int selectedRow = self.tablePanel.getSelectedRow();
            if (selectedRow < 0) { AppUtils.showError("DETALLE DE PAGOS", "COMPRA NO SELECCIONADA", 4); return; }
            // Each use opens a separate window sized 645 by 320, centred on the screen, listing
            // the payments of the selected purchase id.
            JFrame paymentsFrame = new JFrame("Detalle de pagos By DevEjemplo");
            paymentsFrame.setSize(645, 320);
            paymentsFrame.setLocationRelativeTo(null);
            String purchaseText = "" + self.tablePanel.getSelectedId();
            PaymentsPanel payments = new PaymentsPanel();
            payments.loadPurchaseDetails(purchaseText);
            paymentsFrame.add(payments);
            paymentsFrame.setVisible(true);
            paymentsFrame.setIconImage(AppUtils.loadIcon("info.png").getImage());
        });

        JMenuItem purchaseDetailItem = new JMenuItem("DETALLE DE COMPRA", AppUtils.loadIcon("a/detalle_productos_25x25.png"));
        purchaseDetailItem.addActionListener(e -> {
            int selectedRow = self.tablePanel.getSelectedRow();
            // Reloads the detail pane for the current row, through the same path that row
            // selection uses.
            if (selectedRow < 0) { AppUtils.showError("DETALLE DE COMPRA", "COMPRA NO SELECCIONADA", 4); return; }
            self.loadSelectedDetail();
        });

        JMenuItem commentItem = new JMenuItem("VER COMENTARIO", AppUtils.loadIcon("comment_25x25.png"));
        commentItem.addActionListener(e -> {
            if (!self.tablePanel.hasSelection()) { AppUtils.showError("COMENTARIO", "SIN COMENTARIOS", 3); return; }
            // Column 9 of the selected row is read as the comment. An empty comment shows nothing.
            String comment = self.tablePanel.getSelectedRowData()[9].toString();
            if (!comment.isEmpty()) { JOptionPane.showMessageDialog(null, comment); }
        });

        String supplierLabel = AppStrings.UPDATE_LABEL + " " + AppStrings.SUPPLIER_LABEL;
        JMenuItem supplierItem = new JMenuItem(supplierLabel, AppUtils.loadIcon("supplier_25x25.png"));
        supplierItem.addActionListener(e -> {
            // A negative supplier from CopiesDialog ends the action, as does any confirm result
            // other than OK. Only then is the item disabled until SupplierUpdater finishes.
            if (!self.tablePanel.hasSelection()) return;
            int purchaseId = self.tablePanel.getSelectedId();
            CopiesDialog copiesDialog = new CopiesDialog();
            int supplierId = copiesDialog.getSelection();
            if (supplierId < 0) return;
            ConfirmDialog confirmDialog = new ConfirmDialog(
                AppUtils.getFrame(self),
                "Actualizar proveedor DevEjemplo",
                "¿Está seguro continuar?\n",
                AppUtils.loadIcon("supplier_50x50.png")
            );
            if (confirmDialog.getResult() != JOptionPane.OK_OPTION) return;
            final boolean remote = CatalogoClient.isCajaAdicionalActiva();
            supplierItem.setEnabled(false);
            new SupplierUpdater(self, remote, purchaseId, supplierId, supplierItem).execute();
        });

        payItem.setFont(font);
        paymentsDetailItem.setFont(font);
        purchaseDetailItem.setFont(font);
        commentItem.setFont(font);
        supplierItem.setFont(font);

        menu.add(payItem);
        menu.add(paymentsDetailItem);
        menu.add(purchaseDetailItem);
        menu.add(commentItem);
        // The supplier action is offered only when AppUtils.b is false.
        if (!AppUtils.b) {
            menu.add(supplierItem);
        }
        self.tablePanel.table.addMouseListener(new MouseAdapter() {
@Override
            public void mousePressed(MouseEvent e) { handleClick(e); }

            @Override
            public void mouseReleased(MouseEvent e) { handleClick(e); }

            // Both press and release are handled because the popup trigger fires on press on some
            // platforms and on release on others. A row already in the selection is left as is, so
            // a multi-row selection survives. Clicking below the last row clears the selection, so
            // the menu actions report that no purchase is selected.
            private void handleClick(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
                    Point point = e.getPoint();
                    int row = self.tablePanel.table.rowAtPoint(point);
                    if (row >= 0 && row < self.tablePanel.table.getRowCount()) {
                        if (!self.tablePanel.table.isRowSelected(row)) {
                            self.tablePanel.table.setRowSelectionInterval(row, row);
                        }
                    } else {
                        self.tablePanel.table.clearSelection();
                    }
                }
            }
        });

        menu.addPopupMenuListener(new PopupMenuListener() {
@Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // getMousePosition is null when the pointer is outside the table, for example when
                // the menu is opened from the keyboard. In that case the selection is left
                // unchanged.
                Point mousePos = self.tablePanel.table.getMousePosition();
                if (mousePos != null) {
                    int row = self.tablePanel.table.rowAtPoint(mousePos);
                    if (row >= 0 && row < self.tablePanel.table.getRowCount() &&
                        !self.tablePanel.table.isRowSelected(row)) {
                        self.tablePanel.table.setRowSelectionInterval(row, row);
                    }
                }
            }

            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
            @Override public void popupMenuCanceled(PopupMenuEvent e) {}
        });

        // Swing shows this menu itself on the popup trigger; the two listeners above only adjust
        // the selection before it appears.
        self.tablePanel.table.setComponentPopupMenu(menu);


        JPopupMenu pasteMenu = new JPopupMenu();
        Font pasteFont = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
        String pasteLabel = "PEGAR " + AppStrings.BARCODE_LABEL;
        JMenuItem pasteItem = new JMenuItem(pasteLabel, AppUtils.loadIcon("paste_25x25.png"));
        // Only text that AppUtils.isNumeric accepts replaces the barcode field. Non-text clipboard
        // content throws UnsupportedFlavorException, which is printed, and the field stays
        // unchanged.
        pasteItem.addActionListener(e -> {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable contents = clipboard.getContents(self);
            if (contents == null) return;
            try {
                String clipboardText = (String) contents.getTransferData(DataFlavor.stringFlavor);
                if (AppUtils.isNumeric(clipboardText)) {
                    self.barcodeField.setText(clipboardText);
                }
            } catch (UnsupportedFlavorException | IOException ex) {
                ex.printStackTrace();
            }
        });
        pasteItem.setFont(pasteFont);
        pasteMenu.add(pasteItem);
        self.barcodeField.setComponentPopupMenu(pasteMenu);

        self.tablePanel.table.getSelectionModel().addListSelectionListener(e -> {
            // Acting only once the adjustment ends means dragging across rows starts one
            // DetailLoader rather than one per row.
            if (!e.getValueIsAdjusting()) {
                Object[] selectedData = self.tablePanel.getSelectedRowData();
                if (selectedData != null) {
                    // Column 7 of the selected row holds the state text passed to setStatus.
                    String status = self.tablePanel.getSelectedRowData()[7].toString();
                    self.tablePanel.setStatus(status);
                    self.loadSelectedDetail();
                }
                if (selectedData == null) {
                    self.clearDetail();
                }
            }
        });
    }

    /**
     * A null or non-positive id clears the pane instead of loading. Each call starts a new
     * DetailLoader, and a loader whose id is no longer the selection drops its result, so rapid
     * clicks leave only the current row shown.
     */
    private void loadSelectedDetail() {
        Integer selectedId = tablePanel.getSelectedId();
        if (selectedId == null || selectedId <= 0) { clearDetail(); return; }

        boolean remote = CatalogoClient.isCajaAdicionalActiva();
        new DetailLoader(this, remote, selectedId).execute();
    }

    final void clearDetail() {
        // Returns early if detailView is not built yet; the detail view creation happens late in
        // the constructor.
        if (detailView == null) return;
        detailView.limpiar();
        detailPanel.revalidate();
        detailPanel.repaint();
    }

    /**
     * Runs a search on a background thread behind a modal loading dialog; no dialog is created in
     * a headless environment. The dialog is shown through invokeLater when the state becomes
     * STARTED, because setVisible on a modal dialog blocks. Checking the state again inside that
     * task skips showing the dialog once the worker has moved on, and done disposes it.
     */
    public final class SearchWorker extends SwingWorker<Void, Void> {
            private final LoadingPanel loadingPanel = new LoadingPanel();
            private JDialog dialog;
            private final Date startDate, endDate;

            public SearchWorker(Frame frame, Date start, Date end) {
                loadingPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
                boolean headless = GraphicsEnvironment.isHeadless();
                if (!headless) {
                    dialog = new JDialog(frame, "DETALLE DE COMPRAS ...", true);
                    dialog.add(loadingPanel); dialog.pack();
                    dialog.setLocationRelativeTo(frame);
                    // DO_NOTHING_ON_CLOSE keeps the user from closing the loading dialog before
                    // the search ends.
                    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                    addPropertyChangeListener(ev -> {
                        if ("state".equals(ev.getPropertyName()) && getState() == SwingWorker.StateValue.STARTED) {
                            SwingUtilities.invokeLater(() -> { if (getState() == SwingWorker.StateValue.STARTED && dialog != null) dialog.setVisible(true); });
                        }
                    });
                }
                this.startDate = start; this.endDate = end;
            }
            @Override protected Void doInBackground() { loadPurchases(startDate, endDate, true); return null; }
            @Override protected void done() {
                if (dialog != null) dialog.dispose();
                // get rethrows any failure from loadPurchases, which would otherwise be lost. The
                // message prefers the wrapped cause.
                try { get(); }
                catch (Exception ex) { AppUtils.showError("COMPRAS", "NO SE PUDO CONSULTAR: " + (ex.getCause() != null ? ex.getCause() : ex).getMessage(), 5); }
            }
        }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Each source is tested separately. Every quick-range button also fills the pickers with
        // the range it searches, so pressing search afterwards repeats the same query.
        if (e.getSource() == searchButton) {
            AppUtils.disableTemporarily(searchButton, 2);
            Date start = startDateChooser.getDate(), end = endDateChooser.getDate();
            // RangoReporte.validar returns a message for a rejected range and null otherwise. Only
            // null starts a search; a rejected range shows the message as a warning.
            String err = RangoReporte.validar(start, end);
            if (err != null) { AppUtils.showWarning("COMPRAS",err, 4); }
            else { new SearchWorker(frame,start,end).execute(); }
        }
        if (e.getSource() == clearButton) {
            // Clearing resets the filters and the table but starts no search; the end date goes
            // back to empty, as at startup.
            barcodeField.setText("");
            startDateChooser.setDate(new Date());
            endDateChooser.setDate(null);
            tablePanel.reset();
            clearDetail();
            statusCombo.setSelectedIndex(0);
            filterPanel.getCombo().setSelectedIndex(0);
            if (physicalChangesToggle != null) physicalChangesToggle.setSelected(false);
            if (creditNoteToggle != null) creditNoteToggle.setSelected(false);
        }
        if (e.getSource() == allButton) {
            AppUtils.disableTemporarily(allButton, 3);
            startDateChooser.setDate(null);
            endDateChooser.setDate(null);
            // Both dates are null here, so the search runs with no date bounds.
            new SearchWorker(frame, null, null).execute();
        }
        if (e.getSource() == todayButton) {
            AppUtils.disableTemporarily(todayButton, 3);
            Date d = new Date();
            startDateChooser.setDate(d);
            endDateChooser.setDate(null);
            new SearchWorker(frame, d, null).execute();
        }
        if (e.getSource() == yesterdayButton) {
            AppUtils.disableTemporarily(yesterdayButton, 3);
            Date d = AppUtils.addDays(new Date(), -1);
            startDateChooser.setDate(d);
            endDateChooser.setDate(null);
            new SearchWorker(frame, d, null).execute();
        }
        if (e.getSource() == weekButton) {
            AppUtils.disableTemporarily(weekButton, 3);
            // Seven days back from now up to now. For example, pressed on the 15th of a month, it
            // searches from the 8th to the 15th.
            Date wk = AppUtils.addDays(new Date(), -7), end = new Date();
            startDateChooser.setDate(wk); endDateChooser.setDate(end);
            new SearchWorker(frame, wk, end).execute();
        }
        if (e.getSource() == monthButton) {
            AppUtils.disableTemporarily(monthButton, 3);
            Date start = AppUtils.firstDayOfMonth();
            Date end = new Date();
            startDateChooser.setDate(start);
            endDateChooser.setDate(end);
            new SearchWorker(frame, start, end).execute();
        }
        if (e.getSource() == yearButton) {
            AppUtils.disableTemporarily(yearButton, 3);
            Date start = AppUtils.firstDayOfYear();
            Date end = new Date();
            startDateChooser.setDate(start);
            endDateChooser.setDate(end);
            new SearchWorker(frame, start, end).execute();
        }
        // These two steps run after every action event this panel handles, including clear. The
        // total is updated while any search just started is still running in the background.
        tablePanel.updateTotal();
        AppUtils.pressKey(KeyEvent.VK_B);
    }

    /**
     * Called on the event thread from PurchaseFetcher.done. Only a YES result with an amount above
     * zero goes on; otherwise the item is re-enabled here. After that, PaymentRegistrar owns the
     * item.
     */
    final void runPayment(JMenuItem item, Compra compra, Object[] rowData, boolean remote) {
        // The dialog starts from the purchase's pending amount, as re-read by PurchaseFetcher, not
        // from the table row.
        PaymentPanel paymentDialog = new PaymentPanel(compra.getPendiente(), "");
        int result = paymentDialog.showPaymentDialog(rowData);
        float amount = paymentDialog.getAppliedAmount();
        if (result != JOptionPane.YES_OPTION || amount <= 0) {
            item.setEnabled(true);
            return;
        }

        // The caja id sent is whatever AppSetting.getCajaCount returns.
        int cajaId = AppSetting.getCajaCount();

        // These keys form the payment request that PaymentRegistrar sends unchanged to the remote
        // client or the local service.
        Map paymentData = new HashMap();
        paymentData.put("idCaja", cajaId);
        paymentData.put("idEmpleado", session.getId());
        paymentData.put("cantidadPagado", amount);
        paymentData.put("formaPago", paymentDialog.getPaymentMethod());
        paymentData.put("comentario", paymentDialog.getComment());
        paymentData.put("comprobante", PaymentPanel.getTitle());

        new PaymentRegistrar(this, remote, compra, paymentData, item, paymentDialog, amount).execute();
    }

    /** Fetches the purchases matching the current filters and shows them in the table. */
    private void loadPurchases(Date startDate, Date endDate, boolean remote) {
        // This method runs on the SearchWorker thread. The reset and clear are posted to the event
        // thread, and because they are queued before the append below, they always run first.
        SwingUtilities.invokeLater(() -> {
            tablePanel.reset();
            clearDetail();
        });

        // Index 0, or no selection (-1), falls through to the all-label.
        String status = (statusCombo.getSelectedIndex() == 1)
            ? "PENDIENTE"
            : (statusCombo.getSelectedIndex() == 2)
            ? "PAGADO"
            : (statusCombo.getSelectedIndex() == 3)
            ? "CANCELADO"
            : AppStrings.ALL_LABEL;
        // The barcode is passed through AppUtils.stripLeading with '0' before it is used as a
        // filter.
        String barcode = AppUtils.stripLeading(barcodeField.getText(), '0');
        // With no product selected, 0 is sent as the product filter.
        int productId = filterPanel.getSelected() != null ? filterPanel.getSelected().getId() : 0;
        boolean physical = physicalChangesToggle != null && physicalChangesToggle.isSelected();
        boolean creditNote = creditNoteToggle != null && creditNoteToggle.isSelected();

        // The fetch itself runs on the worker thread; only the model update and the empty-result
        // message go back to the event thread.
        ArrayList<String[]> list = tablePanel.fetchPurchases(status, startDate, endDate, barcode, productId, physical, creditNote);

        SwingUtilities.invokeLater(() -> {
            tablePanel.model.appendRows(list);
            tablePanel.filterRows("");
            // The empty check counts the table's visible rows after filterRows has run.
            if (tablePanel.table.getRowCount() == 0)
                AppUtils.showError("COMPRAS REALIZADAS", "NO SE HAN REALIZADO COMPRAS", 4);
        });
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        // Hiding sets the divider size to 0 so no handle remains. Showing restores size 8 and
        // calls resetToPreferredSizes so the detail pane gets its preferred width back.
        if (e.getSource() == hideDetailToggle) {
            if (hideDetailToggle.isSelected()) {
                hideDetailToggle.setIcon(AppUtils.loadIcon("show_25x25.png"));
                hideDetailToggle.setText("");
                detailPanel.setVisible(false);
                splitPane.setDividerSize(0);
            } else {
                hideDetailToggle.setText("");
                hideDetailToggle.setIcon(AppUtils.loadIcon("hide_25x25.png"));
                detailPanel.setVisible(true);
                splitPane.setDividerSize(8);
                splitPane.resetToPreferredSizes();
            }
        }
    }
}
