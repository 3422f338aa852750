/*
 * Maps one row of the venta_online table to an object and back. One constructor loads a row by id,
 * another inserts a new row through the base class, and findVentas builds a filtered SELECT and
 * rebuilds objects through the full constructor. The int constants are positions in a fetched row,
 * so reads by index depend on columns arriving in that order. Client and employee objects come
 * from RecordCache and UserCache, and the setters copy their ids into idCliente and idEmpleado.
 * External order id and platform are kept out of update(): updateExternalReference writes them,
 * and existeVentaOnline and updateEstadoOnline look sales up by them.
 */
package modelo.ventaonline;

import api.AppUtils;
import app.cache.RecordCache;
import app.cache.UserCache;
import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;
import modelo.cliente.Cliente;
import modelo.cliente.Employee;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public final class VentaOnline extends EntidadBase{

    //para referenciar cada columna de la base de datos
    public static int ID = 0;
    /**
     * These indexes, with ID, follow the column order of the SELECT in findVentas, from v.id at 0
     * to v.plataforma at 20; reading a row by any other column order puts values in the wrong
     * fields.
     */
    public static int ID_CAJA = 1;
    public static int ID_CLIENTE = 2;
    public static int ID_EMPLEADO = 3;
    public static int ID_ONLINE = 4;
    public static int FECHA = 5;
    public static int MONTO_PAGADO = 6;
    public static int TOTAL_PAGAR = 7;
    public static int COSTO_ENVIO = 8;
    public static int PENDIENTE = 9;
    public static int ESTADO = 10;
    public static int ESTADO_ONLINE = 11;
    public static int FORMA_DE_PAGO = 12;
    public static int RECIBE = 13;
    public static int TELEFONO = 14;
    public static int COMENTARIO = 15;
    public static int LATITUD = 16;
    public static int LONGITUD = 17;
    public static int DIRECCION = 18;
    public static int ID_ONLINE_EXTERNO = 19;
    public static int PLATAFORMA = 20;

    /**
     * idCliente and idEmpleado mirror cliente.getId() and empleado.getId(); setCliente and
     * setEmpleado keep them in step, and getFilaTabla and update read these copies rather than the
     * objects.
     */
    protected int id, id_caja, idCliente, idEmpleado, idOnline;
    private String fecha, estado, estadoOnline, recibe, telefono, comentario, forma_pago, latitud, longitud, direccion;
    private float montoPagado, totalPagar, pendiente, costoEnvio;
    /**
     * External id and platform start as empty text rather than null, and their setters map null to
     * empty, so callers can compare them without null checks.
     */
    private String idOnlineExterno = "";
    private String plataforma = "";
    /**
     * Starts as an empty list; setDetalles replaces null with a new empty list, so getDetalles
     * does not hand out null.
     */
    private ArrayList<DetalleVentaOnline> detalles = new ArrayList<>();
    private Cliente cliente;
    private Employee empleado;
    
    private static String TABLE_NAME ="venta_online"; 
    /**
     * Column names for the insert, in the same order as the values array in the inserting
     * constructor and as getFilaTabla; id, id_online_externo and plataforma are not among them.
     */
    private static String[] INSERT_INTO = {"id_caja","id_cliente","id_empleado",
        "id_online","fecha","monto_pagado",
    "total_pagar","costo_envio","pendiente","estado","estado_online","forma_pago",
    "recibe","telefono","comentario",
            "latitud", "longitud", "direccion"};
    
    
    /**
     * Loads an existing sale by primary key, reading only the first row findByColumn returns, so a
     * row with that id must exist. Client and employee are resolved through the caches by id, and
     * numeric cells are parsed, so a non-numeric cell throws NumberFormatException.
     */
    public VentaOnline(int id) {
        super(TABLE_NAME);
        this.id = id;
        // Called before the row is fetched, as the other methods that touch id_online_externo and
        // plataforma also do.
        VentaOnlineSchema.ensureSchema();
        String[] venta = super.findByColumn("id","" + this.id).get(0);
        id_caja = Integer.parseInt(venta[ID_CAJA]);
        setCliente(RecordCache.getById(Integer.parseInt(venta[ID_CLIENTE])));
        setEmpleado(UserCache.getById(Integer.parseInt(venta[ID_EMPLEADO])));
        idOnline = Integer.parseInt(venta[ID_ONLINE]);
        fecha = venta[FECHA];
        montoPagado = Float.parseFloat(venta[MONTO_PAGADO]);
        totalPagar = Float.parseFloat(venta[TOTAL_PAGAR]);
        pendiente = Float.parseFloat(venta[PENDIENTE]);
        costoEnvio = Float.parseFloat(venta[COSTO_ENVIO]);
        estado = venta[ESTADO];
        estadoOnline = venta[ESTADO_ONLINE];
        recibe = venta[RECIBE];
        telefono = venta[TELEFONO];
        comentario = venta[COMENTARIO];
        forma_pago = venta[FORMA_DE_PAGO];
        latitud = venta[LATITUD];
        longitud = venta[LONGITUD];
        direccion = venta[DIRECCION];
        // A row with fewer than 20 entries gets an empty external id, and one with fewer than 21
        // an empty platform, instead of an index error; a null cell also becomes empty.
        idOnlineExterno = venta.length > ID_ONLINE_EXTERNO ? nullToEmpty(venta[ID_ONLINE_EXTERNO]) : "";
        plataforma = venta.length > PLATAFORMA ? nullToEmpty(venta[PLATAFORMA]) : "";
    }
    
    /**
     * Leaves cliente, empleado and the ids unset and does not touch the database; findVentas works
     * on such an instance because it reads only its arguments.
     */
    public VentaOnline() {
        super(TABLE_NAME);
    }
    
    /**
     * Builds an object from values already loaded, with no database access; findVentas uses it for
     * each result row. cliente and empleado must be non-null because the setters read their ids at
     * once.
     */
    public VentaOnline(int id,
            int id_caja,
            Cliente cliente,
            Employee empleado,
            int idOnline, String fecha,
            float montoPagado,
            float totalPagar,
            float costoEnvio,
            float pendiente,
            String estado,
    String estadoOnline,String forma_pago,
    String recibe,String telefono,String comentario,
            String latitud, String longitud, String direccion) {
        super(TABLE_NAME);
        this.id = id;
        this.id_caja = id_caja;
        this.setCliente(cliente);
        this.setEmpleado(empleado);
        this.idOnline = idOnline;
        this.fecha= fecha;
        this.montoPagado= montoPagado;
        this.totalPagar= totalPagar;
        this.costoEnvio = costoEnvio;
        this.pendiente= pendiente;
        this.estado= estado;
        this.estadoOnline= estadoOnline;
        this.recibe = recibe;
        this.telefono = telefono;
        this.comentario = comentario;
        this.forma_pago = forma_pago;
        this.latitud=latitud;
        this.longitud =longitud;
        this.direccion = direccion;
    }
    
    /**
     * Inserts a new sale: the base constructor receives INSERT_INTO and a values array in the same
     * order, with text values pre-quoted by quote and numbers passed as they are. The paid amount
     * is always zero, both in the inserted row and in the montoPagado field, whatever amount the
     * caller passes.
     */
    public VentaOnline(int id_caja,
            Cliente cliente,
            Employee empleado,
            int idOnline, String fecha,
            float montoPagado,
            float totalPagar,
            float costoEnvio,
            float pendiente,
            String estado,
    String estadoOnline,String forma_pago,
    String recibe,String telefono,String comentario,
            String latitud, String longitud, String direccion) {
        // cliente.getId() and empleado.getId() run while this array is built, before the base
        // constructor, so a null client or employee throws before anything reaches the base class.
        super(TABLE_NAME,INSERT_INTO,new Object[]{
                    id_caja, cliente.getId(), 
            empleado.getId() , 
            idOnline, quote(fecha) , 
            0.f,
            totalPagar, 
            costoEnvio,
            pendiente,
            quote(estado) ,
            quote(estadoOnline) ,
            quote(forma_pago),
            quote(recibe), 
            quote(telefono),
            quote(comentario), 
            quote(latitud),
            quote(longitud),
            quote(direccion)
                });
        this.id_caja = id_caja;
        this.setCliente(cliente);
        this.setEmpleado(empleado);
        this.idOnline = idOnline;
        this.fecha= fecha;
        this.montoPagado= 0.f;
        this.totalPagar= totalPagar;
        this.pendiente= pendiente;
        this.costoEnvio= costoEnvio;
        this.estado= estado;
        this.estadoOnline= estadoOnline;
        this.comentario= comentario;
        this.recibe= recibe;
        this.telefono= telefono;
        this.forma_pago= forma_pago;
        this.latitud = latitud;
        this.longitud = longitud;
        this.direccion = direccion;

    }

    public int getId(){
     return this.id;   
    }
    
    public int getIdCaja(){
     return this.id_caja;   
    }
    
    public String getLatitud() {
        return latitud;
    }

    /**
     * Null becomes empty; setLongitud below follows the same rule.
     */
    public void setLatitud(String latitud) {
        this.latitud = latitud == null ? "" : latitud;
    }
    
    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud == null ? "" : longitud;
    }
    
    public int getIdOnline(){
     return this.idOnline;   
    }

    public String getIdOnlineExterno() {
        return idOnlineExterno;
    }

    public void setIdOnlineExterno(String idOnlineExterno) {
        this.idOnlineExterno = idOnlineExterno == null ? "" : idOnlineExterno;
    }

    public String getPlataforma() {
        return plataforma;
    }

    public void setPlataforma(String plataforma) {
        this.plataforma = plataforma == null ? "" : plataforma;
    }

    /**
     * Falls back to a fresh empty list when the field is null; that list is not stored, so items
     * added to it would not be kept.
     */
    public ArrayList<DetalleVentaOnline> getDetalles() {
        return detalles == null ? new ArrayList<>() : detalles;
    }

    public void setDetalles(ArrayList<DetalleVentaOnline> detalles) {
        this.detalles = detalles == null ? new ArrayList<>() : detalles;
    }

    /**
     * Writes only id_online_externo and plataforma, with bound parameters, for the row whose id
     * equals this.id. update() leaves these two columns alone, so call this after
     * setIdOnlineExterno or setPlataforma to store them.
     */
    public void updateExternalReference() {
        VentaOnlineSchema.ensureSchema();
        this.db = DatabaseConnectionManager.getInstance();
        this.db.executePrepared(
                "UPDATE " + TABLE_NAME + " SET id_online_externo = ?, plataforma = ? WHERE id = ?",
                idOnlineExterno,
                plataforma,
                id
        );
    }
    
    @Override
    public Object[] getFilaTabla(){
        // Returns the same 18 values in the same order as INSERT_INTO, using the stored client and
        // employee ids rather than the objects.
        return new Object[]{this.id_caja,this.idCliente,
            this.idEmpleado,this.idOnline,this.fecha,
            this.montoPagado,this.totalPagar,this.costoEnvio,
            this.pendiente,this.estado,this.estadoOnline,
            this.forma_pago,this.recibe,this.telefono, this.comentario,
            this.latitud, this.longitud, this.direccion};
    }

    public Cliente getCliente() {
        return cliente;
    }
    
     public Employee getEmpleado() {
        return empleado;
    } 
    
    /**
     * The id is read immediately, so a null employee throws NullPointerException and leaves both
     * fields unchanged.
     */
    public void setEmpleado(Employee empleado) {
        this.empleado = empleado;
        this.idEmpleado = empleado.getId();
    }

    public String getFecha() {
        return fecha;
    }

    public String getEstado() {
        return estado;
    }

    public String getComentario() {
        return comentario;
    }

    public float getMontoPagado() {
        return montoPagado;
    }

    public float getTotalPagar() {
        return totalPagar;
    }

    public float getPendiente() {
        return pendiente;
    }

    public String getFormaDePago() {
        return forma_pago;
    }
    
    public void setFormaDePago(String forma_pago) {
        this.forma_pago = forma_pago;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getRecibe() {
        return recibe;
    }      

    public void setMontoPagado(float monto) {
        this.montoPagado=monto;
    }
    
    public void setTotalPagar(float total) {
        this.totalPagar=total;
    }
    
    public void setId(int id){
        this.id = id;
    }
    
    /**
     * idCliente is set first from cliente.getId(), so a null client throws before either field
     * changes.
     */
    public void setCliente(Cliente cliente) {
        this.idCliente = cliente.getId();
        this.cliente = cliente;
    }
    
    /**
     * Selects the columns in the order of the index constants, adds optional filters joined with
     * AND, groups by sale id and rebuilds each row with the full constructor. Filter values are
     * written into the SQL text with single quotes doubled; only the dates come from the
     * formatter.
     */
    public ArrayList<VentaOnline> findVentas(String estado, java.util.Date fechaInicio, java.util.Date fechaFin, String barcode){
        ArrayList<VentaOnline> ventasOnline = new ArrayList<>();
        
        this.db= DatabaseConnectionManager.getInstance();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        VentaOnlineSchema.ensureSchema();
        String SQL=("SELECT "
        + "v.id,v.id_caja, v.id_cliente, v.id_empleado,v.id_online,v.fecha, v.monto_pagado, v.total_pagar,v.costo_envio, v.pendiente, v.estado, v.estado_online, v.forma_pago,v.recibe, v.telefono,v.comentario,\n"
        + "v.latitud, v.longitud, v.direccion, v.id_online_externo, v.plataforma "
        + " FROM " + TABLE_NAME + " as v\n");

        ArrayList<String> conditions = new ArrayList<>();
        String normalizedEstado = estado == null ? "TODOS" : estado.replace("'", "").trim();
        if (!normalizedEstado.isEmpty() && !normalizedEstado.equalsIgnoreCase("TODOS")) {
            conditions.add("v.estado='" + normalizedEstado.replace("'", "''") + "'");
        }

        String normalizedBarcode = barcode == null ? "" : barcode.trim();
        // A barcode adds joins to detail lines and products and matches either codigo_barras or
        // clave_alterna. A sale with several matching lines then yields several joined rows, which
        // GROUP BY v.id below folds back into one.
        if (!normalizedBarcode.isEmpty()) {
            SQL += "INNER JOIN detalle_venta_online as dv on dv.id_venta_online=v.id \n" +
                "INNER JOIN producto as p on p.id=dv.id_producto\n";
            String safeBarcode = normalizedBarcode.replace("'", "''");
            conditions.add(normalizedBarcode == null || normalizedBarcode.isEmpty() ? ""
                    : "(p.codigo_barras='" + safeBarcode + "' OR p.clave_alterna='" + safeBarcode + "')");
        }

        // An end date without a start date adds no filter. With only a start date, LIKE
        // 'yyyy-MM-dd%' keeps sales whose fecha text begins with that day. With both dates, the
        // upper bound is the end date plus one day, because fecha values with a time later on the
        // end day sort after the bare end date and would be dropped.
        if (fechaInicio != null) {
            String initialDate = formatter.format(fechaInicio);
            if (fechaFin == null) {
                conditions.add("v.fecha like '" + initialDate + "%'");
            } else {
                conditions.add("v.fecha between '" + initialDate + "' AND '" + formatter.format(AppUtils.addDays(fechaFin,1)) + "'");
            }
        }

        // WHERE is added only when at least one filter applies, and after any joins.
        if (!conditions.isEmpty()) {
            SQL += " WHERE " + String.join(" AND ", conditions) + "\n";
        }
        SQL += " GROUP BY v.id ";

        ArrayList<String[]> rows = this.db.queryRows(SQL);
        
        rows.forEach((fila) -> {
            // Indexes into fila line up because the SELECT lists columns in the order of the
            // constants; client and employee come from the caches by their ids.
            VentaOnline venta = new VentaOnline(Integer.parseInt(fila[ID]),
                    Integer.parseInt(fila[ID_CAJA]),
                    RecordCache.getById(Integer.parseInt(fila[ID_CLIENTE])),
                    UserCache.getById(Integer.parseInt(fila[ID_EMPLEADO])),
                    Integer.parseInt(fila[ID_ONLINE]),
                    fila[FECHA], Float.parseFloat(fila[MONTO_PAGADO]),
                    Float.parseFloat(fila[TOTAL_PAGAR]),
                    Float.parseFloat(fila[COSTO_ENVIO]),
                    Float.parseFloat(fila[PENDIENTE]),
                    fila[ESTADO], fila[ESTADO_ONLINE],
                    fila[FORMA_DE_PAGO],fila[RECIBE],fila[TELEFONO],
                    fila[COMENTARIO], fila[LATITUD], fila[LONGITUD], fila[DIRECCION]);
            // The setters turn a null cell into empty text, matching the rule in the single-row
            // constructor.
            venta.setIdOnlineExterno(fila.length > ID_ONLINE_EXTERNO ? fila[ID_ONLINE_EXTERNO] : "");
            venta.setPlataforma(fila.length > PLATAFORMA ? fila[PLATAFORMA] : "");
            ventasOnline.add(venta);
        });
        
        return ventasOnline;
    }

    /**
     * Returns true when a sale with this trimmed external id exists for the given platform or has
     * no platform recorded. If none does and the id parses as a positive int, it checks the
     * id_online column instead: "57" looks for id_online = 57, while "0", "-3" or "abc" return
     * false. A null or blank id returns false without any query.
     */
    public static boolean existeVentaOnline(String idOnlineExterno, String plataforma) {
        if (idOnlineExterno == null || idOnlineExterno.trim().isEmpty()) {
            return false;
        }
        VentaOnlineSchema.ensureSchema();
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String safeExternal = idOnlineExterno.trim();
        String safePlatform = plataforma == null ? "" : plataforma;
        boolean exists = !db.queryRowsWithParams(
                "SELECT id FROM venta_online WHERE id_online_externo = ? AND (plataforma = ? OR plataforma = '') LIMIT 1",
                Arrays.asList(safeExternal, safePlatform)
        ).isEmpty();
        if (exists) {
            return true;
        }
        try {
            int numericId = Integer.parseInt(safeExternal);
            if (numericId <= 0) {
                return false;
            }
            return !db.queryRowsWithParams("SELECT id FROM venta_online WHERE id_online = ? LIMIT 1", Arrays.asList("" + numericId)).isEmpty();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Stores the state trimmed and upper-cased on every row whose external id matches. A positive
     * numeric id also updates rows whose id_online equals it, so both statements can change rows.
     * A null or blank argument makes the method do nothing.
     */
    public static void updateEstadoOnline(String idOnlineExterno, String newEstado) {
        if (idOnlineExterno == null || idOnlineExterno.trim().isEmpty()
                || newEstado == null || newEstado.trim().isEmpty()) {
            return;
        }
        VentaOnlineSchema.ensureSchema();
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String safeExternal = idOnlineExterno.trim();
        String normalizedEstado = newEstado.trim().toUpperCase();
        db.executePrepared("UPDATE venta_online SET estado_online = ? WHERE id_online_externo = ?", normalizedEstado, safeExternal);
        try {
            int numericId = Integer.parseInt(safeExternal);
            if (numericId > 0) {
                db.executePrepared("UPDATE venta_online SET estado_online = ? WHERE id_online = ?", normalizedEstado, numericId);
            }
        } catch (NumberFormatException ignored) {
            // external code is not numeric
        }
    }

    /**
     * Used for the external id and platform cells when loading a sale by id.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Wraps a value in single quotes for the insert values and doubles any quote inside: O'Neil
     * becomes 'O''Neil'.
     */
    private static String quote(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
    
    /**
     * Reads names from both empleado and cliente, so it throws NullPointerException on an instance
     * from the no-argument constructor.
     */
    @Override
    public String toString(){
        return this.id + ", " + this.empleado.getNombre()+", " +this.cliente.getNombre()+ 
                ", "+ this.fecha+", "+this.estado +" , "+this.estadoOnline;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public void setPendiente(float pendiente) {
        this.pendiente = pendiente;
    }
    
    public void setEstado(String estado) {
        this.estado = estado;
    }

    public void setEstadoOnline(String estadoOnline) {
        this.estadoOnline = estadoOnline;
    }

    public String getEstadoOnline() {
        return estadoOnline;
    }
    
    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }
    public float getCostoEnvio(){
        return this.costoEnvio;
    }
    
    /**
     * Writes every column except fecha, id_online_externo and plataforma for the row whose id
     * equals this.id. The bound values must stay in the same order as the placeholders. Client and
     * employee ids come from idCliente and idEmpleado, so change them through setCliente and
     * setEmpleado before calling.
     */
    @Override
    public void update(){
        this.db = DatabaseConnectionManager.getInstance();
        this.db.executePrepared("UPDATE " + TABLE_NAME +" \n SET \n" 
                + "id_caja = ?," 
                +"id_cliente = ?," 
                +"id_empleado= ?," 
                +"id_online= ?," 
                +"monto_pagado = ?,"  
                +"total_pagar = ?,"  
                +"costo_envio = ?,"
                +"pendiente = ?," 
                +"estado = ?," 
                + "estado_online = ?,"
                +"forma_pago = ?," 
                +"recibe = ?,"
                +"telefono = ?,"
                +"comentario = ?,"
                +"latitud = ?," 
                +"longitud = ?," 
                +"direccion = ?\n" 
                + "WHERE id=?",
                id_caja, idCliente, idEmpleado, idOnline, montoPagado, totalPagar, costoEnvio, pendiente,
                estado, estadoOnline, forma_pago, recibe, telefono, comentario, latitud, longitud, direccion,
                this.id);
    }
}
