/*
 * Table model for the lines of a transfer being assembled, backed by a list it keeps by reference
 * and mutates in place. Lines are keyed by barcode plus presentation, and findLineIndex does that
 * key match. addLine uses it to merge an incoming line into an existing one by summing requested
 * and applied quantities, or appends the line when no match exists. Each mutator fires a table
 * event so attached tables repaint.
 */
package vista.traspasos;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import modelo.traspaso.DetalleTraspaso;

public final class TransferLinesModel
extends AbstractTableModel{
	private final ArrayList<DetalleTraspaso> lines;
	private final String [] columnNames={
		"CODIGO BARRAS",
		"DESCRIPCION",
		"CANTIDAD",
		"PRESENTACION",
		"# PIEZAS"
	};
	public TransferLinesModel(ArrayList<DetalleTraspaso> lines){
		this.lines = lines;
	}
	@Override
	public int getRowCount() {
		return lines==null?0:lines.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		DetalleTraspaso line = getLine(rowIndex);
		if(columnIndex==0){
			return line.getCodigoBarras();
		}else if(columnIndex == 1){
			return line.getDescripcionProducto();
		}else if(columnIndex == 2){
                        return line.getCantidadSolicitada();
                }else if(columnIndex == 3){
		// A blank or null presentation shows as "PIEZA", the same default findLineIndex uses when
		// comparing keys.
		String presentacion = line.getPresentacion();
		return presentacion != null && !presentacion.isEmpty() ? presentacion : "PIEZA";
		}else if(columnIndex == 4){
			// Column 4 shows the line's total requested amount and, like column 2, is declared
			// Float in getColumnClass.
			return line.getCantidadTotalSolicitada();
		}
		return "";
	}
	@Override
	public String getColumnName(int column){
		return columnNames[column];
	}
	@Override
	public Class getColumnClass(int column) {
		switch (column) {
			case 2: return Float.class;
			case 4: return Float.class;
			default: return String.class;
		}
	}
	public DetalleTraspaso getLine(int modelRow){
		return lines.get(modelRow);
	}
	public ArrayList<DetalleTraspaso> getLines(){
		return lines;
	}
	public void addLine(DetalleTraspaso line){
		if(line==null) return;
		// Example: a stored line has barcode "A1", a blank presentation and 2 requested. Adding
		// "a1" with "PIEZA" and 3 requested matches it, because case is ignored and blank equals
		// PIEZA, and leaves one row with 5.
		int idx = findLineIndex(line.getCodigoBarras(), line.getPresentacion());
		if(idx >= 0){
			DetalleTraspaso existing = lines.get(idx);
			existing.setCantidadSolicitada(existing.getCantidadSolicitada() + line.getCantidadSolicitada());
			existing.setCantidadAplicada(existing.getCantidadAplicada() + line.getCantidadAplicada());
			fireTableRowsUpdated(idx, idx);
			return;
		}
		lines.add(line);
		int row = lines.size()-1;
		fireTableRowsInserted(row, row);
	}
	/**
	 * Adds the same amount to both the requested and applied quantities. A negative amount
	 * subtracts, and an out-of-range row is ignored.
	 */
	public void addQuantity(int modelRow, float quantityToAdd){
		if(modelRow < 0 || modelRow >= lines.size()) return;
		DetalleTraspaso line = lines.get(modelRow);
		line.setCantidadSolicitada(line.getCantidadSolicitada() + quantityToAdd);
		line.setCantidadAplicada(line.getCantidadAplicada() + quantityToAdd);
		fireTableRowsUpdated(modelRow, modelRow);
	}
	/**
	 * Refills the list given to the constructor rather than replacing it, so the reference
	 * returned by getLines stays current.
	 */
	public void setLines(ArrayList<DetalleTraspaso> transfers){
		lines.clear();
		if(transfers!=null)lines.addAll(transfers);
		fireTableDataChanged();
	}
	public void clear(){
		lines.clear();
		fireTableDataChanged();
	}
	public void removeLine(int index){
		if(index<0 || index>=lines.size())return;
		lines.remove(index);
		fireTableDataChanged();
	}
	/**
	 * Both sides are trimmed and compared ignoring case. A null or blank barcode never matches,
	 * and stored lines that are null or lack a barcode are skipped. The first match is returned,
	 * so addLine always merges into the earliest duplicate.
	 */
	public int findLineIndex(String codigoBarras, String presentacion){
		if(codigoBarras == null || codigoBarras.trim().isEmpty()) return -1;
		String pres = presentacion == null || presentacion.trim().isEmpty() ? "PIEZA" : presentacion.trim();
		String codigo = codigoBarras.trim();
		for(int i=0;i<lines.size();i++){
			DetalleTraspaso line = lines.get(i);
			if(line == null || line.getCodigoBarras() == null) continue;
			String linePres = line.getPresentacion() == null || line.getPresentacion().trim().isEmpty()
				? "PIEZA"
				: line.getPresentacion().trim();
			if(codigo.equalsIgnoreCase(line.getCodigoBarras().trim()) && pres.equalsIgnoreCase(linePres)){
				return i;
			}
		}
		return -1;
	}
}
