/*
 * Holds the application's settings as mutable enum constants, each carrying one value that starts
 * from its constructor default. When the class first loads, the static block reads the properties
 * through AppUtils, and loadSettings overwrites most constants from named keys, from single
 * characters of the CONFIG string, or from other settings. Callers read values through the typed
 * getters, and reload repeats the load-and-apply pass. Values are replaced in place with setValue,
 * so every caller shares the same state.
 */
package api;

import java.util.Properties;

import vista.mi_negocio.configuracion.BusinessSettingsPanel;

public enum AppSetting {

	TOKEN_LICENCE(""),
	CAJA(""),
	CODE(""),
	GIRO(""),
	IS_MULTICAJA(true),
	
	LOOK_AND_FEEL(1),
	TABBED_POSITION(1),
	TABBED_HEADER_SIZE(1),
	DB_V(100034),
	
	FORZAR_INVENTARIO(false),
	AGREGAR_PUNTO_DE_VENTA(false),
	AGREGAR_COMPRAS_A_PROVEEDOR(false),
	AGREGAR_TRASPASOS(true),
	CLOUD_SEARCH(true),
	
	MOSTRAR_SUMA_PUNTOS(false),
	MOSTRAR_SUMA_PESO(false),
	ORDENAR_PRODUCTOS_MAS_VENDIDOS(true),
	ORDENAR_LISTA_PRODUTOS_ALFABETICAMENTE(false),
	HABILITAR_ZONA_ENVIOS(false),
	ORDENAR_TICKET_ALFABETICAMENTE(false),
	HABILITAR_DESCUENTOS_COMPRA(true),
	HABILITAR_IMPUESTOS_COMPRA(true),
	
	ENVIAR_REPORTES_ERROR(true),
	AUTORIZAR_CANCELAR_VENTA(false),
	AUTORIZAR_DEVOLUCIONES(false),
	
	STORE_NAME(""),
	DDE(""),
	LK(""),
	EDITION(""),
	
	TIPO_EQUIPO("SERVIDOR"),
	URL_SERVIDOR("http://localhost:8080"),
	CONFIG(""),
	K1(""),
	DN(""),
	NOMBRE(""),
	DIRECCION(""),
	RFC(""), // TAX ID DE LA EMPRESA
	TELEFONO(""),
	EMAIL(""),
	EMAIL_REGISTER(""),
	
	HABILITAR_SERVIDOR_MOBILE(false),
	HABILITAR_SUCURSALES(false),
	
	WA(false),
	
	/**
	 * loadSettings never assigns these three, so they keep their constructor defaults unless set
	 * through setValue, and reload leaves them as they are.
	 */
	NOMBRE_USUARIO(""),
	APELLIDOS_USUARIO(""),
	TELEFONO_USUARIO(""),
	
	STATUS(""),
	
	CATALOGO_TRUPER_VERSION(1),
	
	FORMULA_CALCULO_PRECIOS(1),
	
	HABILITAR_FACTURACION(false),

  BUSQUEDA_UNIVERSAL(false);

	private static Properties properties;

	static {
		// Enum constants are built before this block runs, so loadSettings can already call
		// setValue on them; properties must be loaded first because loadSettings reads the static
		// field.
		properties = AppUtils.loadProperties();
		// cargando datos desde las propiedades
		loadSettings();
	}

	/**
	 * Strings of length 14 or of at least 17 lose the character at index 6, and the shortened form
	 * is written back as CONFIG; other lengths pass through unchanged and null becomes empty. For
	 * example, a 17-character value is kept as 16 characters, which the next load leaves as is. A
	 * failed save is ignored, so the shortened value is still used for this run.
	 */
	private static String normalizeConfig(String configValue) {
		if (configValue == null) return "";
		if (configValue.length() < 17 && configValue.length() != 14) return configValue;
		String normalized = configValue.substring(0, 6) + configValue.substring(7);
		try {
			AppUtils.saveProperty("CONFIG", normalized);
		} catch (Exception e) {
			// ignore
		}
		return normalized;
	}

