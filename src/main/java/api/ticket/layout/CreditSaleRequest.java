package api.ticket.layout;

/**
 * Totals printed on the ticket of a sale processed at the point of sale (cash, card, mixed or
 * credit). subtotal is the sale total before the customer's balance is applied.
 */
public record CreditSaleRequest(float received, float change, float pending, float subtotal, String paymentMethod,
        String comentario, boolean usesBalance, float balanceUsed, boolean duplicateCopy, boolean fullyPaid,
        float puntos, float peso, float cashAmount, float cardAmount, float transferAmount) {

  public float getReceived() { return received; }
  public float getChange() { return change; }
  /**
   * Pending is passed in here. PosSaleRequest instead derives it from total minus received.
   */
  public float getPending() { return pending; }
  public float getSubtotal() { return subtotal; }
  public String getPaymentMethod() { return paymentMethod; }
  public String getComentario() { return comentario; }
  public float getBalanceUsed() { return balanceUsed; }
  /** A second copy is printed on printer 2. */
  public boolean isDuplicateCopy() { return duplicateCopy; }
  public boolean isFullyPaid() { return fullyPaid; }
  public float getPuntos() { return puntos; }
  public float getPeso() { return peso; }
  /**
   * The split of a mixed payment. The three amounts are kept as passed.
   */
  public float getCashAmount() { return cashAmount; }
  public float getCardAmount() { return cardAmount; }
  public float getTransferAmount() { return transferAmount; }
}
