/*
 * Writes the configurable parts of a ticket to a ReceiptPrinter2: header and footer lines,
 * separators and a totals block. Each setting comes from a Properties object under a fixed base
 * key plus keySuffix, so one file can hold several ticket profiles. Missing or malformed settings
 * fall back to built-in defaults. feedPaper hands the accumulated content to the printer.
 */
package api.printing;

import api.AppUtils;

import java.util.Properties;

public final class TicketRenderer {
  private final Properties properties;
  private final String keySuffix;
  private final ReceiptPrinter2 printer;

  public TicketRenderer(Properties properties, String keySuffix, ReceiptPrinter2 printer) {
    this.properties = properties;
    // A null suffix becomes empty, so keys are then looked up by their bare names such as
    // SEPARADOR_DOBLE.
    this.keySuffix = keySuffix != null ? keySuffix : "";
    this.printer = printer;
  }

  public Properties getProperties() {
    return this.properties;
  }

  public String getKeySuffix() {
    return this.keySuffix;
  }

  public ReceiptPrinter2 getPrinter() {
    return this.printer;
  }

  public void printSeparator() {
    // Any value other than a case-insensitive "true" gives the single separator.
    boolean isDoubleSeparator = Boolean.parseBoolean(this.properties.getProperty("SEPARADOR_DOBLE" + this.keySuffix, "false"));
    if (isDoubleSeparator) {
      this.printer.addDoubleSeparator();
    } else {
      this.printer.addSeparator();
    }
  }

  /**
   * Change appears only when something was received and it covers the total. For example, total
   * 85.50 with 100 received prints change 14.50, while 50 received prints no change line. Pending
   * is printed on its own whenever it is positive.
   */
  public void printTotals(float total, float received, float pending) {
    TicketLabels labels = getLabels();
    String totalText = labels.total + " : " + AppUtils.formatAmount(total);
    printer.addIndentedText(totalText, 1);

    if (received > 0) {
      printer.addText(labels.received + " : " + AppUtils.formatAmount(received));
      if (received >= total) {
        float change = received - total;
        printer.addText(labels.change + " : " + AppUtils.formatAmount(change));
      }
    }
    if (pending > 0) {
      printer.addText(labels.pending + " : " + AppUtils.formatAmount(pending));
    }
    printSeparator();
  }

  /**
   * The getProperty default covers only a missing key; the isEmpty checks below also replace a key
   * that is present but empty.
   */
  public TicketLabels getLabels() {
    String totalLabel = this.properties.getProperty("ETIQUETA_TOTAL" + this.keySuffix, "TOTAL");
    String receivedLabel = this.properties.getProperty("ETIQUETA_RECIBIDO" + this.keySuffix, "RECIBIDO");
    String changeLabel = this.properties.getProperty("ETIQUETA_CAMBIO" + this.keySuffix, "CAMBIO");
    String pendingLabel = this.properties.getProperty("ETIQUETA_PENDIENTE" + this.keySuffix, "PENDIENTE");

    return new TicketLabels(
            totalLabel.isEmpty() ? "TOTAL" : totalLabel,
            receivedLabel.isEmpty() ? "RECIBIDO" : receivedLabel,
            changeLabel.isEmpty() ? "CAMBIO" : changeLabel,
            pendingLabel.isEmpty() ? "PENDIENTE" : pendingLabel);
  }

  /**
   * MOSTRAR is read as a 0/1 mask, and a value shorter than nine characters is replaced whole by
   * the default. Positions 1 to 5 switch the title, subtitle, address, phone and RFC lines, and
   * positions 6 to 8 switch the footers. The default shows the address, phone, RFC and first
   * footer line. Each line's MOSTRAR position is passed to printLine as its line number.
   */
  public void printHeaderLines() {
    String showFlags = this.properties.getProperty("MOSTRAR" + this.keySuffix, "000111100");
    if (showFlags.length() < 9) {
      showFlags = "000111100";
    }
    if (showFlags.charAt(1) == '1') {
      printLine(1, this.properties.getProperty("TITULO" + this.keySuffix, ""));
    }
    if (showFlags.charAt(2) == '1') {
      printLine(2, this.properties.getProperty("SUBTITULO" + this.keySuffix, ""));
    }
    if (showFlags.charAt(3) == '1') {
      printLine(3, this.properties.getProperty("DIRECCION" + this.keySuffix, ""));
    }
    if (showFlags.charAt(4) == '1') {
      printLine(4, this.properties.getProperty("TELEFONO" + this.keySuffix, ""));
    }
    if (showFlags.charAt(5) == '1') {
      printLine(5, this.properties.getProperty("RFC" + this.keySuffix, ""));
    }
  }

