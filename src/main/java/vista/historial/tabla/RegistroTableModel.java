package vista.historial.tabla;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import modelo.cliente.Cliente;
import modelo.cliente.Employee;
import modelo.ventaonline.VentaOnline;

/**
 * Table model for online sales with eight columns. The column order must match columnNames,
 * columnClasses and the switch cases in getValueAt and setValueAt.
 */
public final class RegistroTableModel extends AbstractTableModel{
    
    //INICIALIZAR LISTA PARA NOMBRES DE COLUMNAS
    /**
     * LISTA UTILIZADA PARA SETEAR LOS TÍTULOS DE AS COLUMNAS.
     * 
     */    
    private final String[] columnNames;
    
    /**
     * LISTA UTILIZADA PARA ESPECIFICAR LA CLASE DE CADA COLUMNA.
     */
    private final Class[] columnClasses;
    
    /**
     * Held by reference, so clearRows and replaceRows empty and refill the list passed to the
     * constructor. getRowCount and getValueAt treat a null list as empty.
     */
    private ArrayList<VentaOnline> rows;

    {
        /**
         * COLUMN NAMES
         */
        columnNames = new String[]{AppStrings.ID_LABEL, "USUARIO", "CLIENTE", "FECHA", "MONTO PAGADO", AppStrings.TOTAL_LABEL, AppStrings.PENDING_LABEL, "ESTADO"};
        
        /**
         * ASIGNACIÓN DE CLASES DE COLUMNAS
         */
        columnClasses = new Class[]{Integer.class, String.class, String.class, String.class, Float.class, Float.class, Float.class, String.class};
    }
    
    public RegistroTableModel(ArrayList<VentaOnline> rows){
        this.rows = rows;
    }
        
    @Override
    public final int getColumnCount(){
        /**
         * RETORNAR EL NÚMERO DE COLUMNAS.
         */
        return this.columnNames.length;
    }
 
    @Override
    public final int getRowCount(){
        
        /**
         * VERIFICAR SI LA LISTA CONTIENE UNA O MÁS REGISTROS.
         */
        
        return this.rows == null ? 0 : this.rows.size();
        
    }
 
    /**
     * Returns null for an out-of-range row or a null sale, so the cell renders empty instead of
     * throwing.
     */
    @Override
    public final Object getValueAt(int row, int column){
        
        /**
         * VERIFICAR SI LA LISTA CONTIENE UNA O MÁS REGISTROS
         * PREVENIR INDICE OUT OF BOUNDS
         */
        
        if(this.rows == null || this.getRowCount() == 0 || (row < 0 || row >= this.rows.size()))return null;        
        
        
        
        /**
         * OBTENER LA VENTA DE LA FILA
         * SI LA VENTA ES NULA, RETORNAR Y SALIR DEL MÉTODO.
         */
        VentaOnline sale;
        if((sale = rows.get(row)) == null)return null;
            

        // Columns 1 and 2 show only the names. setValueAt on the same columns expects whole
        // Employee and Cliente objects.
        switch(column){
            case 0:{
               return sale.getId();
            }

            case 1:{
                return sale.getEmpleado().getNombre();
            }

            case 2:{
                return sale.getCliente().getNombre();
            }

            case 3:{
                return sale.getFecha();
            }

            case 4:{
                return  sale.getMontoPagado();
            }

            case 5:{
                return sale.getTotalPagar();
            }

            case 6:{
                return sale.getPendiente();
            }

            case 7:{
                return sale.getEstado();
            }
            
            
            /**
             * CASE 8: RETORNAR FORMA_DE_PAGO.
             * CLASE DEL OBJETO : STRING
             */
            case 8:{
                return sale.getFormaDePago();
            }   
            
            default:{
               return null;
            }
        }
    }
    
