/*
 * Combo box listing a none entry, a PDF entry and the system print services, with the default
 * printer preselected. Printer names and the default printer are looked up once into static fields
 * shared by every instance. loadPrinters fills them, preloadPrinters runs it on a background
 * thread, and reload clears them and queries again. The items list mirrors the combo entries in
 * the same order, so selections can be matched by index.
 */
package telrotia;

import api.AppFonts;
import api.AppStrings;
import api.printing.PrinterLookup;

import java.util.ArrayList;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Lee información de las impresoras conectadas.
 *
 */
public final class PrinterComboBox extends JComboBoxSeguro<String> {

    /**
     * Holds the same entries as the combo in the same order; selectDefault and selectByName rely
     * on this to turn a list index into a combo index.
     */
    private final ArrayList<String> items = new ArrayList<>();

    // Nombre por defecto del componente
    @Override
    protected final String defaultComponentName() {
        return "impresoras";
    }

    public PrinterComboBox() {
        super();
        super.setFont(AppFonts.getFont());
        populate();
        selectDefault();
    }

    public final String getSelectedPrinter() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(this.getSelectedItem())) {
                return items.get(i);
            }
        }
        // With no match, falls back to the first entry, the none label.
        return items.get(0);
    }

    private static volatile ArrayList<String> cachedPrinters = null;
    private static volatile String cachedDefaultPrinter = null;

    private static synchronized void clearCache() {
        cachedPrinters = null;
        cachedDefaultPrinter = null;
    }

    /**
     * Synchronized with clearCache, so a preload thread and a reload cannot interleave; once a
     * list is stored, later calls return at once.
     */
    public static synchronized void loadPrinters() {
        if (cachedPrinters != null) {
            return; // Ya cargado
        }
        ArrayList<String> list = new ArrayList<>();
        try {
            PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
            if (services != null) {
                for (PrintService svc : services) {
                    if (svc != null && svc.getName() != null) {
                        list.add(svc.getName());
                    }
                }
            }
            PrintService def = PrintServiceLookup.lookupDefaultPrintService();
            cachedDefaultPrinter = (def != null) ? def.getName() : null;
        } catch (Throwable ignore) {
        }
        // Even after an error the partial list is stored, so the lookup is not repeated until
        // reload clears it.
        cachedPrinters = list; // aunque falle, se evita reintento continuo
    }

    /**
     * Dispara una precarga asíncrona de las impresoras para acelerar la
     * primera creación del combo.
     */
    public static void preloadPrinters() {
        Thread t = new Thread(PrinterComboBox::loadPrinters, "Precarga-Impresoras");
        // A daemon thread does not keep the JVM alive if the lookup is slow at exit.
        t.setDaemon(true);
        t.start();
    }

    private void populate() {
        loadPrinters();
        super.addItem(AppStrings.NONE_LABEL);
        items.add(AppStrings.NONE_LABEL);
        super.addItem(AppStrings.PDF_LABEL);
        items.add(AppStrings.PDF_LABEL);
        if (cachedPrinters != null) {
            for (String s : cachedPrinters) {
                super.addItem(s);
                items.add(s);
            }
        }
        selectDefault();
    }

    /**
     * Reconsulta el sistema en busca de impresoras (ignora cache).
     */
    public final void reload() {
        clearCache();
        if (super.getItemCount() > 0) {
            super.removeAllItems();
            items.clear();
        }
        populate();
    }

    private void selectDefault() {
        if (cachedDefaultPrinter != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).equals(cachedDefaultPrinter)) {
                    super.setSelectedIndex(i);
                    return;
                }
            }
        }
        // With no default printer, or a default not in the list, the none entry at index 0 is
        // chosen. Example: printers A and B with default B give items [none, PDF, A, B] and select
        // index 3.
        super.setSelectedIndex(0);
    }

    public final String selectByName(String printerName) {
        // Normalizar nombre -> PDF_LABEL
        String target = printerName;
        // Names that PrinterLookup treats as the default printer map to the PDF entry; an
        // unmatched name leaves the selection unchanged and returns the first entry.
        if (PrinterLookup.isDefaultPrinterName(printerName) && !AppStrings.PDF_LABEL.equalsIgnoreCase(target)) {
            target = AppStrings.PDF_LABEL;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(target)) {
                super.setSelectedIndex(i);
                return items.get(i);
            }
        }
        return items.get(0);
    }
}