  public void printFooterLines() {
    String showFlags = this.properties.getProperty("MOSTRAR" + this.keySuffix, "000111100");
    if (showFlags.length() < 9) {
      showFlags = "000111100";
    }
    if (showFlags.charAt(6) == '1') {
      printLine(6, this.properties.getProperty("PIE_PAGINA_1" + this.keySuffix, ""));
    }
    if (showFlags.charAt(7) == '1') {
      printLine(7, this.properties.getProperty("PIE_PAGINA_2" + this.keySuffix, ""));
    }
    if (showFlags.charAt(8) == '1') {
      printLine(8, this.properties.getProperty("PIE_PAGINA_3" + this.keySuffix, ""));
    }
    // Controlled by the global AppUtils flag rather than by the MOSTRAR mask.
    if (AppUtils.showWebsiteLink) {
      this.printer.addText(" https://vendor.example/");
    }
  }

  private void printLine(int lineNumber, String text) {
    if (text == null) {
      text = "";
    }
    String boldFlags = padFlags(this.properties.getProperty("NEGRITA" + this.keySuffix, "000000000"), 9);
    String alignFlags = padFlags(this.properties.getProperty("ALINEACION" + this.keySuffix, "000000000"), 9);
    String sizeFlags = padFlags(this.properties.getProperty("TAMANO" + this.keySuffix, "000000000"), 9);

    int baseFontSize = 10;
    try {
      baseFontSize = Integer.parseInt(this.properties.getProperty("FONT_SIZE" + this.keySuffix, "10"));
    } catch (NumberFormatException e) {
      // A non-numeric FONT_SIZE falls back to 10 instead of aborting the ticket.
      baseFontSize = 10;
    }

    int index = lineNumber - 1;
    int bold = index >= 0 && index < boldFlags.length() && boldFlags.charAt(index) == '1' ? 1 : 0;
    int alignOrdinal = 0;
    if (index >= 0 && index < alignFlags.length()) {
      char c = alignFlags.charAt(index);
      alignOrdinal = Math.max(0, Math.min(2, c - '0'));
    }

    // Stays null unless TAMANO marks this line.
    Integer sizePt = null;
    if (index >= 0 && index < sizeFlags.length() && sizeFlags.charAt(index) == '1') {
      sizePt = baseFontSize + 2;
    }

    this.printer.addStyledText(text, bold, alignOrdinal, sizePt);
  }

  /**
   * Trims the value, strips a leading U+FEFF, then truncates or right-pads with '0' to exactly
   * nine characters. For example, " 101" becomes "101000000" and null becomes "000000000".
   */
  private static String padFlags(String flags, int size) {
    if (flags == null) {
      flags = "";
    }
    flags = flags.trim();
    // drop a leading byte-order mark
    if (!flags.isEmpty() && flags.charAt(0) == '\uFEFF') {
      flags = flags.substring(1).trim();
    }
    if (flags.length() > 9) {
      return flags.substring(0, 9);
    }
    StringBuilder sb = new StringBuilder(flags);
    while (sb.length() < 9) {
      sb.append('0');
    }
    return sb.toString();
  }

  public void feedPaper() {
    printer.print();
  }

  /**
   * Holds the four resolved label texts that getLabels builds, with empty settings already
   * replaced by defaults.
   */
  public static final class TicketLabels {
    public final String total, received, change, pending;

    TicketLabels(String total, String received, String change, String pending) {
      this.total = total;
      this.received = received;
      this.change = change;
      this.pending = pending;
    }
  }
}
