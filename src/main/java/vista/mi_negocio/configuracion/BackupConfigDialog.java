/*
 * Lets the user turn backups on or off, choose the backup folder, and stage a database backup for
 * restore. The constructor reads local settings into a checkbox and a read-only path field, builds
 * the layout, and shows the modal dialog, which blocks until it is closed. Every click goes to
 * actionPerformed, which tells the four buttons apart by event source. The folder button only
 * fills the field, save writes both settings, and restore checks a file with isValidBackup before
 * copying it as a pending restore and offering to exit. On an additional register the title says
 * local only and restore is disabled.
 */
package vista.mi_negocio.configuracion;

import api.AppStrings;
import api.AppUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javalin.client.CatalogoClient;

import telrotia.ConfirmDialog;
import telrotia.IconButton;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class BackupConfigDialog extends JDialog implements ActionListener {

    private final JCheckBox enableCheckBox;
    private final JTextField pathField;

    private final IconButton selectFolderButton;
    private final IconButton restoreButton;
    private final IconButton saveButton;
    private final IconButton cancelButton;

    public BackupConfigDialog(Window owner) {
        super(
            owner,
            CatalogoClient.isCajaAdicionalActiva() ? "CONFIGURACIÓN DE RESPALDOS (SOLO LOCAL - CAJA ADICIONAL)" : "CONFIGURACIÓN DE RESPALDOS",
            Dialog.ModalityType.APPLICATION_MODAL
        );

        // Cargar configuración local
        Properties props = AppUtils.loadLocalSettings();

        enableCheckBox = new JCheckBox("HABILITAR RESPALDO");
        // The enabled flag is stored under the key HM; a missing key reads as "false", so backups
        // start switched off.
        enableCheckBox.setSelected(Boolean.parseBoolean(props.getProperty("HM", "false")));

        // An empty or blank saved path falls back to the default backup path, so the field never
        // opens empty.
        String current = props.getProperty("BACKUP_PATH", "").trim();
        if (current.isEmpty()) {
            // Ruta por defecto
            current = AppUtils.getDefaultBackupPath();
        }

        pathField = new JTextField(current, 28);
        // The field is read-only and changes only through the folder chooser, yet each handler
        // still treats a blank value as the default path.
        pathField.setEditable(false);

        selectFolderButton = new IconButton("SELECCIONAR UBICACIÓN", "/i/folder_25x25.png", "");
        restoreButton = new IconButton("CARGAR RESPALDO", "/i/backup_25x25.png", "Cargar y restaurar base de datos");

        // On an additional register only restore is blocked; choosing a folder and saving still
        // work locally.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            // En Caja Adicional, los respaldos de BD se restauran en el Servidor.
            restoreButton.setEnabled(false);
            restoreButton.setToolTipText("No disponible en Caja Adicional: los respaldos de BD se restauran en el Servidor.");
        }
        saveButton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_25x25.png", "");
        cancelButton = new IconButton(AppStrings.CLOSE_LABEL, "/i/cancel_red_25x25.png", "");

        buildUI();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setIconImage(AppUtils.loadImage("icon.png"));
        setResizable(false);
        // pack runs after buildUI so the size fits the finished rows; setVisible comes last
        // because the modal dialog blocks the constructor here until it is closed.
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    private void buildUI() {
        JPanel center = new JPanel(new GridLayout(3, 1, 6, 6));

        JPanel row1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row1.add(enableCheckBox);

        JLabel labelUb = new JLabel("UBICACIÓN : ");
        JLabel labelRes = new JLabel("RESPALDO : ");

        // Both labels get the wider of the two preferred widths, so the path field and the restore
        // button start at the same column in their rows.
        int width = Math.max(labelUb.getPreferredSize().width, labelRes.getPreferredSize().width);
        labelUb.setPreferredSize(new Dimension(width, labelUb.getPreferredSize().height));
        labelRes.setPreferredSize(new Dimension(width, labelRes.getPreferredSize().height));

        JPanel row2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row2.add(labelUb);
        row2.add(pathField);
        row2.add(selectFolderButton);

        JPanel row3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row3.add(labelRes);
        row3.add(restoreButton);

        center.add(row1);
        center.add(row2);
        center.add(row3);

        JPanel south = new JPanel(new GridLayout(1, 2, 8, 0));
        south.add(saveButton);
        south.add(cancelButton);

        add(center, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);

        // All four buttons share this dialog as listener, and actionPerformed separates them by
        // comparing the event source.
        selectFolderButton.addActionListener(this);
        restoreButton.addActionListener(this);
        saveButton.addActionListener(this);
        cancelButton.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == selectFolderButton) {
            String base = pathField.getText().trim();
            if (base.isEmpty()) base = AppUtils.getDefaultBackupPath();

            File dir = new File(base);
            // The folder is created if missing so the chooser can open inside it.
            if (!dir.exists()) dir.mkdirs();

            JFileChooser chooser = new JFileChooser(dir);
            chooser.setDialogTitle("SELECCIONE LA UBICACIÓN DE LOS RESPALDOS");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Only folders can be picked and the all-files filter is removed; cancelling leaves
            // the field unchanged.
            chooser.setAcceptAllFileFilterUsed(false);

            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                pathField.setText(chooser.getSelectedFile().getAbsolutePath());
            }
            return;
        }

        if (e.getSource() == restoreButton) {
            String basePath = pathField.getText().trim();
            if (basePath.isEmpty()) basePath = AppUtils.getDefaultBackupPath();

            File baseDir = new File(basePath);
            if (!baseDir.exists()) baseDir.mkdirs();

            JFileChooser restoreChooser = new JFileChooser(baseDir);
            restoreChooser.setCurrentDirectory(baseDir);
            restoreChooser.setDialogTitle("SELECCIONAR ARCHIVO DE RESPALDO (.db)");

            FileNameExtensionFilter filter = new FileNameExtensionFilter("Respaldo de TiendaDemo (*.db)", "db", "sqlite");
            restoreChooser.setFileFilter(filter);
            // The filter offers .db and .sqlite files, but the all-files option stays on, so a
            // file with another extension can be chosen; isValidBackup judges by content, not by
            // name.
            restoreChooser.setAcceptAllFileFilterUsed(true);

            if (restoreChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File backup = restoreChooser.getSelectedFile();

                // A missing or zero-byte file is rejected here, before the content check opens it.
                if (backup == null || !backup.exists() || backup.length() == 0) {
                    AppUtils.showError(AppStrings.ERROR_LABEL, "ARCHIVO DE RESPALDO NO VÁLIDO", 5);
                    return;
                }

                if (!isValidBackup(backup)) {
                    JOptionPane.showMessageDialog(
                        this,
                        "El archivo seleccionado no es un respaldo válido o compatible con TiendaDemo.\n\n"
                            + "• Asegúrese de seleccionar un archivo de respaldo generado por el sistema.\n"
                            + "• Verifique que el archivo no esté dañado.",
                        "RESPALDO NO VÁLIDO",
                        JOptionPane.ERROR_MESSAGE
                    );
                    return;
                }

                // If the backup icon cannot be loaded the database icon is tried instead; if both
                // fail, icon stays null.
                ImageIcon icon = AppUtils.loadIcon("backup_50x50.png");
                if (icon == null) icon = AppUtils.loadIcon("db_50x50.png");

                ConfirmDialog confirm = new ConfirmDialog(
                    this,
                    "CARGAR RESPALDO",
                    "¿Está seguro de restaurar este respaldo?\n\n"
                        + "Archivo: " + backup.getName() + "\n\n"
                        + "• Los datos actuales se respaldarán de forma automática por seguridad.\n"
                        + "• Los nuevos datos se aplicarán al reiniciar el sistema.",
                    icon
                );

                // The live database is not touched here: the backup is only copied into the data
                // folder as restore_pending.db and marked pending, and the messages tell the user
                // it takes effect on restart.
                if (confirm.getResult() == JOptionPane.YES_OPTION) {
                    try {
                        AppUtils.ensureDataDirectory();
                        File pendingFile = new File(AppUtils.getDataDirectory(), "restore_pending.db");

                        // El respaldo se deja pendiente y se aplica al reiniciar
                        AppUtils.copyFile(backup.getAbsolutePath(), pendingFile.getAbsolutePath());
                        // createNewFile returns false rather than failing when the flag file
                        // already exists from an earlier restore.
                        new File(AppUtils.getDataDirectory(), "restore_db.flag").createNewFile();
                        AppUtils.saveLocalSetting("RESTORE_DB_PENDIENTE", "true");

                        AppUtils.showSuccess("RESPALDO LISTO", "EL RESPALDO SE APLICARÁ AL REINICIAR EL SISTEMA.", 5);

                        String[] options = {"REINICIAR AHORA", "MÁS TARDE"};
                        int choice = JOptionPane.showOptionDialog(
                            this,
                            "El respaldo se preparó correctamente.\n\n¿Desea cerrar el sistema ahora para aplicar los cambios?",
                            "REINICIAR SISTEMA",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            icon,
                            options,
                            options[0]
                        );

                        // showOptionDialog returns the index of the chosen option, so index 0,
                        // REINICIAR AHORA, equals YES_OPTION; MÁS TARDE gives 1 and closing the
                        // window gives CLOSED_OPTION (-1), both leaving the app running.
                        if (choice == JOptionPane.YES_OPTION) {
                            AppUtils.exitApp(0);
                        }
                    } catch (Exception ex) {
                        AppUtils.showError(AppStrings.ERROR_LABEL, "ERROR AL CARGAR EL RESPALDO: " + ex.getMessage(), 5);
                    }
                }
            }
            return;
        }

        if (e.getSource() == saveButton) {
            String path = pathField.getText().trim();
            // A blank path is saved as the default path, so BACKUP_PATH is never stored empty.
            if (path.isEmpty()) path = AppUtils.getDefaultBackupPath();

            // The folder is created only when backups are enabled, but both settings are saved
            // either way, so a disabled setup keeps its chosen path.
            if (enableCheckBox.isSelected()) {
                File dir = new File(path);
                if (!dir.exists()) dir.mkdirs();
            }

            AppUtils.saveLocalSetting("HM", String.valueOf(enableCheckBox.isSelected()));
            AppUtils.saveLocalSetting("BACKUP_PATH", path);

            AppUtils.showSuccess(AppStrings.UPDATE_NOUN_LABEL, "CONFIGURACIÓN DE RESPALDOS ACTUALIZADA", 5);
            dispose();
            return;
        }

        if (e.getSource() == cancelButton) {
            dispose();
        }
    }

    /**
     * Valida que el archivo sea una base de datos cifrada con SQLCipher que se puede abrir.
     */
    public static boolean isValidBackup(File file) {
        // Files shorter than 16 bytes cannot hold the header read below, so they are rejected at
        // once.
        if (file == null || !file.exists() || file.length() < 16) return false;

        // 1. Un archivo SQLite sin cifrar no se acepta como respaldo
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] header = new byte[16];
            // A plain SQLite file begins with the text SQLite format 3, so a match means an
            // unencrypted file and is refused; ISO-8859-1 maps each byte to one char, keeping all
            // 16. If fewer than 16 bytes come back, this check is skipped and the connection test
            // decides.
            if (fis.read(header) == 16) {
                String headerStr = new String(header, StandardCharsets.ISO_8859_1);
                if (headerStr.startsWith("SQLite format 3")) return false;
            }
        } catch (Exception ignored) {
            return false;
        }

        // 2. Validación por intento de conexión cifrada (SQLCipher)
        // Clave de cifrado de la base de datos
        String p = AppUtils.decrypt("=2#.,1!4.42,5¿");
        // The key is URL-encoded because it goes into the query part of the JDBC URL, where
        // characters such as & or ? would otherwise split or end the parameters.
        p = URLEncoder.encode(p, StandardCharsets.UTF_8);

        String path = file.getAbsolutePath().replace("\\", "/");
        // Drops a slash in front of a drive letter, e.g. /C:/respaldos/a.db becomes
        // C:/respaldos/a.db, before the path goes into the URL.
        if (path.startsWith("/") && path.length() > 2 && path.charAt(2) == ':') {
            path = path.substring(1);
        }

        // The cipher settings in this URL must match those the backups were written with, or
        // opening the file fails.
        String url = AppStrings.SQLITE_URL_PREFIX + ":" + path + "?cipher=sqlcipher&legacy=4&key=" + p;

        try {
            Class.forName(AppStrings.SQLITE_DRIVER_CLASS);

            try (Connection conn = DriverManager.getConnection(url);
                 Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT count(*) FROM sqlite_master;")) {
                // count(*) yields one row whenever the query runs, so reaching here means the key
                // opened the file; a wrong key or a damaged file throws instead, and every
                // exception maps to false.
                return rs.next();
            }
        } catch (Exception ex) {
            return false; 
        }
    }
}
