/*
 * Models one advance payment in the "anticipo" table on top of EntidadBase. The public constructor
 * hands the base class a quoted insert row, and update rebuilds the column list and row with id
 * first before delegating. listarAnticipos gets rows from findAll when the additional register is
 * active, or else from a direct SELECT. It maps each row by the index constants into the private
 * constructor. Cliente and Employee objects are shared per id through two lookup lists kept on the
 * instance.
 */
package modelo.anticipo;

import java.util.ArrayList;

import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import modelo.EntidadBase;
import modelo.cliente.Cliente;
import modelo.cliente.Employee;

public final class Anticipo extends EntidadBase {
  
  private Cliente cliente;
  private Employee empleado;
  /**
   * Positions inside each String[] row read by listarAnticipos; they match the column order of its
   * SELECT (id, id_caja, id_empleado, id_cliente, fecha, monto_abonado, comentario, estado).
   */
  public static int ID = 0,
          ID_CAJA = 1,
          ID_EMPLEADO = 2,
          ID_CLIENTE = 3,
          FECHA = 4,
          MONTO_ABONADO = 5,
          COMENTARIO = 6,
          ESTADO = 7;
  
  private int id,
          id_caja,
          id_empleado,
          id_cliente;
  
  private String fecha,
      estado,
      comentario;
          
  private float monto_abonado;
  private static String TABLE_NAME = "anticipo";
  /**
   * Insert column order; it must line up with the value array built in the public constructor and
   * with getFilaTabla, and id and fecha are not sent.
   */
  private static String[] INSERT_INTO = { "id_caja", "id_empleado", "id_cliente", "monto_abonado", "comentario", "estado" };
  
  public Anticipo() {
    super(TABLE_NAME);
  }
  
  /**
   * Rebuilds an already stored row for listarAnticipos; setCliente and setEmpleado fill id_cliente
   * and id_empleado from the objects.
   */
  private Anticipo(int id, int id_caja, Cliente cliente, Employee empleado, String fecha, float monto_abonado, String comentario, String estado) {
    super(TABLE_NAME);
    this.id = id;
    this.id_caja = id_caja;
    setCliente(cliente);
    setEmpleado(empleado);
    this.fecha = fecha;
    this.monto_abonado = monto_abonado;
    this.estado = estado;
    this.comentario = comentario;
  }
  
  /**
   * empleado and cliente must be non-null because their ids are read right away for the insert
   * row; id stays 0 and fecha null on this object.
   */
  public Anticipo(int id_caja, Employee empleado, Cliente cliente, float monto_abonado, String comentario, String estado) {
    super(TABLE_NAME, INSERT_INTO, new Object[] { id_caja, empleado.getId(), cliente.getId(), monto_abonado, literal(comentario), literal(estado)});
    this.id_caja = id_caja;
    setEmpleado(empleado);
    setCliente(cliente);
    this.monto_abonado = monto_abonado;
    this.estado = estado;
    this.comentario = comentario;
  }
  
  /**
   * Wraps a value in single quotes and doubles any quote inside, e.g. O'Neil becomes 'O''Neil'; a
   * null value concatenates to the text 'null'.
   */
  private static String literal(String valor) {
    return "'" + (valor == null ? null : valor.replace("'", "''")) + "'";
  }
  
  public final int getId() {
    return id;
  }

  @Override
  public final Object[] getFilaTabla() {
    // Same column order as INSERT_INTO, with comentario and estado left unquoted.
    return new Object[] { id_caja, id_empleado, id_cliente, monto_abonado, comentario, estado };
  }

  @Override
  public final void update() {
    // EntidadBase.update() reads the row id from position 0.
    nombreColumnasTabla = new String[] { "id", "id_caja", "id_empleado", "id_cliente", "monto_abonado", "comentario", "estado" };
    // Unlike getFilaTabla, comentario and estado pass through literal here, just as in the insert
    // constructor.
    filaTabla = new Object[] { id, id_caja, id_empleado, id_cliente, monto_abonado, literal(comentario), literal(estado) };
    super.update();
  }

