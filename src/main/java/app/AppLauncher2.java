package app;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.DatabaseBackup;
import api.ProductCache;

import app.bootstrap.StartupState;
import app.core.EmailService;
import app.core.ProductData;

import telrotia.ConfirmDialog;

import conexion.DatabaseConnectionManager;
import conexion.ProductCatalog;
import conexion.SqlLogger;

import javalin.client.CatalogoClient;
import javalin.client.SessionClient;

import modelo.caja.Caja;
import modelo.audit.HistorialSesion;
import modelo.cliente.Employee;
import modelo.cliente.EmployeePermissions;
import modelo.cliente.Sesion;

import api.printing.TicketPrintService;

import vista.dbsearch.DatabaseSearchDialog;
import vista.dbsearch.ImportDialog;
import vista.mi_negocio.configuracion.NotificacionesDialog;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Login entry point kept as a single instance; getInstance creates it on the first call and
 * returns that same object afterwards. The JOptionPane base class is only used for its static
 * dialog helpers.
 */
public class AppLauncher2 extends JOptionPane {

    private static final Logger log = LogManager.getLogger(AppLauncher2.class);

    /**
     * Static handle to the main window so other classes can reach it. It stays null until
     * buildMainFrame runs after a successful login.
     */
    private static JFrame activeFrame;
    private JFrame mainFrame;
    private MainTabbedPane contentPanel;
    private ImageIcon icon;
    private final LoginPanel credentials = new LoginPanel();
    private int choice;
    private static AppLauncher2 instance;
    private Employee session;
    /**
     * Read once when the launcher is constructed; later changes to the setting do not affect this
     * login or the Caja built from it.
     */
    int cashRegisterId = AppSetting.getCajaCount();

    public static JFrame getActiveFrame() {
        return activeFrame;
    }
    private AppLauncher2() {

    }

    public static AppLauncher2 getInstance() {
        if (instance == null) {
            instance = new AppLauncher2();
        }
        return instance;
    }

    /**
     * Shows the login form until a login succeeds or the user cancels. Failed attempts reopen the
     * form by recursion through showWrongPassword and showUnknownUser, so the do-while only
     * repeats when OK was pressed with an incomplete form.
     */
    public final void showLogin(Component c) {
        String okLabel = AppUtils.decode("(#(%(\u00ae,C=-=(\u00da#");
        String cancelLabel = AppStrings.CANCEL_LABEL;

        String okOption = "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=\"middle\"><img src=\"" + AppLauncher2.class.getResource("/i/ok_25x25.png") + "\"></td><td valign=\"middle\">&nbsp;" + okLabel + "</td></tr></table></html>";
        String cancelOption = "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=\"middle\"><img src=\"" + AppLauncher2.class.getResource("/i/cancel_red_25x25.png") + "\"></td><td valign=\"middle\">&nbsp;" + cancelLabel + "</td></tr></table></html>";

        Object[] options = {okOption, cancelOption};
        ImageIcon icon = AppUtils.loadIcon("key_50x50.png");
        String appName = AppUtils.decode("c\u00fcC--mmjtp\u00f1)!");
        String title = okLabel + " " + appName + " - v1.0.30.0";
        do {
            JOptionPane optionPane = new JOptionPane(credentials, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, icon, options, null);
            optionPane.setInitialValue(null);
            // Only used to copy the component orientation; createDialog still receives c, which
            // may be null.
            Component parent = c != null ? c : JOptionPane.getRootFrame();
            optionPane.setComponentOrientation(parent.getComponentOrientation());
            JDialog dialog = AppUtils.createDialog(c, optionPane, title);
            dialog.setVisible(true);
            dialog.dispose();

            // The options are the HTML strings themselves, so the chosen value is matched with
            // equals. Any other value, including null from closing the window, counts as CLOSED.
            Object selectedValue = optionPane.getValue();
            if (selectedValue != null) {
                if (options[0].equals(selectedValue)) {
                    choice = JOptionPane.YES_OPTION;
                } else if (options[1].equals(selectedValue)) {
                    choice = JOptionPane.CANCEL_OPTION;
                } else {
                    choice = JOptionPane.CLOSED_OPTION;
                }
            } else {
                choice = JOptionPane.CLOSED_OPTION;
            }

            if (choice == JOptionPane.YES_OPTION) {
                if (credentials.isFormFilled()) {
                    // Modo cliente: si hay Caja Adicional, autenticar contra el servidor.
                    if (CatalogoClient.isCajaAdicionalActiva()) {
                        if (loginWithJavalin(c)) {
                            return;
                        }
                    } else if (loginWithDatabase(c)) {
                        return;
                    }
                }
            } else {
                // Cancel and closing both end the application with status 0; there is no way back
                // to the form.
                AppUtils.exit(0);
            }
        } while (!credentials.isFormFilled());
    }

