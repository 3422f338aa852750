/*
 * Lets the user choose whether this installation runs as the main or a child branch, how new
 * products and prices are synchronized, and two advanced blocking options, then stores the choices
 * as settings. The constructor builds three titled sections plus a collapsible advanced panel,
 * preselects every control from BranchSyncSettings and packs the window without showing it, so the
 * caller must call setVisible. Save writes all six settings through AppUtils.saveSetting and
 * closes; cancel or closing the window writes nothing.
 */
package vista.mi_negocio.configuracion.sucursales;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

public final class BranchPolicyDialog extends JDialog implements ActionListener {

    private JRadioButton matrizRadio;
    private JRadioButton hijaRadio;

    private JRadioButton autoSyncRadio;
    private JRadioButton manualSyncRadio;
    private JRadioButton localOnlyRadio;

    private JCheckBox blockShortageCheck;
    private JCheckBox blockRemoteCheck;
    private JPanel advancedPanel;
    private JToggleButton advancedToggle;

    private IconButton saveButton;
    private IconButton cancelButton;

    /**
     * Reachable only through the public constructor below, which takes a BranchManagerDialog and
     * passes it on as owner. APPLICATION_MODAL blocks input to every other window of the
     * application while this dialog is visible.
     */
    private BranchPolicyDialog(Window parent) {
        super(parent, "Políticas y Opciones Multi-Sucursal", Dialog.ModalityType.APPLICATION_MODAL);
        setLayout(new BorderLayout(10, 10));

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(10, 12, 6, 12));

        Font f = new Font("Segoe UI", Font.PLAIN, 13);
        Font fb = new Font("Segoe UI", Font.BOLD, 13);

