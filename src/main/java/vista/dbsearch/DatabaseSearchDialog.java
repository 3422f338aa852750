/*
 * Runs a modal progress dialog that looks for installed point-of-sale systems, or for the iSypos
 * database, depending on AppUtils.isPosSearchMode(). A SwingWorker fans each candidate from
 * PosModels out to a small thread pool and publishes SearchProgress records. process() uses those
 * records on the event thread to move the progress bar and collect found systems, and done()
 * switches the dialog to its finished state. Every exit path disposes the dialog and hands the
 * result consumer a list: the import button passes a copy of the found systems, while cancel,
 * Escape, the close box and the Cerrar button pass an empty list.
 */
package vista.dbsearch;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Dialog that searches in the background for installed point-of-sale systems
 * (or the iSypos database), lists the detected systems and lets the user
 * import them with the "Importar Datos" button.
 */
public final class DatabaseSearchDialog extends JDialog {

    /**
     * Called at most once per exit path: with a copy of foundSystems on import, or with an empty
     * list on cancel, on close, or when the search finds nothing.
     */
    private final Consumer<List<PosModels.FoundSystem>> resultConsumer;
    /**
     * Changed only inside process() on the event thread, in the order the published entries
     * arrive, so the last element is always the newest detection that showDetection() reports.
     */
    private final List<PosModels.FoundSystem> foundSystems = new ArrayList<>();
    /**
     * Volatile because the event thread sets it while pool threads and the worker thread read it;
     * pool tasks check it because they do not see the SwingWorker's own cancelled state.
     */
    private volatile boolean cancelled = false;

    // UI Components
    private JLabel titleLabel;
    private JLabel detailLabel;
    private JProgressBar progressBar;
    private JLabel statusLabel;
    private JPanel foundPanel;
    private JPanel resultsPanel;
    private JScrollPane resultsScroll;
    private IconButton importButton;
    private IconButton cancelButton;

    /**
     * Started at the end of the constructor, so the search is already running when the dialog is
     * first shown.
     */
    private SwingWorker<Boolean, SearchProgress> searchWorker;

    /**
     * Show the dialog on the EDT.
     */
    public static void show(JFrame parent, Consumer<List<PosModels.FoundSystem>> onResult) {
        // Building the dialog inside invokeLater keeps all Swing work on the event thread; because
        // the dialog is modal, setVisible blocks that lambda until the dialog is disposed.
        SwingUtilities.invokeLater(() -> {
            DatabaseSearchDialog dialog = new DatabaseSearchDialog(parent, onResult);
            dialog.setVisible(true);
        });
    }

