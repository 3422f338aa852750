/*
 * Paints a button as its image icon clipped to a rounded rectangle, darkened while pressed and
 * outlined with a gray border. The constructor turns off the standard fill, border and focus
 * painting so paintComponent draws everything itself. Buttons without an ImageIcon, or with no
 * size yet, fall back to the standard painting.
 */
package vista.venta_productos.tiles;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.ImageIcon;
import javax.swing.JButton;

final class RoundedIconButton extends JButton {

    RoundedIconButton() {
        // With these off and the button not opaque, the parent shows through outside the rounded
        // corners.
        this.setContentAreaFilled(false);
        this.setBorderPainted(false);
        this.setFocusPainted(false);
        this.setOpaque(false);
    }

    @Override
    protected final void paintComponent(Graphics g) {
        if (getIcon() == null || !(getIcon() instanceof ImageIcon)) {
            super.paintComponent(g);
            return;
        }
        
        // On this path the button's own text is not drawn; only the image, the pressed tint and
        // the border are.
        int w = getWidth(), h = getHeight();
        // A zero or negative size would leave nothing to clip to, so the default painting is used.
        if (w <= 0 || h <= 0) {
            super.paintComponent(g);
            return;
        }
        
        // 14 is the arc width and height of each corner.
        final float radius = 14f;
        RoundRectangle2D.Float clip = new RoundRectangle2D.Float(0, 0, w, h, radius, radius);
        
        // dibujar la imagen recortada
        Image icon = ((ImageIcon) getIcon()).getImage();
        
        // Each layer draws on its own copy of the Graphics, disposed in finally, so clips and
        // hints do not leak into the caller's context.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.clip(clip);
            // dibujar imagen escalada al tamaño final (si no coincide, se escala)
            if (((ImageIcon) getIcon()).getIconWidth() == w && ((ImageIcon) getIcon()).getIconHeight() == h) {
                g2.drawImage(icon, 0, 0, this);
            } else {
                g2.drawImage(icon, 0, 0, w, h, this);
            }
        } finally {
            g2.dispose();
        }
        
        // si está presionado -> oscurecer
        if (getModel().isPressed()) {
            Graphics2D gp = (Graphics2D) g.create();
            try {
                gp.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                gp.clip(clip);
                // An alpha of 50 out of 255 gives a light dark tint over the image.
                gp.setColor(new Color(0, 0, 0, 50));
                gp.fillRoundRect(0, 0, w, h, (int) radius, (int) radius);
            } finally {
                gp.dispose();
            }
        }
        
        // dibujar borde sutil
        Graphics2D gborder = (Graphics2D) g.create();
        try {
            gborder.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            gborder.clip(clip);
            gborder.setColor(Color.GRAY);
            // A 2-pixel stroke with round caps and joins, drawn inset by 1 so it stays inside the
            // clip.
            gborder.setStroke(new BasicStroke(2f, 1, 1));
            gborder.draw(new RoundRectangle2D.Float(1, 1, w - 2, h - 2, radius, radius));
        } finally {
            gborder.dispose();
        }
    }
}
