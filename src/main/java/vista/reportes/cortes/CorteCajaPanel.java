/*
 * Builds the cash-cut screen: a top row with actions to perform a cut and show the current drawer
 * balance, a row of date-range shortcuts, and a history table held by HistorialCortesPanel. Each
 * shortcut creates a CorteCargaWorker. Its constructor asks the history panel for a loader, its
 * background thread fetches the first page, and done() hands that page back to the panel on the
 * event thread. A shared counter, contadorTareas, numbers each worker, so only the most recently
 * started query may update the table or report an error.
 */
package vista.reportes.cortes;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.LoadingPanel;

import telrotia.IconButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.Properties;
import java.util.function.Supplier;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import modelo.caja.Caja;
import modelo.cliente.Employee;
import modelo.reportes.FabricaReportes;
import modelo.reportes.FiltroReporte;
import modelo.reportes.HistorialReporte;
import modelo.reportes.ReportesCargaService;

import vista.mi_negocio.configuracion.CashDrawerDialog;

public final class CorteCajaPanel extends JPanel implements ActionListener {

    private JPanel northPanel, centerPanel;
    private final Employee contexto;
    private JFrame ventana;
    private IconButton corteButton, saldoButton, consultarButton, limpiarButton,
            todosButton, hoyButton, ayerButton, semanaButton, mesButton, anioButton;
    private HistorialCortesPanel cortesPanel;
    /**
     * Generation counter, read and bumped on the event thread; a worker whose stamp no longer
     * equals it has been superseded.
     */
    private long contadorTareas;

    public CorteCajaPanel(Employee contexto, JFrame ventana) {
        super(new BorderLayout());
        this.contexto = contexto;
        this.ventana = ventana;
        northPanel = new JPanel(new GridLayout(2, 1));
        centerPanel = new JPanel(new BorderLayout());

        corteButton = new IconButton("CORTE DE CAJA",
                "/i/do_corte_caja_35x35.png", KeyEvent.VK_R,
                "Atajo (alt + R)");
        saldoButton = new IconButton("SALDO ACTUAL",
                "/i/consultar_saldo_35x35.png", KeyEvent.VK_V,
                "Atajo (alt + V)");

        cortesPanel = new HistorialCortesPanel();

        // inicializa componentes
        consultarButton = new IconButton("",
                "/i/search_25x25.png", KeyEvent.VK_R,
                "CONSULTAR (ALT+R)", 12);
        limpiarButton = new IconButton("",
                "/i/clear_25x25.png", KeyEvent.VK_L,
                "LIMPIAR (ALT+L)", 12);
        todosButton = new IconButton(AppStrings.ALL_LABEL,
                "/i/search_25x25.png", KeyEvent.VK_T, 12);
        hoyButton = new IconButton("HOY",
                "/i/search_25x25.png", KeyEvent.VK_H, 12);
        ayerButton = new IconButton("AYER",
                "/i/search_25x25.png", KeyEvent.VK_A, 12);
        semanaButton = new IconButton("ESTA SEMANA",
                "/i/search_25x25.png", KeyEvent.VK_S, 12);
        mesButton = new IconButton("ESTE MES",
                "/i/search_25x25.png", KeyEvent.VK_M, 12);
        anioButton = new IconButton("ESTE AÑO",
                "/i/search_25x25.png", 12);

        // Bumps the counter once at build time, so the first worker created takes generation 2.
        contadorTareas++;

        hoyButton.requestFocus();

        JPanel captura = new JPanel(new FlowLayout());
        captura.add(corteButton);
        captura.add(saldoButton);

        northPanel.add(captura);

        JPanel botones = new JPanel(new FlowLayout());
        botones.add(hoyButton);
        botones.add(ayerButton);
        botones.add(semanaButton);
        botones.add(mesButton);
        botones.add(anioButton);
        botones.add(todosButton);
        botones.add(limpiarButton);

        northPanel.add(captura);

        // The date-shortcut row is always shown in normal mode; in limited mode it is shown only
        // when rolUsuario is 2.
        if (!AppUtils.modoLimitado
                || (AppUtils.modoLimitado && AppUtils.rolUsuario == 2)) {
            northPanel.add(botones);
        }

        centerPanel.add(cortesPanel);

        add(northPanel, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);

        corteButton.addActionListener(this);
        saldoButton.addActionListener(this);
        consultarButton.addActionListener(this);
        limpiarButton.addActionListener(this);
        hoyButton.addActionListener(this);
        ayerButton.addActionListener(this);
        semanaButton.addActionListener(this);
        mesButton.addActionListener(this);
        anioButton.addActionListener(this);
        todosButton.addActionListener(this);
    }

    /**
     * Runs one history query behind a modal progress dialog; it is created and executed from the
     * event thread by actionPerformed.
     */
    public final class CorteCargaWorker extends SwingWorker<HistorialReporte, Void> {

        private final LoadingPanel contenedor;
        private final JDialog dialogo;
        private final Date desde;
        private final Date hasta;
        private final long generacion;
        private final Supplier<HistorialReporte> proveedor;
        private final String errorCarga;

