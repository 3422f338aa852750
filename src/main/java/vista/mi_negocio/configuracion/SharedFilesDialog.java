/*
 * A Swing dialog for the folders that an HTTP "/share" endpoint exposes on the local network: it
 * lists the shared roots, browses their contents, manages files and folders, and switches the
 * service on or off. The combo box holds the roots from ShareFolders. rootFolder is the chosen
 * root, and currentFolder is the directory being browsed beneath it. refreshFileList rebuilds the
 * table from currentFolder and fills displayedFiles in step with the rows, so a selected row index
 * maps back to its File for rendering, opening and deleting. All buttons route through
 * actionPerformed, which dispatches on the event source.
 */
package vista.mi_negocio.configuracion;

import api.AppUtils;
import api.ShareFolders;
import telrotia.IconButton;
import telrotia.OptionDialog;
import javalin.ApiServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Implementing ActionListener lets one handler, actionPerformed, serve all ten IconButtons, which
 * compare the event source by reference.
 */
public final class SharedFilesDialog extends JDialog implements ActionListener {

    private JTable fileTable;
    private DefaultTableModel tableModel;
    private JComboBox<File> folderCombo;
    private IconButton toggleServiceButton;
    /**
     * Text and enabled state of toggleServiceButton, openBrowserButton and copyLinkButton are
     * rewritten by updateServiceStatus, and upButton's enabled state by refreshFileList.
     */
    private IconButton addFolderButton, removeFolderButton, upButton, newFolderButton, openExplorerButton, deleteButton, refreshButton, openBrowserButton, copyLinkButton;
    private JLabel statusLabel, locationLabel, contentLabel;

    // Archivos mostrados en la tabla, en el mismo orden que sus filas
    private List<File> displayedFiles = new ArrayList<>();

    /**
     * The shared root picked in the combo; upward navigation stops here, relative paths are
     * measured from it, and refreshFileList falls back to it when currentFolder is gone.
     */
    private File rootFolder;
    /**
     * Directory whose contents the table shows, either rootFolder itself or a folder reached by
     * double-clicking rows beneath it.
     */
    private File currentFolder;

