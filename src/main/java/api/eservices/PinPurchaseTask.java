/*
 * Runs one pin purchase for PinSaleDialog as a SwingWorker. doInBackground calls the service and,
 * when the sale is accepted, fills the pin list, records the sale and sets sold. done then runs on
 * the event thread and either reports the error or prints the two tickets and passes the sale to
 * the dialog's observers.
 */
package api.eservices;

import api.AppStrings;
import api.AppUtils;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import org.json.JSONObject;

/**
 * Venta de un pin desde PinSaleDialog: compra fuera del EDT y, en done(), vuelve a habilitar los
 * botones, imprime los tickets, limpia los teléfonos y pasa el producto PINES11223344 a la venta.
 */
final class PinPurchaseTask extends SwingWorker<Void, Void> {

    private final PinSaleDialog owner;
    private final String phone;
    private final String offerId;
    private final String key;
    private final String token;
    private final String provider;
    private final String type;
    private final String offer;
    private final float monto;
    private final JButton[] buttons;

    /**
     * Filled by PinService during doInBackground and read in done.
     */
    private final List<String> pins = new ArrayList<>();
    /**
     * Shown as the error when the response has no message; an exception replaces it with the
     * exception's own message.
     */
    private String message = AppStrings.VERIFY_MESSAGE;
    private boolean sold = false;

    PinPurchaseTask(PinSaleDialog owner, String phone, String offerId, String key, String token, String provider,
            String type, String offer, float monto, JButton accept, JButton cancel, JButton balance) {
        this.owner = owner;
        this.phone = phone;
        this.offerId = offerId;
        this.key = key;
        this.token = token;
        this.provider = provider;
        this.type = type;
        this.offer = offer;
        this.monto = monto;
        this.buttons = new JButton[]{accept, cancel, balance};
    }

    @Override
    protected Void doInBackground() {
        try {
            JSONObject response = BuyPinClient.buyPin(phone, offerId, key, token);
            message = response.optString("message", AppStrings.VERIFY_MESSAGE);
            // An error flag or an exception leaves sold false, so no ticket is printed and nothing
            // reaches the sale screen.
            if (!response.optBoolean("error", false)) {
                float commission = AppUtils.parseFloat(AppUtils.loadServicesConfig().getProperty("CP"));
                // The offer id goes out as the product key, while monto is passed both as the
                // amount and as the amount paid.
                PinService.processPinResponse(pins, response, owner.dialog, owner.session, "PIN", offer,
                        provider, type, monto, commission, offerId, monto, message);
                sold = true;
            }
        } catch (Exception ex) {
            message = ex.getMessage();
        }
        return null;
    }

    @Override
    protected void done() {
        owner.dialog.setCursor(Cursor.getDefaultCursor());
        for (JButton button : buttons) {
            button.setEnabled(true);
        }
        // The buttons are re-enabled above whatever the outcome, so the user can retry after a
        // failure.
        if (!sold) {
            AudioStreamer.play(AudioStreamer.cancelSound);
            AppUtils.showError(AppStrings.ERROR_LABEL, message, 5);
            return;
        }
        // The customer total adds the CP commission read from the services configuration; for
        // example, 100 plus a CP of 5 gives 105.
        float total = monto + AppUtils.parseFloat(AppUtils.loadServicesConfig().getProperty("CP"));
        // The control copy comes first and the customer copy second, in the order PrintPinDialog
        // prints them; show is modal, so the lines below run only after the user closes it.
        new PrintPinDialog(owner.session, "PIN", pins, "PIN : " + provider + "\nDESCRIPCION : " + offer,
                PDFGenerator.generateTicket(owner.session, "", provider.toUpperCase(), offer.toUpperCase(), monto, total,
                        type.toUpperCase() + " " + phone, SpellNumbers.getFullNumberText(monto), pins,
                        "CONTROL DE PINES", "PIN", "", "QR", "TK"),
                PDFGenerator.generateTicket(owner.session, "", provider.toUpperCase(), offer.toUpperCase(), monto, total,
                        type.toUpperCase() + " " + phone, SpellNumbers.getFullNumberText(monto), pins,
                        "(ORIGINAL) CLIENTE", "PIN", "", "QR-v", "TK")
        ).show(owner.dialog);
        AudioStreamer.play(AudioStreamer.confirmationSound);
        // Sends "PINES11223344 <price id>", or id 0 when there is no price for this amount.
        owner.notifyObservers(PinService.saleCode("PINES11223344", monto));
        owner.clearPhoneFields();
    }
}