    /**
     * row must be a valid index holding a non-null sale; this method does no bounds or null check.
     */
    @Override
    public final void setValueAt(Object value, int row, int column){
        
        /**
         * OBTENER LA VENTA DE LA FILA A MODIFICAR
         */
        VentaOnline sale = rows.get(row);
                
        // Each value must already have the column's type. The casts unbox Integer or Float and
        // throw ClassCastException for anything else, such as a String typed into the cell.
        switch(column){
            case 0:{
                sale.setId((int)value);
                break;
            }
            
            case 1:{
                sale.setEmpleado((Employee)value);
                break;
            }
            
            case 2:{
                sale.setCliente((Cliente)value);
                break;
            }

            case 3:{
                sale.setFecha((String)value);
                break;
            }

            case 4:{
                sale.setMontoPagado((float)value);
                break;
            }

            case 5:{
                sale.setTotalPagar((float)value);
                break;
            }

            case 6:{
                sale.setPendiente((float)value);
                break;
            }

            case 7:{
                sale.setEstado((String)value);
                break;
            }
            
            case 8:{
                sale.setFormaDePago((String)value);
                break;
            }        
            
            default:break;
        }
        
        /**
        * NOTIFICAR A LOS OYENTES QUE LA CELDA CAMBIÓ Y CUALES SON SUS ÍNDICES.
        */
        
        this.fireTableCellUpdated(row, column);
        
    }
    
    @Override
    public final String getColumnName(int column){
        // column must be 0 to 7; any other index throws ArrayIndexOutOfBoundsException.
        return this.columnNames[column];
    }
    
    /**
     * Integer and Float make JTable use its right-aligned number renderer for the id and the three
     * amount columns. The class must match what getValueAt returns for that column.
     */
    @Override
    public final Class getColumnClass(int column){
        return this.columnClasses[column];
    }
    
    /**
     * CLEAR DATA AND ADDALL NEW DATA.
     * 
     * @param list
     */
    public final void replaceRows(ArrayList<VentaOnline> list){
            // clearRows fires its own change event only when rows existed, so listeners may see an
            // empty table before the refill event.
            this.clearRows();
            
            this.rows.addAll(list);
            this.fireTableDataChanged();
    }
        
    /**
     * REMOVER TODOS LOS REGISTROS DE LA TABLA.
     * VERIFICAR SI EXISTE UNO O MÁS REGISTROS
     */
    public final void clearRows(){
        if(this.getRowCount() > 0){
            this.rows.clear();
            this.fireTableDataChanged();
        }
    }
    
    /**
     * OBTENER Y RETORNAR UNA SOLA 
     * INSTANCIA DE VENTA BASADA EN EL ID DE LA VENTA.
     * @param id
     * @return 
     */
    public final VentaOnline getRowById(int id){
        // The id must be present. For a missing id indexOfId returns -1, and ArrayList.get(-1)
        // throws IndexOutOfBoundsException.
        return this.rows.get(this.indexOfId(id));
    }
    
    /**
     * Linear scan where the first matching id wins, so duplicate ids resolve to the lowest row.
     * Returns -1 when absent.
     */
    private int indexOfId(int id){
        
        for(int row = 0; row < this.getRowCount(); row++)
            if(this.rows.get(row).getId() == id)return row;
        return -1;        
    }

    /**
     * CAMBIAR EL ESTADO DE UNA INSTANCIA DE VENTA A CANCELADO.
     * VERIFICAR SI EXISTE UNO O MÁS REGISTROS
     * @param id
     */
    public final void cancelRowById(int id){
        int index = this.indexOfId(id);
        if(this.getRowCount() != 0 && index >= 0){
            // The sale is changed in place. setRowAt then stores the same object back so a change
            // event is fired and the table repaints.
            VentaOnline sale = this.getRowById(this.rows.get(index).getId());
            sale.setEstado(AppStrings.CANCELLED_LABEL);

            this.setRowAt(index, sale);
        }
    }
    
    /**
     * @see #setValueAt(java.lang.Object, int, int) 
     * 
     * SETTEAR UNA VENTA EN INDICE, ACTUALIZAR LISTA.
     */
    private void setRowAt(int row, VentaOnline sale){
        // Fires a whole-table change rather than a row update, so listeners treat it as a full
        // reload.
        this.rows.set(row, sale);
        this.fireTableDataChanged();
    }
    
    /**
     * ACTUALIZAR VENTA EXISTENTE
     * @param sale 
     */
    public final void updateRow(VentaOnline sale){
        // Null is ignored, and a sale whose id is not in the list is not appended. Only existing
        // rows are replaced.
        if(sale == null)return;
        
        int index;
        if((index = this.indexOfId(sale.getId())) >= 0)
            this.setRowAt(index, sale);
    }
}
