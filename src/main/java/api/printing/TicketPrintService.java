/*
 * Queues receipt, report and ticket printing onto one background thread so callers return at once.
 * A single shared instance owns one ReceiptPrinter and a single-thread executor. Each public print
 * method captures its arguments in a lambda that calls the matching ReceiptPrinter method. submit
 * wraps each job so a failure is logged instead of escaping to the executor. With one worker, jobs
 * run one at a time in submission order, and shutdown stops intake and drains what is queued.
 */
package api.printing;

import api.ticket.layout.CashSaleRequest;
import api.ticket.layout.CreditSaleRequest;
import api.ticket.layout.PosSaleRequest;
import api.ticket.layout.PrintSettings;
import api.ticket.layout.TicketLayout;
import modelo.cliente.Cliente;
import modelo.cliente.Employee;
import modelo.compra.Compra;
import modelo.compra.DetalleCompra;
import modelo.quotation.Quotation;
import modelo.quotation.QuotationDetail;
import modelo.traspaso.DetalleTraspaso;
import modelo.traspaso.Traspaso;
import modelo.ventaonline.DetalleVentaOnline;
import modelo.ventaonline.VentaOnline;
import modelo.ventas.DetalleVenta;
import modelo.ventas.Sale;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TicketPrintService {

  private static final Logger LOG = Logger.getLogger(TicketPrintService.class.getName());

  /**
   * Created eagerly when the class loads; the constructor is private, so getInstance is the only
   * way to reach it.
   */
  private static final TicketPrintService INSTANCE = new TicketPrintService();

  private final ReceiptPrinter renderer;
  private final ExecutorService executor;
  private volatile PrintTask lastTask;

  private TicketPrintService() {
    this.renderer = new ReceiptPrinter();
    // The worker is a daemon thread, so queued jobs do not keep the JVM running at exit; call
    // shutdown first if pending tickets must still print.
    this.executor = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "TicketPrint");
      t.setDaemon(true);
      return t;
    });
  }

  public static TicketPrintService getInstance() {
    return INSTANCE;
  }

  /**
   * Rejects new jobs, waits up to five seconds for queued and running ones, then interrupts
   * whatever is left; any submit after this throws RejectedExecutionException from the executor.
   */
  public void shutdown(int timeoutSeconds) {
    executor.shutdown();
    try {
      if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
        executor.shutdownNow();
      }
    } catch (InterruptedException e) {
      // Interrupted while waiting: force the stop and restore the interrupt flag so the calling
      // thread still sees it.
      executor.shutdownNow();
      Thread.currentThread().interrupt();
      LOG.log(Level.WARNING, "TicketPrintService shutdown interrupted", e);
    }
  }

  /**
   * Catches Throwable around each job and logs it at SEVERE, so a failed ticket never propagates
   * into the executor and later jobs still run.
   */
  private void submit(Runnable task) {
    executor.execute(() -> {
      try {
        task.run();
      } catch (Throwable t) {
        LOG.log(Level.SEVERE, "Error al imprimir ticket", t);
      }
    });
  }

  /**
   * Arguments, including the mutable item lists and the sale, are captured by reference and read
   * on the worker thread when the job runs, so changes the caller makes after this returns can
   * appear on the printed ticket.
   */
  public void printTicket(Employee employee, Sale sale, ArrayList<DetalleVenta> items, float total,
      float amountPaid, boolean paid, float amountPending, String appVersion, boolean showTitle) {
    submit(() -> renderer.printFiscalSale(employee, sale, items, total, amountPaid, amountPending, appVersion,
        showTitle));
  }

  public void printWithLayout(Employee employee, Sale sale, CreditSaleRequest request,
      ArrayList<DetalleVenta> items, String appVersion) {
    submit(() -> renderer.printCreditSale(employee, sale, request, items, appVersion));
  }

  public void printWithDiscounts(Employee employee, Sale sale, CashSaleRequest request,
      ArrayList<DetalleVenta> items, String appVersion) {
    submit(() -> renderer.printCashSale(employee, sale, request, items));
  }

  public void printLayout(Employee employee, TicketLayout layout) {
    submit(() -> renderer.printPaymentReceipt(employee, layout));
  }

  public void printWithProperties(Employee employee, Cliente client, Sale sale,
      Properties properties, ArrayList<DetalleVenta> items, String appVersion) {
    submit(() -> renderer.printTicketsByCategory(client, sale, properties, items, appVersion));
  }

  public void printEntries(Employee employee, Quotation quotation, ArrayList<QuotationDetail> items,
      float total, float amountPaid, boolean paid, float amountPending, String appVersion, boolean showTitle) {
    // The quotation is printed with fixed zero amounts for the total and amount paid, and with the
    // title turned off, whatever values are passed in.
    submit(() -> renderer.printDetailedTicket(employee, quotation, items, 0, 0, amountPending, appVersion, false));
  }

  public void printDetailed(Employee employee, Compra purchase, PosSaleRequest request,
      ArrayList<DetalleCompra> items) {
    submit(() -> renderer.printPosSale(employee, purchase, request, items));
  }

  public void printTransfer(Employee employee, Traspaso transfer, ArrayList<DetalleTraspaso> items) {
    submit(() -> renderer.printTransferNote(employee, transfer, items));
  }

  /**
   * The two Date objects are mutable and are read only when the job runs on the worker thread.
   */
  public void printDateRange(Employee employee, Date fromDate, Date toDate, String address, String description) {
    submit(() -> renderer.printSalesReport(employee, fromDate, toDate, address, description));
  }

  public void printSummary(Employee employee, float startAmount, float endAmount, String movements, float balance,
      List<String> items) {
    submit(() -> renderer.printCashCut(employee, startAmount, endAmount, movements, balance, items));
  }

  public void printAmount(Employee employee, Cliente client, String description, float amount, String customerName) {
    submit(() -> renderer.printCreditBalance(employee, client, amount, customerName));
  }

  public void printValue(Employee employee, String description, float value, String customerName) {
    submit(() -> renderer.printClientBalance(employee, description, value, customerName));
  }

  public void printOrder(Employee employee, VentaOnline order, PrintSettings printSettings,
      ArrayList<DetalleVentaOnline> items, String appVersion) {
    submit(() -> renderer.printDeliveryOrder(employee, order, printSettings, items));
  }

  @FunctionalInterface
  public interface PrintTask {
    void run();
  }

}
