/*
 * Modal dialog that sends one card charge to a Mercado Pago Point terminal and waits for its
 * outcome. showAndAwaitApproval starts a push-event listener, sends the charge through
 * SendPaymentWorker, then blocks in setVisible until the dialog hides. Status arrives from
 * filtered push events and, after a successful send, from PollPaymentWorker every 3 s; both paths
 * end in onPaymentUpdate on the event thread. The volatile flags finished, approved and orderId
 * are shared with the workers: finished stops further updates and poll work, and approved is what
 * showAndAwaitApproval returns.
 */
package vista.venta_productos.pago_terminal;

import api.AppStrings;
import api.AppUtils;

import api.licences_ml.MercadoPagoService;

import telrotia.IconButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.UUID;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * ════════════════════════════════════════════════════════════════════════════
 * PointTerminalDialog — Cobro con Terminal Mercado Pago Point
 * ════════════════════════════════════════════════════════════════════════════
 *
 *  Flujo:
 *  1. Se abre el diálogo y de inmediato envía el cobro a la terminal física.
 *
 *  2. En paralelo escucha los eventos push de estado ('mp_payment_update')
 *     de esta venta. Una vez enviado el cobro, además consulta el estado
 *     cada 3 s.
 *
 *  3. Estados posibles:
 *       ON_TERMINAL                            → "Procesando tarjeta en la terminal..."
 *       PROCESSED / APPROVED                   → PAGADO ✓ (cierra con approved=true)
 *       CANCELED / CANCELLED / ERROR / FAILED  → Rechazado / Cancelado ✗
 * ════════════════════════════════════════════════════════════════════════════
 */
public final class PointTerminalDialog extends JDialog {

    // Identificador POS; los eventos push se filtran por su venta_uuid.
    final String posId      = "pos-" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    /**
     * Charge amount sent to the terminal as given; it is also shown formatted in amountLabel.
     */
    final float  amount;
    /**
     * Either "debit_card" or "credit_card", derived once in the constructor from the payment
     * method.
     */
    final String cardType;
    final String description;

    private javax.swing.JLabel amountLabel;
    /**
     * Package-visible so the workers in this package can update status, detail, progress and
     * buttons from their done() callbacks.
     */
    javax.swing.JLabel statusLabel;
    javax.swing.JLabel detailLabel;
    javax.swing.JProgressBar progressBar;
    javax.swing.JButton retryButton;
    javax.swing.JButton registerWithoutTerminalButton;
    private IconButton cancelButton;

    /**
     * Listener thread returned by the service; interrupted and cleared once the modal returns.
     */
    private Thread       sseThread;
    /**
     * Fallback poll timer, created only after a successful send and stopped once the modal
     * returns.
     */
    private Timer        pollTimer;

    /**
     * Value returned by showAndAwaitApproval; set true by an approved update or the
     * manual-register confirmation, and false by the cancel worker.
     */
    volatile boolean approved = false;
    /**
     * Once true, onPaymentUpdate, the poll ticks and PollPaymentWorker ignore further results, and
     * cancelPayment just closes the dialog.
     */
    volatile boolean finished = false;
    /**
     * Mercado Pago order id from the send response or later updates; null until a successful send,
     * and CancelPaymentWorker calls the service only when it is set.
     */
    volatile String  orderId  = null;
    /**
     * Payment id shown as the folio on approval, with orderId as the fallback.
     */
    private volatile String  folio    = null;

    public PointTerminalDialog(Window owner,
                               float amount,
                               PaymentMethod paymentMethod,
                               String description) {
        super(owner, "Cobro con Terminal Mercado Pago Point",
              ModalityType.APPLICATION_MODAL);
        this.amount      = amount;
        // Any method other than TARJETA_DEBITO, a null one included, maps to credit_card.
        this.cardType    = paymentMethod == PaymentMethod.TARJETA_DEBITO ? "debit_card" : "credit_card";
        // A null or blank description falls back to a default label; otherwise it is trimmed, e.g.
        // "  Venta 12 " becomes "Venta 12".
        this.description = description == null || description.trim().isEmpty()
                ? "Venta ExamplePOS" : description.trim();

        setSize(440, 280);
        setResizable(false);
        setLocationRelativeTo(getOwner());
        setLayout(new BorderLayout(0, 10));

        // ── CENTRO ────────────────────────────────────────────────
        javax.swing.JPanel center = new javax.swing.JPanel();
        center.setLayout(new javax.swing.BoxLayout(center, javax.swing.BoxLayout.Y_AXIS));
        center.setBorder(javax.swing.BorderFactory.createEmptyBorder(20, 24, 12, 24));

        javax.swing.JLabel titleLbl = new javax.swing.JLabel(
                "TERMINAL MERCADO PAGO POINT", javax.swing.SwingConstants.CENTER);
        titleLbl.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);
        titleLbl.setFont(new java.awt.Font(AppStrings.FONT_FAMILY, java.awt.Font.BOLD, 13));
        titleLbl.setForeground(new java.awt.Color(0, 120, 180));