	private static void loadSettings() {
		// Each flag below reads one character of this string, at the index held by the matching
		// BusinessSettingsPanel constant.
		String config = normalizeConfig(properties.getProperty("CONFIG"));

		// Cargar configuraciones basadas en la lógica BINARIA de BusinessSettingsPanel
		FORZAR_INVENTARIO.setValue(readFlag(config, BusinessSettingsPanel.SOLO_DISPONIBLES, true));
		
		// CLOUD_SEARCH siempre queda activo
		CLOUD_SEARCH.setValue(true); 

		AGREGAR_PUNTO_DE_VENTA.setValue(readFlag(config, BusinessSettingsPanel.PRODUCTOS_VENTA, true));
		AGREGAR_COMPRAS_A_PROVEEDOR.setValue(readFlag(config, BusinessSettingsPanel.PRODUCTOS_COMPRAS, true));
		AGREGAR_TRASPASOS.setValue(readFlag(config, BusinessSettingsPanel.PRODUCTOS_TRASPASOS, true));

		MOSTRAR_SUMA_PUNTOS.setValue(readFlag(config, BusinessSettingsPanel.MOSTRAR_SUMA_PUNTOS, true));
		MOSTRAR_SUMA_PESO.setValue(readFlag(config, BusinessSettingsPanel.MOSTRAR_SUMA_PESO, true));
		// Must be set before the alphabetical-list flag below, which is derived as its negation
		// instead of being read from CONFIG.
		ORDENAR_PRODUCTOS_MAS_VENDIDOS.setValue(readFlag(config, BusinessSettingsPanel.ORDENAR_MAS_VENDIDOS, true));
		
		// Default: Alfabeto = !MasVendidos = !true = false
		ORDENAR_LISTA_PRODUTOS_ALFABETICAMENTE.setValue(!ORDENAR_PRODUCTOS_MAS_VENDIDOS.getBoolean());

		HABILITAR_ZONA_ENVIOS.setValue(readFlag(config, BusinessSettingsPanel.HABILITAR_ENVIOS, true));
		ORDENAR_TICKET_ALFABETICAMENTE.setValue(readFlag(config, BusinessSettingsPanel.ORDENAR_TICKET, true));
		
		HABILITAR_DESCUENTOS_COMPRA.setValue(readFlag(config, BusinessSettingsPanel.DESCUENTOS_COMPRA, true));
		HABILITAR_IMPUESTOS_COMPRA.setValue(readFlag(config, BusinessSettingsPanel.IMPUESTOS_COMPRA, true));
		
		ENVIAR_REPORTES_ERROR.setValue(readFlag(config, BusinessSettingsPanel.ENVIAR_INFORMES_ERROR, true));
		// Unlike the flags above, this one and the two authorization flags default to false when
		// CONFIG is too short to reach their index.
		BUSQUEDA_UNIVERSAL.setValue(readFlag(config, BusinessSettingsPanel.BUSQUEDA_UNIVERSAL, false));

		AUTORIZAR_CANCELAR_VENTA.setValue(readFlag(config, BusinessSettingsPanel.REQUERIR_AUTORIZACION_CANCELAR, false));
		AUTORIZAR_DEVOLUCIONES.setValue(readFlag(config, BusinessSettingsPanel.REQUERIR_AUTORIZACION_DEVOLUCIONES, false));

		CAJA.setValue(emptyIfNull(properties.getProperty("CAJA")));
		CODE.setValue(emptyIfNull(properties.getProperty("CODE")));
		
		String giroValue = properties.getProperty("GIRO");
		GIRO.setValue((giroValue != null) ? giroValue.trim() : "");
		
		STORE_NAME.setValue(emptyIfNull(properties.getProperty("NOMBRE")));

		String edition = emptyIfNull(properties.getProperty("EDITION"));
		// Multi-register mode is on only when EDITION equals MULTICAJA, ignoring case; a missing
		// EDITION becomes empty and gives false.
		IS_MULTICAJA.setValue(edition.equalsIgnoreCase("MULTICAJA"));
		DDE.setValue(emptyIfNull(properties.getProperty("DDE")));
		LK.setValue(emptyIfNull(properties.getProperty("LK")));
		EDITION.setValue(edition);

		TOKEN_LICENCE.setValue(emptyIfNull(properties.getProperty("T")));
		K1.setValue(emptyIfNull(properties.getProperty("K1")));
		DN.setValue(emptyIfNull(properties.getProperty("DN")));
		NOMBRE.setValue(emptyIfNull(properties.getProperty("NOMBRE")));
		DIRECCION.setValue(emptyIfNull(properties.getProperty("DIRECCION")));
		RFC.setValue(emptyIfNull(properties.getProperty("RFC")));
		TELEFONO.setValue(emptyIfNull(properties.getProperty("TELEFONO")));
		EMAIL.setValue(emptyIfNull(properties.getProperty("EMAIL")));
		String emailRegister = properties.getProperty("E_R");
		// The E_R value goes through AesCipher.decryptWithSecondaryKey; a missing key skips that
		// call and gives an empty string.
		EMAIL_REGISTER.setValue(emailRegister != null ? AesCipher.decryptWithSecondaryKey(emailRegister) : "");
		STATUS.setValue(emptyIfNull(properties.getProperty("STATUS")));

		// A blank or missing TIPO_EQUIPO falls back to the HSM key, which defaults to true, so a
		// file with neither key yields SERVIDOR.
		String tipoEquipo = properties.getProperty("TIPO_EQUIPO");
		if (tipoEquipo == null || tipoEquipo.trim().isEmpty()) {
			// Sin TIPO_EQUIPO: se deduce de HSM
			boolean hsm = "true".equalsIgnoreCase(properties.getProperty("HSM", "true"));
			tipoEquipo = hsm ? "SERVIDOR" : "CAJA ADICIONAL";
		}
		TIPO_EQUIPO.setValue(tipoEquipo);
		
		// The mobile server is enabled only when the device type is SERVIDOR in any letter case;
		// CAJA ADICIONAL or any other text disables it.
		final boolean ishsm = tipoEquipo.equalsIgnoreCase("SERVIDOR") || tipoEquipo.equalsIgnoreCase("Servidor");
		HABILITAR_SERVIDOR_MOBILE.setValue(ishsm);

		String urlServidor = properties.getProperty("URL_SERVIDOR");
		if (urlServidor == null || urlServidor.trim().isEmpty()) {
			urlServidor = "http://localhost:8080";
		}
		URL_SERVIDOR.setValue(urlServidor);

		LOOK_AND_FEEL.setValue(AppUtils.toInt(properties.getProperty("LOOK_AND_FEEL")));
		CONFIG.setValue(emptyIfNull(config));
		DB_V.setValue(AppUtils.toInt(properties.getProperty("DB_V")));
		// CDT_V is parsed as a float, so after loading this constant holds a float value rather
		// than the integer given as its default.
		CATALOGO_TRUPER_VERSION.setValue(AppUtils.toFloat(emptyIfNull(properties.getProperty("CDT_V"))));
		TABBED_POSITION.setValue(AppUtils.toInt(properties.getProperty("TP")));
		TABBED_HEADER_SIZE.setValue(AppUtils.toInt(properties.getProperty("THS")));

		// Habilitar Sucursales
		final String op = properties.getProperty("HABILITAR_SUCURSALES", "false");
		HABILITAR_SUCURSALES.setValue(op.equalsIgnoreCase("true"));

		final String wa = properties.getProperty("WA", "false");
		WA.setValue(wa.equalsIgnoreCase("true"));

		FORMULA_CALCULO_PRECIOS.setValue(AppUtils.toInt(properties.getProperty("FCP", "1")));

		// Habilitar Facturación
		final String habilitarFacturacion = properties.getProperty("HABILITAR_FACTURACION", "false");
		HABILITAR_FACTURACION.setValue(habilitarFacturacion.equalsIgnoreCase("true"));
	}

