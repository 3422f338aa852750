package api;

import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Builds a form on a panel with GridBagLayout (it sets the layout itself), row by row: each
 * {@code add(label, field)} takes the next two columns of the current row, and a row break starts
 * the next row at column 0. Labels sit to the right of their cell and fields to the left; the
 * static modifiers change the field's constraints (fill, weight, span).
 */
public final class FormBuilder {

    private final Container panel;
    private Font font = AppFonts.getFont();
    private int row;
    private int column;

    private FormBuilder(Container panel) {
        this.panel = panel;
        // An existing GridBagLayout is kept, so components already on the panel keep their
        // constraints.
        if (!(panel.getLayout() instanceof GridBagLayout)) {
            panel.setLayout(new GridBagLayout());
        }
    }

    public static FormBuilder of(Container panel) {
        return new FormBuilder(panel);
    }

    public static FormBuilder on(Container panel) { return of(panel); }

    public static FormBuilder begin(Container panel) { return of(panel); }

    public static FormBuilder create(Container panel) { return of(panel); }

    public static FormBuilder forPanel(Container panel) { return of(panel); }

    /** Font of the labels this builder makes from text. */
    public FormBuilder font(Font font) {
        this.font = font;
        return this;
    }

    // --- Row breaks ---

    public FormBuilder nextRow() {
        // A row break always resets the column. Calling it twice leaves an empty row index behind.
        row++;
        column = 0;
        return this;
    }

    public FormBuilder newRow() { return nextRow(); }

    public FormBuilder newLine() { return nextRow(); }

    public FormBuilder row() { return nextRow(); }

    // --- Adders ---

    @SafeVarargs
    public final FormBuilder add(JComponent label, JComponent field, Consumer<GridBagConstraints>... modifiers) {
        // The label is anchored at the end of its cell so it sits right next to its field.
        GridBagConstraints c = cell(GridBagConstraints.LINE_END);
        panel.add(label, c);
        // A label always takes exactly one column, whatever modifiers the field gets.
        column++;
        return add(field, modifiers);
    }

    @SafeVarargs
    public final FormBuilder add(String label, JComponent field, Consumer<GridBagConstraints>... modifiers) {
        return add(label(label, font), field, modifiers);
    }

    /** Adds one component in the next column. */
    @SafeVarargs
    public final FormBuilder add(JComponent component, Consumer<GridBagConstraints>... modifiers) {
        GridBagConstraints c = cell(GridBagConstraints.LINE_START);
        // Modifiers run in the order given, so a later one overrides an earlier one. For example,
        // resetField after fillWidth removes the fill.
        for (Consumer<GridBagConstraints> modifier : modifiers) {
            modifier.accept(c);
        }
        panel.add(component, c);
        // REMAINDER is 0, so it would not move the column; it counts as one. After a spanning
        // field, call nextRow before adding more, or the next component lands in the same row.
        column += c.gridwidth == GridBagConstraints.REMAINDER ? 1 : c.gridwidth;
        return this;
    }

    /**
     * Takes a plain array, so callers holding a Consumer array need no varargs call.
     */
    public FormBuilder addWith(JComponent component, Consumer<GridBagConstraints>[] modifiers) { return add(component, modifiers); }

    public FormBuilder addField(String label, JComponent field) { return add(label, field); }

    @SafeVarargs
    public final FormBuilder addCustomField(String label, JComponent field, Consumer<GridBagConstraints>... modifiers) { return add(label, field, modifiers); }

    @SafeVarargs
    public final FormBuilder addRow(String label, JComponent field, Consumer<GridBagConstraints>... modifiers) { return add(label, field, modifiers); }

    @SafeVarargs
    public final FormBuilder addRow(JComponent label, JComponent field, Consumer<GridBagConstraints>... modifiers) { return add(label, field, modifiers); }

    public FormBuilder field(String label, JComponent field, Consumer<GridBagConstraints> modifier) { return add(label, field, modifier); }

    public FormBuilder component(String label, JComponent component) { return add(label, component); }

    public FormBuilder labeled(String label, JComponent field) { return add(label, field); }

    /** A label alone in the next column. */
    public FormBuilder label(String text) {
        // Goes through the single-component adder, so a lone label is anchored at the line start,
        // not the end.
        return add(label(text, font));
    }

    /** One bold label per title across the current row. */
    public FormBuilder header(String... titles) {
        for (String title : titles) {
            // Each title derives its bold font from the current font, so call font() before
            // header() for it to apply.
            add(label(title, font.deriveFont(Font.BOLD)));
        }
        return this;
    }

    private GridBagConstraints cell(int anchor) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.anchor = anchor;
        // Each cell gets its own Insets, so a modifier that changes them affects only that
        // component.
        c.insets = new Insets(4, 4, 4, 4);
        return c;
    }

    private static JLabel label(String text, Font font) {
        JLabel label = new JLabel(text);
        label.setFont(font);
        return label;
    }

    // --- Field modifiers ---

    /** The field fills its cell's width and takes the spare width of the row. */
    public static void fillWidth(GridBagConstraints c) {
        // An earlier fillHeight is kept as BOTH, so fillWidth and fillHeight give the same result
        // in either order.
        c.fill = c.fill == GridBagConstraints.VERTICAL || c.fill == GridBagConstraints.BOTH
                ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
    }

    /** The field fills its cell's height and takes the spare height of the panel. */
    public static void fillHeight(GridBagConstraints c) {
        // Mirrors fillWidth: an earlier horizontal fill becomes BOTH.
        c.fill = c.fill == GridBagConstraints.HORIZONTAL || c.fill == GridBagConstraints.BOTH
                ? GridBagConstraints.BOTH : GridBagConstraints.VERTICAL;
        c.weighty = 1.0;
    }

    public static void fillHorizontal(GridBagConstraints c) { fillWidth(c); }

    public static void stretch(GridBagConstraints c) { fillWidth(c); }

    public static void styleField(GridBagConstraints c) { fillWidth(c); }

    public static void applyStyle(GridBagConstraints c) { fillWidth(c); }

    /** Takes Object so it also fits raw Consumer arrays. */
    public static void configure(Object c) { fillWidth((GridBagConstraints) c); }

    /** The component spans to the end of the row. Takes Object so it fits raw Consumer arrays. */
    public static void spanRow(Object c) {
        ((GridBagConstraints) c).gridwidth = GridBagConstraints.REMAINDER;
    }

    /** Back to the default field constraints: no fill, no extra weight, left aligned. */
    public static void resetField(GridBagConstraints c) {
        // Leaves gridwidth unchanged, so a span set earlier survives a reset.
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.LINE_START;
    }
}
