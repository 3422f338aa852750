/*
 * Overlays a hint label on a text component and shows or hides it as the document's length and the
 * component's focus change. The constructor registers the label as focus and document listener and
 * adds it as the component's child under a BorderLayout. It also forwards mouse presses, releases,
 * clicks and drags to the component, so the hint does not block caret placement or selection. The
 * focus and insert/remove callbacks all call updateVisibility, which alone decides visibility. The
 * public constructor always uses ALWAYS mode.
 */
package telrotia.placeholder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Etiqueta dentro de un JTextComponent que muestra un texto de placeholder cuando
 * el componente está vacío. Provee control de visibilidad, estilo y transparencia.
 */
public final class PlaceholderLabel extends JLabel implements FocusListener, DocumentListener {

    /**
     * ALWAYS shows the hint whenever the document is empty; WHEN_FOCUSED and WHEN_UNFOCUSED show
     * it only with or without focus.
     */
    public static final class VisibilityMode {
        public static final int ALWAYS = 1;
        public static final int WHEN_FOCUSED = 2;
        public static final int WHEN_UNFOCUSED = 3;
    }

    private JTextComponent component;
    private Document document;
    private int mode;
    private boolean hideOnFocus;
    private int focusLostCount;

    public PlaceholderLabel(String text, JTextComponent component) {
        this(text, component, VisibilityMode.ALWAYS);
    }

    /**
     * Font, foreground and insets are copied once here, and nothing shown updates them afterwards.
     */
    private PlaceholderLabel(String text, JTextComponent component, int mode) {
        this.component = component;
        this.mode = mode;
        this.document = component.getDocument();

        setText(text);
        setFont(component.getFont());
        setForeground(component.getForeground());
        // An empty border equal to the component's insets lines the hint up with where typed text
        // starts.
        setBorder(new EmptyBorder(component.getInsets()));
        setHorizontalAlignment(SwingConstants.LEADING);

        component.addFocusListener(this);
        document.addDocumentListener(this);

        // Redirigir eventos de mouse al componente de texto
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Focus is requested before forwarding the press, so clicking the hint focuses the
                // field; each event is converted to the component's coordinates.
                component.requestFocusInWindow();
                component.dispatchEvent(SwingUtilities.convertMouseEvent(PlaceholderLabel.this, e, component));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                component.dispatchEvent(SwingUtilities.convertMouseEvent(PlaceholderLabel.this, e, component));
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                component.dispatchEvent(SwingUtilities.convertMouseEvent(PlaceholderLabel.this, e, component));
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                component.dispatchEvent(SwingUtilities.convertMouseEvent(PlaceholderLabel.this, e, component));
            }
        });

        // This replaces the component's layout, and the label, added without a constraint, fills
        // the center.
        component.setLayout(new BorderLayout());
        component.add(this);
        // Sets the initial visibility from the current content and focus.
        updateVisibility();
    }

    /** Aplica transparencia media (50%) al color del texto. */
    public final void applyHalfOpacity(float opacity) {
        // el valor recibido no se usa; siempre aplica alfa 127
        setForegroundAlpha(127);
    }

    /** Establece el alfa del color de primer plano con clamping manual. */
    private void setForegroundAlpha(int alpha) {
        // Alpha is clamped to 0..255 because the Color constructor rejects values outside that
        // range; red, green and blue stay unchanged.
        if (alpha > 255) {
            alpha = 255;
        } else if (alpha < 0) {
            alpha = 0;
        }
        Color color = getForeground();
        super.setForeground(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
    }

    /** Aplica estilo en negrita e itálica al texto. */
    public final void applyBoldItalic(int newStyle) {
        int style = Font.BOLD | Font.ITALIC; // 3
        // deriveFont(int) keeps the current size and family, and the style is bold plus italic
        // whatever the argument.
        setFont(getFont().deriveFont(style));
    }

    private void updateVisibility() {
        // Any text hides the hint, regardless of focus or mode.
        if (document.getLength() > 0) {
            setVisible(false);
            return;
        }
        boolean hasFocus = component.hasFocus();
        if (hasFocus) {
            if (mode == VisibilityMode.ALWAYS || mode == VisibilityMode.WHEN_FOCUSED) {
                setVisible(true);
            } else {
                setVisible(false);
            }
        } else {
            if (mode == VisibilityMode.ALWAYS || mode == VisibilityMode.WHEN_UNFOCUSED) {
                setVisible(true);
            } else {
                setVisible(false);
            }
        }
    }

    @Override
    public final void focusGained(FocusEvent e) {
        updateVisibility();
    }

    @Override
    public final void focusLost(FocusEvent e) {
        focusLostCount++;
        updateVisibility();
    }

    @Override
    public final void insertUpdate(DocumentEvent e) {
        updateVisibility();
    }

    @Override
    public final void removeUpdate(DocumentEvent e) {
        updateVisibility();
    }

    /**
     * Attribute changes leave the document length unchanged, so visibility needs no update.
     */
    @Override
    public final void changedUpdate(DocumentEvent e) {
        // no-op
    }
}
