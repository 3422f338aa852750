/*
 * Scales an image to fit a fixed target box and draws a text caption along its bottom edge over a
 * horizontal white gradient strip. scaleToFit keeps the aspect ratio, shrinks the image by halving
 * in bicubic steps and, when the fitted size does not fill the box, centers it on a transparent
 * canvas of the box size. Each overlay method calls scaleToFit first, paints that background,
 * fills a strip as tall as the caption label's preferred height, then paints the label into the
 * strip.
 */
package telrotia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Compositor de imágenes con superposición de texto.
 *
 * <p>La clase recibe dimensiones objetivo en la construcción, escala la imagen para que
 * quepa en ellas (centrándola si sobra espacio) y dibuja el texto en una franja inferior
 * con fondo de gradiente.
 *
 * <p><b>Renderizado del texto</b>
 * <ul>
 *   <li>El texto se pinta mediante un {@link javax.swing.JLabel} sin opacidad propia.</li>
 *   <li>El gradiente va de blanco translúcido a blanco casi opaco, o al color indicado.</li>
 * </ul>
 */
public final class ImageTextOverlay 
{
    /**
     * Box size fixed at construction; every image from scaleToFit is fitted to these dimensions.
     */
    private int targetWidth;
    private int targetHeight;
    private Image fallbackImage;

    public ImageTextOverlay( final int width, final int height ) 
    {
        targetWidth     = width;  		
        targetHeight    = height;
        fallbackImage = null;
    }

