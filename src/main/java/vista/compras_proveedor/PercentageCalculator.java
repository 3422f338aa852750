/*
 * Provides a two-tab window for percentage arithmetic. The first tab turns a part and a total into
 * a percentage and a decimal factor. The second turns a base and a rate into an amount, and also
 * shows the base minus and plus that amount. Every edit in either pair of fields goes through a
 * document listener into updatePercentResult or updateAmountResult, which reparse both fields and
 * rewrite the result labels. Buttons route through actionPerformed to recalculate, clear, or copy
 * a label's numeric text to the system clipboard. One shared frame is created lazily and reshown
 * by getInstance.
 */
package vista.compras_proveedor;

import api.AppUtils;

import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.NumericTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Calculadora de porcentajes: qu&eacute; porcentaje representa un monto y qu&eacute; importe corresponde a un porcentaje.
 */
public final class PercentageCalculator extends JFrame implements ActionListener {

    // Singleton
    private static PercentageCalculator instance;
    /**
     * Holds the two pages; the constructor adds the percentage page first and the amount page
     * second, so tab indices follow that order.
     */
    private JTabbedPane tabs;
    // TAB 1: ¿QUÉ % ES?  ->  parcial / total * 100
    // total
    private NumericTextField percentBaseField;
    // parcial
    private NumericTextField percentPartField;
    /**
     * Buttons of the first tab; actionPerformed tells them apart by reference, so each must be the
     * same instance that was registered with addActionListener.
     */
    private IconButton calculatePercentButton;
    private IconButton clearPercentButton;
    private IconButton copyPercentButton;
    // resultado %
    private JLabel percentResultLabel;
    // factor decimal auxiliar
    private JLabel factorLabel;
    // TAB 2: calcular monto  ->  base * (porcentaje / 100)
    // base
    private NumericTextField amountBaseField;
    // tasa %
    private NumericTextField percentRateField;
    /**
     * Buttons of the second tab, matched by reference in actionPerformed like those of the first
     * tab.
     */
    private IconButton calculateAmountButton;
    private IconButton clearAmountButton;
    private IconButton copyAmountButton;
    // importe calculado
    private JLabel amountResultLabel;
    // total con descuento
    private JLabel discountTotalLabel;
    // total con aumento
    private JLabel increaseTotalLabel;
    /**
     * Shared by every update of the percentage label and always prints four decimals, e.g. 12.5
     * becomes 12.5000. Built from a pattern string, so its symbols come from the default locale;
     * stripNonNumeric also reads its decimal separator.
     */
    private static final DecimalFormat percentFormat = new DecimalFormat("#,##0.0000");
    /**
     * Five fixed decimals for the raw ratio, e.g. 0.125 prints as 0.12500.
     */
    private static final DecimalFormat factorFormat = new DecimalFormat("0.00000");
    /**
     * Money labels of the second tab: grouped thousands and two decimals after a literal dollar
     * sign and space, e.g. 1234.5 prints as $ 1,234.50 under a locale with comma grouping and dot
     * decimals.
     */
    private static final DecimalFormat moneyFormat = new DecimalFormat("$ #,##0.00");

