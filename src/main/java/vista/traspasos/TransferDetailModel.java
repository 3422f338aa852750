/*
 * Table model for the detail lines of transfers. Each row wraps a transfer, one of its lines, the
 * product, and a resolved branch name and comment. Cell values come from the DetailRow list passed
 * in, which the model keeps by reference and refills in place through setRows. A branch id-to-name
 * map is loaded from Sucursal on construction and again on every setRows, and getBranchName reads
 * it. getOtherBranchId separately works out which branch on a transfer is not the local one.
 */
package vista.traspasos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import modelo.producto.Producto;
import modelo.sucursal.Sucursal;
import modelo.traspaso.DetalleTraspaso;
import modelo.traspaso.Traspaso;

/**
 * Modelo para la vista de detalles de un traspaso específico
 */
public final class TransferDetailModel extends AbstractTableModel {
	
	// Clase interna para almacenar detalle con sucursal
	public static final class DetailRow {
		private final Traspaso transfer;
		private final DetalleTraspaso line;
		private final Producto product;
		private final int branchId;
		private final String branchName;
		private final String comment;

		/**
		 * A null branch name falls back to "SUCURSAL #"+id, so id 3 gives "SUCURSAL #3". A null
		 * comment becomes an empty string, so those columns never show null.
		 */
		public DetailRow(Traspaso transfer, DetalleTraspaso line, Producto product, int branchId, String branchName, String comment){
			this.transfer = transfer;
			this.line = line;
			this.product = product;
			this.branchId = branchId;
			this.branchName = branchName!=null?branchName:"SUCURSAL #"+branchId;
			this.comment = comment!=null?comment:"";
		}

		public Traspaso getTransfer() { return transfer; }
		public DetalleTraspaso getLine() { return line; }
		public Producto getProduct() { return product; }
		public String getBranchName() { return branchName; }
		public String getComment() { return comment; }
		// Names TransferPanel2.importRequests uses for the same row.
		public Traspaso getTraspaso() { return getTransfer(); }
		public DetalleTraspaso getDetalle() { return getLine(); }
		public Producto getProducto() { return getProduct(); }
	}
	
	private final ArrayList<DetailRow> rows;
	private final String [] columnNames={
		"CÓDIGO",
		"DESCRIPCIÓN",
		"PRESENTACIÓN",
		"CANTIDAD",
		"SUCURSAL",
		"FECHA",
		"ESTADO"
	};
	/**
	 * Branch descriptions keyed by branch id, filled only by loadBranches.
	 */
	private final Map<Integer,String> branchNames=new HashMap<>();

	public TransferDetailModel(ArrayList<DetailRow> rows){
		this.rows = rows;
		loadBranches();
	}

	private void loadBranches(){
		// Clearing first means a branch missing from the latest Sucursal lookup doesn't keep an
		// old name.
		branchNames.clear();
		Sucursal sucursalModel = new Sucursal();
		ArrayList<Sucursal> sucursales = sucursalModel.findAllSucursales();
		for(Sucursal s: sucursales){
			branchNames.put(s.getId(), s.getDescripcion());
		}
	}

	@Override
	public int getRowCount() {
		return rows==null?0:rows.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// An out-of-range index yields an empty string instead of throwing.
		if(rowIndex < 0 || rowIndex >= rows.size()) return "";
		DetailRow row = rows.get(rowIndex);
		switch(columnIndex){
			case 0: return row.getLine().getCodigoBarras();
			case 1: return row.getLine().getDescripcionProducto();
			case 2: return row.getLine().getPresentacion();
			case 3: return row.getLine().getCantidadSolicitada();
			case 4: return row.getBranchName();
			case 5: return row.getComment();
			// A row with no transfer shows an empty status.
			case 6: return row.getTransfer()!=null?row.getTransfer().getEstado():"";
			default: return "";
		}
	}

	/**
	 * Returns the counterpart branch of a transfer relative to the local branch, which comes from
	 * Sucursal.findLocal and defaults to 1 when none is found. With local 1: origin 1 and
	 * destination 4 gives 4, and origin 4 and destination 1 also gives 4. When neither side is
	 * local, say origin 2 and destination 5, the positive destination 5 wins, and a destination of
	 * 0 falls back to the origin. A null transfer gives 0.
	 */
	public static int getOtherBranchId(Traspaso transfer){
		if(transfer==null) return 0;
		int localBranchId = 1;
		Sucursal sucursalModel = new Sucursal();
		Sucursal sucursal = sucursalModel.findLocal();
		if(sucursal!=null) localBranchId = sucursal.getId();

		if(transfer.getIdSucursalOrigen() == localBranchId && transfer.getIdSucursalDestino()>0)
			return transfer.getIdSucursalDestino();
		if(transfer.getIdSucursalDestino() == localBranchId && transfer.getIdSucursalOrigen()>0)
			return transfer.getIdSucursalOrigen();
		return transfer.getIdSucursalDestino()>0?transfer.getIdSucursalDestino():transfer.getIdSucursalOrigen();
	}
	
	@Override
	public String getColumnName(int column){
		return columnNames[column];
	}
	
	@Override
	public Class<?> getColumnClass(int column) {
		switch(column){
			case 3: return Float.class;
			default: return String.class;
		}
	}

	public String getBranchName(int branchId){
		String name = branchNames.get(branchId);
		// Empty names count as missing, so id 7 with no usable name gives "SUCURSAL #7".
		return name!=null && !name.isEmpty()?name:"SUCURSAL #"+branchId;
	}

	/**
	 * Takes a model index, not a view index. Out-of-range gives null.
	 */
	public DetailRow getRow(int modelRowIndex){
		if(modelRowIndex < 0 || modelRowIndex >= rows.size()) return null;
		return rows.get(modelRowIndex);
	}

	/**
	 * Branch names are refreshed first. Then the same list the constructor received is cleared and
	 * refilled, so anyone holding that list sees the change. A null argument leaves the table
	 * empty.
	 */
	public void setRows(ArrayList<DetailRow> rows){
		loadBranches();
		this.rows.clear();
		if(rows!=null) this.rows.addAll(rows);
		fireTableDataChanged();
	}
}
