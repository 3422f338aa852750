/*
 * Builds a modal dialog that offers to import data from a point-of-sale system found earlier on
 * the machine. It shows one checkbox per data domain, plus a selector when there is more than one
 * candidate. updateOptionsFor enables and checks each domain box to suit the chosen system's type,
 * once at construction and again whenever the combo selection changes. Pressing import reads the
 * chosen system and the box states, locks every control and hands them to an ImportWorker. The
 * worker reports through the shared progressBar and statusLabel, then closes the dialog and queues
 * onFinish. Pressing skip or closing the window only disposes the dialog.
 */
package vista.dbsearch;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * Diálogo modal que aparece cuando se detecta un POS previo.
 * Muestra los datos que se pueden importar y permite importarlos con un solo clic.
 */
public class ImportDialog
extends JDialog
implements ActionListener {
    /**
     * Package-visible so ImportWorker logs its failures under this class's logger.
     */
    static final Logger logger = Logger.getLogger(ImportDialog.class.getName());
    /**
     * Detected systems in the order they are offered; the first entry is the default when no combo
     * is shown, and it sets the initial checkbox state.
     */
    private final List<PosModels.FoundSystem> posList;
    private final JFrame owner;
    // Callback invocado al terminar la importación (con o sin error)
    final Runnable onFinish;

    // ── UI components ─────────────────────────────────────────────────────────
    private JCheckBox productsBox;
    private JCheckBox customersBox;
    private JCheckBox suppliersBox;
    private JCheckBox purchasesBox;
    private JCheckBox salesBox;
    private JCheckBox fullRestoreBox;
    private JCheckBox cashMovesBox;
    private JCheckBox shiftsBox;
    private JCheckBox usersBox;
    private JCheckBox lotsBox;
    private JCheckBox quotesBox;

    private IconButton importButton;
    private IconButton skipButton;
    /**
     * Package-visible together with statusLabel so ImportWorker can update the progress and the
     * messages from process and done.
     */
    JProgressBar progressBar;
    JLabel statusLabel;
    /**
     * Stays null unless the selector row is built; startImport and the locking step test for null
     * and fall back to posList's first entry.
     */
    private JComboBox<PosModels.FoundSystem> posCombo;

    /**
     * Because the dialog is modal, making it visible at the end of this constructor blocks until
     * it is disposed. The caller resumes only after the user skips, closes the window or an import
     * finishes.
     */
    public ImportDialog(JFrame owner, List<PosModels.FoundSystem> posList, boolean isEmpty, Runnable onFinish) {
        super(owner, "Importar Punto de Venta Anterior", true);
        this.owner = owner;
        this.posList = posList;
        this.onFinish = onFinish;
        
        super.setLayout(new BorderLayout());
        super.setIconImage(AppUtils.loadImage("icon.png"));

        // Shown only when some detected system is ISYPOS_MULTICAJA; it starts checked, but
        // startImport honours it only when the chosen system has that type.
        fullRestoreBox = new JCheckBox("Restauración completa (Ventas, Compras, Cortes de Caja, Inventario y Catálogos)", true);
        fullRestoreBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));
        fullRestoreBox.setFocusPainted(false);
        fullRestoreBox.setForeground(new Color(25, 95, 160));
        
        productsBox = new JCheckBox("Productos (Precios, SAT y ubicación)", true);
        productsBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        productsBox.setFocusPainted(false);
        customersBox = new JCheckBox("Clientes (Datos fiscales y crédito)", true);
        customersBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        customersBox.setFocusPainted(false);
        suppliersBox = new JCheckBox("Proveedores", true);
        suppliersBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        suppliersBox.setFocusPainted(false);
        purchasesBox = new JCheckBox("Compras (Recepciones de mercancía)", true);
        purchasesBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        purchasesBox.setFocusPainted(false);
        salesBox = new JCheckBox("Ventas y Créditos (Tickets y abonos)", true);
        salesBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        salesBox.setFocusPainted(false);
        cashMovesBox = new JCheckBox("Movimientos de Caja (Entradas y salidas)", true);
        cashMovesBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        cashMovesBox.setFocusPainted(false);
        shiftsBox = new JCheckBox("Cortes de Caja (Turnos)", true);
        shiftsBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        shiftsBox.setFocusPainted(false);
        usersBox = new JCheckBox("Usuarios y Cajeros (Empleados)", true);
        usersBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        usersBox.setFocusPainted(false);
        lotsBox = new JCheckBox("Lotes y Caducidades", true);
        lotsBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        lotsBox.setFocusPainted(false);
        quotesBox = new JCheckBox("Cotizaciones", true);
        quotesBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        quotesBox.setFocusPainted(false);

        // Listener para seleccionar todo si se marca migración completa
        fullRestoreBox.addActionListener((ActionEvent e) -> {
            // Checking this box forces every domain box on, while unchecking it leaves them as
            // they were: with sel false, sel || isSelected keeps each current state, so a box the
            // user cleared before stays cleared.
            boolean sel = fullRestoreBox.isSelected();
            productsBox.setSelected(sel || productsBox.isSelected());
            customersBox.setSelected(sel || customersBox.isSelected());
            suppliersBox.setSelected(sel || suppliersBox.isSelected());
            purchasesBox.setSelected(sel || purchasesBox.isSelected());
            salesBox.setSelected(sel || salesBox.isSelected());
            cashMovesBox.setSelected(sel || cashMovesBox.isSelected());
            shiftsBox.setSelected(sel || shiftsBox.isSelected());
            usersBox.setSelected(sel || usersBox.isSelected());
            lotsBox.setSelected(sel || lotsBox.isSelected());
            quotesBox.setSelected(sel || quotesBox.isSelected());
        });

        importButton = new IconButton("Sí, Importar mis Datos", "/i/magic_25x25.png", KeyEvent.VK_I, "Iniciar importación automática de catálogo", 14);
        importButton.addActionListener(this);
        // Botón secundario para omitir la importación
        skipButton = new IconButton("No, comenzar en blanco", "", KeyEvent.VK_C, "Omitir importación", 13);
        skipButton.addActionListener(this);

        // Hidden until startImport; it then runs indeterminate until ImportWorker.done sets it to
        // 100.
        progressBar = new JProgressBar();
        progressBar.setVisible(false);
        progressBar.setStringPainted(true);

        statusLabel = new JLabel(" ", SwingConstants.CENTER);
        statusLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.ITALIC, 12));

        // Estado inicial según el primer POS (si existe)
        if (!posList.isEmpty()) updateOptionsFor(posList.get(0));

        // ── Header ────────────────────────────────────────────────────────────
        JPanel headerPanel = new JPanel(new BorderLayout(12, 10));
        headerPanel.setBackground(new Color(242, 246, 250));
        headerPanel.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));

        JLabel iconLabel = new JLabel(AppUtils.loadIcon("icon_50x50.png"));
        headerPanel.add(iconLabel, BorderLayout.WEST);

        // Etiqueta adaptada al POS del primer elemento (si hay varios se muestra el combo abajo)
        PosModels.FoundSystem first = posList.get(0);
        // With exactly one system the header names its type through displayName; with two or more
        // it falls back to a generic phrase.
        String posName = posList.size() == 1 ? first.type.displayName() : "un Punto de Venta anterior";
        JLabel headerTextLabel = new JLabel("<html><b>¡Detectamos " + posName + "!</b></html>");
        headerTextLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 16));
        headerPanel.add(headerTextLabel, BorderLayout.CENTER);
        super.add(headerPanel, BorderLayout.NORTH);

        // ── Body ──────────────────────────────────────────────────────────────
        JPanel bodyPanel = new JPanel();
        bodyPanel.setLayout(new BoxLayout(bodyPanel, BoxLayout.Y_AXIS));
        bodyPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 8, 20));

        JLabel questionLabel = new JLabel("<html>¿Deseas importar automáticamente tus productos, precios, clientes y ventas a <b>iSypos</b> para comenzar a cobrar de inmediato?</html>");
        questionLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        bodyPanel.add(questionLabel);
        bodyPanel.add(Box.createVerticalStrut(10));

        // Selector de POS cuando hay más de uno a importar, o cuando el único indica base de datos
        if (posList.size() > 1 || (posList.size() == 1 && posList.get(0).databaseName != null && !posList.get(0).databaseName.isEmpty())) {
            JPanel posRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 4));
            JLabel posLabel = new JLabel("Punto de venta a importar: ");
            posLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
            posRow.add(posLabel);
            // The combo lists systems in posList order and starts on the first, matching the state
            // already set by updateOptionsFor. Its listener re-runs updateOptionsFor on each
            // change, which re-checks every available box and discards earlier unchecks.
            posCombo = new JComboBox<>(posList.toArray(new PosModels.FoundSystem[0]));
            posCombo.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
            posCombo.setPreferredSize(new Dimension(330, 28));
            posCombo.addActionListener((ActionEvent e) -> updateOptionsFor((PosModels.FoundSystem) posCombo.getSelectedItem()));
            posRow.add(posCombo);
            bodyPanel.add(posRow);
            bodyPanel.add(Box.createVerticalStrut(6));
        }

        // The full-restore row appears if any detected system has this type, even when the combo
        // later points at another one.
        boolean showMultiCaja = posList.stream().anyMatch(pos -> pos.type == PosModels.PosType.ISYPOS_MULTICAJA);
        if (showMultiCaja) {
            JPanel fullRestoreRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 2));
            fullRestoreRow.add(fullRestoreBox);
            bodyPanel.add(fullRestoreRow);
            bodyPanel.add(Box.createVerticalStrut(4));
        }

        // Checkboxes para elegir qué datos importar (grid 5x2)
        JPanel optionsGrid = new JPanel(new GridLayout(5, 2, 12, 4));
        // The ten boxes fill the five-by-two grid row by row, so products and customers share the
        // first row and quotes and lots the last.
        optionsGrid.setAlignmentX(Component.LEFT_ALIGNMENT);
        optionsGrid.add(productsBox);
        optionsGrid.add(customersBox);
        optionsGrid.add(salesBox);
        optionsGrid.add(purchasesBox);
        optionsGrid.add(cashMovesBox);
        optionsGrid.add(shiftsBox);
        optionsGrid.add(usersBox);
        optionsGrid.add(suppliersBox);
        optionsGrid.add(quotesBox);
        optionsGrid.add(lotsBox);
        bodyPanel.add(optionsGrid);
        bodyPanel.add(Box.createVerticalStrut(10));

        bodyPanel.add(progressBar);
        bodyPanel.add(Box.createVerticalStrut(4));
        bodyPanel.add(statusLabel);
        super.add(bodyPanel, BorderLayout.CENTER);

        // ── Footer con botones ────────────────────────────────────────────────
        JPanel footerPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        footerPanel.setBorder(BorderFactory.createEmptyBorder(6, 16, 12, 16));
        footerPanel.add(skipButton);
        footerPanel.add(importButton);
        super.add(footerPanel, BorderLayout.SOUTH);

        // Closing through the window button only disposes, so onFinish does not run on this path.
        super.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        super.addWindowListener(new WindowAdapter(){
            @Override
            public void windowClosing(WindowEvent e) {
                ImportDialog.this.dispose();
            }
        });
        // setSize replaces the packed size with a fixed 720 by 520, and the dialog cannot be
        // resized afterwards.
        super.pack();
        super.setSize(720, 520);
        super.setMinimumSize(new Dimension(680, 480));
        super.setResizable(false);
        super.setLocationRelativeTo(owner);
        super.setVisible(true);
    }

    /**
     * Ajusta la disponibilidad y selección de los checkboxes según el POS
     * actualmente elegido en el combo (si aplica). Cada flag refleja el soporte
     * de ese POS para el dominio correspondiente.
     */
    private void updateOptionsFor(PosModels.FoundSystem s) {
        // A null combo selection leaves every box unchanged.
        if (s == null) return;
        // Products, customers and suppliers are not touched here, so they stay enabled for every
        // type. A type outside these seven flags, such as ISYPOS_MULTICAJA, gets all seven
        // remaining boxes disabled and cleared.
        boolean isEleventa = s.type == PosModels.PosType.ELEVENTA;
        boolean isSicar = s.type == PosModels.PosType.SICAR;
        boolean isMyBusiness = s.type == PosModels.PosType.MYBUSINESS_POS;
        boolean isTasven = s.type == PosModels.PosType.TASVEN;
        boolean isAspel = s.type == PosModels.PosType.ASPEL_CAJA;
        boolean isMacpos = s.type == PosModels.PosType.MACPOS;
        boolean isDes = s.type == PosModels.PosType.DESS_POS;

        // System-aware disabling of checkboxes with clear tooltips
        boolean salesAvailable = isEleventa || isSicar || isMyBusiness || isTasven || isAspel || isMacpos || isDes;
        salesBox.setEnabled(salesAvailable);
        salesBox.setSelected(salesAvailable);
        salesBox.setToolTipText(salesAvailable ? 
            "Importa tickets de venta, clientes con saldo pendiente y abonos" : 
            "No disponible para " + s.type.displayName());

        boolean purchasesAvailable = isEleventa || isSicar || isMyBusiness || isTasven || isAspel || isMacpos || isDes;
        purchasesBox.setEnabled(purchasesAvailable);
        purchasesBox.setSelected(purchasesAvailable);
        purchasesBox.setToolTipText(purchasesAvailable ? 
            "Importa recepciones de inventario y compras a proveedores" : 
            "No disponible para " + s.type.displayName());

        boolean cashMovesAvailable = isEleventa || isSicar || isMyBusiness || isTasven || isAspel || isMacpos || isDes;
        cashMovesBox.setEnabled(cashMovesAvailable);
        cashMovesBox.setSelected(cashMovesAvailable);
        cashMovesBox.setToolTipText(cashMovesAvailable ? 
            "Importa entradas y salidas manuales de efectivo" : 
            "No disponible para " + s.type.displayName());

        // Shifts are narrower than sales. For a TASVEN system, sales, purchases, cash moves and
        // users are on, while shifts, lots and quotes are disabled and cleared.
        boolean shiftsAvailable = isEleventa || isSicar || isMyBusiness || isMacpos;
        shiftsBox.setEnabled(shiftsAvailable);
        shiftsBox.setSelected(shiftsAvailable);
        shiftsBox.setToolTipText(shiftsAvailable ? 
            "Importa cortes y turnos de caja" : 
            "No disponible para " + s.type.displayName());

        boolean usersAvailable = isEleventa || isSicar || isMyBusiness || isTasven || isAspel || isMacpos || isDes;
        usersBox.setEnabled(usersAvailable);
        usersBox.setSelected(usersAvailable);
        usersBox.setToolTipText(usersAvailable ? 
            "Importa usuarios, cajeros y credenciales de acceso" : 
            "No disponible para " + s.type.displayName());

        boolean lotsAvailable = isSicar || isMyBusiness;
        lotsBox.setEnabled(lotsAvailable);
        lotsBox.setSelected(lotsAvailable);
        lotsBox.setToolTipText(lotsAvailable ? 
            "Importa números de lote y fechas de caducidad" : 
            "No disponible para " + s.type.displayName());

        boolean quotesAvailable = isSicar || isMyBusiness || isMacpos;
        quotesBox.setEnabled(quotesAvailable);
        quotesBox.setSelected(quotesAvailable);
        quotesBox.setToolTipText(quotesAvailable ? 
            "Importa cotizaciones y presupuestos vigentes" : 
            "No disponible para " + s.type.displayName());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Both buttons share this listener and are told apart by event source; skip disposes
        // without starting any work or running onFinish.
        if (e.getSource() == importButton) {
            startImport();
        } else if (e.getSource() == skipButton) {
            this.dispose();
        }
    }

    /**
     * Lanza la importación del POS elegido con las checkboxes seleccionadas y
     * progreso en pantalla.
     */
    private void startImport() {
        // Without a combo the only candidate is posList's first entry; with a combo, a null
        // selection aborts silently.
        PosModels.FoundSystem chosen = posCombo != null ? (PosModels.FoundSystem) posCombo.getSelectedItem() : posList.get(0);
        if (chosen == null) return;
        
        // Full restore counts only when the chosen system is ISYPOS_MULTICAJA, so the box, checked
        // by default, is ignored for other types.
        boolean doFullRestore = (chosen.type == PosModels.PosType.ISYPOS_MULTICAJA) && fullRestoreBox != null && fullRestoreBox.isSelected();
        // The flags are read once here and passed by value, so later changes to the boxes cannot
        // affect the running import.
        boolean doProducts = this.productsBox.isSelected();
        boolean doCustomers = this.customersBox.isSelected();
        boolean doSuppliers = this.suppliersBox.isSelected();
        boolean doPurchases = this.purchasesBox.isSelected();
        boolean doSales = this.salesBox.isSelected();
        boolean doCashMoves = this.cashMovesBox.isSelected();
        boolean doShifts = this.shiftsBox.isSelected();
        boolean doUsers = this.usersBox.isSelected();
        boolean doLots = this.lotsBox.isSelected();
        boolean doQuotes = this.quotesBox.isSelected();
        
        // With nothing selected the import does not start and every control stays enabled, so the
        // user can choose and retry.
        if (!(doFullRestore || doProducts || doCustomers || doSuppliers || doPurchases || doSales || doCashMoves || doShifts || doUsers || doLots || doQuotes)) {
            AppUtils.showWarning("SELECCIÓN REQUERIDA", "Selecciona al menos una casilla para importar.", 3);
            return;
        }
        // Every control is disabled before the worker starts, so the user cannot launch a second
        // import, skip, or change the selection mid-run. None is re-enabled, because the worker's
        // done disposes the dialog on both success and failure.
        importButton.setEnabled(false);
        skipButton.setEnabled(false);
        if (fullRestoreBox != null) fullRestoreBox.setEnabled(false);
        productsBox.setEnabled(false);
        customersBox.setEnabled(false);
        suppliersBox.setEnabled(false);
        purchasesBox.setEnabled(false);
        salesBox.setEnabled(false);
        cashMovesBox.setEnabled(false);
        shiftsBox.setEnabled(false);
        usersBox.setEnabled(false);
        lotsBox.setEnabled(false);
        quotesBox.setEnabled(false);
        if (posCombo != null) posCombo.setEnabled(false);
        progressBar.setVisible(true);
        progressBar.setIndeterminate(true);
        statusLabel.setText("Conectando con " + chosen.type.displayName() + "...");
        // execute runs the import on a background thread and this method returns at once, leaving
        // the event thread free to repaint the progress.
        ImportWorker worker = new ImportWorker(this, doFullRestore, chosen, doProducts, doCustomers, doSuppliers, doPurchases, doSales, doCashMoves, doShifts, doUsers, doLots, doQuotes);
        worker.execute();
    }
}
