/*
 * Builds the "Mi Negocio" settings panel: business data fields, look and pricing combos, and a
 * list of permission checkboxes, all filled from the stored AppSetting values when the panel is
 * created. The permission checkboxes are addressed by the int constants, which must stay in step
 * with permisoLabels. The constructor first loads the saved permission code and then applies
 * defaults and restricted-mode locks. Callers read the edited values back through the getters,
 * which map combo positions to stored numbers. recargar reloads AppSetting and re-applies only the
 * permission code, keeping boxes locked by the constructor switched off.
 */
package vista.mi_negocio.configuracion;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.FormBuilder;
import api.Region;
import api.Region.Country;
import api.RegionSettings;

import telrotia.GenericComboBox;
import telrotia.GiroComboBox;
import telrotia.RestrictedTextField;
import telrotia.TitledEtchedBorder;

import vista.opciones.PermissionsPanel;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Panel para modificar la informacion sobre "Mi Negocio".
 * Muestra un listado de configuraciones, entre las cuales podemos ocultar
 * los switches para mostrar SUMA PESO, SUMA PUNTOS, etc al hacer una venta.
 */
public final class BusinessSettingsPanel extends JPanel {

    /**
     * Each constant is the position of one permission in permisoLabels and therefore of its
     * checkbox in panelPermisos. The constructor compares these positions with the saved code's
     * length, so a new permission must be appended at the next free index, never inserted.
     */
    public static int SOLO_DISPONIBLES = 0;
    public static int PRODUCTOS_VENTA = 1;
    public static int PRODUCTOS_COMPRAS = 2;
    public static int MOSTRAR_SUMA_PUNTOS = 3;
    public static int MOSTRAR_SUMA_PESO = 4;
    public static int ORDENAR_MAS_VENDIDOS = 5;
    public static int HABILITAR_ENVIOS = 6;
    public static int ESTABLECER_PRECIO_VENTA = 7;
    public static int ORDENAR_TICKET = 8;
    public static int DESCUENTOS_COMPRA = 9;
    public static int IMPUESTOS_COMPRA = 10;
    public static int ENVIAR_INFORMES_ERROR = 11;
    public static int PRODUCTOS_TRASPASOS = 12;
    public static int BUSQUEDA_UNIVERSAL = 13;
    public static int REQUERIR_AUTORIZACION_CANCELAR = 14;
    public static int REQUERIR_AUTORIZACION_DEVOLUCIONES = 15;

    private RestrictedTextField campoNombre, campoDireccion, campoTelefono;
    private RestrictedTextField campoRfc, campoEmail;

    private GenericComboBox comboPais;
    private GiroComboBox comboGiro;

    private GenericComboBox comboTema, comboMenu;
    private GenericComboBox comboEncabezado, comboFormulaCalculo;

    private PermissionsPanel panelPermisos;

    /**
     * Sixteen labels, indices 0 to 15, in the same order as the constants above; the checkboxes
     * are created in this order.
     */
    private String[] permisoLabels = {
        "SOLO VENDER PRODUCTOS DISPONIBLES",
        AppStrings.ADD_LABEL + " PRODUCTOS (PUNTO DE VENTA)",
        AppStrings.ADD_LABEL + " PRODUCTOS (COMPRAS A PROVEEDOR)",
        "MOSTRAR SUMA PUNTOS (PUNTO DE VENTA)",
        "MOSTRAR SUMA PESO (PUNTO DE VENTA)",
        "ORDENAR LISTA PRODUCTOS (MAS VENDIDOS)",
        "HABILITAR ZONA/ENVIOS",
        "ESTABLECER PRECIO (PROCESAR VENTA)",
        "ORDENAR TICKET (ALFABETICAMENTE)",
        "HABILITAR DESCUENTOS EN PRECIOS DE COMPRA",
        "HABILITAR IMPUESTOS EN PRECIOS DE COMPRA",
        "ENVIAR INFORMES DE ERROR",
        AppStrings.ADD_LABEL + " PRODUCTOS (TRASPASOS)",
        "BUSQUEDA UNIVERSAL",
        "REQUERIR AUTORIZACIÓN PARA CANCELAR VENTAS",
        "REQUERIR AUTORIZACIÓN PARA DEVOLUCIONES"
    };

