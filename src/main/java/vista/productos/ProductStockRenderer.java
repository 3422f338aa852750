/*
 * Colours the stock cells of the product table by stock level, on top of numeric formatting from a
 * FormattedNumberField renderer, using the row's Producto rather than the cell value. Null cells
 * and offline mode keep the base look.
 */
package vista.productos;

import api.AppUtils;
import api.TableRows;

import telrotia.FormattedNumberField;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modelo.producto.Producto;

public final class ProductStockRenderer extends DefaultTableCellRenderer 
{

	private FormattedNumberField baseRenderer;	
	
	public ProductStockRenderer()
	{
		baseRenderer = FormattedNumberField.newNumberField();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, 
	int row, int column)
	{
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				
		Component component = baseRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if(value == null || AppUtils.offlineMode) 
		{
			return component;
		}
		
		// The cast requires the table to use ProductTableModel.
		ProductTableModel model = (ProductTableModel)table.getModel();
				
		// The view row is mapped to a model row so sorting or filtering still picks the right
		// product; a negative result means no model row matches.
		int modelRow = TableRows.convertToModelRow(table, row);
		if(modelRow < 0) 
		{
			return component;
		}
		
		Producto product = model.getProduct(modelRow);
		if(product != null) 
		{
			// Zero or less is red even when the minimum is also zero; stock 3 with minimum 5 is
			// yellow, and stock 6 is green.
			float stock = product.getExistencia(), min = product.getExistenciaMinima();
			if(stock <= 0) 
			{
				component.setBackground(Color.RED);
			}
			else if(stock <= min) 
			{
				component.setBackground(Color.YELLOW);
			}
			else 
			{
				component.setBackground(Color.GREEN);
			}
			
			component.setForeground(Color.BLACK);
		}

		return component;
	}
}
