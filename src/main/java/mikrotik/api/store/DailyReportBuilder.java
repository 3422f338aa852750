/*
 * Builds a one-day income summary from the local store. Hotspot vouchers (fichas) created today
 * are summed by price, and active PPPoE clients are counted at a fixed amount. Both totals and
 * counts go into a keyed map with a grand total.
 */
package mikrotik.api.store;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calculates daily financial summaries for PPPoE and Hotspot.
 */
public final class DailyReportBuilder {

    /**
     * Getting the shared store here means that creating the first builder also creates the tables
     * if no store exists yet.
     */
    private final LocalDatabase database = LocalDatabase.getInstance();

    /**
     * Generates a summary for the current date.
     */
    public final Map<String, Object> getDailySummary() {
        // Only the date part is kept, so a stored timestamp is matched by its prefix in the loop
        // below.
        String todayDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        List<Map<String, String>> fichas = database.listFichas();
        
        // Copy created_at into fecha_creacion where it is missing
        for (Map<String, String> f : fichas) {
            if (!f.containsKey("fecha_creacion") && f.containsKey("created_at")) {
                f.put("fecha_creacion", f.get("created_at"));
            }
        }
        
        List<Map<String, String>> pppoe = database.listPppoeClients();
        
        double totalHotspot = 0;
        int countHotspot = 0;
        double totalPppoe = 0;
        int countPppoe = 0;
        
        for (Map<String, String> f : fichas) {
            String ts = f.get("fecha_creacion");
            if (ts != null && ts.startsWith(todayDate)) {
                try {
                    // A NULL price column is read back as 0.0, so only a value that cannot be
                    // parsed is skipped. A skipped voucher is not counted either, because the
                    // increment follows the parse.
                    totalHotspot += Double.parseDouble(f.getOrDefault("precio", "0"));
                    countHotspot++;
                } catch (Exception ignored) {}
            }
        }

        // Each active PPPoE client counts a flat 250
        for (Map<String, String> p : pppoe) {
            if ("activo".equalsIgnoreCase(p.get("status"))) {
                totalPppoe += 250;
                countPppoe++;
            }
        }

        Map<String, Object> summary = new HashMap<>();
        summary.put("fecha", todayDate);
        summary.put("total_fichas", totalHotspot);
        summary.put("cant_fichas", countHotspot);
        summary.put("total_pppoe", totalPppoe);
        summary.put("cant_pppoe", countPppoe);
        // Example: two vouchers today at 10.0 and 15.5 plus three active clients give total_fichas
        // 25.5, cant_fichas 2, total_pppoe 750.0, cant_pppoe 3 and gran_total 775.5.
        summary.put("gran_total", totalHotspot + totalPppoe);
        
        return summary;
    }
}