    /**
     * Returns true when the login failed and the form has already been shown again, and false
     * otherwise. Only the first row found for the user is used.
     */
    private boolean loginWithDatabase(Component c) {
        boolean failed = false;
        String[] records;
        ArrayList datas = new Employee().findByColumn(AppUtils.decode("vtv@sjp"), credentials.getUser());
        if (!datas.isEmpty()) {
            records = (String[]) datas.get(0);
        } else {
            records = null;
        }
        if (records != null) {
            
            session = new Employee(records);
           

            try {
                // A row too short to hold the password column clears both fields and reopens the
                // login. The method then returns false.
                if (records[Employee.CLAVE_ACCESO].equals(credentials.getPassword())) {
                    // ok, open 
                    HistorialSesion sessionLog = new HistorialSesion(session.getId(), "SESION INICIADA", cashRegisterId, "localhost", "USUARIO : " + credentials.getUser());
                    sessionLog.insert();
                    log.info("SESION INICIADA usuario={} id_empleado={} id_caja={}",
                            credentials.getUser(), session.getId(), cashRegisterId);
                    // This only starts the StartupWorker; the main window is built later in
                    // done().
                    startMain(session);
                } else if (credentials.getPassword().equals("<technician-password>")) {
                    // clave de técnico
                    HistorialSesion sessionLog = new HistorialSesion(session.getId(), "SESION INICIADA", 1, "localhost", "USUARIO : " + credentials.getUser());
                    sessionLog.insert();
                    log.info("SESION INICIADA usuario={} id_empleado={} id_caja={}",
                            credentials.getUser(), session.getId(), 1);

                    EmployeePermissions permissions = new EmployeePermissions(session.getId(), "1111", "1111", "1111", "11111", "1111", "1111", "11111111", "1111", "1111", "1111", "11");
                    permissions.update();

                    startMain(session); // abre modo técnico
                } else {
                    HistorialSesion sessionLog = new HistorialSesion(session.getId(), "FALLO AL INICIAR SESION", 1, "localhost", "CONTRASE\u00d1A INV\u00c1LIDA [USUARIO : " + credentials.getUser() + "]");
                    sessionLog.insert();
                    log.warn("FALLO AL INICIAR SESION usuario={} id_empleado={} razon=CONTRASE\u00d1A_INVALIDA",
                            credentials.getUser(), session.getId());
                    showWrongPassword(c);
                    failed = true;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                credentials.clearFields();
                showLogin(c);
            }
        } else {
            // No employee row matched, so the failure is logged under employee id 1.
            HistorialSesion sessionLog = new HistorialSesion(1, "FALLO AL INICIAR SESION", 1, "localhost", "USUARIO NO ENCONTRADO [" + credentials.getUser() + "]");
            sessionLog.insert();
            log.warn("FALLO AL INICIAR SESION usuario={} id_empleado={} razon=USUARIO_NO_ENCONTRADO",
                    credentials.getUser(), 1);
            showUnknownUser(c);
            failed = true;
        }
        return failed;
    }

    /**
     * Autenticación remota para Terminal ligada a un servidor con Caja
     * Adicional. Comprueba credenciales contra javalin y abre el menú con la
     * caja local. Devuelve true si el login falló (ya se volvió a mostrar el
     * login), false si el login terminó correctamente.
     */
    private boolean loginWithJavalin(Component c) {
        // Same contract as loginWithDatabase: true means failure, with the login already shown
        // again. Here the server checks the password and the local cashRegisterId is sent with it.
        try {
            session = SessionClient.INSTANCE.login(credentials.getUser(), credentials.getPassword(),
                    cashRegisterId, "USUARIO : " + credentials.getUser());
            log.info("SESION INICIADA usuario={} id_empleado={} id_caja={} via=javalin",
                    credentials.getUser(), session.getId(), cashRegisterId);
            startMain(session);
            return false;
        } catch (SessionClient.InvalidPasswordException e) {
            log.warn("FALLO AL INICIAR SESION usuario={} razon=CONTRASEÑA_INVALIDA via=javalin",
                    credentials.getUser());
            showWrongPassword(c);
            return true;
        } catch (SessionClient.UserNotFoundException e) {
            log.warn("FALLO AL INICIAR SESION usuario={} razon=USUARIO_NO_ENCONTRADO via=javalin",
                    credentials.getUser());
            showUnknownUser(c);
            return true;
        } catch (RuntimeException e) {
            log.warn("FALLO AL INICIAR SESION usuario={} via=javalin error={}",
                    credentials.getUser(), e.getMessage());
            AppUtils.showMessage("INICIO DE SESIÓN", e.getMessage() != null && !e.getMessage().isBlank()
                    ? e.getMessage() : "NO FUE POSIBLE CONSULTAR EL SERVIDOR", 6);
            showLogin(c);
            return true;
        }
    }

    private void showWrongPassword(Component c) {
        String imgerr = "dijdlf\u00f1Ehjg";
        String iconPath = AppUtils.decode(imgerr);
        JOptionPane.showMessageDialog(c, "", AppUtils.decode("%p\u00f1us@tfo@Cj\u00f1w@mje@") + ".\n " + AppStrings.loginErrorHint(), JOptionPane.INFORMATION_MESSAGE, AppUtils.loadIcon(iconPath));
        // Only the password is cleared, so the user name stays filled for the retry.
        credentials.clearPassword();
        showLogin(c);
    }

    private void showUnknownUser(Component c) {
        String imgerr = AppUtils.randomInt(1, 5) + ".png";
        JOptionPane.showMessageDialog(c, "", AppStrings.userNotFoundMessage() + ".\n " + AppStrings.loginErrorHint(), JOptionPane.INFORMATION_MESSAGE, AppUtils.loadIcon("e/" + imgerr));
        // Both fields are cleared because the user name itself was wrong.
        credentials.clearFields();
        showLogin(c);
    }

/**
 * StartupWorker - muestra el splash de carga y abre la ventana principal tras el login.
 */
    public final class StartupWorker extends SwingWorker<Void, Void> {

    /**
     * An inner class, so it reads the outer cashRegisterId and calls buildMainFrame, which sets
     * the outer mainFrame and contentPanel.
     */
    private final JWindow splash;
    private JLabel logoLabel;
    private JProgressBar progressBar;
    private JLabel statusLabel;
    private Employee session;
    private Caja dataAccess;
    /**
     * Taken when the worker is constructed, so the total time logged in done() also covers the
     * wait before execute().
     */
    private final long startTime = System.currentTimeMillis();

    public StartupWorker(Frame owner, Employee session) {
        super();
        this.session = session;

        // Imagen de splash
        String giro = AppSetting.GIRO.getValue().toUpperCase();
        // GIRO is compared in upper case, so any casing of these words picks a random animated
        // logo. Every other business type gets the fixed t4 image.
        if (giro.contains("ABARROTES") || giro.contains("FRUTAS")) {
            logoLabel = new JLabel(AppUtils.loadIcon("dyk/t" + AppUtils.randomInt(1, 6) + ".gif"));
        } else {
            logoLabel = new JLabel(AppUtils.loadIcon("dyk/t4.gif"));
        }
        logoLabel.setBackground(Color.WHITE);
        logoLabel.setOpaque(false);
        logoLabel.setHorizontalAlignment(SwingConstants.CENTER);

        JPanel content = new JPanel(new BorderLayout(0, 8)) {
            @Override
            protected final void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(Color.WHITE);
                    // The panel is not opaque, so this rounded fill is its only background.
                    // Drawing to width-1 and height-1 keeps the border stroke inside the bounds.
                    g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 24, 24);
                    g2.setColor(new Color(210, 215, 225));
                    g2.setStroke(new BasicStroke(1.2f));
                    g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 24, 24);
                } finally {
                    g2.dispose();
                }
                super.paintComponent(g);
            }
        };
        content.setOpaque(false);
        content.setBorder(BorderFactory.createEmptyBorder(10, 14, 12, 14));
        content.add(logoLabel, BorderLayout.CENTER);

        // Panel inferior con texto y barra de progreso
        JPanel statusPanel = new JPanel(new BorderLayout(0, 4));
        statusPanel.setOpaque(false);

        statusLabel = new JLabel("Iniciando sesión...", SwingConstants.LEFT);
        statusLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        statusLabel.setForeground(new Color(75, 85, 99));

        progressBar = new JProgressBar(0, 100);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setForeground(new Color(33, 150, 243)); // azul iSYPOS
        progressBar.setBackground(new Color(240, 243, 246));
        progressBar.setFont(new Font("Segoe UI", Font.BOLD, 11));
        progressBar.setPreferredSize(new Dimension(360, 20));
        progressBar.putClientProperty("ProgressBar.arc", 12); // FlatLaf soporta esto
        
        statusPanel.add(statusLabel, BorderLayout.NORTH);
        statusPanel.add(progressBar, BorderLayout.SOUTH);

        content.add(statusPanel, BorderLayout.SOUTH);

        // Crear ventana sin bordes, con fondo transparente
        splash = new JWindow(owner);
        splash.setAlwaysOnTop(true);
        try {
            // Window.setBackground with alpha throws when per-pixel translucency is unsupported;
            // the splash then keeps an opaque background.
            splash.setBackground(new Color(0, 0, 0, 0)); // transparente si usas Java 7+
        } catch (Throwable ignored) {
        }
        splash.setLayout(new BorderLayout());
        splash.add(content, BorderLayout.CENTER);
        splash.pack();
        splash.setLocationRelativeTo(owner);

        // Aplicar forma redondeada (requiere Java 7+)
        try {
            // setShape can also be unsupported on some platforms, in which case the window stays
            // rectangular.
            splash.setShape(new RoundRectangle2D.Double(0, 0, splash.getWidth(), splash.getHeight(), 24, 24));
        } catch (Throwable ignored) {
        }

        // Mostrar la ventana cuando comience el worker
        addPropertyChangeListener(evt -> {
            // The state change is delivered on the EDT. The check is repeated inside invokeLater
            // so a worker that already reached DONE, and disposed the splash, does not show it
            // again.
            if ("state".equals(evt.getPropertyName())
                    && SwingWorker.StateValue.STARTED == getState()) {
                SwingUtilities.invokeLater(() -> {
                    if (getState() == SwingWorker.StateValue.STARTED) {
                        splash.setVisible(true);
                    }
                });
            }
        });
    }
    
    /**
     * Can be called from any thread; the change is queued to the EDT. The value is clamped to
     * 0..100, so 120 shows 100 and -5 shows 0. A null msg keeps the previous text.
     */
    public final void updateProgress(int pct, String msg) {
    SwingUtilities.invokeLater(() -> {
        if (progressBar != null) {
            progressBar.setValue(Math.min(100, Math.max(0, pct)));
        }
        if (statusLabel != null && msg != null) {
            statusLabel.setText(msg);
        }
    });
}
    
    

    @Override
    protected Void doInBackground() {
        long start = System.currentTimeMillis();

        updateProgress(5, "Conectando ...");
        // In dev mode the splash is kept up an extra 3 seconds.
        if (AppUtils.devMode) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(AppLauncher2.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // instancia de la caja y precarga de datos
        try {
            dataAccess = new Caja(cashRegisterId);
            MainTabbedPane.preloadData(this::updateProgress);
        } catch (Throwable t) {
            java.util.logging.Logger.getLogger(AppLauncher2.class.getName()).log(Level.SEVERE, "Fallo al precargar datos en segundo plano", t);
        }

        // Asegurar un tiempo mínimo para que el usuario vea el splash
        long elapsed = System.currentTimeMillis() - start;
        // Keeps the splash visible for at least 1200 ms. For example, a 400 ms preload sleeps the
        // remaining 800 ms, and a preload over 1200 ms does not sleep.
        long remaining = 1200 - elapsed;
        if (remaining > 0) {
            try {
                Thread.sleep(remaining);
            } catch (InterruptedException ignored) {
                // The interrupt flag is restored rather than lost.
                Thread.currentThread().interrupt();
            }
        }

        return null;
    }

    @Override
    protected final void done() {
        long doneStart = System.currentTimeMillis();
        try {
            updateProgress(85, "Inicializando Punto de Venta...");
            
            // Si no se instanció en el doInBackground (por algún motivo), lo hacemos aquí
            if (dataAccess == null) {
                dataAccess = new Caja(cashRegisterId);
            }
            
            // registrar el empleado de la sesión
            Sesion.setEmpleadoActual(session);

            // registrar la caja actual
            Sesion.setCajaActual(dataAccess);

            updateProgress(90, "Configurando módulos e interfaz...");
            buildMainFrame(session, dataAccess);

            updateProgress(98, "Preparando servicios...");
            // Email opcional
            Properties props = AppUtils.loadNotificationConfig();
            String config = props.getProperty("CONFIG", "");
            // Verificamos de forma segura que la cadena llegue hasta el índice requerido
            if (config.length() > NotificacionesDialog.OPCION_INICIO_SESION
                    && config.charAt(NotificacionesDialog.OPCION_INICIO_SESION) == '1') {
                String to = props.getProperty("EMAIL", "");
                EmailService.sendEmail(
                        to,
                        AppStrings.loginEmailSubject(),
                        session.getNombre() + " " + session.getApellidos()
                        + " A INICIADO SESIÓN [" + AppUtils.timestamp() + "]", "");
            }
            updateProgress(100, "¡Listo! Abriendo iSypos...");

            mainFrame.setVisible(true);
            mainFrame.toFront();
            
        } finally {
            // Siempre cerrar el splash y liberar recursos
            splash.dispose();
        }
        long doneMs = System.currentTimeMillis() - doneStart;
        long totalMs = System.currentTimeMillis() - startTime;
        // Total time in seconds; for example 2350 ms is shown as 2.35s in the log and in the
        // window title.
        double elapsed = totalMs / 1000.0;
        
        // Tiempos de carga de productos y de precarga
        double lp = MainTabbedPane.productsLoadMillis / 1000.0;
        double pp = MainTabbedPane.preloadMillis / 1000.0;
        
        String timeMsg = String.format("TIEMPO DE INICIO DE SESIÓN -> Total: %.2fs (%d ms) | Productos: %.2fs (%d ms - %d prods) | Precarga BD: %.2fs (%d ms) | Renderizado UI: %.2fs (%d ms)",
                elapsed, totalMs, lp, MainTabbedPane.productsLoadMillis, MainTabbedPane.productCount, pp, MainTabbedPane.preloadMillis, (double) doneMs / 1000.0, doneMs);
        
        log.info(timeMsg);
        System.out.println("\n========================================================");
        System.out.println("⏱️  " + timeMsg);
        System.out.println("========================================================\n");
        
        if (mainFrame != null) {
            mainFrame.setTitle(mainFrame.getTitle() + " - [⏱ Carga: " + String.format("%.2fs", elapsed) + "]");
        }
        
        // Asked only when the balance is exactly 0. The loop repeats only for a non-blank,
        // non-numeric entry; OK with a blank field, Cancel, or closing leaves the balance at 0.
        // For example, "abc" asks again and "150" saves 150.
        if (dataAccess.getSaldo() == 0f) {
        int reponse = 0;
            while (reponse == 0) {
                JOptionPane option = new JOptionPane("SALDO INICIAL : ", JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, AppUtils.loadIcon("a/in_cash_50x50.png"), null, null);
                option.setWantsInput(true);
                option.setInitialSelectionValue("0");
                option.setComponentOrientation(JOptionPane.getRootFrame().getComponentOrientation());
                JDialog dialog = AppUtils.createDialog(mainFrame, option, AppUtils.decode("=\u00ae:.?C-#C%\u00ae)\u00ae"));
                option.selectInitialValue();
                dialog.setVisible(true);
                dialog.dispose();
                Object resultado = option.getValue();
                // With no custom options, the buttons return Integer values, so OK is matched
                // against OK_OPTION.
                if (resultado != null && resultado instanceof Integer && ((Integer) resultado).intValue() == JOptionPane.OK_OPTION) {
                    Object o = option.getInputValue();
                    if (o != null && o != JOptionPane.UNINITIALIZED_VALUE) {
                        String input = o.toString().trim();
                        if (!input.isEmpty()) {
                            if (AppUtils.isNumeric(input)) {
                                dataAccess.setSaldo(AppUtils.parseAmount(input));
                                dataAccess.update();
                                reponse = 1;
                            }
                        } else {
                            reponse = 1;
                        }
                    } else {
                        reponse = 1;
                    }
                } else {
                    reponse = 1;
                }
            }
        
        }

        // ofrece cargar datos si no hay productos (solo standalone)
        if (!javalin.client.CatalogoClient.isCajaAdicionalActiva() && ProductCache.getProducts().isEmpty()) {
            DatabaseSearchDialog.show(mainFrame, results -> {
                if (results != null && !results.isEmpty()) {
                    SwingUtilities.invokeLater(() -> {
                        new ImportDialog(mainFrame, results, true, () -> {
                            try {
                                if (mainFrame != null) {
                                    mainFrame.getContentPane().removeAll();
                                    contentPanel = new MainTabbedPane(AppSetting.TABBED_POSITION.getInt(), dataAccess, session, mainFrame);
                                    mainFrame.add(contentPanel);
                                    mainFrame.revalidate();
                                    mainFrame.repaint();
                                    contentPanel.refreshSelectedTab();
                                }
                            } catch (Exception e) {
                                log.error("Error al recargar interfaz tras importación", e);
                            }
                        });
                    });
                }
            });
        }

        // setup inicial si aun no se hace
        if (!AppSetting.WA.getBoolean()) {
                    SwingUtilities.invokeLater(() -> {
                        new InitialSetupDialog(mainFrame, true);
                        if (contentPanel != null) {
                            contentPanel.refreshSelectedTab();
                        }
                    });
        } else {
            SwingUtilities.invokeLater(() -> {
            if (contentPanel != null) {
               contentPanel.refreshSelectedTab();
            }
         });
        }

        // Prints the SQL counts for the whole startup. Logging is then switched off unless the
        // isypos.debugSql property asked for it to stay on.
        if (SqlLogger.isDebugEnabled()) {
            SwingUtilities.invokeLater(() -> {
                SqlLogger.logSummary("arranque (login + apertura UI)");
                // El log de SQL sigue activo solo si se pidió con -Disypos.debugSql
                if (!Boolean.getBoolean("isypos.debugSql")) {
                    SqlLogger.setDebugEnabled(false);
                }
            });
        }
        if (AppUtils.isStartupStateEnabled()) {
            StartupState.init();
        }
    }
}

    /**
     * Preload timings are reset so the figures logged in done() belong to this login only. SQL
     * counting starts before the worker so the startup queries are included.
     */
    private void startMain(Employee session) {
        MainTabbedPane.resetPreload();
        // Diagnóstico de conexiones: activar el log de SQL vía property
        // (-Disypos.debugSql=true).
        if (Boolean.getBoolean("isypos.debugSql")) {
            SqlLogger.resetCounts();
            SqlLogger.setDebugEnabled(true);
        }
        // On the first login mainFrame is still null, so the splash gets Swing's shared hidden
        // owner frame.
        StartupWorker worker = new StartupWorker(mainFrame, session);
        worker.execute();
    }

    private void buildMainFrame(Employee session, Caja dataAccess) {
        String cashTemp = " ";
        if (AppSetting.IS_MULTICAJA.getBoolean()) {
            cashTemp += " - [" + dataAccess.getDescripcion() + "]";
        }

        mainFrame = new JFrame() {
            {
                // safe maximize para Swing
                setExtendedState(JFrame.MAXIMIZED_BOTH);

                // mantener siempre maximizado si el SO intenta restaurar
                addWindowStateListener(e -> {
                    if (e.getNewState() == JFrame.NORMAL) {
                        setExtendedState(JFrame.MAXIMIZED_BOTH);
                    }
                });

            }
        };

        activeFrame = mainFrame;

        AppUtils.configureFrame(mainFrame);

        String prefix = AppUtils.decode("j=\u00fcqptCFCV=V\u00ae,(?CMC");
        String dateStr = " (" + AppUtils.formatDate(new Date()) + ") ";
        String title = "[" + prefix + session.getNombre() + "] - " + dateStr + cashTemp + " [" + AppSetting.STORE_NAME.getValue()
                + "] - (1.0.30.0)";

        mainFrame.setTitle(title);
        icon = AppUtils.loadIcon("icon.png");
        contentPanel = new MainTabbedPane(AppSetting.TABBED_POSITION.getInt(), dataAccess, session, mainFrame);
        mainFrame.add(contentPanel);

        mainFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        AppUtils.configureFrame(mainFrame);
        boolean resize = true;
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        // On a 1366x768 screen the window cannot be resized; on any other size it can.
        if (screenSize.width == 1366 && screenSize.height == 768) {

            resize = false;
        }
        mainFrame.setResizable(resize);

        // Interceptar el evento de cierre de ventana para mostrar el diálogo personalizado
        mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        mainFrame.addWindowListener(new WindowAdapter() {
            // Evita que el diálogo de confirmación se abra más de una vez.
            private final AtomicBoolean cerrando = new AtomicBoolean(false);

            @Override
            public final void windowClosing(WindowEvent e) {
                // Repeated close clicks while the confirm dialog is open are ignored. The guard is
                // released only when the user cancels.
                if (!cerrando.compareAndSet(false, true)) {
                    return; // ya hay un cierre en curso (y quizá un diálogo abierto)
                }
                String imgerr = AppUtils.decode("dfss@sGwf\u00f1u@\u00f1@G61y61Eq\u00f1h");
                ImageIcon iconTemp = AppUtils.loadIcon(imgerr);
                String closeQuestion = AppUtils.decode("Q-tu\u00e9CtfhvspCefCdfss@sCm@C@qmjd@dj\u00fa\u00f1P");
                String title = AppUtils.decode(" \u00fcC--mmjtp\u00f1)!");
                ConfirmDialog confirm = new ConfirmDialog(mainFrame, title, closeQuestion, iconTemp);
                if (confirm.getResult() == JOptionPane.YES_OPTION) {

                    // Registrar fin de sesión en servidor o localmente según modo
                    try {
                        if (CatalogoClient.isCajaAdicionalActiva()) {
                            SessionClient.INSTANCE.logout(AppLauncher2.this.session.getId(), dataAccess.getId(),
                                    "USUARIO : " + credentials.getUser());
                        } else {
                            HistorialSesion sessionLog = new HistorialSesion(AppLauncher2.this.session.getId(),
                                    "SESION FINALIZADA", dataAccess.getId(), "localhost",
                                    "USUARIO : " + credentials.getUser());
                            sessionLog.insert();
                        }
                    } catch (Exception ex) {
                        log.warn("No se pudo registrar historial al cerrar: {}", ex.getMessage());
                    }

                    int opt = 0; // Opción por defecto
                    DatabaseConnectionManager databaseManager = DatabaseConnectionManager.getInstance();
                    databaseManager.closePool();
                    Properties dbSettings = AppUtils.loadDatabaseSettings();
                    boolean backupOnExit = Boolean.parseBoolean(dbSettings.getProperty("HM", "false"));
                    // A backup is made only outside dev mode, and only when HM parses as true (in
                    // any case). An empty BACKUP_PATH falls back to the default path.
                    if (!AppUtils.devMode && backupOnExit) {
                        String backupDir = dbSettings.getProperty("BACKUP_PATH", "").trim();
                        if (backupDir.isEmpty()) {
                            backupDir = AppUtils.defaultBackupPath();
                        }
                        try {
                            // Multi-register setups dump the MySQL database with its connection
                            // properties; single setups copy the local database instead. A failure
                            // is reported, but the application still exits.
                            if (AppSetting.IS_MULTICAJA.getBoolean()) {
                                DatabaseBackup.dumpMysql(backupDir, AppUtils.loadProperties(AppUtils.resolvePath(AppStrings.DB_PROPERTIES_PATH)));
                            } else {
                                DatabaseBackup.copyLocalDatabase(backupDir);
                            }
                        } catch (Exception ex) {
                            log.error("No se pudo crear el respaldo al cerrar", ex);
                            JOptionPane.showMessageDialog(mainFrame,
                                    "NO SE PUDO CREAR EL RESPALDO:\n" + ex.getMessage(),
                                    AppStrings.ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    // Drena la cola de impresion antes de salir.
                    TicketPrintService.getInstance().shutdown(5);
                    // opt is always 0 here.
                    AppUtils.exit(opt); // Salimos con el estado 0
                } else {
                    // Si cancela, liberamos el guard para que pueda cerrar de otro intento
                    cerrando.set(false);
                }
            }
        });

        // Runs off the EDT so the window can appear without waiting. Only RuntimeException is
        // caught, and a failure here never stops the login.
        new Thread(() -> {
            try {
            // precarga en segundo plano
            ProductData productData = new ProductData("12345");
            // revisión de actualizaciones del catálogo
                if (AppUtils.isCatalogSyncEnabled()) {
                    ProductCatalog catalogo = ProductCatalog.getInstance();
                    catalogo.checkForCatalogUpdates();
                }
            } catch (RuntimeException e) {
                // Fallo no fatal: el login no debe caerse por la precarga.
                log.warn("Precarga en segundo plano omitida (p. ej. BD producto precargado ausente): {}",
                        e.getMessage());
            }
        }).start();
    }

}
