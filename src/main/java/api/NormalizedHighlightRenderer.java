/*
 * Renders one column with the words from two text fields highlighted, ignoring case and the
 * differences that AppUtils.normalizeText removes. Both the cell text and each query word pass
 * through normalizeText and are lowercased before a literal search. The match ranges are sorted
 * and merged, then cut from the original cell text, so the displayed HTML keeps its accents.
 * Highlighting needs the target column and non-blank text in the primary field. Text in the
 * secondary field alone never triggers it.
 */
package api;

import telrotia.RestrictedTextField;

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

public final class NormalizedHighlightRenderer extends DefaultTableCellRenderer {

    private final JTextField primaryField;
    private final JTextField secondaryField;
    /**
     * Compared with the view column index JTable passes in.
     */
    private int targetColumn;

    public NormalizedHighlightRenderer(RestrictedTextField primaryField, JTextField secondaryField, int targetColumn) {
        this.primaryField = primaryField;
        this.secondaryField = secondaryField;
        this.targetColumn = targetColumn;
    }

    @Override
    public final Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        String rawValue = Objects.toString(value, "");

        // Solo procesa si estás en la columna objetivo y hay texto en el campo principal
        if (column != targetColumn || primaryField == null || primaryField.getText().trim().isEmpty()) {
            return super.getTableCellRendererComponent(table, rawValue, isSelected, hasFocus, row, column);
        }

        // Obtener textos de los campos
        String secondaryText = "";
        if (secondaryField != null && !secondaryField.getText().trim().isEmpty()) {
            secondaryText = secondaryField.getText();
        }
        
        String primaryText = primaryField.getText();

        // Une ambos textos y los separa en palabras
        String fullQuery = secondaryText + " " + primaryText;
        // Runs of whitespace never produce empty words in the middle. A leading separator still
        // yields one empty first word: with no secondary text, " abc" gives "" and "abc". That
        // empty word is skipped.
        String[] words = fullQuery.split("\\s+");
        Set<String> uniqueWords = new LinkedHashSet<>(Arrays.asList(words));

        // Normalizar el texto que se va a pintar
        String normalizedRawValue = AppUtils.normalizeText(rawValue).toLowerCase();

        List<int[]> matchRanges = new ArrayList<>();

        for (String word : uniqueWords) {
            if (word.isEmpty() || word.equalsIgnoreCase("F") || word.equalsIgnoreCase("FF")) {
                continue;
            }

            // Normalizar la palabra igual que el texto de la celda
            String normalizedWord = AppUtils.normalizeText(word).toLowerCase();

            try {
                // Crear el patrón con la palabra ya normalizada
                Pattern p = Pattern.compile(Pattern.quote(normalizedWord));
                Matcher m = p.matcher(normalizedRawValue);

                while (m.find()) {
                    matchRanges.add(new int[]{m.start(), m.end()});
                }
            } catch (Exception ignored) {}
        }

        if (matchRanges.isEmpty()) {
            return super.getTableCellRendererComponent(table, rawValue, isSelected, hasFocus, row, column);
        }

        // Fusionar rangos superpuestos
        matchRanges.sort((a, b) -> Integer.compare(a[0], b[0]));
        List<int[]> mergedRanges = new ArrayList<>();
        int[] currentRange = matchRanges.get(0);
        mergedRanges.add(currentRange);

        for (int i = 1; i < matchRanges.size(); i++) {
            int[] nextRange = matchRanges.get(i);
            // Only ranges that overlap are merged: [0,3] and [2,5] become [0,5], while [0,3] and
            // [3,6] stay apart.
            if (nextRange[0] < currentRange[1]) {
                currentRange[1] = Math.max(currentRange[1], nextRange[1]);
            } else {
                currentRange = nextRange;
                mergedRanges.add(currentRange);
            }
        }

        // Construir el HTML sobre el texto ORIGINAL (rawValue) para que se vea con los acentos
        StringBuilder html = new StringBuilder("<html>");
        int lastEnd = 0;
        for (int[] range : mergedRanges) {
            // The offsets come from the normalized string but cut rawValue. They line up only
            // while normalization and lowercasing keep every character at the same position.
            html.append(rawValue, lastEnd, range[0]);
            html.append("<font style='background-color:#FFFF00;'>");
            html.append(rawValue, range[0], range[1]);
            html.append("</font>");
            lastEnd = range[1];
        }
        html.append(rawValue.substring(lastEnd));
        html.append("</html>");

        return super.getTableCellRendererComponent(table, html.toString(), isSelected, hasFocus, row, column);
    }
}