    private DatabaseSearchDialog(JFrame parent, Consumer<List<PosModels.FoundSystem>> onResult) {
        // The title, labels and finished texts all branch on isPosSearchMode(), which is queried
        // again at each use rather than cached.
        super(parent, AppUtils.isPosSearchMode() ? "Buscando Puntos de Venta" : "Buscando Base de Datos iSypos", true);
        this.resultConsumer = onResult;

        // ── Layout ───────────────────────────────────────────────────────────
        setLayout(new BorderLayout());

        // ── Icon ─────────────────────────────────────────────────────────────
        try {
            // A missing or unreadable window icon is swallowed so that it cannot stop the dialog
            // from opening.
            setIconImage(AppUtils.loadImage("icon.png"));
        } catch (Exception ignored) {
        }

        // ── Progress Bar ─────────────────────────────────────────────────────
        progressBar = new JProgressBar(0, 100);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));
        progressBar
                .setString(AppUtils.isPosSearchMode() ? "Iniciando búsqueda..." : "Buscando base de datos iSypos...");
        progressBar.setPreferredSize(new Dimension(500, 26));
        progressBar.setMinimumSize(new Dimension(440, 26));
        // The height is pinned to 26 in the preferred, minimum and maximum sizes, so the BoxLayout
        // can only stretch the bar horizontally.
        progressBar.setMaximumSize(new Dimension(Short.MAX_VALUE, 26));

        // ── Status Label ─────────────────────────────────────────────────────
        statusLabel = new JLabel(AppUtils.isPosSearchMode() ? "Buscando sistemas instalados en tu equipo..."
                : "Buscando base de datos iSypos en MySQL / MariaDB...", SwingConstants.LEFT);
        statusLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        statusLabel.setForeground(new Color(60, 70, 85));
        statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // ── Found Systems Panel ──────────────────────────────────────────────
        resultsPanel = new JPanel();
        resultsPanel.setLayout(new BoxLayout(resultsPanel, BoxLayout.Y_AXIS));
        resultsPanel.setBackground(Color.WHITE);
        resultsScroll = new JScrollPane(resultsPanel);
        resultsScroll.setBorder(BorderFactory.createLineBorder(new Color(210, 220, 230), 1));
        resultsScroll.setPreferredSize(new Dimension(500, 90));
        resultsScroll.setMaximumSize(new Dimension(Short.MAX_VALUE, 110));
        // Both the scroll area and its holder panel stay hidden until showDetection() reveals them
        // on the first hit.
        resultsScroll.setVisible(false);

        foundPanel = new JPanel();
        foundPanel.setLayout(new BoxLayout(foundPanel, BoxLayout.Y_AXIS));
        foundPanel.setOpaque(false);
        foundPanel.setVisible(false);
        foundPanel.add(resultsScroll);

        // ── Buttons ──────────────────────────────────────────────────────────
        importButton = new IconButton("Importar Datos", "/i/magic_25x25.png", KeyEvent.VK_I,
                "Detener búsqueda e importar datos del sistema encontrado", 13);
        importButton.setPreferredSize(new Dimension(160, 34));
        importButton.setVisible(false);
        // Import stops the search early and still delivers whatever has been found so far. The
        // consumer receives a new ArrayList, so later changes to foundSystems cannot reach it.
        importButton.addActionListener(e -> {
            cancelled = true;
            if (searchWorker != null && !searchWorker.isDone())
                searchWorker.cancel(true);
            dispose();
            if (resultConsumer != null)
                resultConsumer.accept(new ArrayList<>(foundSystems));
        });

        cancelButton = new IconButton("Cancelar", "/i/cancel_red_25x25.png", KeyEvent.VK_C,
                "Cancelar búsqueda", 13);
        cancelButton.setPreferredSize(new Dimension(120, 34));
        // Cancel, Escape and the window close box all lead to cancelSearch(), so every one of them
        // reports an empty result.
        cancelButton.addActionListener(e -> cancelSearch());

        // ── Main content panel ───────────────────────────────────────────────
        // Top: icon + title
        JPanel topPanel = new JPanel(new BorderLayout(14, 10));
        topPanel.setBackground(new Color(242, 246, 250));
        topPanel.setBorder(BorderFactory.createEmptyBorder(12, 18, 12, 18));

        topPanel.add(new JLabel(AppUtils.loadIcon("icon_50x50.png")), BorderLayout.WEST);

        JPanel titleTextPanel = new JPanel();
        titleTextPanel.setLayout(new BoxLayout(titleTextPanel, BoxLayout.Y_AXIS));
        titleTextPanel.setOpaque(false);

        titleLabel = new JLabel(
                AppUtils.isPosSearchMode() ? "<html><b>Buscando Puntos de Venta Instalados</b></html>"
                        : "<html><b>Buscando Base de Datos iSypos</b></html>");
        titleLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 15));

        detailLabel = new JLabel(AppUtils.isPosSearchMode()
                ? "Verificando si tienes un sistema anterior para importar tus datos..."
                : "Buscando base de datos iSypos en MySQL / MariaDB local...");
        detailLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 12));
        detailLabel.setForeground(new Color(100, 105, 115));

        titleTextPanel.add(titleLabel);
        titleTextPanel.add(Box.createVerticalStrut(3));
        titleTextPanel.add(detailLabel);

        topPanel.add(titleTextPanel, BorderLayout.CENTER);
        add(topPanel, BorderLayout.NORTH);

        // Center: status + progress + found panel
        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
        centerPanel.setBorder(BorderFactory.createEmptyBorder(12, 18, 8, 18));

        progressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
        foundPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        centerPanel.add(statusLabel);
        centerPanel.add(Box.createVerticalStrut(6));
        centerPanel.add(progressBar);
        centerPanel.add(Box.createVerticalStrut(8));
        centerPanel.add(foundPanel);

        add(centerPanel, BorderLayout.CENTER);

        // Bottom: buttons
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 8));
        btnPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 10, 16));
        btnPanel.add(importButton);
        btnPanel.add(cancelButton);
        add(btnPanel, BorderLayout.SOUTH);

        // ── Start search in background ───────────────────────────────────────
        searchWorker = new SwingWorker<Boolean, SearchProgress>() {

            @Override
            protected Boolean doInBackground() {
                // totalToScan counts every number from the first candidate up to 61 inclusive,
                // even those that isCandidate rejects. For example, first = 50 gives 61 - 50 + 1 =
                // 12, and that value becomes the denominator of the progress bar.
                int first = PosModels.firstCandidate();
                int totalToScan = 61 - first + 1;
                List<Integer> candidates = new ArrayList<>();
                for (int p = first; p <= 61; p++)
                    if (PosModels.isCandidate(p))
                        candidates.add(p);

                java.util.concurrent.atomic.AtomicInteger progress = new java.util.concurrent.atomic.AtomicInteger(
                        0);
                // The pool size is the processor count clamped to 4..12. With 2 cores the pool has
                // 4 threads; with 16 cores it has 12.
                int pool_size = Math.min(12, Math.max(4, Runtime.getRuntime().availableProcessors()));
                java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors
                        .newFixedThreadPool(pool_size);

                try {
                    java.util.List<java.util.concurrent.Future<?>> futures = new java.util.ArrayList<>();
                    for (int port : candidates) {
                        // Each candidate runs as its own task. Detection and publishing happen off
                        // the event thread; publish() queues the records for process().
                        futures.add(pool.submit(() -> {
                            // A task that starts after a cancel returns without probing and
                            // without advancing the counter.
                            if (isCancelled() || cancelled)
                                return;
                            String name = PosModels.candidateName(port);
                            List<PosModels.FoundSystem> entries = PosModels.detectSystems(port);
                            // The counter is shared by all pool threads, so done is the number of
                            // completed probes at that moment, whatever order they finish in. One
                            // record without an entry marks the step, then one record follows for
                            // each system detected.
                            int done = progress.incrementAndGet();
                            publish(new SearchProgress(done, totalToScan, name, null));
                            if (entries != null && !entries.isEmpty()) {
                                for (PosModels.FoundSystem entry : entries) {
                                    publish(new SearchProgress(done, totalToScan, name, entry));
                                }
                            }
                        }));
                    }

                    // The futures are awaited in the order they were submitted, with up to 15
                    // seconds each. Timeouts and task failures are ignored, so one slow or failing
                    // candidate cannot end the wait for the others, and a cancel stops the waiting
                    // at the next future.
                    for (java.util.concurrent.Future<?> f : futures) {
                        if (isCancelled() || cancelled)
                            break;
                        try {
                            f.get(15, java.util.concurrent.TimeUnit.SECONDS);
                        } catch (Exception ignore) {
                        }
                    }
                } finally {
                    // shutdown() refuses new work but lets tasks already running finish. It runs
                    // in finally so the pool threads are released even when the loop breaks early.
                    pool.shutdown();
                }
                // The result value is never read; done() bases its decision only on the cancel
                // flags and on foundSystems.
                return Boolean.TRUE;
            }

            @Override
            protected void process(List<SearchProgress> chunks) {
                // process() runs on the event thread. Records still queued after a cancel are
                // dropped so that they do not change a dialog that is being disposed.
                if (chunks.isEmpty() || isCancelled() || cancelled)
                    return;
                boolean foundChanged = false;
                for (SearchProgress current : chunks) {
                    // For example, index 3 of total 12 gives 300 / 12 = 25, so the bar shows "25%
                    // (3/12)". Records that carry an entry also move the bar.
                    int percent = (current.index * 100) / current.total;
                    progressBar.setValue(percent);
                    progressBar.setString(percent + "%" + " (" + current.index + "/" + current.total + ")");

                    if (current.entry == null) {
                        // The per-candidate "Comprobando" text is shown only until the first
                        // detection, so the success message is not overwritten by later progress.
                        if (foundSystems.isEmpty()) {
                            statusLabel.setText("Comprobando: " + current.systemName + "...");
                        }
                        continue;
                    }

                    foundSystems.add(current.entry);
                    foundChanged = true;
                }
                // The panel is rebuilt once per chunk, not once per entry, even if several systems
                // arrive together.
                if (foundChanged)
                    showDetection();
            }

            @Override
            protected void done() {
                // After a cancel or an import the consumer has already been called, so done() does
                // nothing.
                if (cancelled || isCancelled())
                    return;
                // If nothing was found, the dialog closes on its own with an empty result; the
                // user is not asked to confirm.
                if (foundSystems.isEmpty()) {
                    dispose();
                    if (resultConsumer != null)
                        resultConsumer.accept(Collections.emptyList());
                } else {
                    progressBar.setValue(100);
                    // The total is recomputed from the same range as totalToScan, so the final
                    // label reads, for example, "100% (12/12)" even if some probes were skipped or
                    // timed out.
                    int total = (61 - PosModels.firstCandidate() + 1);
                    progressBar.setString("100" + "% (" + total + "/" + total + ")");
                    if (AppUtils.isPosSearchMode()) {
                        titleLabel.setText("<html><b>Búsqueda de Puntos de Venta Completada</b></html>");
                        detailLabel.setText(
                                "Se revisaron todos los sistemas. Presiona \"Importar Datos\" para continuar.");
                        statusLabel.setText("<html><font color='#2e7d32'><b>\u2713 " + foundSystems.size()
                                + " sistema(s) detectado(s) en total</b></font></html>");
                    } else {
                        titleLabel.setText("<html><b>Búsqueda de Base de Datos Completada</b></html>");
                        detailLabel.setText(
                                "Se revisó MySQL / MariaDB local. Presiona \"Importar Datos\" para continuar.");
                        statusLabel.setText(
                                "<html><font color='#2e7d32'><b>\u2713 Base de datos iSypos detectada en MySQL / MariaDB</b></font></html>");
                    }
                    importButton.setVisible(true);
                    importButton.setEnabled(true);
                    // The relabelled Cerrar button still calls cancelSearch(), so closing at this
                    // point reports an empty list; only Importar Datos delivers the found systems.
                    cancelButton.setText("Cerrar");
                    cancelButton.setToolTipText("Cerrar ventana");
                }
            }
        };
        searchWorker.execute();

        // ── Window sizing / position ─────────────────────────────────────────
        pack();
        // setSize after pack() overrides the packed size with a fixed size; showDetection() later
        // grows the height to 360 to make room for the results list.
        setSize(560, 270);
        setMinimumSize(new Dimension(520, 260));
        setPreferredSize(new Dimension(560, 270));
        setResizable(false);
        setLocationRelativeTo(parent);

        // ── Keyboard shortcuts ───────────────────────────────────────────────
        getRootPane().registerKeyboardAction(e -> cancelSearch(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Closing via X cancels the search
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // DO_NOTHING_ON_CLOSE combined with this listener sends the close box through
        // cancelSearch(), so the consumer is still called instead of the window simply closing.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelSearch();
            }
        });
    }

    // ── Internal data class for progress updates ─────────────────────────────
    public static final class SearchProgress {
        /**
         * index holds the completed-probe count when the record was published, and total holds
         * totalToScan; process() divides the first by the second to get the percentage.
         */
        public final int index;
        public final int total;
        public final String systemName; // label of the candidate being checked
        /**
         * A null entry marks a plain progress step, while a non-null entry carries one detected
         * system to add to foundSystems.
         */
        public final PosModels.FoundSystem entry;

        public SearchProgress(int index, int total, String systemName, PosModels.FoundSystem entry) {
            this.index = index;
            this.total = total;
            this.systemName = systemName;
            this.entry = entry;
        }
    }

    /**
     * Updates the heading from the newest detection, then rebuilds one row per found system. It
     * assumes foundSystems is non-empty, which process() guarantees because it calls this only
     * after adding an entry.
     */
    private void showDetection() {
        PosModels.FoundSystem latest = foundSystems.get(foundSystems.size() - 1);
        if (AppUtils.isPosSearchMode()) {
            titleLabel.setText("<html><b>\u00a1" + latest.kind.getName() + " Detectado!</b></html>");
            detailLabel.setText(
                    "Se encontr\u00f3 un punto de venta. Puedes importar o esperar que termine la b\u00fasqueda.");
            statusLabel.setText("<html><font color='#2e7d32'><b>\u2713 " + foundSystems.size()
                    + " sistema(s) encontrado(s)</b></font></html>");
        } else {
            titleLabel.setText("<html><b>\u00a1Base de Datos iSypos (MySQL / MariaDB) Detectada!</b></html>");
            detailLabel.setText(
                    "Se encontr\u00f3 la base de datos iSypos. Presiona \"Importar Datos\" para comenzar.");
            // Host falls back to "localhost", and port and database are appended only when
            // non-empty. For example, host null, port "3307" and database "isypos" give
            // "localhost:3307/isypos".
            String srv = (latest.host != null ? latest.host : "localhost")
                    + (latest.port != null && !latest.port.isEmpty() ? ":" + latest.port : "")
                    + (latest.database != null && !latest.database.isEmpty() ? "/" + latest.database : "");
            statusLabel.setText(
                    "<html><font color='#2e7d32'><b>\u2713 Base de datos iSypos detectada en " + srv
                            + "</b></font></html>");
        }

        // Rebuild results panel
        resultsPanel.removeAll();
        // The list is cleared and rebuilt in full each time, so rows always match foundSystems in
        // order. revalidate and repaint make the new rows appear.
        for (PosModels.FoundSystem f : foundSystems) {
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
            row.setBackground(Color.WHITE);

            JLabel nameLabel = new JLabel(
                    "• " + f.toString() + (f.detail != null && !f.detail.isEmpty() ? " — " + f.detail : ""));
            nameLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 12));
            row.add(nameLabel);

            resultsPanel.add(row);
        }
        resultsPanel.revalidate();
        resultsPanel.repaint();

        resultsScroll.setVisible(true);
        foundPanel.setVisible(true);
        importButton.setVisible(true);
        importButton.setEnabled(true);

        // The dialog is re-centred on its parent after growing so that it does not extend downward
        // off its original position.
        setSize(560, 360);
        setLocationRelativeTo(getParent());
    }

    /**
     * Sets the flag before cancelling the worker so that pool tasks, process() and done() all stop
     * touching the dialog. cancel(true) may interrupt the worker thread while it waits on a
     * future.
     */
    private void cancelSearch() {
        cancelled = true;
        if (searchWorker != null && !searchWorker.isDone()) {
            searchWorker.cancel(true);
        }
        dispose();
        if (resultConsumer != null)
            resultConsumer.accept(Collections.emptyList());
    }
}
