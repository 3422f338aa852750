/*
 * Modal dialog where the user splits a returned quantity, in base units, over the lots recorded
 * for a sale line. Each lot is a table row showing lot, expiry, amount sold and an editable amount
 * to return. Every edit refreshes a label with what is still to assign. Accept passes the sold
 * lots, the chosen amounts and the target quantity to LotValidator, and the dialog closes only
 * when the validator agrees. The dialog is modal and shown from the constructor, so the
 * constructor returns only after it closes, and callers read isConfirmado and getLotesADevolver
 * right after building it.
 */
package vista.reportes.detalle;

import api.AppStrings;
import api.AppUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import telrotia.OptionDialog;
import modelo.ventas.DetalleVenta;
import modelo.ventas.DetalleVentaLoteCaducidad;
import modelo.ventas.LotValidator;

public final class LoteDevolucionDialog extends JDialog {
    private final LoteTableModel tabla;
    private final JLabel lblRestante;
    private final int cantidad;
    private final ArrayList<DetalleVentaLoteCaducidad> lotes;
    private boolean confirmado;

    /**
     * With prellenar, each row starts at its sold amount, as when a whole sale is cancelled.
     * Otherwise every row starts at 0.
     */
    public LoteDevolucionDialog(DetalleVenta detalle, int cantidad, boolean prellenar) {
        this.cantidad = cantidad;
        // The model copies this list, so its rows keep the order the lots had here.
        this.lotes = detalle.getListaDetalleVentaLoteCaducidad();
        this.tabla = new LoteTableModel(lotes, prellenar);
        this.lblRestante = new JLabel();
        super.setIconImage(AppUtils.cargarImagen("icon.png").getImage());
        super.setTitle("LOTES A DEVOLVER");
        super.setModal(true);
        super.setLayout(new BorderLayout());
        super.setSize(680, 360);
        super.setLocationRelativeTo(null);
        super.setAlwaysOnTop(true);
        super.setResizable(false);

        JLabel lblInfo = new JLabel(detalle.getProducto().getDescripcion() + " - " + detalle.getPresentacion());
        lblInfo.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        super.add(lblInfo, BorderLayout.NORTH);

        JTable table = new JTable(tabla);
        table.setRowHeight(24);
        // Every cell edit fires a model event that recomputes the pending label.
        table.getModel().addTableModelListener((TableModelEvent event) -> actualizarRestante());
        super.add(new JScrollPane(table), BorderLayout.CENTER);

        JButton btnAceptar = new JButton(AppStrings.ACCEPT_LABEL, OptionDialog.iconoAceptar());
        JButton btnCancelar = new JButton(AppStrings.CANCEL_LABEL, OptionDialog.iconoCancelar());
        btnAceptar.addActionListener((ActionEvent event) -> {
            LotValidator validador = new LotValidator();
            LotValidator.ValidationResult resultado = validador.validate(lotes, tabla.getLotesSeleccionados(), cantidad);
            // An invalid split leaves the dialog open with the validator's message, and confirmado
            // stays false.
            if (!resultado.isOk()) {
                JOptionPane.showMessageDialog(this, resultado.getMessage(), "LOTES", JOptionPane.WARNING_MESSAGE);
                return;
            }
            confirmado = true;
            dispose();
        });
        // Cancelling, like closing the window, leaves confirmado false. The caller then drops the
        // whole operation.
        btnCancelar.addActionListener((ActionEvent event) -> dispose());

        JPanel panelSur = new JPanel(new BorderLayout());
        JPanel panelBotones = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panelBotones.add(btnAceptar);
        panelBotones.add(btnCancelar);
        panelSur.add(lblRestante, BorderLayout.WEST);
        panelSur.add(panelBotones, BorderLayout.EAST);
        super.add(panelSur, BorderLayout.SOUTH);

        // The label is set before the dialog is shown, because setVisible blocks here until the
        // dialog is disposed.
        actualizarRestante();
        super.setVisible(true);
    }

