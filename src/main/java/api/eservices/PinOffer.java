package api.eservices;

import api.AppUtils;

/**
 * One offer of the catalog (psr.isy / psp.isy): {descripcion, vigencia, codigo, monto, id,
 * comision}. Built only by Provider.parseProviders; the combos show it through toString().
 */
final class PinOffer {

    private final float  commission;
    private final String description;
    private final String validity;
    private final String code;
    private final int    amount;
    private final int    id;

    PinOffer(float commission, String description, String validity, String code, int amount, int id) {
        this.commission  = commission;
        this.description = description;
        this.validity    = validity;
        this.code        = code;
        this.amount      = amount;
        this.id          = id;
    }

    /** Monto de la recarga o del pin, sin comisión. */
    public int getAmount() {
        return amount;
    }

    public float getPrice() {
        // The price is the bare amount; the commission is not added.
        return amount;
    }

    /** Clave del producto en la operadora ("codigo"). */
    public String getCarrierKey() {
        return code;
    }

    /** Id del producto en el servicio ("id"), el que se manda al reservar. */
    public String getBranchKey() {
        // Same value as getId(); both return the numeric id as text.
        return String.valueOf(id);
    }

    public String getId() {
        return String.valueOf(id);
    }

    public String getDescription() {
        return description;
    }

    /** Monto y vigencia, p. ej. "$ 100.00 30 DIAS". */
    public String getName() {
        // validity must not be null. When it is empty, only the amount is shown.
        return AppUtils.formatMoney(amount) + (validity.isEmpty() ? "" : " " + validity);
    }

    @Override
    public String toString() {
        return getName();
    }
}
