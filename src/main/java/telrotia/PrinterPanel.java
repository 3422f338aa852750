/*
 * A panel holding a printer combo box and, on Windows with bordered set, a titled border and a
 * sync button that reloads the printer list. A further button that makes the chosen printer the
 * system default is created only when showDefault is true. actionPerformed tells the buttons apart
 * by event source. The default action skips the default and no-printer entries, then runs the
 * Windows printer UI command through cmd.exe. Selecting, reading and listening to the printer are
 * passed straight through to the combo.
 */
package telrotia;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.JPanel;

import api.AppStrings;
import api.AppUtils;
import api.printing.PrinterLookup;

public final class PrinterPanel extends JPanel implements ActionListener {

    private PrinterComboBox printerCombo;
    private IconButton syncButton;
    private IconButton defaultButton;
    private final boolean showDefault;
    private final boolean bordered;
    private String title;

    public PrinterPanel(String title, boolean showDefault, boolean border) {
        super(new FlowLayout());
        this.title = title;
        this.showDefault = false;
        this.bordered = border;
        
        this.printerCombo = new PrinterComboBox();
        this.syncButton = new IconButton("", "/i/sync_25x25.png", AppStrings.SYNC_LABEL);
        if(this.showDefault) {
            defaultButton = new IconButton("PREDETERMINADO", "/i/default_printer_25x25.png", "");
        }
        syncButton.addActionListener(this);
        if(this.showDefault) {
            defaultButton.addActionListener(this);
        }
        this.add(printerCombo);
        
        // On other systems only the combo is shown; on Windows the titled border and the sync
        // button are added together, and only when bordered is true.
        if(AppUtils.isWindows()) {
            if(bordered) {
                this.setBorder(new TitledEtchedBorder(this.title));
                this.add(syncButton);
            }

            if(this.showDefault) {
                this.add(defaultButton);
            }
        }
    }
    
    public final String getSelectedPrinter() {
        return this.printerCombo.getSelectedPrinter();
    }
    
    @Override
    public final void actionPerformed(ActionEvent e) {
        //botón sincronizar
        if (e.getSource() == syncButton) {
            this.printerCombo.reload();
        }
        // Compared by reference; while defaultButton is null this never matches, because an event
        // source is never null.
        if (e.getSource() == defaultButton) {
            // Entries that PrinterLookup recognises as the default or no-printer placeholders are
            // skipped, since they are not real printer names to pass to the command.
            if(!PrinterLookup.isDefaultPrinterName(this.printerCombo.getSelectedItem().toString()) && !PrinterLookup.isNoPrinterName(this.printerCombo.getSelectedItem().toString())) {
                if(AppUtils.isWindows()) {
                    PrinterPanel.setDefaultPrinter(this.printerCombo.getSelectedPrinter());
                }
            }
        }
    }
    
    /**
     * Runs `RUNDLL32 PRINTUI.DLL,PrintUIEntry /y /n "name"` through cmd.exe /c, where /y sets the
     * printer named by /n as the default. start() returns without waiting for the process, so the
     * info message reports that the command was launched, not that it finished.
     */
    private static boolean setDefaultPrinter(String printerName) {
        ProcessBuilder processBuilder;
        boolean result;
        String command;
        // The name is wrapped in quotes so a printer name with spaces stays a single argument to
        // /n.
        command = String.format("RUNDLL32 PRINTUI.DLL,PrintUIEntry /y /n \"%s\"", printerName);
        processBuilder = new ProcessBuilder("cmd.exe", "/c", command);
        processBuilder.redirectErrorStream(true);
        try {
            processBuilder.start();
            AppUtils.showInfo(AppStrings.DEFAULT_PRINTER_LABEL, printerName, 5);
            result = true;
        } catch (IOException ex) {
            AppUtils.showError(AppStrings.DEFAULT_PRINTER_LABEL, "ERROR ESTABLECIENDO IMPRESORA PREDETERMINADA", 5);
            result = true;
        }
        return result;
    }
    
    public final void selectPrinter(String name) {
        this.printerCombo.selectByName(name);
    }
    
    public final void addPrinterListener(ItemListener listener) {
        this.printerCombo.addItemListener(listener);
    }
}
