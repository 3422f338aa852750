/*
 * Describes an invoice issuer stored in facturacion_emisor, with its tax data, series, folio
 * counter and the settings used to reach the issuing service. Every static lookup and every write
 * first checks CatalogoClient.isCajaAdicionalActiva(). When it returns true, the work goes through
 * CatalogoClient and the inherited findAll. Otherwise the class runs SQL directly through
 * DatabaseConnectionManager. findDefault builds on findAllActivos, and nextFolio advances the
 * per-issuer folio counter that new invoices take their number from.
 */
package modelo.impuesto;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import modelo.EntidadBase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IssuerConfig extends EntidadBase implements Cloneable {
    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "facturacion_emisor";

    // Índices de columnas
    public static final int ID = 0;
    public static final int NOMBRE_COMERCIAL = 1;
    public static final int RFC = 2;
    public static final int RAZON_SOCIAL = 3;
    public static final int REGIMEN_FISCAL = 4;
    public static final int CODIGO_POSTAL_FISCAL = 5;
    public static final int SERIE_DEFAULT = 6;
    public static final int ULTIMO_FOLIO = 7;
    public static final int PAC_PROVEEDOR = 8;
    public static final int PAC_TOKEN = 9;
    public static final int PAC_AMBIENTE = 10;
    public static final int IS_PREDETERMINADO = 11;
    public static final int ACTIVO = 12;

    private int id;
    private String nombreComercial = "";
    private String rfc = "";
    private String razonSocial = "";
    private String regimenFiscal = "601";
    private String codigoPostalFiscal = "";
    private String serieDefault = "A";
    private int ultimoFolio = 0;
    private String pacProveedor = "SWSAPIEN";
    private String pacToken = "";
    private String pacAmbiente = "SANDBOX";
    private boolean isPredeterminado = false;
    private boolean activo = true;

    public IssuerConfig() {
        super(TABLE_NAME);
    }

    /**
     * row[ID] is read without a length check, so the array needs at least one cell. Later cells
     * are guarded and fall back to defaults. A row without the activo column gives false rather
     * than the field default true, because the && stops at the length test.
     */
    public IssuerConfig(String[] row) {
        super(TABLE_NAME);
        this.id = AppUtils.toInt(row[ID]);
        this.nombreComercial = row.length > NOMBRE_COMERCIAL ? row[NOMBRE_COMERCIAL] : "";
        this.rfc = row.length > RFC ? row[RFC] : "";
        this.razonSocial = row.length > RAZON_SOCIAL ? row[RAZON_SOCIAL] : "";
        this.regimenFiscal = row.length > REGIMEN_FISCAL ? row[REGIMEN_FISCAL] : "601";
        this.codigoPostalFiscal = row.length > CODIGO_POSTAL_FISCAL ? row[CODIGO_POSTAL_FISCAL] : "";
        this.serieDefault = row.length > SERIE_DEFAULT ? row[SERIE_DEFAULT] : "A";
        this.ultimoFolio = row.length > ULTIMO_FOLIO ? AppUtils.toInt(row[ULTIMO_FOLIO]) : 0;
        this.pacProveedor = row.length > PAC_PROVEEDOR ? row[PAC_PROVEEDOR] : "SWSAPIEN";
        this.pacToken = row.length > PAC_TOKEN ? row[PAC_TOKEN] : "";
        this.pacAmbiente = row.length > PAC_AMBIENTE ? row[PAC_AMBIENTE] : "SANDBOX";
        this.isPredeterminado = row.length > IS_PREDETERMINADO && (row[IS_PREDETERMINADO].equals("1") || row[IS_PREDETERMINADO].equalsIgnoreCase("true"));
        this.activo = row.length > ACTIVO && (row[ACTIVO].equals("1") || row[ACTIVO].equalsIgnoreCase("true"));
    }

    public int getId() { return id; }
    public final String getNombreComercial() { return nombreComercial; }
    public final void setNombreComercial(String nombreComercial) { this.nombreComercial = nombreComercial; }
    public final String getRfc() { return rfc; }
    /**
     * Stored uppercased and trimmed; for example " abc " becomes "ABC", and null becomes "".
     */
    public final void setRfc(String rfc) { this.rfc = rfc != null ? rfc.toUpperCase().trim() : ""; }
    public final String getRazonSocial() { return razonSocial; }
    public final void setRazonSocial(String razonSocial) { this.razonSocial = razonSocial != null ? razonSocial.toUpperCase().trim() : ""; }
    public final String getRegimenFiscal() { return regimenFiscal; }
    public final void setRegimenFiscal(String regimenFiscal) { this.regimenFiscal = regimenFiscal; }
    public final String getCodigoPostalFiscal() { return codigoPostalFiscal; }
    public final void setCodigoPostalFiscal(String codigoPostalFiscal) { this.codigoPostalFiscal = codigoPostalFiscal; }
    public final String getSerieDefault() { return serieDefault; }
    public final void setSerieDefault(String serieDefault) { this.serieDefault = serieDefault; }
    public final int getUltimoFolio() { return ultimoFolio; }
    public final void setUltimoFolio(int ultimoFolio) { this.ultimoFolio = ultimoFolio; }
    public final String getPacToken() { return pacToken; }
    /**
     * Surrounding whitespace is trimmed; null becomes "".
     */
    public final void setPacToken(String pacToken) { this.pacToken = pacToken != null ? pacToken.trim() : ""; }
    public final String getPacAmbiente() { return pacAmbiente; }
    public final void setPacAmbiente(String pacAmbiente) { this.pacAmbiente = pacAmbiente; }
    public final boolean isPredeterminado() { return isPredeterminado; }
    public final void setPredeterminado(boolean isPredeterminado) { this.isPredeterminado = isPredeterminado; }
    public boolean isActivo() { return activo; }

    @Override
    public String toString() {
        // Representación legible del emisor
        return nombreComercial.isEmpty() ? razonSocial + " (" + rfc + ")" : nombreComercial + " (" + rfc + ")";
    }

    /**
     * Encuentra todas las configuraciones de emisores activas para facturar
     */
    public static List<IssuerConfig> findAllActivos() {
        // Mirrors the SQL branch in memory: only active rows are kept. Default issuers come first,
        // because reversed puts true ahead of false, and then ids ascend. Stream.toList returns an
        // unmodifiable list, whereas the SQL branch returns a mutable ArrayList.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return new IssuerConfig().findAll().stream()
                    .map(IssuerConfig::new)
                    .filter(IssuerConfig::isActivo)
                    .sorted(Comparator.comparing(IssuerConfig::isPredeterminado).reversed()
                            .thenComparingInt(IssuerConfig::getId))
                    .toList();
        }

        List<IssuerConfig> lista = new ArrayList<>();
        
        // The loop uses the result directly, so queryRows is expected to return a list, possibly
        // empty, rather than null.
        ArrayList<String[]> datos = DatabaseConnectionManager.getInstance().queryRows("SELECT * FROM " + TABLE_NAME + " WHERE activo = 1 ORDER BY is_predeterminado DESC, id ASC");
        
        for (String[] row : datos) {
            lista.add(new IssuerConfig(row));
        }
        
        return lista;
    }

    /**
     * Retorna el emisor predeterminado, o el primero que encuentre
     */
    public static IssuerConfig findDefault() {
        // The sorted active list puts a default issuer first when one exists; with no active
        // issuers, null is returned.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return findAllActivos().stream().findFirst().orElse(null);
        }

        // The query has no ORDER BY, so if several active rows are flagged as default, the
        // database decides which one comes back.
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE activo = 1 AND is_predeterminado = 1 LIMIT 1";
        ArrayList<String[]> datos = DatabaseConnectionManager.getInstance().queryRows(sql);
        
        if (!datos.isEmpty()) {
            return new IssuerConfig(datos.get(0));
        }
        
        // Fallback por si no hay uno predeterminado
        List<IssuerConfig> todos = findAllActivos();
        // With no flagged row, the sorted list starts with the lowest active id, so that issuer is
        // chosen; with no active rows, null follows.
        if (!todos.isEmpty()) {
            return todos.get(0);
        }
        
        return null;
    }

    /**
     * Obtiene el folio siguiente
     */
    public final int nextFolio() {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            // The folio comes from the "folio" field of CatalogoClient's response for this id, and
            // it also replaces the cached ultimoFolio.
            ultimoFolio = CatalogoClient.getInt(CatalogoClient.INSTANCE.getFolio(id), "folio");
            return ultimoFolio;
        }

        // The counter is raised in the database and read back, so the returned folio equals the
        // stored one: 41 becomes 42 in both.
        conexion = DatabaseConnectionManager.getInstance();
        conexion.executeStatement("UPDATE " + TABLE_NAME + " SET ultimo_folio = ultimo_folio + 1 WHERE id = " + this.id);
        ArrayList<String[]> datos = DatabaseConnectionManager.getInstance().queryRows("SELECT ultimo_folio FROM " + TABLE_NAME + " WHERE id = " + this.id);
        // If the read-back finds no row for this id, the cached counter is raised locally instead,
        // so 41 still returns 42 even though nothing was stored.
        this.ultimoFolio = datos.isEmpty() ? this.ultimoFolio + 1 : AppUtils.toInt(datos.get(0)[0]);
        return this.ultimoFolio;
    }

    @Override
    public void update() {
        // The catalog branch passes the id with true here, while insert passes null with false.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            CatalogoClient.INSTANCE.guardarCatalogo(this, id, true);
            return;
        }
        conexion = DatabaseConnectionManager.getInstance();
        // Rewrites all twelve data columns of the row matching id, including the cached
        // ultimoFolio. Calling it with an old copy can therefore set the counter back below a
        // value nextFolio has already handed out.
        conexion.executeStatement("UPDATE " + table + " SET " +
                "nombre_comercial = '" + nombreComercial.replace("'", "''") + "', " +
                "rfc = '" + rfc.replace("'", "''") + "', " +
                "razon_social = '" + razonSocial.replace("'", "''") + "', " +
                "regimen_fiscal = '" + sqlText(regimenFiscal) + "', " +
                "codigo_postal_fiscal = '" + sqlText(codigoPostalFiscal) + "', " +
                "serie_default = '" + sqlText(serieDefault) + "', " +
                "ultimo_folio = " + ultimoFolio + ", " +
                "pac_proveedor = '" + sqlText(pacProveedor) + "', " +
                "pac_token = '" + pacToken.replace("'", "''") + "', " +
                "pac_ambiente = '" + sqlText(pacAmbiente) + "', " +
                "is_predeterminado = " + (isPredeterminado ? 1 : 0) + ", " +
                "activo = " + (activo ? 1 : 0) + " " +
                "WHERE id = " + id);
    }

    @Override
    public int insert() {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return CatalogoClient.INSTANCE.guardarCatalogo(this, null, false);
        }

        conexion = DatabaseConnectionManager.getInstance();
        // The values must follow the order of INSERT_INTO, and id is left to the database. The
        // returned value is passed straight to the caller, and the object's id field is not
        // changed.
        return conexion.executeStatement("INSERT INTO " + table + " (" + String.join(", ", INSERT_INTO) + ") VALUES (" +
                "'" + nombreComercial.replace("'", "''") + "', " +
                "'" + rfc.replace("'", "''") + "', " +
                "'" + razonSocial.replace("'", "''") + "', " +
                "'" + sqlText(regimenFiscal) + "', " +
                "'" + sqlText(codigoPostalFiscal) + "', " +
                "'" + sqlText(serieDefault) + "', " +
                ultimoFolio + ", " +
                "'" + sqlText(pacProveedor) + "', " +
                "'" + pacToken.replace("'", "''") + "', " +
                "'" + sqlText(pacAmbiente) + "', " +
                (isPredeterminado ? 1 : 0) + ", " +
                (activo ? 1 : 0) + ")");
    }

    private static String sqlText(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Column list for insert; its order must match the order of the values concatenated there.
     */
    private static final String[] INSERT_INTO = {
        "nombre_comercial", "rfc", "razon_social", "regimen_fiscal", "codigo_postal_fiscal",
        "serie_default", "ultimo_folio", "pac_proveedor", "pac_token", "pac_ambiente",
        "is_predeterminado", "activo"
    };

    @Override
    public final Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("nombre_comercial", nombreComercial);
        map.put("rfc", rfc);
        map.put("razon_social", razonSocial);
        map.put("regimen_fiscal", regimenFiscal);
        map.put("codigo_postal_fiscal", codigoPostalFiscal);
        map.put("serie_default", serieDefault);
        map.put("ultimo_folio", ultimoFolio);
        map.put("pac_proveedor", pacProveedor);
        map.put("pac_token", pacToken);
        map.put("pac_ambiente", pacAmbiente);
        map.put("is_predeterminado", isPredeterminado);
        map.put("activo", isActivo());
        return map;
    }
}
