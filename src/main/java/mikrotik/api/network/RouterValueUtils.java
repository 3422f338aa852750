/*
 * Converts between router text values and numbers: uptime strings to seconds and back, byte
 * counters to KB or MB text, and colloquial durations to HH:MM:SS limits. All methods are static
 * and stateless, and their regexes are compiled on each call.
 */
package mikrotik.api.network;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RouterValueUtils {

    /** Parsea "1w2d3:04:05" o "1d5h2m" a segundos totales. */
    public static long parseUptime(String uptime) {
        // Null or blank input gives 0.
        if (uptime == null || uptime.trim().isEmpty()) {
            return 0;
        }

        long seconds = 0;
        String s = uptime.trim().toLowerCase();

        // Each unit uses only its first match. "1w2d3:04:05" gives 604800 + 172800 + 10800 + 240 +
        // 5 = 788645.
        Matcher mW = Pattern.compile("(\\d+)w").matcher(s);
        if (mW.find()) {
            seconds += Long.parseLong(mW.group(1)) * 7 * 24 * 60 * 60;
        }

        Matcher mD = Pattern.compile("(\\d+)d").matcher(s);
        if (mD.find()) {
            seconds += Long.parseLong(mD.group(1)) * 24 * 60 * 60;
        }

        // A colon form, when present, replaces the h, m and s suffixes. For "1d5h2m" the suffix
        // branch gives 86400 + 18000 + 120 = 104520.
        Matcher mHMS = Pattern.compile("(\\d+):(\\d+):(\\d+)").matcher(s);
        if (mHMS.find()) {
            seconds += Long.parseLong(mHMS.group(1)) * 3600;
            seconds += Long.parseLong(mHMS.group(2)) * 60;
            seconds += Long.parseLong(mHMS.group(3));
        } else {
            Matcher mH = Pattern.compile("(\\d+)h").matcher(s);
            if (mH.find()) {
                seconds += Long.parseLong(mH.group(1)) * 3600;
            }

            Matcher mM = Pattern.compile("(\\d+)m").matcher(s);
            if (mM.find()) {
                seconds += Long.parseLong(mM.group(1)) * 60;
            }

            Matcher mS = Pattern.compile("(\\d+)s").matcher(s);
            if (mS.find()) {
                seconds += Long.parseLong(mS.group(1));
            }
        }

        return seconds;
    }

    /**
     * Days are folded into hours: 90061 gives 25 h, 1 m, 1 s, printed as "25h 01m 01s". Zero or
     * negative input returns "00:00:00", a different shape from the "%ds" output.
     */
    public static String formatUptime(long seconds) {
        if (seconds <= 0) {
            return "00:00:00";
        }

        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        if (hours > 0) {
            return String.format("%dh %02dm %02ds", hours, minutes, secs);
        }
        if (minutes > 0) {
            return String.format("%dm %02ds", minutes, secs);
        }
        return String.format("%ds", secs);
    }

    /** Formatea bytes como texto legible (KB o MB). */
    public static String formatTrafficBytes(String rxStr, String txStr) {
        // A null counter counts as 0, and any parse failure returns "0 MB". For rx 512000 and tx
        // 0, mb is about 0.49, so the result is 512000/1024 = "500.00 KB". String.format uses the
        // default locale, so the decimal mark may be a comma.
        try {
            long rx = (rxStr != null) ? Long.parseLong(rxStr) : 0L;
            long tx = (txStr != null) ? Long.parseLong(txStr) : 0L;
            long totalBytes = rx + tx;
            if (totalBytes <= 0) {
                return "0 MB";
            }

            double mb = (double) totalBytes / (1024 * 1024);
            if (mb < 1.0) {
                double kb = (double) totalBytes / 1024;
                return String.format("%.2f KB", kb);
            }

            return String.format("%.2f MB", mb);
        } catch (Exception e) {
            return "0 MB";
        }
    }

    /** Convierte texto de tiempo coloquial a formato HH:MM:SS de RouterOS. */
    public static String toTimeLimit(String input) {
        // Days are checked first, then hours, then minutes, and the first pattern found wins. "2
        // dias" gives 48 hours, "48:00:00". Minutes are not carried into hours, so "90 min" gives
        // "00:90:00". Input that matches none of them, including whitespace-only input, gives
        // "01:00:00".
        if (input == null || input.isEmpty()) {
            return "01:00:00";
        }

        String s = input.toLowerCase().trim();

        Matcher matcherDays = Pattern.compile("(\\d+)[\\s_\\-]*(d|dia|dias)").matcher(s);
        if (matcherDays.find()) {
            int days = Integer.parseInt(matcherDays.group(1));
            int hours = days * 24;
            return String.format("%02d:00:00", hours);
        }

        Matcher matcherHours = Pattern.compile("(\\d+)[\\s_\\-]*(h|hora|horas)").matcher(s);
        if (matcherHours.find()) {
            int hours = Integer.parseInt(matcherHours.group(1));
            return String.format("%02d:00:00", hours);
        }

        Matcher matcherMinutes = Pattern.compile("(\\d+)[\\s_\\-]*(m|min|minutos)").matcher(s);
        if (matcherMinutes.find()) {
            int minutes = Integer.parseInt(matcherMinutes.group(1));
            return String.format("00:%02d:00", minutes);
        }

        return "01:00:00";
    }
}
