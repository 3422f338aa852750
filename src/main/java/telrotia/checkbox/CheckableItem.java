/*
 * Tree node payload holding a label, an optional icon and a checked or partial state. The setters
 * keep the two flags from both being true.
 */
package telrotia.checkbox;

import javax.swing.Icon;

public final class CheckableItem {

	private String label;
	private Icon icon;
	private boolean checked;
	private boolean partial;

	public CheckableItem(String label, Icon ic, boolean checked) {

		this.label = label;
		this.icon = ic;
		this.checked = checked;
		this.partial = false;
	}

	public CheckableItem(String label, boolean isSelected) {
		this(label, null, isSelected);
	}

	public final String getLabel() {

		return label;
	}

	public final Icon getIcon() {

		return icon;
	}

	public final boolean isChecked() {

		return checked;
	}

	/**
	 * Checking clears partial; unchecking leaves partial as it was.
	 */
	public final void setChecked(boolean checked) {

		this.checked = checked;
		if (checked)
			partial = false;
	}

	public final boolean isPartial() {

		return partial;
	}

	/**
	 * Setting partial clears checked; clearing it leaves checked unchanged.
	 */
	public final void setPartial(boolean partial) {

		this.partial = partial;
		if (partial)
			checked = false;
	}

	@Override
	public final String toString() {

		return label;
	}
}
