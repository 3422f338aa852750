package api.ticket.layout;

/**
 * Totals printed on the ticket of a purchase.
 */
public record PosSaleRequest(float received, float change, float total, boolean fullyPaid, String paymentMethod,
        int itemCount, float subtotal, float iva, float descuento, float ieps) {

  public float getReceived() { return received; }
  public float getChange() { return change; }
  public float getTotal() { return total; }
  /** A paid purchase prints its change; one still owing prints what is pending. */
  public boolean hasChange() { return fullyPaid; }
  /**
   * Derived, not stored: total 100 with received 60 gives 40. An overpaid purchase gives a
   * negative value.
   */
  public float getPending() { return total - received; }
  public String getPaymentMethod() { return paymentMethod; }
  public int getItemCount() { return itemCount; }
  public float getSubtotal() { return subtotal; }
  public float getIva() { return iva; }
  public float getDescuento() { return descuento; }
  public float getIeps() { return ieps; }
}