    /**
     * Conforma el panel.
     */
    public BusinessSettingsPanel() {
        super(new BorderLayout(5, 5));
        BusinessSettingsPanel self = this;

        self.panelPermisos = new PermissionsPanel(permisoLabels);

        // A null or blank stored code sends the panel to the all-defaults branch below.
        String config = AppSetting.CONFIG.getValue();
        if (config != null && !config.trim().isEmpty()) {
            // Only positions covered by the saved code are restored here; any position past its
            // length is filled in by the loop that follows.
            self.panelPermisos.setSelectionCode(config);

            /*
             Los permisos que no vienen en la configuracion guardada
             toman su valor por defecto: activados, salvo los tres ultimos
             */
            for (int i = config.length(); i < self.panelPermisos.getCheckBoxes().length; i++) {
                // Example with 16 boxes: a 13-character code leaves indices 13, 14 and 15, all
                // switched off; a 12-character code also reaches index 12 (PRODUCTOS_TRASPASOS),
                // which is switched on.
                if (i == self.BUSQUEDA_UNIVERSAL || i == self.REQUERIR_AUTORIZACION_CANCELAR || i == self.REQUERIR_AUTORIZACION_DEVOLUCIONES) {
                    self.panelPermisos.getCheckBoxes()[i].setSelected(false);
                } else {
                    self.panelPermisos.getCheckBoxes()[i].setSelected(true);
                }
            }
        } else {
            // Nothing saved: every permission starts on, then the three exceptions below are
            // cleared.
            for (JCheckBox box : self.panelPermisos.getCheckBoxes()) {
                box.setSelected(true);
            }

            //estos tres deberán estar desactivados por defecto
            self.panelPermisos.getCheckBoxes()[self.BUSQUEDA_UNIVERSAL].setSelected(false);
            self.panelPermisos.getCheckBoxes()[self.REQUERIR_AUTORIZACION_CANCELAR].setSelected(false);
            self.panelPermisos.getCheckBoxes()[self.REQUERIR_AUTORIZACION_DEVOLUCIONES].setSelected(false);
        }

        // Runs after the saved code is applied, so these locks win over stored selections. Locked
        // boxes are both cleared and disabled; recargar uses the disabled state to find them
        // again.
        if (AppUtils.restrictedMode) {
            self.panelPermisos.getCheckBoxes()[self.MOSTRAR_SUMA_PUNTOS].setSelected(false);
            self.panelPermisos.getCheckBoxes()[self.MOSTRAR_SUMA_PUNTOS].setEnabled(false);

            self.panelPermisos.getCheckBoxes()[self.MOSTRAR_SUMA_PESO].setSelected(false);
            self.panelPermisos.getCheckBoxes()[self.MOSTRAR_SUMA_PESO].setEnabled(false);

            self.panelPermisos.getCheckBoxes()[self.ORDENAR_MAS_VENDIDOS].setSelected(false);
            self.panelPermisos.getCheckBoxes()[self.ORDENAR_MAS_VENDIDOS].setEnabled(false);

            self.panelPermisos.getCheckBoxes()[self.HABILITAR_ENVIOS].setSelected(false);
            self.panelPermisos.getCheckBoxes()[self.HABILITAR_ENVIOS].setEnabled(false);

            self.panelPermisos.getCheckBoxes()[self.ESTABLECER_PRECIO_VENTA].setSelected(false);
            self.panelPermisos.getCheckBoxes()[self.ESTABLECER_PRECIO_VENTA].setEnabled(false);

            // Level 1 locks four more permissions on top of the five locked for any restricted
            // mode.
            if (AppUtils.restrictionLevel == 1) {
                self.panelPermisos.getCheckBoxes()[self.PRODUCTOS_VENTA].setSelected(false);
                self.panelPermisos.getCheckBoxes()[self.PRODUCTOS_VENTA].setEnabled(false);

                self.panelPermisos.getCheckBoxes()[self.PRODUCTOS_COMPRAS].setSelected(false);
                self.panelPermisos.getCheckBoxes()[self.PRODUCTOS_COMPRAS].setEnabled(false);

                self.panelPermisos.getCheckBoxes()[self.PRODUCTOS_TRASPASOS].setSelected(false);
                self.panelPermisos.getCheckBoxes()[self.PRODUCTOS_TRASPASOS].setEnabled(false);

                self.panelPermisos.getCheckBoxes()[self.ORDENAR_TICKET].setSelected(false);
                self.panelPermisos.getCheckBoxes()[self.ORDENAR_TICKET].setEnabled(false);
            }
        }

        self.comboPais = new GenericComboBox();
        self.comboPais.addItem("MÉXICO (MXN - $)");
        self.comboPais.addItem("PERÚ (PEN - S/)");
        self.comboPais.addItem("URUGUAY (UYU - $U)");
        self.comboPais.addItem("VENEZUELA (VES - Bs.)");
        self.comboPais.addItem("COLOMBIA (COP - $)");
        self.comboPais.addItem("CHILE (CLP - $)");
        self.comboPais.addItem("ARGENTINA (ARS - $)");
        self.comboPais.addItem("ECUADOR (USD - $)");
        self.comboPais.addItem("ESPAÑA (EUR - €)");

        // The stored region code is turned into a Country so its name can be matched against the
        // combo labels.
        String countryCode = RegionSettings.getInstance().getRegion().getCode();
        Country pais = Region.findCountry(countryCode);
        for (int i = 0; i < self.comboPais.getItemCount(); i++) {
            // Case-insensitive substring match of the country name in the label; the first match
            // wins, and if none matches no index is set here. Example: a name "Perú" becomes
            // "PERÚ" and selects index 1.
            if (self.comboPais.getItemAt(i).toUpperCase().contains(pais.getName().toUpperCase())) {
                self.comboPais.setSelectedIndex(i);
                break;
            }
        }

        self.comboGiro = new GiroComboBox();

        String giroIniticial = AppSetting.GIRO.getValue();
        // These four stored labels are all shown as the single combined "... / DULCERIAS" entry,
        // so a setting saved with any of them still finds a combo item.
        if (giroIniticial.equalsIgnoreCase("ABARROTES / MISCELANEAS")
                || giroIniticial.equalsIgnoreCase("FRUTAS Y VERDURAS")
                || giroIniticial.equalsIgnoreCase("ABARROTES / MISCELANEAS / FRUTAS Y VERDURAS")
                || giroIniticial.equalsIgnoreCase("ABARROTES / MISCELANEAS / FRUTAS Y VERDURAS / DULCERIAS / CARNICERIAS")) {
            giroIniticial = "ABARROTES / MISCELANEAS / FRUTAS Y VERDURAS / DULCERIAS";
        }
        self.comboGiro.setSelectedItem(giroIniticial);

        self.comboTema = new GenericComboBox();
        self.comboTema.addItem("METAL");
        self.comboTema.addItem("GRIS PLATEADO");
        self.comboTema.addItem("NIMBUS");
        self.comboTema.addItem("PINK");
        self.comboTema.addItem("WINDOWS CLÁSICO");
        self.comboTema.addItem("FLATLIGHT");
        self.comboTema.addItem("FLATDARK");
        self.comboTema.addItem("NIMBUS OSCURO");

        // LOOK_AND_FEEL is stored 1-based. Zero or negative values fall to the first theme and
        // values past the list fall to the last: with 8 themes a stored 9 gives 8, clamped to 7
        // (NIMBUS OSCURO).
        int idx = AppSetting.LOOK_AND_FEEL.getInt() - 1;
        if (idx < 0) {
            idx = 0;
        }
        int max = self.comboTema.getItemCount();
        if (max > 0 && idx >= max) {
            idx = max - 1;
        }
        self.comboTema.setSelectedIndex(idx);

        self.comboMenu = new GenericComboBox();
        self.comboMenu.addItem("ARRIBA");
        self.comboMenu.addItem("IZQUIERDA");
        self.comboMenu.addItem("ABAJO");
        self.comboMenu.addItem("DERECHA");
        self.comboMenu.setSelectedIndex(AppSetting.TABBED_POSITION.getInt() - 1);//1,2,3,4->0,1,2,3

        self.comboEncabezado = new GenericComboBox();
        self.comboEncabezado.addItem("GRANDE");
        self.comboEncabezado.addItem("MEDIANO");
        self.comboEncabezado.addItem("CHICO");

        // Stored header sizes outside 1 to 3 fall back to GRANDE; for example a stored 5 gives 4,
        // reset to 0.
        idx = AppSetting.TABBED_HEADER_SIZE.getInt() - 1;
        if (idx < 0 || idx > 2) {
            idx = 0;
        }
        self.comboEncabezado.setSelectedIndex(idx);

        self.comboFormulaCalculo = new GenericComboBox();
        self.comboFormulaCalculo.addItem("MARGEN DE UTILIDAD (SOBRE VENTA)");
        self.comboFormulaCalculo.addItem("MARGEN SOBRE COSTO (MARKUP)");

        // Only stored values 1 and 2 are kept; anything else selects the profit-margin-on-sale
        // formula.
        idx = AppSetting.FORMULA_CALCULO_PRECIOS.getInt() - 1;
        if (idx < 0 || idx > 1) {
            idx = 0;
        }
        self.comboFormulaCalculo.setSelectedIndex(idx);//1,2->0,1

        // In restricted mode the appearance combos are locked but the price formula stays
        // editable.
        if (AppUtils.restrictedMode) {
            self.comboTema.setEnabled(false);
            self.comboMenu.setEnabled(false);
            self.comboEncabezado.setEnabled(false);
        }

        self.campoNombre = new RestrictedTextField(AppSetting.NOMBRE.getValue(), 25, 50, 20);
        self.campoDireccion = new RestrictedTextField(AppSetting.DIRECCION.getValue(), 25, 50, 20);
        self.campoRfc = new RestrictedTextField(AppSetting.RFC.getValue(), 25, 50, 20);
        self.campoTelefono = new RestrictedTextField(AppSetting.TELEFONO.getValue(), 25, 50, 20);
        self.campoEmail = new RestrictedTextField(AppSetting.EMAIL.getValue(), 25, 50, 20);

        JPanel panelPrincipal;

        JScrollPane scroll;
        JPanel panelConfig;

        var fb = FormBuilder.of(panelPrincipal = new JPanel(new GridBagLayout()));
        // Row order here is the order shown on screen: country, line of business, then the five
        // text fields.
        fb.addField("PAÍS / MONEDA : ", self.comboPais).nextRow().addField("GIRO : ", self.comboGiro).nextRow().addField("NOMBRE : ", self.campoNombre).nextRow().addField("DIRECCIÓN : ", self.campoDireccion).nextRow().addField("TELÉFONO : ", self.campoTelefono).nextRow().addField("RFC : ", self.campoRfc).nextRow().addField("EMAIL : ", self.campoEmail);

        (scroll = new JScrollPane(panelPrincipal)).setBorder(new TitledEtchedBorder("MI NEGOCIO"));
        // Scrolls 16 pixels per step instead of Swing's 1-pixel default.
        scroll.getVerticalScrollBar().setUnitIncrement(16);

        (panelConfig = new JPanel(new GridBagLayout())).setBorder(new TitledEtchedBorder("CONFIGURACIÓN"));

        fb = FormBuilder.of(panelConfig);
        fb.addField("TEMA : ", self.comboTema)
                .nextRow()
                .addField("MENÚ : ", self.comboMenu)
                .nextRow()
                .addField("ENCABEZADO : ", self.comboEncabezado)
                .nextRow()
                .addField("CÁLCULO DE PRECIOS : ", self.comboFormulaCalculo);

        JPanel panelInformacion = new JPanel(new BorderLayout(0, 5));
        panelInformacion.add(scroll, BorderLayout.CENTER);
        panelInformacion.add(panelConfig, BorderLayout.SOUTH);

        // The permissions panel's own border is dropped because the wrapping scroll pane carries
        // the titled border.
        self.panelPermisos.setBorder(null);

        JScrollPane panelPermisosScroll = new JScrollPane(self.panelPermisos);
        panelPermisosScroll.setBorder(new TitledEtchedBorder("PERMISOS"));
        panelPermisosScroll.getVerticalScrollBar().setUnitIncrement(16);

        // Business data sits in the center above the configuration combos, and the permission list
        // takes the east side.
        super.add(panelInformacion, BorderLayout.CENTER);
        super.add(panelPermisosScroll, BorderLayout.EAST);
    }

