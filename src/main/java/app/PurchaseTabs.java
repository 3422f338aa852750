/*
 * Hosts supplier purchase panels as tabs, up to five. Three panels are always built, with this
 * pane registered as their observer. Only the first gets a tab unless permission and mode allow
 * all three; in that case a trailing "+" tab lets the user open tabs four and five on demand. Each
 * panel reports tab moves back through update, which selects the neighbouring tab and focuses its
 * barcode input. Mouse clicks and refreshCurrent also focus the barcode input of the selected
 * panel.
 */
package app;

import api.AppStrings;
import api.AppUtils;

import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import modelo.cliente.Employee;
import modelo.cliente.EmployeePermissions;
import modelo.producto.Producto;

import vista.TabTitlePanel;
import vista.compras_proveedor.JPanelCompraProveedor;

public final class PurchaseTabs extends JTabbedPane implements Observer {
    private final Employee session;
    private final EmployeePermissions config;
    /**
     * Five slots indexed like the tabs: 0 to 2 are filled at construction, and 3 and 4 are filled
     * later by the "+" tab listener.
     */
    private final JPanelCompraProveedor panels[];    
    private final ArrayList<Producto> products;
    private final ImageIcon icono;
    /**
     * Next tab index for setMnemonicAt, advanced after each tab the constructor adds.
     */
    private int cont;
    
