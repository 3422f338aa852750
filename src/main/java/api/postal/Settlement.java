package api.postal;

/**
 * Asentamiento (colonia) de un código postal: nombre, tipo y zona, como los da la consulta de
 * códigos postales.
 */
public final class Settlement {

	/**
	 * Only the name has a getter; type and zone are stored as given, and any of the three may be
	 * null.
	 */
	private final String name;
	private final String type;
	private final String zone;

	public Settlement(String name, String type, String zone) {
		this.name = name;
		this.type = type;
		this.zone = zone;
	}

	public final String getName() {
		return name;
	}
}
