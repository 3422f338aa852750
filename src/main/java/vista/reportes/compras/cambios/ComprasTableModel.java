package vista.reportes.compras.cambios;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/** 
 * Modelo de datos para almacenar el resultado de la consulta 
 * a la base de datos.
 */
public final class ComprasTableModel extends AbstractTableModel 
{

  /* ---------------------------------------------------------------------- */
  /* ---------------------------- properties ------------------------------ */
  /* ---------------------------------------------------------------------- */
  /** Nombre de las columnas. */
  private final String[] columnas=
  {
    AppStrings.BARCODE_LABEL,
    AppStrings.BRAND_LABEL,
    AppStrings.CLASSIFICATION_LABEL,
    AppStrings.PRODUCT_LABEL,
    "CANTIDAD COMPRADA",
    "IMPORTE",
    "COMPRADO"
  };
  /** Datos contenidos en la tabla. */
  private ArrayList<String[]> filas=null;

  /* ---------------------------------------------------------------------- */
  /* ---------------------------- constructor ----------------------------- */
  /* ---------------------------------------------------------------------- */
  /** 
    * Constructor vacío.
    */
  public ComprasTableModel() {
    super();
    this.filas = null;
  }

  /** 
    * Constructor con las filas iniciales.
    * @param filas Filas a cargar.
    */
  public ComprasTableModel(ArrayList<String[]> filas) 
  {
    /* Llamo al constructor padre */
    super();
    /* Asigno las filas */
    this.filas = filas;
  }

  /* ---------------------------------------------------------------------- */
  /* ---------------------------- behaviors ------------------------------- */
  /* ---------------------------------------------------------------------- */
  /** 
    * Captura la cantidad de columnas de la tabla.
    * @return Cantidad de columnas.
    */
  @Override
  public final int getColumnCount() 
  {
    return this.columnas.length;
  }
  /** 
    * Captura la cantidad de filas de la tabla.
    * @return Cantidad de filas.
    */
  @Override
  public final int getRowCount()
  {
    if (this.filas == null)
      return 0;
    return this.filas.size();
  }
  /** 
    * Captura el elemento de una determinada celda.
    * @param row Fila donde se encuentra el elemento.
    * @param col Columna donde se encuentra el elemento.
    * @return Elemento de una determinada celda de la tabla.
    */
  @Override
  public final Object getValueAt(int row, int col) 
  {
    // Keeps a null or empty list from being indexed.
    if (this.getRowCount() == 0) 
      return null;
    Object[] valor = this.filas.get(row);
    // Column n shows element n+1 of the row. Element 0 is the id, element 1 the barcode and
    // element 7 the purchase date. Columns 4 and 5 parse elements 5 and 6 as floats, so a
    // non-numeric value there throws NumberFormatException.
    switch(col)
    {
      case 0 : 
        return valor[1];
      case 1 : 
        return valor[2];
      case 2 : 
        return valor[3];
      case 3 : 
        return valor[4];
      case 4 : 
        return Float.parseFloat(valor[5].toString());
      case 5 : 
        return Float.parseFloat(valor[6].toString());
      case 6 : 
        return valor[7].toString();
    }
    return null;
  }
  /** 
    * Modifica el elemento de una determinada celda.
    * @param value Elemento a modificar.
    * @param row Fila donde se encuentra el elemento.
    * @param col Columna donde se encuentra el elemento.
    */
  @Override
  public final void setValueAt(Object value, int row, int col) 
  {
    Object[] valor = this.filas.get(row);
    switch(col)
    {
      case 0 : 
        valor[col] = value;
        break;
      case 1 : 
        valor[col] = value;
        break;
      case 2 : 
        valor[col] = value;
        break;
      case 3 : 
        valor[col] = value;
        break;
      case 4 : 
        valor[col] = value;
        break;
      case 5 : 
        valor[col] = value;
        break;
      case 6 :
        valor[col] = value;
        break;
    }
    fireTableRowsUpdated(row,row);
  }
  /** 
    * Método sobrecargado. Captura el nombre de una determinada columna.
    * @param col Columna de la cual se requiere el nombre.
    * @return Nombre de la columna.
    */
  @Override
  public final String getColumnName(int col)
  {
    return this.columnas[col];
  }

  @Override
  public final Class getColumnClass(int col)
  {
    if (col == 4 || col == 5)
      return Integer.class;
    return String.class;
  }

  public final Object[] buscarFila(String barcode)
  {
    /* Busco la fila con dicho código */
    int i = 0;
    while (i<this.getRowCount())
    {
      // Compares element 1, the barcode shown in column 0.
      if (this.filas.get(i)[1].equals(barcode)) 
        break;
      i++;
    }
    // A barcode not in the model gives index -1, which ArrayList.get rejects. Callers must pass a
    // barcode present in the model.
    return this.filas.get(i == this.getRowCount()? -1:i);
  }

  /** 
    * Carga filas dentro de la tabla.
    * @param filas Lista de filas a cargar.
    */
  public final void setFilas(ArrayList<String[]> filas)
  {
    // Rows are copied into the model's own list. That list must exist, and the constructor without
    // arguments leaves it null. It must also not be the list passed in, because clearing would
    // empty that list first.
    this.filas.clear();
    this.filas.addAll(filas);
    this.fireTableDataChanged();
  }
  
  /** 
    * Vacia todo el contenido de la tabla.
    */
  final void vaciar()
  {
    // No change event is fired when the table is already empty, and a null list is left untouched.
    if (getRowCount() > 0)
    {
      this.filas.clear();
      this.fireTableDataChanged();
    }
  }
}
