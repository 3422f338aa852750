/*
 * A modal Swing dialog for writing the hotspot login page HTML. It can swap in built-in templates,
 * embed an image as a data URI, preview the page in the browser with RouterOS macros filled in,
 * save it to a local file and upload it to the router. The single text area is what saving,
 * preview, install and search all read, so whatever is in the editor at that moment is what gets
 * written or sent. The upload runs on a worker thread and passes its results back to the Swing
 * event thread. The search box re-highlights matches whenever its text or the editor content
 * changes through these actions.
 */
package mikrotik.api.hotspot;

import api.AppUtils;

import telrotia.IconButton;

import mikrotik.api.internet.InternetFacade;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.Highlighter;

/**
 * Gestor y Editor de Plantillas HTML para el Portal Cautivo (/hotspot/login.html) de RouterOS.
 * Permite seleccionar estilos de templates pre-diseñados, previsualizarlos en el navegador por defecto,
 * guardarlos en .isypos/properties/login.html, y enviarlos directamente al MikroTik.
 */
@SuppressWarnings("serial")
public final class LoginTemplateDialog extends JDialog
{
	/**
	 * Provides the HTML of each built-in template and turns an image file into a data URI.
	 */
	private final HotspotPortal portal;
	/**
	 * Used only by the install action, and always from a background thread.
	 */
	private final InternetFacade internet = new InternetFacade();

	private JTextArea htmlEditor;
	private JTextField searchField;
	private JLabel matchCountLabel;
	private JLabel statusLabel;
	private IconButton installButton;
	private JComboBox<String> templateCombo;

	/**
	 * One translucent yellow painter is shared by every highlight. Alpha 210 of 255 keeps the
	 * highlighted text readable.
	 */
	private final javax.swing.text.DefaultHighlighter.DefaultHighlightPainter highlightPainter =
			new javax.swing.text.DefaultHighlighter.DefaultHighlightPainter(new Color(255, 235, 59, 210));

