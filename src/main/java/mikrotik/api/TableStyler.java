/*
 * Gives a `JTable` a fixed visual style: row and header sizes, grid and selection colors, and one
 * shared cell renderer. The renderer stripes unselected rows and centers the first column and
 * status-like text. It colors "ACTIVO" green and "SUSPENDIDO" red, and leaves selected cells in
 * the table's selection colors.
 */
package mikrotik.api;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Helper de estilo visual para {@link JTable}.
 *
 * <p>Aplica una tipografía legible, altura de fila cómoda, zebra striping, colores
 * de selección azulados y una paleta semántica para las celdas de estado (verde para
 * "ACTIVO", rojo para "SUSPENDIDO").
 */
final class TableStyler {

    /**
     * Aplica el estilo (tipografía, altura de fila, renderer) a una tabla.
     *
     * @param table tabla a estilizar. No debe ser {@code null}.
     */
    static void styleTable(final JTable table) {
        table.setRowHeight(28);
        table.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 12));
        // A width of 0 leaves the header width to the layout; only the height of 32 takes effect.
        table.getTableHeader().setPreferredSize(new Dimension(0, 32));

        table.setShowGrid(true);
        table.setGridColor(new Color(241, 245, 249));
        table.setSelectionBackground(new Color(224, 231, 255));
        table.setSelectionForeground(new Color(30, 41, 59));

        // One renderer instance paints every cell, so every property set here must be reset each
        // call or it carries over to the next cell.
        final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(final JTable t,
                                                           final Object value,
                                                           final boolean isSelected,
                                                           final boolean hasFocus,
                                                           final int row,
                                                           final int column) {
                // `super` fills in the text and selection colors; the cast holds because
                // `DefaultTableCellRenderer` is itself a `JLabel`.
                final JLabel c = (JLabel) super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                c.setFont(new Font("Segoe UI", Font.PLAIN, 12));
                c.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));

                // Null values become "" so the text checks below never see null.
                final String text = value == null ? "" : value.toString();

                // Selected cells keep the selection colors set by `super`; only unselected cells
                // are restyled.
                if (!isSelected) {
                    // `row` is the view index, so stripes stay alternating after sorting: rows 0,
                    // 2, 4 white, rows 1, 3 light gray.
                    c.setBackground(row % 2 == 0 ? Color.WHITE : new Color(248, 250, 252));
                    c.setForeground(new Color(30, 41, 59));
                }

                // "ACTIVO"/"SUSPENDIDO" match ignoring case, but "bound"/"waiting" are
                // case-sensitive substrings. Example: "Bound" in column 2 stays left-aligned.
                if (column == 0 || text.equalsIgnoreCase("ACTIVO") || text.equalsIgnoreCase("SUSPENDIDO")
                        || text.contains("bound") || text.contains("waiting")) {
                    c.setHorizontalAlignment(SwingConstants.CENTER);
                    if (!isSelected && text.equalsIgnoreCase("ACTIVO")) {
                        c.setForeground(new Color(22, 101, 52));
                        c.setBackground(new Color(220, 252, 231));
                    } else if (!isSelected && text.equalsIgnoreCase("SUSPENDIDO")) {
                        c.setForeground(new Color(153, 27, 27));
                        c.setBackground(new Color(254, 226, 226));
                    }
                } else {
                    // Needed because the renderer is reused; without it a cell would keep the
                    // centered alignment of the previous one.
                    c.setHorizontalAlignment(SwingConstants.LEFT);
                }

                return c;
            }
        };

        // Applies only to columns whose class resolves to `Object`; columns reporting types with
        // their own default renderer keep those.
        table.setDefaultRenderer(Object.class, renderer);
    }
}
