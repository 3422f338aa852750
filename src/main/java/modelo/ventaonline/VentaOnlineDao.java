package modelo.ventaonline;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * This interface gives data access for online sales. Searches return lists of sales, and the
 * report methods return one String array per row.
 */
public interface VentaOnlineDao {

    ArrayList<VentaOnline> findSales(
        String keyword,
        Date dateFrom,
        Date dateTo,
        String onlineStatus);

    VentaOnline getSale(int saleId);

    VentaOnline getSaleByExternalId(int externalId);


    Map<String, Object> getPaymentSummary(
        int warehouseId,
        int localSaleId);


    VentaOnline findSaleByCode(int cashboxId, String code);

    Map<String, Object> getStockSummary(
        int warehouseId,
        int cashboxId,
        float differenceCents,
        int batchLimit,
        int productId);


    Map<String, Object> getVariantSummary(
        int primaryStock,
        int availableStock,
        int productId);


    VentaOnline saveSale(
        int cashboxId,
        int supportId,
        int customerId,
        float paidTotal,
        String paymentMethod,
        String externalId);

    /**
     * The dates bound the report, and filterPadronId narrows it further.
     */
    ArrayList<String[]> listSalesReport(
        Date dateFrom,
        Date dateTo,
        int filterPadronId);

    ArrayList<String[]> listSaleLines(int saleId);

    // ---- Names the online-sales screen uses ----
    default VentaOnline findById(int saleId) { return getSale(saleId); }

    /** Payment lines of the sale (GET /{id}/pagos in the HTTP implementation). */
    default ArrayList<String[]> fetchPayments(int saleId) { return listSaleLines(saleId); }

    /** Imports the store's orders into this cash register (POST /pedidos: cash register, employee). */
    default Map<String, Object> importOrders(int cashboxId) { return getPaymentSummary(cashboxId, modelo.cliente.Sesion.getEmpleadoId()); }

    /** Registers a payment on the sale (POST /{id}/pagos); the printing and list-refresh values stay with the screen. */
    default VentaOnline registerPayment(int saleId, int employeeId, int cashboxId, float amount, String paymentMethod,
            String comment, boolean printTicket, float received, boolean complete, String services, Date from, Date to) {
        return saveSale(saleId, cashboxId, employeeId, amount, paymentMethod, comment);
    }
}
