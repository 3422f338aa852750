/*
 * Checks how AppUtils formats and reads back money, quantities, dates, license tolerance days and
 * product codes. Before any test runs, user.home points at a fresh empty temporary directory so
 * that the tests start from default settings, and it is restored after all of them. One test
 * switches the country to Uruguay and puts Mexico back in a finally block, so the other tests, in
 * whatever order they run, see the Mexican format.
 */
package api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Reglas de formato y lectura de AppUtils de las que dependen los que llaman. */
class AppUtilsFormatTest {

    private static String homeOriginal;

    @BeforeAll
    static void homeVacio() throws Exception {
        // Sin configuración guardada el país es México.
        homeOriginal = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("apputils-home").toString());
    }

    @AfterAll
    static void restaurarHome() {
        // Restores the real home so that later test classes in the same JVM are unaffected.
        System.setProperty("user.home", homeOriginal);
    }

    @Test
    void importesSeFormateanYSeLeenDeVuelta() {
        assertEquals("$ 1,234.50", AppUtils.formatMoney(1234.5f));
        assertEquals(1234.5f, AppUtils.parseMoney(AppUtils.formatMoney(1234.5f)));
        // The sign survives a round trip: formatCurrency(-5f) read back by parseAmount gives -5.
        assertEquals(-5f, AppUtils.parseAmount(AppUtils.formatCurrency(-5f)));
        assertEquals(12.5f, AppUtils.toFloat("12.5"));
        // Unreadable input such as ".", "abc" or null reads as zero instead of throwing.
        assertEquals(0f, AppUtils.parseAmount("."));
        assertEquals(0f, AppUtils.parseMonto("abc"));
        assertEquals(0f, AppUtils.toFloat(null));
        assertEquals(12, AppUtils.toInt("12.0"));
        assertEquals(0, AppUtils.toInt("x"));
    }

    @Test
    void cantidadesSinDecimalesDeSobraYRedondeoACentavos() {
        // formatNumber drops an empty fraction (3f gives "3"), formatQuantity keeps a needed one
        // (2.5), and formatPrice always shows two decimals (12.50).
        assertEquals("3", AppUtils.formatNumber(3f));
        assertEquals("2.5", AppUtils.formatQuantity(2.5f));
        assertEquals("1,234", AppUtils.formatNumber(1234));
        assertEquals("12.50", AppUtils.formatPrice(12.5f));
        assertEquals(0.29f, AppUtils.round(0.285f));
    }

    /** Donde el punto agrupa miles, una cantidad agrupada se lee de vuelta entera. */
    @Test
    void cantidadAgrupadaConPuntoSeLeeDeVuelta() {
        RegionSettings.getInstance().setCountry(Region.Country.URUGUAY);
        try {
            // Under the Uruguayan setting, the grouped output of 1234 reads back as 1234, while
            // "12.5" still reads as 12.5.
            assertEquals(1234f, AppUtils.toFloat(AppUtils.formatNumber(1234)));
            assertEquals(12.5f, AppUtils.toFloat("12.5"));
        } finally {
            RegionSettings.getInstance().setCountry(Region.Country.MEXICO);
        }
    }

    @Test
    void fechasEnFormatoDeBaseDeDatos() {
        // The Date overload of formatDate gives yyyy-MM-dd, while the String overload gives
        // dd/MM/yyyy HH:mm. parseDate accepts text with or without a time.
        assertEquals("2024-05-01", AppUtils.formatDate(AppUtils.parseDate("2024-05-01 10:30:00")));
        assertEquals("2024-05-01", AppUtils.formatDate(AppUtils.addDays(AppUtils.parseDate("2024-04-30"), 1)));
        assertEquals("01/05/2024 10:30", AppUtils.formatDate("2024-05-01 10:30:00"));
        assertNull(AppUtils.parseDate("no es fecha"));
        assertTrue(AppUtils.currentDateTime().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    void diasDeLicenciaYTolerancia() {
        LocalDate hoy = LocalDate.now();
        assertEquals(3, AppUtils.daysUntil(hoy.plusDays(3).toString()));
        assertFalse(AppUtils.isWithinTolerance(hoy.plusDays(3).toString()));
        // The tolerance lasts five days after the date: 2 days past leaves 3, 5 days past is still
        // within with 0 left, and 6 days past is outside.
        assertEquals(3, AppUtils.toleranceDaysLeft(hoy.minusDays(2).toString()));
        assertTrue(AppUtils.isWithinTolerance(hoy.minusDays(5).toString()));
        assertEquals(0, AppUtils.toleranceDaysLeft(hoy.minusDays(5).toString()));
        assertFalse(AppUtils.isWithinTolerance(hoy.minusDays(6).toString()));
        assertEquals(0, AppUtils.daysUntil("sin fecha"));
        assertFalse(AppUtils.isWithinTolerance("sin fecha"));
    }

    @Test
    void codigosNormalizados() {
        // Spaces, including the no-break space, are removed and letters uppercased. With a
        // character given, the leading ones are stripped after the spaces are removed, so "00 12"
        // gives "12".
        assertEquals("750123ABC", AppUtils.normalizeCode(" 750 123\u00a0abc "));
        assertEquals("750", AppUtils.stripLeading(" 00750", '0'));
        assertEquals("", AppUtils.removeLeadingChars("000", '0'));
        assertEquals("12", AppUtils.normalizeCode("00 12", '0'));
        assertEquals("PINA", AppUtils.normalizeText("PIÑA"));
    }
}
