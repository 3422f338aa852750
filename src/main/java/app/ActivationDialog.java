/*
 * Runs a modal Swing form that collects email, names, phone and country, asks a licence service to
 * send an activation code, and then exchanges that code for licence text. The constructor builds
 * the grid form, wires Enter-key focus hops and one shared document listener, and then blocks in
 * setVisible until the dialog closes. actionPerformed routes the send, save and close buttons.
 * updateButtons, validateForm and isPhoneValid share the field state to decide which buttons are
 * enabled. After a successful save, the entered data is stored in the CountryData singleton and in
 * settings, and a business setup dialog follows.
 */
package app;

import api.AppStrings;
import api.AppUtils;
import api.CountryData;
import api.Region;

import telrotia.DigitField;
import telrotia.IconButton;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Acts as its own ActionListener for all three buttons, so actionPerformed tells them apart by
 * event source.
 */
public final class ActivationDialog extends JDialog implements ActionListener {
    private IconButton saveButton;
    private IconButton sendCodeButton;
    private IconButton closeButton;
    private RestrictedTextField nameField;
    private RestrictedTextField lastNameField;
    private JTextField emailField;
    private DigitField phoneField;
    private JComboBox<Region.Country> countryBox;
    private JPasswordField codeField;
    private JPanel formPanel;

    private String text = "";
    /**
     * Set to true only in the save path, after the licence text comes back non-null; read through
     * isActivated once the constructor returns.
     */
    private boolean activated = false;
    /**
     * Holds the trimmed email captured when the send button is pressed, so the background thread
     * reads that value rather than the live field.
     */
    private String pendingEmail;

    public ActivationDialog(JFrame parentFrame, String title, boolean modal) {
        super((Frame) null, title, true);

        ActivationDialog self = this;
        setLayout(new BorderLayout());
        formPanel = new JPanel();
        Font fieldFont = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 19);

        phoneField = new DigitField(25, 10);
        phoneField.setFont(fieldFont);
        codeField = new JPasswordField(25);
        codeField.setFont(fieldFont);
        nameField = new RestrictedTextField("", 25, 99, "");
        nameField.setFont(fieldFont);
        lastNameField = new RestrictedTextField("", 25, 99, "");
        lastNameField.setFont(fieldFont);
        emailField = new JTextField("", 25);
        emailField.setFont(fieldFont);
        // The combo box is preselected from the country code already held by the CountryData
        // singleton.
        countryBox = Region.createCountryCombo(CountryData.getInstance().getCountryCode());
        countryBox.setFont(fieldFont);

        saveButton = new IconButton(AppStrings.ACTIVATE_CODE_LABEL, "/i/save-icon_25x25.png", "");
        // Starts disabled; the updateButtons call near the end of the constructor sets the real
        // state for both action buttons.
        saveButton.setEnabled(false);
        sendCodeButton = new IconButton(AppStrings.SEND_ACTIVATION_CODE_LABEL, "/i/email_notify_25x25.png", "");
        closeButton = new IconButton("CERRAR", "/i/cancel_red_25x25.png", "");

        self.emailField.setToolTipText("correo@dominio.com");
        self.nameField.setToolTipText("Nombre(s)");
        self.lastNameField.setToolTipText("Apellidos");
        self.phoneField.setToolTipText("10 d\u00edgitos");
        self.codeField.setToolTipText("C\u00f3digo (4 d\u00edgitos)");

        ActivationDialog $this = this;

