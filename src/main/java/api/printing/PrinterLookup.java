/*
 * Maps a configured printer name to an installed javax.print PrintService. A null, blank or "none"
 * name yields null. The default-printer label yields the system default service, or the first
 * installed service if there is no default. Any other name is matched against installed services
 * ignoring case.
 */
package api.printing;

import api.AppStrings;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public final class PrinterLookup {

  /**
   * Returns the first installed service whose name equals the argument ignoring case, or null when
   * nothing matches; a null argument matches nothing.
   */
  public static PrintService findPrinter(String printerName) {
    for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
      if (service.getName().equalsIgnoreCase(printerName)) {
        return service;
      }
    }
    return null;
  }

  public static boolean isDefaultPrinterName(String printerName) {
    return printerName != null && printerName.equalsIgnoreCase(AppStrings.PDF_LABEL);
  }

  public static boolean isNoPrinterName(String printerName) {
    return printerName != null && printerName.equalsIgnoreCase(AppStrings.NONE_LABEL);
  }

  public static PrintService resolvePrinter(String printerName) {
    if (printerName == null || printerName.isBlank()) {
      return null;
    }
    if (isNoPrinterName(printerName)) {
      return null;
    }
    if (isDefaultPrinterName(printerName)) {
      PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
      if (defaultService != null) {
        return defaultService;
      }
      PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
      return services.length > 0 ? services[0] : null;
    }
    return findPrinter(printerName);
  }
}
