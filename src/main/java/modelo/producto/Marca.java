/*
 * Marca models one row of the marca brand table and keeps every description trimmed and
 * upper-cased, mapping null or blank text to the no-brand label with id 1. When CatalogoClient
 * reports the additional-till mode active, lookups go through findAll and changes go through the
 * catalog client. Otherwise they run SQL on the DatabaseConnectionManager instance. A one-time
 * cleanup, started by the no-arg constructor or by listar in database mode, merges brands with
 * duplicate descriptions before they are read. Successful inserts, updates and description changes
 * are put into BrandCache, and a deletion removes its id from it.
 */
package modelo.producto;

import api.AppStrings;
import api.AppUtils;
import app.cache.BrandCache;
import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import modelo.EntidadBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Marca extends EntidadBase implements Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Column positions in the rows returned by findAll, findByColumn and queryRows, whose queries
	 * select id first and then descripcion.
	 */
	private static int ID = 0, DESCRIPCION = 1;

	private int id;
	private String descripcion;

	/**
	 * INSERT_INTO names only descripcion, so insert lets the database choose the id and reads it
	 * back from the return value of super.insert().
	 */
	private static String TABLE_NAME = "marca",

	INSERT_INTO[] = {"descripcion"};

	public Marca() {

		super(TABLE_NAME);

		depurarDuplicadosUnaVez();

	}

	/**
	 * The flag is set after depurarMarcasDuplicadas returns, even when that call caught and
	 * reported an error, so later constructions skip the cleanup.
	 */
	private static volatile boolean depuracionEjecutada = false;

	/**
	 * In additional-till mode the method returns and leaves the flag false, so a later call made
	 * in database mode can still run the cleanup. The second check inside the lock stops two
	 * threads from both running it.
	 */
	private static void depurarDuplicadosUnaVez() {

		if (CatalogoClient.isCajaAdicionalActiva()) {

			return;
		} else if (!depuracionEjecutada) {

			synchronized (Marca.class) {

				if (!depuracionEjecutada) {

					depurarMarcasDuplicadas();

					depuracionEjecutada = true;
				}

				return;
			}
		} else {

			return;
		}
	}

	/**
	 * Rows are read by ascending id, so the first id seen for each normalized description is the
	 * smallest, and that id is kept. For example, rows (3,"acme "), (7,"ACME") and (9,null) give
	 * ACME→3 and SIN MARCA→9 in porDescripcion, and 7→3 in mapeoReemplazo.
	 */
	public static synchronized void depurarMarcasDuplicadas() {

		try {

			DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();

			if (db == null) {

				return;
			} else {

				ArrayList<String[]> todas = db.queryRows("SELECT id, descripcion FROM marca ORDER BY id ASC");

				if (todas.isEmpty()) {

					return;
				} else {

					Map<String, Integer> porDescripcion = new HashMap<>();

					Map<Integer, Integer> mapeoReemplazo = new HashMap<>();

					for (String[] fila : todas) {

						String[] filaValida = fila;

						if (filaValida == null || filaValida.length < 2) {

							continue;
						} else {

							int idActual = AppUtils.toInt(filaValida[0]);

							String descripcion = filaValida[1] != null ? filaValida[1].trim().toUpperCase() : "";

							// Null, blank and "SIN MARCA" descriptions share one key, so every
							// such row after the first is merged into it.
							if (descripcion.isEmpty() || descripcion.equals("SIN MARCA")) {

								descripcion = "SIN MARCA";
							}

							if (!porDescripcion.containsKey(descripcion)) {

								porDescripcion.put(descripcion, idActual);

								continue;
							} else {

								int idOriginal = porDescripcion.get(descripcion);

								if (idActual != idOriginal) {

									mapeoReemplazo.put(idActual, idOriginal);

									continue;
								} else {

									continue;
								}
							}
						}
					}

					if (!mapeoReemplazo.isEmpty()) {

						// For each duplicate, its products are repointed before its brand row is
						// deleted. Each statement's error is swallowed on its own, so a failed
						// product update does not stop the delete.
						for (Map.Entry<Integer, Integer> entry : mapeoReemplazo.entrySet()) {

							Map.Entry<Integer, Integer> currentEntry = entry;

							int idDuplicado = currentEntry.getKey();
							int idOriginal = currentEntry.getValue();

							try {

								db.executeStatement("UPDATE producto SET id_marca = " + idOriginal + " WHERE id_marca = " + idDuplicado);

							} catch (Exception e) {

								// Ignorar error al actualizar producto

							}

							try {

								db.executeStatement("DELETE FROM marca WHERE id = " + idDuplicado);

							} catch (Exception e) {

								// Ignorar error al eliminar marca

							}
						}

						// The cache may still hold ids that were just deleted, so it is cleared
						// whenever at least one merge ran.
						BrandCache.clear();
					}

					// The text of row 1 is rewritten to exactly 'SIN MARCA' only when id 1 was the
					// first row seen with a blank or SIN MARCA description.
					if (porDescripcion.containsKey("SIN MARCA") && porDescripcion.get("SIN MARCA") == 1) {

						try {

							db.executeStatement("UPDATE marca SET descripcion = 'SIN MARCA' WHERE id = 1 AND (descripcion IS NULL OR descripcion = '' OR descripcion != 'SIN MARCA')");

						} catch (Exception e) {

							// Ignorar error al actualizar ID 1

						}
					}

					try {

						// This delete runs on every cleanup pass, whether or not any merge
						// happened.
						db.executeStatement("DELETE FROM marca WHERE id <= 0");

					} catch (Exception e) {

						// Ignorar error al eliminar IDs inválidos

					}

					return;
				}
			}

		} catch (Exception e) {

			String err = "Error al depurar marcas duplicadas: " + e.getMessage();

			// Any failure of the query or the lookup ends the cleanup after the error is reported,
			// and nothing is retried.
			AppUtils.reportarError();

			return;
		}
	}

	/**
	 * Ids of zero or less become 1, and id 1 gets the no-brand label without a query. An id with
	 * no row also gets the label but keeps its own id: Marca(-5) has id 1, and Marca(42) with no
	 * row has id 42.
	 */
	public Marca(int id) {

		super(TABLE_NAME);

		this.id = id;

		if (this.id <= 0) {

			this.id = 1;
		}

		if (this.id == 1) {

			descripcion = AppStrings.NO_BRAND_LABEL;
		} else {

			ArrayList<String[]> filas = super.findByColumn("id", this.id + "");

			if (filas.isEmpty()) {

				descripcion = AppStrings.NO_BRAND_LABEL;
			} else {

				String desc = filas.get(0)[DESCRIPCION];
				descripcion = (desc != null) ? desc.trim().toUpperCase() : AppStrings.NO_BRAND_LABEL;
			}
		}
	}

	/**
	 * Builds the object from given values without any database access. Only the description is
	 * normalized.
	 */
	public Marca(int id, String desc) {

		super(TABLE_NAME);

		this.id = id;

		descripcion = (desc != null) ? desc.trim().toUpperCase() : AppStrings.NO_BRAND_LABEL;
	}

	/**
	 * Finds a brand by description or creates it. Null, blank or the no-brand label give id 1
	 * without a query. Any other text is compared, trimmed and case-insensitive, with the stored
	 * brands, and is inserted when no brand matches, so id then holds whatever insert returned.
	 */
	public Marca(String desc) {

		super(TABLE_NAME);

		if (desc == null || desc.trim().isEmpty() || desc.trim().equalsIgnoreCase(AppStrings.NO_BRAND_LABEL)) {

			this.id = 1;

			this.descripcion = AppStrings.NO_BRAND_LABEL;

			return;
		} else {

			String descLimpia = desc.trim().toUpperCase();

			if (CatalogoClient.isCajaAdicionalActiva()) {

				// In additional-till mode every brand is scanned in memory, and the first match in
				// findAll order wins.
				ArrayList<String[]> todasMarcas = this.findAll();

				for (String[] fila : todasMarcas) {

					String[] filaValida = fila;

					if (filaValida != null && filaValida.length >= 2 && filaValida[DESCRIPCION] != null && filaValida[DESCRIPCION].trim().equalsIgnoreCase(descLimpia)) {

						this.id = Integer.parseInt(filaValida[ID]);

						this.descripcion = filaValida[DESCRIPCION].trim().toUpperCase();

						return;
					} else {

						continue;
					}
				}

				this.descripcion = descLimpia;

				this.id = this.insert();

			} else {

				this.dbConnection = DatabaseConnectionManager.getInstance();

				// Single quotes are doubled so the literal stays intact, and UPPER(TRIM()) on the
				// column matches rows stored with other casing or padding.
				String sql = "SELECT id, descripcion FROM " + TABLE_NAME + " WHERE UPPER(TRIM(descripcion)) = '" + descLimpia.replace("'", "''") + "' LIMIT 1";

				ArrayList<String[]> result = this.dbConnection.queryRows(sql);

				if (!result.isEmpty()) {

					String[] row = result.get(0);

					this.id = Integer.parseInt(row[ID]);

					this.descripcion = row[DESCRIPCION] != null ? row[DESCRIPCION].trim().toUpperCase() : descLimpia;

					return;
				}

				this.descripcion = descLimpia;

				this.id = this.insert();
			}

			return;
		}
	}

	public int getId() {

		return id;
	}

	public final String getDescripcion() {

		return descripcion;
	}

	public final void setDescripcion(String d) {

		d = (d != null) ? d.trim().toUpperCase() : AppStrings.NO_BRAND_LABEL;

		this.descripcion = d;
	}

	/**
	 * The order id, descripcion matches the ID and DESCRIPCION indexes.
	 */
	@Override
	public final Object[] getValores() {

		return new Object[] {id, descripcion};
	}

	/**
	 * Returns one Marca per normalized description and keeps the first row seen; blank
	 * descriptions are grouped under the no-brand label. In database mode the cleanup runs first
	 * and rows come by ascending id, so the smallest id is kept.
	 */
	public final List<Marca> listar() {

		if (CatalogoClient.isCajaAdicionalActiva()) {

			Map<String, Marca> unicas = new LinkedHashMap<>();

			for (String[] fila : this.findAll()) {

				String[] filaValida = fila;

				if (filaValida == null || filaValida.length < 2) {

					continue;
				} else {

					int id = AppUtils.toInt(filaValida[ID]);

					String desc = filaValida[DESCRIPCION] != null ? filaValida[DESCRIPCION].trim().toUpperCase() : "";

					if (desc.isEmpty()) {

						desc = AppStrings.NO_BRAND_LABEL;
					}

					final String descFinal = desc;

					final int idFinal = id;

					// putIfAbsent keeps the first row for each key, so later duplicates are left
					// out of the list but are not removed from storage.
					unicas.putIfAbsent(descFinal.toUpperCase(), new Marca(idFinal, descFinal));

					continue;
				}
			}

			return new ArrayList<>(unicas.values());
		} else {

			depurarDuplicadosUnaVez();

			Map<String, Marca> unicas = new LinkedHashMap<>();

			this.dbConnection = DatabaseConnectionManager.getInstance();

			ArrayList<String[]> todas = this.dbConnection.queryRows("SELECT id, descripcion FROM marca ORDER BY id ASC");

			for (String[] fila : todas) {

				String[] filaValida = fila;

				if (filaValida == null || filaValida.length < 2) {

					continue;
				} else {

					int idActual = AppUtils.toInt(filaValida[ID]);

					String desc = filaValida[DESCRIPCION] != null ? filaValida[DESCRIPCION].trim().toUpperCase() : "";

					if (desc.isEmpty()) {

						desc = AppStrings.NO_BRAND_LABEL;
					}

					String descClave = desc.toUpperCase();

					if (!unicas.containsKey(descClave)) {

						unicas.put(descClave, new Marca(idActual, desc));

						continue;
					} else {

						continue;
					}
				}
			}

			return new ArrayList<>(unicas.values());
		}
	}

	/**
	 * Cuts or pads the description to exactly 20 characters. A shorter value is padded with spaces
	 * and also stored back into descripcion: "ACME" becomes "ACME" plus 16 spaces. insert and
	 * update trim it again before writing.
	 */
	@Override
	public String toString() {

		if (descripcion == null) {

			return AppStrings.NO_BRAND_LABEL;
		} else if (descripcion.length() > 20) {

			return descripcion.substring(0, 20);
		} else if (descripcion.length() < 20) {

			int dec = Math.max(0, 20 - descripcion.length());

			StringBuilder build = new StringBuilder(descripcion);

			for (int i = 0; i < dec; i++) {

				build.append(" ");
			}

			return descripcion = build.toString();
		} else {

			return descripcion;
		}
	}

	public final void setId(int id) {

		this.id = id;
	}

	@Override
	public Object clone() {

		try {

			return super.clone();
		} catch (CloneNotSupportedException e) {

			return null;
		}
	}

	/**
	 * A positive result from super.insert() is taken as the new id and cached. Zero or less leaves
	 * id unchanged and is passed back to the caller.
	 */
	@Override
	public int insert() {

		if (descripcion != null) {

			descripcion = descripcion.trim().toUpperCase();
		} else {
			descripcion = AppStrings.NO_BRAND_LABEL;
		}

		super.nombreColumnasTabla = Marca.INSERT_INTO;
		super.filaTabla = new Object[] {"'" + descripcion.replace("'", "''") + "'"};

		int i = super.insert();

		if (i > 0) {

			this.id = i;

			BrandCache.put(this);
		}

		return i;
	}

	/**
	 * A null description stays null on the object and is sent as an empty string on both paths.
	 */
	@Override
	public void update() {

		if (descripcion != null) {

			descripcion = descripcion.trim().toUpperCase();
		} else {
			// No reemplazar NULL con 'SIN MARCA' automáticamente
		}

		if (CatalogoClient.isCajaAdicionalActiva()) {

			CatalogoClient.INSTANCE.actualizarCatalogo(TABLE_NAME, this.id, Map.of("descripcion", descripcion != null ? descripcion : ""));

			BrandCache.put(this);
		} else {

			// EntidadBase.update() reads the row id from position 0.
			super.nombreColumnasTabla = new String[] {"id", "descripcion"};
			super.filaTabla = new Object[] {this.id, "'" + (descripcion != null ? descripcion.replace("'", "''") : "") + "'"};

			super.update();

			BrandCache.put(this);
		}

	}

	/**
	 * Unlike setDescripcion, this also runs AppUtils.normalizarTexto and saves the change by id at
	 * once.
	 */
	public final void actualizarDescripcion(String d) {

		d = (d != null) ? AppUtils.normalizarTexto(d.trim().toUpperCase()) : AppStrings.NO_BRAND_LABEL;
		this.descripcion = d;

		if (CatalogoClient.isCajaAdicionalActiva()) {

			CatalogoClient.INSTANCE.actualizarCatalogo(TABLE_NAME, this.id, Map.of("descripcion", d));

			BrandCache.put(this);
		} else {

			this.dbConnection = DatabaseConnectionManager.getInstance();

			String sql = "UPDATE " + TABLE_NAME + " \n SET \n" + "descripcion = '" + d.replace("'", "''") + "'\n" + "WHERE id = " + id;

			this.dbConnection.executeStatement(sql);

			BrandCache.put(this);
		}

	}

	/**
	 * Ids of 1 or less and the no-brand label are refused with false. Any exception is reported
	 * and gives false, and the cache entry is removed only on success.
	 */
	public final boolean eliminar() {

		if (id <= 1 || (descripcion != null && descripcion.equalsIgnoreCase(AppStrings.NO_BRAND_LABEL))) {

			return false;
		} else {

			try {

				if (CatalogoClient.isCajaAdicionalActiva()) {

					this.insertField("id", String.valueOf(this.id));
				} else {

					DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();

					if (db != null) {

						// Products are moved to brand 1 and hidden before the brand row is
						// deleted, so none keeps the removed id.
						db.executeStatement("UPDATE producto SET id_marca = 1, visible = 0 WHERE id_marca = " + this.id);

						db.executeStatement("DELETE FROM " + TABLE_NAME + " WHERE id = " + this.id);
					}
				}

				BrandCache.removeById(this.id);

				return true;

			} catch (Exception e) {

				String err = "Error al eliminar marca BD: " + e.getMessage();

				AppUtils.reportarError();

				return false;
			}
		}
	}

	// ---- Other names the callers use ----
	public final String getDescription() { return getDescripcion(); }
	public final String getName() { return getDescripcion(); }
	public final String getNombre() { return getDescripcion(); }
}
