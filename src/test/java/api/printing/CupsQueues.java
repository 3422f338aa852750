package api.printing;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * The printers of stubs/printing/cups.sh: the cups-pdf queue TICKETS writes each job as a PDF in
 * OUT, and the raw queue CAJON appends the bytes it gets to OUT/cajon.bin.
 */
final class CupsQueues {

    static final String TICKETS = "TICKETS";
    static final String CAJON = "CAJON";
    /**
     * PRINT_OUT overrides the cups-pdf output directory. It must match where the TICKETS queue
     * writes.
     */
    static final File OUT = new File(System.getenv().getOrDefault("PRINT_OUT", "/var/spool/cups-pdf/out"));

    private CupsQueues() {
    }

    static void assertQueuesReady() {
        assertTrue(PrinterLookup.findPrinter(TICKETS) != null && PrinterLookup.findPrinter(CAJON) != null,
                "CUPS queues TICKETS/CAJON missing: run stubs/printing/cups.sh");
    }

    /** Runs the job and waits for the PDF it prints on TICKETS. */
    static File printedPdf(Runnable job) throws Exception {
        // Snapshot of the names already present. Only files that appear after the job count as its
        // output.
        Set<String> before = new HashSet<>(Arrays.asList(OUT.list()));
        job.run();
        // Waits at most 60 seconds for the PDF.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            File[] pdfs = OUT.listFiles((dir, name) -> name.endsWith(".pdf") && !before.contains(name));
            if (pdfs != null && pdfs.length > 0) {
                // The PDF counts as finished only when it is non-empty and its size has not
                // changed over 700 ms, since it may still be being written.
                long size = pdfs[0].length();
                Thread.sleep(700);
                if (size > 0 && size == pdfs[0].length()) {
                    return pdfs[0];
                }
            }
            Thread.sleep(250);
        }
        // fail always throws. The return only satisfies the compiler.
        return fail("no PDF reached " + OUT);
    }

    /** The text of the printed ticket, without white space (glyph placement splits words). */
    static String printedText(Runnable job) throws Exception {
        try (PDDocument doc = PDDocument.load(printedPdf(job))) {
            return new PDFTextStripper().getText(doc).replaceAll("\\s", "");
        }
    }

    static void assertHolds(String text, String... lines) {
        for (String line : lines) {
            // Expected lines are stripped of white space the same way as the text. "CANTIDAD : x"
            // therefore matches "CANTIDAD:x".
            String expected = line.replaceAll("\\s", "");
            assertTrue(text.contains(expected), "missing [" + expected + "] in " + text);
        }
    }
}
