/*
 * Represents one customer row of the cliente table, together with its billing data, credit limit,
 * balance and points. Rows come from one of two sources: the catalog API when
 * Sincronizador.puedeGestionar allows it, or a direct SQL query otherwise. Either way, each row is
 * a String[] read by the index constants. Constructors either load a row by id, wrap values
 * already read, or pass a quoted value list with INSERT_INTO to EntidadBase. Edits go back through
 * Sincronizador, except points and balance, which agregarPuntosSaldo writes with its own UPDATE.
 * Credit checks add up unpaid sales, locally or through SaleClient.
 */
package modelo.cliente;

import api.AppUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import javalin.client.SaleClient;
import modelo.EntidadBase;
import modelo.catalogo.ApiCatalogo;
import modelo.catalogo.Sincronizador;

public class Cliente extends EntidadBase {
    /**
     * Each index is a position in the row arrays that consultar returns, and the order must match
     * the column order of SQL_COLUMNAS. Moving a column there without shifting these indexes makes
     * every reader pick up the wrong field.
     */
    public static int ID = 0;
    public static int ID_ZONA = 1;
    public static int NOMBRE = 2;
    public static int TELEFONO = 3;
    public static int EMAIL = 4;
    public static int SALDO = 5;
    public static int IS_ONLINE = 6;
    public static int ID_ONLINE = 7;
    public static int DIRECCION = 8;
    public static int COMENTARIO = 9;
    public static int VISIBLE = 10;
    public static int PUNTOS = 11;
    public static int HABILITAR_PUNTOS = 12;
    public static int LIMITE_CREDITO = 13;
    public static int LIMITE_CREDITO_ILIMITADO = 14;

    /**
     * Billing indexes 15 to 20 line up with the COALESCE columns at the end of SQL_COLUMNAS.
     */
    public static int RFC = 15;
    public static int RAZON_SOCIAL = 16;
    public static int REGIMEN_FISCAL = 17;
    public static int CODIGO_POSTAL_FISCAL = 18;
    public static int USO_CFDI = 19;
    public static int EMAIL_FACTURACION = 20;

    /**
     * On the SQL path, COALESCE turns nulls in the credit and billing columns into defaults. For
     * example, a row whose limite_credito and limite_credito_ilimitado are null reads back as 0
     * and 1, which the readers below treat as an unlimited limit.
     */
    private static final String SQL_COLUMNAS =
            "id, id_zona, nombre, telefono, email, saldo, is_online, id_online, direccion, comentario, visible, puntos, habilitar_puntos, "
                    + "COALESCE(limite_credito,0) AS limite_credito, "
                    + "COALESCE(limite_credito_ilimitado,1) AS limite_credito_ilimitado, "
                    + "COALESCE(rfc,'XAXX010101000') AS rfc, "
                    + "COALESCE(razon_social,'') AS razon_social, "
                    + "COALESCE(regimen_fiscal,'616') AS regimen_fiscal, "
                    + "COALESCE(codigo_postal_fiscal,'') AS codigo_postal_fiscal, "
                    + "COALESCE(uso_cfdi,'S01') AS uso_cfdi, "
                    + "COALESCE(email_facturacion,'') AS email_facturacion";

