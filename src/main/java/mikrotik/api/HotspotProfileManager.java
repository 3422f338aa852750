/*
 * Shows a modal Swing dialog that lists Hotspot user profiles read from the router through
 * InternetService, with buttons to reload, create, change a profile's rate limit and delete. Each
 * router call runs on a new background thread and posts its outcome back to the Swing event thread
 * with invokeLater. Every create, edit or delete that returns without an exception then calls
 * loadProfiles, so the table reflects the router again. loadProfiles checks the router-configured
 * supplier first and hands each fetched list to the onProfilesLoaded callback. The panel and table
 * are built in the constructor, while the dialog is built on the first show and reused afterwards.
 */
package mikrotik.api;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import telrotia.IconButton;
import mikrotik.api.internet.InternetFacade;
import mikrotik.api.internet.InternetService;

/**
 * Standalone dialog for viewing, creating, editing and deleting Hotspot user profiles
 * directly on the MikroTik router via the API.
 *
 * The refreshed profile list is also handed to the callback supplied at construction.
 */
final class HotspotProfileManager {

  /**
   * Owner for every message, confirm and input dialog, and the component whose window ancestor
   * becomes the dialog's owner.
   */
  private final java.awt.Component parent;
  private final InternetService client;
  /**
   * Checked at the start of each loadProfiles; when it returns false, a warning is shown and no
   * thread is started.
   */
  private final java.util.function.BooleanSupplier routerConfigured;
  /**
   * Receives each list returned by getProfiles on the event thread, after the table is cleared and
   * before rows are added, so it also receives null.
   */
  private final Consumer<List<Map<String, String>>> onProfilesLoaded;

  private JPanel panel;
  private JTable table;
  private javax.swing.table.DefaultTableModel tableModel;
  /**
   * Stays null until the first show, then is kept; the close button only hides it.
   */
  private javax.swing.JDialog dialog;

  HotspotProfileManager(HotspotPanel parentPanel, InternetService client,
      java.util.function.BooleanSupplier routerCheck, Consumer<List<Map<String, String>>> onProfilesLoaded) {
    this.parent = parentPanel;
    this.client = client;
    this.routerConfigured = routerCheck;
    this.onProfilesLoaded = onProfilesLoaded;
    // Builds the panel, table and button listeners up front, so show only has to wrap them in a
    // dialog.
    buildUi();
  }

  private void showMessage(Object message, String title, int type) {
    SwingHelper.showMessage(parent, message, title, type);
  }

