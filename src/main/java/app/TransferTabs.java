/*
 * Shows three fixed transfer panels as tabs with mnemonics Q, W and D. Each panel is built up
 * front with the same product list, session and frame, plus its own index. currentPanel maps the
 * selected tab to its panel, and refreshCurrent uses it to move focus to that panel's barcode
 * field.
 */
package app;

import api.AppUtils;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JTabbedPane;

import modelo.cliente.Employee;
import modelo.producto.Producto;

public final class TransferTabs extends JTabbedPane {
    private final vista.traspasos.TransferPanel2 transferPanels[];
    private final ArrayList<Producto>  products;
    private final Employee session;
    private final java.awt.Frame parentCloser;
    
    public TransferTabs(ArrayList<Producto> p, Employee s, java.awt.Frame frameToClose) {
        this.products      = p;
        this.session       = s;
        this.parentCloser  = frameToClose;
        transferPanels = new vista.traspasos.TransferPanel2[3];
        transferPanels[0] = new vista.traspasos.TransferPanel2(products,session,0, frameToClose);
        transferPanels[1] = new vista.traspasos.TransferPanel2(products,session,1, frameToClose);
        transferPanels[2] = new vista.traspasos.TransferPanel2(products,session,2, frameToClose);
        this.addTab("TRASPASO (Q)", AppUtils.loadIcon("mod/inventario_30x.png"), transferPanels[0]);
        this.setMnemonicAt(0, KeyEvent.VK_Q);
        this.addTab("TRASPASO (W)", AppUtils.loadIcon("mod/inventario_30x.png"), transferPanels[1]);
        this.setMnemonicAt(1, KeyEvent.VK_W);
        this.addTab("TRASPASO (D)", AppUtils.loadIcon("mod/inventario_30x.png"), transferPanels[2]);
        this.setMnemonicAt(2, KeyEvent.VK_D);        
    }
    
    /**
     * Falls back to the first panel when nothing is selected (index -1), when the index lies
     * outside the array or when its slot is null. Callers therefore get a panel rather than null
     * while the array is non-empty.
     */
    public final vista.traspasos.TransferPanel2 currentPanel(){
        int index = this.getSelectedIndex();
        if( index >= 0 && index < transferPanels.length && transferPanels[index]!=null )
            return transferPanels[index];
        if( transferPanels.length > 0 )
            return transferPanels[0];
        return null;
    }
    
    public final void refreshCurrent(){
        vista.traspasos.TransferPanel2 current = currentPanel();
        // The null check covers the case where currentPanel finds no panel at all.
        if( current!=null )
            current.focusBarcodeField();
    }    
}
