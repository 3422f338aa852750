/*
 * Reads the branch synchronization options from the application's configuration Properties on
 * every call, with no caching here. Each getter returns its own default when the Properties object
 * is null or the key is missing. Boolean options follow Boolean.parseBoolean, so only the text
 * true, in any letter case, enables them.
 */
package modelo.sucursal;

import api.AppUtils;

import java.util.Properties;

public final class BranchSyncSettings {

    /**
     * getPriceSyncMode only ever returns one of these three values.
     */
    public static final String MODO_PREGUNTAR = "PREGUNTAR";
    public static final String MODO_AUTOMATICO = "AUTOMATICO";
    public static final String MODO_LOCAL = "LOCAL";

    private static final String PROP_MODO_PRECIOS = "SUCURSAL_MODO_SINCRONIZACION_PRECIOS";
    private static final String PROP_AUTO_CREAR_PRODUCTOS = "SUCURSAL_AUTO_CREAR_PRODUCTOS";
    private static final String PROP_REQUERIR_ACEPTACION_TRASPASO = "SUCURSAL_REQUERIR_ACEPTACION_TRASPASO";
    private static final String PROP_BLOQUEAR_TRASPASO_SIN_EXISTENCIA = "SUCURSAL_BLOQUEAR_TRASPASO_SIN_EXISTENCIA";
    private static final String PROP_BLOQUEAR_PRECIOS_SECUNDARIAS = "SUCURSAL_BLOQUEAR_PRECIOS_SECUNDARIAS";
    private static final String PROP_ES_SUCURSAL_HIJA = "SUCURSAL_ES_HIJA";
    private static final String PROP_BLOQUEAR_CREACION_REMOTA = "SUCURSAL_BLOQUEAR_CREACION_REMOTA";

    /**
     * Trims and upper-cases the setting: " automatico " gives AUTOMATICO. Any unknown value, such
     * as AUTO, and any blank value fall back to PREGUNTAR.
     */
    public static String getPriceSyncMode() {
        Properties props = AppUtils.getConfigProperties();
        String value = props != null ? props.getProperty(PROP_MODO_PRECIOS, MODO_PREGUNTAR) : MODO_PREGUNTAR;
        if (value == null || value.trim().isEmpty()) {
            return MODO_PREGUNTAR;
        }
        String normalized = value.trim().toUpperCase();
        if (MODO_AUTOMATICO.equals(normalized) || MODO_LOCAL.equals(normalized)) {
            return normalized;
        }
        return MODO_PREGUNTAR;
    }

    /**
     * Off by default; values such as yes or 1 also count as false.
     */
    public static boolean isAutoCreateProducts() {
        Properties props = AppUtils.getConfigProperties();
        if (props == null) {
            return false;
        }
        return Boolean.parseBoolean(props.getProperty(PROP_AUTO_CREAR_PRODUCTOS, "false"));
    }

    /**
     * The only option that defaults to true, whether the Properties object is missing or the key
     * is absent; an explicit value other than true, such as 1, turns it off.
     */
    public static boolean isBlockTransferWithoutStock() {
        Properties props = AppUtils.getConfigProperties();
        if (props == null) {
            return true;
        }
        return Boolean.parseBoolean(props.getProperty(PROP_BLOQUEAR_TRASPASO_SIN_EXISTENCIA, "true"));
    }

    /**
     * Off unless the key is set to true.
     */
    public static boolean isChildBranch() {
        Properties props = AppUtils.getConfigProperties();
        if (props == null) {
            return false;
        }
        return Boolean.parseBoolean(props.getProperty(PROP_ES_SUCURSAL_HIJA, "false"));
    }

    public static boolean isRemoteCreationBlocked() {
        Properties props = AppUtils.getConfigProperties();
        if (props == null) {
            return false;
        }
        // Solo se bloquea si se define explícitamente como true
        return Boolean.parseBoolean(props.getProperty(PROP_BLOQUEAR_CREACION_REMOTA, "false"));
    }

}