    /**
     * Private so that getInstance is the only way to get the frame; builds both pages, wires their
     * listeners and sizes the window, leaving it hidden until getInstance shows it.
     */
    private PercentageCalculator() {
        super("CALCULADORA DE PORCENTAJES");
        // frame, and the self, calc and owner aliases below, all name this same instance; the
        // anonymous listeners capture them to reach the fields and update methods.
        PercentageCalculator frame = this;
        frame.tabs = new JTabbedPane();
        frame.tabs.setFont(new Font("Segoe UI", Font.BOLD, 13));
        // TABULADOR 1: ¿QUÉ % ES?

        PercentageCalculator self = frame;
        {
            JPanel page = new JPanel(new BorderLayout(8, 8));
            page.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

            JLabel introLabel = new JLabel("Calcula qu\u00e9 porcentaje (%) representa una cantidad de dinero respecto a un total.");
            introLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            page.add(introLabel, BorderLayout.NORTH);

            // area principal entradas
            JPanel formPanel = new JPanel(new GridBagLayout());
            // One constraints object is reused for every cell, so each later add inherits whatever
            // was last set; the gridwidth of 2 set for the button row also carries into the result
            // row.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(4, 4, 4, 4);
            gbc.fill = GridBagConstraints.HORIZONTAL;

            IconLabel lblTotal = new IconLabel("TOTAL BASE : $", 13);
            // Created empty; an empty field makes updatePercentResult show the zero placeholders
            // instead of parsing.
            self.percentBaseField = new NumericTextField(10, "");
            self.percentBaseField.setFont(new Font("Segoe UI", Font.BOLD, 14));

            IconLabel lblParcial = new IconLabel("MONTO PARCIAL : $", 13);
            self.percentPartField = new NumericTextField(10, "");
            self.percentPartField.setFont(new Font("Segoe UI", Font.BOLD, 14));
            gbc.gridx = 0;
            gbc.gridy = 0;
            // Weights 0.4 and 0.6 split extra horizontal width between the label column and the
            // field column; with fill HORIZONTAL the field stretches into its share.
            gbc.weightx = 0.4;
            formPanel.add(lblTotal, gbc);
            gbc.gridx = 1;
            gbc.weightx = 0.6;
            formPanel.add(self.percentBaseField, gbc);

            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.weightx = 0.4;
            formPanel.add(lblParcial, gbc);
            gbc.gridx = 1;
            gbc.weightx = 0.6;
            formPanel.add(self.percentPartField, gbc);
            // Botones
            JPanel percentButtons = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 4));
            self.calculatePercentButton = new IconButton("CALCULAR", "/i/calc_25x25.png", 67, 12);
            self.clearPercentButton = new IconButton("LIMPIAR", "/i/clear_25x25.png", 76, 12);
            self.copyPercentButton = new IconButton("COPIAR %", "/i/copy_25x25.png", 12);
            // All three report to this frame's actionPerformed rather than to listeners of their
            // own.
            self.calculatePercentButton.addActionListener(self);
            self.clearPercentButton.addActionListener(self);
            self.copyPercentButton.addActionListener(self);
            // Add order makes the row read calculate, copy, clear; the ENTER handler on the part
            // field moves focus to the copy button after computing.
            percentButtons.add(self.calculatePercentButton);
            percentButtons.add(self.copyPercentButton);
            percentButtons.add(self.clearPercentButton);
            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.gridwidth = 2;
            formPanel.add(percentButtons, gbc);
            // Resultado
            JPanel resultPanel = new JPanel(new BorderLayout(4, 4));
            resultPanel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0xCB, 0xD5, 0xE1)),
                    BorderFactory.createEmptyBorder(6, 10, 6, 10)));
            resultPanel.setBackground(new Color(0xF8, 0xFA, 0xFC));
            // Starts with a two-decimal placeholder; once a valid pair is entered the text
            // switches to the four-decimal percentFormat output.
            self.percentResultLabel = new JLabel("0.00 %", SwingConstants.CENTER);
            self.percentResultLabel.setFont(new Font("Segoe UI", Font.BOLD, 22));
            self.percentResultLabel.setForeground(new Color(0x16, 0x65, 0x34));
            self.factorLabel = new JLabel("Factor decimal: 0.00000", SwingConstants.CENTER);
            self.factorLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            self.factorLabel.setForeground(new Color(0x64, 0x74, 0x8B));
            resultPanel.add(self.percentResultLabel, BorderLayout.CENTER);
            resultPanel.add(self.factorLabel, BorderLayout.SOUTH);
            gbc.gridx = 0;
            gbc.gridy = 3;
            gbc.gridwidth = 2;
            // A larger top inset separates the result box from the buttons; this is the last cell,
            // so the changed insets affect nothing else.
            gbc.insets = new Insets(8, 4, 4, 4);
            formPanel.add(resultPanel, gbc);
            page.add(formPanel, BorderLayout.CENTER);
            // listeners
            PercentageCalculator calc = self;

            // Calcula cuando cambie cualquier campo
            DocumentListener updater = new DocumentListener() {
                @Override
                public final void insertUpdate(DocumentEvent e) {
                    calc.updatePercentResult();
                }

                @Override
                public final void removeUpdate(DocumentEvent e) {
                    calc.updatePercentResult();
                }

                @Override
                public final void changedUpdate(DocumentEvent e) {
                    calc.updatePercentResult();
                }
            };
            // Attaching the same listener to both documents makes any insert, removal or attribute
            // change in either field recompute at once. The result is therefore live, and CALCULAR
            // only repeats it. setText from the clear button also fires here.
            calc.percentBaseField.getDocument().addDocumentListener(updater);
            calc.percentPartField.getDocument().addDocumentListener(updater);

            // ENTER sobre el total salta al parcial
            calc.percentBaseField.addKeyListener(new KeyAdapter() {
                @Override
                public final void keyPressed(KeyEvent e) {
                    // ENTER in the total field only moves on; selectAll makes the next typed
                    // digits replace the old part value.
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        calc.percentPartField.requestFocus();
                        calc.percentPartField.selectAll();
                    }
                }
            });

            // ENTER sobre el parcial calcula y salta a copiar
            calc.percentPartField.addKeyListener(new KeyAdapter() {
                @Override
                public final void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        // Recomputes explicitly even though the document listener already did,
                        // then moves focus to the copy button.
                        calc.updatePercentResult();
                        calc.copyPercentButton.requestFocus();
                    }
                }
            });

            // AUTO SELECT CUANDO SE OBTIENE EL FOCO
            FocusListener percentFocus = new FocusListener() {
                @Override
                public final void focusGained(FocusEvent e) {
                    Object src;
                    // The listener receives the source as Object, so only sources that are
                    // JTextField instances get their content selected; typing after focus then
                    // replaces the old value.
                    if ((src = e.getSource()) instanceof JTextField campo) {
                        campo.selectAll();
                    }
                }

                @Override
                public final void focusLost(FocusEvent e) {
                }
            };
            calc.percentBaseField.addFocusListener(percentFocus);
            calc.percentPartField.addFocusListener(percentFocus);

            // The AppUtils.getIcon result is passed straight to addTab, while the frame icon
            // further down is null-checked before use.
            frame.tabs.addTab("\u00bfQU\u00c9 % ES?", AppUtils.getIcon("porcentaje_25x25.png"), page);
        }
        // TABULADOR 2: CALCULAR MONTO
        {
            JPanel page = new JPanel(new BorderLayout(8, 8));
            page.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

            JLabel introLabel = new JLabel("Calcula el importe en dinero ($) a partir de un porcentaje.");
            introLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            page.add(introLabel, BorderLayout.NORTH);
            // area principal entradas
            JPanel inputPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(4, 4, 4, 4);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            IconLabel lblBase = new IconLabel("TOTAL BASE : $", 13);
            // The second tab repeats the first tab's layout with base and rate fields, whose
            // changes feed updateAmountResult instead.
            frame.amountBaseField = new NumericTextField(10, "");
            frame.amountBaseField.setFont(new Font("Segoe UI", Font.BOLD, 14));

            IconLabel lblRate = new IconLabel("PORCENTAJE : %", 13);
            frame.percentRateField = new NumericTextField(10, "");
            frame.percentRateField.setFont(new Font("Segoe UI", Font.BOLD, 14));
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 0.4;
            inputPanel.add(lblBase, gbc);
            gbc.gridx = 1;
            gbc.weightx = 0.6;
            inputPanel.add(frame.amountBaseField, gbc);
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.weightx = 0.4;
            inputPanel.add(lblRate, gbc);
            gbc.gridx = 1;
            gbc.weightx = 0.6;
            inputPanel.add(frame.percentRateField, gbc);
            // Botones
            JPanel amountButtons = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 4));
            frame.calculateAmountButton = new IconButton("CALCULAR", "/i/calc_25x25.png", 67, 12);
            frame.clearAmountButton = new IconButton("LIMPIAR", "/i/clear_25x25.png", 76, 12);
            frame.copyAmountButton = new IconButton("COPIAR $", "/i/copy_25x25.png", 12);
            frame.calculateAmountButton.addActionListener(frame);
            frame.clearAmountButton.addActionListener(frame);
            frame.copyAmountButton.addActionListener(frame);
            amountButtons.add(frame.calculateAmountButton);
            amountButtons.add(frame.copyAmountButton);
            amountButtons.add(frame.clearAmountButton);
            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.gridwidth = 2;
            inputPanel.add(amountButtons, gbc);
            // Resultados
            JPanel amountResultPanel = new JPanel(new GridLayout(3, 1, 2, 2));
            amountResultPanel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0xCB, 0xD5, 0xE1)),
                    BorderFactory.createEmptyBorder(6, 10, 6, 10)));
            amountResultPanel.setBackground(new Color(0xF8, 0xFA, 0xFC));
            // These placeholders hold only until the first valid calculation; updateAmountResult
            // then writes texts with prefixes such as Importe calculado.
            frame.amountResultLabel = new JLabel("$ 0.00", SwingConstants.CENTER);
            frame.amountResultLabel.setFont(new Font("Segoe UI", Font.BOLD, 18));
            frame.amountResultLabel.setForeground(new Color(0x0E, 0x74, 0x90));
            frame.discountTotalLabel = new JLabel("Total con descuento (-): $ 0.00", SwingConstants.CENTER);
            frame.discountTotalLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            frame.discountTotalLabel.setForeground(new Color(0x16, 0x65, 0x34));
            frame.increaseTotalLabel = new JLabel("Total con aumento (+): $ 0.00", SwingConstants.CENTER);
            frame.increaseTotalLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            frame.increaseTotalLabel.setForeground(new Color(0xC2, 0x41, 0x0C));
            amountResultPanel.add(frame.amountResultLabel);
            amountResultPanel.add(frame.discountTotalLabel);
            amountResultPanel.add(frame.increaseTotalLabel);
            gbc.gridx = 0;
            gbc.gridy = 3;
            gbc.gridwidth = 2;
            gbc.insets = new Insets(8, 4, 4, 4);
            inputPanel.add(amountResultPanel, gbc);
            page.add(inputPanel, BorderLayout.CENTER);
            // listeners
            // Calcula cuando cambie cualquier campo
            DocumentListener updater = new DocumentListener() {
                @Override
                public final void insertUpdate(DocumentEvent e) {
                    self.updateAmountResult();
                }

                @Override
                public final void removeUpdate(DocumentEvent e) {
                    self.updateAmountResult();
                }

                @Override
                public final void changedUpdate(DocumentEvent e) {
                    self.updateAmountResult();
                }
            };
            // Same live recalculation as the first tab: each change in base or rate triggers
            // updateAmountResult.
            self.amountBaseField.getDocument().addDocumentListener(updater);
            self.percentRateField.getDocument().addDocumentListener(updater);

            // ENTER sobre la base salta a tasa
            self.amountBaseField.addKeyListener(new KeyAdapter() {
                @Override
                public final void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        self.percentRateField.requestFocus();
                        self.percentRateField.selectAll();
                    }
                }
            });

            // ENTER sobre la tasa calcula y salta a copiar
            self.percentRateField.addKeyListener(new KeyAdapter() {
                @Override
                public final void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        // Recalculates and hands focus to the copy button, mirroring the first
                        // tab's part field.
                        self.updateAmountResult();
                        self.copyAmountButton.requestFocus();
                    }
                }
            });

            // AUTO SELECT CUANDO SE OBTIENE EL FOCO
            FocusListener amountFocus = new FocusListener() {
                @Override
                public final void focusGained(FocusEvent e) {
                    Object src;
                    if ((src = e.getSource()) instanceof JTextField campo) {
                        campo.selectAll();
                    }
                }

                @Override
                public final void focusLost(FocusEvent e) {
                }
            };
            // A separate instance from the first tab's focus listener, with identical behaviour.
            self.amountBaseField.addFocusListener(amountFocus);
            self.percentRateField.addFocusListener(amountFocus);
            frame.tabs.addTab("CALCULAR MONTO", AppUtils.getIcon("calc_25x25.png"), page);
        }
        // The tabbed pane fills the whole content area.
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(frame.tabs, BorderLayout.CENTER);
        // Configurar ventana
        PercentageCalculator owner = this;
        // Fixed 440 by 360 size with resizing off, centred on screen because the relative
        // component is null.
        owner.setSize(440, 360);
        owner.setResizable(false);
        owner.setLocationRelativeTo(null);
        ImageIcon icoCalc;
        // The icon lookup may return null, in which case the window keeps its default icon; the
        // ESC binding below uses WHEN_IN_FOCUSED_WINDOW, so it works whichever component has
        // focus.
        if ((icoCalc = AppUtils.getIcon("porcentaje_25x25.png")) != null) {
            owner.setIconImage(icoCalc.getImage());
        }
        // ESC para cerrar la ventana
        owner.getRootPane().registerKeyboardAction(
                e -> owner.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW
        );
    }

    // Obtener instancia singleton
    public static PercentageCalculator getInstance() {
        // Created on the first call only. ESC disposes the frame but leaves instance set, so later
        // calls show the same frame again with whatever its fields last held.
        if (instance == null) {
            instance = new PercentageCalculator();
        }
        // Each call also raises the window, makes it visible and sets its extended state to
        // NORMAL, which restores it if it was minimised.
        instance.toFront();
        instance.setVisible(true);
        instance.setExtendedState(JFrame.NORMAL);
        return instance;
    }

    // Calcula: (parcial / total) * 100
    private void updatePercentResult() {
        // Both texts are trimmed, so whitespace-only input counts as empty and goes to the
        // placeholder branch.
        final String baseStr = percentBaseField.getText().trim();
        final String partStr = percentPartField.getText().trim();
        if (baseStr.isEmpty() || partStr.isEmpty()) {
            percentResultLabel.setText("0.00 %");
            factorLabel.setText("Factor decimal: 0.00000");
            return;
        }
        try {
            final double total = Double.parseDouble(baseStr);
            final double parcial = Double.parseDouble(partStr);
            // A zero total is reported in the factor label instead of being divided by, which
            // would give an infinite or NaN ratio.
            if (total == 0) {
                percentResultLabel.setText("0.00 %");
                factorLabel.setText("El total no puede ser 0");
                return;
            }
            // Example: part 250 and total 1000 give factor 0.25 and pct 25, shown as 25.0000 % and
            // Factor decimal: 0.25000 | ($250.0 de $1000.0), with the raw doubles printed by
            // string concatenation. Negative inputs pass through and give negative percentages.
            double factor = parcial / total;
            double pct = factor * 100.0;
            percentResultLabel.setText(percentFormat.format(pct) + " %");
            factorLabel.setText("Factor decimal: " + factorFormat.format(factor) + "  |  ($" + parcial + " de $" + total + ")");
        } catch (Exception ex) {
            // Reached when either text is not a parseable double, e.g. a lone minus sign; the
            // percentage resets and the factor label shows the error.
            percentResultLabel.setText("0.00 %");
            factorLabel.setText("Formato num\u00e9rico no v\u00e1lido");
        }
    }

    // Calcula: base * (tasa / 100)
    private void updateAmountResult() {
        // Same empty handling as updatePercentResult: a blank base or rate resets all three labels
        // to zero placeholders.
        String baseStr = amountBaseField.getText().trim();
        String rateStr = percentRateField.getText().trim();

        if (baseStr.isEmpty() || rateStr.isEmpty()) {
            amountResultLabel.setText("$ 0.00");
            discountTotalLabel.setText("Total con descuento (-): $ 0.00");
            increaseTotalLabel.setText("Total con aumento (+): $ 0.00");
            return;
        }

        try {
            double base = Double.parseDouble(baseStr);
            double rate = Double.parseDouble(rateStr);
            // No zero check is needed, since nothing divides by user input. Example: base 200 and
            // rate 15 give importe 30, descuento 170 and aumento 230, shown as $ 30.00, $ 170.00
            // and $ 230.00.
            double importe = base * (rate / 100.0);
            double descuento = base - importe;
            double aumento = base + importe;
            amountResultLabel.setText("Importe calculado: " + moneyFormat.format(importe));
            discountTotalLabel.setText("Con Descuento (-): " + moneyFormat.format(descuento));
            increaseTotalLabel.setText("Con Aumento (+): " + moneyFormat.format(aumento));
        } catch (Exception ex) {
            // On a parse failure the amount resets, the error text takes the discount row and the
            // increase row is blanked.
            amountResultLabel.setText("$ 0.00");
            discountTotalLabel.setText("Formato num\u00e9rico no v\u00e1lido");
            increaseTotalLabel.setText("");
        }
    }

    // Manejo de botones
    @Override
    public final void actionPerformed(ActionEvent e) {
        Object src;
        // Dispatches on the identity of the event source; only the six buttons registered in the
        // constructor match, and any other source does nothing.
        if ((src = e.getSource()) == calculatePercentButton) {
            updatePercentResult();
        } else if (src == clearPercentButton) {
            // Emptying both texts fires the document listener, which resets the result labels
            // through the empty-input branch, so no explicit reset is needed; focus then returns
            // to the total field for new input.
            percentBaseField.setText("");
            percentPartField.setText("");
            percentBaseField.requestFocus();
        } else if (src == copyPercentButton) {
            // Copies only the digits and decimal point of the shown percentage, e.g. 25.0000 %
            // becomes 25.0000; while the placeholder is shown it copies 0.00.
            copyToClipboard(stripNonNumeric(percentResultLabel.getText()), "PORCENTAJE");
        } else if (src == calculateAmountButton) {
            updateAmountResult();
        } else if (src == clearAmountButton) {
            amountBaseField.setText("");
            percentRateField.setText("");
            amountBaseField.requestFocus();
        } else if (src == copyAmountButton) {
            // The amount label carries a prefix and currency sign, e.g. Importe calculado: $
            // 1,234.50 copies as 1234.50 when the locale uses dot decimals and comma grouping.
            copyToClipboard(stripNonNumeric(amountResultLabel.getText()), "IMPORTE");
        }
    }

    /**
     * Returns an empty string for null, which copyToClipboard then treats as nothing to copy.
     */
    private static String stripNonNumeric(String text) {
        if (text == null) {
            return "";
        }
        // Keeps only digits and the locale decimal separator (copied as a dot): grouping
        // separators, currency sign, letters and any minus sign are removed.
        char decimalSeparator = percentFormat.getDecimalFormatSymbols().getDecimalSeparator();
        // The separator is taken from percentFormat but matches moneyFormat's, since both are
        // built from the default locale; turning it into a dot keeps the copied text readable by
        // Double.parseDouble.
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= '0' && c <= '9') {
                sb.append(c);
            } else if (c == decimalSeparator) {
                sb.append('.');
            }
        }
        return sb.toString().trim();
    }

    /**
     * label is used only in the notification; text is what goes on the clipboard.
     */
    private static void copyToClipboard(String text, String label) {
        // Empty input skips both the clipboard and the notification, so a label stripped to
        // nothing copies nothing.
        if (text == null || text.isEmpty()) {
            return;
        }
        try {
            StringSelection selection = new StringSelection(text);
            Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
            // A null owner means no callback when another application takes the clipboard; the
            // notification is shown only after setContents returns without throwing.
            clip.setContents(selection, null);
            AppUtils.showNotification(
                    label, "COPIADO: " + text,
                    2
            );
        } catch (Exception ex) {
            // copy failures are ignored
        }
    }
}
