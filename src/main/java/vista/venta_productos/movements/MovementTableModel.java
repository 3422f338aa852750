/*
 * Table model for the wallet movement history, where each movement record becomes one row of
 * thirteen columns running from ids through balances to the date. setMovements refills the list in
 * place and signals a full change. getMovement is the bounds-checked lookup the panel uses after
 * converting a view row to a model row. The static column indexes let the panel attach currency
 * renderers without hard-coding positions.
 */
package vista.venta_productos.movements;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.ventas.MovimientoMonedero;

/**
 * Modelo de la tabla que muestra el historial de movimientos del monedero
 * electrónico.
 */
public final class MovementTableModel extends AbstractTableModel {

    /**
     * setMovements modifies this list in place, so it must be a modifiable list.
     */
    private final List<MovimientoMonedero> movements;
    /**
     * The order here fixes the column indexes used by getValueAt and by the static constants
     * below.
     */
    private final String[] columnNames = {
        "#",
        "# Cliente",
        "# Caja",
        "# Venta",
        "# Usuario",
        "Movimiento",
        "Total Venta",
        "Puntos Generados",
        "Saldo Inicial",
        "Saldo Agregado",
        "Saldo Usado",
        "Saldo Final",
        "Fecha"
    };

    public MovementTableModel(List<MovimientoMonedero> movements) {
        this.movements = movements;
    }

    public final void setMovements(List<MovimientoMonedero> movimientos) {
        this.movements.clear();
        this.movements.addAll(movimientos);
        this.fireTableDataChanged();
    }

    public final MovimientoMonedero getMovement(int row) {
        // Returns null for any row outside the list, which the panel treats the same as no
        // selection.
        if (row >= 0 && row < this.movements.size()) {
            return this.movements.get(row);
        }
        return null;
    }

    @Override
    public final int getRowCount() {
        return this.movements.size();
    }

    @Override
    public final int getColumnCount() {
        return this.columnNames.length;
    }

    @Override
    public final String getColumnName(int column) {
        return this.columnNames[column];
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // Unlike getMovement, this does no bounds check, so an invalid row index throws from the
        // list.
        final MovimientoMonedero mov = this.movements.get(rowIndex);
        switch (columnIndex) {
            case 0 -> {
                return mov.getId();
            }
            case 1 -> {
                return mov.getIdCliente();
            }
            case 2 -> {
                return mov.getIdCaja();
            }
            case 3 -> {
                return mov.getIdVenta();
            }
            case 4 -> {
                return mov.getIdEmpleado();
            }
            case 5 -> {
                return mov.getMovimiento();
            }
            case 6 -> {
                return mov.getTotalVenta();
            }
            case 7 -> {
                return mov.getPuntosGenerados();
            }
            case 8 -> {
                return mov.getSaldoInicial();
            }
            case 9 -> {
                return mov.getSaldoAgregado();
            }
            case 10 -> {
                return mov.getSaldoUsado();
            }
            case 11 -> {
                return mov.getSaldoFinal();
            }
            case 12 -> {
                return mov.getFecha();
            }
        }
        // Column indexes past 12 yield null.
        return null;
    }

    /**
     * Each constant must equal its header's position in columnNames: 6 is Total Venta, and 8 to 11
     * are the four balance columns.
     */
    static int totalColumn = 6;
    static int initialBalanceColumn = 8;
    static int addedBalanceColumn = 9;
    static int usedBalanceColumn = 10;
    static int finalBalanceColumn = 11;
}
