/*
 * Represents a cash register row holding a balance and a description. There are three
 * constructors: one loads by id with fallbacks, one prepares an insert, and one wraps values
 * already read for listarCajas. Writes go through CatalogoClient when the additional register is
 * active, or else through a direct UPDATE with the description's single quotes doubled.
 * getFilaTabla and toMap both expose saldo then descripcion.
 */
package modelo.caja;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import modelo.EntidadBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Caja extends EntidadBase implements Cloneable {
  private static final String TABLE_NAME = "caja";
  private static final int   ID = 0,
                             SALDO = 1,
                             DESCRIPCION = 2;
  private int id;
  private float saldo;
  
  private String descripcion;
  private static String[] INSERT_INTO = { "saldo", "descripcion" };
  /**
   * Ids of 0 or less never reach the database: 0 becomes "SIN CAJA" and -2 becomes "CAJA -2", both
   * with saldo 0.
   */
  public Caja(int registro) {
    super(TABLE_NAME);
    if (registro <= 0) {
      this.id = registro;
      saldo = 0;
      this.descripcion = (registro == 0) ? "SIN CAJA" : "CAJA " + registro;
      return;
    }
    // Only the first matching row is used, read by the ID, SALDO and DESCRIPCION positions.
    ArrayList<String[]> datos = super.findByColumn("id", "" + registro);
    if (!datos.isEmpty()) {
      this.id = Integer.parseInt(datos.get(0)[Caja.ID]);
      this.saldo = Float.parseFloat(datos.get(0)[Caja.SALDO]);
      this.descripcion = datos.get(0)[Caja.DESCRIPCION];
    } else {
      // Si la caja no existe se toma la caja 1
      if (registro != 1) {
        try {
          Caja caja = new Caja(1);
          this.id = caja.id;
          this.saldo = caja.saldo;
          this.descripcion = caja.descripcion;
        } catch (Exception e) {
          this.id = registro;
          saldo = 0;
          this.descripcion = "CAJA " + registro;
        }
      } else {
        this.id = 1;
        saldo = 0;
        this.descripcion = "CAJA 1";
      }
    }
  }

  public Caja(float saldo, String descripcion) {
    // The description is quoted with its single quotes doubled before it goes into the insert row.
    super(TABLE_NAME, INSERT_INTO, new Object[] { 0f, "'" + (descripcion == null ? null : descripcion.replace("'", "''")) + "'" });
    this.saldo = 0;
    this.descripcion = descripcion;
  }
  
  public Caja(int id, float saldo, String descripcion) {
    super(TABLE_NAME);
    this.id = id;
    this.saldo = saldo;
    this.descripcion = descripcion;
  }

  public Caja() {
    super(TABLE_NAME);
  }

  public final int getId() {
    return id;
  }

  public final void setId(int id) {
    this.id = id;
  }

  public final float getSaldo() {
    return saldo;
  }

  public final String getDescripcion() {
    return descripcion;
  }

  public final void setDescripcion(String descripcion) {
    this.descripcion = descripcion;
  }

  public final void setSaldo(float saldo) {
    // 999999 is accepted and 1000000 is not; a rejected value leaves saldo unchanged and shows a
    // notification instead. Negative values pass.
    if (saldo <= 999999f) {
      this.saldo = saldo;
    } else {
      AppUtils.showNotification("ACTUALIZACION DE CAJA", "AL PARECER AÚN NO REALIZAS CORTES DE CAJA, TÚ CAJA SE ENCUENTRA LLENA, TE SUGERIMOS REALIZAR UN CORTE DE CAJA PARA QUE TUS MOVIMIENTOS SEAN PRECISOS", 5);
    }
  }

  @Override
  public void update() {
    if (CatalogoClient.isCajaAdicionalActiva()) {
      // Remote mode sends the whole entity under its current id; local mode writes saldo and the
      // escaped description to that id's row.
      CatalogoClient.INSTANCE.guardarCatalogo(this, id, true);
    } else {
      conexion = DatabaseConnectionManager.getInstance();
      conexion.executeStatement("UPDATE caja SET\n" +
                               "saldo = " + saldo + ",\n" +
                               "descripcion = '" + (descripcion == null ? null : descripcion.replace("'", "''")) + "'\n" +
                               " WHERE id=" + id);
    }
  }

  @Override
  public final Object[] getFilaTabla() {
    return new Object[] { this.saldo, this.descripcion };
  }
  
  public final ArrayList<Caja> listarCajas() {
    ArrayList<Caja> lista = new ArrayList<>();
    ArrayList<String[]> filas;
    filas = findAll();
    filas.forEach(fila -> {
      // Assumes findAll rows hold id, saldo and descripcion in that order.
      lista.add(new Caja(Integer.parseInt(fila[0]), AppUtils.toFloat(fila[1]), fila[2]));
    });
    return lista;
  }
  
  @Override
  public Object clone() {
    try {
      // Shallow field copy; null is returned if cloning is refused.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }
  
  public final void actualizarDescripcion(String descripcion) {
    if (CatalogoClient.isCajaAdicionalActiva()) {
      // Only descripcion is sent to the remote catalog, and Map.of throws NullPointerException for
      // a null value before the local field changes.
      CatalogoClient.INSTANCE.actualizarCatalogo(
          "caja",
          id,
          Map.of("descripcion", descripcion)
      );
      this.descripcion = descripcion;
      return;
    }
    this.descripcion = descripcion;
    conexion = DatabaseConnectionManager.getInstance();
    conexion.executeStatement("UPDATE caja \n" +
                             " SET \n" +
                             "descripcion = '" + (descripcion == null ? null : descripcion.replace("'", "''")) + "'\n" +
                             "WHERE id = " + id);
  }

  @Override
  public final Map<String, Object> toMap() {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("saldo", this.saldo);
    map.put("descripcion", this.descripcion);
    return map;
  }

  // ---- Other names the callers use ----
  public final String getName() { return getDescripcion(); }
  public final String getNombre() { return getDescripcion(); }
}
