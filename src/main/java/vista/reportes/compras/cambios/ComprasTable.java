/*
 * Sizes columns while cells are painted: most columns widen to fit the widest cell rendered so
 * far, while the two amount columns get fixed widths.
 */
package vista.reportes.compras.cambios;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class ComprasTable extends JTable
{
  /* ---------------------------------------------------------------------- */
  /* ---------------------------- properties ------------------------------ */
  /* ---------------------------------------------------------------------- */
  private ComprasPanel panelPadre;

  /* ---------------------------------------------------------------------- */
  /* ---------------------------- constructor ----------------------------- */
  /* ---------------------------------------------------------------------- */
  ComprasTable(ComprasPanel panelPadre,ComprasTableModel modelo)
  {
    super(modelo);
    this.panelPadre = panelPadre;
  }

  /** 
    * Método sobrecargado. Se le da nuevo tamaño a las columnas según los
    * datos que contengan.
    */
  @Override
  public final Component prepareRenderer(TableCellRenderer tcr,int row, int column)
  {
    Component component = super.prepareRenderer(tcr, row, column);
    try
    {
      /* Si no se está cargando la celda con importes */
      if (column != 4 && column != 5)
      {
        int rendererWidth = component.getPreferredSize().width;
        TableColumn tableColumn = this.getColumnModel().getColumn(column);
        // Math.max lets widths only grow: a 60-pixel column meeting a 90-pixel cell with spacing 1
        // becomes 91, and a later narrower cell never shrinks it.
        tableColumn.setPreferredWidth(Math.max(rendererWidth + this.getIntercellSpacing().width,tableColumn.getPreferredWidth()));
      }
      else 
      {
        TableColumn tableColumn = this.getColumnModel().getColumn(column);
        // Column 4 gets 80 pixels and column 5 gets 115, whatever their content.
        tableColumn.setPreferredWidth(column == 4? 80:115);
      }
    }
    catch (ArrayIndexOutOfBoundsException e)
    {}
    // When the column index is outside the column model, the exception is ignored and the
    // component is returned without any width change.
    return component;
  }
}
