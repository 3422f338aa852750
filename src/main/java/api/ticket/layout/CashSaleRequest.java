package api.ticket.layout;

/**
 * Totals printed on the receipt of a payment applied to a credit sale: subtotal is what was owed
 * before this payment, total the sale's total, received the amount applied.
 */
public record CashSaleRequest(float received, float change, float subtotal, float total, String paymentMethod,
        String comentario, String comentarioAdicional, boolean fullyPaid, boolean duplicateCopy,
        float cashAmount, float cardAmount, float transferAmount) {

  public float getReceived() { return received; }
  public float getChange() { return change; }
  /**
   * This is what was owed before this payment, not the sale's total, so the receipt can show both
   * figures.
   */
  public float getSubtotal() { return subtotal; }
  public float getTotal() { return total; }
  public String getPaymentMethod() { return paymentMethod; }
  public String getComentario() { return comentario; }
  public String getComentarioAdicional() { return comentarioAdicional; }
  /** A paid sale prints its change; one still owing prints what is pending. */
  public boolean hasChange() { return fullyPaid; }
  public boolean isDuplicateCopy() { return duplicateCopy; }
  /**
   * Cash, card and transfer split a mixed payment. Each is stored as passed, with nothing tying
   * their sum to received.
   */
  public float getCashAmount() { return cashAmount; }
  public float getCardAmount() { return cardAmount; }
  public float getTransferAmount() { return transferAmount; }
}