        JPanel opPanel = new JPanel();
        opPanel.setLayout(new BoxLayout(opPanel, BoxLayout.Y_AXIS));
        opPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(new Color(200, 200, 200), 1), " 1. ¿Cómo opera esta sucursal? "));
        matrizRadio = new JRadioButton("Sucursal Principal (Matriz) — Administra catálogo y precios");
        matrizRadio.setFont(fb);
        hijaRadio = new JRadioButton("Sucursal (Punto de venta / Hija) — No modifica precios de la Matriz");
        hijaRadio.setFont(fb);
        // The ButtonGroup keeps the two roles mutually exclusive, and the constructor later
        // selects one of them, so a save always reads a defined role.
        ButtonGroup opGroup = new ButtonGroup();
        opGroup.add(matrizRadio);
        opGroup.add(hijaRadio);
        opPanel.add(Box.createVerticalStrut(4));
        opPanel.add(matrizRadio);
        opPanel.add(Box.createVerticalStrut(4));
        opPanel.add(hijaRadio);
        opPanel.add(Box.createVerticalStrut(4));

        JPanel syncPanel = new JPanel();
        syncPanel.setLayout(new BoxLayout(syncPanel, BoxLayout.Y_AXIS));
        syncPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(new Color(200, 200, 200), 1), " 2. ¿Cómo sincronizar productos nuevos y precios? "));

        autoSyncRadio = new JRadioButton("Automático — Replica productos nuevos (existencia 0) y precios sin preguntar");
        autoSyncRadio.setFont(f);
        manualSyncRadio = new JRadioButton("Con confirmación (Manual) — Pregunta antes de enviar a otras sucursales");
        manualSyncRadio.setFont(f);
        localOnlyRadio = new JRadioButton("Solo local — No sincronizar productos ni precios con otras sucursales");
        localOnlyRadio.setFont(f);

        // The three sync choices share one group; the mapping from the stored mode further down
        // selects exactly one, so save always lands in one of its three cases.
        ButtonGroup syncGroup = new ButtonGroup();
        syncGroup.add(autoSyncRadio);
        syncGroup.add(manualSyncRadio);
        syncGroup.add(localOnlyRadio);
        syncPanel.add(Box.createVerticalStrut(4));
        syncPanel.add(autoSyncRadio);
        syncPanel.add(Box.createVerticalStrut(4));
        syncPanel.add(manualSyncRadio);
        syncPanel.add(Box.createVerticalStrut(4));
        syncPanel.add(localOnlyRadio);
        syncPanel.add(Box.createVerticalStrut(4));

        advancedToggle = new JToggleButton("Opciones avanzadas ▾");
        advancedToggle.setFont(f);
        advancedToggle.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The listener reads advancedPanel when clicked, so it works even though the field is
        // assigned a few lines later; pack then resizes the dialog to fit the panel being shown or
        // hidden.
        advancedToggle.addActionListener(e -> {
            boolean show = advancedToggle.isSelected();
            advancedPanel.setVisible(show);
            advancedToggle.setText(show ? "Opciones avanzadas ▴" : "Opciones avanzadas ▾");
            pack();
        });

        advancedPanel = new JPanel();
        advancedPanel.setLayout(new BoxLayout(advancedPanel, BoxLayout.Y_AXIS));
        advancedPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(new Color(200, 200, 200), 1), " Opciones avanzadas "));
        blockShortageCheck = new JCheckBox("Bloquear envíos sin stock suficiente en origen");
        blockShortageCheck.setFont(f);
        blockRemoteCheck = new JCheckBox("Bloquear creación remota de productos nuevos");
        blockRemoteCheck.setFont(f);
        advancedPanel.add(blockShortageCheck);
        advancedPanel.add(blockRemoteCheck);
        // Starts hidden, so the first pack measures the dialog without the advanced options and
        // the unselected toggle matches what is on screen.
        advancedPanel.setVisible(false);

        // BoxLayout places children by their alignmentX; giving the sections and the toggle the
        // same left alignment keeps them on one edge instead of shifting against each other.
        opPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        syncPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        advancedPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        content.add(opPanel);
        content.add(Box.createVerticalStrut(8));
        content.add(syncPanel);
        content.add(Box.createVerticalStrut(8));
        content.add(advancedToggle);
        content.add(Box.createVerticalStrut(4));
        content.add(advancedPanel);

        add(content, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 8));
        saveButton = new IconButton("GUARDAR OPCIONES", "/i/ok_25x25.png", 71, 13);
        cancelButton = new IconButton(AppStrings.CANCEL_LABEL, "/i/cancel_red_25x25.png", 13);

        saveButton.addActionListener(this);
        cancelButton.addActionListener(this);
        buttons.add(saveButton);
        buttons.add(cancelButton);
        add(buttons, BorderLayout.SOUTH);

        // A stored child role selects hijaRadio; anything else selects matrizRadio.
        boolean hija = modelo.sucursal.BranchSyncSettings.isChildBranch();
        hijaRadio.setSelected(hija);
        matrizRadio.setSelected(!hija);

        String mode = modelo.sucursal.BranchSyncSettings.getPriceSyncMode();
        // LOCAL takes precedence; otherwise a mode of AUTOMATICO, or a stored auto-create flag on
        // its own, selects automatic, and any other mode, including null, falls back to manual
        // confirmation.
        if ("LOCAL".equals(mode)) {
            localOnlyRadio.setSelected(true);
        } else if ("AUTOMATICO".equals(mode) || modelo.sucursal.BranchSyncSettings.isAutoCreateProducts()) {
            autoSyncRadio.setSelected(true);
        } else {
            manualSyncRadio.setSelected(true);
        }

        blockShortageCheck.setSelected(modelo.sucursal.BranchSyncSettings.isBlockTransferWithoutStock());
        blockRemoteCheck.setSelected(modelo.sucursal.BranchSyncSettings.isRemoteCreationBlocked());

        pack();
        // Width is held at a minimum of 540 while the height comes from the packed size measured
        // with the advanced panel hidden.
        setMinimumSize(new Dimension(540, getPreferredSize().height));
        setLocationRelativeTo(parent);
        setResizable(false);
    }

    public BranchPolicyDialog(BranchManagerDialog parent) {
        this((Window) parent);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == saveButton) {
            // The child flag is written twice below, as the branch role and as the price lock for
            // secondary branches, so choosing child always locks prices and choosing main always
            // unlocks them.
            boolean hija = hijaRadio.isSelected();

            String priceSyncMode;
            if (localOnlyRadio.isSelected()) {
                priceSyncMode = "LOCAL";
            } else if (autoSyncRadio.isSelected()) {
                priceSyncMode = "AUTOMATICO";
            } else {
                priceSyncMode = "PREGUNTAR";
            }

            AppUtils.saveSetting("SUCURSAL_ES_HIJA", String.valueOf(hija));
            AppUtils.saveSetting("SUCURSAL_BLOQUEAR_PRECIOS_SECUNDARIAS", String.valueOf(hija));
            AppUtils.saveSetting("SUCURSAL_BLOQUEAR_CREACION_REMOTA", String.valueOf(blockRemoteCheck.isSelected()));
            // Only AUTOMATICO and LOCAL are stored as themselves; every other value is stored as
            // PREGUNTAR.
            AppUtils.saveSetting("SUCURSAL_MODO_SINCRONIZACION_PRECIOS", priceSyncMode.equalsIgnoreCase("AUTOMATICO") || priceSyncMode.equalsIgnoreCase("LOCAL") ? priceSyncMode.toUpperCase() : "PREGUNTAR");
            // Saved from the same radio as the mode, so after a save from this dialog the mode
            // AUTOMATICO and the auto-create flag are both true or both false.
            AppUtils.saveSetting("SUCURSAL_AUTO_CREAR_PRODUCTOS", String.valueOf(autoSyncRadio.isSelected()));
            AppUtils.saveSetting("SUCURSAL_BLOQUEAR_TRASPASO_SIN_EXISTENCIA", String.valueOf(blockShortageCheck.isSelected()));
            AppUtils.showNotification("SUCURSALES", "OPCIONES GUARDADAS EXITOSAMENTE", 4);
            dispose();
        } else if (ae.getSource() == cancelButton) {
            dispose();
        }
    }
}
