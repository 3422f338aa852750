/*
 * Lists the payment methods a sale can use, each with a display label that toString returns, and
 * maps free text back to a method.
 */
package vista.venta_productos.pago_terminal;

public enum PaymentMethod {

    EFECTIVO("EFECTIVO"),
    TRANSFERENCIA("TRANSFERENCIA"),
    TRANSFERENCIA_ELECTRONICA("TRANSFERENCIA ELECTRÓNICA"),
    CODI("CODI"),
    DIMO("DIMO"),
    TARJETA_DEBITO("TARJETA DE DÉBITO"),
    TARJETA_CREDITO("TARJETA DE CRÉDITO"),
    DOLARES("DOLARES"),
    MIXTO("PAGO MIXTO"),
    OTRO("");

    private final String label;

    PaymentMethod(String label) {
        this.label = label;
    }

    public static PaymentMethod fromLabel(String label) {
        // Trims the text and compares it to each label ignoring case, so " tarjeta de crédito "
        // gives TARJETA_CREDITO, and MIXTO also accepts "MIXTO". Null or unmatched text, including
        // labels missing their accents, gives OTRO.
        if (label == null) return OTRO;
        String normalized = label.trim();
        for (PaymentMethod m : values()) {
            if (m.label.equalsIgnoreCase(normalized)
                    || m == MIXTO &&
                    (normalized.equalsIgnoreCase("MIXTO")
                            || normalized.equalsIgnoreCase("PAGO MIXTO")))
                return m;
        }
        return OTRO;
    }

    public final boolean isCard() {
        return this == TARJETA_DEBITO || this == TARJETA_CREDITO;
    }

    public final boolean isMixed() {
        return this == MIXTO;
    }

    @Override
    public final String toString() {
        return label;
    }
}
