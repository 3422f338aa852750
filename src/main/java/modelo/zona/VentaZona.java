/*
 * Records a link between a sale, a client and a zone as one venta_zona row. The constructor passes
 * the three ids to the base class as unquoted numbers, in INSERT_INTO order.
 */
package modelo.zona;

import modelo.EntidadBase;

public final class VentaZona extends EntidadBase{
	private int idVenta;
	private int idCliente;
	private int idZona;

	
	private static final String TABLE_NAME = "venta_zona";
    private static final String[] INSERT_INTO = {
        "id_venta",
        "id_cliente",
        "id_zona"
    };
	
	public VentaZona(int idVenta, int idCliente, int idZona) {
		super("venta_zona", INSERT_INTO,
	            new Object[]{idVenta, idCliente, idZona});
		this.idVenta = idVenta;
		this.idCliente = idCliente;
		this.idZona = idZona;
	}
	
	@Override
	public final Object[] getFilaTabla() {
		return new Object[] {this.idVenta,this.idCliente,this.idZona};
	}
}
