/*
 * Hosts the receipt configuration panels as tabs, building the first one eagerly and every other
 * one only when its tab is first selected. addLazyTab inserts an empty placeholder and records a
 * supplier under that tab's index. The change listener calls showTab, which removes the supplier
 * and swaps in its component once. Most suppliers are the synchronized getters, which cache their
 * panel in a field, and update forwards Observer notifications only to panels already created. The
 * online sales and transfer tabs are added only when their flags are on, so later tabs shift
 * position, and each index is taken when its tab is added.
 */
package vista.mi_negocio.ticket;

import api.AppUtils;
import modelo.cliente.Employee;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.function.Supplier;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public final class TicketTabbedPane extends JTabbedPane implements Observer {

    private TicketConfigPanel5 salesTicket;
    private TicketConfigPanel2 purchaseTicket;
    private TicketConfigPanel advanceTicket;
    private TicketConfigPanel3 cutTicket;
    private TicketConfigPanel6 onlineSalesTicket;
    private vista.mi_negocio.ticket2.TicketSettingsPanel categoryTicket;
    private TicketConfigPanel4 quotationTicket;
    private TicketSettingsPanel2 transferTicket;
    
    private final Employee employee;

    /**
     * Maps a tab index to its pending supplier; an entry is gone once its tab has been built, and
     * indices stay valid only while no tab is inserted or removed after construction.
     */
    private final Map<Integer, Supplier<Component>> lazyTabs = new HashMap<>();

    public TicketTabbedPane(Employee employee) {
	super(SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
	this.employee = employee;
	
	// Added before the change listener exists, so becoming the selected first tab triggers no
	// showTab; it has no supplier anyway.
	salesTicket = new TicketConfigPanel5();
	super.addTab("TICKET/VENTA", AppUtils.loadIcon("receipt_25x25.png"), salesTicket);

	addLazyTab("TICKET/COMPRA", "receipt_25x25.png", this::getPurchaseTicket);
	addLazyTab("TICKET/ANTICIPO", "receipt_25x25.png", this::getAdvanceTicket);
	addLazyTab("TICKET/CORTE DE CAJA", "receipt_25x25.png", this::getCutTicket);
	boolean onlineSalesEnabled = AppUtils.onlineSalesEnabled;
	if (onlineSalesEnabled) {
	    addLazyTab("TICKET/VENTAS EN LÍNEA", "receipt_25x25.png", this::getOnlineSalesTicket);
	}
	addLazyTab("TICKET/CATEGORÍA", "receipt_25x25.png", this::getCategoryTicket);
	addLazyTab("TICKET/COTIZACIÓN", "receipt_25x25.png", this::getQuotationTicket);

	if (Boolean.parseBoolean(AppUtils.loadConfig().getProperty("HABILITAR_SUCURSALES", "false"))) {
	    addLazyTab("TICKET/TRASPASO", "receipt_25x25.png", this::getTransferTicket);
	}

	// This panel is not kept in a field, so update never reaches it.
	addLazyTab("BANDERA", "receipt_25x25.png", () -> new TicketSettingsPanel("EJEMPLO 1"));

	 super.addChangeListener(event -> {
             int index = getSelectedIndex();

             // getSelectedIndex is -1 when no tab is selected.
             if(index >= 0) {
        	 showTab(index);
            }
        });
    }

    private synchronized void showTab(int index) {
        // remove makes loading one-shot: if the supplier returns null, the placeholder stays for
        // good since the entry is already gone.
        final Supplier<Component> supplier = lazyTabs.remove(index);
        if (supplier != null) {
            Component tab = supplier.get();
            if (tab != null) {
                setComponentAt(index, tab);
                revalidate();
                repaint();
            }
        }
    }

    private void addLazyTab(String title, String icon, Supplier<Component> supplier) {
	final JPanel placeholder;
	int index;
	// empty panel shown until the tab is first selected
	placeholder = new JPanel(new BorderLayout());

	super.addTab(title, AppUtils.loadIcon(icon), placeholder);
	// The index is read after addTab, so it accounts for any optional tabs skipped earlier.
	index = indexOfComponent(placeholder);
	lazyTabs.put(index, supplier);
    }

    /**
     * Creates the panel on first call and reuses it afterwards; calling a getter before its tab is
     * shown makes that panel receive updates, and showTab later places the same instance.
     */
    public final synchronized TicketConfigPanel2 getPurchaseTicket() {
	if (purchaseTicket == null) {
	    purchaseTicket = new TicketConfigPanel2();
	}
	return purchaseTicket;
    }

    public final synchronized TicketConfigPanel getAdvanceTicket() {
	if (advanceTicket == null) {
	    advanceTicket = new TicketConfigPanel(employee);
	}
	return advanceTicket;
    }

    public final synchronized TicketConfigPanel3 getCutTicket() {
	if (cutTicket == null) {
	    cutTicket = new TicketConfigPanel3(employee);
	}
	return cutTicket;
    }

    public final synchronized TicketConfigPanel6 getOnlineSalesTicket() {
	if (onlineSalesTicket == null) {
	    onlineSalesTicket = new TicketConfigPanel6();
	}
	return onlineSalesTicket;
    }

    public final synchronized vista.mi_negocio.ticket2.TicketSettingsPanel getCategoryTicket() {
	if (categoryTicket == null) {
	    categoryTicket = new vista.mi_negocio.ticket2.TicketSettingsPanel(employee);
	}
	return categoryTicket;
    }

    public final synchronized TicketConfigPanel4 getQuotationTicket() {
	if (quotationTicket == null) {
	    quotationTicket = new TicketConfigPanel4();
	}
	return quotationTicket;
    }

    public final synchronized TicketSettingsPanel2 getTransferTicket() {
	if (transferTicket == null) {
	    transferTicket = new TicketSettingsPanel2();
	}
	return transferTicket;
    }

    @Override
    public final void update(Observable observable, Object obj) {
	// Panels still null have not been built and are skipped.
	if (salesTicket != null) {
	    salesTicket.update(observable, obj);
	}
	if (purchaseTicket != null) {
	    purchaseTicket.update(observable, obj);
	}
	if (advanceTicket != null) {
	    advanceTicket.update(observable, obj);
	}
	if (cutTicket != null) {
	    cutTicket.update(observable, obj);
	}
	if (onlineSalesTicket != null) {
	    onlineSalesTicket.update(observable, obj);
	}
	if (categoryTicket != null) {
	    categoryTicket.update(observable, obj);
	}
	if (quotationTicket != null) {
	    quotationTicket.update(observable, obj);
	}
	if (transferTicket != null) {
	    transferTicket.update(observable, obj);
	}
    }

}