    /*region getters*/
    /**
     * @return Country seleccionado desde la opcion de país.
     */
    public final Country getPais() {
        // With no selection the literal "México" is passed instead of the label text, so
        // findCountry always receives a non-null argument.
        return Region.findCountry(this.comboPais.getSelectedItem() != null ? this.comboPais.getSelectedItem().toString() : "México");
    }

    /**
     * @return Giro seleccionado en el campo "Giro"
     */
    public final String getGiro() {
        // Returns the combo's current item as text, which may be the normalized label chosen in
        // the constructor rather than the stored value.
        return this.comboGiro.getSelectedItem().toString();
    }

    /**
     * @return String en dicho campo de texto.
     */
    public final String getNombre() {
        return this.campoNombre.getText();
    }

    /**
     * @return String en dicho campo de texto.
     */
    public final String getDireccion() {
        return this.campoDireccion.getText();
    }

    /**
     * @return String en dicho campo de texto.
     */
    public final String getTelefono() {
        return this.campoTelefono.getText();
    }

    /**
     * @return String en dicho campo de texto.
     */
    public final String getRfc() {
        return this.campoRfc.getText();
    }

    /**
     * @return String en dicho campo de texto.
     */
    public final String getEmail() {
        return this.campoEmail.getText();
    }

    /**
     * @return código para checkboxes de permisos.
     */
    public final String getPermisos() {
        // Returns the checkbox states in the same code form that setSelectionCode accepts, so it
        // can be read back by the constructor or recargar.
        return this.panelPermisos.getSelectionCode();
    }

