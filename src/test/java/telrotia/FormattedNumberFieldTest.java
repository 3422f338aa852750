/*
 * Checks the text shown by FormattedNumberField's integer, percent and currency factories, with
 * the default locale fixed to US for the tests and restored afterwards.
 */
package telrotia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import api.AppUtils;

/** Formatos de los renderizadores numéricos de las tablas. */
class FormattedNumberFieldTest {

    /**
     * The default locale before the tests, put back in restaurarLocale.
     */
    private static Locale original;

    @BeforeAll
    static void localeFijo() {
        // Los formatos siguen el locale por omisión al crearse.
        original = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @AfterAll
    static void restaurarLocale() {
        Locale.setDefault(original);
    }

    @Test
    void enteroRedondeaAlParYPorcentajeMultiplicaPorCien() {
        FormattedNumberField entero = FormattedNumberField.newIntegerField();
        // 2.5 shows 2 and 3.5 shows 4, so halves round to the even neighbour instead of always up.
        entero.setValue(2.5);
        assertEquals("2", entero.getText());
        entero.setValue(3.5);
        assertEquals("4", entero.getText());

        FormattedNumberField porcentaje = FormattedNumberField.newPercentField();
        // The stored fraction 0.25 is shown as 25%.
        porcentaje.setValue(0.25);
        assertEquals("25%", porcentaje.getText());
    }

    @Test
    void divisaLeeTextoConSimboloYDejaTalCualLoQueNoEsNumero() {
        FormattedNumberField divisa = FormattedNumberField.newCurrencyField();
        // The text with a dollar sign is read as 1234.5 and displayed the way
        // AppUtils.formatAmount formats that amount.
        divisa.setValue("$1234.5");
        assertEquals(AppUtils.formatAmount(1234.5f), divisa.getText());
        divisa.setValue("abc");
        assertEquals("abc", divisa.getText());
    }
}
