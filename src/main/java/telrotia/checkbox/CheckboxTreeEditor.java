/*
 * Lets a JTree toggle checkbox nodes. A mouse event on a node flips its CheckableItem, pushes the
 * new state down to every descendant, then recomputes each ancestor's checked or partial state up
 * to the root before repainting. Editing itself never starts, and the editor component is just the
 * renderer's panel drawn as selected and focused.
 */
package telrotia.checkbox;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

public final class CheckboxTreeEditor extends AbstractCellEditor implements TreeCellEditor {

	private CheckboxTreeRenderer renderer = new CheckboxTreeRenderer();
	private JTree tree;

	public CheckboxTreeEditor(JTree tree) {

		this.tree = tree;
	}

	@Override
	public final Object getCellEditorValue() {

		return null;
	}

	/**
	 * Returns false for every event, so the toggle happens here and the tree never enters editing
	 * mode. Non-mouse events and clicks outside any row change nothing.
	 */
	@Override
	public final boolean isCellEditable(EventObject event) {

		if (event instanceof MouseEvent) {
			MouseEvent m = (MouseEvent) event;
			TreePath p = tree.getPathForLocation(m.getX(), m.getY());
			if (p != null) {
				Object o = p.getLastPathComponent();
				if (o != null && o instanceof DefaultMutableTreeNode) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) o;
					Object userObject = node.getUserObject();
					if (userObject instanceof CheckableItem) {
						CheckableItem item = (CheckableItem) userObject;
						boolean newCheckedStatus = !item.isChecked();
						item.setChecked(newCheckedStatus);
						setSubtreeChecked(node, newCheckedStatus);
						updateAncestors(node);
						tree.repaint();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Recurses through all descendants, including those under nodes without a CheckableItem; such
	 * nodes are skipped but still traversed.
	 */
	private void setSubtreeChecked(DefaultMutableTreeNode node, boolean checked) {

		for (int i = 0; i < node.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
			Object userObject = child.getUserObject();
			if (userObject instanceof CheckableItem) {
				CheckableItem item = (CheckableItem) userObject;
				item.setChecked(checked);
			}
			setSubtreeChecked(child, checked);
		}
	}

	/**
	 * Walking upward, a CheckableItem parent becomes checked when every CheckableItem child is
	 * checked and none is partial. It becomes partial when at least one child is checked or
	 * partial, and unchecked otherwise; e.g. one checked and one unchecked child give partial. A
	 * parent with no CheckableItem children counts as all checked.
	 */
	private void updateAncestors(DefaultMutableTreeNode node) {

		DefaultMutableTreeNode child = node;
		DefaultMutableTreeNode parent;
		while ((parent = (DefaultMutableTreeNode) child.getParent()) != null) {
			Object userObject = parent.getUserObject();
			if (userObject instanceof CheckableItem) {
				CheckableItem parentItem = (CheckableItem) userObject;
				boolean allChecked = true;
				boolean anyChecked = false;
				for (int i = 0; i < parent.getChildCount(); i++) {
					DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) parent.getChildAt(i);
					Object childObj = childNode.getUserObject();
					if (childObj instanceof CheckableItem) {
						CheckableItem item = (CheckableItem) childObj;
						if (item.isChecked())
							anyChecked = true;
						else
							allChecked = false;
						if (item.isPartial()) {
							anyChecked = true;
							allChecked = false;
						}
					}
				}
				if (allChecked) {
					parentItem.setChecked(true);
				} else if (anyChecked) {
					parentItem.setPartial(true);
				} else {
					parentItem.setPartial(false);
					parentItem.setChecked(false);
				}
			}
			child = parent;
		}
	}

	@Override
	public final Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row) {

		return renderer.getTreeCellRendererComponent(tree, value, true, expanded, leaf, row, true);
	}
}