        amountLabel = new javax.swing.JLabel(
                AppUtils.formatCurrency(amount), javax.swing.SwingConstants.CENTER);
        amountLabel.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);
        amountLabel.setFont(new java.awt.Font(AppStrings.FONT_FAMILY, java.awt.Font.BOLD, 34));

        statusLabel = new javax.swing.JLabel(
                "Enviando cobro a la terminal física...",
                javax.swing.SwingConstants.CENTER);
        statusLabel.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);
        statusLabel.setFont(new java.awt.Font(AppStrings.FONT_FAMILY, java.awt.Font.BOLD, 14));
        statusLabel.setForeground(new java.awt.Color(30, 41, 59));

        detailLabel = new javax.swing.JLabel(
                "Por favor espere un momento",
                javax.swing.SwingConstants.CENTER);
        detailLabel.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);
        detailLabel.setFont(new java.awt.Font(AppStrings.FONT_FAMILY, java.awt.Font.PLAIN, 12));
        detailLabel.setForeground(new java.awt.Color(100, 116, 139));

        // Indicador de progreso indeterminado
        progressBar = new javax.swing.JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setMaximumSize(new java.awt.Dimension(360, 10));
        progressBar.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);

        center.add(titleLbl);
        center.add(javax.swing.Box.createVerticalStrut(8));
        center.add(amountLabel);
        center.add(javax.swing.Box.createVerticalStrut(14));
        center.add(progressBar);
        center.add(javax.swing.Box.createVerticalStrut(14));
        center.add(statusLabel);
        center.add(javax.swing.Box.createVerticalStrut(4));
        center.add(detailLabel);
        add(center, BorderLayout.CENTER);

        // ── FOOTER ───────────────────────────────────────────────
        javax.swing.JPanel footer = new javax.swing.JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));

        retryButton = new javax.swing.JButton("Reintentar envío");
        retryButton.setVisible(false);
        // Retry resends the charge with the same posId, so push events for it still pass the
        // listener's filter.
        retryButton.addActionListener(e -> sendPayment());

        registerWithoutTerminalButton = new javax.swing.JButton("Registrar sin terminal");
        registerWithoutTerminalButton.setVisible(false);
        registerWithoutTerminalButton.setToolTipText(
                "Continúa el registro de la venta si cobraste manualmente en la terminal");
        // Lets the dialog close as approved with no terminal confirmation, after the user confirms
        // the card was charged manually; the button is shown only after a failed send.
        registerWithoutTerminalButton.addActionListener(e -> {
            int confirm = JOptionPane.showConfirmDialog(this,
                    "¿Confirmas que el cobro ya fue realizado directamente en la terminal física?",
                    "Confirmar cobro manual",
                    JOptionPane.YES_NO_OPTION);
            if (confirm == JOptionPane.YES_OPTION) {
                finished = true;
                approved = true;
                setVisible(false);
                dispose();
            }
        });

        cancelButton = new IconButton(AppStrings.CANCEL_LABEL, "/i/cancel_red_25x25.png");
        cancelButton.addActionListener(e -> cancelPayment());

        footer.add(retryButton);
        footer.add(registerWithoutTerminalButton);
        footer.add(cancelButton);
        add(footer, BorderLayout.SOUTH);

        // Closing the window is routed through cancelPayment so a pending terminal order is
        // cancelled before the dialog goes away.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public final void windowClosing(java.awt.event.WindowEvent e) { cancelPayment(); }
        });
    }

    // Muestra el diálogo y bloquea hasta que se apruebe, cancele o cierre.
    // Arranca primero el listener de eventos, luego envía el cobro.
    public boolean showAndAwaitApproval() {
        // Arrancar listener de eventos (para recibir push de estado)
        sseThread = MercadoPagoService.startEventListener((eventType, data) -> {
            // Runs on the listener thread: only 'mp_payment_update' events whose venta_uuid equals
            // this dialog's posId are handled, so events for other sales are dropped.
            if (!"mp_payment_update".equalsIgnoreCase(eventType) || data == null) return;
            String uuid = data.optString("venta_uuid", "");
            if (!posId.equals(uuid)) return;

            MercadoPagoService.PaymentOrderResult result =
                    MercadoPagoService.parseOrderResponse(data, posId);
            // Parsing stays on the listener thread; the update is moved to the event thread
            // because onPaymentUpdate changes Swing components.
            javax.swing.SwingUtilities.invokeLater(() -> onPaymentUpdate(result));
        });

        // Enviar el cobro (se ejecuta en segundo plano)
        sendPayment();

        // Abrir modal — bloquea hasta que se oculte
        setVisible(true);

        // Limpiar recursos al cerrar
        if (pollTimer != null) { pollTimer.stop(); pollTimer = null; }
        // Runs after the modal is hidden by any path (approval, cancel, manual register), so the
        // timer and listener stop with the dialog.
        if (sseThread != null) { sseThread.interrupt(); sseThread = null; }

        // False unless an approval or the manual registration set it before the dialog closed.
        return approved;
    }

    /** Inicia la consulta de estado cada 3 s como respaldo de los eventos push. */
    void startPolling() {
        // Stopping an earlier timer keeps a retry from leaving two timers polling at once.
        if (pollTimer != null) pollTimer.stop();
        pollTimer = new Timer(3000, e -> {
            // Ticks after a final result do nothing; the timer itself keeps running until
            // showAndAwaitApproval stops it.
            if (finished) return;
            // Each tick starts a new worker, so the status query runs off the event thread.
            new PollPaymentWorker(this).execute();
        });
        pollTimer.start();
    }

    // ═════════════════════════════════════════════════════════════
    // ACCIONES
    // ═════════════════════════════════════════════════════════════

    private void sendPayment() {
        // Resets the UI to the sending state so a retry after a failure looks like the first
        // attempt.
        retryButton.setVisible(false);
        registerWithoutTerminalButton.setVisible(false);
        progressBar.setIndeterminate(true);
        statusLabel.setText("Enviando cobro a la terminal física...");
        statusLabel.setForeground(new java.awt.Color(30, 41, 59));
        detailLabel.setText("Despertando terminal Mercado Pago Point...");

        // The worker's done() either shows the failure with the retry and manual buttons, or
        // stores orderId and starts polling.
        new SendPaymentWorker(this).execute();
    }

    // Manejador principal de actualizaciones (desde eventos push o consulta).
    final void onPaymentUpdate(MercadoPagoService.PaymentOrderResult r) {
        // Ignored after a final state, so a late push event or poll result cannot change a closed
        // dialog's outcome.
        if (finished || r == null) return;

        // Ids are only overwritten by non-null values, so a partial update keeps ids learned
        // earlier.
        if (r.mpOrderId  != null) orderId = r.mpOrderId;
        if (r.mpPaymentId != null) folio  = r.mpPaymentId;

        // ── APROBADO ──────────────────────────────────────────────
        if ("PROCESSED".equalsIgnoreCase(r.status)
                || "APPROVED".equalsIgnoreCase(r.status)) {
            // Setting finished before closing stops poll work and later updates.
            finished = true;
            approved = true;
            progressBar.setIndeterminate(false);
            progressBar.setValue(100);
            statusLabel.setText("¡PAGO APROBADO EN TERMINAL!");
            statusLabel.setForeground(new java.awt.Color(22, 163, 74));
            // Shows the payment id when known, else the order id.
            detailLabel.setText("Folio MP: " + (folio != null ? folio : orderId));
            AppUtils.showNotification("MERCADO PAGO POINT", "¡Cobro con tarjeta aprobado exitosamente!", 4);
            setVisible(false);
            dispose();
            return;
        }

        // ── RECHAZADO / CANCELADO / FALLIDO ───────────────────────
        if ("CANCELED".equalsIgnoreCase(r.status)
                || "CANCELLED".equalsIgnoreCase(r.status)
                || "ERROR".equalsIgnoreCase(r.status)
                || "FAILED".equalsIgnoreCase(r.status)) {
            // A rejection is not final: finished stays false, polling continues, and the user may
            // retry or cancel; the manual-register button is not shown on this path.
            progressBar.setIndeterminate(false);
            statusLabel.setText("Pago rechazado o cancelado en la terminal");
            statusLabel.setForeground(new java.awt.Color(220, 38, 38));
            detailLabel.setText(r.statusDetail != null
                    ? "Detalle: " + r.statusDetail : "Puede reintentar o cancelar.");
            retryButton.setVisible(true);
            return;
        }

        // ── EN PROCESO ────────────────────────────────────────────
        if ("ON_TERMINAL".equalsIgnoreCase(r.status)) {
            statusLabel.setText("Procesando tarjeta en la terminal...");
            statusLabel.setForeground(new java.awt.Color(0, 120, 180));
        }
    }

    private void cancelPayment() {
        // After a final result there is no pending order to cancel, so the dialog just closes.
        if (finished) { setVisible(false); dispose(); return; }
        // Disabled so repeated clicks on it don't start more cancel workers; the dialog closes in
        // the worker's done().
        cancelButton.setEnabled(false);
        statusLabel.setText("Cancelando orden en la terminal...");
        new CancelPaymentWorker(this).execute();
    }

}