    private int id;
    private String nombre;
    private String telefono;
    private String email;
    private float saldo;
    private float limiteCredito;
    private boolean limiteCreditoIlimitado;
    /**
     * With catalog management on, the filter is split at its first "=" into a column and a value,
     * so "id = 5" becomes column "id" and value "5". Only a single equality is understood on that
     * path. A null or empty filter asks for all rows. On the SQL path the filter is appended
     * verbatim after WHERE, so it must already be valid SQL.
     */
    private ArrayList<String[]> consultar(String sqlWhere) {
        if (Sincronizador.puedeGestionar(TABLE_NAME)) {
            if (sqlWhere != null && !sqlWhere.isEmpty()) {
                String[] comp = sqlWhere.split("=", 2);
                return ApiCatalogo.INSTANCE.buscarFilas(TABLE_NAME, comp[0].trim(), comp[1].trim());
            }
            return ApiCatalogo.INSTANCE.buscarFilas(TABLE_NAME, (String) null, (String) null);
        }
        conexion = DatabaseConnectionManager.getInstance();
        String sql = "SELECT " + SQL_COLUMNAS + " FROM " + TABLE_NAME;
        if (sqlWhere != null && !sqlWhere.isEmpty()) {
            sql += " WHERE " + sqlWhere;
        }
        return conexion.queryRows(sql);
    }
    /**
     * The same name serves as the SQL table and as the key given to ApiCatalogo and Sincronizador.
     */
    private static String TABLE_NAME = "cliente";
    /**
     * Column names for the new-record constructor, in the exact order of its Object[] values. id,
     * visible, is_online and id_online are not among them.
     */
    private static String[] INSERT_INTO = {"id_zona", "nombre", "telefono","email", "saldo", "direccion", "comentario", "puntos","habilitar_puntos", "limite_credito", "limite_credito_ilimitado", "rfc","razon_social", "regimen_fiscal", "codigo_postal_fiscal","uso_cfdi", "email_facturacion"};
    private String direccion;
    private String comentario;
    private String fecha_creado;
    private String fecha_actualizado;
    private int idZona;
    private int idOnline;
    private boolean isOnline;
    private float puntos;
    private boolean habilitarPuntos;
    // Datos fiscales
    private String rfc = "XAXX010101000";
    private String razonSocial = "";
    private String regimenFiscal = "616";
    private String codigoPostalFiscal = "";
    private String usoCfdi = "S01";
    private String emailFacturacion = "";

    /**
     * Loads the customer with this id through consultar. The id is kept even when no row comes
     * back, and the other fields then get blank defaults. The length checks let shorter rows fall
     * back to the same defaults that SQL_COLUMNAS applies.
     */
    public Cliente(int anId) {
        super(TABLE_NAME);
        id = anId;
        String where = "id = " + id;
        ArrayList<String[]> lst = consultar(where);
        // No match: the billing fields keep their declaration defaults, and the credit limit is
        // unlimited.
        if (lst.isEmpty()) {
            idZona = 1;
            nombre = "";
            telefono = "";
            email = "";
            saldo = 0.00f;
            limiteCredito = 0.00f;
            direccion = "";
            comentario = "";
            puntos = 0.00f;
            habilitarPuntos = false;
            limiteCreditoIlimitado = true;
        } else {
            String[] valores = lst.get(0);
            idZona = AppUtils.toInt(valores[ID_ZONA]);
            nombre = valores[NOMBRE];
            telefono = valores[TELEFONO];
            email = valores[EMAIL];
            // saldo goes through Float.parseFloat, while points and the credit limit go through
            // AppUtils.toFloat.
            saldo = Float.parseFloat(valores[SALDO]);
            direccion = valores[DIRECCION];
            comentario = valores[COMENTARIO];
            puntos = AppUtils.toFloat(valores[PUNTOS]);
            // Flags accept "1" or "true" in any case. For example, "TRUE" gives true, while "0" or
            // a missing column gives false.
            String habStr = valores.length > HABILITAR_PUNTOS ? valores[HABILITAR_PUNTOS] : "0";
            habilitarPuntos = "1".equals(habStr) || "true".equalsIgnoreCase(habStr);
            limiteCredito = valores.length > LIMITE_CREDITO ? AppUtils.toFloat(valores[LIMITE_CREDITO]) : 0.00f;
            String ilimStr = valores.length > LIMITE_CREDITO_ILIMITADO ? valores[LIMITE_CREDITO_ILIMITADO] : "1";
            limiteCreditoIlimitado = "1".equals(ilimStr) || "true".equalsIgnoreCase(ilimStr);
            // The RFC also falls back to its default on an empty string, whereas the plain text
            // fields below only replace null.
            rfc = valores.length > RFC && valores[RFC] != null && !valores[RFC].isEmpty() ? valores[RFC] : "XAXX010101000";
            razonSocial = valores.length > RAZON_SOCIAL && valores[RAZON_SOCIAL] != null ? valores[RAZON_SOCIAL] : "";
            regimenFiscal = valores.length > REGIMEN_FISCAL && valores[REGIMEN_FISCAL] != null ? valores[REGIMEN_FISCAL] : "616";
            codigoPostalFiscal = valores.length > CODIGO_POSTAL_FISCAL && valores[CODIGO_POSTAL_FISCAL] != null ? valores[CODIGO_POSTAL_FISCAL] : "";
            usoCfdi = valores.length > USO_CFDI && valores[USO_CFDI] != null ? valores[USO_CFDI] : "S01";
            emailFacturacion = valores.length > EMAIL_FACTURACION && valores[EMAIL_FACTURACION] != null ? valores[EMAIL_FACTURACION] : "";
        }
    }