    private Image scaleToFit( final Image image ) 
    {
        if ( image == null ) return this.fallbackImage;

        // The smaller ratio decides which side touches the box, so the aspect ratio is kept; for a
        // 400x300 image in a 200x200 box, widthRatio is 0.5 and heightRatio about 0.667, giving a
        // fitted size of 200x150.
        final double widthRatio      = (double) this.targetWidth  / image.getWidth( null );  //anchura
        final double heightRatio     = (double) this.targetHeight / image.getHeight( null ); //altura

        final int    targetW;
        final int    targetH;
        if ( widthRatio < heightRatio )
        { 
            targetW = this.targetWidth;
            targetH = (int) ( image.getHeight( null )  * widthRatio  );
        }
        else 
        {
            targetW = (int) ( image.getWidth(null )  * heightRatio );
            targetH = this.targetHeight;
        }

        int w    = image.getWidth( null );   //anchura
        int h    = image.getHeight(null);    //altura

        Image swapper        = image;
        int   swapperW       = image.getWidth( null );  //anchura
        int   swapperH       = image.getHeight( null ); //altura

        BufferedImage tmp                = null;
        Graphics2D    g2d                = null;

        // Reducción progresiva a la mitad hasta alcanzar el tamaño objetivo
        do 
        {
            // Each pass halves a side that is still above its target, but never below the target;
            // a side already at or under its target jumps straight to it. For 1000x800 fitted to
            // 200x160 the passes give 500x400, 250x200, then 200x160.
            if ( w > targetW ) 
            { 
                w /= 2; 
                if ( w < targetW ) w = targetW;
            }
            else
            {
                w = targetW;
            }

            if ( h > targetH ) 
            { 
                h /= 2; 
                if ( h < targetH )  h = targetH;
            }
            else
            {
                h = targetH;
            }

            // The buffer is allocated once at the first pass size and reused; later passes read
            // from its top-left swapperW x swapperH region and draw smaller into the same place,
            // so the buffer can stay larger than the fitted size.
            if ( tmp == null ) 
            {
                tmp           = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
                g2d           = tmp.createGraphics();
                           
                g2d.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
                g2d.setRenderingHint( RenderingHints.KEY_RENDERING,     RenderingHints.VALUE_RENDER_QUALITY );
            }

            // Scales the source region 0,0 to swapperW,swapperH into the destination region 0,0 to
            // w,h.
            g2d.drawImage( swapper, 0, 0, w, h, 0, 0, swapperW,  swapperH,  null );

            swapperW = w;
            swapperH = h;
            swapper  = tmp;

        } while ( w != targetW || h != targetH );

        g2d.dispose();

        // Because tmp keeps its first pass size, this branch runs whenever that size is not
        // exactly the box. It copies only the top-left targetW x targetH region and centers it;
        // for 200x150 in a 200x200 box the offsets are 0 and 25.
        if ( this.targetWidth != tmp.getWidth() || this.targetHeight != tmp.getHeight() ) 
        {
            final BufferedImage bufferedImage = new BufferedImage(   this.targetWidth, this.targetHeight, BufferedImage.TYPE_INT_ARGB );
            final int           xw            = this.targetWidth  > targetW ? ( this.targetWidth  - targetW ) /2 : 0;
            final int           yh            = this.targetHeight > targetH ? ( this.targetHeight - targetH ) /2 : 0;

            final Graphics2D    g2d2;

            g2d2 = bufferedImage.createGraphics();                   
            g2d2.setRenderingHint( RenderingHints.KEY_INTERPOLATION,  RenderingHints.VALUE_INTERPOLATION_BICUBIC );
            g2d2.setRenderingHint( RenderingHints.KEY_RENDERING,      RenderingHints.VALUE_RENDER_QUALITY );
            g2d2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,   RenderingHints.VALUE_ANTIALIAS_ON );
            g2d2.drawImage( swapper, xw, yh, xw + targetW, yh + targetH, 0, 0, targetW, targetH, null );

            g2d2.dispose();

            return bufferedImage;
        }
        // Reached only when the first pass buffer already equals the box size, so swapper is that
        // buffer.
        return swapper;
    }

    // =========================================================================
    // Implementación de renderizado
    // =========================================================================

    public Image overlayText( final Image image, final String text ) 
    {
        // A scale of 1.0 leaves the label's default font size.
        return this.overlayTextScaled( image, text, 1.0f );
    }

    public Image overlayTextScaled( final Image image, final String text, final float scale ) 
    {
        final Image           bg                = this.scaleToFit( image );
        final BufferedImage   result               = new BufferedImage(  bg.getWidth( null ),   bg.getHeight( null ), BufferedImage.TYPE_INT_ARGB );
        final Graphics2D      g2d               = result.createGraphics();
                              
        final JLabel          lbl               = new JLabel();
        lbl.setOpaque(false);
        lbl.setText( text ); 
        // Only scales above 1.0 enlarge the font; 1.0 or less keeps the default size.
        if ( scale > 1.0f ) lbl.setFont( lbl.getFont().deriveFont( lbl.getFont().getSize2D() * scale ) );
        lbl.setHorizontalAlignment( SwingConstants.CENTER );
        lbl.setVerticalAlignment(   SwingConstants.BOTTOM );
                              
        final Dimension       d                 = lbl.getPreferredSize();     	
        // The strip spans the full image width and is as tall as the label's preferred height for
        // this text and font.
        lbl.setBounds( 0, 0, result.getWidth(), d.height ); 
        final Color           color1            = new Color( 255, 255, 255,  64);            
        final Color           color2            = new Color( 255, 255, 255, 208);            
        // Cyclic gradient from alpha 64 at the left edge to alpha 208 at mid-width, then back to
        // 64 at the right edge, so the strip is most opaque in the middle.
        final GradientPaint   gradientPaint     = new GradientPaint( new Point(0,0), color1, new Point( lbl.getWidth() / 2, 0), color2, true);
                             
        g2d.drawImage( bg, 0, 0, null );
        // Moves the origin to the top of the bottom strip, so the fill and the label paint in
        // strip-local coordinates.
        g2d.translate( 0, result.getHeight()  - lbl.getHeight());
        g2d.setPaint( gradientPaint );
        g2d.fillRect( 0, 0, result.getWidth(), lbl.getHeight() );
        // The label has no parent and is painted straight into the image graphics using its own
        // bounds.
        lbl.paint(g2d);    
        g2d.dispose();
        return result;
    }

    /**
     * Same layout as overlayTextScaled without font scaling; the gradient runs from translucent
     * white at the edges to the given color at mid-width.
     */
    public Image overlayTextColored( final Image image, final String text, final Color color ) 
    {
        final Image           bg               = scaleToFit( image );
        final BufferedImage   result              = new BufferedImage( bg.getWidth( null ),  bg.getHeight( null ),  BufferedImage.TYPE_INT_ARGB );
        final Graphics2D      g2d              = result.createGraphics();
                              
        final JLabel          lbl              = new JLabel();
        lbl.setOpaque(false);
        lbl.setText( text );
        lbl.setHorizontalAlignment( SwingConstants.CENTER );
        lbl.setVerticalAlignment(   SwingConstants.BOTTOM );
                             
        final Dimension       d                = lbl.getPreferredSize();     	
        lbl.setBounds( 0, 0, result.getWidth(), d.height ); 
        final Color           transparent      = new Color( 255, 255, 255, 64);            
        final GradientPaint   gradientPaint    = new GradientPaint( new Point(0,0), transparent, new Point( lbl.getWidth() / 2, 0), color, true);
                             
        g2d.drawImage( bg, 0, 0, null );
        g2d.translate( 0, result.getHeight() - lbl.getHeight() );
        g2d.setPaint( gradientPaint );
        g2d.fillRect( 0, 0, result.getWidth(), lbl.getHeight() );
        lbl.paint(g2d);    
        g2d.dispose();
        return result;
    }
}
