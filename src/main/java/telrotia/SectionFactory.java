/*
 * Builds the common frame of the ticket editors: createSection puts a bold title above a body
 * inside a rounded, padded border, and layout places a preview pane beside a scrolling form in a
 * host panel. layout reads the preferred widths of content and buttons once, so it must run after
 * they hold their components; widgets added later do not widen the form. The other layout-named
 * methods are aliases of layout, and no state is kept between calls.
 */
package telrotia;

import api.AppStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * Tarjetas con título y acomodo común de los editores de ticket: la vista previa a la izquierda
 * y el formulario desplazable a la derecha.
 */
public final class SectionFactory {

    /**
     * The private constructor prevents instances; only the static methods are used.
     */
    private SectionFactory() {
    }

    public static JComponent createSection(String title, JComponent body) {
        // The 6-pixel gaps separate the title from the body.
        JPanel section = new JPanel(new BorderLayout(6, 6));
        // The outer 1-pixel line has rounded corners (true); the inner empty border pads 8 pixels
        // above and below and 12 pixels left and right.
        section.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(215, 222, 230), 1, true),
                BorderFactory.createEmptyBorder(8, 12, 8, 12)));
        JLabel header = new JLabel(title);
        header.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
        header.setForeground(new Color(50, 70, 100));
        section.add(header, BorderLayout.NORTH);
        section.add(body, BorderLayout.CENTER);
        return section;
    }

    /**
     * Coloca la vista previa (oeste) y el formulario (centro) en el centro del panel anfitrión,
     * que usa BorderLayout. El formulario toma el ancho preferido de su contenido; la vista previa
     * se muestra según el botón, y cada editor la muestra u oculta después.
     */
    public static void layout(JPanel host, JPanel content, JPanel buttons, JScrollPane preview,
            JScrollPane contentScroll, JToggleButton previewToggle) {
        // Only the starting visibility is taken from the toggle; nothing here listens to it, so
        // each editor updates the preview itself when it is pressed.
        preview.setVisible(previewToggle.isSelected());
        // Width is the wider of content and buttons plus room for the vertical scrollbar and the
        // scroll pane's side insets, so the form fits without a horizontal bar; e.g. content 400,
        // buttons 380, scrollbar 15, insets 1 and 1 gives 417.
        int width = Math.max(content.getPreferredSize().width, buttons.getPreferredSize().width)
                + contentScroll.getVerticalScrollBar().getPreferredSize().width
                + contentScroll.getInsets().left + contentScroll.getInsets().right;
        // Only the width is fixed; the current preferred height is kept, and the CENTER position
        // still stretches the scroll pane vertically.
        contentScroll.setPreferredSize(new Dimension(width, contentScroll.getPreferredSize().height));
        // The 8-pixel horizontal gap separates preview and form.
        JPanel center = new JPanel(new BorderLayout(8, 0));
        center.add(preview, BorderLayout.WEST);
        center.add(contentScroll, BorderLayout.CENTER);
        // The host is expected to use BorderLayout, since CENTER only has meaning there.
        host.add(center, BorderLayout.CENTER);
    }

    /**
     * Aliases of layout with the same arguments and effect.
     */
    public static void layoutPanels(JPanel host, JPanel content, JPanel buttons, JScrollPane preview, JScrollPane contentScroll, JToggleButton previewToggle) { layout(host, content, buttons, preview, contentScroll, previewToggle); }

    public static void buildSplitLayout(JPanel host, JPanel content, JPanel buttons, JScrollPane preview, JScrollPane contentScroll, JToggleButton previewToggle) { layout(host, content, buttons, preview, contentScroll, previewToggle); }

    public static void buildLayout(JPanel host, JPanel content, JPanel buttons, JScrollPane preview, JScrollPane contentScroll, JToggleButton previewToggle) { layout(host, content, buttons, preview, contentScroll, previewToggle); }

    public static void installLayout(JPanel host, JPanel content, JPanel buttons, JScrollPane preview, JScrollPane contentScroll, JToggleButton previewToggle) { layout(host, content, buttons, preview, contentScroll, previewToggle); }

    public static void setupLayout(JPanel host, JPanel content, JPanel buttons, JScrollPane preview, JScrollPane contentScroll, JToggleButton previewToggle) { layout(host, content, buttons, preview, contentScroll, previewToggle); }

    public static void arrangeLayout(JPanel host, JPanel content, JPanel buttons, JScrollPane preview, JScrollPane contentScroll, JToggleButton previewToggle) { layout(host, content, buttons, preview, contentScroll, previewToggle); }

    public static void layoutWithPreview(JPanel host, JPanel content, JPanel buttons, JScrollPane preview, JScrollPane contentScroll, JToggleButton previewToggle) { layout(host, content, buttons, preview, contentScroll, previewToggle); }
}