    /**
     * Placeholder customer with id 0. Because getCreditoPendiente returns 0 for ids of 0 or less,
     * credit checks on it never query anything.
     */
    public Cliente() {
        super(TABLE_NAME);
        this.id = 0;
        this.idZona = 1;
        this.nombre = "XXXXXXXXXXXXXXXXXXXX";
        this.telefono = "";
        this.email = "";
        this.saldo = 0.00f;
        this.direccion = "";
        this.comentario = "";
        this.puntos = 0.00f;
        this.habilitarPuntos = false;
        this.limiteCredito = 0.00f;
        this.limiteCreditoIlimitado = true;
    }

    /**
     * Same as the full in-memory constructor with a zero limit marked unlimited.
     */
    public Cliente(int anId, int anIdZona, String aNombre, String aTelefono, String aEmail, float saldo, String adireccion, String acomentario, float puntos, boolean habilitarPuntos) {
        this(anId, anIdZona, aNombre, aTelefono, aEmail, saldo, adireccion, acomentario, puntos, habilitarPuntos, 0.00f, true);
    }
    /**
     * Builds the object from values already at hand, without querying or passing values to
     * EntidadBase. The billing fields keep their declaration defaults.
     */
    public Cliente(int anId, int anIdZona, String aNombre, String aTelefono, String aEmail, float saldo, String adireccion, String acomentario, float puntos, boolean habilitarPuntos, float limiteCredito, boolean limiteCreditoIlimitado) {
        super(TABLE_NAME);
        this.id = anId;
        this.idZona = anIdZona;
        this.nombre = aNombre;
        this.telefono = aTelefono;
        this.email = aEmail;
        this.saldo = saldo;
        this.limiteCredito = limiteCredito;
        this.limiteCreditoIlimitado = limiteCreditoIlimitado;
        this.direccion = adireccion;
        this.comentario = acomentario;
        this.puntos = puntos;
        this.habilitarPuntos = habilitarPuntos;
    }
    /**
     * Has no id, so through the chain below it reaches the constructor that hands INSERT_INTO and
     * quoted values to EntidadBase.
     */
    public Cliente(int anIdZona, String aNombre, String aTelefono, String aEmail, float saldo, String adireccion, String acomentario, float puntos, boolean habilitarPuntos) {
        this(anIdZona, aNombre, aTelefono, aEmail, saldo, adireccion, acomentario, puntos, habilitarPuntos, 0.00f, true);
    }
    /**
     * Supplies the same billing defaults the loader uses, then goes on to the new-record
     * constructor.
     */
    public Cliente(int anIdZona, String aNombre, String aTelefono, String aEmail, float saldo, String adireccion, String acomentario, float puntos, boolean habilitarPuntos, float limiteCredito, boolean limiteCreditoIlimitado) {
        this(anIdZona, aNombre, aTelefono, aEmail, saldo, adireccion, acomentario, puntos, habilitarPuntos, limiteCredito, limiteCreditoIlimitado,
             "XAXX010101000", "", "616", "", "S01", "");
    }
    /**
     * Used by the list methods. It applies the same null and empty fallbacks as the by-id loader,
     * so a row's null billing columns end up as defaults.
     */
    public Cliente(int anId, int anIdZona, String aNombre, String aTelefono, String aEmail, float saldo, String adireccion, String acomentario, float puntos, boolean habilitarPuntos, float limiteCredito, boolean limiteCreditoIlimitado,
                   String rfc, String razonSocial, String regimenFiscal, String codigoPostalFiscal, String usoCfdi, String emailFacturacion) {
        this(anId, anIdZona, aNombre, aTelefono, aEmail, saldo, adireccion, acomentario, puntos, habilitarPuntos, limiteCredito, limiteCreditoIlimitado);
        this.rfc = rfc != null && !rfc.isEmpty() ? rfc : "XAXX010101000";
        this.razonSocial = razonSocial != null ? razonSocial : "";
        this.regimenFiscal = regimenFiscal != null && !regimenFiscal.isEmpty() ? regimenFiscal : "616";
        this.codigoPostalFiscal = codigoPostalFiscal != null ? codigoPostalFiscal : "";
        this.usoCfdi = usoCfdi != null && !usoCfdi.isEmpty() ? usoCfdi : "S01";
        this.emailFacturacion = emailFacturacion != null ? emailFacturacion : "";
    }
    /**
     * Turns each text value into a SQL literal: it wraps the text in single quotes and doubles any
     * quote inside, so O'Brien becomes 'O''Brien'. Numbers and booleans go through unquoted. Name,
     * address and comment must not be null, since replace is called on them directly. Phone and
     * email go through String.valueOf, so a null becomes the text null. The id field is not set
     * here and stays 0.
     */
    public Cliente(int anIdZona, String aNombre, String aTelefono, String aEmail, float saldo, String adireccion, String acomentario, float puntos, boolean habilitarPuntos, float limiteCredito, boolean limiteCreditoIlimitado,
                   String rfc, String razonSocial, String regimenFiscal, String codigoPostalFiscal, String usoCfdi, String emailFacturacion) {
        super(TABLE_NAME, INSERT_INTO, new Object[]{
                anIdZona,
                "'" + aNombre.replace("'", "''") + "'",
                "'" + String.valueOf(aTelefono).replace("'", "''") + "'",
                "'" + String.valueOf(aEmail).replace("'", "''") + "'",
                saldo,
                "'" + adireccion.replace("'", "''") + "'",
                "'" + acomentario.replace("'", "''") + "'",
                puntos,
                habilitarPuntos,
                limiteCredito,
                limiteCreditoIlimitado,
                "'" + (rfc != null && !rfc.isEmpty() ? rfc.trim().toUpperCase().replace("'", "''") : "XAXX010101000") + "'",
                "'" + (razonSocial != null ? razonSocial.replace("'", "''") : "") + "'",
                "'" + (regimenFiscal != null && !regimenFiscal.isEmpty() ? regimenFiscal.replace("'", "''") : "616") + "'",
                "'" + (codigoPostalFiscal != null ? codigoPostalFiscal.trim().replace("'", "''") : "") + "'",
                "'" + (usoCfdi != null && !usoCfdi.isEmpty() ? usoCfdi.replace("'", "''") : "S01") + "'",
                "'" + (emailFacturacion != null ? emailFacturacion.trim().replace("'", "''") : "") + "'"
        });
        // Keeps the unquoted values on the object, so the getters return the text without SQL
        // quoting.
        this.idZona = anIdZona;
        this.nombre = aNombre;
        this.telefono = aTelefono;
        this.email = aEmail;
        this.saldo = saldo;
        this.limiteCredito = limiteCredito;
        this.limiteCreditoIlimitado = limiteCreditoIlimitado;
        this.direccion = adireccion;
        this.comentario = acomentario;
        this.puntos = puntos;
        this.habilitarPuntos = habilitarPuntos;
        // The RFC is trimmed and upper-cased exactly as in the literal above, so the object
        // matches what was handed to EntidadBase.
        this.rfc = rfc != null && !rfc.isEmpty() ? rfc.trim().toUpperCase() : "XAXX010101000";
        this.razonSocial = razonSocial != null ? razonSocial : "";
        this.regimenFiscal = regimenFiscal != null && !regimenFiscal.isEmpty() ? regimenFiscal : "616";
        this.codigoPostalFiscal = codigoPostalFiscal != null ? codigoPostalFiscal : "";
        this.usoCfdi = usoCfdi != null && !usoCfdi.isEmpty() ? usoCfdi : "S01";
        this.emailFacturacion = emailFacturacion != null ? emailFacturacion : "";
    }

