/*
 * JLabel subclass that applies a bold font at a chosen size and can show an icon, with the text
 * placed left of it. The four-argument constructor ties the label to a text field: clicking the
 * label focuses the field, and the field's focus switches the label between a focus icon and a
 * default icon.
 */
package telrotia;

import api.AppFonts;
import api.AppStrings;
import api.AppUtils;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public final class IconLabel extends JLabel {
    /**
     * Font size used by the constructor that takes only text and an icon path.
     */
    private static int defaultFontSize = 16;

    public IconLabel(String text) {
        super(text);
        this.setFont(AppFonts.getFont());
    }

    public IconLabel(String text,int fontSizeDef) {
        super(text);
        this.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD,fontSizeDef));
    }
    
    public IconLabel(String text, String defaultIconPath) {
        super(text);
        this.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD,defaultFontSize));
        // The path must be non-null, since isEmpty is called on it; an empty path means no icon.
        if (!defaultIconPath.isEmpty()) {
            var defaultIcon = AppUtils.loadIcon(defaultIconPath);
            if (defaultIcon != null) {
                this.setIcon(defaultIcon);
            }
        }
        this.setHorizontalTextPosition(SwingConstants.LEFT);
    } 
    
    public IconLabel(String text, String defaultIconPath, int fontSizeDef) {
        super(text);
        this.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD,fontSizeDef));
        if (!defaultIconPath.isEmpty()) {
            var defaultIcon = AppUtils.loadIcon(defaultIconPath);
            if (defaultIcon != null) {
                this.setIcon(defaultIcon);
            }
        }
        this.setHorizontalTextPosition(SwingConstants.LEFT);
    }
    
    public IconLabel(String focusIconPath,String defaultIconPath, JTextField targetTf, int fontSizeDef) {
        // Delegates with empty text and focusIconPath, so the focus icon is set first and replaced
        // at the end according to the field's focus.
        this("",focusIconPath,fontSizeDef);    
        final JTextField field = targetTf;
        final IconLabel label = this;
        // Both icons are loaded once and reused by the listeners; a null result makes setIcon
        // remove the icon.
        final ImageIcon focusIcon = AppUtils.loadIcon(focusIconPath);
        final ImageIcon defaultIcon = AppUtils.loadIcon(defaultIconPath);
        // With a null field the label keeps the focus icon and gets no cursor or listeners.
        if (field != null) {
            label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            label.setLabelFor(field);
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    field.requestFocusInWindow();
                }
            });
            field.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    label.setIcon(focusIcon);
                }
                @Override
                public void focusLost(FocusEvent e) {
                    label.setIcon(defaultIcon);
                }
            });
            // Sets the starting icon from the current focus state, since the listener reacts only
            // to later focus changes.
            label.setIcon(field.isFocusOwner() ? focusIcon : defaultIcon);
               
        }
    }
}
