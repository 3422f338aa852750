/*
 * Checks that DiscountDialog turns an entered amount into a rate and refuses values above its
 * limit or below zero, keeping the last accepted rate.
 */
package telrotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import modelo.producto.ProductoPresentacion;

/** El descuento, en porcentaje o en monto, no pasa del margen máximo. */
class DiscountDialogTest {

    @Test
    void montoSeConvierteEnTasaYNoPasaDelMaximo() {
        ProductoPresentacion pieza = new ProductoPresentacion(1, 1, 1, "PIEZA", 50f, 1f, false, false, 0f);
        DiscountDialog dialogo = new DiscountDialog(pieza, "DESCUENTO", "", "porcentaje_35x35.png", 30);

        // An amount of 10 gives a rate of 0.2, the same as 10 / 50 with the 50 given to the piece.
        assertTrue(dialogo.accept("10", true));
        assertEquals(0.2f, dialogo.getDiscountRate(), 1e-6f);
        assertEquals(10f, dialogo.getAmount(), 1e-6f);

        // Both rejections return false and leave the earlier rate of 0.2 unchanged.
        assertFalse(dialogo.accept("40", false));
        assertFalse(dialogo.accept("-5", false));
        assertEquals(0.2f, dialogo.getDiscountRate(), 1e-6f);
    }
}