    public final int getId() {
        return this.id;
    }

    public final void setId(int anId) {
        this.id = anId;
    }

    public final String getNombre() {
        return this.nombre;
    }

    public final void setNombre(String anombre) {
        this.nombre = anombre;
    }

    public final void setTelefono(String atelefono) {
        this.telefono = atelefono;
    }

    public final void setEmail(String anEmail) {
        this.email = anEmail;
    }

    public final String getTelefono() {
        return this.telefono;
    }

    public final String getEmail() {
        return this.email;
    }

    public final float getSaldo() {
        return this.saldo;
    }

    public final void setSaldo(float asaldo) {
        this.saldo = asaldo;
    }

    public final float getLimiteCredito() {
        return this.limiteCredito;
    }

    public final boolean getLimiteCreditoIlimitado() {
        return this.limiteCreditoIlimitado;
    }

    /**
     * The eleven values follow the first eleven INSERT_INTO columns in order. They leave out id
     * and the billing fields.
     */
    @Override
    public final Object[] getFilaTabla() {
        return new Object[]{
                this.idZona,
                this.nombre,
                this.telefono,
                this.email,
                this.saldo,
                this.direccion,
                this.comentario,
                this.puntos,
                this.habilitarPuntos,
                this.limiteCredito,
                this.limiteCreditoIlimitado
        };
    }

