/*
 * Hosts customer sales panels as tabs, up to ten, with scrolling tab headers. When module 1
 * position 0 grants sales, three panels are built, with this pane as their observer. Only the
 * first gets a tab unless the mode allows three; in that case a trailing "+" tab lets the user
 * open tabs four to ten on demand. Panels report tab moves through update, which selects the
 * neighbouring tab and focuses its barcode field. Mouse clicks and refreshCurrent also focus the
 * barcode field of the selected panel.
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
import vista.venta_productos.JPanelVentaProductos;

public final class SalesTabs extends JTabbedPane implements Observer {
    private final Employee session;
    private final EmployeePermissions config;
    /**
     * Ten slots that match tab indexes: 0 to 2 are filled up front when sales are granted, and 3
     * to 9 are filled by the "+" listener.
     */
    private final JPanelVentaProductos panels[];
    private final ArrayList<Producto> products;
    private final ImageIcon icono;
    private int cont;
    
    public SalesTabs(Employee e, EmployeePermissions cm, ArrayList<Producto> p) {
        // SCROLL_TAB_LAYOUT keeps all headers on one row with scroll arrows rather than wrapping
        // them into several rows.
        super(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        session = e;
        config = cm; 
        panels = new JPanelVentaProductos[10]; 
        products = p;
        cont = 0;
        icono = AppUtils.loadIcon("caja_35x35.png");
        // Without this flag no panels are built and only an access-denied tab appears, so every
        // slot stays null.
        if( config.getModulo1().charAt(0)=='1' ){
            panels[0] = createPanel(0);
            panels[0].addObserver(this);
            panels[1] = createPanel(1);
            panels[1].addObserver(this);
            panels[2] = createPanel(2);
            panels[2].addObserver(this);
            this.addTab(AppStrings.CUSTOMER_LABEL+" (Q)", icono, panels[0]);
            this.setMnemonicAt(cont++, KeyEvent.VK_Q);
            // The second and third tabs, and the "+" tab with its listener, exist only outside
            // restricted mode or at mode level 2.
            if( AppUtils.restrictedMode==false || (AppUtils.restrictedMode && AppUtils.modeLevel==2) ){
                this.addTab(AppStrings.CUSTOMER_LABEL+" (W)", icono, panels[1]);
                this.setMnemonicAt(cont++, KeyEvent.VK_W);
                this.addTab(AppStrings.CUSTOMER_LABEL+" (D)", icono, panels[2]);
                this.setMnemonicAt(cont++, KeyEvent.VK_D);

        final SalesTabs listenerTabs = this;
        final SalesTabs tabbedPane = this;
        final JTabbedPane tabHost = this;
        // selecting the "+" tab opens a new customer tab in its place
        tabbedPane.addTab("+", new vista.AccessDeniedPanel());        
        tabbedPane.getModel().addChangeListener(new ChangeListener() {
            private boolean updating = false;
            @Override
            public void stateChanged(ChangeEvent e) {
                // insertTab and setSelectedComponent inside this listener fire more change events;
                // the flag makes those nested calls return at once.
                if (updating) return;
                updating = true;
                try {
                    int selectedIndex = tabbedPane.getSelectedIndex();
                    String selectedTitle = tabbedPane.getTitleAt(selectedIndex);
                    int indexPestaniaNueva  = tabbedPane.getTabCount() - 1;
                    // Three customer tabs plus "+" give a count of 4, so the new tab is inserted
                    // at index 3, titled with number 4, and "+" moves to index 4. Each later
                    // selection repeats this until the count reaches 11, with "+" at index 10,
                    // after which it adds nothing.
                    if ( tabbedPane.getTabCount()<11 && selectedTitle.equals("+")  ) {
                        if( panels[indexPestaniaNueva] == null ){
                            panels[indexPestaniaNueva] = createPanel(indexPestaniaNueva);
                            panels[indexPestaniaNueva].addObserver(listenerTabs);
                        }
                        tabbedPane.insertTab(AppStrings.CUSTOMER_LABEL+" " + (indexPestaniaNueva + 1), icono, panels[indexPestaniaNueva], null, indexPestaniaNueva);
                        tabbedPane.setTabComponentAt(indexPestaniaNueva, new TabTitlePanel(tabHost, icono, 3));
                        // From the fifth tab on, the header of the previous dynamic tab is
                        // replaced by a plain label, so only the newest tab keeps the
                        // TabTitlePanel header.
                        if( indexPestaniaNueva > 3 )
                            tabbedPane.setTabComponentAt(indexPestaniaNueva-1, new JLabel(AppStrings.CUSTOMER_LABEL+" " + (indexPestaniaNueva),icono,SwingConstants.RIGHT));
                        tabbedPane.setSelectedComponent(panels[indexPestaniaNueva]);
                    }
                } finally {updating=false;}
            }
        });
            }
        }else{
            this.addTab(AppStrings.ACCESS_DENIED_LABEL,icono,new vista.AccessDeniedPanel());
        }        
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index;
                if( (index = getSelectedIndex())<10 )
                    if( panels[index]!=null )
                        panels[index].focusBarcodeField();                    
            }
            @Override
            public void mousePressed(MouseEvent e) {
                int index;
                // Index 10 is the "+" tab once ten customers are open; pressing it moves the
                // selection back to tab 9 and shows the limit message.
                if( (index = getSelectedIndex()) == 10 ){
                    setSelectedIndex(9);
                    AppUtils.showMessage(AppStrings.CUSTOMERS_LABEL, "SOLO PUEDE ATENDER HASTA 10 CLIENTES COMO MÁXIMO", 3);
                }
            }
        });
    }
    
    private JPanelVentaProductos createPanel(int index) {
        return new JPanelVentaProductos(products,session, index);
    }

    /**
     * Skips a selected tab whose slot is null, such as the access-denied tab or a "+" tab that has
     * not yet been turned into a panel.
     */
    final void refreshCurrent(){
        if(  panels[this.getSelectedIndex()]!=null )
            panels[this.getSelectedIndex()].focusBarcodeField();        
    }
    
    /**
     * Expects arg to be an Object array holding the sender's tab index and a direction string.
     * "IZQUIERDA" selects the previous tab and "DERECHA" the next, ignoring case, and each then
     * focuses that panel's barcode field.
     */
    @Override
    public void update(Observable o, Object arg) {
        Object[] tab     = (Object[])arg;
        int indexCurrent = (int) tab[0];
        String option    = (String)tab[1];
        if( indexCurrent > 0 && option.equalsIgnoreCase("IZQUIERDA")){
            this.setSelectedIndex(indexCurrent-1);
            panels[indexCurrent-1].focusBarcodeField();
        }
        // The next tab must exist and lie at index 9 or below. If it is the "+" tab, the change
        // listener builds its panel before focusBarcodeField runs.
        if( indexCurrent < panels.length-1 && indexCurrent < this.getTabCount()-1 && option.equalsIgnoreCase("DERECHA")){
            this.setSelectedIndex(indexCurrent+1);
            panels[indexCurrent+1].focusBarcodeField();
        }
    }
}
