package telrotia;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Pide un texto con el título e ícono dados. {@link #getInput()} da el texto escrito, o "" si se
 * canceló.
 */
public final class TextInputDialog {

    private final String title;
    private final String iconFile;
    private String input = "";

    public TextInputDialog(String title, String iconFile) {
        this.title = title;
        this.iconFile = iconFile;
    }

    public void askText(Component parent, String initial) {
        // With values null this asks for free text, with initial filled in.
        Object answer = OptionDialog.showOption(parent, title + " : ", title, JOptionPane.QUESTION_MESSAGE,
                api.AppUtils.loadIcon(iconFile), null, initial);
        // Cancel, close and an empty entry all leave "". Typed text is trimmed.
        this.input = answer == null ? "" : answer.toString().trim();
    }

    public String getInput() {
        return input;
    }
}
