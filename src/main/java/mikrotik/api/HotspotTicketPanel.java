/*
 * Builds the Hotspot ticket screen as a Swing panel with a toolbar, a read-only nine-column ticket
 * table and a status line. Nearly every button and the table's popup item forward to the
 * TickerActions callbacks given to the constructor. The controller behind those callbacks reads
 * the form through the package-private getters and writes back through setProfiles,
 * clearRows/addRow and setStatus. The generation dialog is built on the first toolbar click and
 * reused after that. A 5-second Swing timer calls loadTickets(false) only while the panel is
 * showing and "Auto-refrescar" is ticked, and updateRefreshTimer re-evaluates this whenever either
 * condition changes.
 */
package mikrotik.api;

import api.AppUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.HierarchyEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;

import telrotia.IconButton;
import mikrotik.api.voucher.OutputFormat;
import mikrotik.api.hotspot.LoginTemplateDialog;

/**
 * Panel de fichas Hotspot: barra de herramientas arriba, tabla de fichas en el
 * centro y l&iacute;nea de estado abajo.
 *
 * <p>Las acciones de los botones se delegan a una implementaci&oacute;n de
 * {@link TickerActions}, sin que este panel conozca la GUI exterior.</p>
 */
final class HotspotTicketPanel extends JPanel {

    /* ── Acciones que este panel delega al exterior ── */
    interface TickerActions {
        void createProfile();
        void openConfig();
        void openSecurity();
        void openProfiles();
        void generateTickets();
        /**
         * userRequested is true only from the "Ver Fichas" button; the auto-refresh timer and the
         * immediate refresh on ticking the checkbox pass false.
         */
        void loadTickets(boolean userRequested);
        void clearTickets();
        void reconnect();
        void deleteTicket();
        void deleteExpired();
        void reloadProfiles();
    }

    /**
     * Captured by every wiring lambda and dereferenced only when an action fires, so the
     * constructor itself never calls it.
     */
    private final TickerActions listener;

    /**
     * Starts empty and is filled only by setProfiles, so selectedProfile returns null until
     * profiles are loaded.
     */
    private final JComboBox<String> profileCombo = new JComboBox<>();
    /**
     * Holds every OutputFormat constant in declaration order, and the first one is selected by
     * default.
     */
    private final JComboBox<OutputFormat> formatCombo = new JComboBox<>(OutputFormat.values());
    /**
     * Price and quantity are kept as raw text; priceText and quantityText return them unparsed, so
     * the caller must validate them.
     */
    private final JTextField priceField = new JTextField("10.0");
    private final JTextField quantityField = new JTextField("1");
    /**
     * Unselected by default; it is only set selected when the dialog content is first built, so
     * isPinMode returns false until the dialog has been opened once.
     */
    private final JCheckBox pinModeBox = new JCheckBox("Modo PIN Único (Usuario = Clave)");
    /**
     * Column indices matter elsewhere: 0 is read by selectedTicketUser, 8 is read by liveCount,
     * and 6 and 8 get status colours in the renderer.
     */
    private final TicketTableModel ticketModel = new TicketTableModel(
            new String[]{"Usuario / PIN","Contraseña","Perfil","IP","MAC","Tiempo Consumido","Tiempo Restante","Datos Usados","Origen / Estado"}, 0);
    private final JTable ticketTable = new JTable(ticketModel);
    private final JLabel statusLabel = new JLabel("Total Fichas: 0  |  En Línea: 0  |  Listo para emitir o monitorear fichas");

    /* Diálogo flotante de "Generar Fichas" */
    private JDialog generateDialog;
    /**
     * Built once and kept apart from the dialog that hosts it; the shared field components live
     * inside it.
     */
    private JPanel generatePanel;

    /**
     * Created in the constructor and started or stopped only through updateRefreshTimer.
     */
    private javax.swing.Timer refreshTimer;
    private JCheckBox autoRefreshBox;

