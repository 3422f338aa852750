package telrotia;

import api.AppFonts;
import api.AppStrings;
import app.cache.RecordCache;
import modelo.cliente.Cliente;

import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.AbstractDocument;

/**
 * Client picker sorted by name, optionally headed by an "all" entry with id 0. Client id 1 is the
 * public-general client. In editable mode, typing filters the list the way SupplierComboBox does.
 * Data comes from RecordCache, or from the database when the cache is empty or in multi-register
 * mode, where other registers may add clients.
 */
public final class ClientComboBox extends JComboBoxSeguro<Cliente> {

    @Override
    protected final String defaultComponentName() {
        return "clientes";
    }

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private final boolean includeAll;
    private final boolean editable;
    private final List<Cliente> fixedSource;
    /**
     * Read on every reload; the constructor loads before this can be set, so the first load uses
     * the cache whenever it is non-empty.
     */
    private boolean multiCashbox;
    /** True while the model is rebuilt in code; listeners skip those events. */
    private boolean updating;
    private List<Cliente> items = new ArrayList<>();
    private Timer filterTimer;
    private String lastFilterText = "";

    public ClientComboBox(boolean includeAll) {
        this(includeAll, false);
    }

    public ClientComboBox(boolean includeAll, boolean editable) {
        this(null, includeAll, editable, AppFonts.getFont());
    }

    /** With a source list, the box shows only those clients and never reloads them. */
    ClientComboBox(List<Cliente> source, boolean includeAll, boolean editable, Font font) {
        // These fields are set before reload, which reads fixedSource and includeAll.
        this.fixedSource = source;
        this.includeAll = includeAll;
        this.editable = editable;
        super.setFont(font);
        super.setMaximumRowCount(12);
        // A prototype lets the box size itself from one value instead of measuring every client.
        super.setPrototypeDisplayValue(new Cliente());
        reload();
        if (editable) {
            installFilter();
        }
    }

    private List<Cliente> loadClients() {
        if (fixedSource != null) {
            // Copied so the sort in reload never reorders the caller's list.
            return new ArrayList<>(fixedSource);
        }
        List<Cliente> cached = RecordCache.listAll();
        // The cache is used only outside multi-register mode and only when it holds clients.
        if (!multiCashbox && !cached.isEmpty()) {
            return cached;
        }
        List<Cliente> fresh = new Cliente().listVisibles(true);
        RecordCache.putAll(fresh);
        // reload sorts the returned copy; fresh keeps the order listVisibles gave.
        return new ArrayList<>(fresh);
    }

    private void reload() {
        List<Cliente> loaded = loadClients();
        loaded.sort(Cliente.nombreComparator);
        this.items = loaded;
        showItems(items);
    }

    /** Swaps in a new model (the "all" entry first if asked) and selects the first entry. */
    private void showItems(List<Cliente> source) {
        // Set while the model is replaced so the action listener skips the setModel and
        // setSelectedIndex events; finally clears it even if building throws.
        updating = true;
        try {
            DefaultComboBoxModel<Cliente> model = new DefaultComboBoxModel<>();
            if (includeAll) {
                // The "all" entry has id 0, so it never counts as the public-general client (id
                // 1).
                model.addElement(new Cliente(0, 1, AppStrings.ALL_LABEL, "", "", 0f, "", "", 0f, false, 0f, true));
            }
            source.forEach(model::addElement);
            setModel(model);
            // With no clients and no "all" entry, nothing is selected.
            if (getItemCount() > 0) {
                setSelectedIndex(0);
            }
        } finally {
            updating = false;
        }
    }

