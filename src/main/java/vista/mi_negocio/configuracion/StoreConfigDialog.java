/*
 * Shows a modal form for choosing an online store platform and entering its connection data.
 * Initial values come from the store settings, and Save writes them back. The platform combo
 * drives rebuildForm, which lays out only the text fields that platform asks for. Every field
 * stays alive as a member, so values typed under one platform survive a switch to another and are
 * saved too. actionPerformed routes combo, cancel, save and test events: save stores each field
 * under a fixed key and restarts OnlineStoreSync, while test builds an unsaved Properties through
 * collectSettings and asks a fresh StoreGateway whether it is ready.
 */
package vista.mi_negocio.configuracion;

import api.AppStrings;
import api.AppUtils;
import api.FormBuilder;
import api.OnlineStoreSync;
import api.http.StoreConfig;
import api.http.StoreGateway;
import api.http.StoreGatewayFactory;
import api.http.StorePlatform;
import api.platforms.IsyposStoreConnector;
import api.licences_ml.LicenceService;

import telrotia.IconButton;

import vista.opciones.PermissionsPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The dialog is the listener for the combo and all three buttons, so every event passes through
 * actionPerformed, which tells them apart by event source.
 */
public final class StoreConfigDialog extends JDialog implements ActionListener {

    // OPCIONES DE NEGOCIO ONLINE
    private PermissionsPanel optionsPanel;
    /**
     * These labels go to PermissionsPanel, whose selection code is saved under CONFIG and restored
     * from it in the constructor.
     */
    private final String[] optionLabels = {
        "HABILITAR TIENDA ONLINE",
        "NOTIFICAR PEDIDOS",
        AppStrings.PRINT_LABEL + " PEDIDOS ENTRANTES"
    };

    // BOTONES
    private IconButton saveButton;
    private IconButton cancelButton;
    private IconButton testButton;

    // CAMPOS COMUNES
    private JComboBox<StorePlatform> platformCombo;
    /**
     * The same field objects are shared by several platforms: for example, tokenField appears for
     * SHOPIFY, WIX, MAGENTO and TIENDANUBE, and keyField for WOOCOMMERCE, PRESTASHOP and VTEX.
     * Whatever a field holds is saved whichever platform is selected.
     */
    private JTextField urlField;
    private JTextField storeUrlField;
    private JTextField keyField;
    private JTextField secretField;
    private JTextField tokenField;
    private JTextField storeIdField;
    private JTextField facebookPageField;
    private JTextField usernameField;
    private JTextField passwordField;


    private JPanel formPanel;
    /**
     * Read once in the constructor. The save and test paths call AppUtils.getStoreSettings() again
     * instead of using this field.
     */
    private Properties settings;

