/*
 * Modal dialog that finds and replaces text in product descriptions, previews the effect and
 * writes the accepted changes to the producto table. Each edit of the fields, the match combo or
 * the check boxes calls updateStatus, which runs computeReplacement over the products held by the
 * source panel, then shows a count and one example and enables the replace button. Enter or
 * REEMPLAZAR calls confirmReplace, which rereads every description from the database and builds a
 * Replacement list. The upper-case shortcut builds its own list the same way. Both lists go to
 * confirmAndApply, which asks for confirmation, updates the rows in one transaction, patches the
 * in-memory products, clears ProductCache and refreshes the source panel.
 */
package vista.productos;

import api.AppStrings;
import api.AppUtils;
import api.FormBuilder;

import telrotia.ConfirmDialog;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import conexion.DatabaseConnectionManager;

import app.cache.ProductCache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import modelo.producto.Producto;

/**
 * Dialogo modal de "Buscar y Reemplazar" sobre las descripciones de productos.
 *
 * Los reemplazos se guardan en la base de datos tras confirmar: se modifica la
 * DESCRIPCION (y la fecha de actualizacion) de los productos coincidentes.
 */
public final class FindReplaceDialog extends JDialog implements ActionListener {

    /** Panel desde el cual se invoco la ventana (para refrescar la lista). */
    private final ProductListPanel source;

    /**
     * Text to preload into the search field; initialReplace is only applied when initialSearch is
     * non-null, otherwise the panel's current search text is used instead.
     */
    private final String initialSearch;
    private final String initialReplace;

    /**
     * An empty search field disables the replace button and makes confirmReplace stop with a
     * message.
     */
    private RestrictedTextField searchField;
    private RestrictedTextField replaceField;
    /**
     * Holds MatchMode values; both updateStatus and confirmReplace fall back to CONTENGA if no
     * item is selected.
     */
    private JComboBox<MatchMode> matchCombo;
    private final boolean alwaysTrue = true;
    /**
     * Adds \b boundaries only at the ends of the search text that are letters or digits (see
     * computeReplacement).
     */
    private JCheckBox wholeWordsCheck;
    /**
     * Starts selected, so by default every changed description is also converted entirely to upper
     * case.
     */
    private JCheckBox uppercaseCheck;
    /**
     * Shows the estimated number of affected in-memory products; exampleLabel below it shows the
     * first one as original ➔ result.
     */
    private JLabel statusLabel;
    private JLabel exampleLabel;
    /**
     * Enabled or disabled only by updateStatus; it must exist before the first updateStatus call.
     */
    private IconButton replaceButton;
    private IconButton cancelButton;

    /** Modos de coincidencia/reemplazo disponibles en el dialogo. */
    public enum MatchMode {

        /**
         * Replaces every occurrence anywhere in the description.
         */
        CONTENGA("Contenga el texto"),
        /**
         * Anchored with ^, so only an occurrence at the very start of the description is replaced.
         */
        INICIE_CON("Inicie con el texto"),
        /**
         * Anchored with $, so only an occurrence at the very end of the description is replaced.
         */
        TERMINE_CON("Termine con el texto");

        /**
         * Returned by toString, so it is what the combo shows and what appears inside the
         * confirmation prompt built by confirmReplace.
         */
        private final String label;

        MatchMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Resultado de un reemplazo aplicable sobre la descripcion de un producto.
     */
    public static final class Replacement {

        /**
         * Id of the row to update, its current description and the new description;
         * confirmAndApply uses the id for both the UPDATE and the in-memory patch.
         */
        public final int productId;
        public final String original;
        public final String replaced;

        public Replacement(int productId, String original, String replaced) {
            this.productId = productId;
            this.original = original;
            this.replaced = replaced;
        }
    }