    private void actualizarRestante() {
        // Example: with 30 to return and 12 and 10 entered, the label shows 8. Assigning too much
        // shows a negative number.
        int restante = cantidad - tabla.getTotalCantidades();
        lblRestante.setText("  " + AppStrings.PENDING_LABEL + " : " + restante);
    }

    public boolean isConfirmado() {
        return confirmado;
    }

    public ArrayList<DetalleVentaLoteCaducidad> getLotesADevolver() {
        return tabla.getLotesSeleccionados();
    }

    private static final class LoteTableModel extends AbstractTableModel {
        private static final String[] COLUMNAS = {"LOTE", "CADUCIDAD", "VENDIDO", "DEVOLVER"};
        private final ArrayList<DetalleVentaLoteCaducidad> lotes;
        /**
         * Return amounts, one per row, at the same index as the lot in lotes.
         */
        private final ArrayList<Integer> cantidades;

        LoteTableModel(List<DetalleVentaLoteCaducidad> lotes, boolean prellenar) {
            this.lotes = new ArrayList<>(lotes);
            this.cantidades = new ArrayList<>();
            for (DetalleVentaLoteCaducidad lote : this.lotes) {
                // Sold amounts are truncated to whole units.
                cantidades.add(prellenar ? (int) lote.getCantidad() : 0);
            }
        }

        @Override
        public int getRowCount() {
            return lotes.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNAS.length;
        }

        @Override
        public String getColumnName(int columna) {
            return COLUMNAS[columna];
        }

        @Override
        public Object getValueAt(int fila, int columna) {
            DetalleVentaLoteCaducidad lote = lotes.get(fila);
            return switch (columna) {
                case 0 -> lote.getLote();
                case 1 -> lote.getFechaCaducidad();
                // The sold amount is shown as a whole number.
                case 2 -> (int) lote.getCantidad();
                case 3 -> cantidades.get(fila);
                default -> "";
            };
        }

        @Override
        public boolean isCellEditable(int fila, int columna) {
            // Only the return column can be edited.
            return columna == 3;
        }

        @Override
        public void setValueAt(Object valor, int fila, int columna) {
            if (columna != 3) {
                return;
            }
            int cantidad = 0;
            try {
                // Text that isn't a whole number becomes 0, and negatives are clamped to 0, so
                // '-5' and 'abc' both store 0.
                cantidad = Integer.parseInt(String.valueOf(valor).trim());
            } catch (NumberFormatException ignorada) {
            }
            cantidades.set(fila, Math.max(cantidad, 0));
            fireTableRowsUpdated(fila, fila);
        }

        @Override
        public Class<?> getColumnClass(int columna) {
            // Integer columns make the JTable use its number editor and right alignment for the
            // sold and return amounts.
            return (columna == 2 || columna == 3) ? Integer.class : String.class;
        }

        int getTotalCantidades() {
            return cantidades.stream().mapToInt(Integer::intValue).sum();
        }

        /**
         * Returns only rows with a positive amount. Each becomes a new object that keeps the line
         * id, lot, expiry and final stock, with the return amount as its quantity.
         */
        ArrayList<DetalleVentaLoteCaducidad> getLotesSeleccionados() {
            ArrayList<DetalleVentaLoteCaducidad> seleccionados = new ArrayList<>();
            for (int fila = 0; fila < lotes.size(); fila++) {
                int cantidad = cantidades.get(fila);
                if (cantidad <= 0) {
                    continue;
                }
                DetalleVentaLoteCaducidad lote = lotes.get(fila);
                seleccionados.add(new DetalleVentaLoteCaducidad(lote.getIdDetalleVenta(), lote.getLote(),
                        lote.getFechaCaducidad(), lote.getExistenciaFinal(), cantidad));
            }
            return seleccionados;
        }
    }
}
