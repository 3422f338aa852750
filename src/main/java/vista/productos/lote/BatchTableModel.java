/*
 * Table model that shows lots in three columns: lote name, expiry text and quantity. It is backed
 * directly by the list passed to the constructor, which is stored as given rather than copied.
 * Every mutator changes that list and fires a change event so the JTable repaints. Rows are found
 * by lote name through a linear search.
 */
package vista.productos.lote;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import modelo.producto.LoteCaducidad;

/** Administra informacion de lote usando ArrayList */
public final class BatchTableModel extends AbstractTableModel {
    
  private String[] columnNames = {"LOTE","CADUCIDAD","EXISTENCIA"};
  /**
   * This is the same list the caller passed in and getBatches returns; changes made to it outside
   * this class fire no table event.
   */
  private final ArrayList<LoteCaducidad> batches ;
  
  public BatchTableModel(ArrayList<LoteCaducidad> batches) {
    this.batches = batches;
  }

  @Override
  public final int getColumnCount() {
    return columnNames.length;
  }
  @Override
  public final int getRowCount() {
    // Empty rows are returned if list size is zero 
    if( batches == null ) return 0;
    return batches.size()  ;
  }
  
  // Access to batches through table
  @Override
  public final Object getValueAt(int rowIndex, int columnIndex)  {
    if( getRowCount() == 0 ) return null;  // must return null when empty!

    LoteCaducidad b = getBatch(rowIndex) ;
    switch( columnIndex ) {
      case 0 : return b.getLote();                // lote
      case 1 : return b.getFechaCaducidad();                // cad
      // The float quantity is boxed to Float, matching getColumnClass for column 2.
      case 2 : return b.getExistenciaFinal(); // existencia
      default : return "";
    }
   
  }
  @Override
  public final void setValueAt (Object aValue, int row, int column) {
    LoteCaducidad b = getBatch(row) ;
    switch( column ) {
      case 0 : b.setLote( (String) aValue) ;        break ;
      case 1 : b.setFechaCaducidad( (String) aValue ) ;   break ;
      // The cast needs a Float value; AbstractTableModel's default isCellEditable is false, so
      // only code calls this, not table editing.
      case 2 : b.setExistenciaFinal( (float) aValue ) ;   break ;
    }
    fireTableRowsUpdated(row, row) ;
  }  
  
  @Override
  public final String getColumnName(int column) { return columnNames[column] ; }
  
  @Override
  public final Class getColumnClass(int column) {
    if( column == 0 ) return Integer.class ;
    if( column == 2 ) return Float.class ;
    return String.class ;    // column == 1
  }
  public final LoteCaducidad getBatch( int row )  { return batches.get(row) ; }
  public final void addBatch( LoteCaducidad b )   { batches.add(b) ;  fireTableDataChanged(); }
  
  public final void setBatches(ArrayList<LoteCaducidad> batches){
        // Replaces the contents but keeps the same list object, so earlier getBatches results see
        // the new rows.
        clearBatches();
        this.batches.addAll(batches);      
        fireTableDataChanged();

  }
  
  public final void updateBatch( LoteCaducidad newBatch ) { 
    // Matches by lote name and swaps in newBatch; a name not in the list changes nothing.
    int row = indexOfLote(newBatch.getLote()) ;
    if (row >= 0)
    {
        batches.set(row, newBatch) ;           
        if(getRowCount() > 0) fireTableDataChanged() ;      
    }
  }
  
  public final int indexOfLote( String lo ) {
    // Returns the first row whose lote equals lo, or -1 if none does; with duplicate names only
    // the first is ever found.
    for( int row = 0 ; row < getRowCount() ; row++ ) {
      LoteCaducidad b = getBatch(row) ;
      if( b.getLote().equals(lo) ) return row ;
    }
    return -1 ;
  }
  
   /**
    * Package-private; row must be a valid index, since ArrayList.remove throws
    * IndexOutOfBoundsException for the -1 of a failed lookup.
    */
   final void removeBatch (int row) {    
       
    batches.remove(row);
    fireTableDataChanged() ;
  
  }

    public final void clearBatches() { 
        // Fires an event only when something was removed.
        if(getRowCount() > 0) { batches.clear(); fireTableDataChanged(); } 
    }

    public final ArrayList<LoteCaducidad> getBatches() {
        return this.batches;
    }
}
