package vista.inventario;

import api.AppStrings;

import app.cache.BoxCache;
import app.cache.UserCache;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import modelo.producto.HistorialProducto;

/**
 * MovementTableModel crea el modelo de la tabla del panel {@linkplain MovementPanel}.<br>
 *information:<br>
 * MovementTableModel creates the panel table model {@linkplain MovementPanel}.<br>
 *Este modelo muestra en la tabla la lista de los movimientos que fueron hechos a un producto.
 * information:<br>
 * This model displays in the table the list of movements that were made to a product.
 *
 */
public final class MovementTableModel extends AbstractTableModel {
   private String[] columnNames = {"","# CAJA","# USUARIO","EXISTENCIA/INICIAL",
            "MOVIMIENTO",AppStrings.QUANTITY_LABEL,AppStrings.PRESENTATION_LABEL,"CANTIDAD PRESENTACION","EXISTENCIA/FINAL","COMENTARIO","FECHA"};
   private final ArrayList<HistorialProducto> movements;

    /**
     * Constructor que determina la lista con los movimientos
     * @param movements lista de movimientos que mostrará la tabla
     */
    public MovementTableModel(ArrayList<HistorialProducto> movements) {
        this.movements = movements;
    }//constructor
    
     @Override
    public int getColumnCount(){
        return columnNames.length;
    }//

    @Override
    public int getRowCount(){
        if(movements==null)return 0;
        
        return movements.size();
    }//

    @Override
    public Object getValueAt(int rowSelected, int columnSelected) {
        if(getRowCount()==0)return null;
        
        HistorialProducto movement = movements.get(rowSelected);
       
        String displayedValue = null;
        switch(columnSelected){
            case 0: return movement.getId();
            case 1:
                int boxId = movement.getIdCaja();
                if(boxId <= 0){
                    if(boxId == 0){
                        return "0 : SIN CAJA";
                    }
                    return boxId + " : CAJA " + boxId;
                }
                String boxName = BoxCache.getBox(boxId).getNombre();
                if(boxName == null || boxName.isEmpty()){
                    boxName = "CAJA " + boxId;
                }
                return boxId + " : " + boxName;
           
            case 2: 
                int userId = movement.getIdEmpleado();
                if(userId <= 0){
                    if(userId == 0){
                        return "0 : SISTEMA";
                    }
                    return userId + " : USUARIO " + userId;
                }
                String userName = UserCache.getById(userId).getNombre();
                if(userName == null || userName.isEmpty()){
                    userName = "USUARIO " + userId;
                }
                return userId + " : " + userName; 
                
            case 3: return movement.getCantidadInicial();
            case 4: return movement.getMovimiento();
            case 5: 
                float quantity = movement.getCantidad();               
                return quantity;
            case 6: return movement.getPresentacion();
            case 7: return movement.getCantidadPresentacion();
            case 8: return  movement.getCantidadFinal();
            case 9: return movement.getComentario();

            case 10: return movement.getFecha();     
        }
                
        
        return displayedValue;
    }//

    @Override
    public void setValueAt(Object value,int rowSelected, int columnSelected){
        HistorialProducto movement = movements.get(rowSelected);
       
        switch(columnSelected){
            case 1 :movement.setIdCaja((int)value); break;
            case 2 :movement.setIdEmpleado((int)value); break;
            case 3 :movement.setCantidadInicial((float)value); break;
            case 4 :movement.setMovimiento((String)value); break;
            case 5 : movement.setCantidad((float)value); break;
            case 6 : movement.setPresentacion((String)value); break;
            case 7 : movement.setCantidadPresentacion((float)value); break;
            case 9 : movement.setComentario((String)value); break;
        }
        
        fireTableRowsUpdated(rowSelected,rowSelected);

    }//


    @Override
    public String getColumnName(int col){
        return columnNames[col];
    }//

      @Override
    public Class getColumnClass(int col) {
        return switch (col) {
            case 3, 5, 8, 7 -> Float.class;
            default -> String.class;
        };
    }//


    public void setMovements(ArrayList<HistorialProducto> movements){
        if(getRowCount()>0){
            this.movements.clear();
            this.fireTableDataChanged();
        }
        
        this.movements.addAll(movements);
        this.fireTableDataChanged();
    }//

    
    /**
     * Método que obtiene el movimiento seleccionado en la tabla.
     * @param rowSelected índice de la fila en el modelo
     * @return el movimiento de la fila o null si el índice está fuera de rango
     */
    public HistorialProducto getMovement(int rowSelected){
       if(rowSelected >= 0 && rowSelected < movements.size()){
           return movements.get(rowSelected);
       }
       return null;
    }//

    
}//
