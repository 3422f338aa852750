/*
 * Modal dialog that collects the branches, comment and ticket choice for a transfer in one of two
 * modes. In ENVIAR mode the local branch is the source, and the user picks a destination and may
 * ask for a ticket. In any other mode the user picks the origin, and the local branch is the
 * destination. showDialog blocks until OK or Cancel hides the dialog and returns which was chosen;
 * after that, the getters read the chosen values.
 */
package vista.traspasos;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconLabel;
import telrotia.OptionDialog;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import modelo.sucursal.Sucursal;

public final class TransferDialog extends JDialog {
	private final JComboBox<Sucursal> originCombo = new JComboBox<>();
	private final JComboBox<Sucursal> destinationCombo = new JComboBox<>();
	private final JComboBox<String> statusCombo = new JComboBox<>();
	private final JCheckBox ticketCheck = new JCheckBox(AppStrings.PRINT_LABEL + " TICKET");
	private final RestrictedTextField commentField = new RestrictedTextField("", 18, 100, "");
	private final String mode;
	/**
	 * Starts as CANCEL_OPTION, so closing the window without pressing either button reports a
	 * cancel.
	 */
	private int result = JOptionPane.CANCEL_OPTION;
	private Sucursal localBranch;

	public TransferDialog(Frame owner, String mode) {
		super(owner, mode + " TRASPASO", true);
		this.mode = mode;
		this.statusCombo.addItem("ENVIADO");
		localBranch = new Sucursal().findLocal();
		ArrayList<Sucursal> branches = new Sucursal().findActive();
		// Branches are listed only when a local branch exists, and the local branch itself is left
		// out, so with no local branch both combos stay empty.
		branches.forEach(s -> {
			if (localBranch == null || s.getId() == localBranch.getId()) {
				return;
			}
			if ("ENVIAR".equalsIgnoreCase(mode)) {
				destinationCombo.addItem(s);
			} else {
				originCombo.addItem(s);
			}
		});
		// ENVIAR needs a third grid row, for the blank label and ticket box, besides the
		// destination and comment rows.
		JPanel form = new JPanel(new GridLayout("ENVIAR".equalsIgnoreCase(mode) ? 3 : 2, 2));
		if ("ENVIAR".equalsIgnoreCase(mode)) {
			form.add(new IconLabel("DESTINO : ", 18));
			form.add(destinationCombo);
			form.add(new IconLabel("", 18));
			form.add(ticketCheck);
		} else {
			form.add(new IconLabel("ORIGEN : ", 18));
			form.add(originCombo);
		}
		form.add(new IconLabel("COMENTARIO : ", 18));
		form.add(commentField);

		JButton ok = new JButton(mode, OptionDialog.okIcon());
		JButton cancel = new JButton(AppStrings.CANCEL_LABEL, OptionDialog.cancelIcon());
		ok.addActionListener(e -> {
			boolean valid = true;
			// A local branch with id 0 counts as unconfigured, and an empty combo means there is
			// no other active branch; either case shows a message and keeps the dialog open.
			if (localBranch == null || localBranch.getId() == 0) {
				AppUtils.showMessage("TRASPASO", "CONFIGURE SUCURSAL LOCAL", 4);
				valid = false;
			} else if ("ENVIAR".equalsIgnoreCase(this.mode) && destinationCombo.getItemCount() == 0) {
				AppUtils.showMessage("TRASPASO", "CONFIGURE OTRA SUCURSAL DESTINO", 4);
				valid = false;
			} else if (!"ENVIAR".equalsIgnoreCase(this.mode) && originCombo.getItemCount() == 0) {
				AppUtils.showMessage("TRASPASO", "CONFIGURE OTRA SUCURSAL ORIGEN", 4);
				valid = false;
			}
			if (valid) {
				result = JOptionPane.OK_OPTION;
				setVisible(false);
			}
		});
		cancel.addActionListener(e -> {
			result = JOptionPane.CANCEL_OPTION;
			setVisible(false);
		});
		JPanel buttons = new JPanel(new FlowLayout());
		buttons.add(ok);
		buttons.add(cancel);
		add(form, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	public void selectDestinationById(int branchId) {
		for (int i = 0; i < destinationCombo.getItemCount(); i++) {
			Sucursal branch = destinationCombo.getItemAt(i);
			if (branch != null && branch.getId() == branchId) {
				destinationCombo.setSelectedIndex(i);
				break;
			}
		}
	}

	public int showDialog() {
		setVisible(true);
		return result;
	}

	public Sucursal getSourceBranch() {
		if ("ENVIAR".equalsIgnoreCase(mode)) {
			return localBranch;
		}
		return (Sucursal) originCombo.getSelectedItem();
	}

	public Sucursal getDestinationBranch() {
		if ("ENVIAR".equalsIgnoreCase(mode)) {
			return (Sucursal) destinationCombo.getSelectedItem();
		}
		return localBranch;
	}

	public String getComment() {
		return commentField.getText();
	}

	public String getStatus() {
		if ("ENVIAR".equalsIgnoreCase(mode)) {
			// statusCombo is filled only with ENVIADO and never placed on the form, so sending
			// always reports that state, while receiving reports EN ESPERA.
			return statusCombo.getSelectedItem().toString();
		}
		return "EN ESPERA";
	}

	public boolean isTicketRequested() {
		return "ENVIAR".equalsIgnoreCase(mode) && ticketCheck.isSelected();
	}
}
