/*
 * A combo box of Proveedor entries sorted by name. Entries come either straight from the detail
 * cache or an active-supplier query, or from a caller-given supplier handed to a
 * LatestRequestLoader. The full list in items and the uppercased names in upperNames share indexes
 * and are always rebuilt together, and fillModel then swaps in a new model, optionally headed by a
 * fixed "all" entry. When editable, typed text is uppercased and a one-shot timer narrows the
 * model after each pause in typing. The updating and filtering flags mark changes made by code, so
 * the action listener does not select the editor text for them.
 */
package telrotia;

import api.AppFonts;
import api.AppStrings;
import app.cache.DetailCache;
import modelo.cliente.Proveedor;
import vista.reportes.carga.LatestRequestLoader;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.AbstractDocument;

public final class SupplierComboBox extends JComboBoxSeguro<Proveedor>
{

    @Override
    protected final String defaultComponentName() {
        return "proveedores";
    }

    /**
     * Shared placeholder with id 0 and the "all" label, placed first in the model when
     * includeEmpty is set; being static, every instance adds this same object.
     */
    private static final Proveedor emptyEntry = new Proveedor(0, AppStrings.ALL_LABEL, "1234567890", "NA", "", "1111111", "1111111", true);
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private boolean includeEmpty;
    private boolean loadFromCache;

    private boolean editable;

    /**
     * Full sorted list, independent of any typed filter, and the source for getItems, the name
     * lookups and the last fallback of getSelectedSupplier.
     */
    private List<Proveedor> items;
    /**
     * Uppercased name of items.get(i) at index i, so the filter reads upperNames.get(i) instead of
     * uppercasing on every keystroke; it must be reassigned whenever items is.
     */
    private List<String> upperNames;

    /**
     * True while code is rebuilding the model or changing the selection, so the action listener
     * leaves the editor text alone.
     */
    private boolean updating;

    /**
     * When non-null, entries come only through reload and its loader callback; when null, from the
     * cache or findActive.
     */
    private Supplier<List<Proveedor>> supplierSource;
    private final LatestRequestLoader loader = new LatestRequestLoader();

    /**
     * Set while the timer callback or refresh is running, so a second timer tick returns at once
     * and the action listener skips selectAll.
     */
    private boolean filtering;
    private Timer filterTimer;
    /**
     * Raw editor text of the last filter run; the timer skips work while the text still equals it,
     * and reload and refresh reset it to "" so the next keystroke filters again.
     */
    private String lastFilterText = "";

    public SupplierComboBox(boolean includeEmpty, boolean loadFromCache)
    {
        this(includeEmpty, loadFromCache, AppFonts.getFont(), false);
    }

    public SupplierComboBox(boolean includeEmpty, boolean loadFromCache, int size)
    {
        this(includeEmpty, loadFromCache,
             new Font(AppStrings.FONT_FAMILY, Font.BOLD, size),
             false);
    }

    public SupplierComboBox(boolean includeEmpty, boolean loadFromCache, int size, boolean editable)
    {
        this(includeEmpty, loadFromCache,
             new Font(AppStrings.FONT_FAMILY, Font.BOLD, size),
             editable);
    }

    private SupplierComboBox(boolean includeEmpty,
                             boolean loadFromCache,
                             Font font,
                             boolean editable)
    {
        this(includeEmpty, loadFromCache, font, editable, null);
    }

    /**
     * Only public way to set a supplier; requireNonNull throws at once on null instead of letting
     * null fall back to the synchronous loading path.
     */
    public SupplierComboBox(boolean includeEmpty,
                            int size,
                            Supplier<List<Proveedor>> supplierSource)
    {
        this(includeEmpty, false,
             new Font(AppStrings.FONT_FAMILY, Font.BOLD, size),
             false,
             Objects.requireNonNull(supplierSource));
    }

