/*
 * Read-only table model with one row per Traspaso. Origin and destination ids are shown as branch
 * names from a map that is loaded from Sucursal at construction and on each setTransfers. The
 * transfer list is kept by reference and refilled in place.
 */
package vista.traspasos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import modelo.sucursal.Sucursal;
import modelo.traspaso.Traspaso;

public final class TransferListModel
extends AbstractTableModel{
	private final ArrayList<Traspaso> transfers;
	private final String [] columnNames={
		"#",
		"ORIGEN",
		"DESTINO",
		"TIPO",
		"ESTADO",
		"FECHA",
		"COMENTARIO"
	};
	private final Map<Integer,String> branchNames=new HashMap<>();
	public TransferListModel(ArrayList<Traspaso> transfers){
		this.transfers = transfers;
		loadBranches();
	}
	private void loadBranches(){
		branchNames.clear();
		Sucursal sucursalModel = new Sucursal();
		ArrayList<Sucursal> sucursales = sucursalModel.findAllSucursales();
		for(Sucursal s: sucursales){
			branchNames.put(s.getId(), s.getDescripcion());
		}
	}
	@Override
	public int getRowCount() {
		return transfers==null?0:transfers.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Traspaso transfer = getTransfer(rowIndex);
		switch(columnIndex){
			case 0: return transfer.getId();
			case 1: return getBranchName(transfer.getIdSucursalOrigen());
			case 2: return getBranchName(transfer.getIdSucursalDestino());
			case 3: return transfer.getTipo();
			case 4: return transfer.getEstado();
			case 5: return transfer.getFechaCreado();
			case 6: return transfer.getComentario();
			default: return "";
		}
	}
	@Override
	public String getColumnName(int column){
		return columnNames[column];
	}
	@Override
	public Class getColumnClass(int column) {
		switch (column) {
			// Column 0 is declared Integer so the transfer id is treated as a number, not as text.
			case 0:
				return Integer.class;
			default:
				return String.class;
		}
	}
	/**
	 * Falls back to the bare id as text when the branch is unknown or its name is empty, so 12
	 * becomes "12".
	 */
	private String getBranchName(int id){
		String name = branchNames.get(id);
		return name!=null && !name.isEmpty()?name:""+id;
	}
	public Traspaso getTransfer(int modelRowIndex){
		return transfers.get(modelRowIndex);
	}
	public void setTransfers(ArrayList<Traspaso> transfers){
		// Branch names are reloaded before refilling, so branches added since construction resolve
		// to names.
		loadBranches();
		this.transfers.clear();
		this.transfers.addAll(transfers);
		fireTableDataChanged();
	}
}
