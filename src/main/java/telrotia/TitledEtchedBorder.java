/*
 * Builds a TitledBorder around an etched border, with its title centered on the top edge in a
 * plain 20-point font.
 */
package telrotia;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

/** 
 * Provee un borde etched con titulo 
 **/
public final class TitledEtchedBorder extends TitledBorder
{

    public TitledEtchedBorder(final String title)
    {
        super( BorderFactory.createEtchedBorder(), title, TitledBorder.CENTER, TitledBorder.TOP, new Font("Font", Font.PLAIN, 20) );
    }
}