    /**
     * With soloVisibles false the filter is null, so hidden customers are included. Each row
     * becomes a Cliente through the 18-argument constructor, without any further query. The id and
     * zone go through Integer.parseInt, so a non-numeric value there throws. The billing indexes
     * are read without a length check, so each row needs all 21 columns.
     */
    public final ArrayList<Cliente> listVisibles(boolean soloVisibles) {
        ArrayList<Cliente> lst = new ArrayList<>();
        String where = soloVisibles ? "visible = 1" : null;
        ArrayList<String[]> rows = consultar(where);
        rows.forEach(valores -> {
            String habStr = valores.length > HABILITAR_PUNTOS ? valores[HABILITAR_PUNTOS] : "0";
            float limitC = valores.length > LIMITE_CREDITO ? AppUtils.toFloat(valores[LIMITE_CREDITO]) : 0.00f;
            // A missing limit-mode column counts as unlimited, the same default used elsewhere.
            boolean ilimitado = valores.length > LIMITE_CREDITO_ILIMITADO ? ("1".equals(valores[LIMITE_CREDITO_ILIMITADO]) || "true".equalsIgnoreCase(valores[LIMITE_CREDITO_ILIMITADO])) : true;
            lst.add(new Cliente(Integer.parseInt(valores[ID]),
                    Integer.parseInt(valores[ID_ZONA]),
                    valores[NOMBRE],
                    valores[TELEFONO],
                    valores[EMAIL] != null ? valores[EMAIL] : "",
                    AppUtils.toFloat(valores[SALDO]),
                    valores[DIRECCION] != null ? valores[DIRECCION] : "",
                    valores[COMENTARIO] != null ? valores[COMENTARIO] : "",
                    AppUtils.toFloat(valores[PUNTOS]),
                    "1".equals(habStr) || "true".equalsIgnoreCase(habStr),
                    limitC,
                    ilimitado,
                    valores[RFC],
                    valores[RAZON_SOCIAL],
                    valores[REGIMEN_FISCAL],
                    valores[CODIGO_POSTAL_FISCAL],
                    valores[USO_CFDI],
                    valores[EMAIL_FACTURACION]));
        });
        return lst;
    }

    /**
     * Same row mapping as listVisibles, filtered on visible = 0. On the catalog path this becomes
     * column visible with value 0.
     */
    public final ArrayList<Cliente> listNoVisibles() {
        ArrayList<Cliente> lst = new ArrayList<>();
        ArrayList<String[]> rows = consultar("visible = 0");
        rows.forEach(valores -> {
            String habStr = valores.length > HABILITAR_PUNTOS ? valores[HABILITAR_PUNTOS] : "0";
            float lim = valores.length > LIMITE_CREDITO ? AppUtils.toFloat(valores[LIMITE_CREDITO]) : 0.00f;
            boolean ilimitado = valores.length > LIMITE_CREDITO_ILIMITADO ? ("1".equals(valores[LIMITE_CREDITO_ILIMITADO]) || "true".equalsIgnoreCase(valores[LIMITE_CREDITO_ILIMITADO])) : true;
            lst.add(new Cliente(Integer.parseInt(valores[ID])
                    , Integer.parseInt(valores[ID_ZONA])
                    , valores[NOMBRE]
                    , valores[TELEFONO]
                    , valores[EMAIL] != null ? valores[EMAIL] : ""
                    , AppUtils.toFloat(valores[SALDO])
                    , valores[DIRECCION] != null ? valores[DIRECCION] : ""
                    , valores[COMENTARIO] != null ? valores[COMENTARIO] : ""
                    , AppUtils.toFloat(valores[PUNTOS])
                    , "1".equals(habStr) || "true".equalsIgnoreCase(habStr)
                    , lim
                    , ilimitado
                    , valores[RFC]
                    , valores[RAZON_SOCIAL]
                    , valores[REGIMEN_FISCAL]
                    , valores[CODIGO_POSTAL_FISCAL]
                    , valores[USO_CFDI]
                    , valores[EMAIL_FACTURACION]));
        });
        return lst;
    }

