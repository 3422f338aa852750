/*
 * Adds sale amounts into a three-level Swing tree under a single root, adding each amount to the
 * root and to every node on its classification, brand and product path. Because totals change only
 * in addSale, each node's total equals the sum of its children's. child() finds a node by exact
 * name among one parent's children or appends a new one, so the same product under two brands
 * becomes two separate leaves.
 */
package vista.reportes.sales;

import api.AppUtils;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Arbol de productos vendidos: clasificacion > marca > producto, cada nodo con el importe
 * acumulado de sus hijos.
 */
final class SalesTree {

    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode(new Entry("VENDIDO"));

    void addSale(String classification, String brand, String product, float amount) {
        DefaultMutableTreeNode node = root;
        ((Entry) root.getUserObject()).total += amount;
        for (String name : new String[]{classification, brand, product}) {
            // Sales of 10 and 5 for two products of one brand leave that brand and its
            // classification at 15 and each product leaf at its own amount.
            node = child(node, name);
            ((Entry) node.getUserObject()).total += amount;
        }
    }

    DefaultMutableTreeNode getRoot() {
        return root;
    }

    private static DefaultMutableTreeNode child(DefaultMutableTreeNode parent, String name) {
        // Linear scan of the children; the name match is case-sensitive.
        Enumeration<TreeNode> children = parent.children();
        while (children.hasMoreElements()) {
            DefaultMutableTreeNode c = (DefaultMutableTreeNode) children.nextElement();
            if (((Entry) c.getUserObject()).name.equals(name)) {
                return c;
            }
        }
        DefaultMutableTreeNode c = new DefaultMutableTreeNode(new Entry(name));
        parent.add(c);
        return c;
    }

    private static final class Entry {
        private final String name;
        private float total;

        Entry(String name) {
            // A null name becomes empty text so the equals in child() never receives null; a null
            // name and an empty name therefore share one node.
            this.name = name == null ? "" : name;
        }

        @Override
        public String toString() {
            // A JTree shows this text for the node: the name, a colon and the formatted total.
            return name + " : " + AppUtils.formatCurrency(total);
        }
    }
}
