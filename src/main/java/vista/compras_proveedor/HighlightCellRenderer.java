/*
 * Renders a table cell through a currency-formatting field, then paints non-null values black on
 * yellow, or on orange when the row is selected. Null cells keep whatever colours the base
 * renderer gave them.
 */
package vista.compras_proveedor;

import telrotia.FormattedNumberField;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public final class HighlightCellRenderer extends DefaultTableCellRenderer {

  private FormattedNumberField baseRenderer = FormattedNumberField.newCurrencyField();

  @Override
  public final Component getTableCellRendererComponent(final JTable table, final Object value,
      final boolean isSelected, final boolean hasFocus, final int row, final int column) {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // The component returned comes from baseRenderer, not from this renderer's own super call, so
    // the colours below are set on that one reused component.
    final Component c = baseRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (value != null) {
      if (isSelected) {
        c.setBackground(Color.ORANGE);
      } else {
        c.setBackground(Color.YELLOW);
      }
      c.setForeground(Color.BLACK);
    }

    return c;
  }

}
