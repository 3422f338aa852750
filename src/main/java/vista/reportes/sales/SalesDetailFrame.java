/*
 * Shows sold items as a tree in one shared window. show builds the window on first use and later
 * only repopulates it, and closing only hides it, so every call reuses the same frame. Each input
 * row is fed to a SalesTree, whose root is attached under a fixed top node before the tree model
 * is reloaded.
 */
package vista.reportes.sales;

import api.AppStrings;
import api.AppUtils;

import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

@SuppressWarnings("serial")
public final class SalesDetailFrame extends JFrame {

    /**
     * Created by the first call to show and reused by every later call.
     */
    private static SalesDetailFrame instance = null;
    private DefaultMutableTreeNode root;
    private JTree tree;
    private JScrollPane scrollPane;

    private SalesDetailFrame(List<String[]> sales) {
        super(AppStrings.PRODUCTS_LABEL + " VENDIDOS");
        setIconImage(AppUtils.loadIcon("nodo_25x25.png").getImage());
        this.root = new DefaultMutableTreeNode("DETALLE DE VENTA");
        this.tree = new JTree(root);
        this.scrollPane = new JScrollPane(tree);
        this.add(scrollPane);
        this.setSize(615, 620);
        this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        populate(sales);
    }

    public static SalesDetailFrame show(List<String[]> sales) {
        if (instance == null) {
            instance = new SalesDetailFrame(sales);
        } else {
            instance.populate(sales);
        }
        instance.toFront();
        instance.setVisible(true);
        instance.setExtendedState(JFrame.NORMAL);
        return instance;
    }

    private void populate(List<String[]> sales) {
        // Old children are removed first so each call replaces the tree rather than appending to
        // it. Indices 3, 2, 4 and 6 of each row are used, with index 6 parsed as a float, so every
        // row needs at least seven entries and a numeric seventh.
        root.removeAllChildren();
        SalesTree salesTree = new SalesTree();
        for (int i = 0; i < sales.size(); i++) {
            salesTree.addSale(sales.get(i)[3], sales.get(i)[2], sales.get(i)[4],
                    Float.parseFloat(sales.get(i)[6]));
        }
        root.add(salesTree.getRoot());
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        model.reload();
        toFront();
        setVisible(true);
        setExtendedState(JFrame.NORMAL);
    }
}
