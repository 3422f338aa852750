package vista.mikrotik;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;

import javax.swing.JPanel;

import mikrotik.api.HotspotPanel;
import mikrotik.api.internet.InternetFacade;

/**
 * Panel de Mikrotik que carga el panel de hotspot la primera vez que se
 * muestra y lo refresca en las siguientes.
 */
public final class PanelMikrotik extends JPanel {

	private HotspotPanel routerPanel;
	private boolean loaded = false;

	public PanelMikrotik() {
		super(new BorderLayout());

		this.addHierarchyListener(e -> {
			// Runs each time the panel becomes visible. The first time it builds the hotspot
			// panel; later times it only refreshes it.
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && this.isShowing()) {
				this.initPanel();
			}
		});
	}

	/**
	 * The synchronized method and the loaded flag keep the hotspot panel from being created twice.
	 */
	private synchronized void initPanel() {
		if (!this.loaded) {
			this.routerPanel = new HotspotPanel();
			this.add(routerPanel, BorderLayout.CENTER);
			this.revalidate();
			this.repaint();
			this.loaded = true;
		} else {
			InternetFacade.isAvailable();
			this.routerPanel.refresh();
		}
	}
}