	private static String emptyIfNull(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Returns true only for a '1' at the index and false for any other character; an index past
	 * the end uses the default. For example, config 101 gives false for index 1 and the default
	 * for index 5.
	 */
	private static boolean readFlag(String config, int index, boolean defaultValue) {
		if (config == null || config.length() - 1 < index) {
			return defaultValue;
		}
		return config.charAt(index) == '1';
	}

	/**
	 * Holds whatever was last passed to setValue, so its type varies by constant and can change on
	 * reload.
	 */
	private Object v;

	AppSetting(Object value) {
		v = value;
	}

	public final String getValue() {
		return v != null ? v.toString() : ""; // Prevent NullPointerException
	}

	public final int getInt() {
		return AppUtils.toInt(getValue());
	}

	public final float getFloat() {
		return AppUtils.toFloat(getValue());
	}

	/**
	 * A Boolean is returned directly; anything else goes through its text, where only true in any
	 * letter case gives true and null gives false.
	 */
	public final boolean getBoolean() {
		// Acepta un Boolean o su texto.
		if (v instanceof Boolean) return (Boolean) v;
		return Boolean.parseBoolean(String.valueOf(v));
	}

    public final void setValue(Object v) {
        this.v = v;
    }

    /**
     * Recarga las propiedades y actualiza los valores de todos los enums.
     */
    public static void reload() {
        // Properties must be replaced before loadSettings runs, since it reads the static field.
        properties = AppUtils.loadProperties();
        loadSettings();
    }
    /** Devuelve CAJA como entero, o 1 si no es positivo. */
    public static int getCajaCount() {
        final int n = AppUtils.toInt(CAJA.getValue());
        return n > 0 ? n : 1;
    }
    /**
     * Returns the same number as getCajaCount, so the register id and the register count are one
     * value.
     */
    public static int getIdCaja() { return getCajaCount(); }
}
