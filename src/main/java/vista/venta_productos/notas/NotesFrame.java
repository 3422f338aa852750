/*
 * Keeps a single always-on-top, fixed-size window that shows a notes panel. show builds the frame
 * with the given panel on the first call. On later calls it only brings the existing window
 * forward, visible and un-minimized, and ignores the panel passed in.
 */
package vista.venta_productos.notas;

import api.AppUtils;

import java.awt.BorderLayout;

import javax.swing.JFrame;

public final class NotesFrame extends JFrame
{

    /**
     * Shared by every show call and kept once created.
     */
    private static NotesFrame instance = null;
    private NotesPanel panel = null;

    public static NotesFrame show(NotesPanel panel)
    {
        if(instance == null)
        {
            instance = new NotesFrame(panel);
        }

        instance.toFront();
        instance.setVisible(true);
        instance.setExtendedState(NotesFrame.NORMAL);

        return instance;
    }

    private NotesFrame(NotesPanel panel)
    {
        super();
        this.panel = panel;

        this.setTitle("NOTAS");
        this.setLayout ( new BorderLayout() );
        this.setSize ( 720 , 520 );
        this.setLocationRelativeTo ( null );
        this.setVisible ( true );
        this.setAlwaysOnTop ( true );
        this.setResizable ( false );
        this.toFront();
        this.setIconImage(AppUtils.loadIcon("info.png").getImage());

        super.add(this.panel,BorderLayout.CENTER);

    }

}
