/*
 * Shows the stored branches in a sortable, searchable table and lets the user manage them from one
 * panel. A checkbox stores whether branches are enabled. A button downloads a branch list from a
 * remote API and merges it into local storage. A right-click menu marks the local branch, tests a
 * connection, imports a remote product catalog with images, or deletes a branch. Each action that
 * changes storage reloads the whole list through setBranches, which refills the shared
 * BranchTableModel and recomputes the status line naming the local branch. Dialogs are modal and
 * block the event thread, while the catalog import runs on its own thread and posts its messages
 * back with invokeLater.
 */
package vista.mi_negocio.configuracion.sucursales;

import api.AppStrings;
import api.AppUtils;
import api.HighlightCellRenderer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import telrotia.FormattedNumberField;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javalin.client.CatalogoClient;
import javalin.service.EntityMapper;
import javalin.service.ProductoService;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import modelo.sucursal.Sucursal;

public class BranchPanel extends JPanel
{
  /* Labels */
  private final JLabel statusLabel;

  /* Checkboxes */
  private final JCheckBox enableCheckBox;

  /* Text fields */
  private final RestrictedTextField searchField;

  /* Tables */
  protected final JTable table;
  /**
   * Package-private so other classes in this package can reach the model directly rather than
   * through the panel's public methods.
   */
  final BranchTableModel model;

  /* Buttons */
  private final IconButton headOfficeButton;