    /**
     * Modal dialog owned by a frame; the initial texts must be stored before buildLayout because
     * buildLayout reads them to preload the fields.
     */
    public FindReplaceDialog(Frame owner, ProductListPanel source,
            String initialSearch, String initialReplace) {
        super(owner, "BUSCAR Y REEMPLAZAR", true);
        this.source = source;
        this.initialSearch = initialSearch;
        this.initialReplace = initialReplace;
        buildLayout();
    }

    /**
     * Same as the frame constructor, for when the dialog is opened from another dialog.
     */
    public FindReplaceDialog(Dialog owner, ProductListPanel source,
            String initialSearch, String initialReplace) {
        super(owner, "BUSCAR Y REEMPLAZAR", true);
        this.source = source;
        this.initialSearch = initialSearch;
        this.initialReplace = initialReplace;
        buildLayout();
    }

    /**
     * Builds header, form, quick buttons, options, status area and footer, then wires listeners;
     * order matters because listeners and updateStatus reference components created earlier in
     * this method.
     */
    private void buildLayout() {
        // Loads the icon twice: once to test for null, once to take its image.
        if (AppUtils.loadIcon("editNote_25x25.png") != null) {
            setIconImage(AppUtils.loadIcon("editNote_25x25.png").getImage());
        }

        setResizable(false);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // ── Header ──
        JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 15, 12));
        IconLabel titleLabel = new IconLabel(
                "BUSCAR Y REEMPLAZAR EN DESCRIPCIONES DE PRODUCTOS",
                "editNote_25x25.png");
        titleLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14));
        header.add(titleLabel);
        header.setBorder(BorderFactory.createMatteBorder(
                0, 0, 1, 0, new Color(210, 210, 210)));

        // ── Body ──
        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(BorderFactory.createEmptyBorder(15, 20, 10, 20));

        // Campos de texto
        searchField = new RestrictedTextField("", 25, 200, 14);
        searchField.setPreferredSize(new Dimension(300, 28));

        replaceField = new RestrictedTextField("", 25, 200, 14);
        replaceField.setPreferredSize(new Dimension(300, 28));

        // Pre-cargar desde argumentos o desde el panel de lista
        if (initialSearch != null) {
            // Preloading happens before the document listeners are attached, so it does not
            // trigger updateStatus; the explicit call near the end covers that.
            searchField.setText(initialSearch);
            if (initialReplace != null) {
                replaceField.setText(initialReplace);
            }
        } else {
            String current;
            // Uses the list panel's search text trimmed, and only when it is non-blank; for
            // example "  caja " preloads "caja".
            if (source != null && source.getSearchText() != null
                    && !(current = source.getSearchText().trim()).isEmpty()) {
                searchField.setText(current);
            }
        }

        // Offers all three MatchMode values, in declaration order, so CONTENGA is selected first.
        matchCombo = new JComboBox<>(MatchMode.values());
        matchCombo.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));

        // --- Formulario de campos ---
        JPanel fieldsPanel = new JPanel();

        // Three rows: match mode, search text and replacement text, each styled with
        // FormBuilder::styleField.
        FormBuilder.begin(fieldsPanel)
                .newRow()
                .addRow(new IconLabel("COINCIDENCIA :"), matchCombo,
                        FormBuilder::styleField)
                .newRow()
                .addRow(new IconLabel("BUSCAR :", "search_25x25.png"), searchField,
                        FormBuilder::styleField)
                .newRow()
                .addRow(new IconLabel("REEMPLAZAR CON :", "descripcion_25x25.png"), replaceField,
                        FormBuilder::styleField);

        // --- Botones de utilidades ---
        IconButton spaceButton = new IconButton("ESPACIOS: \"  \" \u2794 \" \"",
                "/i/editNote_15x15.png", 12);
        spaceButton.setToolTipText("Cargar búsqueda de espacios dobles/triples y reemplazarlos por 1 espacio");
        // Presets a search of two spaces replaced by one, which computeReplacement turns into
        // collapsing any run of two or more blanks; wholeWordsCheck is assigned later in this
        // method, which works because the lambda only runs on click.
        spaceButton.addActionListener(e -> {
            matchCombo.setSelectedItem(MatchMode.CONTENGA);
            searchField.setText("  ");
            replaceField.setText(" ");
            wholeWordsCheck.setSelected(false);
            updateStatus();
        });

        IconButton upperButton = new IconButton("TODO A MAYÚSCULAS",
                "/i/editNote_15x15.png", 12);
        upperButton.setToolTipText("Convertir todas las descripciones de productos a MAYÚSCULAS");
        // Runs independently of the search fields: it scans the database directly and goes
        // straight to confirmation.
        upperButton.addActionListener(e -> upperCaseDescriptions());

        JPanel quickButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        quickButtons.add(spaceButton);
        quickButtons.add(upperButton);

        body.add(fieldsPanel);
        body.add(Box.createVerticalStrut(6));
        body.add(quickButtons);
        body.add(Box.createVerticalStrut(8));

        // Opciones
        wholeWordsCheck = new JCheckBox("Solo palabras completas", false);
        // Selected by default, matching the uppercase behavior of computeReplacement when a match
        // exists.
        uppercaseCheck = new JCheckBox("Convertir resultado a MAYÚSCULAS", true);
        wholeWordsCheck.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        uppercaseCheck.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));

        JPanel optionsPanel = new JPanel(new GridLayout(2, 1, 0, 4));
        optionsPanel.setBorder(BorderFactory.createTitledBorder(" Opciones de reemplazo "));
        optionsPanel.add(wholeWordsCheck);
        optionsPanel.add(uppercaseCheck);

        body.add(optionsPanel);
        body.add(Box.createVerticalStrut(10));

        // Status + ejemplo del primer match (vista previa en la misma ventana)
        statusLabel = new JLabel(" ");
        statusLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
        statusLabel.setForeground(new Color(40, 110, 180));

        exampleLabel = new JLabel(" ");
        exampleLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.ITALIC, 12));
        exampleLabel.setForeground(new Color(100, 100, 100));

        JPanel statusPanel = new JPanel(new GridLayout(2, 1, 0, 2));
        statusPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        statusPanel.add(statusLabel);
        statusPanel.add(exampleLabel);

        body.add(statusPanel);

        // ── Footer ──
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 15, 12));
        footer.setBorder(BorderFactory.createMatteBorder(
                1, 0, 0, 0, new Color(210, 210, 210)));
        // Both footer buttons route to actionPerformed, which tells them apart by event source.
        replaceButton = new IconButton("REEMPLAZAR", "/i/ok_25x25.png", 13);
        cancelButton = new IconButton(AppStrings.CANCEL_LABEL,
                "/i/a/papelera_25x25.png", 13);
        replaceButton.addActionListener(this);
        cancelButton.addActionListener(this);

        footer.add(replaceButton);
        footer.add(cancelButton);

        // Layout principal
        JPanel content = new JPanel(new BorderLayout());
        content.add(header, BorderLayout.NORTH);
        content.add(body, BorderLayout.CENTER);
        content.add(footer, BorderLayout.SOUTH);
        setContentPane(content);

        // ── Listeners ──
        javax.swing.event.DocumentListener docListener
                = new javax.swing.event.DocumentListener() {
                    @Override
                    public void insertUpdate(javax.swing.event.DocumentEvent e) {
                        updateStatus();
                    }

                    @Override
                    public void removeUpdate(javax.swing.event.DocumentEvent e) {
                        updateStatus();
                    }

                    @Override
                    public void changedUpdate(javax.swing.event.DocumentEvent e) {
                        updateStatus();
                    }
                };
        // The same listener recomputes the preview on any insert or removal in either text field.
        searchField.getDocument().addDocumentListener(docListener);
        replaceField.getDocument().addDocumentListener(docListener);
        // Item listeners fire for both deselect and select, so a combo change may recompute twice;
        // the result is the same.
        matchCombo.addItemListener(e -> updateStatus());
        wholeWordsCheck.addItemListener(e -> updateStatus());

        uppercaseCheck.addItemListener(e -> updateStatus());

        // Enter en campos dispara el reemplazo
        KeyAdapter enterAction = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter calls confirmReplace directly, whatever the enabled state of
                // replaceButton; confirmReplace does its own empty-search check.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    confirmReplace();
                }
            }
        };
        searchField.addKeyListener(enterAction);
        replaceField.addKeyListener(enterAction);

        // Esc cierra
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // pack sizes to the preferred sizes before centering on the owner.
        pack();
        setLocationRelativeTo(getParent());

        // Needed once here because the preloaded texts were set before the listeners existed.
        updateStatus();

        // Deferred so focus is requested after the dialog becomes visible.
        SwingUtilities.invokeLater(() -> searchField.requestFocusInWindow());
    }

    /**
     * Lee todas las descripciones de la BD y propone convertir a MAYUSCULAS
     * las que contengan minusculas.
     */
    private void upperCaseDescriptions() {
        // Collects only descriptions that change when upper-cased; the search fields and options
        // are ignored here.
        List<Replacement> replacements = new ArrayList<>();
        String sql = "SELECT id, descripcion FROM producto";
        try (Connection con = DatabaseConnectionManager.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                int id = rs.getInt(1);
                String desc = rs.getString(2);
                String upper;
                // Skips null, empty and already upper-case text; for example "Caja azul" becomes a
                // Replacement to "CAJA AZUL", while "CAJA" is skipped.
                if (desc != null && !desc.isEmpty()
                        && !(upper = desc.toUpperCase()).equals(desc)) {
                    replacements.add(new Replacement(id, desc, upper));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.showMessage("ERROR AL CONSULTAR BD", ex.getMessage(), 5);
            return;
        }
        // No lowercase anywhere means nothing to confirm; a notice is shown instead.
        if (replacements.isEmpty()) {
            AppUtils.showNotice("MAYÚSCULAS", "TODAS LAS DESCRIPCIONES YA ESTÁN EN MAYÚSCULAS", 4);
            return;
        }
        confirmAndApply(replacements, "CONVERTIR TODO A MAYÚSCULAS",
                "¿DESEA CONVERTIR TODAS LAS DESCRIPCIONES CON MINÚSCULAS A MAYÚSCULAS?");
    }

    // ─── Logica de reemplazo (solo CALCULA coincidencias, no persiste) ───
    /**
     * Recalcula las coincidencias sobre las descripciones en memoria y actualiza
     * el indicador. No persiste nada en la base de datos.
     */
    private void updateStatus() {
        // Works only on the products the source panel holds in memory, so the count is an
        // estimate; confirmReplace recomputes against the database.
        String search = searchField.getText();
        if (search.isEmpty()) {
            statusLabel.setText("Ingrese el texto a buscar");
            statusLabel.setForeground(Color.GRAY);
            exampleLabel.setText(" ");
            replaceButton.setEnabled(false);
            return;
        }

        boolean wholeWords = wholeWordsCheck.isSelected();
        boolean toUpper = uppercaseCheck.isSelected();
        MatchMode mode = (MatchMode) matchCombo.getSelectedItem();
        if (mode == null) {
            mode = MatchMode.CONTENGA;
        }
        String replace = replaceField.getText();

        // Cuenta los productos en memoria cuya descripcion cambiaria
        int matchCount = 0;
        String firstOriginal = null;
        String firstReplaced = null;

        // A null source or null product list skips counting and leads to the no-match branch.
        List<Producto> products = (source != null) ? source.getProducts() : null;
        if (products != null) {
            for (Producto p : products) {
                String desc = p.getDescripcion();
                if (desc == null || desc.isEmpty()) {
                    continue;
                }
                // Passes the same options as confirmReplace, so the preview follows the same rules
                // the database pass uses.
                String replaced = computeReplacement(desc, search, replace,
                        true, wholeWords, toUpper, mode);
                if (!replaced.equals(desc)) {
                    matchCount++;
                    // Only the first changed description is kept, for the example label.
                    if (matchCount == 1) {
                        firstOriginal = desc;
                        firstReplaced = replaced;
                    }
                }
            }
        }

        if (matchCount > 0) {
            // Chooses the "multiple spaces" wording when the search is a run of two or more blanks
            // and the replacement is one space or empty; otherwise the generic count wording is
            // used.
            boolean multiSpaces = (search.matches("[ \\t\\u00A0]{2,}") || search.equals("  "))
                    && (replace.equals(" ") || replace.isEmpty());
            if (multiSpaces) {
                statusLabel.setText("Espacios múltiples detectados: " + matchCount + " producto(s)");
            } else {
                statusLabel.setText("Coincidencias estimadas: " + matchCount + " producto(s)");
            }
            statusLabel.setForeground(new Color(0, 130, 60));
            // Both sides are cut to 28 characters so the label keeps its size.
            exampleLabel.setText("Ej: \"" + truncate(firstOriginal, 28)
                    + "\" ➔ \"" + truncate(firstReplaced, 28) + "\"");
            replaceButton.setEnabled(true);
        } else {
            statusLabel.setText("No se encontraron coincidencias");
            statusLabel.setForeground(new Color(180, 50, 50));
            exampleLabel.setText(" ");
            // Sin productos en memoria: permitir reemplazo directo contra BD
            replaceButton.setEnabled(products == null);
        }
    }

    /**
     * Trunca un texto a 28 caracteres.
     */
    private static String truncate(String s, int max) {
        // null becomes "". A 30-character text becomes its first 27 characters plus "…", 28 in
        // total; 28 or fewer are returned unchanged.
        if (s == null) {
            return "";
        }
        return s.length() > 28 ? s.substring(0, 27) + "…" : s;
    }

    /**
     * Calcula el texto resultante de aplicar el reemplazo sobre una descripcion.
     * Si upperCase es verdadero y hubo coincidencia, el resultado se convierte a MAYUSCULAS.
     */
    private static String computeReplacement(String text, String search,
            String replace, boolean global, boolean wholeWords, boolean upperCase,
            MatchMode mode) {
        // An empty or null search returns the text unchanged, which callers treat as no match.
        if (text == null || search == null || search.isEmpty()) {
            return text;
        }
        String repl = (replace != null) ? replace : "";
        MatchMode m = (mode != null) ? mode : MatchMode.CONTENGA;
        // Special case: a search made only of two or more spaces, tabs or non-breaking spaces,
        // replaced by exactly " ", collapses every such run, not just the typed one; "A   B  C"
        // becomes "A B C".
        boolean isMultiSpaceReplacement = (search.matches("[ \\t\\u00A0]{2,}") || search.equals("  "))
                && repl.equals(" ");
        String rexp;
        if (isMultiSpaceReplacement) {
            rexp = "[ \\t\\u00A0]{2,}"; // Coincidir con espacios múltiples (dos a más)
        } else {
            // Quoting makes regex characters in the search literal, so "1.5" matches only "1.5".
            rexp = Pattern.quote(search);
            if (wholeWords) {
                // With whole words and search "CAJA" in CONTENGA, the pattern is \bCAJA\b, so
                // "CAJAS" is not changed; no start boundary is added for INICIE_CON or when the
                // search starts with a non-alphanumeric character.
                String startB = (m != MatchMode.INICIE_CON
                        && Character.isLetterOrDigit(search.charAt(0))) ? "\\b" : "";
                String endB = (m != MatchMode.TERMINE_CON
                        && Character.isLetterOrDigit(search.charAt(search.length() - 1))) ? "\\b" : "";
                rexp = startB + rexp + endB;
            }
            // Anchors are added after the boundaries, giving for example ^CAJA\b for INICIE_CON
            // with whole words.
            if (m == MatchMode.INICIE_CON) {
                rexp = "^" + rexp;
            } else if (m == MatchMode.TERMINE_CON) {
                rexp = rexp + "$";
            }
        }
        try {
            // UNICODE_CHARACTER_CLASS makes \b treat accented letters such as Ñ or Á as word
            // characters.
            Pattern p = Pattern.compile(rexp, Pattern.UNICODE_CHARACTER_CLASS);
            // quoteReplacement keeps $ and \ in the replacement literal instead of being read as
            // group references.
            String result = p.matcher(text).replaceAll(Matcher.quoteReplacement(repl));
            if (isMultiSpaceReplacement) {
                // Trimming also drops single leading or trailing blanks, which the run pattern
                // does not reach.
                result = result.trim(); // Eliminar espacios iniciales y finales
            }
            // Uppercasing applies to the whole description, but only when the pattern found
            // something; a description without the search text stays as it is.
            if (upperCase && p.matcher(text).find()) {
                // Matching is tested on the original text, so "caja roja" with search "roja" and
                // replace "azul" becomes "CAJA AZUL".
                result = result.toUpperCase();
            }
            return result;
        } catch (Exception e) {
            // Any failure returns the input, which every caller reads as "unchanged" and leaves
            // out of its list.
            return text;
        }
    }

    /**
     * Solicita confirmar y entonces aplica PERMANENTEMENTE el buscar/reemplazar
     * en la BD.
     */
    private void confirmReplace() {
        // Entry point for Enter and REEMPLAZAR; recomputes against the database instead of reusing
        // the in-memory preview.
        String search = searchField.getText();
        if (search.isEmpty()) {
            AppUtils.showMessage("BUSCAR Y REEMPLAZAR", "DEBE INGRESAR EL TEXTO A BUSCAR", 4);
            searchField.requestFocus();
            return;
        }
        String replace = replaceField.getText();
        boolean wholeWords = wholeWordsCheck.isSelected();
        boolean toUpper = uppercaseCheck.isSelected();
        MatchMode mode = (MatchMode) matchCombo.getSelectedItem();
        if (mode == null) {
            mode = MatchMode.CONTENGA;
        }

        // Recalcula los reemplazos leyendo las descripciones de la BD
        List<Replacement> replacements = new ArrayList<>();
        String sql = "SELECT id, descripcion FROM producto";
        try (Connection con = DatabaseConnectionManager.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                int id = rs.getInt(1);
                String desc = rs.getString(2);
                if (desc == null || desc.isEmpty()) {
                    continue;
                }
                String replaced = computeReplacement(desc, search, replace,
                        true, wholeWords, toUpper, mode);
                // Only descriptions that actually change are sent on, so rows with no match or no
                // effect are never rewritten.
                if (!replaced.equals(desc)) {
                    replacements.add(new Replacement(id, desc, replaced));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.showMessage("ERROR AL CONSULTAR BD", ex.getMessage(), 5);
            return;
        }

        // Si no hay coincidencias, informar y salir
        if (replacements.isEmpty()) {
            // Reports the search text and keeps the dialog open for another attempt.
            AppUtils.showMessage("BUSCAR Y REEMPLAZAR",
                    "NO SE ENCONTRARON PRODUCTOS CON: \"" + search + "\"", 4);
            return;
        }

        // Confirmar y aplicar el reemplazo definitivo
        boolean multiSpaces = (search.matches("[ \\t\\u00A0]{2,}") || search.equals("  "))
                && replace.equals(" ");

        String title = multiSpaces ? "ELIMINAR ESPACIOS MULTIPLES" : "CONFIRMAR REEMPLAZO EN BD";
        String prompt = multiSpaces
                ? "¿DESEA ELIMINAR ESPACIOS DOBLES O TRIPLES (Y MÚLTIPLES) POR 1 ESPACIO?"
                : "¿DESEA REEMPLAZAR \"" + search + "\" POR \"" + replace + "\" (" + mode + ")?";

        confirmAndApply(replacements, title, prompt);
    }

    // ─── Persistencia directa en la base de datos ───
    /**
     * Muestra un dialogo de confirmacion con resumen y ejemplos de los cambios, y
     * persiste en lote la DESCRIPCION y la fecha de actualizacion de los productos
     * indicados, actualizando tambien los productos en memoria.
     *
     * @param replacements cambios ya calculados (descripcion original -> nueva)
     * @param title        titulo del dialogo de confirmacion
     * @param prompt       pregunta de confirmacion
     */
    private void confirmAndApply(List<Replacement> replacements,
            String title, String prompt) {
        // Resumen con ejemplos de los primeros reemplazos calculados
        StringBuilder summary = new StringBuilder();
        summary.append(prompt).append("\n\n");
        summary.append("Total de productos afectados: ")
                .append(replacements.size()).append("\n\n");
        // At most four examples are listed; with ten replacements the summary shows four and then
        // "... y 6 más.".
        int shown = Math.min(replacements.size(), 4);
        summary.append("Ejemplos:\n");
        for (int i = 0; i < shown; i++) {
            Replacement r = replacements.get(i);
            summary.append("\u2022 ").append(r.original)
                    .append("  \u2794  ").append(r.replaced).append("\n");
        }
        if (replacements.size() > shown) {
            summary.append("... y ").append(replacements.size() - shown)
                    .append(" más.\n");
        }

        ConfirmDialog confirm = new ConfirmDialog(this, title, summary.toString(),
                AppUtils.loadIcon("question_50x50.png"));
        // Anything but YES leaves the database untouched and the dialog open.
        if (confirm.getResult() != JOptionPane.YES_OPTION) {
            return;
        }

        // Persistencia directa en BD
        String now = AppUtils.currentTimestamp();
        try (Connection con = DatabaseConnectionManager.getInstance().getConnection()) {
            // Manual commit makes the batch all-or-nothing: either every listed row is updated or
            // none.
            con.setAutoCommit(false);
            String sql = "UPDATE producto SET descripcion = ?,"
                    + " fecha_actualizado = ? WHERE id = ?";
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (Replacement r : replacements) {
                    ps.setString(1, r.replaced);
                    ps.setString(2, now);
                    ps.setInt(3, r.productId);
                    ps.addBatch();
                }
                ps.executeBatch();
                con.commit();
            } catch (Exception ex) {
                // Undoes the partial batch, then rethrows so the outer catch shows the error and
                // returns before memory or cache are touched.
                con.rollback();
                throw ex;
            } finally {
                // Restores auto-commit before try-with-resources closes the connection.
                con.setAutoCommit(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.showMessage("ERROR AL GUARDAR EN BD",
                    "OCURRIÓ UN PROBLEMA: " + ex.getMessage(), 5);
            return;
        }

        // Reflejo inmediato en los productos en memoria sin recargar la BD
        Map<Integer, String> descById = new HashMap<>(replacements.size());
        for (Replacement r : replacements) {
            descById.put(r.productId, r.replaced);
        }
        if (source != null && source.getProducts() != null) {
            // Updates only the products present in the source list; others are picked up on the
            // next load, helped by the cache being cleared.
            for (Producto p : source.getProducts()) {
                String nuevo = descById.get(p.getId());
                if (nuevo != null) {
                    p.setDescripcion(nuevo);
                }
            }
        }

        // Invalidar cache global y refrescar la ventana padre
        ProductCache.clear();
        if (source != null) {
            source.refreshAfterChange();
        }

        AppUtils.showNotice("REEMPLAZO EXITOSO",
                "SE HAN ACTUALIZADO " + replacements.size() + " PRODUCTO(S) EN LA BASE DE DATOS.",
                5);

        // The dialog closes only after a successful save; errors and cancellations leave it open.
        dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Shared handler for the two footer buttons; REEMPLAZAR goes through the same path as
        // Enter.
        if (e.getSource() == replaceButton) {
            confirmReplace();
        } else if (e.getSource() == cancelButton) {
            dispose();
        }
    }
}
