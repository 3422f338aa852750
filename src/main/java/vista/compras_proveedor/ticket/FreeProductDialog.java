/*
 * Asks modally whether free products are added as an extra ($0) or discounted, and records the
 * answer in choice: 0 for add extra, 1 for discount, -1 when closed or cancelled. The constructor
 * shows the dialog itself, and because it is application-modal it returns only after disposal, so
 * getChoice can be read right after construction. Answers arrive by three paths that set choice
 * before dispose: button clicks through actionPerformed, Enter on a focused button, and a global
 * key dispatcher for A, D and Escape. The addExtra flag picks which button starts highlighted,
 * focused and default.
 */
package vista.compras_proveedor.ticket;

import api.AppStrings;
import api.AppUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class FreeProductDialog extends JDialog implements ActionListener {

    /**
     * Stays -1 until a button or key picks an answer; windowClosing and Escape reset it to -1.
     */
    private int choice = -1;
    /**
     * Registered with the application-wide KeyboardFocusManager, so it sees keys from every window
     * while installed; dispose and windowClosed both remove it so it doesn't outlive the dialog.
     */
    private final KeyEventDispatcher keyDispatcher;
    private final JButton addExtraButton;
    private final JButton discountButton;
    /**
     * Look-and-feel default background captured at creation and restored when a button loses
     * focus.
     */
    private final Color buttonBackground = UIManager.getColor("Button.background");

    /**
     * Resolves the owner window: a Window is used directly, any other component contributes its
     * window ancestor, and null yields an unowned dialog.
     */
    public FreeProductDialog(Component gui, boolean addExtra) {
        this(gui == null ? null
                : (gui instanceof Window)
                        ? (Window) gui
                        : SwingUtilities.getWindowAncestor(gui),
                addExtra);
    }

    private FreeProductDialog(Window owner, boolean addExtra) {
        super(owner,
                "By Sample Author",
                Dialog.ModalityType.APPLICATION_MODAL);

        super.toFront();

        ImageIcon okIcon = AppUtils.loadIcon("ok_25x25.png");
        ImageIcon cancelIcon = AppUtils.loadIcon("cancel_red_25x25.png");

        addExtraButton = createButton("Agregar extra ($0)", okIcon, true, 220);
        discountButton = createButton("Descontar", cancelIcon, false, 170);

        ImageIcon icon = AppUtils.loadIcon("precio_compra_50x50.png");

        super.setLayout(new BorderLayout());

        String text = "¿Cómo deseas procesar los productos gratis?";

        // Each newline-separated line becomes one HTML line. Spaces become &nbsp; so a line never
        // wraps, e.g. "a b" turns into "a&nbsp;b<br/>".
        String[] lines = text.split("\n");
        StringBuilder html = new StringBuilder("<html>");
        for (String line : lines) {
            html.append(line.replaceAll(" ", "&nbsp;"))
                    .append("<br/>");
        }
        html.append("</html>");

        JLabel label = new JLabel(html.toString());
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setFont(new Font(
                AppStrings.FONT_FAMILY,
                Font.BOLD,
                17));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setBorder(BorderFactory.createEmptyBorder(15, 10, 15, 20));

        JLabel iconLabel = new JLabel(icon);
        iconLabel.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 10));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 14));
        buttons.add(addExtraButton);
        buttons.add(discountButton);

        add(iconLabel, BorderLayout.WEST);
        add(label, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        if (addExtra) {
            addExtraButton.setBackground(Color.GREEN);
            addExtraButton.setOpaque(true);
            // The root pane's default button is the one Enter activates, so the preselected answer
            // is one keystroke away.
            getRootPane().setDefaultButton(addExtraButton);
        } else {
            discountButton.setBackground(Color.GREEN);
            discountButton.setOpaque(true);
            getRootPane().setDefaultButton(discountButton);
        }

        // Preferred size is set before pack, so pack yields 560x190 whatever the label length.
        setPreferredSize(new Dimension(560, 190));
        pack();

        // The owner is the parent here; with no owner, setLocationRelativeTo(null) centres the
        // dialog on screen.
        setLocationRelativeTo(getParent());
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);

        addWindowListener(new WindowAdapter() {
            @Override
            public final void windowClosing(WindowEvent evt) {
                choice = -1;
            }

            @Override
            public final void windowClosed(WindowEvent evt) {
                if (keyDispatcher != null) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
                }
            }
        });

        // Only KEY_PRESSED is handled, so each press acts once. Returning false lets normal
        // dispatch continue, so these keys also reach the focused component.
        keyDispatcher = e -> {
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_A -> {
                        choice = 0;
                        dispose();
                    }
                    case KeyEvent.VK_D -> {
                        choice = 1;
                        dispose();
                    }
                    case KeyEvent.VK_LEFT -> addExtraButton.requestFocus();
                    case KeyEvent.VK_RIGHT -> discountButton.requestFocus();
                    case KeyEvent.VK_ESCAPE -> {
                        choice = -1;
                        dispose();
                    }
                }
            }
            return false;
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);

        // Deferred with invokeLater so the focus request runs once the window is showing; the
        // modal setVisible below keeps pumping events, so this runs while the constructor is still
        // blocked.
        SwingUtilities.invokeLater(() -> {
            if (addExtra) {
                addExtraButton.requestFocusInWindow();
            } else {
                discountButton.requestFocusInWindow();
            }
        });

        // Blocks here until dispose because the dialog is application-modal, so listeners and the
        // key dispatcher must be installed before this call.
        super.setVisible(true);
    }

    /**
     * The text sits in an inner JLabel under a BorderLayout, so its colour and icon gap are set
     * apart from the button; isAdd picks green text, otherwise red.
     */
    private JButton createButton(String text, ImageIcon icon, boolean isAdd, int width) {
        JButton button = new JButton();
        button.setLayout(new BorderLayout());
        button.setFocusPainted(false);
        button.setCursor(new Cursor(Cursor.HAND_CURSOR));
        button.setPreferredSize(new Dimension(width, 38));

        JLabel lbl = new JLabel(text, icon, SwingConstants.CENTER);
        lbl.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 15));
        lbl.setIconTextGap(8);
        if (isAdd) {
            lbl.setForeground(new Color(0, 120, 0));
        } else {
            lbl.setForeground(new Color(180, 0, 0));
        }

        button.add(lbl, BorderLayout.CENTER);
        // --- Cambia color de fondo al recibir foco ---
        button.addFocusListener(new FocusListener() {
            // The focused button turns green and becomes the default button, so the highlight and
            // Enter follow focus moved by arrows or Tab.
            @Override
            public void focusGained(FocusEvent e) {
                button.setBackground(Color.GREEN);
                button.setOpaque(true);
                if (getRootPane() != null) {
                    getRootPane().setDefaultButton(button);
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
                button.setBackground(buttonBackground);
                button.setOpaque(false);
            }
        });
        button.addActionListener(this);
        button.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyPressed(KeyEvent e) {
                // Enter on a focused button answers directly; the event source tells which of the
                // two it was.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (e.getSource() == addExtraButton) {
                        choice = 0;
                    } else if (e.getSource() == discountButton) {
                        choice = 1;
                    }
                    dispose();
                }
            }
        });

        return button;
    }

    /**
     * Removing the dispatcher here covers every answer path, since clicks, Enter, A, D and Escape
     * all end in dispose.
     */
    @Override
    public final void dispose() {
        if (keyDispatcher != null) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
        }
        super.dispose();
    }

    /**
     * Clicks map to 0 or 1; any other source leaves the dialog open.
     */
    @Override
    public final void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == addExtraButton) {
            choice = 0;
            dispose();
        } else if (ae.getSource() == discountButton) {
            choice = 1;
            dispose();
        }
    }

    public final int getChoice() {
        return choice;
    }
}