    /**
     * All widgets are built before rebuildForm, because it reads the combo selection and places
     * these fields. Listeners are attached only after the initial setSelectedItem, so that first
     * selection triggers no rebuild.
     */
    public StoreConfigDialog(JFrame parent, String title, boolean createComponents) {
        super(parent, title, true);
        super.setLayout(new BorderLayout());
        super.setIconImage(AppUtils.loadImage("icon.png"));

        settings = AppUtils.getStoreSettings();

        optionsPanel = new PermissionsPanel(optionLabels);
        optionsPanel.setSelectionCode(settings.getProperty("CONFIG"));

        formPanel = new JPanel();
        platformCombo = new JComboBox<>(StorePlatform.values());
        // The stored PLATFORM name is parsed back to an enum value. The selection decides the URL
        // and token fallbacks below and which rows rebuildForm shows.
        platformCombo.setSelectedItem(StorePlatform.parse(settings.getProperty("PLATFORM")));

        StoreConfig config = new StoreConfig(settings);

        String initialUrl = settings.getProperty("URL");
        // A saved URL is used as it is. Only when it is missing or blank and the platform is
        // ISYPOS_STORE does the licence variable api_store_url supply one, with the literal passed
        // as the default. Other platforms keep the null or blank value, which shows as an empty
        // field.
        if (initialUrl == null || initialUrl.trim().isEmpty()) {
            if (platformCombo.getSelectedItem() == StorePlatform.ISYPOS_STORE) {
                initialUrl = LicenceService.getVariableValue("api_store_url", "https://shop.store.example/api/v1");
            }
        }

        urlField = new JTextField(initialUrl, 18);
        // getPropertyOrEmpty turns a missing STORE_URL into "", so the field never starts from
        // null.
        storeUrlField = new JTextField(getPropertyOrEmpty(settings, "STORE_URL"), 18);
        // Key and secret come from StoreConfig rather than raw properties, so they show whatever
        // authKey and authSecret derive from these settings.
        keyField = new JTextField(config.authKey(), 18);
        secretField = new JTextField(config.authSecret(), 18);
        // Token: se prioriza AUTH_TOKEN si existe,
        // de lo contrario se muestra el valor de STORE_TOKEN.
        String endpointToken = getPropertyOrEmpty(settings, "AUTH_TOKEN");
        if (endpointToken.isEmpty()) {
            // The data config value is trimmed, but an AUTH_TOKEN taken from the store settings is
            // shown as stored.
            endpointToken = AppUtils.getDataConfig().getProperty("STORE_TOKEN", "").trim();
        }
        // Si sigue vacío en la tienda propia, se muestra la clave de la configuración como respaldo.
        if (endpointToken.isEmpty() && platformCombo.getSelectedItem() == StorePlatform.ISYPOS_STORE) {
            endpointToken = config.authKey();
        }
        tokenField = new JTextField(endpointToken, 18);

        // A missing key here gives null text, which JTextField shows as an empty field.
        storeIdField = new JTextField(settings.getProperty("STORE_ID"), 18);
        facebookPageField = new JTextField(settings.getProperty("FACEBOOK_PAGE"), 18);
        usernameField = new JTextField(settings.getProperty("USERNAME"), 18);
        passwordField = new JTextField(settings.getProperty("PASSWORD"), 18);

        testButton = new IconButton("PROBAR", "/i/search_25x25.png", "");
        saveButton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_25x25.png", "");
        cancelButton = new IconButton(AppStrings.CLOSE_LABEL, "/i/cancel_red_25x25.png", "");

        // rebuildForm must run before formPanel is added, and after every field exists, because it
        // fills formPanel with them.
        rebuildForm();
        super.add(formPanel, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(testButton);
        buttons.add(saveButton);
        buttons.add(cancelButton);
        super.add(buttons, BorderLayout.SOUTH);

        platformCombo.addActionListener(this);
        testButton.addActionListener(this);
        saveButton.addActionListener(this);
        cancelButton.addActionListener(this);

        // setVisible(true) on this modal dialog blocks until the dialog is hidden, so the
        // constructor returns only after the user closes it.
        super.pack();
        super.setLocationRelativeTo(null);
        super.setVisible(true);
        super.setResizable(false);
        super.setModal(true);
    }

    // GENERA EL FORMULARIO SEGUN LA PLATAFORMA SELECCIONADA
    private void rebuildForm() {
        // Clearing first lets the method rerun on each combo change without stacking rows. The
        // combo is re-added as the first row every time.
        formPanel.removeAll();
        StorePlatform platform = (StorePlatform) platformCombo.getSelectedItem();

        FormBuilder builder =
                FormBuilder.of(formPanel)
                    .addRow("PLATAFORMA : ", platformCombo, FormBuilder::fillHorizontal);

        // Each case adds only the rows the form asks for on that platform. ISYPOS_STORE shows
        // none, so its URL and token come from the fallbacks in the save, test and collect paths.
        // Any enum value without its own case falls to default and shows URL plus token.
        switch (platform) {
            case ISYPOS_STORE:
                break;

            case WOOCOMMERCE:
                addFormRow(builder, "URL / TIENDA : ", urlField);
                addFormRow(builder, "CONSUMER KEY : ", keyField);
                addFormRow(builder, "CONSUMER SECRET : ", secretField);
                addFormRow(builder, "USUARIO WORDPRESS (IM\u00c1GENES) : ", usernameField);
                addFormRow(builder, "CONTRASE\u00d1A DE APLICACI\u00d3N (IM\u00c1GENES) : ", passwordField);
                break;

            case SHOPIFY:
                addFormRow(builder, "URL / TIENDA : ", urlField);
                addFormRow(builder, "TOKEN : ", tokenField);
                break;

            case PRESTASHOP:
                addFormRow(builder, "URL / TIENDA : ", urlField);
                addFormRow(builder, "API KEY : ", keyField);
                break;

            case WIX:
                addFormRow(builder, "TOKEN : ", tokenField);
                break;

            case MAGENTO:
                addFormRow(builder, "URL / TIENDA : ", urlField);
                addFormRow(builder, "TOKEN : ", tokenField);
                break;

            case TIENDANUBE:
                addFormRow(builder, "URL / API (OPCIONAL) : ", urlField);
                addFormRow(builder, "STORE ID : ", storeIdField);
                addFormRow(builder, "TOKEN : ", tokenField);
                break;

            case VTEX:
                addFormRow(builder, "URL / TIENDA (OPCIONAL) : ", urlField);
                addFormRow(builder, "ACCOUNT / STORE ID : ", storeIdField);
                addFormRow(builder, "APP KEY : ", keyField);
                addFormRow(builder, "APP TOKEN : ", tokenField);
                break;

            case JUMPSELLER:
                addFormRow(builder, "LOGIN : ", usernameField);
                addFormRow(builder, "TOKEN : ", tokenField);
                break;

            case BIGCOMMERCE:
                addFormRow(builder, "URL / API (OPCIONAL) : ", urlField);
                addFormRow(builder, "STORE HASH / ID : ", storeIdField);
                addFormRow(builder, "TOKEN : ", tokenField);
                break;

            case ECWID:
                addFormRow(builder, "URL / API (OPCIONAL) : ", urlField);
                addFormRow(builder, "STORE ID : ", storeIdField);
                addFormRow(builder, "TOKEN : ", tokenField);
                break;

            case SQUARE_ONLINE:
                addFormRow(builder, "LOCATION ID : ", storeIdField);
                addFormRow(builder, "TOKEN : ", tokenField);
                break;

            default:
                addFormRow(builder, "URL / TIENDA : ", urlField);
                addFormRow(builder, "TOKEN : ", tokenField);
                break;
        }

        // Opciones de negocio online en una fila a lo ancho
        builder.nextRow()
               .addRow("", optionsPanel, FormBuilder::fillHorizontal);

        // revalidate and repaint are needed because rows were removed and added after the panel
        // may already be on screen.
        formPanel.revalidate();
        formPanel.repaint();
    }

    /**
     * Puts the field on a fresh row with the text as its label, filling horizontally.
     */
    private static void addFormRow(FormBuilder builder, String labelText, JTextField field) {
        builder.nextRow()
               .addRow(labelText, field, FormBuilder::fillHorizontal);
    }

    // ESCUCHA ACCION DE LOS BOTONES
    @Override
    public final void actionPerformed(ActionEvent e) {

        // After the rows are rebuilt, pack resizes the dialog to the new row count, since
        // platforms have between zero and five fields, and it is recentred on its owner.
        if (e.getSource() == platformCombo) {
            rebuildForm();
            pack();
            setLocationRelativeTo(getOwner());
        }

        if (e.getSource() == cancelButton) {
            // Hiding ends the modal wait in the constructor. The dialog is not disposed, so its
            // fields keep their values.
            this.hide();
        }

        if (e.getSource() == saveButton) {

            // ── Validaciones previas por plataforma ──
            boolean canSave = true;

            // Only ISYPOS_STORE is checked before saving. An empty URL is replaced by the licence
            // default and written back into the field. validateApiUrl returns an empty string for
            // an accepted URL; any other text is shown as an error and blocks every write below.
            if (platformCombo.getSelectedItem() == StorePlatform.ISYPOS_STORE) {
                String saveUrl = urlField.getText().trim();
                if (saveUrl.isEmpty()) {
                    saveUrl = LicenceService.getVariableValue("api_store_url", "https://shop.store.example/api/v1");
                    urlField.setText(saveUrl);
                }
                String urlError = IsyposStoreConnector.validateApiUrl(saveUrl);
                if (!urlError.isEmpty()) {
                    AppUtils.showError("TIENDA ONLINE", urlError, 8);
                    canSave = false;
                }
            }

            // No setting is written unless validation passed, so a rejected URL leaves all stored
            // values untouched.
            if (canSave) {
                AppUtils.saveStoreSetting("CONFIG", optionsPanel.getSelectionCode());
                AppUtils.saveStoreSetting("PLATFORM", ((StorePlatform) platformCombo.getSelectedItem()).name());

                String urlToSave = urlField.getText().trim();
                if (urlToSave.isEmpty() && platformCombo.getSelectedItem() == StorePlatform.ISYPOS_STORE) {
                    // Si está vacío en la UI para la tienda propia, usar la URL por defecto.
                    urlToSave = LicenceService.getVariableValue("api_store_url", "https://shop.store.example/api/v1");
                }
                // Quitar barra final si existe
                if (urlToSave.endsWith("/")) urlToSave = urlToSave.substring(0, urlToSave.length() - 1);
                // One trailing slash is removed, e.g. "x/" is saved as "x".
                AppUtils.saveStoreSetting("URL", urlToSave);
                // The slash is trimmed before the fallback, so a STORE_URL inherited from the
                // stored settings is saved trimmed of spaces, but with whatever trailing slash it
                // already had.
                String storeUrlToSave = storeUrlField.getText() != null ? storeUrlField.getText().trim() : "";
                if (storeUrlToSave.endsWith("/")) storeUrlToSave = storeUrlToSave.substring(0, storeUrlToSave.length() - 1);
                if (storeUrlToSave.isEmpty() && platformCombo.getSelectedItem() == StorePlatform.ISYPOS_STORE) {
                    // Heredar el store_url de la configuración existente si el campo está vacío.
                    storeUrlToSave = AppUtils.getStoreSettings().getProperty("STORE_URL", "").trim();
                }
                AppUtils.saveStoreSetting("STORE_URL", storeUrlToSave);

                // Key and secret are saved untrimmed here, and again under C_KEY and C_SECRET
                // below, so both pairs hold the same text.
                AppUtils.saveStoreSetting("AUTH_KEY",   keyField.getText());
                AppUtils.saveStoreSetting("AUTH_SECRET", secretField.getText());
                String tokenToSave = tokenField.getText().trim();
                if (tokenToSave.isEmpty() && platformCombo.getSelectedItem() == StorePlatform.ISYPOS_STORE) {
                    // Si está vacío en la UI, intentar tomar el valor de la configuración existente.
                    tokenToSave = AppUtils.getStoreSettings().getProperty("AUTH_TOKEN", "").trim();
                    // Si aún está vacío, como último recurso usar STORE_TOKEN.
                    if (tokenToSave.isEmpty()) {
                        tokenToSave = AppUtils.getDataConfig().getProperty("STORE_TOKEN", "").trim();
                    }
                }
                // For ISYPOS_STORE an empty field resolves to the stored AUTH_TOKEN, then
                // STORE_TOKEN. Other platforms save an empty token as typed.
                AppUtils.saveStoreSetting("AUTH_TOKEN", tokenToSave);
                AppUtils.saveStoreSetting("STORE_ID",    storeIdField.getText());
                AppUtils.saveStoreSetting("FACEBOOK_PAGE", facebookPageField.getText());
                AppUtils.saveStoreSetting("USERNAME",    usernameField.getText());
                AppUtils.saveStoreSetting("PASSWORD",    passwordField.getText());
                AppUtils.saveStoreSetting("C_KEY",       keyField.getText());
                AppUtils.saveStoreSetting("C_SECRET",    secretField.getText());

                // Reiniciamos la sincronización con la nueva configuración
                StoreGatewayFactory.reset();
                // The factory reset runs before the restart. stop and sync run on the shared
                // OnlineStoreSync instance, and the restart is skipped when getInstance returns
                // null.
                if (OnlineStoreSync.getInstance() != null) {
                    OnlineStoreSync.getInstance().stop();
                    OnlineStoreSync.getInstance().sync();
                }

                AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL, "DATOS ACTUALIZADOS CORRECTAMENTE", 5);
            }
        }

        // For ISYPOS_STORE with no token in the field, AUTH_TOKEN or STORE_TOKEN, the lookup runs
        // on a new thread because it calls the licence service. The button is disabled meanwhile
        // and the method returns at once. All other cases test immediately.
        if (e.getSource() == testButton) {
            StorePlatform selectedPlatform = (StorePlatform) platformCombo.getSelectedItem();
            if (selectedPlatform == StorePlatform.ISYPOS_STORE) {
                String tokenStr = tokenField.getText().trim();
                // Si está vacío en la UI, intentar tomar el valor de la configuración existente
                if (tokenStr.isEmpty()) {
                    tokenStr = AppUtils.getStoreSettings().getProperty("AUTH_TOKEN", "").trim();
                }
                if (tokenStr.isEmpty()) {
                    tokenStr = AppUtils.getDataConfig().getProperty("STORE_TOKEN", "").trim();
                }
                if (tokenStr.isEmpty()) {
                    testButton.setEnabled(false);
                    testButton.setText("OBTENIENDO TOKEN...");
                    // Each UI change from this thread is posted with invokeLater. The finally
                    // block restores the button on every exit, including the two early returns.
                    new Thread(() -> {
                        try {
                            LicenceService.LicenceStatus status = LicenceService.validateDeviceCredential();
                            // A failed status is reported before offline is checked, so only a
                            // succeeded but offline status gets the connection message.
                            if (!status.succeeded) {
                                javax.swing.SwingUtilities.invokeLater(() -> AppUtils.showError("LICENCIA", "Licencia inactiva o equipo no enrolado.", 5));
                                return;
                            }
                            if (status.offline) {
                                javax.swing.SwingUtilities.invokeLater(() -> AppUtils.showError("LICENCIA", "No se pudo conectar con el servidor de licencias.", 5));
                                return;
                            }
                            // The stored values are read again after validation, then the licence
                            // variables api_store_token and store_token are tried. The first
                            // non-empty value wins.
                            String retrievedToken = AppUtils.getStoreSettings().getProperty("AUTH_TOKEN", "").trim();
                            if (retrievedToken.isEmpty()) {
                                retrievedToken = AppUtils.getDataConfig().getProperty("STORE_TOKEN", "").trim();
                            }
                            if (retrievedToken.isEmpty()) {
                                retrievedToken = LicenceService.resolveVariable("api_store_token", "", true);
                            }
                            if (retrievedToken.isEmpty()) {
                                retrievedToken = LicenceService.resolveVariable("store_token", "", true);
                            }
                            if (!retrievedToken.isEmpty()) {
                                final String finalToken = retrievedToken;
                                // The found token is shown, saved as AUTH_TOKEN at once, without
                                // pressing Save, and then tested, all on the event thread.
                                javax.swing.SwingUtilities.invokeLater(() -> {
                                    tokenField.setText(finalToken);
                                    AppUtils.saveStoreSetting("AUTH_TOKEN", finalToken);
                                    AppUtils.showInfo("TIENDA ONLINE", "Token obtenido exitosamente de la licencia.", 4);
                                    testConnection();
                                });
                            } else {
                                javax.swing.SwingUtilities.invokeLater(() -> AppUtils.showError("TIENDA ONLINE", "No se encontró un token de tienda online asignado a esta licencia.", 6));
                            }
                        } finally {
                            // invokeLater runs tasks in the order they were posted, so this
                            // restore runs after any success task above, including its
                            // testConnection call.
                            javax.swing.SwingUtilities.invokeLater(() -> {
                                testButton.setEnabled(true);
                                testButton.setText("PROBAR");
                            });
                        }
                    }).start();
                    return;
                }
            }
            testConnection();
        }
    }

