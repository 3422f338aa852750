package vista.compra;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 *
 * Modelo de datos para el panel de compras. Contiene un arreglo de nombres de columnas y un array de String[] donde se almacenan los datos de
 * los nodos en la tabla.
 */
public final class ComprasTableModel extends AbstractTableModel {

  //------ DATOS DE TABLA ------//
  private final String[] columnNames = new String[]{
    "# COMPRA","USUARIO",AppStrings.SUPPLIER_LABEL, "FECHA", "MONTO PAGADO", AppStrings.TOTAL_LABEL,AppStrings.PENDING_LABEL,"ESTADO", "FORMA DE PAGO","COMENTARIO"};

 
  private ArrayList<String[]> rows;

  //------ CONSTRUCTOR ------//
  public ComprasTableModel(ArrayList<String[]> data) {
    this.rows = data;
  }

  //------ PUBLIC METHODS ------//

  @Override
  public int getColumnCount() {
    return columnNames.length;
  }

  @Override
  public int getRowCount() {
    if (rows == null) {
      return 0;
    }
    return rows.size();
  }

  @Override
  public Object getValueAt(int row, int col) {
    if (getRowCount() == 0) {
      return null;
    }
    String[] rowData = rows.get(row);
    return switch (col) {
      case 0 ->
        Integer.parseInt(rowData[0].toString());//numero de compra   
      case 1 ->
        rowData[1];//usuario   
      case 2 ->
        rowData[2];//proveedor  
      case 3 ->
        rowData[3];//fecha  
      case 4 ->
        Float.parseFloat(rowData[4].toString());//monto pagado  
      case 5 ->
        Float.parseFloat(rowData[5].toString());//total  
      case 6 ->
        Float.parseFloat(rowData[6].toString());//pendiente  
      case 7 ->
        rowData[7];//estado  
      case 8 ->
        rowData[8];//forma de pago  
      case 9 ->
        rowData[9];//comentario  

      default ->
        null;
    };
  }

  @Override
  public void setValueAt(Object value, int row, int col) {
    Object[] rowData = rows.get(row);
    switch (col) {
      case 0 ->
        rowData[0] = value;//numero de compra   
      case 1 ->
        rowData[1] = value;//usuario   
      case 2 ->
        rowData[2] = value;//proveedor  
      case 3 ->
        rowData[3] = value;//fecha  
      case 4 ->
        rowData[4] = value;//monto pagado  
      case 5 ->
        rowData[5] = value;//total  
      case 6 ->
        rowData[6] = value;//pendiente  
      case 7 ->
        rowData[7] = value;//estado  
      case 8 ->
        rowData[8] = value;//forma de pago  
      case 9 ->
        rowData[9] = value;//comentario  

      default -> {
      }
    }

    fireTableCellUpdated(row, col);
  }

  @Override
  public String getColumnName(int col) {
    return columnNames[col];
  }

  @Override
  public Class getColumnClass(int col) {
    if (col == 0) {
      return Integer.class;
    }
    if (col == 4 || col==6||col==5) {
      return Float.class;
    }
    return String.class;
  }

  /**
   * Agrega una coleccion de datos al modelo de tabla y notifica los cambios
   *
   * @param newData coleccion de datos a agregar.
   */
  public void appendRows(ArrayList<String[]> newData) {
    clearRows();
    if (newData != null) rows.addAll(newData);
    fireTableDataChanged();
  }

  // ------ PACKAGE-PRIVATE METHODS ------//
  /**
   * Elimina todos los nodos del modelo.
   */
  final void clearRows() {
      if(getRowCount()>0){
         rows.clear();   
         fireTableDataChanged();
      }
  }

  public Object[] getRow(int id) {
      return rows.get(findRow(id));
  }

  public void cancelRow(int id) {
     final int row=findRow(id);
     if(row<0)return;
     final String[]rowData=rows.get(row);
     rowData[7]=AppStrings.CANCELLED_LABEL;
     rowData[6]="0";
     
     fireTableRowsUpdated(row,row);
  }
  
  private int findRow(int id){
      final int size = getRowCount();
      int row=-1;
      for(int i=0;i<size;i++){
        //ID es el indice 0 de la fila
        String[] rowData=rows.get(i);
        int rowId=Integer.parseInt(rowData[0]);
        if(rowId==id){
          row=i;
          break;
        }
       }
      return row;
  }

}