    /*endregion*/
    public final void recargar() {
        // Re-reads stored settings before the permission code is fetched; the other fields and
        // combos are not refreshed.
        AppSetting.reload();

        String config = AppSetting.CONFIG.getValue();
        if (config != null && !config.trim().isEmpty()) {
            // Unlike the constructor, positions past the code's length are not reset to defaults
            // and a blank code leaves the current boxes untouched.
            this.panelPermisos.setSelectionCode(config);

            // Locked permissions in restricted mode stay off whatever the saved code says.
            for (JCheckBox box : this.panelPermisos.getCheckBoxes()) {
                // A disabled box was locked by restricted mode in the constructor, so it is forced
                // off again whatever the reloaded code holds.
                if (!box.isEnabled()) {
                    box.setSelected(false);
                }
            }
        }
    }

    /**
     * Adds one to the combo position, the reverse of the minus one applied when the stored theme
     * was loaded.
     */
    final int getTema() {
        return this.comboTema.getSelectedIndex() + 1;//0,1,2->1,2,3
    }

    /**
     * Adds one to the position, giving the stored 1 to 4 range for the four menu placements.
     */
    final int getMenu() {
        return this.comboMenu.getSelectedIndex() + 1;//0,1,2->1,2,3
    }

    /**
     * Adds one to the position, giving 1 to 3 for the three header sizes.
     */
    final int getEncabezado() {
        return this.comboEncabezado.getSelectedIndex() + 1;//0,1,2->1,2,3
    }

    /**
     * Adds one to the position, giving 1 for margin on sale and 2 for markup on cost.
     */
    public final int getFormulaCalculo() {
        return this.comboFormulaCalculo.getSelectedIndex() + 1;//0,1->1,2
    }

}