  /**
   * The load is started before setVisible because the dialog is modal and setVisible blocks until
   * it is hidden; the rows posted by invokeLater are painted while the modal dialog is open. Every
   * call reloads, including reopening a hidden dialog.
   */
  final void show() {
    if (panel == null) {
      buildUi();
    }
    if (dialog == null) {
      java.awt.Window parentWin = javax.swing.SwingUtilities.getWindowAncestor(parent);
      // The window ancestor becomes the owner only when it is a Frame; any other ancestor, such as
      // a dialog, leaves the dialog without an owner.
      dialog = new javax.swing.JDialog(parentWin instanceof java.awt.Frame ? (java.awt.Frame) parentWin : null,
          "Perfiles Hotspot", true);
      dialog.setSize(750, 480);
      dialog.setMinimumSize(new java.awt.Dimension(600, 360));
      dialog.setLocationRelativeTo(parent);
      dialog.setLayout(new java.awt.BorderLayout(8, 8));
      panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12));
      dialog.add(panel, java.awt.BorderLayout.CENTER);
      IconButton closeButton = new IconButton("Cerrar", "/i/cancel_red_25x25.png", 12);
      SwingHelper.styleButton(closeButton);
      // Hides instead of disposing, which keeps the dialog, panel and table for the next show.
      closeButton.addActionListener(e -> dialog.setVisible(false));
      javax.swing.JPanel footer = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 8));
      footer.add(closeButton);
      dialog.add(footer, java.awt.BorderLayout.SOUTH);
    }
    loadProfiles();
    dialog.setVisible(true);
  }

  private void buildUi() {
    panel = new JPanel(new java.awt.BorderLayout(8, 8));
    JPanel tools = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 10, 10));
    tools.setBorder(javax.swing.BorderFactory.createTitledBorder("Gestión de Perfiles Hotspot en RouterOS"));

    IconButton loadButton = new IconButton("Cargar Perfiles", "/i/sync_20x20.png", 12);
    IconButton createButton = new IconButton("Crear Nuevo Perfil", "/i/add_25x25.png", 12);
    IconButton editButton = new IconButton("Editar Velocidad", "/i/a/pen_25x25.png", 12);
    IconButton deleteButton = new IconButton("Eliminar Perfil", "/i/a/papelera_25x25.png", 12);
    SwingHelper.styleButton(loadButton);
    SwingHelper.styleButton(createButton);
    SwingHelper.styleButton(editButton);
    SwingHelper.styleButton(deleteButton);
    tools.add(loadButton);
    tools.add(createButton);
    tools.add(editButton);
    tools.add(deleteButton);

    String[] columns = { "ID", "Nombre de Perfil", "Límite de Velocidad (Rate Limit)", "Usuarios Simultáneos" };
    // All cells are read-only, so a rate limit changes only through the edit button and a router
    // call.
    tableModel = new javax.swing.table.DefaultTableModel(columns, 0) {
      @Override
      public final boolean isCellEditable(int row, int column) {
        return false;
      }
    };
    table = new JTable(tableModel);
    table.setRowHeight(28);
    table.getTableHeader().setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 12));
    table.getTableHeader().setPreferredSize(new java.awt.Dimension(0, 32));
    table.setShowGrid(true);
    table.setGridColor(new java.awt.Color(241, 245, 249));
    table.setSelectionBackground(new java.awt.Color(224, 231, 255));
    table.setSelectionForeground(new java.awt.Color(30, 41, 59));
    // Registered for Object.class, which covers every column of this model, so all cells share the
    // font, padding, stripes and alignment.
    table.setDefaultRenderer(Object.class, new javax.swing.table.DefaultTableCellRenderer() {
      @Override
      public final java.awt.Component getTableCellRendererComponent(JTable tbl, Object value,
          boolean isSelected, boolean hasFocus, int row, int column) {
        javax.swing.JLabel cell = (javax.swing.JLabel) super.getTableCellRendererComponent(tbl, value, isSelected,
            hasFocus, row, column);
        cell.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        cell.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 8, 0, 8));
        // Selected cells keep the selection colours set on the table; only unselected rows get
        // stripes, with even rows white and odd rows light grey.
        if (!isSelected) {
          cell.setBackground(row % 2 == 0 ? Color.WHITE : new java.awt.Color(248, 250, 252));
          cell.setForeground(new java.awt.Color(30, 41, 59));
        }
        // The ID and simultaneous-users columns are centred, and the name and rate-limit columns
        // are left-aligned.
        cell.setHorizontalAlignment(column == 0 || column == 3
            ? javax.swing.SwingConstants.CENTER
            : javax.swing.SwingConstants.LEFT);
        return cell;
      }
    });

    panel.add(tools, java.awt.BorderLayout.NORTH);
    panel.add(new JScrollPane(table), java.awt.BorderLayout.CENTER);

    loadButton.addActionListener(e -> loadProfiles());

    deleteButton.addActionListener(e -> {
      int row = table.getSelectedRow();
      if (row >= 0) {
        // Maps the selected view row to its model row, so the values read still match the clicked
        // row if the view order ever differs from the model.
        int modelRow = table.convertRowIndexToModel(row);
        String profileId = (String) tableModel.getValueAt(modelRow, 0);
        String profileName = (String) tableModel.getValueAt(modelRow, 1);
        // Compared without case, so a profile named "Default" is also refused, and no confirmation
        // or router call happens.
        if ("default".equalsIgnoreCase(profileName)) {
          showMessage("El perfil 'default' es del sistema y no se debe eliminar.", "Acción Bloqueada",
              JOptionPane.WARNING_MESSAGE);
          return;
        }
        int confirm = JOptionPane.showConfirmDialog(parent,
            "¿Estás seguro de que deseas eliminar el perfil '" + profileName + "' de RouterOS?",
            "Eliminar Perfil", JOptionPane.YES_NO_OPTION);
        if (confirm == JOptionPane.YES_OPTION) {
          new Thread(() -> {
            try {
              // The result of deleteProfile is reduced to a yes or no by InternetFacade.isSuccess,
              // which picks the message.
              boolean success = InternetFacade.isSuccess(client.deleteProfile(profileId));
              javax.swing.SwingUtilities.invokeLater(() -> {
                showMessage(success ? "¡Perfil '" + profileName + "' eliminado exitosamente!"
                    : "No se pudo eliminar el perfil.",
                    success ? "Éxito" : "Error", success ? 1 : 0);
                // Reloads after both success and failure; if the call throws, only the error is
                // shown and the table is not reloaded.
                loadProfiles();
              });
            } catch (Exception ex) {
              javax.swing.SwingUtilities
                  .invokeLater(() -> showMessage("Error eliminando perfil: " + ex.getMessage(), "Error",
                      JOptionPane.ERROR_MESSAGE));
            }
          }).start();
        }
      } else {
        showMessage("Selecciona un perfil de la tabla para eliminar.", "Atención", JOptionPane.WARNING_MESSAGE);
      }
    });

    editButton.addActionListener(e -> {
      int row = table.getSelectedRow();
      if (row >= 0) {
        int modelRow = table.convertRowIndexToModel(row);
        String profileId = (String) tableModel.getValueAt(modelRow, 0);
        String profileName = (String) tableModel.getValueAt(modelRow, 1);
        // Pre-fills the input box; a row with no rate-limit key shows "Sin límite", and that text
        // becomes the default value offered.
        String currentRateLimit = (String) tableModel.getValueAt(modelRow, 2);
        String newSpeed = JOptionPane.showInputDialog(parent,
            "Nuevo Límite de Velocidad Subida/Bajada para '" + profileName + "' (ej. 5M/10M):", currentRateLimit);
        // Null means the user cancelled, and blank input is ignored without a message. The trimmed
        // text is sent to the router, but the success message shows the text as typed.
        if (newSpeed != null && !newSpeed.trim().isEmpty()) {
          new Thread(() -> {
            try {
              boolean success = InternetFacade.isSuccess(client.updateProfile(profileId, newSpeed.trim()));
              javax.swing.SwingUtilities.invokeLater(() -> {
                showMessage(success ? "¡Perfil '" + profileName + "' actualizado a " + newSpeed + "!"
                    : "No se pudo actualizar el perfil.",
                    success ? "Éxito" : "Error", success ? 1 : 0);
                loadProfiles();
              });
            } catch (Exception ex) {
              javax.swing.SwingUtilities
                  .invokeLater(() -> showMessage("Error actualizando perfil: " + ex.getMessage(), "Error",
                      JOptionPane.ERROR_MESSAGE));
            }
          }).start();
        }
      } else {
        showMessage("Selecciona un perfil de la tabla para editar.", "Atención", JOptionPane.WARNING_MESSAGE);
      }
    });

    createButton.addActionListener(e -> showCreateDialog());
  }

  /**
   * Asks for the new profile's duration, rate limit and shared users, then creates it on the router.
   */
  final void showCreateDialog() {
    // This local panel shadows the field of the same name and is used only inside the confirm
    // dialog.
    JPanel panel = new JPanel(new java.awt.GridLayout(3, 2, 10, 10));
    panel.setBorder(javax.swing.BorderFactory.createTitledBorder("Configurar Nuevo Perfil (Duración y Velocidad)"));
    // Durations go from 1 to 365 in steps of 1, and simultaneous users, below, go from 1 to 100.
    JSpinner timeSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 365, 1));
    JComboBox<String> unitCombo = new JComboBox<>(new String[] { "MINUTOS", "HORAS", "DIAS", "SEMANAS", "MESES" });
    JTextField rateField = new JTextField("4M/4M");
    JSpinner userSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
    JPanel timeSelectorPanel = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));
    timeSelectorPanel.add(timeSpinner);
    timeSelectorPanel.add(unitCombo);
    panel.add(new JLabel("Duración de Tiempo:"));
    panel.add(timeSelectorPanel);
    panel.add(new JLabel("Velocidad (Rate Limit Subida/Bajada):"));
    panel.add(rateField);
    panel.add(new JLabel("Usuarios Simultáneos:"));
    panel.add(userSpinner);
    int result = JOptionPane.showConfirmDialog(parent, panel, "Crear Perfil Hotspot en RouterOS",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    if (result == JOptionPane.OK_OPTION) {
      // Both spinner models are built from int values, so getValue returns Integer and the casts
      // unbox.
      int val = (int) timeSpinner.getValue();
      String unit = (String) unitCombo.getSelectedItem();
      String speed = rateField.getText().trim();
      int users = (int) userSpinner.getValue();
      // Singular unit name when the duration is exactly one
      String singularUnit = unit;
      // Only a value of exactly one switches the unit to its singular form, so the name reads
      // naturally.
      if (val == 1) {
        if ("MINUTOS".equals(unit))
          singularUnit = "MINUTO";
        else if ("HORAS".equals(unit))
          singularUnit = "HORA";
        else if ("DIAS".equals(unit))
          singularUnit = "DIA";
        else if ("SEMANAS".equals(unit))
          singularUnit = "SEMANA";
        else if ("MESES".equals(unit))
          singularUnit = "MES";
      }
      // The duration is carried only in the profile name: 1 and HORAS give "1-HORA", and 3 and
      // DIAS give "3-DIAS". The rate-limit text is passed on as typed, even when it is empty.
      String name = (val + "-" + singularUnit).toUpperCase();
      new Thread(() -> {
        try {
          boolean success = InternetFacade.isSuccess(client.createProfile(name, speed, users));
          javax.swing.SwingUtilities.invokeLater(() -> {
            showMessage(success ? "¡Perfil Hotspot '" + name + "' creado exitosamente en RouterOS!"
                : "No se pudo crear el perfil en RouterOS.",
                success ? "Éxito" : "Error", success ? 1 : 0);
            loadProfiles();
          });
        } catch (Exception ex) {
          javax.swing.SwingUtilities
              .invokeLater(() -> showMessage("Error creando perfil Hotspot: " + ex.getMessage(), "Error",
                  JOptionPane.ERROR_MESSAGE));
        }
      }).start();
    }
  }

  /**
   * Called from button listeners, from show, and from the invokeLater blocks after create, edit
   * and delete, so it runs on the event thread and moves only the router query to a new thread.
   */
  private void loadProfiles() {
    if (!routerConfigured.getAsBoolean()) {
      showMessage("MikroTik no está configurado. Ingrese a Configuración.", "Configuración Requerida",
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    new Thread(() -> {
      try {
        List<Map<String, String>> data = client.getProfiles();
        javax.swing.SwingUtilities.invokeLater(() -> {
          // The table is cleared only when the fetch has finished, so the old rows stay visible
          // while the query is running.
          tableModel.setRowCount(0);
          // Called before the null check, so listeners are told about an empty fetch too, while
          // the table is just left empty.
          onProfilesLoaded.accept(data);
          if (data == null)
            return;
          for (Map<String, String> row : data) {
            // Missing keys fall back to defaults: ".id" and "name" become "N/A", "rate-limit"
            // becomes "Sin límite" and "shared-users" becomes "1".
            tableModel.addRow(new Object[] {
                row.getOrDefault(".id", "N/A"), row.getOrDefault("name", "N/A"),
                row.getOrDefault("rate-limit", "Sin límite"), row.getOrDefault("shared-users", "1")
            });
          }
        });
      } catch (Exception e) {
        // When the fetch throws, the table keeps its old rows and the callback is not called.
        javax.swing.SwingUtilities
            .invokeLater(() -> showMessage("Error al consultar perfiles Hotspot: " + e.getMessage(), "Error",
                JOptionPane.ERROR_MESSAGE));
      }
    }).start();
  }
}