    public PurchaseTabs(Employee e, EmployeePermissions p, ArrayList<Producto> productos) {
        session = e;
        config = p;  this.products = productos;
        cont = 0;
        panels = new JPanelCompraProveedor[5];
        icono = AppUtils.loadIcon("compras_35x35.png");
        panels[0] = createPanel(0);
        panels[0].addObserver(this);            
        panels[1] = createPanel(1);
        panels[1].addObserver(this);
        panels[2] = createPanel(2);
        panels[2].addObserver(this);

        // Module 3 position 0 grants purchases. Without it only an access-denied tab is added,
        // though the three panels built above still exist and report to this pane.
        if( config.getModulo3().charAt(0)=='1' ){
            this.addTab(AppStrings.SUPPLIER_LABEL+" (Q)", AppUtils.loadIcon("compras_35x35.png"), panels[0]);
            this.setMnemonicAt(cont++, KeyEvent.VK_Q);
            // The second and third tabs, and the "+" tab with its listener, are added only outside
            // restricted mode or when the mode level is 2.
            if( AppUtils.restrictedMode==false || (AppUtils.restrictedMode && AppUtils.modeLevel==2) ){
                this.addTab(AppStrings.SUPPLIER_LABEL+" (W)", AppUtils.loadIcon("compras_35x35.png"), panels[1]);
                this.setMnemonicAt(cont++, KeyEvent.VK_W);
                this.addTab(AppStrings.SUPPLIER_LABEL+" (D)", AppUtils.loadIcon("compras_35x35.png"), panels[2]);
                this.setMnemonicAt(cont++, KeyEvent.VK_D);

        final PurchaseTabs listenerTabs = this;
        final PurchaseTabs tabbedPane = this;
        final JTabbedPane tabHost = this;
        // selecting the "+" tab opens a new supplier tab in its place
        tabbedPane.addTab("+", new vista.AccessDeniedPanel());        
        tabbedPane.getModel().addChangeListener(new ChangeListener() {
            // The listener itself calls insertTab and setSelectedComponent, which fire more change
            // events; this flag makes those nested calls return at once.
            private boolean updating = false;
            @Override
            public void stateChanged(ChangeEvent e) {
                if (updating) return;
                updating = true;
                try {
                    int selectedIndex = tabbedPane.getSelectedIndex();
                    String selectedTitle = tabbedPane.getTitleAt(selectedIndex);
                    int indexPestaniaNueva  = tabbedPane.getTabCount() - 1;
                    // With three supplier tabs plus "+", the count is 4, so the new tab goes in at
                    // index 3, titled with number 4, and "+" shifts to index 4. A second selection
                    // adds index 4 and raises the count to 6. After that, selecting "+" at index 5
                    // adds nothing.
                    if ( "+".equals(selectedTitle) && tabbedPane.getTabCount()<6   ) {
                        // Only slots 3 and above are created here, since slots 0 to 2 already
                        // exist.
                        if( indexPestaniaNueva >= 3 )
                        if( panels[indexPestaniaNueva] == null ){
                            panels[indexPestaniaNueva] = createPanel(indexPestaniaNueva);
                            panels[indexPestaniaNueva].addObserver(listenerTabs);
                        }
                        tabbedPane.insertTab(AppStrings.SUPPLIER_LABEL+" " + (indexPestaniaNueva + 1), icono, panels[indexPestaniaNueva], null, indexPestaniaNueva);
                        tabbedPane.setTabComponentAt(indexPestaniaNueva, new TabTitlePanel(tabHost, icono, 3));
                        // Once a fifth tab exists, the header of the previous dynamic tab is
                        // swapped for a plain label, so only the newest tab carries the
                        // TabTitlePanel header.
                        if( indexPestaniaNueva > 3 )                            
                            tabbedPane.setTabComponentAt(indexPestaniaNueva-1, new JLabel(AppStrings.SUPPLIER_LABEL+" " + (indexPestaniaNueva),icono,SwingConstants.RIGHT));
                        tabbedPane.setSelectedComponent(panels[indexPestaniaNueva]);
                    }
                } finally {updating=false;}
            }
        });
            }
        }else{
            this.addTab(AppStrings.ACCESS_DENIED_LABEL,AppUtils.loadIcon("cancel_red_50x50.png"),new vista.AccessDeniedPanel());
        }          
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index;
                if( (index = getSelectedIndex())<5 )
                    if( panels[index]!=null )
                        panels[index].focusBarcode();                    
            }
            @Override
            public void mousePressed(MouseEvent e) {
                int index;
                // Index 5 is the "+" tab once five suppliers are open; pressing it moves the
                // selection back to tab 4 and shows the limit message.
                if( (index = getSelectedIndex()) == 5 ){
                    setSelectedIndex(4);
                    AppUtils.showMessage(AppStrings.SUPPLIERS_LABEL, "SOLO PUEDE ATENDER HASTA 5 PROVEEDORES COMO MÁXIMO", 3);
                }
            }
        });        
    }
    private JPanelCompraProveedor createPanel(int index) {
        return new JPanelCompraProveedor(products,session, index);
    }
    
    /**
     * Only indexes below 5 are handled, which leaves out the "+" tab once five suppliers are open.
     */
    final void refreshCurrent(){
        if( this.getSelectedIndex()<5 )
            panels[this.getSelectedIndex()].focusBarcode();        
    }
    
    /**
     * Expects arg to be an Object array holding the sender's tab index and a direction string.
     * "IZQUIERDA" selects the previous tab and "DERECHA" the next, both ignoring case, and each
     * then focuses that panel's barcode input.
     */
    @Override
    public void update(Observable o, Object arg) {
        Object[] tab     = (Object[])arg;
        int indexCurrent = (int) tab[0];
        String option    = (String)tab[1];
        if( indexCurrent > 0 && option.equalsIgnoreCase("IZQUIERDA")){
            this.setSelectedIndex(indexCurrent-1);
            panels[indexCurrent-1].focusBarcode();
        }
        // The next tab must exist and lie below index 5. If it is the "+" tab, selecting it runs
        // the change listener, which builds that panel before focusBarcode is called.
        if( indexCurrent < panels.length-1 && indexCurrent+1 < this.getTabCount() && option.equalsIgnoreCase("DERECHA")){
            this.setSelectedIndex(indexCurrent+1);
            panels[indexCurrent+1].focusBarcode();
        }
    }    
}
