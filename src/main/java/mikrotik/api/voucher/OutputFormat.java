/*
 * Chooses where VoucherRenderer.export sends a voucher; toString returns the display label instead
 * of the constant name.
 */
package mikrotik.api.voucher;

public enum OutputFormat {
    PDF("PDF"), IMAGEN("Imagen"), IMPRESORA("Impresora");

    private final String label;

    OutputFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
