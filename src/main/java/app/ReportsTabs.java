/*
 * Builds the reports tab pane from the module 7 permission string, with one flag character per
 * report. The first granted report is built at once, so the opening tab shows real content. Every
 * later granted report gets an empty placeholder tab plus a factory stored in lazyPanels. A change
 * listener swaps a placeholder for its real panel the first time that tab is selected, so each
 * deferred report is constructed only when first viewed. With no report granted, a single
 * access-denied tab is shown.
 */
package app;

import api.AppStrings;
import api.AppUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import modelo.cliente.Employee;
import modelo.cliente.EmployeePermissions;
import modelo.producto.Producto;

public final class ReportsTabs extends JTabbedPane {
    private final ArrayList<Producto>  products;
    private final Employee session;
    private final EmployeePermissions config;
    private final JFrame parentCloser;

    // Map para almacenar los paneles que se cargarán solo cuando se seleccionen
    private final Map<Integer, Supplier<Component>> lazyPanels = new HashMap<>();
    
    /**
     * p is handed to most of the report panels, and the product list and session go to the sales,
     * purchases and cash-cut reports.
     */
    public ReportsTabs(JFrame p, Employee s, EmployeePermissions per, ArrayList<Producto> prods) {
        super();
        parentCloser = p;
        this.session       = s;
        this.config        = per; this.products      = prods;
        // Stays false until the first granted report is added; that report is built eagerly and
        // each later one becomes a lazy tab.
        boolean eligioPrimeroDashboardPanel = false;
        // Counts every tab added, eager or lazy; zero at the end means nothing was granted.
        int index = 0;
        // Checks run over getModulo7 positions in the order 0, 1, 2, 6, 7, 3, 4, 5, which sets the
        // tab order; 6 and 7 count only outside restricted mode. Position 0 is read without a
        // length check.
        if( config.getModulo7().charAt(0)=='1' ){
            this.addTab("VENTAS REALIZADAS (Q)", AppUtils.loadIcon("ventas_realizadas_35x35.png"), new vista.reportes.dashboard.ReportesPanel(products,session,p));
            // The first eager report always lands at tab 0, so its mnemonic is set at index 0
            // directly.
            this.setMnemonicAt(0, KeyEvent.VK_Q);
            index++;
            eligioPrimeroDashboardPanel = true;
        }
        // With "0101", position 0 is off, so the purchases report at position 1 is built eagerly
        // as tab 0 with mnemonic W. The cash movements report at position 3 then becomes a lazy
        // tab at index 1, and the shorter string skips the remaining checks.
        if( config.getModulo7().length()>1 && config.getModulo7().charAt(1)=='1' ) {
            if( !eligioPrimeroDashboardPanel ){
                this.addTab("COMPRAS REALIZADAS (W)", AppUtils.loadIcon("compras_realizadas2_35x35.png"),new vista.reportes.compras.ComprasReportesPanel(p,products,session));
                this.setMnemonicAt(0, KeyEvent.VK_W);
                index++;
                eligioPrimeroDashboardPanel = true;
            }else{
                addLazyTab("COMPRAS REALIZADAS (W)","compras_realizadas2_35x35.png",KeyEvent.VK_W,
                          () -> new vista.reportes.compras.ComprasReportesPanel(p,products,session));
                index++;
            }
        }
        // Position 2, left free by the other reports, opens the invoices report.
        if( config.getModulo7().length()>2 && config.getModulo7().charAt(2)=='1' ){
            if( !eligioPrimeroDashboardPanel ){
                this.addTab("FACTURAS (F)", AppUtils.loadIcon("receipt_35x35.png"), new vista.reportes.facturas.FacturasReportPanel());
                this.setMnemonicAt(index++,KeyEvent.VK_F);
                eligioPrimeroDashboardPanel = true;
            }else{
                addLazyTab("FACTURAS (F)","receipt_35x35.png",KeyEvent.VK_F,
                           () -> new vista.reportes.facturas.FacturasReportPanel());
                index++;
            }
        }
        if( !AppUtils.restrictedMode ){
            if( config.getModulo7().length()>6 && config.getModulo7().charAt(6)=='1' ){
                if( !eligioPrimeroDashboardPanel ){
                    this.addTab("TRASPASOS (T)",AppUtils.loadIcon("a/dimo_35x35.png"), new vista.reportes.traspasos.TraspasosPanel(p));
                    this.setMnemonicAt(0,KeyEvent.VK_T);
                    index++;
                    eligioPrimeroDashboardPanel = true;
                }else{
                    addLazyTab("TRASPASOS (T)","a/dimo_35x35.png",KeyEvent.VK_T,
                              () -> new vista.reportes.traspasos.TraspasosPanel(p));
                    index++;                
                }
            }
            if( config.getModulo7().length()>7 && config.getModulo7().charAt(7)=='1' ){
                if( !eligioPrimeroDashboardPanel ){
                    this.addTab("SUCURSALES (U)", AppUtils.loadIcon("store_35x35.png"), new vista.reportes.sucursales.JPanelReportesSucursal(p));
                    this.setMnemonicAt(index++,KeyEvent.VK_U);                    
                    eligioPrimeroDashboardPanel = true;
                }else{
                    addLazyTab("SUCURSALES (U)","store_35x35.png",KeyEvent.VK_U,
                              () -> new vista.reportes.sucursales.JPanelReportesSucursal(p) );
                    index++;                
                }
            }
        }
        if( config.getModulo7().length()>3 && config.getModulo7().charAt(3)=='1' ){
            if( !eligioPrimeroDashboardPanel ){
                this.addTab( "MOVIMIENTOS EN CAJA (D)", AppUtils.loadIcon("movimiento_caja_35x35.png"), 
                        new vista.reportes.movimientos.MovimientosCajaPanel(p) );
                this.setMnemonicAt(index++,KeyEvent.VK_D);
                eligioPrimeroDashboardPanel = true;
            }else{
                addLazyTab("MOVIMIENTOS EN CAJA (D)","movimiento_caja_35x35.png",KeyEvent.VK_D,
                           () -> new vista.reportes.movimientos.MovimientosCajaPanel(p));
                index++;
            }                    
        }
        if( config.getModulo7().length()>4 && config.getModulo7().charAt(4)=='1' ){
            if( !eligioPrimeroDashboardPanel ){
                this.addTab("CORTES DE CAJA (Y)", AppUtils.loadIcon("cortes_caja_35x35.png"), 
                        new vista.reportes.cortes.CorteCajaPanel(session,p));
                this.setMnemonicAt(index++,KeyEvent.VK_Y);
                eligioPrimeroDashboardPanel = true;
            }else{
                addLazyTab("CORTES DE CAJA (Y)","cortes_caja_35x35.png",KeyEvent.VK_Y,
                           () -> new vista.reportes.cortes.CorteCajaPanel(session,p));
                index++;
            }                    
        }
        // This is the last check in the order, so this branch leaves the flag as it is.
        if( config.getModulo7().length()>5 && config.getModulo7().charAt(5)=='1' ){
            if( !eligioPrimeroDashboardPanel ){
                this.addTab( "HISTORIAL DE SESIÓN (I)", AppUtils.loadIcon("a/historial_25x25.png"), 
                        new vista.reportes.sesiones.SessionsReportPanel());
                this.setMnemonicAt(index++,KeyEvent.VK_I);
            }else{
                addLazyTab("HISTORIAL DE SESIÓN (I)","a/historial_25x25.png",KeyEvent.VK_I,
                           () -> new vista.reportes.sesiones.SessionsReportPanel());
                index++;
            }                    
        }
        if( index == 0 )
            this.addTab(AppStrings.ACCESS_DENIED_LABEL,AppUtils.loadIcon("cancel_red_50x50.png"), new vista.AccessDeniedPanel());
        // Fires on every selection change; an index of -1, meaning nothing is selected, is
        // skipped.
        this.addChangeListener(e -> {
            int selectedIndex = getSelectedIndex();
            if (selectedIndex >= 0) {
                loadLazyPanel(selectedIndex);
            }
        });
    }
    
