/*
 * Models the lots of a product with their expiry date and remaining stock, stored in
 * lote_caducidad. Rows come in through findByColumn in listarPorProducto or through the
 * package-private String[] constructor. New lots are written by insert and edits by update, and
 * sales set the stock of several lots at once through actualizarExistencias. SQL text is built by
 * concatenation, with escapar doubling single quotes. equals and hashCode ignore the id and the
 * added and exhausted dates.
 */
package modelo.producto;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;
import modelo.ventas.DetalleVentaLoteCaducidad;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class LoteCaducidad extends EntidadBase  implements Cloneable {
 

	/**
	 * Column positions in a row read from the table, as used by the String[] constructor and
	 * listarPorProducto.
	 */
	public static final int ID=0;
	
	public static final int 	ID_PRODUCTO=1;
	
	public static final int 	LOTE=2;
	
	public static final int 	FECHA_CADUCIDAD=3;
	
	public static final int 	FECHA_AGREDADO=4;
	
	public static final int 	EN_EXISTENCIA=5;
	
	public static final int 	FECHA_AGOTADO=6;
	
	public static final int 	PRESENTACION=7;
	
	public static final int 	VISIBLE=8;
	
	
	private int id,idProducto ;
	
	private String  fechaCaducidad,lote,
	 fecha_agregado,fecha_agotado,presentacion ;
	
	private float existenciaFinal;

	private static String TABLE_NAME = "lote_caducidad";
	
	/**
	 * The insert-style constructor and insert write only these five columns.
	 */
	private static String[] INSERT_INTO = new String[]{"id_producto", "lote", "fecha_caducidad", "existencia_final", "presentacion"};


	public LoteCaducidad() {
		super(TABLE_NAME);
	}

	/**
	 * Null dates become empty strings and the others are trimmed, so the three date getters do not
	 * return null for objects built here; lote and presentacion are kept as given.
	 */
	public LoteCaducidad(int id, int idProducto, String lote, String caducidad, String agregado, float existenciaFinal, String agotado, String presentacion) {
		super(TABLE_NAME);
		this.id 					= id;
		this.idProducto 			= idProducto;
		this.lote 					= lote;
		fechaCaducidad 				= caducidad == null ? "" : caducidad.trim();
		fecha_agregado 				= agregado == null ? "" : agregado.trim();
		this.existenciaFinal 		= existenciaFinal;
		fecha_agotado 				= agotado == null ? "" : agotado.trim();
		this.presentacion 			= presentacion;
		
	}
	
	 
	
	public LoteCaducidad(int idProducto, String lote, String caducidad, float existenciaFinal, String presentacion) {
		// caducidad is trimmed and quoted before it goes to the base; a null caducidad throws
		// NullPointerException.
		super(TABLE_NAME, INSERT_INTO, new Object[] { idProducto, lote, "'" + caducidad.trim() + "'", existenciaFinal, presentacion });
		this.idProducto = idProducto;
		this.lote = lote;
		fechaCaducidad = caducidad.trim();
		this.existenciaFinal = existenciaFinal;
		this.presentacion=presentacion;
	}
	
	/**
	 * Builds the lot from a raw row using the column constants; null dates become empty strings
	 * and AppUtils converts the numeric columns.
	 */
	LoteCaducidad(String[] row) {
		super(TABLE_NAME);
		id 						= AppUtils.toInt(row[0]);
		idProducto 				= AppUtils.toInt(row[1]);
		lote 					= row[2];
		fechaCaducidad 			= row[3] == null ? "" : row[3];
		fecha_agregado 			= row[4] == null ? "" : row[4];
		existenciaFinal 		= AppUtils.toFloat( row[5]);
		fecha_agotado 			= row[6] == null ? "" : row[6];
		presentacion 			= row[7];
	}
	
	/** @return the id */
	public final int getId() {
		return id;
	}
	
	/** @return the id_producto */
	public final int getIdProducto() {
		return idProducto;
	}

	/** @param lote lote to set */
	public final void setLote(String lote) {
		this.lote = lote;
	}
	
	/**
	 * @return the lote
	 */
	public final String getLote() {
		return lote;
	}
	
	/** @return the fecha_caducidad */
	public final String getFechaCaducidad() {
		return fechaCaducidad;
	}
	
	public final String getFechaAgregado() {
		return fecha_agregado;
	}
	
	/**
	 * @return the existencia_final
	 */
	public final float getExistenciaFinal() {
		return existenciaFinal;
	}
	
	public final String getFechaAgotado() {
		return fecha_agotado;
	}

	/**
	 * @param presentacion presentacion to set
	 */
	public final void setPresentacion(String presentacion) {
		this.presentacion = presentacion;
	}

	/**
	 * @param existenciaFinal the existenciaFinal to set
	 */
	public final void setExistenciaFinal(float existenciaFinal) {
		this.existenciaFinal = existenciaFinal;
	}

	/**
	 * @return the presentacion
	 */
	public final String getPresentacion() {
		return presentacion;
	} 
	
	/**
	 * Para tabla
	 */
	@Override
	public final Object[] getFilaTabla() {
		// The table row leaves out the id and puts the columns in a different order from the index
		// constants.
		return new Object[] { idProducto, lote, fechaCaducidad, fecha_agregado, existenciaFinal, fecha_agotado, presentacion };
	}
	
	public final ArrayList<LoteCaducidad> listarPorProducto(int idProducto){
		ArrayList<LoteCaducidad> result = new ArrayList<>();
		ArrayList<String[]> rows = new ArrayList<String[]>();
		// idProducto 0 returns an empty list without querying.
		if (idProducto != 0) {		
			rows = findByColumn( "id_producto", idProducto+"" );
		}
		rows.forEach(r -> {
			 	// Takes the product id from the argument rather than r[1] and trims the lot name;
			 	// a null lote throws NullPointerException, and a non-numeric stock throws
			 	// NumberFormatException.
			 	result.add(new LoteCaducidad(Integer.parseInt(r[0]),
			 					  idProducto,
						     	    (r[2].trim()),
								    (r[3]),
								    (r[4]),
								   Float.parseFloat( r[5]),
								   (r[6]),
								    (r[7]) 
								  					  )
							);
		});

		return result;
	}
 

	@Override
	public final void update() {
		db = DatabaseConnectionManager.getInstance();
		String query = "UPDATE  " +TABLE_NAME +" SET " +
						"lote = '"+escapar(lote)+"',"+
						"fecha_caducidad = '"+escapar(fechaCaducidad)+"',"+
						"existencia_final = "+existenciaFinal+","+
						"presentacion = '"+escapar(presentacion)+"'";


		// With a positive id only that row changes; otherwise every row of the product with the
		// same lote name is updated.
		String condicion = id > 0? " WHERE id = "+id  :
													" WHERE lote = '"+escapar(lote)+"'\n"+
													" AND id_producto="+idProducto;

		String statement = query + condicion;
		db.executeStatement(statement);	
	}	
	
	@Override
	public final int insert() {
		db = DatabaseConnectionManager.getInstance();

		StringBuilder str = new StringBuilder();
		str.append("INSERT INTO ");
		str.append(TABLE_NAME);

		str.append(" \n ( ");
		str.append("id_producto");
		str.append(", ");

		str.append("lote");
		str.append(", ");

		str.append("fecha_caducidad");
		str.append(", ");

		str.append("existencia_final");
		str.append(", ");

		str.append("presentacion");
		str.append(" ) VALUES \n ( ");
		str.append(idProducto);

		str.append(" , '");		
		str.append(escapar(lote));

		str.append("' , '");		
		str.append(escapar(fechaCaducidad));

		str.append("',");
		str.append(existenciaFinal);


		str.append(",'");		
		str.append(escapar(presentacion));

		str.append("')");

		db.executeStatement(str.toString());
		return 0;
 
	}
	
	@Override
	public final Object clone() {
		try {
			// Returns a shallow copy that shares field references with the original.
			return (LoteCaducidad) super.clone();
		} catch (CloneNotSupportedException e1) { 
			return null;
		}
	}

	/**
	 * @param fechaCaducidad fechaCaducidad to set
	 */
	public final void setFechaCaducidad(String fechaCaducidad) {
		this.fechaCaducidad = fechaCaducidad;
	}
	
   @Override
   public final boolean equals(Object o) {
       if (this == o) return true;
       if (o == null || getClass() != o.getClass()) return false;
       LoteCaducidad other = (LoteCaducidad) o;
       // Compares stock with Double.compare on the widened floats, so 0.0 and -0.0 differ and NaN
       // equals NaN.
       return idProducto == other.idProducto &&
			     Objects.equals(lote, other.lote) &&
                 Objects.equals(fechaCaducidad, other.fechaCaducidad) &&
                 Double.compare(other.existenciaFinal, existenciaFinal) == 0 &&
                 Objects.equals(presentacion, other.presentacion);
   }
   

   @Override
   public final int hashCode() {
       // Hashes the same fields that equals compares, so equal lots hash alike.
       return Objects.hash(idProducto,lote, fechaCaducidad, existenciaFinal, presentacion);
   } 
   
   @Override
   public final String toString() {
	   // The text form is only the lot name, which may be null.
	   return lote;
   }
   
   
   /**
	 * Actualiza existencias de múltiples lotes en una sola consulta SQL mediante CASE WHEN.
	 * 
	 * @param idProducto ID del producto
	 * @param detalles Lista de detalles de venta por lote con cantidades actualizadas
	 */
   public static void actualizarExistencias(int idProducto, List<DetalleVentaLoteCaducidad> detalles) {
       // A non-positive product id or an empty list does nothing; a null list throws
       // NullPointerException.
       if (idProducto <= 0 || detalles.isEmpty()) {
           return;
       }
       
       StringBuilder sb = new StringBuilder();
       sb.append("UPDATE ").append(TABLE_NAME).append(" SET existencia_final = CASE ");
       StringBuilder whereIdProducto = new StringBuilder();
       
       for (DetalleVentaLoteCaducidad detalle : detalles) {
           String lote = escapar(detalle.getLote());
           String fechaCaducidad = escapar(detalle.getFechaCaducidad());
           
           // Each detail adds one branch matched on lot and expiry, so two details build CASE WHEN
           // ... THEN 5.0 WHEN ... THEN 2.0 ELSE existencia_final END; if two details share a
           // pair, the first branch wins.
           sb.append("WHEN lote='").append(lote)
             .append("' AND fecha_caducidad='").append(fechaCaducidad)
             .append("' THEN ").append(detalle.getExistenciaFinal()).append(" ");
           
           if (whereIdProducto.length() > 0) {
               whereIdProducto.append(" OR ");
           }
           // The WHERE clause limits the update to the listed lot and expiry pairs of this
           // product, so other lots keep their stock.
           whereIdProducto.append("(")
                         .append("lote='").append(lote).append("'")
                         .append(" AND ")
                         .append("fecha_caducidad='").append(fechaCaducidad).append("'")
                         .append(")");
       }
       
       sb.append("ELSE existencia_final END ")
         .append("WHERE id_producto = ").append(idProducto)
         .append(" AND (").append(whereIdProducto).append(")");
       
       DatabaseConnectionManager.getInstance().executeStatement(sb.toString());
   }
   
   /**
	 * Escapa comillas simples para SQL.
	 */
   private static String escapar(String str) {
       // Null becomes an empty string here, so a null lote is written as '' rather than the text
       // null.
       if (str == null) {
           return "";
       }
       return str.replace("'", "''");
   }

	/**
	 * Same value as getExistenciaFinal.
	 */
	public final float getExistencia() { return getExistenciaFinal(); }
}