    /**
     * Compares upper-cased names, so case is ignored. "ana" vs "Carlos" compares "ANA" with
     * "CARLOS" and sorts first. A null nombre throws.
     */
    public static Comparator<Cliente> nombreComparator = (cliente1, cliente2) -> {
        String nombre1 = cliente1.nombre.toUpperCase();
        String nombre2 = cliente2.nombre.toUpperCase();
        return nombre1.compareTo(nombre2);
    };

    @Override
    public String toString() {
        return this.nombre;
    }

    /**
     * Saves the whole record through Sincronizador under the current id.
     */
    @Override
    public void update() {
        Sincronizador.guardarRegistro(this, this.id);
    }
    /**
     * Sends every field except saldo and puntos, so the local copies never overwrite balances held
     * elsewhere. It then copies saldo and puntos from the returned record. Each value passes
     * through String.valueOf before parsing.
     */
    public final void reload() {
        Map<String, Object> campos = Sincronizador.registroMap(this);
        campos.remove("saldo");
        campos.remove("puntos");
        Map<String, Object> registro = Sincronizador.enviarRegistro(TABLE_NAME, this.id, campos);
        this.saldo = AppUtils.toFloat(String.valueOf(registro.get("saldo")));
        this.puntos = AppUtils.toFloat(String.valueOf(registro.get("puntos")));
    }

    /**
     * Only calls Sincronizador; no field of this object records visibility.
     */
    public final void setVisible(boolean anBoolean) {
        Sincronizador.setActivo(TABLE_NAME, this.id, anBoolean);
    }

    public final void setPuntos(float puntos) {
        this.puntos = puntos;
    }

    /**
     * Adds the deltas and clamps each result at zero. For example, 10 points plus -15 gives 0, not
     * -5. Both values are then written with a direct UPDATE rather than through Sincronizador.
     */
    public final void agregarPuntosSaldo(float aPuntos, float aSaldo) {
        this.puntos = Math.max(0.00f, this.puntos + aPuntos);
        this.saldo = Math.max(0.00f, this.saldo + aSaldo);
        conexion = DatabaseConnectionManager.getInstance();
        // The floats are joined with Float.toString, so a balance of 12.5 goes into the SQL as
        // 12.5.
        String sqlStmt = "UPDATE " + TABLE_NAME + " SET puntos = " + this.puntos + ", saldo = " + this.saldo + " WHERE id=" + this.id;
        conexion.executeStatement(sqlStmt);
    }