        Font boldFont = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 18);

        JPanel titlePanel = new JPanel(new BorderLayout(10, 0));

        titlePanel.setBorder(BorderFactory.createEmptyBorder(12, 14, 8, 14));

        final var titleLabel = new JLabel("Activaci\u00f3n de iSypos");

        titleLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 22));

        titlePanel.add(titleLabel, BorderLayout.CENTER);

        // Each row puts a label in column 0 with weightx 0 and its input spanning columns 1 to 4
        // with weightx 1, so extra width goes to the inputs. The single gbc object is reused, so
        // every field that changes must be reset on each row.
        $this.formPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        formPanel.setBorder(BorderFactory.createEmptyBorder(0, 14, 14, 14));

        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 1;

        final var labEmail = new JLabel("EMAIL : ");

        labEmail.setFont(boldFont);

        formPanel.add(labEmail, gbc);

        gbc.gridx = 1; gbc.gridy = 0; gbc.gridwidth = 4; gbc.weightx = 1;

        $this.formPanel.add($this.emailField, gbc);

        gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 1; gbc.weightx = 0;

        final var labNombres = new JLabel("NOMBRE(S) : ");

        labNombres.setFont(boldFont);

        formPanel.add(labNombres, gbc);

        gbc.gridx = 1; gbc.gridy = 1; gbc.gridwidth = 4; gbc.weightx = 1;

        formPanel.add($this.nameField, gbc);

        gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 1; gbc.weightx = 0;

        final var labApellidos = new JLabel("APELLIDOS : ");

        labApellidos.setFont(boldFont);

        formPanel.add(labApellidos, gbc);
        gbc.gridx = 1; gbc.gridy = 2; gbc.gridwidth = 4; gbc.weightx = 1;

        formPanel.add($this.lastNameField, gbc);

        gbc.gridx = 0; gbc.gridy = 3; gbc.gridwidth = 1; gbc.weightx = 0;

        final var labPhone = new JLabel(AppStrings.PHONE_LABEL + " : ");

        labPhone.setFont(boldFont);

        formPanel.add(labPhone, gbc);

        gbc.gridx = 1; gbc.gridy = 3; gbc.gridwidth = 4; gbc.weightx = 1;

        formPanel.add($this.phoneField, gbc);

        gbc.gridx = 0; gbc.gridy = 4; gbc.gridwidth = 1; gbc.weightx = 0;

        final var labCountry = new JLabel("PA\u00cdS : ");

        labCountry.setFont(boldFont);

        formPanel.add(labCountry, gbc);

        gbc.gridx = 1; gbc.gridy = 4; gbc.gridwidth = 4; gbc.weightx = 1;

        formPanel.add($this.countryBox, gbc);

        // The send button spans all five columns and is centred. The anchor is set back to WEST on
        // the next row, because gbc carries it over to later rows.
        gbc.gridx = 0; gbc.gridy = 5; gbc.gridwidth = 5; gbc.weightx = 0; gbc.anchor = GridBagConstraints.CENTER;

        formPanel.add($this.sendCodeButton, gbc);

        gbc.gridx = 0; gbc.gridy = 6; gbc.gridwidth = 1; gbc.weightx = 0; gbc.anchor = GridBagConstraints.WEST;

        final var labCode = new JLabel(AppStrings.CODE_LABEL + " : ");

        labCode.setFont(boldFont);

        formPanel.add(labCode, gbc);

        gbc.gridx = 1; gbc.gridy = 6; gbc.gridwidth = 4; gbc.weightx = 1;

        formPanel.add($this.codeField, gbc);

        $this.add(titlePanel, BorderLayout.NORTH);
        $this.add($this.formPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 0));

        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        buttonPanel.add($this.saveButton);
        buttonPanel.add($this.closeButton);

        $this.add(buttonPanel, BorderLayout.SOUTH);

        $this.sendCodeButton.addActionListener($this);
        $this.saveButton.addActionListener($this);
        $this.closeButton.addActionListener($this);

        // Enter moves focus along the chain email, name, last name, phone and send button. It only
        // moves when the current field is not empty, so an empty field keeps focus.
        $this.emailField.addKeyListener(new KeyAdapter() {
            @Override public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n' && !$this.emailField.getText().isEmpty()) {
                    $this.nameField.requestFocus();
                }
            }
        });

        $this.nameField.addKeyListener(new KeyAdapter() {
            @Override public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n' && !$this.nameField.getText().isEmpty()) {
                    $this.lastNameField.requestFocus();
                }
            }
        });

        $this.lastNameField.addKeyListener(new KeyAdapter() {
            @Override public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n' && !$this.lastNameField.getText().isEmpty()) {
                    $this.phoneField.requestFocus();
                }
            }
        });

        $this.phoneField.addKeyListener(new KeyAdapter() {
            @Override public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n' && !$this.phoneField.getText().isEmpty()) {
                    $this.sendCodeButton.requestFocus();
                }
            }
        });

        // Reads the trimmed code on each typed key; Enter moves focus to the save button only when
        // that code is exactly four characters long.
        $this.codeField.addKeyListener(new KeyAdapter() {
            @Override public void keyTyped(KeyEvent e) {
                String code = getCode();

                if (e.getKeyChar() == '\n' && !code.isEmpty() && code.length() == 4) {
                    $this.saveButton.requestFocus();
                }
            }
        });

        // One listener instance is shared by all five documents, so any insert, removal or
        // attribute change in any field recomputes both button states.
        DocumentListener updateButtons = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) {
                $this.updateButtons();
            }
            @Override public void removeUpdate(DocumentEvent e) {
                $this.updateButtons();
            }
            @Override public void changedUpdate(DocumentEvent e) {
                $this.updateButtons();
            }
        };

        $this.emailField.getDocument().addDocumentListener(updateButtons);
        $this.nameField.getDocument().addDocumentListener(updateButtons);
        $this.lastNameField.getDocument().addDocumentListener(updateButtons);
        $this.phoneField.getDocument().addDocumentListener(updateButtons);
        $this.codeField.getDocument().addDocumentListener(updateButtons);

        // With every field empty, the phone check fails and the form is incomplete, so this first
        // pass leaves both send and save disabled.
        $this.updateButtons();
        $this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        // Closing the window through its frame ends the whole application via AppUtils.exit(0),
        // not just the dialog.
        $this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                AppUtils.exit(0);
            }
        });

        $this.setIconImage(AppUtils.loadImage("icon.png"));
        $this.setAlwaysOnTop(true);
        $this.setResizable(false);
        // Packing first gives the dialog its final size, so setLocationRelativeTo(null) can centre
        // it on the screen.
        $this.pack();
        $this.setLocationRelativeTo(null);
        // The dialog was created modal, so this call blocks the constructor until the dialog is
        // hidden or disposed. Callers can therefore check isActivated as soon as construction
        // returns.
        $this.setVisible(true);
        $this.setModal(true);
    }

    /**
     * The three source checks are separate ifs, not else-ifs; each button event matches exactly
     * one of them.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Validation here shows messages and moves focus to the first bad field. The send button
        // is disabled before the network work starts on a new thread, which keeps the event thread
        // free.
        if (e.getSource() == sendCodeButton) {
            if (validateForm(true)) {
                pendingEmail = trimmed(emailField.getText());

                sendCodeButton.setEnabled(false);

                var runTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // When offline, the code skips the service call. It still enables save
                            // and focuses the code field, and updateButtons later restores the
                            // send button from the phone check.
                            if (AppUtils.isOnline()) {
                                boolean response = api.licences_ml.LicenceService.validateLicenceKey(pendingEmail, codeField);

                                // On success, a timed message is built from the name, two decoded
                                // texts and the email. AppUtils.disableTemporarily then takes the
                                // send button with the value 30.
                                if (response) {
                                    var prefix = AppUtils.decode("/-!?=C-#W(\u00ae.?CV#C%\u00da.(H?C.-CW-,(_(%\u00ae%(\u00da#");
                                    var suffix = AppUtils.decode("-=%,( -C-:C%\u00da.(H?C\u00bf\u00ae,\u00aeC%?!\u00bf:-U\u00ae,C:\u00aeC\u00ae%U(W\u00ae%(\u00da#");

                                    AppUtils.showTimedMessage(AppStrings.LICENSE_LABEL, nameField.getText() + "\n" + prefix + " : " + emailField.getText() + " " + suffix + "\n", 60);

                                    AppUtils.disableTemporarily(sendCodeButton, 30);
                                } else {
                                    AppUtils.showErrorMessage("ERROR", "NO SE PUDO ENVIAR EL C\u00d3DIGO. VERIFIQUE SU CORREO.");

                                    // Recomputing the buttons is posted to the event thread; the
                                    // phone check there re-enables the send button that was
                                    // disabled before the call.
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateButtons();
                                        }
                                    });
                                }
                                saveButton.setEnabled(true);

                                codeField.requestFocus();
                            } else {
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateButtons();
                                    }
                                });
                                saveButton.setEnabled(true);
                                codeField.requestFocus();

                                AppUtils.showMessage(AppStrings.LICENSE_LABEL, AppStrings.noConnectionMessage(), 4);
                            }
                        } catch (Exception ex) {
                            // Any exception from the service or the messages is printed, and the
                            // buttons are recomputed, so the send button is not left disabled.
                            ex.printStackTrace();

                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    updateButtons();
                                }
                            });
                        }
                    }
                };

                Thread processThead = new Thread(runTask);

                processThead.start();
            }
        }

        // Session and connection preparation run on every save click, before validation.
        if (e.getSource() == saveButton) {
            AppUtils.prepareSession();
            AppUtils.prepareConnection();

            final var code = getCode();
            // Validation runs silently here. A complete form and a non-empty code are enough to
            // reach the service, while updateButtons separately requires six characters before
            // enabling this button.
            final var valid = validateForm(false) && !getCode().isEmpty();

            if (!valid) {
                AppUtils.showMessage(AppStrings.LICENSE_LABEL, "C\u00d3DIGO INV\u00c1LIDO, " + AppStrings.CONTACT_ADMIN_MESSAGE, 3);
            } else {
                if (!AppUtils.isOnline()) {
                    AppUtils.showMessage(AppStrings.LICENSE_LABEL, AppStrings.noConnectionMessage(), 4);
                } else {
                    final var email = trimmed(emailField.getText());

                    final var name = nameField.getText();

                    final var lastName = lastNameField.getText();

                    final var phone = phoneField.getText();

                    // A null result is treated as an invalid or expired code and leaves the dialog
                    // open for another try.
                    final var response = api.licences_ml.LicenceService.fetchLicenceText(email, code);

                    if (response == null) {
                        AppUtils.showMessage(AppStrings.LICENSE_LABEL, "C\u00d3DIGO INV\u00c1LIDO O EXPIRADO", 3);
                    } else {
                        Region.Country selectedCountry = (Region.Country) countryBox.getSelectedItem();

                        // With no selection in the combo box, the country falls back to MEXICO so
                        // the stored code is never taken from null.
                        if (selectedCountry == null) {
                            selectedCountry = Region.Country.MEXICO;
                        }

                        CountryData.getInstance().setCountryName(selectedCountry.getCode());
                        CountryData.getInstance().setCompanyName(email);
                        CountryData.getInstance().setAddress(name);
                        CountryData.getInstance().setPhone(lastName);
                        CountryData.getInstance().setTaxId(phone);
                        CountryData.getInstance().setEmail(response);

                        // Country, email and phone are persisted under fixed keys; the email is
                        // also written through saveEmailSetting.
                        AppUtils.saveSetting("PAIS", selectedCountry.getCode());
                        AppUtils.saveSetting("EMAIL", email);
                        AppUtils.saveSetting("TELEFONO", phone);

                        AppUtils.saveEmailSetting("EMAIL", email);

                        // dispose is called from inside the event handler, so the modal loop in
                        // the constructor ends only after this handler returns. By then activated
                        // is already true and the business dialog has been shown.
                        dispose();

                        activated = true;

                        var parent = AppUtils.getParentFrame(ActivationDialog.this);

                        AppStrings.reload();

                        var msg = "";

                        final var businessSetup = new BusinessSetupDialog(parent, "DATOS DE MI NEGOCIO", true, msg, 0, "", email, name, lastName, phone);

                        // If the business setup dialog reports no registration, the application
                        // exits even though activation succeeded.
                        if (!businessSetup.isRegistered()) {
                            AppUtils.exit(0);
                        }
                    }
                }
            }

            // Runs after every save attempt, failed or not: focus returns to the code field and
            // its text is selected so it can be retyped at once.
            codeField.requestFocusInWindow();
            codeField.selectAll();
        }

        if (e.getSource() == closeButton) {
            AppUtils.exit(0);
        }
    }

    /**
     * Checks only the trimmed length. For example, "5512345678" has 10 characters and passes,
     * while "12345" has 5 and fails; whether the characters are digits is not checked here.
     */
    private boolean isPhoneValid() {
        var rawPhone = trimmed(phoneField.getText());

        if (rawPhone.length() != 9 && rawPhone.length() != 10) {
            return false;
        }

        return true;
    }

    /**
     * The send button depends only on the phone length, while save needs the whole silent form
     * check plus a six-character code. For example, with a valid form, "1234" keeps save disabled
     * and "123456" enables it.
     */
    private void updateButtons() {
        boolean phoneValid = isPhoneValid();

        sendCodeButton.setEnabled(phoneValid);

        boolean formValid = validateForm(false);

        var codeDigits = getCode();

        boolean codeValid = (codeDigits.length() == 6);

        saveButton.setEnabled(formValid && codeValid);
    }

    /**
     * Returns "" for a null password array; otherwise it returns the characters as a trimmed
     * String.
     */
    private String getCode() {
        char[] raw = codeField.getPassword();

        if (raw == null) {
            return "";
        }

        return new String(raw).trim();
    }

    /**
     * Null-safe trim used for every field read, so later isEmpty and length checks never see null.
     */
    private static String trimmed(String s) {
        if (s == null) {
            return "";
        }

        return s.trim();
    }

    /**
     * Checks run in a fixed order, empty fields first, then the email format, then the phone
     * length, and the first failure returns false. With showMessages false, as on every keystroke
     * through updateButtons, no popups appear and focus does not move.
     */
    private boolean validateForm(boolean showMessages) {
        var email = trimmed(emailField.getText());
        var name = trimmed(nameField.getText());
        var lastName = trimmed(lastNameField.getText());
        var phone = trimmed(phoneField.getText());

        if (email.isEmpty() || name.isEmpty() || lastName.isEmpty() || phone.isEmpty()) {
            if (showMessages) AppUtils.showMessage(AppStrings.LICENSE_LABEL, AppStrings.emptyFieldsMessage(), 4);

            return false;
        }

        if (!AppUtils.isValidEmail(email)) {
            if (showMessages) {
                emailField.requestFocus();

                AppUtils.showMessage(AppStrings.INVALID_LABEL + " , " + AppStrings.VERIFY_MESSAGE, "CORRIGE TU CORREO ELECTRONICO", 3);
            }

            return false;
        }

        if (!isPhoneValid()) {
            if (showMessages) {
                phoneField.requestFocus();

                AppUtils.showMessage(AppStrings.INVALID_LABEL + " , " + AppStrings.VERIFY_MESSAGE, "CORRIGE TU TEL\u00c9FONO (9 O 10 D\u00cdGITOS)", 3);
            }

            return false;
        }

        return true;
    }

    /**
     * Stays false if the dialog closes any way other than a save that got licence text back.
     */
    public boolean isActivated() {
        return activated;
    }
}