    HotspotTicketPanel(TickerActions actions) {
        super(new BorderLayout());
        this.listener = actions;
        this.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel root = new JPanel(new BorderLayout(0, 8));
        JPanel topBar = new JPanel(new BorderLayout(8, 0));
        JPanel actionGroup = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        JPanel hotspotGroup = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actionGroup.setOpaque(false);
        hotspotGroup.setOpaque(false);

        IconButton generarBtnTop = new IconButton("Generar Fichas", "/i/receipt_35x35.png", 12);
        styleAccentButton(generarBtnTop, new Color(37, 99, 235), Color.WHITE);
        generarBtnTop.setPreferredSize(new Dimension(160, 34));
        IconButton previewBtn  = new IconButton("Ver Fichas","/i/search_25x25.png",12);
        IconButton reloadBtn   = new IconButton("Reintentar","/i/sync_20x20.png","Reintentar conexión y recargar datos",12);
        /* Auto-refresh: al activarse refresca la lista cada 5 s. */
        autoRefreshBox = new JCheckBox("Auto-refrescar");
        autoRefreshBox.setFont(new Font("Segoe UI", Font.BOLD, 12));
        IconButton deleteExpired = new IconButton("Eliminar Vencidas","/i/a/papelera_25x25.png",12);
        IconButton clearTopBtn = new IconButton("Limpiar","/i/a/limpiar_25x25.png",12);


        styleButton(previewBtn);
        styleButton(reloadBtn);
        styleButton(deleteExpired);
        styleButton(clearTopBtn);
        reloadBtn.setToolTipText("Reintentar conexión y recargar datos");

        actionGroup.add(generarBtnTop);
        actionGroup.add(previewBtn);
        actionGroup.add(reloadBtn);
        actionGroup.add(autoRefreshBox);
        hotspotGroup.add(deleteExpired);
        hotspotGroup.add(clearTopBtn);

        topBar.add(actionGroup, BorderLayout.WEST);
        topBar.add(hotspotGroup, BorderLayout.EAST);

        /* ── Wire de los botones ── */
        generarBtnTop.addActionListener(e -> {
            /* Lazy init: el diálogo se crea la primera vez */
            if (generateDialog == null) {
                // Uses the ancestor as the modal owner only when it is a Frame; any other window
                // type, or no window, leaves the dialog ownerless.
                Window w = SwingUtilities.getWindowAncestor(this);
                generateDialog = new JDialog(w instanceof Frame ? (Frame) w : null, "Generación de Fichas Hotspot", true);
                generateDialog.setLayout(new BorderLayout(8, 8));
                generateDialog.setResizable(false);
                /* Construir el contenido una sola vez. */
                if (generatePanel == null) {
                    JPanel cont = new JPanel(new BorderLayout(0, 10));
                    cont.setPreferredSize(new Dimension(420, 520));
                    cont.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));

                    /* H E A D E R */
                    JPanel head = new JPanel(new GridLayout(2, 1, 0, 2));
                    head.setOpaque(false);
                    JLabel title = makeLabel(" GENERACIÓN DE FICHAS", Font.BOLD, 14);
                    title.setIcon(AppUtils.loadIcon("mod/fichas_internet_30x.png"));
                    head.add(title);
                    JLabel subtitle = makeLabel("Emisión rápida e impresión de accesos", Font.PLAIN, 12);
                    subtitle.setForeground(new Color(100, 116, 139));
                    head.add(subtitle);

                    /* F O R M */
                    JPanel form = new JPanel(new GridBagLayout());
                    form.setOpaque(false);
                    GridBagConstraints c = new GridBagConstraints();
                    // This single constraints object is reused for every row: gridx stays 0, and
                    // addToGrid overwrites gridy and insets before each add, giving a one-column
                    // form.
                    c.gridx = 0; c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0;
                    /* Botones del formulario: tamaño sobrio (no gigantes de ancho completo) */
                    IconButton btnCrearPerfil = new IconButton("Crear Perfil","/i/add_25x25.png",12);
                    btnCrearPerfil.setFocusPainted(false);
                    btnCrearPerfil.setFont(new Font("Segoe UI", Font.BOLD, 12));
                    // Keeps the button's natural width plus 8 px but pins its height to 30 so it
                    // lines up with the combo.
                    btnCrearPerfil.setPreferredSize(new Dimension(btnCrearPerfil.getPreferredSize().width + 8, 30));
                    IconButton syncBtn = new IconButton("","/i/sync_20x20.png","Recargar perfiles desde MikroTik");
                    syncBtn.setFocusPainted(false);
                    /* Combo Perfil con sus botones a la derecha */
                    JPanel perfilRow = new JPanel(new BorderLayout(4, 0));
                    perfilRow.setOpaque(false);
                    // Places the same profileCombo field in the dialog, so later setProfiles calls
                    // show up here without rebuilding anything.
                    perfilRow.add(this.profileCombo, BorderLayout.CENTER);
                    JPanel perfilBtns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
                    perfilBtns.setOpaque(false);
                    syncBtn.setPreferredSize(new Dimension(34, 30));
                    perfilBtns.add(btnCrearPerfil);
                    perfilBtns.add(syncBtn);
                    perfilRow.add(perfilBtns, BorderLayout.EAST);
                    // Row 0 with a 5 px top and 4 px bottom gap; later rows use the same
                    // top/bottom pattern.
                    addToGrid(form, makeLabel("Perfil Hotspot (RouterOS):", Font.BOLD, 12), c, 0, 5, 4);
                    addToGrid(form, perfilRow, c, 1, 0, 8);
                    /* Precio y Cantidad lado a lado */
                    this.priceField.setHorizontalAlignment(SwingConstants.CENTER);
                    this.quantityField.setHorizontalAlignment(SwingConstants.CENTER);
                    this.priceField.setFont(new Font("Segoe UI", Font.BOLD, 14));
                    this.quantityField.setFont(new Font("Segoe UI", Font.BOLD, 14));
                    JPanel pcRow = new JPanel(new GridLayout(1, 2, 10, 0));
                    pcRow.setOpaque(false);
                    pcRow.add(labeledField("Precio ($):", this.priceField));
                    pcRow.add(labeledField("Cantidad:", this.quantityField));
                    addToGrid(form, pcRow, c, 2, 8, 4);
                    addToGrid(form, makeLabel("Formato de Salida / Impresión:", Font.BOLD, 12), c, 3, 5, 2);
                    addToGrid(form, this.formatCombo, c, 4, 2, 6);
                    this.pinModeBox.setOpaque(false); this.pinModeBox.setFont(new Font("Segoe UI", Font.BOLD, 12));
                    this.pinModeBox.setSelected(true);
                    addToGrid(form, this.pinModeBox, c, 5, 5, 4);
                    IconButton genBtn = new IconButton("GENERAR FICHAS","/i/receipt_35x35.png",13);
                    styleAccentButton(genBtn, new Color(37, 99, 235), Color.WHITE);
                    // A preferred width of 0 is harmless here because the HORIZONTAL fill with
                    // weightx 1.0 stretches the button to the form's width.
                    genBtn.setPreferredSize(new Dimension(0, 42));
                    addToGrid(form, genBtn, c, 6, 12, 8);

                    /* Herramientas secundarias */
                    JSeparator sep = new JSeparator(); addToGrid(form, sep, c, 7, 8, 8);
                    JLabel sec = makeLabel("Herramientas MikroTik:", Font.BOLD, 12);
                    sec.setForeground(new Color(71, 85, 105));
                    addToGrid(form, sec, c, 8, 0, 6);
                    JPanel tools = new JPanel(new GridLayout(1, 2, 8, 0));
                    tools.setOpaque(false);
                    IconButton configBtn = new IconButton("Configuración","/i/config2_25x25.png",12);
                    IconButton cap  = new IconButton("Portal Cautivo", "/i/open_online_25x25.png",12);
                    IconButton securityBtn = new IconButton("Seguridad", "/i/a/lock_25x25.png",12);
                    styleButton(configBtn); styleButton(cap); styleButton(securityBtn);
                    tools.add(configBtn); tools.add(cap);
                    IconButton profBtn = new IconButton("Perfiles Hotspot", "/i/catalog_25x25.png",12);
                    styleButton(profBtn);
                    addToGrid(form, tools, c, 9, 0, 6);
                    addToGrid(form, securityBtn, c, 10, 0, 6);
                    addToGrid(form, profBtn, c, 11, 0, 0);

                    /* Wire-up; las acciones reales las provee el listener externo */
                    btnCrearPerfil.addActionListener(ev -> listener.createProfile());
                    syncBtn.addActionListener(ev -> listener.reloadProfiles());
                    configBtn.addActionListener(ev -> listener.openConfig());
                    securityBtn.addActionListener(ev -> listener.openSecurity());
                    profBtn.addActionListener(ev -> listener.openProfiles());
                    genBtn.addActionListener(ev -> listener.generateTickets());
                    // The captive-portal button does not go through the listener; it opens
                    // LoginTemplateDialog directly and passes the PIN mode selected at the moment
                    // of the click.
                    cap.addActionListener(ev -> {
                        Window ow = SwingUtilities.getWindowAncestor(this);
                        LoginTemplateDialog templateDialog = new LoginTemplateDialog(ow instanceof Frame ? (Frame) ow : null,
                                this.pinModeBox.isSelected());
                        templateDialog.setVisible(true);
                    });

                    cont.add(head, BorderLayout.NORTH);
                    cont.add(form, BorderLayout.CENTER);
                    this.generatePanel = cont;
                }

                /* Contenido del diálogo con un botón Cerrar al pie */
                generateDialog.add(this.generatePanel, BorderLayout.CENTER);

                // The footer is added only inside the first-time branch, so reopening never stacks
                // another Cerrar button.
                JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 10));
                footer.setOpaque(false);
                IconButton cerrar = new IconButton("Cerrar","/i/cancel_red_25x25.png",12); styleButton(cerrar);
                // Hides the dialog instead of disposing it, so the next open reuses the same
                // dialog and keeps the typed price, quantity and selections.
                cerrar.addActionListener(ev -> generateDialog.setVisible(false));
                footer.add(cerrar);
                generateDialog.add(footer, BorderLayout.SOUTH);
                generateDialog.pack();
            }
            // Re-centred on the panel at every opening, not only the first.
            generateDialog.setLocationRelativeTo(this);
            // The dialog is modal, so this call blocks the event handler until the dialog is
            // hidden.
            generateDialog.setVisible(true);
        });

        /* Temporizador de auto-refresco cada 5 s */
        refreshTimer = new javax.swing.Timer(5000, ev -> listener.loadTickets(false));
        autoRefreshBox.addActionListener(ev -> {
            updateRefreshTimer();
            // The immediate load runs only when the box was just ticked and the panel is visible;
            // unticking only stops the timer.
            if (autoRefreshBox.isSelected() && isShowing()) {
                listener.loadTickets(false); // refresco inmediato al activar
            }
        });

        previewBtn.addActionListener(ev -> listener.loadTickets(true));  /* Ver Fichas */
        reloadBtn.addActionListener(ev -> listener.reconnect());
        deleteExpired.addActionListener(ev -> listener.deleteExpired());
        clearTopBtn.addActionListener(ev -> listener.clearTickets());
        root.add(topBar, BorderLayout.NORTH);

        /* ── Tabla de fichas con colores de estado ── */
        TableStyler.styleTable(this.ticketTable);
        // Preferred widths by column index; the loop stops at the shorter of this array and the
        // column count, so a model with fewer columns does not throw.
        int[] widths = {90,90,110,110,130,170,130,90,110};
        for (int i = 0; i < widths.length && i < this.ticketTable.getColumnCount(); i++)
            this.ticketTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        /* Renderer personalizado con colores de estado */
        this.ticketTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            // Applied to every Object-typed column: column 0 is bold, unselected rows alternate
            // white and light grey, and alignment depends on the column index.
            @Override public final Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean foc, int r, int c) {
                JLabel l = (JLabel) super.getTableCellRendererComponent(t, v, sel, foc, r, c);
                l.setFont(new Font("Segoe UI", c == 0 ? Font.BOLD : Font.PLAIN, 12));
                l.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
                if (!sel) {
                    l.setBackground(r % 2 == 0 ? Color.WHITE : new Color(248, 250, 252));
                    l.setForeground(new Color(30, 41, 59));
                }
                // User, password, IP, MAC and status are centred, data used (7) is right-aligned,
                // and the remaining columns are left-aligned.
                if (c == 0 || c == 1 || c == 3 || c == 4 || c == 8) l.setHorizontalAlignment(SwingConstants.CENTER);
                else if (c == 7) l.setHorizontalAlignment(SwingConstants.RIGHT);
                else l.setHorizontalAlignment(SwingConstants.LEFT);
                // Only the remaining-time (6) and status (8) cells are recoloured, and only when
                // unselected, so the selection highlight wins. Matching is by substring and the
                // first branch wins; for example, "Conectado" turns green and "EXPIRADO" turns
                // red. Any other text keeps the row stripe.
                if (c == 6 || c == 8) {
                    if (!sel) {
                        String s = v == null ? "" : v.toString();
                        if (s.contains("EN VIVO") || s.contains("Conectado")) { l.setForeground(new Color(22, 101, 52)); l.setBackground(new Color(220, 252, 231)); }
                        else if (s.contains("EXPIRADO")) { l.setForeground(new Color(153, 27, 27)); l.setBackground(new Color(254, 226, 226)); }
                        else if (s.contains("NUEVO") || s.contains("GENERADO")) { l.setForeground(new Color(30, 64, 175)); l.setBackground(new Color(219, 234, 254)); }
                    }
                }
                return l;
            }
        });
        JPopupMenu ticketPop = new JPopupMenu();
        JMenuItem del = new JMenuItem("Eliminar Ficha", AppUtils.loadIcon("a/papelera_25x25.png"));
        del.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        // Carries no row data; the listener is expected to read the target through
        // selectedTicketUser.
        del.addActionListener(ev -> listener.deleteTicket());
        ticketPop.add(del);
        SwingHelper.addPopupMenu(this.ticketTable, ticketPop);
        root.add(new JScrollPane(this.ticketTable), BorderLayout.CENTER);

        /* ── Footer de estado ── */
        JPanel status = new JPanel(new BorderLayout());
        status.setOpaque(false);
        status.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        this.statusLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        this.statusLabel.setForeground(new Color(100, 116, 139));
        status.add(statusLabel, BorderLayout.WEST);
        root.add(status, BorderLayout.SOUTH);
        this.add(root, BorderLayout.CENTER);

        /* Arranca o detiene el auto-refresco al mostrarse u ocultarse el panel */
        addHierarchyListener(ev -> {
            // Reacts only to SHOWING_CHANGED, so hiding the panel (switching tab or closing its
            // window) stops the timer and showing it again restarts it if the box is ticked.
            if ((ev.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) updateRefreshTimer();
        });
    }

    /* ─── Métodos privados ────────────────────────────────────────── */

    /** Activa el temporizador de auto-refresco solo cuando el panel es visible
     *  y la opción "Auto-refrescar" está marcada; lo detiene en cualquier otro caso. */
    private void updateRefreshTimer() {
        // Both conditions are read live, so this is correct to call from any visibility or
        // checkbox event; starting an already running timer or stopping a stopped one changes
        // nothing.
        boolean active = isShowing() && autoRefreshBox.isSelected();
        if (active) refreshTimer.start(); else refreshTimer.stop();
    }

    private static JPanel labeledField(String label, JTextField field) {
        JPanel p = new JPanel(new BorderLayout(0, 3)); p.setOpaque(false);
        p.add(makeLabel(label, Font.BOLD, 12), BorderLayout.NORTH);
        p.add(field, BorderLayout.CENTER);
        return p;
    }

    private static JLabel makeLabel(String t, int style, int size) {
        JLabel l = new JLabel(t); l.setFont(new Font("Segoe UI", style, size)); return l;
    }

    /**
     * The value passed as sideInset becomes the top inset and extra becomes the bottom inset; left
     * and right are always 0.
     */
    private static void addToGrid(JPanel p, Component c, GridBagConstraints gc, int row, int sideInset, int extra) {
        gc.gridy = row; gc.insets = new Insets(sideInset, 0, extra, 0); p.add(c, gc);
    }

    private static void styleButton(IconButton b) {
        b.setFont(new Font("Segoe UI", Font.BOLD, 12));
        int w = b.getPreferredSize().width;
        // Widens the natural width by 16 px with a floor of 135 and fixes the height at 34. For
        // example, a natural width of 100 gives max(116, 135) = 135, while 150 gives 166.
        b.setPreferredSize(new Dimension(Math.max(w + 16, 135), 34));
        b.setMargin(new Insets(4, 8, 4, 8));
        b.setFocusPainted(false);
    }

    private static void styleAccentButton(IconButton b, Color bg, Color fg) {
        b.setFont(new Font("Segoe UI", Font.BOLD, 13));
        b.setBackground(bg);
        b.setForeground(fg);
        b.setFocusPainted(false);
        b.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // The empty border replaces the look-and-feel border, and setOpaque(true) makes the accent
        // background actually paint.
        b.setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 14));
        b.setOpaque(true);
    }

    /* ─── Métodos de acceso para el controlador del panel ─────────── */
    void setProfiles(java.util.List<String> profiles) {
        // Remembers the current choice so a reload keeps it when the same name is still offered.
        // Otherwise the combo falls back to the first added item, which JComboBox selects
        // automatically when filling an empty model, or to null for an empty list.
        Object selected = profileCombo.getSelectedItem();
        profileCombo.removeAllItems();
        for (String profile : profiles) profileCombo.addItem(profile);
        if (selected != null && profiles.contains(selected)) profileCombo.setSelectedItem(selected);
    }

    /**
     * Returns null when no profiles have been loaded yet.
     */
    String selectedProfile() { return (String) profileCombo.getSelectedItem(); }

    OutputFormat selectedFormat() { return (OutputFormat) formatCombo.getSelectedItem(); }
    String priceText() { return priceField.getText(); }
    String quantityText() { return quantityField.getText(); }
    boolean isPinMode() { return pinModeBox.isSelected(); }

    /**
     * Setting the row count to 0 drops every row, so callers reload with clearRows followed by
     * addRow calls.
     */
    void clearRows() { ticketModel.setRowCount(0); }
    void addRow(Object[] row) { ticketModel.addRow(row); }
    int rowCount() { return ticketModel.getRowCount(); }

    /** Número de fichas actualmente conectadas (estado "EN VIVO"). */
    int liveCount() {
        int live = 0;
        for (int i = 0; i < ticketModel.getRowCount(); i++) {
            // Counts exact equality with "EN VIVO" in column 8, while the renderer matches by
            // substring, so a status such as "Conectado" is coloured green but not counted here.
            if ("EN VIVO".equals(ticketModel.getValueAt(i, 8))) live++;
        }
        return live;
    }

    /** Usuario de la ficha seleccionada en la tabla (en su índice de modelo). */
    String selectedTicketUser() {
        // Returns null when nothing is selected; the view index is converted to the model index so
        // the lookup stays right if the table is sorted.
        int row = ticketTable.getSelectedRow();
        if (row < 0) return null;
        int modelRow = ticketTable.convertRowIndexToModel(row);
        // String.valueOf turns a null cell into the text "null" rather than returning null.
        return String.valueOf(ticketModel.getValueAt(modelRow, 0));
    }

    /**
     * Replaces the whole line, so the caller must rebuild the totals text itself, for example from
     * rowCount and liveCount.
     */
    void setStatus(String text) { statusLabel.setText(text); }

}