  @SuppressWarnings("unchecked")
  public BranchPanel(List<Sucursal> branches)
  {
    super(new BorderLayout());
    
    // The model keeps this list object itself, so later setBranches and addBranch calls clear and
    // refill the caller's list; it must be non-null and mutable for those calls to work.
    this.model = new BranchTableModel(branches);
    
    this.searchField = new RestrictedTextField("", 6, 20, 14);
    this.headOfficeButton = new IconButton("SUCURSAL MATRIZ", "/i/pc_25x25.png", 12);
    this.statusLabel = new JLabel();
    this.statusLabel.setFont(new Font("Segoe UI", Font.BOLD, 13));
    
    this.enableCheckBox = new JCheckBox("HABILITAR SUCURSALES");
    // Read from the persisted config key with a default of false, so a missing key or any value
    // other than "true" (case-insensitive) leaves the box unchecked.
    this.enableCheckBox.setSelected(Boolean.parseBoolean(AppUtils.getConfig().getProperty("HABILITAR_SUCURSALES", "false")));

    this.table = new JTable(this.model)
    {
        @Override
        public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
        {
          // The local branch's row is always painted green, even while selected, so the selection
          // colour never shows on it; other rows get the normal selection or table background.
          Component component = super.prepareRenderer(renderer, row, column);
          // The view row must be converted because sorting and filtering reorder rows; without it
          // the colour would follow the view position instead of the branch.
          int modelRow = convertRowIndexToModel(row);
          Sucursal b = model.getBranchAt(modelRow);

          if (b.isLocal())
          {
            component.setBackground(new Color(180, 230, 180));
          }
          else if (isRowSelected(row))
          {
            component.setBackground(getSelectionBackground());
          }
          else
          {
            component.setBackground(getBackground());
          }
          return component;
        }
    };

    this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    this.table.getTableHeader().setReorderingAllowed(false);
    this.table.setAutoCreateRowSorter(true);
    this.table.setDefaultRenderer(String.class, new HighlightCellRenderer(this.searchField, 1));
    // Columns 0 and 3 are the two the model reports as Integer, so they get the integer renderer
    // instead of the highlighting String renderer.
    this.table.getColumnModel().getColumn(0).setCellRenderer(FormattedNumberField.newIntegerField());
    this.table.getColumnModel().getColumn(3).setCellRenderer(FormattedNumberField.newIntegerField());
    
    JPanel mainPanel = new JPanel(new BorderLayout(0, 4));
    
    /* Search + buttons row */
    JPanel searchPanel = new JPanel(new BorderLayout());
    JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    buttonsPanel.add(this.enableCheckBox);
    buttonsPanel.add(this.headOfficeButton);
    
    searchPanel.add(new IconLabel(AppStrings.SEARCH_LABEL + " : "), BorderLayout.WEST);
    
    searchPanel.add(this.searchField, BorderLayout.CENTER);
    searchPanel.add(buttonsPanel, BorderLayout.EAST);
    
    /* Status bar */
    JPanel statusBar = new JPanel(new BorderLayout(8, 0));
    statusBar.setBorder(BorderFactory.createEmptyBorder(2, 6, 4, 6));
    statusBar.add(this.statusLabel, BorderLayout.WEST);
    
    mainPanel.add(searchPanel, BorderLayout.NORTH);
    mainPanel.add(statusBar, BorderLayout.SOUTH);
    
    add(mainPanel, BorderLayout.NORTH);
    add(new JScrollPane(this.table), BorderLayout.CENTER);
    
    /* Events */
    this.searchField.addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyReleased(KeyEvent e)
      {
        // Each key release installs a fresh sorter in place of the auto-created one, so any column
        // sort the user chose is reset. The typed text is matched literally against every
        // column.
        TableRowSorter<BranchTableModel> rowSorter = new TableRowSorter<>(model);
        // An empty search field quotes to an empty pattern, which matches every row, so clearing
        // the text shows all branches again.
        rowSorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(searchField.getText())));
        table.setRowSorter(rowSorter);
      }
    });
    
    /* Descargar sucursales desde una API */
    this.headOfficeButton.addActionListener(actionEvent ->
    {
      // Prompts for an API base URL and port, fetches the JSON array at /api/sucursales, asks for
      // confirmation with the entry count, then merges each entry into local storage by id or
      // description.
      final int OPTION = 2;

      final int QUESTION_MESSAGE = 3;

      JTextField urlApiTextField = new JTextField("", 20);

      // The port field starts filled with 8080, so the user only has to type the URL in the usual
      // case.
      RestrictedTextField portTextField = new RestrictedTextField("8080", 20, 5, "");

      JPanel quickPanel = new JPanel(new GridLayout(2, 2));       
      quickPanel.add(new IconLabel("URL API : "));
      quickPanel.add(urlApiTextField);      
      quickPanel.add(new IconLabel("PUERTO : "));
      quickPanel.add(portTextField);

      int quick = showOptionDialog("DESCARGAR SUCURSALES", quickPanel, OPTION, QUESTION_MESSAGE);

      // Cancel, closing the dialog or a blank URL end the action without a request or a message.
      if (quick == JOptionPane.OK_OPTION && !urlApiTextField.getText().trim().isEmpty())
      {
        // The typed port is parsed and passed through validPort before buildUrl combines it with
        // the URL; the resulting string is both the request base and the address shown in the
        // confirmation.
        final int portApi = Sucursal.validPort(AppUtils.parseInt(portTextField.getText()));
        String normalized  = Sucursal.buildUrl(urlApiTextField.getText(), portApi);
        try
        {
          URL url = new URL(normalized + "/api/sucursales");
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
          connection.setRequestMethod("GET");
          connection.setConnectTimeout(5000);
          connection.setReadTimeout(10000);

          // Blocks until headers arrive or a timeout expires: 5 seconds to connect, 10 seconds to
          // read.
          int responseCode = connection.getResponseCode();

          // A non-2xx status is thrown as an IOException and ends in the same generic failure
          // message as a connection error or a body that is not a JSON array.
          if (responseCode < 200 || responseCode >= 300)
          {
            throw new IOException("Servidor no respondio: " + responseCode);
          }
          
          JsonArray branchesArray  = JsonParser.parseString(readResponse(connection)).getAsJsonArray();
          
          int confirm = showOptionDialog("SUCURSALES", "¿DESCARGAR " + branchesArray.size() + " SUCURSAL(ES) DESDE " + normalized + "?",
              JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

          // Declining returns before anything is written to storage.
          if (confirm != JOptionPane.YES_OPTION) return;

          int actualizadas = 0;
          Gson   mapaGson  = new Gson();

          for (JsonElement descarga : branchesArray)
          {
            // Gson turns JSON numbers into Double inside a Map<String, Object>, so an id of 3
            // arrives as 3.0 and toInt truncates it back to 3.
            Map<String, Object> descargado = mapaGson.fromJson(descarga, new TypeToken<Map<String, Object>>() {}.getType());

            int descargadoId  = toInt(descargado.get("id"));
            String descargadoDescripcion  = getMapString(descargado, "descripcion");
            String descargadoUrl  = getMapString(descargado, "urlApi");

            // Entries without a description or URL are skipped and not counted.
            if (descargadoDescripcion.isEmpty() || descargadoUrl.isEmpty())
            {
              continue;
            }

            Sucursal existente = null;
            if (descargadoId > 0)
            {
              existente = new Sucursal(descargadoId);
            }

            /* Si no existe por ID, buscar por descripcion */
            if (existente == null || existente.getId() <= 0)
            {
              String descargadoDescripcionFinal = descargadoDescripcion;
              // Falls back to the first stored branch whose description matches case-insensitively
              // when no positive id was given or the object built from the id reports an id of 0
              // or less; the full branch list is reloaded for each such entry.
              existente = new Sucursal().findAllSucursales().stream()
                  .filter(sucursal -> sucursal.getDescripcion().equalsIgnoreCase(descargadoDescripcionFinal))
                  .findFirst().orElse(null);
            }
            
            if (existente == null)
            {
              // A new branch gets its port derived from the URL and an empty token; a positive
              // remote id is kept through saveWithId, otherwise insert assigns one.
              existente = new Sucursal(descargadoDescripcion, descargadoUrl, Sucursal.portFromUrl(descargadoUrl), "", true, false);
              if (descargadoId > 0)
              {
                existente.saveWithId(descargadoId);
              }
              else
              {
                existente.insert();
              }
            }
            else if (!existente.isLocal())
            {
              /* Actualiza datos */
              existente.setDescripcion(descargadoDescripcion); 
              // Only a non-local match is overwritten, and it is set active again with the port
              // re-derived from the downloaded URL.
              existente.setUrlApi(descargadoUrl); 
              existente.setPuertoApi(Sucursal.portFromUrl(descargadoUrl));
              existente.setActiva(true);
              existente.update();          
            }
            // Counts every entry that passed the check above, including a match on the local
            // branch that was left unchanged.
            actualizadas++;
          }

          final int actualizadasFinal = actualizadas;
          // Reloads from storage so the table and status line reflect inserts and updates made in
          // the loop.
          setBranches(new Sucursal().findAllSucursales());
          AppUtils.showSuccess("SUCURSALES", actualizadasFinal + " SUCURSAL(ES) ACTUALIZADAS", 4);
        }
        catch (Exception ex)
        {
          // One generic message covers every failure; entries already written before the failure
          // are not undone here.
          AppUtils.showError("SUCURSALES", "NO SE PUDIERON DESCARGAR", 4);
        }
      }
    });
    
    this.enableCheckBox.addActionListener(e ->
    {
      // Stores "true" or "false" under the same key that the constructor reads, so the choice
      // survives a restart.
      AppUtils.setConfigProperty("HABILITAR_SUCURSALES", String.valueOf(this.enableCheckBox.isSelected()));
      AppUtils.showSuccess("SUCURSALES", this.enableCheckBox.isSelected() ? "SUCURSALES HABILITADAS" : "SUCURSALES DESHABILITADAS", 4);
    });

    /* Row selection on popup */
    table.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mousePressed(MouseEvent me)
      {
        // Checked on both press and release because the platform decides on which of the two the
        // popup trigger fires.
        selectRowOnPopup(me);
      }

      @Override
      public void mouseReleased(MouseEvent me)
      {
        selectRowOnPopup(me);
      }
    });

    /* Popup menu */
    JPopupMenu popupMenu = new JPopupMenu();
    
    JMenuItem setBranchMenuItem  = new JMenuItem("ESTABLECER SUCURSAL",  AppUtils.getIcon("pc_25x25.png"));
    JMenuItem testApiMenuItem    = new JMenuItem("PROBAR CONEXION",   AppUtils.getIcon("open_link_25x25.png"));
    JMenuItem importMenuItem     = new JMenuItem("IMPORTAR PRODUCTOS",AppUtils.getIcon("download_25x25.png"));
    JMenuItem deleteMenuItem     = new JMenuItem("ELIMINAR SUCURSAL",       AppUtils.getIcon("delete_file_25x25.png"));
    
    /* Establish local */
    setBranchMenuItem.addActionListener(actionEvent ->
    {
      // With no selected row the item does nothing and shows no message, unlike the other items.
      if (hasSelection())
      {
        /* Establish local branch */
        getSelected().markAsLocal();
        // The reload shows the new local row highlighted and the status label updated, since
        // markAsLocal's effect on other rows is only visible after reading storage again.
        setBranches(new Sucursal().findAllSucursales());
        AppUtils.showSuccess("SUCURSAL", "SUCURSAL LOCAL ACTUALIZADA", 4);
      }
    });

    /* Probar conexion */
    testApiMenuItem.addActionListener(actionEvent ->
    {
      final Sucursal branch = getSelected();

      if (branch == null)
      {
        AppUtils.showError("SUCURSAL", "SELECCIONE UNA SUCURSAL", 4);
        return;
      }

      if (branch.getUrlApi()  == null || branch.getUrlApi()  .trim().isEmpty())
      {
        AppUtils.showError("SUCURSAL", "SUCURSAL SIN API", 4);
        return;
      }

      // The test runs in a SwingWorkerImport given this panel and the branch; this handler only
      // checks that a non-blank URL exists.
      new SwingWorkerImport(this, branch).execute();
    
    });

    /* Download products */
    importMenuItem.addActionListener(actionEvent ->
    {
      final Sucursal branch = getSelected();

      if (branch == null)
      {
        AppUtils.showError("SUCURSAL", "SELECCIONE UNA SUCURSAL", 4);
        return;
      }
      
      // The local branch is refused as an import source.
      if (branch.isLocal())
      {
        AppUtils.showError("SUCURSAL", "ESTA ES LA SUCURSAL LOCAL", 4);
        return;
      }

      if (branch.getUrlApi()  == null || branch.getUrlApi() .trim().isEmpty())
      {
        AppUtils.showError("SUCURSAL", "LA SUCURSAL NO TIENE URL DE API", 4);
        return;
      }

      final int confirm = showOptionDialog("IMPORTAR PRODUCTOS",
          "¿IMPORTAR CATÁLOGO DE PRODUCTOS DESDE " + branch.getDescripcion() + "?\n" + "(Se registrarán con existencia 0 y sus precios/códigos)",
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

      if (confirm != JOptionPane.YES_OPTION)
      {
        return;
      }

      // The HTTP paging and saving run on a separate thread so the UI stays responsive; every
      // dialog it shows is queued to the event thread with invokeLater.
      Thread t = new Thread(() ->
      {
        String baseUrl = Sucursal.buildUrl(branch.getUrlApi(), branch.getPuertoApi());
        if (baseUrl.endsWith("/"))
        {
          baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        final String netUrl = baseUrl;

        SwingUtilities.invokeLater(() -> AppUtils.showInfo("IMPORTANDO", "INICIANDO DESCARGA DESDE " + branch.getDescripcion(), 4));

        int imported    = 0;
        int errors      = 0;

        try
        {
          // Both start at 1 so at least one page is requested; total is then replaced by the
          // server's totalPages, so a value of 3 fetches pages 1, 2 and 3, and a response without
          // it stops after the current total.
          int page    = 1;
          int total   = 1;
          ProductoService productoService = new ProductoService();
          Gson           gson    = new Gson();
          Type           mapType = new TypeToken<Map<String, Object>>() {}.getType();

          while (page <= total)
          {
            URL url = new URL(netUrl + "/productos/" + page + "?todos=true");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(30000);

            // The bearer token is sent only when the branch has a non-blank one.
            if (branch.getToken() != null && !branch.getToken().trim().isEmpty())
            {
              connection.setRequestProperty("Authorization", "Bearer " + branch.getToken().trim());
            }

            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300)
            {
              // A failing page ends the whole loop; products saved from earlier pages stay saved
              // and the outer catch reports a connection failure.
              throw new Exception("HTTP " + responseCode + " al consultar página " + page);
            }

            String        body = readResponse(connection);
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();

            if (root.has("totalPages"))
            {
              total = root.get("totalPages").getAsInt();
            }

            // A page without a productos array saves nothing and the loop moves to the next page.
            if (root.has("productos") && root.get("productos").isJsonArray())
            {
              JsonArray productosArray = root.getAsJsonArray("productos");

              for (JsonElement element : productosArray)
              {
                try
                {
                  // Stock and visibility in the remote map are overwritten before saving, so
                  // imported products always start with zero stock and visible.
                  Map<String, Object> map = gson.fromJson(element, mapType);

                  /* Forzar existencia local en 0 */
                  map.put("existencia", 0.0f);
                  /* Marcarlo visible */
                  map.put("visible", true);

                  /* Guarda a traves de CatalogoClient o del servicio local */
                  Map<String, Object> guardado = CatalogoClient.isCajaAdicionalActiva()
                      ? CatalogoClient.INSTANCE.saveProducto(map)
                      : productoService.guardarProducto(map);
                  // Counted once the save returns, before any image download, so image failures
                  // never change this count.
                  imported++;

                  /* === Descargar imagen si no existe localmente === */
                  if (guardado != null && guardado.containsKey("id"))
                  {
                    // The image is stored under the local id returned by the save, while remoteId,
                    // barcode and rutaImg from the remote map are only used to find it on the
                    // server.
                    int idGuardado   = EntityMapper.getInt(guardado, "id", 0);
                    int remoteId     = EntityMapper.getInt(map, "id", 0);
                    String codigoBar = EntityMapper.getString(map, "codigoBarras");
                    String rutaImgRemota = EntityMapper.getString(map, "rutaImg");
                    String token     = branch.getToken();
                    
                    final String  rutaImgFinal     = rutaImgRemota;
                    final String  codigoFinal      = codigoBar;
                    final String  tokenFinal       = token;
                    final int     idLocalFinal     = idGuardado;
                    final String  netUrlFinal      = netUrl;

                    if (idLocalFinal > 0)
                    {
                      AppUtils.ensureImageDirectory();
                      String localImgPath = AppUtils.getImageDirectory() + idLocalFinal + ".png";
                      File localImgFile = new File(localImgPath);
                      
                      // A local file that already exists with content is never downloaded again.
                      if (!localImgFile.exists() || localImgFile.length() <= 0)
                      {
                        // Candidates are tried in this order: the remote id, the remote image
                        // path, the barcode; for example a rutaImg of "\img\a.png" becomes
                        // "img/a.png" and is requested under the branch's /images/ path, while an
                        // absolute http or https path is used as given.
                        List<String> candidates = new ArrayList<>();
                        
                        // Intentar con ID remoto
                        if (remoteId > 0)
                        {
                          candidates.add(netUrlFinal + "/images/" + remoteId + ".png");
                        }
                        
                        // Ruta de imagen remota
                        if (rutaImgFinal != null && !rutaImgFinal.trim().isEmpty())
                        {
                          String raw = rutaImgFinal.trim().replace("\\", "/");
                          if (raw.startsWith("/")) raw = raw.substring(1);
                          
                          if (raw.startsWith("http://") || raw.startsWith("https://"))
                          {
                            candidates.add(raw);
                          }
                          else
                          {
                            candidates.add(netUrlFinal + "/images/" + raw);
                          }
                        }
                        
                        if (codigoFinal != null && !codigoFinal.trim().isEmpty())
                        {
                          candidates.add(netUrlFinal + "/images/" + codigoFinal.trim() + ".png");
                        }

                        for (String imgUrl : candidates)
                        {
                          try
                          {
                            URL urlImg = new URL(imgUrl);
                            HttpURLConnection connImg = (HttpURLConnection) urlImg.openConnection();
                            connImg.setRequestMethod("GET");
                            connImg.setConnectTimeout(4000);
                            connImg.setReadTimeout(10000);
                            
                            // The token is attached only when the candidate has the same protocol,
                            // host and port as the branch base, so an absolute image URL on
                            // another host gets no Authorization header.
                            if (tokenFinal != null && !tokenFinal.trim().isEmpty() && isSameOrigin(urlImg, netUrlFinal))
                            {
                              connImg.setRequestProperty("Authorization", "Bearer " + tokenFinal.trim());
                            }
                            
                            int responseCodeImg = connImg.getResponseCode();
                            if (responseCodeImg >= 200 && responseCodeImg < 300)
                            {
                              try (InputStream is = connImg .getInputStream())
                              {
                                byte[] bytes = is.readAllBytes();
                                
                                // Respuesta vacia: probar el siguiente candidato
                                if (bytes != null && bytes.length > 0)
                                {
                                  Files.write(Paths.get(localImgPath), bytes);
                                  // Stops at the first candidate with a non-empty 2xx body; a
                                  // non-2xx status or an exception falls through to the next
                                  // candidate.
                                  break;
                                }
                              }
                            }
                          } catch (Exception errDescarga) { }
                        }
                      }
                    }
                  }
                }
                catch (Exception e)
                {
                  // A product that fails to save counts as an error and the loop continues with
                  // the next one.
                  errors++;
                  String msg = "Error importando producto: " + e.getMessage();
                  AppUtils.logError();
                }
              }
            }
            page++;
          }

          final int importedFinal = imported;
          final int errorsFinal   = errors;

          SwingUtilities.invokeLater(() ->
          {
            // Success depends only on the imported count, so a run with zero imports reports that
            // no products were found even when errors occurred.
            if (importedFinal > 0)
            {
            	AppUtils.showSuccess("IMPORTACIÓN COMPLETADA", importedFinal + " PRODUCTO(S) E IMÁGENES IMPORTADOS DESDE " + branch.getDescripcion() +
            			(errorsFinal > 0 ? " (" + errorsFinal + " ERRORES)" : ""), 6);
            }
            else
            {
            	AppUtils.showError("IMPORTACIÓN", "NO SE ENCONTRARON PRODUCTOS PARA IMPORTAR", 4);
            }
          });

        }
        catch (Exception e)
        {
          final String msg = "ERROR IMPORTANDO CATALOGO: " + e.getMessage();
          AppUtils.logError();

          SwingUtilities.invokeLater(() -> AppUtils.showError("ERROR AL IMPORTAR", "NO SE PUDO CONECTAR CON " + branch.getDescripcion() + ": " + e.getMessage(), 5));
        }
      });
      // The thread name identifies the import in thread dumps and logs.
      t.setName("importar-productos-sucursal");
      t.start();

    });
    
    /* Eliminar sucursal */
    deleteMenuItem.addActionListener(actionEvent ->
    {
      Sucursal b = getSelected();

      if (b == null)
      {
        AppUtils.showError("SUCURSAL", "SELECCIONE UNA SUCURSAL", 4);
        return;
      }

      int confirm = showOptionDialog("ELIMINAR SUCURSAL", "¿ELIMINAR SUCURSAL " + b.getDescripcion() + "?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (confirm == JOptionPane.YES_OPTION)
      {
        b.delete();        
        // Reloads after deletion so the row disappears and the status line updates if the local
        // branch was removed.
        this.setBranches(new Sucursal().findAllSucursales());

        AppUtils.showSuccess("SUCURSAL", "SUCURSAL ELIMINADA", 4);
      }
    });

    popupMenu.add(setBranchMenuItem);
    popupMenu.add(testApiMenuItem);
    popupMenu.add(importMenuItem);
    popupMenu.add(deleteMenuItem);

    // The items act on getSelected(), which the mouse listener above moves to the clicked row when
    // the popup is triggered.
    table.setComponentPopupMenu(popupMenu);

    /* Initial status */
    updateStatus();
  }

  private void updateStatus()
  {
    // The first local branch found is used and null entries are skipped; the label turns green
    // with its name, or red with a prompt when none is marked.
    Sucursal local = null;
    for (Sucursal b : model.getBranches())
    {
      if (b != null && b.isLocal())
      {
        local = b;
        break;
      }
    }
    if (local != null)
    {
      statusLabel.setText("Esta sucursal: " + local.getDescripcion());
      statusLabel.setForeground(new Color(22, 101, 52));
    }
    else
    {
      statusLabel.setText("⚠ Falta marcar cuál es esta sucursal (clic derecho en una fila -> 'Establecer sucursal')");
      statusLabel.setForeground(new Color(185, 28, 28));
    }
  }

  private void selectRowOnPopup(MouseEvent me)
  {
    // Ordinary clicks are left to the table's own selection handling.
    if (!me.isPopupTrigger()) return;
    // rowAtPoint gives -1 below the last row, so right-clicking empty space keeps the current
    // selection.
    int viewRow = table.rowAtPoint(me.getPoint());
    if (viewRow >= 0)
    {
      table.setRowSelectionInterval(viewRow, viewRow);
    }
  }

  /**
  * Método para mostrar un JOptionPane de pregunta, modal, centrado y sobre las ventanas.
  * Devuelve la opción elegida o JOptionPane.CLOSED_OPTION.
  */
  private int showOptionDialog(String titulo, Object contenido, int tipoOpcion, int tipoMensaje)
  {
    // Blocks at setVisible(true) because the dialog is modal, and returns only after the dialog
    // closes.
    Window padre = SwingUtilities.getWindowAncestor(BranchPanel.this);

    JOptionPane optionPane = new JOptionPane(contenido, JOptionPane.QUESTION_MESSAGE, tipoOpcion);

    JDialog dlg = AppUtils.createDialog(padre, optionPane, titulo);

    dlg.setModal(true);
    dlg.setAlwaysOnTop(true);
    dlg.setLocationRelativeTo(SwingUtilities.getWindowAncestor(BranchPanel.this));

    // Queued before setVisible and run while the dialog is shown, so the dialog is brought to the
    // front and given focus.
    SwingUtilities.invokeLater(() ->
    {
        dlg.toFront();
        dlg.requestFocus();
    });

    dlg.setVisible(true);

    // A button press leaves an Integer here; closing the window leaves another value, which maps
    // to CLOSED_OPTION.
    Object seleccion = optionPane.getValue();
    if (seleccion instanceof Integer)
    {
      return (Integer) seleccion;
    }
    else
    {
      return JOptionPane.CLOSED_OPTION;
    }
  }

  /* ===== Helpers para descarga de sucursales ===== */

  private static String getMapString(Map<String, Object> mapa, String clave)
  {
    Object v = mapa.get(clave);
    // Missing or null keys give an empty string; a Gson number comes back as text like "3.0".
    return v == null ? "" : v.toString().trim();
  }

  private static int toInt(Object v)
  {
    // Numbers are truncated, so 7.9 becomes 7; text is parsed as a float first, so "12.0" becomes
    // 12; null or unparseable text gives 0.
    if (v instanceof Number) return ((Number) v).intValue();
    if (v == null) return 0;
    try { return (int) Float.parseFloat(v.toString()); }
    catch (NumberFormatException e) { return 0; }
  }

  private static boolean isSameOrigin(URL target, String baseUrl)
  {
    try
    {
      URL base = new URL(baseUrl);
      int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
      int basePort = base.getPort() == -1 ? base.getDefaultPort() : base.getPort();
      return target.getProtocol().equalsIgnoreCase(base.getProtocol())
          && target.getHost().equalsIgnoreCase(base.getHost())
          && targetPort == basePort;
    }
    catch (java.net.MalformedURLException e)
    {
      // An unparseable base URL counts as another origin, so no token is sent.
      return false;
    }
  }

  private static String readResponse(HttpURLConnection connection)
      throws java.io.IOException
  {
    // Lines are joined without separators and decoded as UTF-8 whatever the response headers say;
    // callers check the status first because getInputStream throws for error statuses.
    StringBuilder response = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
    {
      String line;
      while ((line = reader.readLine()) != null)
      {
        response.append(line);
      }
    }
    return response.toString();
  }

  /* Returns true if any row is selected, false otherwise. */
  public final boolean hasSelection()
  {
    return !table.getSelectionModel().isSelectionEmpty();
  }

  /* Returns selected branch, or null. */
  public final Sucursal getSelected()
  {
    int viewRow = table.getSelectedRow();

    if (viewRow < 0)
    {
      return null;
    }
    
    // The selected view row is mapped to the model row so the correct branch is returned after
    // sorting or filtering.
    int modelRow = table.convertRowIndexToModel(viewRow);

    return model.getBranchAt(modelRow);
  }

  /* Adds branch to table. */
  public final void addBranch(Sucursal branch)
  {
    // The status label is not recomputed here, so it only reflects a new local branch after the
    // next setBranches call.
    model.addBranch(branch);
  }

  /* Replaces table data and refreshes the status. */
  public final void setBranches(List<Sucursal> branches)
  {
    this.model.setBranches(branches);
    
    updateStatus();
  }

  /* Returns true if a branch with the given name exists. */
  public final boolean containsName(String branchName)
  {
    // Names are compared case-insensitively against each branch's description.
    return this.model.containsName(branchName);
  }
}
