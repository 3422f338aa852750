/*
 * Plain holder for a sale: id, folio, timestamp, status, total and lines.
 */
package vista.productos.importacion;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

final class SifoVenta { long id; String folio; Timestamp fecha; int estado; float total; List<SifoVentaLinea> lineas = new ArrayList<>(); }
