/*
 * Shows a modal two-by-two grid of icon buttons, each opening a fixed web page through
 * AppUtils.openUrl. The constructor builds and shows the dialog, blocking until it closes. All
 * four buttons report to actionPerformed, which matches the event source to pick the page.
 */
package vista.mi_negocio.configuracion;

import api.AppUtils;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import telrotia.IconButton;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

public final class SocialLinksDialog extends JDialog implements ActionListener {

    private IconButton
            youtubeButton,
            facebookButton,
            tiktokButton,
            websiteButton;

    public SocialLinksDialog(JFrame parent, String title, boolean modal) {
        super(parent, title, true);
        super.setIconImage(AppUtils.loadImage("icon.png"));
        super.setLayout(new GridLayout(2, 2));

        facebookButton = new IconButton("", "/i/facebook_50x50.png", "");
        youtubeButton = new IconButton("", "/i/youtube_50x50.png", "");
        tiktokButton = new IconButton("", "/i/tiktok_50x50.png", "");
        websiteButton = new IconButton("", "/i/icon_50x50.png", "");

        // Add order fills the grid row by row: the first two buttons make the top row, the website
        // and the last button the bottom row.
        add(facebookButton);
        add(tiktokButton);
        add(websiteButton);
        add(youtubeButton);

        facebookButton.addActionListener(this);
        tiktokButton.addActionListener(this);
        websiteButton.addActionListener(this);
        youtubeButton.addActionListener(this);

        super.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        super.pack();
        // A null reference centres the dialog on the screen rather than on the parent frame.
        super.setLocationRelativeTo(null);
        super.setVisible(true);
        super.setModal(true);
    }

    @Override
    public final void actionPerformed(ActionEvent evento) {
        if (evento.getSource() == facebookButton) {
            // Each button is disabled for a while before its page opens, so repeated clicks do not
            // open the same page several times.
            AppUtils.disableTemporarily(facebookButton, 5);
            AppUtils.openUrl("https://www.facebook.com/tiendademo");
        }
        if (evento.getSource() == tiktokButton) {
            AppUtils.disableTemporarily(tiktokButton, 5);
            AppUtils.openUrl("https://www.tiktok.com/@tiendademo");
        }
        if (evento.getSource() == websiteButton) {
            AppUtils.disableTemporarily(websiteButton, 5);
            AppUtils.openUrl("https://tiendademo.example/");
        }
        if (evento.getSource() == youtubeButton) {
            AppUtils.disableTemporarily(youtubeButton, 5);
            AppUtils.openUrl("https://www.youtube.com/@tiendademo");
        }
    }

}