  public final Cliente getCliente() {
    return cliente;
  }

  public final void setCliente(Cliente cliente) {
    // The id is copied when the client is set, so a null cliente throws NullPointerException.
    this.id_cliente = cliente.getId();
    this.cliente = cliente;
  }

  public final Employee getEmpleado() {
    return empleado;
  }

  public final void setEmpleado(Employee empleado) {
    this.id_empleado = empleado.getId();
    this.empleado = empleado;
  }

  public final String getFecha() {
    return fecha;
  }

  public final String getEstado() {
    return estado;
  }
  
  public final String getComentario() {
    return comentario;
  }
  
  public final float getMontoAbonado() {
    return monto_abonado;
  }

  public final void setMontoAbonado(float monto_abonado) {
    this.monto_abonado = monto_abonado;
  }
  
  public final ArrayList<Anticipo> listarAnticipos() {
    ArrayList<Anticipo> lista = new ArrayList<>();
    ArrayList<String[]> filas;
    // The direct query lists its columns in the order the index constants expect; findAll rows are
    // read with the same indices.
    if (CatalogoClient.isCajaAdicionalActiva()) {
      filas = findAll();
    } else {
      conexion = DatabaseConnectionManager.getInstance();
      filas = conexion.queryRows("SELECT id, id_caja, id_empleado, id_cliente, fecha, monto_abonado, comentario, estado  FROM " + TABLE_NAME);
    }
    // A non-numeric id or amount throws NumberFormatException and stops the whole listing; client
    // and employee go through the lookup lists so repeated ids share one object.
    filas.forEach(fila -> lista.add(new Anticipo(Integer.parseInt(fila[ID]), 
                                                 Integer.parseInt(fila[ID_CAJA]),
                                                 buscarCliente(Integer.parseInt(fila[ID_CLIENTE])),
                                                 buscarEmpleado(Integer.parseInt(fila[ID_EMPLEADO])),
                                                 fila[FECHA],
                                                 Float.parseFloat(fila[MONTO_ABONADO]),
                                                 fila[COMENTARIO],
                                                 fila[ESTADO])));
    return lista;
  }
  
  // Evitan crear varias instancias para el mismo empleado o cliente al listar
  private ArrayList<Employee> listaEmpleados = new ArrayList<>();
  /**
   * The lists are never cleared, so they keep growing across calls on the same Anticipo.
   */
  private ArrayList<Cliente> listaClientes = new ArrayList<>();
  
  /**
   * Linear search: the first row with employee 5 creates new Employee(5) and stores it, and later
   * rows with 5 get that same instance.
   */
  private Employee buscarEmpleado(int id) {
    for (int i = 0; i < listaEmpleados.size(); i++) {
      if (listaEmpleados.get(i).getId() == id) {
        return listaEmpleados.get(i);
      }
    }
    Employee empleado = new Employee(id);
    listaEmpleados.add(empleado);
    return empleado;
  }
  
  private Cliente buscarCliente(int id) {
    for (int i = 0; i < listaClientes.size(); i++) {
      if (listaClientes.get(i).getId() == id) {
        return listaClientes.get(i);
      }
    }
    Cliente cliente = new Cliente(id);
    listaClientes.add(cliente);
    return cliente;
  }
  
  
  @Override
  public final String toString() {
    // Needs cliente and empleado set, which the no-argument constructor leaves null.
    return id + ", " + cliente.getNombre() + ", " + empleado.getNombre() + ", " + fecha + ", " + monto_abonado + ", " + estado;
  }

  public final void setId(int id) {
    this.id = id;
  }

  public final void setFecha(String fecha) {
    this.fecha = fecha;
  }

  public final void setComentario(String comentario) {
    this.comentario = comentario;
  }

  public final void setEstado(String estado) {
    this.estado = estado;
  }

  public final int getIdCaja() {
    return id_caja;
  }
}