    // PRUEBA LA CONEXION CON LA PLATAFORMA
    private void testConnection() {
        // testConnection writes no settings itself. It tests what collectSettings reads from the
        // form at this moment.
        AppUtils.disableTemporarily(testButton, 3);

        Properties temp = collectSettings();
        // A new gateway is created from the form values on each test. isReady picks the message,
        // and an empty getLastError is replaced by a generic text.
        StoreGateway gateway = StoreGatewayFactory.create(new StoreConfig(temp));

        if (gateway.isReady()) {
            AppUtils.showInfo("CONEXIÓN", "CONEXIÓN EXITOSA CON " +
                    ((StorePlatform) platformCombo.getSelectedItem()).getLabel(), 5);
        } else {
            String error = gateway.getLastError();
            error = error.isEmpty() ? "NO SE PUDO CONECTAR, VERIFIQUE LOS DATOS" : error;
            AppUtils.showError("CONEXIÓN", error, 8);
        }
    }

    // JUNTA LA INFORMACION DE LA INTERFAZ GRAFICA A UN OBJETO
    // PROPERTIES
    private Properties collectSettings() {
        // Uses the same keys and ISYPOS_STORE fallbacks as the save path, but differs in several
        // ways: CONFIG is fixed at "1000" instead of the panel's code, no trailing slash is
        // removed, FACEBOOK_PAGE is not included, and API_URL is copied from the stored settings
        // because the form has no field for it.
        Properties p = new Properties();
        p.setProperty("CONFIG", "1000");
        p.setProperty("PLATFORM", ((StorePlatform) platformCombo.getSelectedItem()).name());

        String collectUrl = urlField.getText().trim();
        if (collectUrl.isEmpty() && platformCombo.getSelectedItem() == StorePlatform.ISYPOS_STORE) {
            collectUrl = LicenceService.getVariableValue("api_store_url", "https://shop.store.example/api/v1");
        }
        p.setProperty("URL",      collectUrl);
        String collectStoreUrl = storeUrlField.getText();
        if ((collectStoreUrl == null || collectStoreUrl.trim().isEmpty()) && platformCombo.getSelectedItem() == StorePlatform.ISYPOS_STORE) {
            collectStoreUrl = AppUtils.getStoreSettings().getProperty("STORE_URL", "");
        }
        p.setProperty("STORE_URL", collectStoreUrl != null ? collectStoreUrl.trim() : "");
        p.setProperty("AUTH_KEY",   keyField.getText());
        p.setProperty("AUTH_SECRET", secretField.getText());
        String collectToken = tokenField.getText().trim();
        if (collectToken.isEmpty() && platformCombo.getSelectedItem() == StorePlatform.ISYPOS_STORE) {
            // Si está vacío en la UI, intentar tomar el valor de la configuración existente.
            collectToken = AppUtils.getStoreSettings().getProperty("AUTH_TOKEN", "").trim();
            // Como último recurso usar STORE_TOKEN.
            if (collectToken.isEmpty()) {
                collectToken = AppUtils.getDataConfig().getProperty("STORE_TOKEN", "").trim();
            }
        }
        p.setProperty("AUTH_TOKEN", collectToken);
        p.setProperty("STORE_ID",   storeIdField.getText());
        p.setProperty("USERNAME",   usernameField.getText());
        p.setProperty("PASSWORD",   passwordField.getText());
        p.setProperty("API_URL",    AppUtils.getStoreSettings().getProperty("API_URL", ""));

        // Alias de AUTH_KEY y AUTH_SECRET.
        p.setProperty("C_KEY",    keyField.getText());
        p.setProperty("C_SECRET", secretField.getText());

        return p;
    }

    /**
     * Lets callers use isEmpty or trim on the result without a null check.
     */
    private static String getPropertyOrEmpty(Properties properties, String key) {
        String value = properties.getProperty(key);
        return value == null ? "" : value;
    }
}
