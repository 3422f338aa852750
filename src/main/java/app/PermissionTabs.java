/*
 * Builds a tab pane from a permission string whose characters act as flags. A '1' at position 0,
 * 1, 2 or 3 adds the customers, suppliers, users or doctors tab, in that order, each with its own
 * mnemonic. Position 3 also needs the GIRO setting to equal "FARMACIA", ignoring case.
 */
package app;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;

import java.awt.event.KeyEvent;

import javax.swing.JTabbedPane;

public final class PermissionTabs extends JTabbedPane {
    
    private final String permission;
    
    public PermissionTabs(String p) {
        permission = p;
        // Counts the tabs added so far, so each mnemonic lands on its own tab; with "101",
        // customers gets Q at index 0 and users gets D at index 1.
        int index = 0;
        // Position 0 is read without a length check, unlike the later positions, so the string
        // must hold at least one character.
        if ( permission.charAt(0)=='1'){
            super.addTab(AppStrings.CUSTOMERS_LABEL+" (Q)", AppUtils.loadIcon("customers2.png"), new vista.cliente.ClientesPanel());
            super.setMnemonicAt(index++,KeyEvent.VK_Q);
        }
        if ( permission.length()>1 && permission.charAt(1)=='1'){
            super.addTab(AppStrings.SUPPLIERS_LABEL+" (W)", AppUtils.loadIcon("supplier_35x35.png"), new vista.provider.ProviderPanel());
            super.setMnemonicAt(index++,KeyEvent.VK_W);
        }
        if ( permission.length()>2 && permission.charAt(2)=='1'){
            super.addTab(AppStrings.USERS_LABEL+" (D)", AppUtils.loadIcon("users_35x35.png"), new vista.opciones.UserPanel());
            super.setMnemonicAt(index++,KeyEvent.VK_D);
        }
        if ( AppSetting.GIRO.getValue().equalsIgnoreCase("FARMACIA") && permission.length()>3 && permission.charAt(3)=='1'){
            super.addTab( "MÉDICOS (F)", AppUtils.loadIcon("a/agregar_medico_35x35.png"), new vista.doctor.MedicoPanel());
            super.setMnemonicAt(index++,KeyEvent.VK_F);
        }
        // With no tab added, an access-denied tab is shown so the pane always has one tab.
        if( index == 0 )
            this.addTab(AppStrings.ACCESS_DENIED_LABEL,AppUtils.loadIcon("cancel_red_50x50.png"),new vista.AccessDeniedPanel());
    }
    
}
