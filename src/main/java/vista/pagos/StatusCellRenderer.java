package vista.pagos;

import api.AppStrings;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * CLASE UTILIZADA PARA DEFINIR EL COLOR DE LA COLUMN ESTADO
 */
public final class StatusCellRenderer extends DefaultTableCellRenderer {
    
    /**
     * Colors are set after the default renderer runs, so they replace its background, including
     * the selection color on selected rows. Matching uses toString and ignores case.
     */
    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
        
        /**
         * INSTANCIAR COMPONENTE DE RENDERIZACIÓN
         * INICIALIZAR ESTA INSTANCIA CON LOS PARAMETROS ESTABLECIDOS
         */
        setBackground(null);
        Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        
        /**
         * ASIGNAR COLOR DE FONDO SEGÚN EL ESTADO.
         */
        if(value != null && value.toString().equalsIgnoreCase(AppStrings.PENDING_LABEL))component.setBackground(Color.YELLOW);
        if(value != null && value.toString().equalsIgnoreCase(AppStrings.CANCELLED_LABEL))component.setBackground(Color.RED);
        if(value != null && value.toString().equalsIgnoreCase("PAGADO"))component.setBackground(Color.GREEN);
        return component;
    }
}