	/**
	 * @param pin si true, carga por defecto la plantilla PIN único; si false, usuario + clave.
	 */
	public LoginTemplateDialog(Frame parent, boolean pin)
	{
		super(parent, "Gestor y Editor de Portal Cautivo MikroTik (login.html)", true);
		this.portal = new HotspotPortal();

		setSize(980, 660);
		setMinimumSize(new Dimension(760, 520));
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));

		// --- 1. Barra Superior: Selección de Plantilla y Acciones rápidas ---
		JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 6));
		topPanel.setBackground(new Color(245, 247, 250));
		topPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(215, 222, 230)),
				BorderFactory.createEmptyBorder(4, 8, 4, 8)));

		// Plantillas de diseño disponibles
		String[] designs = {
				"PIN Único (Universal)",
				"Usuario y Clave",
				"Cafetería / Restaurante (PIN)",
				"Ciber / Gaming (PIN)",
				"Hotel / Cabañas (PIN)",
				"Tienda (PIN)"
		};
		templateCombo = new JComboBox<>(designs);
		// This sets only the combo selection. A pin value of true keeps index 0, the single-PIN
		// design. The editor content is chosen separately below.
		if (!pin)
		{
			templateCombo.setSelectedIndex(1); // Usuario y Clave
		}

		IconButton btnLoad = new IconButton("Cargar", "/i/sync_20x20.png", 12);
		btnLoad.setToolTipText("Carga la plantilla seleccionada en el editor");

		IconButton btnInsertImg = new IconButton("Insertar Imagen", "/i/add_img_35x35.png", 12);

		IconButton btnPreview = new IconButton("Vista Previa", "/i/search_25x25.png", 12);

		topPanel.add(new JLabel("<html><b>Plantilla:</b></html>"));
		topPanel.add(templateCombo);
		topPanel.add(btnLoad);
		topPanel.add(new JLabel(" | "));
		topPanel.add(btnInsertImg);
		topPanel.add(btnPreview);

		topPanel.add(new JLabel(" | "));

		// Caja de búsqueda en tiempo real
		topPanel.add(new JLabel("Buscar:"));
		searchField = new JTextField(11);
		searchField.setToolTipText("Escribe para buscar texto en el código HTML (se resaltará en amarillo)");
		matchCountLabel = new JLabel("");
		matchCountLabel.setFont(matchCountLabel.getFont().deriveFont(Font.BOLD, 11f));

		IconButton btnClearSearch = new IconButton("", "/i/clear_18x18.png", 12);
		btnClearSearch.setToolTipText("Limpiar búsqueda");
		btnClearSearch.setMargin(new Insets(1, 4, 1, 4));

		topPanel.add(searchField);
		topPanel.add(btnClearSearch);
		topPanel.add(matchCountLabel);

		// --- 2. Editor de Código HTML ---
		htmlEditor = new JTextArea();
		htmlEditor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		htmlEditor.setTabSize(2);
		htmlEditor.setLineWrap(false);
		htmlEditor.setBackground(new Color(252, 253, 255));
		htmlEditor.setForeground(new Color(33, 37, 41));
		htmlEditor.setCaretColor(java.awt.Color.BLUE);

		// Cargar de .isypos/properties/login.html si existe
		boolean loadedLocal = loadSavedTemplate();
		if (!loadedLocal)
		{
			// Carga el original si no tiene personalizado
			htmlEditor.setText(pin ? portal.pinPageHtml() : portal.credentialsPageHtml());
			htmlEditor.setCaretPosition(0);
		}

		JScrollPane editorScroll = new JScrollPane(htmlEditor);
		editorScroll.setBorder(BorderFactory.createTitledBorder("Código Fuente HTML (login.html)"));

		// --- 3. Barra Inferior: Acciones principales y Status ---
		JPanel bottomPanel = new JPanel(new BorderLayout(10, 10));
		bottomPanel.setBorder(BorderFactory.createEmptyBorder(6, 12, 10, 12));

		statusLabel = new JLabel(loadedLocal ? "Plantilla personalizada cargada desde .isypos/properties/login.html" : "Listo para editar e instalar.");
		statusLabel.setForeground(new Color(90, 105, 120));

		JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));

		IconButton btnSave = new IconButton("Guardar Plantilla", "/i/save-icon_25x25.png", 12);
		btnSave.setToolTipText("Guarda el código HTML en .isypos/properties/login.html");

		IconButton btnCancel = new IconButton("Cerrar", "/i/cancel_red_25x25.png", 12);
		installButton = new IconButton("Enviar e Instalar en MikroTik", "/i/ok_25x25.png", 12);
		installButton.setFont(installButton.getFont().deriveFont(Font.BOLD));
		installButton.setBackground(new Color(0, 122, 255));
		installButton.setForeground(java.awt.Color.WHITE);

		actionPanel.add(btnSave);
		actionPanel.add(btnCancel);
		actionPanel.add(installButton);

		bottomPanel.add(statusLabel, BorderLayout.WEST);
		bottomPanel.add(actionPanel, BorderLayout.EAST);

		add(topPanel, BorderLayout.NORTH);
		add(editorScroll, BorderLayout.CENTER);
		add(bottomPanel, BorderLayout.SOUTH);

		// ── Eventos ──────────────────────────────────────────────────

		// 1. Cargar Template seleccionado por el usuario
		btnLoad.addActionListener(e ->
		{
			String selected = (String) templateCombo.getSelectedItem();
			if (selected == null) return;

			int confirm = JOptionPane.showConfirmDialog(this,
					"¿Deseas reemplazar el código actual del editor con la plantilla '" + selected + "'?",
					"Cargar Plantilla", JOptionPane.YES_NO_OPTION);

			if (confirm == JOptionPane.YES_OPTION)
			{
				int index = templateCombo.getSelectedIndex();
				// The branches are checked by index or label text. The combo lists the six designs
				// in the same order as the branches, so the index alone decides which template is
				// loaded.
				if (index == 0 || selected.contains("PIN Único"))
				{
					// PIN Único
					htmlEditor.setText(portal.pinPageHtml());
				}
				else if (index == 1 || selected.contains("Usuario y Clave"))
				{
					// Usuario y Clave
					htmlEditor.setText(portal.credentialsPageHtml());
				}
				else if (index == 2 || selected.contains("Cafetería"))
				{
					// Cafetería
					htmlEditor.setText(portal.cafePageHtml());
				}
				else if (index == 3 || selected.contains("Ciber"))
				{
					// Ciber / Gaming
					htmlEditor.setText(portal.gamingPageHtml());
				}
				else if (index == 4 || selected.contains("Hotel"))
				{
					// Hotel
					htmlEditor.setText(portal.hotelPageHtml());
				}
				else if (index == 5 || selected.contains("Tienda"))
				{
					// Tienda
					htmlEditor.setText(portal.tiendaPageHtml());
				}

				htmlEditor.setCaretPosition(0);
				statusLabel.setText("Plantilla '" + selected + "' cargada.");
				// Si hay algo en el buscador, resaltar coincidencias en el nuevo contenido
				highlightMatches(searchField.getText());
			}
		});

		// 2. Insertar Imagen como Data URI Base64
		btnInsertImg.addActionListener(e ->
		{
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle("Seleccionar Imagen Ligera para Portal Cautivo (Logo/Banner)");
			chooser.setFileFilter(new FileNameExtensionFilter("Imágenes (PNG, JPG, SVG, WebP, GIF)", "png", "jpg", "jpeg", "svg", "webp", "gif"));

			int result = chooser.showOpenDialog(LoginTemplateDialog.this);
			if (result == JFileChooser.APPROVE_OPTION)
			{
				File file = chooser.getSelectedFile();
				// Integer division rounds down. A 260,000-byte file gives 253 KB and triggers the
				// warning, while 256,000 bytes gives exactly 250 and does not.
				long sizeKb = file.length() / 1024;
				if (sizeKb > 250)
				{
					int resp = JOptionPane.showConfirmDialog(LoginTemplateDialog.this,
							"La imagen seleccionada pesa " + sizeKb + " KB.\nPara que el portal cargue al instante en teléfonos móviles, se recomiendan imágenes ligeras menores a 150 KB.\n\n¿Deseas continuar e insertarla de todos modos?",
							"Aviso de Tamaño de Imagen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if (resp != JOptionPane.YES_OPTION) return;
				}

				try
				{
					String dataUri = HotspotPortal.imageDataUri(file);
					String imgTag = "<img class='logo-img' src='" + dataUri + "' alt='Logo' style='max-width:140px; height:auto; border-radius:12px; margin-bottom:10px;' />\n";

					// Insertar en el cursor o reemplazar el comentario placeholder
					String code = htmlEditor.getText();
					// If the template still contains the exact commented-out logo placeholder,
					// every copy of it is replaced by the trimmed tag. Otherwise the tag is
					// inserted at the caret.
					if (code.contains("<!-- <img class='logo-img' src='data:image/png;base64,...' alt='Logo' /> -->"))
					{
						htmlEditor.setText(code.replace("<!-- <img class='logo-img' src='data:image/png;base64,...' alt='Logo' /> -->", imgTag.trim()));
					}
					else
					{
						// Insertar al cursor
						htmlEditor.insert(imgTag, htmlEditor.getCaretPosition());
					}

					statusLabel.setText("¡Imagen '" + file.getName() + "' insertada exitosamente como Data URI Base64!");
					JOptionPane.showMessageDialog(LoginTemplateDialog.this,
							"¡Imagen insertada en el código HTML con éxito!\nPuede previsualizar el resultado con el botón '👁️ Vista Previa'.",
							"Imagen Insertada", JOptionPane.INFORMATION_MESSAGE);
					highlightMatches(searchField.getText());
				}
				catch (Exception ex)
				{
					JOptionPane.showMessageDialog(LoginTemplateDialog.this, "Error al procesar la imagen: " + ex.getMessage(), "Error de Imagen", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// 3. Vista previa temporal en el navegador (simulando login.html con macros reemplazadas)
		btnPreview.addActionListener(e ->
		{
			try
			{
				// The temp file is deleted only when the JVM exits, so each preview adds a new
				// file for the rest of the session.
				File tmp = File.createTempFile("preview_hotspot_login_", ".html");
				tmp.deleteOnExit();

				// Reemplazar macros de RouterOS para la simulación visual
				String htmlRaw = htmlEditor.getText();
				// The RouterOS macros would show as raw text outside the router. So the username
				// becomes empty, the original link points to a fixed external page, and the login
				// link becomes "#" so the form does not navigate away.
				htmlRaw = htmlRaw.replace("$(username)", "");
				htmlRaw = htmlRaw.replace("$(link-orig)", "https://google.com");
				htmlRaw = htmlRaw.replace("$(link-login-only)", "#");

				try (FileWriter w = new FileWriter(tmp, StandardCharsets.UTF_8))
				{
					w.write(htmlRaw);
				}

				// On platforms without browse support, the user is shown the file path to open by
				// hand.
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				{
					Desktop.getDesktop().browse(tmp.toURI());
					statusLabel.setText("Vista previa abierta en el navegador predeterminado.");
				}
				else
				{
					JOptionPane.showMessageDialog(this, "Archivo temporal generado en:\n" + tmp.getAbsolutePath(), "Vista Previa", JOptionPane.INFORMATION_MESSAGE);
				}
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(this, "Error al generar vista previa: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		});

		// 4. Guardar Local
		btnSave.addActionListener(e -> saveTemplate(true));

		// 5. Instalar en MikroTik
		installButton.addActionListener(e ->
		{
			String html = htmlEditor.getText().trim();
			if (html.isEmpty())
			{
				JOptionPane.showMessageDialog(this, "El código HTML no puede estar vacío.", "Atención", JOptionPane.WARNING_MESSAGE);
				return;
			}

			// Verificación: ¿el template pide usuario+clave o solo un PIN/usuario?
			boolean soloUnCampo = !html.contains("passInput") && !html.contains("type='password'") && !html.contains("type=\"password\"");
			String aviso = soloUnCampo
					? "\n\nEsta plantilla es de PIN único (un solo campo).\nLas fichas normales de iSypos (Mtxxxxx + clave) NO van a conectar.\nCarga la plantilla «Usuario y Clave» si tus fichas tienen usuario y contraseña distintos."
					: "\n\nUsa el usuario Y la contraseña de la ficha (no solo el usuario).";
			int c = JOptionPane.showConfirmDialog(this, "¿Instalar este HTML en hotspot/login.html del MikroTik?" + aviso,
					"Confirmar Instalación en RouterOS", JOptionPane.YES_NO_OPTION);
			if (c != JOptionPane.YES_OPTION) return;

			// Guardar antes de instalar
			saveTemplate(false);

			// Disabled so a second upload cannot start while one is running. Both the success path
			// and the error path turn it back on.
			installButton.setEnabled(false);
			statusLabel.setText("Instalando plantilla en MikroTik...");

			// The router call runs on a plain thread to keep the dialog responsive. Every Swing
			// update it makes goes through invokeLater.
			new Thread(() ->
			{
				try
				{
					// Sends the trimmed text captured before the thread started, so edits made
					// during the upload are not included.
					Map<String, Object> result = internet.updatePortal(html);
					SwingUtilities.invokeLater(() ->
					{
						installButton.setEnabled(true);
						if (InternetFacade.isSuccess(result))
						{
							statusLabel.setText("Portal instalado en hotspot/login.html");
							JOptionPane.showMessageDialog(LoginTemplateDialog.this,
									"El portal se instaló en el Groove (hotspot/login.html).\nEn el celular abre http://10.5.50.1 y prueba de nuevo.",
									"Instalación Exitosa", JOptionPane.INFORMATION_MESSAGE);
							// The dialog closes only on success. On failure it stays open so the
							// user can edit and retry.
							dispose();
						}
						else
						{
							String mensaje = InternetFacade.getString(result, "mensaje");
							statusLabel.setText("Error: " + mensaje);
							JOptionPane.showMessageDialog(LoginTemplateDialog.this, mensaje, "Error de Instalación", JOptionPane.ERROR_MESSAGE);
						}
					});
				}
				catch (Exception ex)
				{
					SwingUtilities.invokeLater(() ->
					{
						installButton.setEnabled(true);
						statusLabel.setText("Error: " + ex.getMessage());
						JOptionPane.showMessageDialog(LoginTemplateDialog.this, "Error durante la instalación:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					});
				}
			}).start();
		});

		// 6. Cerrar
		btnCancel.addActionListener(e -> dispose());

		// 7. Listener de búsqueda en tiempo real (Highlight de coincidencias)
		searchField.getDocument().addDocumentListener(new DocumentListener()
		{
			// All three document events run the search again, so the highlights and the count
			// follow each keystroke.
			public void insertUpdate(DocumentEvent e)
			{
				highlightMatches(searchField.getText());
			}

			public void removeUpdate(DocumentEvent e)
			{
				highlightMatches(searchField.getText());
			}

			public void changedUpdate(DocumentEvent e)
			{
				highlightMatches(searchField.getText());
			}
		});

		// 8. Limpiar campo de búsqueda
		btnClearSearch.addActionListener(e ->
		{
			// Clearing the text fires removeUpdate, which removes the highlights and blanks the
			// count.
			searchField.setText("");
			searchField.requestFocusInWindow();
		});
	}

	/** Archivo principal compartido en .isypos/properties/login.html */
	private static File getTemplateFile()
	{
		// The app data path is joined directly to "properties", so it must already end with a
		// separator. If mkdirs fails, the later read or write throws and the caller's catch
		// handles it.
		String folder = AppUtils.getAppDataPath() + "properties";
		File dir = new File(folder);
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		return new File(dir, "login.html");
	}

	/** Guarda el código HTML actual en .isypos/properties/login.html */
	private boolean saveTemplate(boolean showDialog)
	{
		try
		{
			File f = getTemplateFile();
			// Overwrites the whole file with the editor text encoded as UTF-8.
			try (FileWriter w = new FileWriter(f, StandardCharsets.UTF_8))
			{
				w.write(htmlEditor.getText());
			}
			statusLabel.setText("Guardado exitosamente en .isypos/properties/login.html");
			if (showDialog)
			{
				JOptionPane.showMessageDialog(this, "¡Plantilla guardada exitosamente en:\n" + f.getAbsolutePath(), "Plantilla Guardada", JOptionPane.INFORMATION_MESSAGE);
			}
			return true;
		}
		catch (Exception ex)
		{
			if (showDialog)
			{
				JOptionPane.showMessageDialog(this, "Error al guardar la plantilla local: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
	}

	/** Carga el HTML de .isypos/properties/login.html si existe */
	private boolean loadSavedTemplate()
	{
		try
		{
			File f = getTemplateFile();
			// A missing file, a zero-length file or one containing only whitespace counts as "not
			// saved", and read errors also return false. In all these cases the constructor falls
			// back to a built-in template.
			if (f.exists() && f.length() > 0)
			{
				byte[] data = Files.readAllBytes(f.toPath());
				String content = new String(data, StandardCharsets.UTF_8);
				if (!content.trim().isEmpty())
				{
					htmlEditor.setText(content);
					htmlEditor.setCaretPosition(0);
					return true;
				}
			}
		}
		catch (Exception ex)
		{
			// Ignorar fallo de lectura local
		}
		return false;
	}

	/**
	 * Resalta todas las coincidencias del texto buscado en el editor HTML,
	 * mueve el cursor a la primera coincidencia y actualiza el contador.
	 */
	private void highlightMatches(String searchText)
	{
		Highlighter highlighter = htmlEditor.getHighlighter();
		// Old highlights are removed first, so each call shows only the matches for the current
		// text.
		highlighter.removeAllHighlights();

		// A search made only of whitespace counts as empty. It clears the count and leaves nothing
		// highlighted.
		if (searchText == null || searchText.trim().isEmpty())
		{
			matchCountLabel.setText("");
			return;
		}

		String fullText = htmlEditor.getText();
		// Matching ignores case because both strings are lowercased. The highlight end uses the
		// length of the original search text.
		String lowerText = fullText.toLowerCase();
		String lowerSearch = searchText.toLowerCase();

		int count = 0;
		int firstIndex = -1;
		int startIndex = 0;

		while ((startIndex = lowerText.indexOf(lowerSearch, startIndex)) >= 0)
		{
			try
			{
				int endIndex = startIndex + searchText.length();
				highlighter.addHighlight(startIndex, endIndex, highlightPainter);
				if (firstIndex == -1)
				{
					firstIndex = startIndex;
				}
				count++;
				// The next search starts at the end of the current match, so matches never
				// overlap. For example, "aa" in "aaaa" counts 2, not 3.
				startIndex = endIndex;
			}
			catch (javax.swing.text.BadLocationException ex)
			{
				// An invalid offset stops the loop, and the count keeps only the highlights added
				// so far.
				break;
			}
		}

		if (count > 0)
		{
			// Pluralised by count: 1 gives "1 coincidencia" and 3 gives "3 coincidencias".
			matchCountLabel.setText(count + " coincidencia" + (count > 1 ? "s" : ""));
			matchCountLabel.setForeground(new Color(34, 139, 34)); // ForestGreen
			// Mover el cursor y hacer scroll a la primera coincidencia
			if (firstIndex >= 0)
			{
				// Moving the caret scrolls the editor to the first match. This happens on every
				// search update.
				htmlEditor.setCaretPosition(firstIndex);
			}
		}
		else
		{
			matchCountLabel.setText("0 encontradas");
			matchCountLabel.setForeground(new Color(200, 40, 40));
		}
	}
}