    /**
     * Renders each entry's lastModified timestamp as year-month-day with 24-hour time for the
     * third column.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Builds every component before calling reloadSharedFolders and updateServiceStatus, because
     * both write into the labels, combo and buttons created here.
     */
    public SharedFilesDialog(JFrame parent, boolean modal) {
        // Passing true makes the dialog modal, so the setVisible(true) call at the end of the
        // constructor blocks until the dialog is closed.
        super(parent, "ARCHIVOS COMPARTIDOS EN RED LOCAL (SHARE)", true);

        // --- INICIALIZAR TABLA ---
        tableModel = new DefaultTableModel(new String[]{"NOMBRE", "TAMAÑO", "ÚLTIMA MODIFICACIÓN", "TIPO"}, 0) {
            @Override
            public boolean isCellEditable(int row, int col) {
                return false; // Modo solo lectura en la tabla
            }
        };

        fileTable = new JTable(tableModel);
        fileTable.setRowHeight(30);
        fileTable.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        fileTable.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 13));
        fileTable.getTableHeader().setReorderingAllowed(false);
        // Single selection guarantees getSelectedRow identifies exactly the entry that delete and
        // double-click act on.
        fileTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Renderizador para resaltar carpetas distintas de archivos
        fileTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
                // super applies the table's selection or normal colours and returns this renderer,
                // which is reused for every cell, so each branch below must set its own colour and
                // font.
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                // Bounds check against displayedFiles, the list that holds the File behind each
                // row index.
                if (row >= 0 && row < displayedFiles.size()) {
                    File f = displayedFiles.get(row);
                    // Selected rows keep super's selection colours; only unselected rows are
                    // recoloured. DefaultTableCellRenderer.setForeground also stores the
                    // unselected foreground for later cells, so the file branch must reset it to
                    // black or blue would leak into file rows.
                    if (f.isDirectory() && !isSelected) {
                        c.setForeground(new Color(20, 80, 160)); // Azul oscuro para carpetas
                        setFont(getFont().deriveFont(Font.BOLD));
                    } else if (!isSelected) {
                        c.setForeground(Color.BLACK);
                        setFont(getFont().deriveFont(Font.PLAIN));
                    }
                }
                return c;
            }
        });

        // Doble clic para abrir el elemento seleccionado
        fileTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a double click opens an entry; single clicks just change the selection.
                if (e.getClickCount() == 2) {
                    int row = fileTable.getSelectedRow();
                    if (row >= 0) {
                        // openSelectedEntry reads the selection again itself, so this check only
                        // avoids a call when nothing is selected.
                        openSelectedEntry();
                    }
                }
            }
        });

        // --- COMBO DE CARPETAS COMPARTIDAS ---
        folderCombo = new JComboBox<>();
        folderCombo.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        // Shows each root as icon, name and full path, e.g. a File for C:\Data\Reports renders as
        // "📁 Reports (C:\Data\Reports)"; non-File values such as null keep the default text.
        folderCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof File) {
                    File f = (File) value;
                    setText("📁 " + f.getName() + " (" + f.getAbsolutePath() + ")");
                }
                return this;
            }
        });

        // Also fires on programmatic selection changes made while reloading or adding folders. The
        // null check skips the empty combo, and the equals check skips reselecting the current
        // root, so browsing resets to the top only when a different root is chosen.
        folderCombo.addActionListener(e -> {
            File selected = (File) folderCombo.getSelectedItem();
            if (selected != null && !selected.equals(rootFolder)) {
                rootFolder = selected;
                currentFolder = rootFolder;
                refreshFileList();
            }
        });

        // --- BOTONES SUPERIORES ---
        toggleServiceButton = new IconButton("ACTIVAR / CERRAR", "/i/sync_25x25.png", "Habilitar o Deshabilitar servicio en red");
        addFolderButton = new IconButton("+ AÑADIR", "/i/add_25x25.png", "Añadir otra carpeta a compartir");
        removeFolderButton = new IconButton("QUITAR", "/i/cancel_red_25x25.png", "Quitar carpeta de la lista compartida");
        upButton = new IconButton("⬆ SUBIR NIVEL", "/i/stock_out_25x25.png", "Volver a la carpeta superior");
        newFolderButton = new IconButton("NUEVA CARPETA", "/i/folder_25x25.png", "Crear una subcarpeta en la ubicación actual");
        openExplorerButton = new IconButton("VER EN EXPLORADOR", "/i/folder_25x25.png", "Abrir en el explorador del sistema operativo");
        deleteButton = new IconButton("ELIMINAR", "/i/cancel_red_25x25.png", "Eliminar archivo o subcarpeta");
        refreshButton = new IconButton("ACTUALIZAR", "/i/sync_25x25.png", "Refrescar lista");
        openBrowserButton = new IconButton("ABRIR EN NAVEGADOR", "/i/online_25x25.png", "Abrir vista web en navegador");
        copyLinkButton = new IconButton("COPIAR LINK", "/i/copy_25x25.png", "Copiar enlace de red local");

        // --- ETIQUETAS DE ESTADO ---
        statusLabel = new JLabel();
        statusLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));

        locationLabel = new JLabel();
        locationLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));

        contentLabel = new JLabel("Cargando...");
        contentLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));

        // --- ENSAMBLAJE DE INTERFAZ GRÁFICA ---
        setLayout(new BorderLayout(8, 8));

        // Panel Nort-Nort: Estado del servicio y botones superiores
        JPanel statusPanel = new JPanel(new BorderLayout(8, 8));
        // A one-pixel light grey bottom line separates the service status header from the folder
        // selector, with padding inside it.
        statusPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(220, 220, 220)),
                BorderFactory.createEmptyBorder(8, 12, 8, 12)));

        // Two stacked rows: service status with its URL on top, current location below.
        JPanel statusTextPanel = new JPanel(new GridLayout(2, 1, 2, 2));
        statusTextPanel.add(statusLabel);
        statusTextPanel.add(locationLabel);

        JPanel statusButtonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        statusButtonsPanel.add(toggleServiceButton);
        statusButtonsPanel.add(copyLinkButton);
        statusButtonsPanel.add(openBrowserButton);
        statusPanel.add(statusTextPanel, BorderLayout.CENTER);
        statusPanel.add(statusButtonsPanel, BorderLayout.EAST);

        // Panel Nort-Sur: Selector de carpeta y botones asociados
        JPanel folderPanel = new JPanel(new BorderLayout(6, 6));
        folderPanel.setBorder(BorderFactory.createEmptyBorder(2, 12, 4, 12));

        // The combo sits in CENTER so it stretches with the dialog width, while its label and the
        // folder buttons keep their preferred widths at WEST and EAST.
        JPanel manageFolderPanel = new JPanel(new BorderLayout(6, 0));
        JLabel lblFolder = new JLabel("📁 Carpeta Compartida: ");
        lblFolder.setFont(new Font("Segoe UI", Font.BOLD, 12));
        manageFolderPanel.add(lblFolder, BorderLayout.WEST);
        manageFolderPanel.add(folderCombo, BorderLayout.CENTER);

        JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        actionPanel.add(addFolderButton);
        actionPanel.add(removeFolderButton);
        actionPanel.add(upButton);
        actionPanel.add(newFolderButton);
        manageFolderPanel.add(actionPanel, BorderLayout.EAST);

        folderPanel.add(manageFolderPanel, BorderLayout.CENTER);

        // Sección de cabecera combinada
        JPanel northPanel = new JPanel(new BorderLayout(0, 4));
        northPanel.add(statusPanel, BorderLayout.NORTH);
        northPanel.add(folderPanel, BorderLayout.SOUTH);
        add(northPanel, BorderLayout.NORTH);

        // Panel Central: Tabla de archivos
        JScrollPane scrollPane = new JScrollPane(fileTable);
        // Empty side borders align the table with the 12-pixel margins of the header and footer
        // panels.
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
        add(scrollPane, BorderLayout.CENTER);

        // Panel Sur: Métricas y botones inferiores
        JPanel footerPanel = new JPanel(new BorderLayout(4, 4));
        footerPanel.setBorder(BorderFactory.createEmptyBorder(4, 12, 10, 12));

        JPanel metricsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        metricsPanel.add(contentLabel);

        JPanel footerButtonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        footerButtonsPanel.add(openExplorerButton);
        footerButtonsPanel.add(deleteButton);
        footerButtonsPanel.add(refreshButton);

        // Counters go above the right-aligned action buttons in the footer.
        footerPanel.add(metricsPanel, BorderLayout.NORTH);
        footerPanel.add(footerButtonsPanel, BorderLayout.CENTER);
        add(footerPanel, BorderLayout.SOUTH);

        // --- REGISTRAR MANEJADORES DE EVENTOS ---
        toggleServiceButton.addActionListener(this);
        addFolderButton.addActionListener(this);
        removeFolderButton.addActionListener(this);
        upButton.addActionListener(this);
        newFolderButton.addActionListener(this);
        openExplorerButton.addActionListener(this);
        deleteButton.addActionListener(this);
        refreshButton.addActionListener(this);
        openBrowserButton.addActionListener(this);
        copyLinkButton.addActionListener(this);

        // Cargar datos iniciales y estado del servicio
        reloadSharedFolders();
        // Sets the status text, toggle caption and link-button availability from the persisted
        // SHARE_ENABLED flag.
        updateServiceStatus();

        // Size is set before centring so setLocationRelativeTo uses the final dimensions.
        setSize(850, 540);
        setLocationRelativeTo(parent);
        setMinimumSize(new Dimension(720, 440));
        setVisible(true);
    }

    // Recargar la lista de carpetas compartidas en el ComboBox
    private void reloadSharedFolders() {
        // Clearing the combo leaves it with no selection; its listener sees null and does nothing.
        folderCombo.removeAllItems();
        List<File> folders = ShareFolders.getShareFolders();
        for (File f : folders) {
            folderCombo.addItem(f);
        }

        if (!folders.isEmpty()) {
            // The first shared folder becomes the root, and browsing starts at its top.
            rootFolder = folders.get(0);
            currentFolder = rootFolder;
            folderCombo.setSelectedIndex(0);
        }
        // Runs even if the combo listener already refreshed, so the table always matches
        // rootFolder and currentFolder after a reload.
        refreshFileList();
    }

    // Actualizar la interfaz según esté activado o desactivado el servicio
    private void updateServiceStatus() {
        boolean enabled = ShareFolders.isShareEnabled();
        String ip = AppUtils.getLocalIp();
        String url = "http://" + ip + ":" + ApiServer.port() + "/share";

        // The link buttons are enabled only while the service is on; open-in-browser also
        // re-checks the flag before building its URL.
        if (enabled) {
            statusLabel.setText("🟢 SERVICIO ACTIVO EN RED LOCAL: " + url);
            statusLabel.setForeground(new Color(34, 139, 34)); // Verde oscuro
            toggleServiceButton.setText("🛑 CERRAR SERVICIO");
            toggleServiceButton.setToolTipText("Desactivar acceso en red local para proteger datos");
            openBrowserButton.setEnabled(true);
            copyLinkButton.setEnabled(true);
        } else {
            statusLabel.setText("🔴 SERVICIO CERRADO / DESACTIVADO (No se exponen datos en la red)");
            statusLabel.setForeground(new Color(180, 40, 40)); // Rojo oscuro
            toggleServiceButton.setText("⚡ ACTIVAR SERVICIO");
            toggleServiceButton.setToolTipText("Habilitar acceso en red local a los archivos");
            openBrowserButton.setEnabled(false);
            copyLinkButton.setEnabled(false);
        }
    }

    // Recargar y renderizar la lista de archivos/carpetas en la tabla
    private void refreshFileList() {
        // The model rows and displayedFiles are cleared together so their indices stay aligned as
        // both are refilled below.
        tableModel.setRowCount(0);
        displayedFiles.clear();

        // If the browsed folder was deleted or renamed outside the dialog, browsing falls back to
        // the root; rootFolder itself may still be null when no folders are configured.
        if (currentFolder == null || !currentFolder.exists()) {
            currentFolder = rootFolder;
        }

        // Actualizar etiquetas de ubicación y botón subir nivel
        if (rootFolder != null && currentFolder != null) {
            // An empty relative path means the root is being shown, so the up button is disabled;
            // any other path is appended after the root's name in the location label.
            String relPath = ShareFolders.relativePath(rootFolder, currentFolder);
            if (relPath.isEmpty()) {
                locationLabel.setText("📍 Ubicación: 🏠 " + rootFolder.getName() + " (Raíz)");
                upButton.setEnabled(false);
            } else {
                locationLabel.setText("📍 Ubicación: 🏠 " + rootFolder.getName() + " / " + relPath);
                upButton.setEnabled(true);
            }
        }

        // listFiles returns null for a non-directory or an I/O error; the table then stays empty
        // and all counters report zero.
        File[] files = (currentFolder != null) ? currentFolder.listFiles() : null;
        long totalSize = 0;
        int fileCount = 0;
        int folderCount = 0;

        if (files != null) {
            // Separar carpetas de archivos individuales para ordenarlos correctamente
            List<File> onlyFolders = new ArrayList<>();
            List<File> onlyFiles = new ArrayList<>();

            for (File file : files) {
                // Hidden entries are left out of both the table and the counters, and entries that
                // are neither directory nor regular file are dropped as well.
                if (file.isHidden()) continue;
                if (file.isDirectory()) onlyFolders.add(file);
                else if (file.isFile()) onlyFiles.add(file);
            }

            // Ordenar alfabéticamente sin distinguir mayúsculas/minúsculas
            Collections.sort(onlyFolders, (f1, f2) -> f1.getName().compareToIgnoreCase(f2.getName()));
            // Both lists sort case-insensitively, so "alpha", "Beta" and "gamma" appear in that
            // order.
            Collections.sort(onlyFiles, (f1, f2) -> f1.getName().compareToIgnoreCase(f2.getName()));

            // Llenar tabla con las carpetas primero
            for (File folder : onlyFolders) {
                // Folders are added first, so displayedFiles holds folders at the lower indices
                // and files after them, matching the row order. Folders show "-" as size and add
                // nothing to the total.
                folderCount++;
                displayedFiles.add(folder);
                tableModel.addRow(new Object[]{
                        "📁 " + folder.getName() + "/",
                        "-",
                        dateFormat.format(new Date(folder.lastModified())),
                        "CARPETA"
                });
            }

            // Llenar tabla con los archivos después
            for (File file : onlyFiles) {
                fileCount++;
                // Only the direct files' lengths are summed, not subfolder contents; e.g. files of
                // 1000 and 2500 bytes beside one folder give a total of 3500 bytes for formatSize.
                totalSize += file.length();
                displayedFiles.add(file);

                // The extension is uppercased for the TIPO column; a file with no extension shows
                // "ARCHIVO" instead.
                String ext = ShareFolders.getExtension(file.getName()).toUpperCase();
                String iconPrefix = ShareFolders.getFileIcon(file.getName(), false);

                tableModel.addRow(new Object[]{
                        iconPrefix + " " + file.getName(),
                        ShareFolders.formatSize(file.length()),
                        dateFormat.format(new Date(file.lastModified())),
                        ext.isEmpty() ? "ARCHIVO" : ext
                });
            }
        }

        // Actualizar contadores de la carpeta
        contentLabel.setText(String.format("📊 Contenido: %d carpeta(s), %d archivo(s) (%s)", folderCount, fileCount, ShareFolders.formatSize(totalSize)));
    }

    /**
     * Exactly one branch runs per event, chosen by which button fired it.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // 1. Botón Activar / Desactivar
        if (e.getSource() == toggleServiceButton) {
            // The flag is flipped and saved through AppUtils, and updateServiceStatus then reads
            // it back through ShareFolders.isShareEnabled to redraw the header.
            boolean current = ShareFolders.isShareEnabled();
            boolean next = !current;
            AppUtils.saveSetting("SHARE_ENABLED", String.valueOf(next));
            updateServiceStatus();
            if (!next) {
                AppUtils.showAlertToast("SERVICIO CERRADO", "No se exponen archivos en la red por seguridad", 3);
            } else {
                AppUtils.showSuccessToast("SERVICIO ACTIVADO", "Archivos compartidos en red local", 3);
            }
        }

        // 2. Añadir nueva carpeta
        else if (e.getSource() == addFolderButton) {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Seleccionar carpeta para compartir en red local");
            // Only directories can be chosen, and the all-files filter is removed so regular files
            // cannot be picked.
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setAcceptAllFileFilterUsed(false);

            int ret = chooser.showOpenDialog(this);
            if (ret == JFileChooser.APPROVE_OPTION) {
                File selectedFolder = chooser.getSelectedFile();
                // Re-checked because the chosen path may not be an existing directory.
                if (selectedFolder != null && selectedFolder.isDirectory()) {
                    // A false result is reported as the folder already being in the list.
                    if (ShareFolders.addShareFolder(selectedFolder)) {
                        reloadSharedFolders();
                        // reloadSharedFolders first selects index 0; selecting the new folder
                        // afterwards triggers the combo listener, which makes it the root and
                        // refreshes the table.
                        folderCombo.setSelectedItem(selectedFolder);
                        AppUtils.showSuccessToast("CARPETA AÑADIDA", selectedFolder.getName(), 3);
                    } else {
                        JOptionPane.showMessageDialog(this, "La carpeta ya se encuentra en la lista de compartidas.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        }

        // 3. Quitar carpeta compartida
        else if (e.getSource() == removeFolderButton) {
            File toRemove = (File) folderCombo.getSelectedItem();
            if (toRemove != null) {
                List<File> folders = ShareFolders.getShareFolders();
                // With one folder left, the confirmation asks about restoring the default folder
                // instead. The same removal and reload follow on yes, without a success toast.
                if (folders.size() <= 1) {
                    int res = OptionDialog.showConfirm(this, "¿Desea restaurar la carpeta compartida por defecto (Documentos)?", "Restaurar carpeta por defecto", JOptionPane.YES_NO_OPTION);
                    if (res == JOptionPane.YES_OPTION) {
                        ShareFolders.removeShareFolder(toRemove);
                        reloadSharedFolders();
                    }
                } else {
                    int res = OptionDialog.showConfirm(this, "¿Desea quitar esta carpeta de la lista compartida?\n" + toRemove.getAbsolutePath() + "\n(Los archivos locales NO se eliminarán)", "Quitar carpeta compartida", JOptionPane.YES_NO_OPTION);
                    if (res == JOptionPane.YES_OPTION) {
                        ShareFolders.removeShareFolder(toRemove);
                        reloadSharedFolders();
                        AppUtils.showSuccessToast("CARPETA REMOVIDA", "Se removió de la lista compartida", 2);
                    }
                }
            }
        }

        // 4. Subir nivel de directorio
        else if (e.getSource() == upButton) {
            // Up is a no-op until both a root and a current folder exist.
            if (currentFolder == null || rootFolder == null) return;
            // Bloquear subir más allá de la carpeta raíz compartida
            if (!currentFolder.equals(rootFolder)) {
                // Skips the move when there is no parent or the parent no longer exists.
                File parent = currentFolder.getParentFile();
                if (parent != null && parent.exists()) {
                    currentFolder = parent;
                    refreshFileList();
                }
            }
        }

        // 5. Crear nueva carpeta
        else if (e.getSource() == newFolderButton) {
            if (currentFolder == null) return;
            // Returns null when cancelled; null or blank input is ignored.
            String folderName = OptionDialog.showInput(this, "Ingrese el nombre de la nueva carpeta:", "Nueva Carpeta", JOptionPane.PLAIN_MESSAGE);
            if (folderName != null && !folderName.trim().isEmpty()) {
                String cleanName = folderName.trim();
                // The trimmed name is resolved inside the folder currently shown, not the root.
                File newDir = new File(currentFolder, cleanName);
                // Rejects the name if a file or folder with it already exists; mkdirs returns
                // false on any other failure to create.
                if (newDir.exists()) {
                    JOptionPane.showMessageDialog(this, "Ya existe una carpeta o archivo con ese nombre.", "Aviso", JOptionPane.WARNING_MESSAGE);
                } else {
                    if (newDir.mkdirs()) {
                        refreshFileList();
                        AppUtils.showSuccessToast("CARPETA CREADA", cleanName, 2);
                    } else {
                        JOptionPane.showMessageDialog(this, "No se pudo crear la carpeta.", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }

        // 6. Ver en el explorador
        else if (e.getSource() == openExplorerButton) {
            // Opens the browsed folder, not the selected row. If Desktop is unsupported, nothing
            // happens and no message is shown.
            if (currentFolder == null) return;
            try {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(currentFolder);
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Error al abrir explorador: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        // 7. Eliminar elemento
        else if (e.getSource() == deleteButton) {
            // The selected row index maps to displayedFiles because both were filled in the same
            // order by refreshFileList.
            int row = fileTable.getSelectedRow();
            if (row >= 0 && row < displayedFiles.size()) {
                File selected = displayedFiles.get(row);
                String typeStr = selected.isDirectory() ? "la carpeta completa y todo su contenido" : "el archivo";
                // For folders the message warns that the whole tree will be removed; only an
                // explicit YES_OPTION proceeds.
                int res = OptionDialog.showTypedConfirm(this, "¿Está seguro de eliminar permanentemente " + typeStr + "?\n" + selected.getName(), "Confirmar eliminación", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                if (res == JOptionPane.YES_OPTION) {
                    // The table is refreshed only on success; on failure the existing rows,
                    // possibly partly stale, stay in place.
                    if (ShareFolders.deleteRecursively(selected)) {
                        refreshFileList();
                        AppUtils.showSuccessToast("ELIMINADO", "Elemento eliminado correctamente", 2);
                    } else {
                        JOptionPane.showMessageDialog(this, "No se pudo eliminar el elemento.", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            } else {
                JOptionPane.showMessageDialog(this, "Por favor seleccione un elemento para eliminar.", "Aviso", JOptionPane.WARNING_MESSAGE);
            }
        }

        // 8. Refrescar
        else if (e.getSource() == refreshButton) {
            refreshFileList();
            AppUtils.showSuccessToast("SHARE", "Contenido actualizado", 2);
        }

        // 9. Abrir en navegador web local
        else if (e.getSource() == openBrowserButton) {
            // Checks the persisted flag again rather than relying only on the button's enabled
            // state.
            if (!ShareFolders.isShareEnabled()) {
                JOptionPane.showMessageDialog(this, "El servicio está desactivado. Actívelo primero.", "Servicio Desactivado", JOptionPane.WARNING_MESSAGE);
                return;
            }
            String ip = AppUtils.getLocalIp();
            int port = ApiServer.port();
            // The combo index, in the order returned by getShareFolders, is sent as the folder
            // parameter; with no selection (-1) it falls back to 0.
            int selectedIndex = folderCombo.getSelectedIndex();
            if (selectedIndex < 0) selectedIndex = 0;

            String subPath = "";
            if (rootFolder != null && currentFolder != null) {
                subPath = ShareFolders.relativePath(rootFolder, currentFolder);
            }

            // e.g. index 1 with subpath "Invoices/Paid" becomes
            // "…/share?folder=1&subpath=Invoices%2FPaid", since URLEncoder encodes slashes and
            // turns spaces into '+'.
            String url = "http://" + ip + ":" + port + "/share?folder=" + selectedIndex;
            if (!subPath.isEmpty()) {
                try {
                    // UTF-8 is always available in Java, so the empty catch only satisfies the
                    // checked exception.
                    url += "&subpath=" + URLEncoder.encode(subPath, "UTF-8");
                } catch (Exception ignored) {}
            }

            try {
                if (Desktop.isDesktopSupported()) {
                    // If Desktop is unsupported, nothing opens and no message is shown.
                    Desktop.getDesktop().browse(new URI(url));
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "No se pudo abrir el navegador: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        // 10. Copiar Link
        else if (e.getSource() == copyLinkButton) {
            String ip = AppUtils.getLocalIp();
            int port = ApiServer.port();
            int selectedIndex = folderCombo.getSelectedIndex();
            if (selectedIndex < 0) selectedIndex = 0;

            // Unlike open-in-browser, the copied link names only the root folder and never
            // includes the current subpath.
            String url = "http://" + ip + ":" + port + "/share?folder=" + selectedIndex;

            StringSelection selection = new StringSelection(url);
            // A null owner means nothing is notified when the clipboard contents are later
            // replaced.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
            AppUtils.showSuccessToast("LINK COPIADO", url, 3);
        }
    }

    // Abrir el elemento seleccionado: las carpetas se recorren en la tabla y los archivos con la aplicación del sistema
    private void openSelectedEntry() {
        // The row must map to displayedFiles; anything outside that range is silently ignored.
        int row = fileTable.getSelectedRow();
        if (row >= 0 && row < displayedFiles.size()) {
            File selected = displayedFiles.get(row);
            if (selected.isDirectory()) {
                // Only children of the shown folder are listed, so double-click navigation always
                // stays inside the current root.
                currentFolder = selected;
                refreshFileList();
            } else {
                try {
                    if (Desktop.isDesktopSupported()) {
                        // Files open in the operating system's default application for their type;
                        // any exception from that call is reported in an error dialog.
                        Desktop.getDesktop().open(selected);
                    } else {
                        JOptionPane.showMessageDialog(this, "No se puede abrir archivos en esta plataforma.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this, "No se pudo abrir el archivo: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
}