    private SupplierComboBox(boolean includeEmpty,
                             boolean loadFromCache,
                             Font font,
                             boolean editable,
                             Supplier<List<Proveedor>> supplierSource)
    {
        this.includeEmpty     = includeEmpty;
        this.loadFromCache    = loadFromCache;
        this.editable         = editable;

        super.setFont(font);
        super.setMaximumRowCount(12);

        this.supplierSource = supplierSource;

        if (supplierSource == null)
        {
            // A fixed 20-character name sizes the box, so Swing does not measure every entry's
            // width.
            super.setPrototypeDisplayValue(
                    new Proveedor(1, "XXXXXXXXXXXXXXXXXXXX", "telefono", "email", "comentario", "dp", "de", true));

            if (loadFromCache)
            {
                // Cache first; on a null or empty cache the active suppliers are queried, and only
                // a non-empty result is written back.
                items = DetailCache.listAll();
                if (items == null || items.isEmpty())
                {
                    items = new Proveedor().findActive();
                    if (items == null)
                        items = new ArrayList<>();
                    else if (!items.isEmpty())
                        DetailCache.putAll(items);
                }
            }
            else
            {
                items = new Proveedor().findActive();
            }

            if (items == null)
                items = new ArrayList<>();

            // Sorting must come before toUpperNames so both lists share indexes.
            Collections.sort(items, Proveedor.nombreComparator);

            upperNames = toUpperNames(items);
            fillModel(items);

            // Selects the first entry (the "all" entry when includeEmpty is set) only if the model
            // has no selection.
            if (super.getItemCount() > 0 && super.getSelectedIndex() < 0)
                super.setSelectedIndex(0);
        }
        else
        {
            // Starts with no suppliers, so only the "all" entry (if any) shows until reload's
            // callback fills the list.
            items = new ArrayList<>();

            upperNames = toUpperNames(items);
            fillModel(items);

            reload();
        }

        if (editable)
        {
            setEditable(true);

            JTextField editor = (JTextField) getEditor().getEditorComponent();

            if (editor.getDocument() instanceof AbstractDocument)
            {
                AbstractDocument document = (AbstractDocument) editor.getDocument();
                // Typed text is stored uppercased, matching the uppercased names the filter
                // compares against.
                document.setDocumentFilter(new UpperCaseDocumentFilter());
            }

            // after a short pause in typing, keep only the entries whose name contains every typed word
            filterTimer = new Timer(180, e ->
            {
                String text = editor.getText();

                // A tick with unchanged text, such as after the navigation keys, does nothing.
                if (text.equals(lastFilterText) || filtering)
                    return;

                filtering = true;
                updating  = true;

                final String searchText = text != null ? text : "";

                try
                {
                    // On a non-empty query the "all" entry is not re-added, since only items are
                    // scanned; an empty query restores it through fillModel.
                    removeAllItems();

                    String upperQuery = searchText.trim().toUpperCase();
                    lastFilterText = searchText;

                    if (upperQuery.isEmpty())
                    {
                        fillModel(items);
                    }
                    else
                    {
                        // Example: "ACME SUR" gives tokens ACME and SUR, so "DISTRIBUIDORA SUR
                        // ACME" matches in any word order, while "ACME NORTE" fails on SUR.
                        String[] tokens = WHITESPACE.split(upperQuery);

                        for (int i = 0; i < items.size(); i++)
                        {
                            String upperName = upperNames.get(i);

                            boolean matches = true;
                            for (String token : tokens)
                            {
                                if (!upperName.contains(token))
                                {
                                    matches = false;
                                    break;
                                }
                            }

                            if (matches)
                                addItem(items.get(i));
                        }
                    }

                    // Emptying and refilling the model can put a selected item's text in the
                    // editor, so the typed text is written back and the caret moved to its end.
                    getEditor().setItem(searchText);

                    JTextField editorComponent = (JTextField) getEditor().getEditorComponent();
                    editorComponent.setText(searchText);
                    editorComponent.setCaretPosition(editorComponent.getText().length());

                    // The popup opens only for a non-empty query with at least one match, and only
                    // while the box is on screen.
                    if (getItemCount() > 0 && !upperQuery.isEmpty() && isShowing())
                        showPopup();
                }
                finally
                {
                    updating  = false;
                    filtering = false;
                }
            });
            // With no repeats and restart on every key release, the filter runs once, 180 ms after
            // the last key.
            filterTimer.setRepeats(false);

            editor.addKeyListener(new KeyAdapter()
            {
                @Override
                public final void keyReleased(KeyEvent e)
                {
                    int keyCode = e.getKeyCode();

                    // Confirm, cancel and arrow keys do not restart the timer, so moving through
                    // the popup does not rebuild the list.
                    if (keyCode == KeyEvent.VK_ENTER
                        || keyCode == KeyEvent.VK_ESCAPE
                        || keyCode == KeyEvent.VK_UP
                        || keyCode == KeyEvent.VK_DOWN)
                        return;

                    filterTimer.restart();
                }
            });

            editor.addFocusListener(new FocusAdapter()
            {
                @Override
                public final void focusGained(FocusEvent e)
                {
                    // Deferred to a later event so the selection is made after the focus change
                    // has been handled.
                    SwingUtilities.invokeLater(editor::selectAll);
                }
            });

            addActionListener(new ActionListener()
            {
                @Override
                public final void actionPerformed(ActionEvent e)
                {
                    // Selects the editor text only for selections not made by the filter, reload
                    // or refresh.
                    if (!filtering && !updating)
                        SwingUtilities.invokeLater(editor::selectAll);
                }
            });
        }
    }

    @Override
    public final void removeNotify()
    {
        // Stops a pending filter tick once the box leaves its window.
        if (filterTimer != null)
            filterTimer.stop();
        super.removeNotify();
    }

    /**
     * Builds a fresh model and installs it with setModel: the "all" entry first when includeEmpty
     * is set, then source in its given order.
     */
    private void fillModel(List<Proveedor> source)
    {
        DefaultComboBoxModel<Proveedor> m = new DefaultComboBoxModel<>();

        if (includeEmpty)
            m.addElement(emptyEntry);

        for (Proveedor proveedor : source)
            m.addElement(proveedor);

        setModel(m);
    }

