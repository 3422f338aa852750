/*
 * Maps one row of the producto_codigos table, which ties a code string to a product id along with
 * a quantity and a read-by-quantity flag. Objects come from three places: a raw String[] row,
 * cargarCodigos (which queries by product id through the inherited findByColumn), or the full
 * constructor, which also hands column names and values to EntidadBase. insert and insertAll build
 * SQL text and pass it to the shared DatabaseConnectionManager instance held in the inherited
 * conexion field.
 */
package modelo.producto;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;

import java.util.ArrayList;
import java.util.Objects;

public final class ProductoCodigo extends EntidadBase implements Cloneable {

    /**
     * Positions of each column inside a String[] row of this table; the row constructor and
     * cargarCodigos index rows with them.
     */
    public static int ID_PRODUCTO = 0;
    public static int CODIGO = 1;
    public static int CANTIDAD = 2;
    public static int READ_BY_CANTIDAD = 3;

    private static final long serialVersionUID = 1;

    private int idProducto;
    private String codigo;
    private int cantidad;
    private boolean readByCantidad;

    private static String TABLE_NAME = "producto_codigos";
    private static String[] COLUMNS = {"id_producto", "codigo", "cantidad", "read_by_cantidad"};


    public ProductoCodigo() {
        super(TABLE_NAME);
    }

    public ProductoCodigo(int idProducto, String codigo, int cantidad, boolean readByCantidad) {
        super(TABLE_NAME, COLUMNS, new Object[]{idProducto, codigo, cantidad, readByCantidad});
        this.idProducto = idProducto;
        this.codigo = codigo;
        this.cantidad = cantidad;
        this.readByCantidad = readByCantidad;
    }

    /**
     * Builds from a raw row. A row shorter than four entries leaves readByCantidad false instead
     * of failing, and only the exact text "1" sets it true.
     */
    ProductoCodigo(final String[] filaRS) {
        super(TABLE_NAME);
        this.idProducto = AppUtils.toInt(filaRS[ID_PRODUCTO]);
        this.codigo = filaRS[CODIGO];
        this.cantidad = AppUtils.toInt(filaRS[CANTIDAD]);
        this.readByCantidad = filaRS.length > READ_BY_CANTIDAD && "1".equals(filaRS[READ_BY_CANTIDAD]);
    }

    public int getIdProducto() {
        return idProducto;
    }

    public String getCodigo() {
        return codigo;
    }

    public int getCantidad() {
        return cantidad;
    }

    public boolean isReadByCantidad() {
        return readByCantidad;
    }

    @Override
    public Object[] getFilaTabla() {
        return new Object[]{idProducto, codigo, cantidad, readByCantidad};
    }

    public ArrayList<ProductoCodigo> cargarCodigos(final Producto producto) {
        ArrayList<ProductoCodigo> productoCodigos = new ArrayList<>();
        ArrayList<String[]> productoCodigoString = new ArrayList<>();
        // A product id of 0 skips the query, so the result is an empty list.
        if (producto.getId() != 0) {
            productoCodigoString = findByColumn("id_producto", "" + producto.getId());
        }
        for (int i = 0; i < productoCodigoString.size(); i++) {
            // The id comes from the product passed in, not from the row. The fourth row entry must
            // be present, since equals is called on it.
            productoCodigos.add(new ProductoCodigo(producto.getId(), productoCodigoString.get(i)[CODIGO], AppUtils.toInt(productoCodigoString.get(i)[CANTIDAD]), productoCodigoString.get(i)[READ_BY_CANTIDAD].equals("1")));
        }
        return productoCodigos;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setIdProducto(int idProducto) {
        this.idProducto = idProducto;
    }

    @Override
    public int insert() {
        conexion = DatabaseConnectionManager.getInstance();
        // Single quotes are doubled, so a code such as O'B becomes O''B inside the quoted SQL
        // literal.
        String codigoSql = (codigo != null) ? codigo.replace("'", "''") : null;
        conexion.executeStatement("INSERT INTO " + TABLE_NAME + "\n" +
                "( id_producto, codigo, cantidad, read_by_cantidad) " +
                "VALUES \n( " + idProducto + ", '" + codigoSql + "', " + cantidad + ", " + (readByCantidad ? 1 : 0) + " )"
        );
        // Always returns 0; no generated key is read back.
        return 0;
    }

    @Override
    public Object clone() {
        Object clonado = null;
        try {
            // Returns null when super.clone throws CloneNotSupportedException.
            clonado = super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return clonado;
    }

    @Override
    public String toString() {
        return "ProductoCodigo{" +
                "id_producto='" + idProducto + "', " +
                "codigo='" + codigo + "', " +
                "cantidad=" + cantidad + ", " +
                "read_by_cantidad=" + readByCantidad +
                "}";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ProductoCodigo that = (ProductoCodigo) o;
        // Two codes are equal only when all four fields match, which keeps equals consistent with
        // hashCode below.
        return this.idProducto == that.idProducto && this.cantidad == that.cantidad && this.readByCantidad == that.readByCantidad && Objects.equals(this.codigo, that.codigo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(idProducto, codigo, cantidad, readByCantidad);
    }

    public void insertAll(final ArrayList<ProductoCodigo> productoCodigos) {
        conexion = DatabaseConnectionManager.getInstance();
        // Only id_producto and codigo are written here; cantidad and read_by_cantidad get no value
        // from this statement.
        StringBuilder query = new StringBuilder("INSERT INTO "
                + TABLE_NAME +
                " ( id_producto, codigo) " +
                "VALUES \n"
        );
        productoCodigos.forEach((pCodigo) -> {
            query.append("(")
                    .append(pCodigo.idProducto)
                    .append(", '").append(pCodigo.codigo != null ? pCodigo.codigo.replace("'", "''") : null)
                    .append("'), ");
        });
        // Every row ends with ", ", so the last two characters are cut. For example, codes A and B
        // for product 5 give VALUES (5, 'A'), (5, 'B').
        query.setLength(query.length() - 2);
        conexion.executeStatement(query.toString());
    }

    public String getCode() { return getCodigo(); }
}
