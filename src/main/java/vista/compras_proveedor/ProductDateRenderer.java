/*
 * Table cell renderer that highlights a product's cell according to whether the product was
 * created today. It finds the product through the row's model object for three known table models,
 * falling back to ProductCache by the cell text. When no product is found, it leaves the default
 * look untouched. isDateToday accepts several date shapes and tries them from most to least
 * specific.
 */
package vista.compras_proveedor;

import api.AppUtils;

import app.cache.ProductCache;

import java.awt.Color;
import java.awt.Component;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modelo.compra.CambioFisico;
import modelo.compra.DetalleCompra;
import modelo.compra.DetalleNotaCredito;
import modelo.producto.Producto;

/**
 * Coloca la descripción de un producto en un color diferente dependiendo de si su fecha de creación es hoy.
 */
public final class ProductDateRenderer
        extends DefaultTableCellRenderer {
    /**
     * Background of a selected row whose product was not created today; unselected rows use plain
     * green.
     */
    private static final Color NOT_TODAY_COLOR = new Color(34, 139, 34);

    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value != null && !value.toString().trim().isEmpty() && row >= 0) {
            int rc = row;
            JTable t = table;
            Producto p = null;
            // The view row is converted to a model index so a sorted or filtered table still reads
            // the matching line.
            if (t != null && t.getModel() != null && (rc = t.convertRowIndexToModel(rc)) >= 0) {
                CompraTableModel m;
                DetalleCompra dc;
                vista.compras_proveedor.detalle.CompraTableModel changesModel;
                CambioFisico cf;
                if (t.getModel() instanceof CompraTableModel) {
                    m = (CompraTableModel)t.getModel();
                    dc = m.getRow(rc);
                    if (dc != null) {
                        p = dc.getProducto();
                    }
                } else if (t.getModel() instanceof vista.compras_proveedor.detalle.CompraTableModel) {
                    changesModel = (vista.compras_proveedor.detalle.CompraTableModel)t.getModel();
                    cf = changesModel.getLinea(rc);
                    if (cf != null) {
                        p = cf.getProducto();
                    }
                } else if (t.getModel() instanceof vista.compras_proveedor.detalle2.PurchaseLinesModel) {
                    vista.compras_proveedor.detalle2.PurchaseLinesModel creditNotesModel = (vista.compras_proveedor.detalle2.PurchaseLinesModel)t.getModel();
                    DetalleNotaCredito dnc = creditNotesModel.getLine(rc);
                    if (dnc != null) {
                        p = dnc.getProducto();
                    }
                }
            }
            // Rows from other models, or lines without a product, fall back to a cache lookup by
            // the trimmed cell text.
            if (p == null) {
                String name = value.toString().trim();
                p = ProductCache.findByName(name);
            }
            if (p != null) {
                boolean isToday = ProductDateRenderer.isDateToday(p);
                // Created today gives yellow, a deeper yellow when selected, always with black
                // text; otherwise green, or dark green with white text when selected.
                if (isToday) {
                    if (isSelected) {
                        c.setBackground(new Color(255, 220, 40));
                    } else {
                        c.setBackground(Color.YELLOW);
                    }
                    c.setForeground(Color.BLACK);
                } else if (isSelected) {
                    c.setBackground(NOT_TODAY_COLOR);
                    c.setForeground(Color.WHITE);
                } else {
                    c.setBackground(Color.GREEN);
                    c.setForeground(Color.BLACK);
                }
            }
        }
        return c;
    }

    private static boolean isDateToday(Producto p) {
        if (p == null) {
            return false;
        }
        LocalDate parsedDate;
        String date = p.getFechaCreado();
        // With no creation date of its own, the product is looked up in ProductCache by its
        // barcode through findByName, and that entry's date is used when present.
        if ((date == null || date.trim().isEmpty()) && p.getCodigoBarras() != null && !p.getCodigoBarras().isEmpty() && (p = ProductCache.findByName(p.getCodigoBarras())) != null && p.getFechaCreado() != null && !p.getFechaCreado().trim().isEmpty()) {
            date = p.getFechaCreado();
        }
        if (date == null || date.trim().isEmpty()) {
            return false;
        }
        // A relative-day label of HOY from AppUtils settles the case before any parsing.
        if ("HOY".equalsIgnoreCase(AppUtils.relativeDayLabel(date))) {
            return true;
        }
        try {
            String d = date.trim();
            // A value of 19 or more characters is read as a yyyy-MM-dd HH:mm:ss timestamp in UTC
            // and compared by its system-zone date; a mismatch or parse error is not final, since
            // the date-only check below still runs.
            if (d.length() >= 19) {
                d = d.substring(0, 19);
                DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                LocalDateTime ldt = LocalDateTime.parse(d, fmt);
                parsedDate = ldt.atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault()).toLocalDate();
                if (parsedDate.equals(LocalDate.now())) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        // The first ten characters are then parsed as an ISO date, so a timestamp whose local date
        // differs from its UTC date still counts as today when its leading date part matches.
        String d = date.trim();
        if (d.length() >= 10) {
            d = d.substring(0, 10);
        }
        try {
            parsedDate = LocalDate.parse(d);
            return parsedDate.equals(LocalDate.now());
        } catch (DateTimeParseException dateTimeParseException) {
            try {
                // Slash dates are read as year/month/day when the first part has four characters,
                // or as day/month/year when the last part does.
                if (d.contains("/")) {
                    String[] parts = d.split("/");
                    if (parts.length == 3) {
                        if (parts[0].length() == 4) {
                            parsedDate = LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                            return parsedDate.equals(LocalDate.now());
                        }
                        if (parts[2].length() == 4) {
                            parsedDate = LocalDate.of(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]), Integer.parseInt(parts[0]));
                            return parsedDate.equals(LocalDate.now());
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Last resort is a plain prefix match against today's ISO date text.
            String todayText = LocalDate.now().toString();
            return d.startsWith(todayText);
        }
    }
}
