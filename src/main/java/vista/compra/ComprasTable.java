package vista.compra;

import api.AppUtils;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class ComprasTable extends JTable{
    
    private CuentasPagarPanel panel;

    ComprasTable(CuentasPagarPanel p,ComprasTableModel model){
        super(model);
        panel=p;
    }
    
    /**
   * Prepara el renderizador para una celda de la tabla. Si la columnas espeficifada corresponde a "COMENTARIO", entonces el comentario
   * se ajusta a una anchura especificiada para permitir el ajuste de lineas de texto. El resto de las columnas se ajustan automaticamente 
   * manteniendo una anchura ideal segun el espacio del texto.
   */
  @Override
  public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
    final Component component = super.prepareRenderer(renderer, row, column);
   
    if(column<0 ||column>=this.getColumnModel().getColumnCount()|| component==null) return component;

    try {
      int rendererWidth = component.getPreferredSize().width;
      final TableColumn tableColumn = getColumnModel().getColumn(column);
      int width = Math.max(rendererWidth + getIntercellSpacing().width, tableColumn.getPreferredWidth());
      if (tableColumn.getHeaderValue().equals("COMENTARIO")) {
        width = panel.commentWidth; // Fixed width for the Comment column

        tableColumn.setPreferredWidth(width);
      } else {
        tableColumn.setPreferredWidth(width);
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      String message="ArrayIndexOutOfBoundsException: "+e;
      AppUtils.logError();
    }catch(NullPointerException e){
      String message="NullPointerException: "+e;
      AppUtils.logError();
    }
    
    return component;
  }
    
}
