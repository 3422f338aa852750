package telrotia.checkbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renderizador personalizado para un JTree con checkboxes.
 */
public final class CheckboxTreeRenderer extends JPanel implements TreeCellRenderer {

	/**
	 * One checkbox and one label are reused for every row, so each call overwrites the state left
	 * by the previous row.
	 */
	private JCheckBox checkBox = new JCheckBox();
	private DefaultTreeCellRenderer label = new DefaultTreeCellRenderer();

	public CheckboxTreeRenderer() {
		super(new BorderLayout());
		add(checkBox, BorderLayout.WEST);
		add(label, BorderLayout.CENTER);
		setOpaque(false);
	}

	/**
	 * Personaliza el renderizado del nodo del árbol.
	 * <p>
	 * Si el valor del nodo es un objeto CheckableItem, se muestra un JCheckBox 
	 * seleccionado o deseleccionado según el estado; un estado parcial se muestra deseleccionado.
	 * En caso contrario, se muestra solo el texto del nodo.
	 * </p>
	 * <p>
	 * No maneja eventos internamente; la interacción con el checkbox se gestiona desde el Editor
	 * (ver CheckboxTreeEditor.isCellEditable).
	 * </p>
	 * @param tree     el JTree que se está renderizando
	 * @param value    el valor del nodo (se espera DefaultMutableTreeNode)
	 * @param selected true si el nodo está seleccionado
	 * @param expanded true si el nodo está expandido
	 * @param leaf     true si el nodo es hoja
	 * @param row      índice de fila del nodo
	 * @param hasFocus true si el nodo tiene el foco
	 * @return          este panel configurado para representar el nodo
	 */
	@Override
	public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		// Runs first to set the default text, icon and selection colours, which the lines below
		// then override.
		label.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		if (value instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object userObject = node.getUserObject();
			if (userObject instanceof CheckableItem) {
				CheckableItem item = (CheckableItem) userObject;
				// JCheckBox has no third state, so a partial item is shown unchecked.
				if (item.isPartial()) {
					// Parcialmente seleccionado: por ejemplo, cuando algunos hijos están seleccionados.
					checkBox.setSelected(false);
				} else {
					checkBox.setSelected(item.isChecked());
				}
				label.setText(item.getLabel());
				// Without an item icon, the label keeps the leaf or folder icon the default
				// renderer just assigned.
				if (item.getIcon() != null) {
					label.setIcon(item.getIcon());
				}
				label.setFont(new Font("Arial", Font.BOLD, 18));
			} else {
				checkBox.setSelected(false);
				label.setText(value.toString());
			}
		}
		// Falls back to Panel.background when the look and feel defines no
		// Tree.selectionBackground.
		Color bgColor = selected ? UIManager.getColor("Tree.selectionBackground") : tree.getBackground();
		if (bgColor == null)
			bgColor = UIManager.getColor("Panel.background");
		checkBox.setBackground(bgColor);
		label.setBackgroundNonSelectionColor(tree.getBackground());
		label.setBackgroundSelectionColor(UIManager.getColor("Tree.selectionBackground"));
		setBackground(bgColor);
		// Needed for the background to be painted. It overrides the constructor's setOpaque(false)
		// from the first render on.
		setOpaque(true);
		return this;
	}
}
