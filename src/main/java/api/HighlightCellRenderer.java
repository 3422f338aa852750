/*
 * Renders table cells in one column so that every case-insensitive occurrence of the words typed
 * in a filter field shows on a yellow HTML background. The query is split into distinct words, and
 * lone "F" or "FF" is ignored. The matches of all words are collected as start/end ranges, sorted
 * by start and merged so that overlapping hits form one span. The HTML is then built around them.
 * Other columns, a missing field or an empty filter get the plain default rendering.
 */
package api;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

public class HighlightCellRenderer extends DefaultTableCellRenderer {

    private final JTextField filterField;
    /**
     * Compared with the column index JTable passes to the renderer, so it is the view column that
     * gets highlighted.
     */
    private int column;

    public HighlightCellRenderer(JTextField filterField, int column) {
        this.filterField = filterField;
        this.column = column;
    }

    @Override
    public Component getTableCellRendererComponent(
            JTable t,
            Object v,
            boolean isSelected,
            boolean hasFocus,
            int r,
            int c) {

        String value = Objects.toString(v, "");

        // The filter text is read again on every paint, so highlights follow the field whenever
        // the table repaints.
        if (c != column || filterField == null || filterField.getText().isEmpty()) {
            super.getTableCellRendererComponent(t, value, isSelected, hasFocus, r, c);
            return this;
        }

        String fullQuery = filterField.getText();

        // Splitting on a single space leaves empty words for repeated spaces, e.g. "a  b" gives
        // "a", "", "b". The empty ones are skipped in the loop.
        String[] words = fullQuery.split(" ");
        Set<String> uniqueWords = new LinkedHashSet<>(Arrays.asList(words));

        List<int[]> matchRanges = new ArrayList<>();

        for (String word : uniqueWords) {

            if (word.isEmpty() || word.equalsIgnoreCase("F") || word.equalsIgnoreCase("FF")) {
                continue;
            }

            try {

                // Pattern.quote makes the word literal, so "." or "(" match themselves, and (?i)
                // makes the match case-insensitive.
                Pattern p
                        = Pattern.compile(
                                "(?i)" + Pattern.quote(word)
                        );

                Matcher m = p.matcher(value);

                // Every occurrence is recorded, so hits from different words may overlap and are
                // merged below.
                while (m.find()) {
                    matchRanges.add(
                            new int[]{
                                m.start(),
                                m.end()
                            }
                    );
                }

            } catch (Exception ignored) {
            }
        }

        if (matchRanges.isEmpty()) {
            super.getTableCellRendererComponent(t, value, isSelected, hasFocus, r, c);
            return this;
        }

        matchRanges.sort(
                (a, b) -> Integer.compare(a[0], b[0])
        );

        List<int[]> mergedRanges = new ArrayList<>();

        int[] currentRange = matchRanges.get(0);

        mergedRanges.add(currentRange);

        for (int i = 1; i < matchRanges.size(); i++) {

            int[] nextRange
                    = matchRanges.get(i);

            // Ranges are merged only when the next one starts strictly before the current end. For
            // example [0,3] and [2,5] become [0,5], while [0,3] and [3,6] stay separate spans. The
            // merged array is changed in place.
            if (nextRange[0] < currentRange[1]) {
                currentRange[1]
                        = Math.max(
                                currentRange[1],
                                nextRange[1]
                        );
            } else {
                currentRange = nextRange;
                mergedRanges.add(currentRange);
            }
        }

        StringBuilder html
                = new StringBuilder("<html>");

        // lastEnd marks where the previous span ended, so the text between spans is copied exactly
        // once. The tail after the last span is appended after the loop.
        int lastEnd = 0;

        for (int[] range : mergedRanges) {

            html.append(value, lastEnd, range[0]);

            html.append(
                    "<font style='background-color:#FFFF00;'>"
            );

            html.append(value, range[0], range[1]);

            html.append("</font>");

            lastEnd = range[1];
        }

        html.append(value.substring(lastEnd));

        html.append("</html>");

        super.getTableCellRendererComponent(
                t,
                html.toString(),
                isSelected,
                hasFocus,
                r,
                c
        );

        return this;
    }
}