    /**
     * remove both fetches and deletes the factory, so each placeholder is replaced at most once
     * and later selections of that tab do nothing here. If the factory returns null, the
     * placeholder stays and the factory is already gone.
     */
    private synchronized void loadLazyPanel(int index) {
        Supplier<Component> factory = lazyPanels.remove(index);
        if (factory != null) {
            Component panel = factory.get();
            if (panel != null) {
                // setComponentAt keeps the tab's title, icon and mnemonic and swaps only the
                // content; revalidate and repaint then lay out and draw the new panel.
                setComponentAt(index, panel);
                revalidate();
                repaint();
            }
        }
    }    

    /**
     * Adds a tab holding an empty BorderLayout panel and stores the factory under that tab's
     * index, which loadLazyPanel later uses as the key. This works only while tab indexes stay as
     * they were at construction.
     */
    private void addLazyTab(String title, String iconPath, int mnemonic, Supplier<Component> factory) {
        JPanel placeholder = new JPanel(new BorderLayout());
        this.addTab(title, AppUtils.loadIcon(iconPath), placeholder);
        int index = this.indexOfComponent(placeholder);
        // A mnemonic of zero or less is skipped, which leaves the tab without a keyboard shortcut.
        if (mnemonic > 0) {
            this.setMnemonicAt(index, mnemonic);
        }
        lazyPanels.put(index, factory);
    }    
}
