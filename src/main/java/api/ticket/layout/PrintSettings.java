/*
 * Immutable print options: left and top margins, whether to cut the paper, and a printer name
 * stored as empty when null. Only the cut flag has a getter.
 */
package api.ticket.layout;

public final class PrintSettings {
  private final float leftMargin;
  private final float topMargin;
  private final boolean cutPaper;
  private final String printerName;

  public PrintSettings(float leftMargin, float topMargin, boolean cutPaper, String printerName) {
    this.leftMargin = leftMargin;
    this.topMargin = topMargin;
    this.cutPaper = cutPaper;
    this.printerName = printerName != null ? printerName : "";
  }

  public boolean isCutPaper() {
    return this.cutPaper;
  }
}