    /** Keeps the clients whose upper-cased name contains every typed word, in any order. */
    static List<Cliente> filter(List<Cliente> source, String text) {
        // Null or blank text returns the source list itself, not a copy.
        String query = text == null ? "" : text.trim().toUpperCase();
        if (query.isEmpty()) {
            return source;
        }
        // Trimming first avoids a leading empty token. E.g. "JUAN PER" matches "PEREZ JUAN", since
        // both words are contained.
        String[] tokens = WHITESPACE.split(query);
        List<Cliente> out = new ArrayList<>();
        for (Cliente c : source) {
            // A null name counts as empty, so it matches no typed word.
            String name = c.getNombre() == null ? "" : c.getNombre().toUpperCase();
            boolean matches = true;
            for (String token : tokens) {
                if (!name.contains(token)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                out.add(c);
            }
        }
        return out;
    }

    private void installFilter() {
        setEditable(true);
        // The cast expects the editor component to be a JTextField; the upper-case filter is set
        // only on an AbstractDocument.
        JTextField editor = (JTextField) getEditor().getEditorComponent();
        if (editor.getDocument() instanceof AbstractDocument) {
            ((AbstractDocument) editor.getDocument()).setDocumentFilter(new UpperCaseDocumentFilter());
        }
        // Debounce: each key release restarts the 180 ms timer and setRepeats(false) makes it fire
        // once per pause.
        filterTimer = new Timer(180, e -> {
            String text = editor.getText();
            // Unchanged text, e.g. after a key that did not edit, skips rebuilding the list.
            if (text.equals(lastFilterText)) {
                return;
            }
            lastFilterText = text;
            // Filters the full loaded list, not the entries shown, so deleting characters widens
            // the results again.
            List<Cliente> shown = filter(items, text);
            updating = true;
            try {
                // Removing and adding items fires action events and can rewrite the editor;
                // updating stops selectAll, and the typed text and the caret at its end are
                // restored.
                removeAllItems();
                shown.forEach(this::addItem);
                editor.setText(text);
                editor.setCaretPosition(text.length());
                // The popup opens only for matches, non-blank text and a box on screen.
                if (getItemCount() > 0 && !text.trim().isEmpty() && isShowing()) {
                    showPopup();
                }
            } finally {
                updating = false;
            }
        });
        filterTimer.setRepeats(false);
        editor.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                int code = e.getKeyCode();
                // Navigation and confirm keys do not re-filter, so the popup can be browsed and
                // chosen from without being rebuilt.
                if (code == KeyEvent.VK_ENTER || code == KeyEvent.VK_ESCAPE
                        || code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN) {
                    return;
                }
                filterTimer.restart();
            }
        });
        addActionListener(e -> {
            if (!updating) {
                // invokeLater runs after the combo writes the choice into the editor, so the next
                // keystroke replaces the whole text.
                SwingUtilities.invokeLater(editor::selectAll);
            }
        });
    }

    @Override
    public final void removeNotify() {
        // Stopping the timer keeps a pending filter from running on a box taken off screen.
        if (filterTimer != null) {
            filterTimer.stop();
        }
        super.removeNotify();
    }

    /** Reloads the clients (from the database in multi-register mode) and selects the first. */
    public final void refresh() {
        // A pending filter would overwrite the reloaded model; clearing lastFilterText lets the
        // same text filter again later.
        if (filterTimer != null) {
            filterTimer.stop();
        }
        if (isPopupVisible()) {
            setPopupVisible(false);
        }
        lastFilterText = "";
        reload();
        // Puts the selected entry's text in the editor so it matches the new selection.
        if (editable && isEditable()) {
            Object selected = getSelectedItem();
            ((JTextField) getEditor().getEditorComponent()).setText(selected != null ? selected.toString() : "");
        }
    }

    public final void setMultiCashbox(boolean multiCashbox) {
        this.multiCashbox = multiCashbox;
    }

    public final boolean isUpdating() {
        return updating;
    }

    /**
     * The selected client, else an exact (case-insensitive) match on the typed text, else (editable
     * only) the first entry shown. Null when nothing matches.
     */
    public final Cliente getSelectedClient() {
        // In editable mode the selected item may be the typed String rather than a Cliente.
        Object sel = getSelectedItem();
        if (sel instanceof Cliente) {
            return (Cliente) sel;
        }
        Cliente match = sel == null ? null : findByName(sel.toString().trim());
        // Editable mode falls back to the first shown entry even when the text matches nothing;
        // unfiltered, that may be the "all" entry.
        if (match == null && editable && getItemCount() > 0) {
            return getItemAt(0);
        }
        return match;
    }

    public final Cliente getCliente() { return getSelectedClient(); }

    /** True when the selected client is the public-general client (id 1). */
    public final boolean isPublicGeneral() {
        Cliente c = getSelectedClient();
        return c != null && c.getId() == 1;
    }

    /** Names of the loaded clients, for a selection dialog. */
    public final Object[] getClientNames() {
        // Taken from the loaded clients, not the filtered ones, and never includes the "all"
        // entry.
        return items.stream().map(Cliente::getNombre).toArray();
    }

    public final Object[] getOpciones() { return getClientNames(); }

    /** Case-insensitive exact match on the name; null for a null key or no match. */
    public final Cliente findByName(String name) {
        if (name == null) {
            return null;
        }
        // Searches the loaded clients, so the "all" entry never matches; with duplicate names the
        // first in name order wins.
        for (Cliente c : items) {
            if (c.getNombre() != null && c.getNombre().equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    public final Cliente buscarCliente(String name) { return findByName(name); }
}