        public CorteCargaWorker(Frame ventana, Date desde, Date hasta) {
            this.contenedor = new LoadingPanel();
            this.contenedor.setBorder(new EmptyBorder(5, 5, 5, 5));
            this.dialogo
                    = new JDialog(ventana, "CORTE DE CAJA ...", true);
            this.dialogo.add(this.contenedor);
            this.dialogo.pack();
            this.dialogo.setLocationRelativeTo(ventana);
            this.dialogo.
                    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            // Copies the dates so later changes to the caller's Date objects cannot alter this
            // query.
            this.desde = desde == null ? null : new Date(desde.getTime());
            this.hasta = hasta == null ? null : new Date(hasta.getTime());
            // Takes a fresh generation. For example, clicking HOY (generation 2) and then ESTE MES
            // (generation 3) leaves contadorTareas at 3, so HOY's result is dropped if it arrives
            // last.
            this.generacion = ++contadorTareas;
            Supplier<HistorialReporte> proveedorAux = null;
            String errorAux = null;
            try {
                // Runs on the event thread: cargarCortes cancels any earlier load, points the
                // paginator at the new filter and returns the first-page fetch, which
                // doInBackground calls later.
                proveedorAux = cortesPanel.cargarCortes(
                        new ReportesCargaService(FabricaReportes.crearServicio()),
                        FabricaReportes.crearFiltro(this.desde,
                                this.hasta, 0, "TODOS",
                                FiltroReporte.OrigenFiltro.TODOS));
            } catch (Exception error) {
                // A failure while preparing is kept and rethrown from doInBackground, so done()
                // reports it through the same path as a query failure.
                errorAux = error.getMessage();
            }
            proveedor = proveedorAux;
            errorCarga = errorAux;
            // Once the worker starts, the dialog is shown in a later event-thread task because
            // setVisible on a modal dialog blocks until it closes. The state is checked again so
            // that a worker which already finished, and disposed its dialog, does not reopen it.
            addPropertyChangeListener(evt -> {
                if ("state".
                        equals(evt.getPropertyName())
                        && getState() == StateValue.STARTED) {
                    SwingUtilities.invokeLater(() -> {
                        if (getState() == StateValue.STARTED
                                && dialogo != null) {
                            dialogo.setVisible(true);
                        }
                    });
                }
            });
        }

        @Override
        protected HistorialReporte doInBackground() {
            if (errorCarga != null) {
                throw new IllegalArgumentException(errorCarga);
            }
            // Performs the first-page query off the event thread.
            return proveedor.get();
        }

        @Override
        protected void done() {
            try {
                // get() rethrows any failure from doInBackground wrapped in an ExecutionException,
                // which is caught below.
                HistorialReporte reporte = get();
                // Only the latest worker shows its page; results from superseded workers are
                // discarded without a message.
                if (generacion == contadorTareas) {
                    mostrarReporte(reporte);
                }
            } catch (Exception error) {
                if (generacion == contadorTareas) {
                    AppUtils.mostrarError("REPORTES",
                            "No se pudo consultar: " + error.getMessage(), 5);
                }
            } finally {
                // Disposing in finally closes the dialog after success, after failure and for
                // superseded workers alike.
                dialogo.dispose();
            }
        }
    }

    private void mostrarReporte(HistorialReporte reporte) {
        cortesPanel.mostrarPagina(reporte);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == corteButton) {
            Properties propiedades = AppUtils.cargarConfiguracion();

            // CONFIG holds a string of flags. When the character at cashCutIndex is '1',
            // imprimirCorte runs with the PRINTER and CODE settings before the cut dialog opens.
            if (propiedades.getProperty("CONFIG").charAt(
                    CashDrawerDialog.cashCutIndex) == '1') {
                AppUtils.imprimirCorte(propiedades.getProperty("PRINTER"),
                        propiedades.getProperty("CODE"));
            }
            new CorteCajaDialog(this.contexto, "CORTE DE CAJA").mostrar(this);
        }
        if (ae.getSource() == saldoButton) {
            // The balance is read from the drawer numbered by AppSetting.getCajaCount() and shown
            // formatted as money; the dialog gets an icon only if one loads.
            Caja caja = new Caja(AppSetting.getCajaCount());
            float saldo = caja.getSaldo();

            ImageIcon iconoDialogo = AppUtils.cargarIcono("dinero_caja_50x50.png");

            AppUtils.mostrarMensaje("SALDO ACTUAL [" + caja.getDescripcion() + "]",
                    AppUtils.formatearMoneda(saldo), 6,
                    iconoDialogo != null ? iconoDialogo.getImage() : null);
        }
        if (ae.getSource() == limpiarButton) {
            //Limpiamos control
            this.cortesPanel.limpiar();
        }
        if (ae.getSource() == todosButton) {
            AppUtils.animarBoton(todosButton, 5);
            // Both bounds are null, so the filter is built without dates.
            new CorteCargaWorker(ventana, null, null).execute();
        }
        if (ae.getSource() == hoyButton) {
            AppUtils.animarBoton(hoyButton, 5);
            // HOY and AYER pass only a start date (now, or now minus one day) and leave the end
            // null for crearFiltro to handle.
            new CorteCargaWorker(ventana, new Date(), null).execute();
        }
        if (ae.getSource() == ayerButton) {
            AppUtils.animarBoton(ayerButton, 5);
            new CorteCargaWorker(ventana, AppUtils.sumarDias(new Date(), -1),
                    null).execute();
        }
        if (ae.getSource() == semanaButton) {
            AppUtils.animarBoton(semanaButton, 5);
            // Last seven days: from now minus 7 days up to now.
            new CorteCargaWorker(ventana, AppUtils.sumarDias(new Date(), -7),
                    new Date()).execute();
        }
        if (ae.getSource() == mesButton) {
            AppUtils.animarBoton(mesButton, 5);
            // ESTE MES and ESTE AÑO run from the start of the current month or year up to now.
            new CorteCargaWorker(ventana, AppUtils.inicioMes(),
                    new Date()).execute();
        }
        if (ae.getSource() == anioButton) {
            AppUtils.animarBoton(anioButton, 5);
            new CorteCargaWorker(ventana, AppUtils.inicioAnio(),
                    new Date()).execute();
        }
    }
}