    private static List<String> toUpperNames(List<Proveedor> source)
    {
        List<String> out = new ArrayList<>(source.size());

        for (Proveedor p : source)
            out.add(p.getNombre().toUpperCase());

        return out;
    }

    /**
     * With a supplier, the model changes only when the loader runs the callback; otherwise active
     * suppliers are queried now, cached, sorted and shown, and the first entry is selected.
     */
    public final void reload()
    {
        if (supplierSource != null)
        {
            loader.load(
                    supplierSource,
                    proveedores ->
                    {
                        updating = true;
                        try
                        {
                            // Copying lets items be sorted without changing the list the supplier
                            // returned, and turns null into an empty list.
                            items = proveedores == null ? new ArrayList<>() : new ArrayList<>(proveedores);
                            Collections.sort(items, Proveedor.nombreComparator);

                            upperNames = toUpperNames(items);
                            DetailCache.putAll(items);

                            fillModel(items);

                            if (getItemCount() > 0)
                                setSelectedIndex(0);
                        }
                        finally
                        {
                            updating = false;
                        }
                    });
            return;
        }

        updating = true;
        try
        {
            if (super.getItemCount() > 0)
                super.removeAllItems();

            items = new Proveedor().findActive();
            if (items == null)
                items = new ArrayList<>();

            // Unlike the constructor, this path writes the cache even when the query returns no
            // suppliers.
            DetailCache.putAll(items);

            Collections.sort(items, Proveedor.nombreComparator);

            upperNames = toUpperNames(items);
            fillModel(items);

            if (super.getItemCount() > 0)
                super.setSelectedIndex(0);

            // Shows the selected entry's text in the editor and clears lastFilterText, so later
            // typing filters the fresh list.
            if (editable && isEditable())
            {
                lastFilterText = "";
                JTextField editor = (JTextField) getEditor().getEditorComponent();
                Object selectedItem = getSelectedItem();
                editor.setText(selectedItem != null ? selectedItem.toString() : "");
            }
        }
        finally
        {
            updating = false;
        }
    }

    /**
     * Does not load data: it cancels a pending filter and closes the popup, then, when editable,
     * rebuilds the model from the full items list, selects the first entry and shows its text. A
     * non-editable box only selects its first entry.
     */
    public final void refresh()
    {
        if (filterTimer != null && filterTimer.isRunning())
            filterTimer.stop();

        if (isPopupVisible())
            setPopupVisible(false);

        if (editable)
        {
            filtering = true;
            updating  = true;
            try
            {
                lastFilterText = "";
                fillModel(items);

                if (getItemCount() > 0)
                    setSelectedIndex(0);

                if (isEditable())
                {
                    JTextField editor = (JTextField) getEditor().getEditorComponent();
                    Object selectedItem = getSelectedItem();
                    editor.setText(selectedItem != null ? selectedItem.toString() : "");
                    editor.setCaretPosition(editor.getText().length());
                }
            }
            finally
            {
                updating  = false;
                filtering = false;
            }
        }
        else if (getItemCount() > 0)
        {
            setSelectedIndex(0);
        }
    }

    /**
     * Falls back in order: a selected Proveedor; typed text matched by name, case ignored, so
     * "acme" finds "Acme"; in editable mode the first model entry (the "all" entry when included);
     * the first of items; null only if items is empty.
     */
    public final Proveedor getSelectedSupplier()
    {
        Object sel = super.getSelectedItem();

        if (sel instanceof Proveedor)
            return (Proveedor) sel;

        if (sel instanceof String)
        {
            String s = (String) sel;
            if (!s.trim().isEmpty())
            {
                Proveedor match = findByNameIgnoreCase(s.trim());
                if (match != null)
                    return match;
            }
        }

        if (editable && getItemCount() > 0)
        {
            Object item = getItemAt(0);
            if (item instanceof Proveedor)
                return (Proveedor) item;
        }

        if (items != null && !items.isEmpty())
            return items.get(0);

        return null;
    }

    /**
     * Returns the full sorted list, without the "all" entry and regardless of any filter.
     */
    public final Proveedor[] getItems()
    {
        return items.toArray(new Proveedor[0]);
    }

    /**
     * Compares uppercased key and names for equality, so case is ignored; the first match in
     * sorted order wins, and a null key gives null.
     */
    public final Proveedor findByName(String key)
    {
        if (key == null)
            return null;

        String q = key.toUpperCase();
        for (Proveedor w : items)
        {
            if (w.getNombre().toUpperCase().equals(q))
                return w;
        }
        return null;
    }

    public final Proveedor findByNameIgnoreCase(String key)
    {
        if (key == null)
            return null;

        String q = key.toUpperCase();
        for (Proveedor w : items)
        {
            if (w.getNombre().toUpperCase().equals(q))
                return w;
        }
        return null;
    }
}
