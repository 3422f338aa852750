/*
 * Shows a modal yes/no question about updating the sale and cost prices of variants, with one
 * checkbox for each, both checked by default. The constructor builds the layout, installs an
 * application-wide key dispatcher and calls setVisible, which blocks under APPLICATION_MODAL; once
 * it returns the user has answered, and callers read isConfirmed, isSaleUpdated and isCostUpdated.
 * S or Y confirm, N or Escape cancel, Left and Right move focus between the buttons. confirm and
 * cancel share the closed flag, so only the first answer counts and both remove the dispatcher
 * before disposing.
 */
package vista.productos;

import api.AppStrings;
import api.AppUtils;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class PriceUpdateDialog extends JDialog implements ActionListener
{

	private JCheckBox updateSaleCheck;
	private JCheckBox updateCostCheck;
	private JButton yesButton, noButton;
	/**
	 * closed makes the second of two triggers for the same answer a no-op; confirmed stays false
	 * unless confirm runs first, so closing the window reads as a refusal.
	 */
	private boolean confirmed = false, closed = false;
	/**
	 * Registered with the global KeyboardFocusManager, so it sees key presses for the whole
	 * application and must be removed whenever the dialog goes away.
	 */
	private final KeyEventDispatcher keyDispatcher;
	/**
	 * Falls back to a fresh JButton's background when the look and feel has no Button.background
	 * entry; focusLost restores this colour.
	 */
	private final Color defaultButtonBackground = UIManager.getColor("Button.background") != null
		? UIManager.getColor("Button.background")
		: new JButton().getBackground();

	/**
	 * The given frame is not passed on: the dialog is built with a null owner, so
	 * setLocationRelativeTo(null) centers it on the screen.
	 */
	public PriceUpdateDialog(JFrame owner)
	{
		this((Window)null);
	}

	private PriceUpdateDialog(Window owner)
	{
		super(owner, AppStrings.UPDATE_LABEL + " VARIANTES", Dialog.ModalityType.APPLICATION_MODAL);
		super.toFront();

		ImageIcon icon = AppUtils.loadIcon("varation_25x25.png");
		if(icon != null)
		{
			super.setIconImage(icon.getImage());
		}

		updateSaleCheck = new JCheckBox("Actualizar Precio Venta", true);
		updateSaleCheck.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14));
		updateSaleCheck.setCursor(new Cursor(Cursor.HAND_CURSOR));
		updateSaleCheck.setFocusPainted(false);

		updateCostCheck = new JCheckBox("Actualizar Precio Compra", true);
		updateCostCheck.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14));
		updateCostCheck.setCursor(new Cursor(Cursor.HAND_CURSOR));
		updateCostCheck.setFocusPainted(false);

		yesButton = createOptionButton("Sí", AppUtils.loadIcon("ok_25x25.png"), true);
		noButton = createOptionButton("No", AppUtils.loadIcon("cancel_red_25x25.png"), false);

		// ================================ Panel de checkboxes
		JPanel checkPanel;
		(checkPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 15))).add(updateSaleCheck);
		checkPanel.add(updateCostCheck);

		// ================================ Panel de botones
		JPanel buttonPanel;
		(buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 12))).add(yesButton);
		buttonPanel.add(noButton);

		// El botón Sí arranca pintado en verde y como botón por defecto
		yesButton.setBackground(Color.GREEN);
		yesButton.setOpaque(true);
		if(getRootPane() != null)
		{
			getRootPane().setDefaultButton(yesButton);
		}

		// ================================ Layout principal
		JPanel contentPanel;
		(contentPanel = new JPanel(new BorderLayout())).setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));
		contentPanel.add(checkPanel, BorderLayout.CENTER);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		add(contentPanel);

		// 🔥 DISPATCHER GLOBAL PARA TECLAS DEL DIÁLOGO
		keyDispatcher = e ->
		{
			// Only KEY_PRESSED is handled, so each keystroke acts once instead of again on its
			// typed and released events.
			if(e.getID() != KeyEvent.KEY_PRESSED)
			{
				return false;
			}

			switch(e.getKeyCode())
			{
				case KeyEvent.VK_S:
				case KeyEvent.VK_Y:
					confirm();
					break;
				case KeyEvent.VK_N:
				case KeyEvent.VK_ESCAPE:
					cancel();
					break;
				case KeyEvent.VK_LEFT:
				{
					yesButton.requestFocus();
					break;
				}
				case KeyEvent.VK_RIGHT:
				{
					noButton.requestFocus();
					break;
				}
			}

			// Returning false lets the event continue to normal dispatch, so the focused component
			// still receives the key.
			return false;
		};

		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);

		// 🔥 SI LA VENTANA SE CIERRA, APAGAR EL DISPATCHER
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// Closing from the title bar is treated as No.
				cancel();
			}

			@Override
			public void windowClosed(WindowEvent e)
			{
				// Covers disposal paths that skip confirm and cancel, so the dispatcher never
				// outlives the dialog.
				unregisterKeyDispatcher();
			}
		});

		setPreferredSize(new Dimension(480, 155));
		pack();
		setLocationRelativeTo(owner);
		setResizable(false);

		// Queued because setVisible blocks in the modal loop; the request runs once the dialog is
		// showing.
		SwingUtilities.invokeLater(() ->
		{
			yesButton.requestFocusInWindow();
		});

		setVisible(true);
	}

	/**
	 * Builds a button whose text and icon sit in a centred JLabel child; gaining focus paints it
	 * green and makes it the default button, so the highlight and Enter follow the focused choice.
	 */
	private JButton createOptionButton(String text, ImageIcon icon, boolean yes)
	{
		final JButton button;

		(button = new JButton()).setLayout(new BorderLayout());
		button.setFocusPainted(false);
		button.setCursor(new Cursor(Cursor.HAND_CURSOR));
		button.setPreferredSize(new Dimension(110, 36));

		JLabel label;
		(label = new JLabel(text, icon, SwingConstants.CENTER)).setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 15));
		label.setIconTextGap(8);

		if(yes)
		{
			label.setForeground(new Color(0, 120, 0));
		}
		else
		{
			label.setForeground(new Color(180, 0, 0));
		}

		button.add(label, BorderLayout.CENTER);

		button.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				button.setBackground(Color.GREEN);
				button.setOpaque(true);

				if(getRootPane() != null)
				{
					getRootPane().setDefaultButton(button);
				}
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				button.setBackground(defaultButtonBackground);
				button.setOpaque(false);
			}
		});

		button.addActionListener(this);

		button.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Enter on a focused button answers directly, matching its own choice rather than
				// whichever button is default.
				if(e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					if(e.getSource() == yesButton)
					{
						confirm();
					}
					else if(e.getSource() == noButton)
					{
						cancel();
					}
				}
			}
		});

		return button;
	}

	public boolean isSaleUpdated()
	{
		return updateSaleCheck.isSelected();
	}

	public boolean isCostUpdated()
	{
		return updateCostCheck.isSelected();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == yesButton)
		{
			confirm();
			return;
		}

		if(e.getSource() == noButton)
		{
			cancel();
		}
	}

	private synchronized void confirm()
	{
		if(closed)
		{
			return;
		}

		closed = true;
		confirmed = true;

		unregisterKeyDispatcher();

		dispose();
	}

	private synchronized void cancel()
	{
		if(closed)
		{
			return;
		}

		closed = true;
		confirmed = false;

		unregisterKeyDispatcher();

		dispose();
	}

	private void unregisterKeyDispatcher()
	{
		if(keyDispatcher != null)
		{
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
		}
	}

	/**
	 * Every disposal, including a direct call from outside, removes the global dispatcher first.
	 */
	@Override
	public void dispose()
	{
		unregisterKeyDispatcher();
		super.dispose();
	}

	public boolean isConfirmed()
	{
		return confirmed;
	}
}