    /**
     * Sums the unpaid amount of this customer's sales. An id of 0 or less returns 0 without asking
     * anyone. When the additional cash register is active, the figure comes from SaleClient
     * instead of the local database. The local query is parameterized and counts only sales with
     * pendiente above 0 that are not CANCELADO.
     */
    public final float getCreditoPendiente() {
        if (this.id <= 0) {
            return 0.00f;
        }
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return SaleClient.INSTANCE.getCreditPending(this.id);
        }
        ArrayList<String> params = new ArrayList<>();
        params.add(String.valueOf(this.id));
        String sql = "SELECT COALESCE(SUM(pendiente), 0) AS credito_pendiente \n" +
                     "FROM venta \n" +
                     "WHERE id_cliente = ? \n" +
                     "AND pendiente > 0 \n" +
                     "AND estado <> 'CANCELADO'";
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        ArrayList<String[]> lst = db.queryRowsWithParams(sql, params);
        // An empty result, an empty row or a null sum all count as no pending credit.
        if (lst.isEmpty() || lst.get(0).length == 0 || lst.get(0)[0] == null) {
            return 0.00f;
        }
        return AppUtils.toFloat(lst.get(0)[0]);
    }

    /**
     * Returns true when this sale would push the customer past the credit limit. The checks run in
     * order, and the pending-credit lookup happens only after the cheap checks, so unlimited
     * customers never trigger it. A limited customer whose limit is 0 or less is always over.
     * Example with a limit of 1000 and 800 pending: 250 gives 1050, which is over, so true. 200
     * gives exactly 1000, which is not over, so false.
     */
    public final boolean isCreditoExcedido(float montoTotal) {
        float creditoPendiente;
        // A zero or negative amount never counts as over the limit, whatever the credit state.
        if (montoTotal <= 0) {
            return false;
        }
        if (this.limiteCreditoIlimitado) {
            return false;
        }
        creditoPendiente = getCreditoPendiente();
        // A NaN pending amount is treated as over the limit rather than as zero.
        if (Float.isNaN(creditoPendiente)) {
            return true;
        }
        if (this.limiteCredito <= 0) {
            return true;
        }
        if ((creditoPendiente + montoTotal) > this.limiteCredito) {
            return true;
        }
        return false;
    }

    public final int getIdZona() {
        return idZona;
    }

    public final String getDireccion() {
        return direccion;
    }

    public final void setDireccion(String adireccion) {
        this.direccion = adireccion;
    }

    public final String getComentario() {
        return comentario;
    }

    public final float getPuntos() {
        return puntos;
    }

    public final boolean isHabilitarPuntos() {
        return habilitarPuntos;
    }

    // Getters y setters fiscales
    public final String getRfc() {
        // Normalizes on every read, so an RFC stored through a constructor that only checks for
        // null still comes back trimmed and upper-cased.
        return rfc != null && !rfc.isEmpty() ? rfc.toUpperCase().trim() : "XAXX010101000";
    }

    /**
     * Throws on null because toUpperCase is called right away.
     */
    public final void setRfc(String rfc) {
        this.rfc = rfc.toUpperCase().trim();
    }

    public final String getRazonSocial() {
        // An empty business name falls back to nombre, which is returned as stored and not
        // upper-cased.
        return razonSocial != null && !razonSocial.isEmpty() ? razonSocial.toUpperCase().trim() : nombre;
    }

    public final String getRegimenFiscal() {
        return regimenFiscal != null && !regimenFiscal.isEmpty() ? regimenFiscal : "616";
    }

    /**
     * Stores the value as given; getRegimenFiscal puts in the default when it is null or empty.
     */
    public final void setRegimenFiscal(String regimenFiscal) {
        this.regimenFiscal = regimenFiscal;
    }

    public final String getCodigoPostalFiscal() {
        // Trims on read, so a value set by a constructor that skipped trimming still comes back
        // trimmed.
        return codigoPostalFiscal != null ? codigoPostalFiscal.trim() : "";
    }

    public final void setCodigoPostalFiscal(String codigoPostalFiscal) {
        this.codigoPostalFiscal = codigoPostalFiscal != null ? codigoPostalFiscal.trim() : "";
    }

    public final String getUsoCfdi() {
        return usoCfdi != null && !usoCfdi.isEmpty() ? usoCfdi : "S01";
    }

    public final String getEmailFacturacion() {
        // An empty billing email falls back to the contact email, which is returned without
        // trimming.
        return emailFacturacion != null && !emailFacturacion.isEmpty() ? emailFacturacion.trim() : email;
    }

    // ---- Other names the callers use ----
    public final boolean isCreditoIlimitado() { return getLimiteCreditoIlimitado(); }
    /**
     * Alias of isCreditoExcedido with the same checks and order.
     */
    public final boolean excedeLimiteCredito(float monto) { return isCreditoExcedido(monto); }
    /**
     * Changes only the id field and reloads nothing, so the other fields still belong to the
     * earlier customer until a new load.
     */
    public final void setIdCliente(int id) { setId(id); }
}
