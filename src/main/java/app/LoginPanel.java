/*
 * Builds a login form: an image above a two-by-two grid that pairs the user and password labels
 * with their fields. Key listeners chain the two fields. Enter in a non-empty user field moves
 * focus to the password field, and Enter in a non-empty password field calls
 * AppUtils.triggerAction(9,1). Callers then read the entries through getUser and getPassword and
 * reset them with clearFields or clearPassword.
 */
package app;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public final class LoginPanel extends JPanel implements FocusListener {    

    private JPanel     formPanel;
    private IconLabel  userLabel,passwordLabel;
    private RestrictedTextField userField;
    private JPasswordField  passwordField;
    
    public LoginPanel(){
        super(new BorderLayout());
        formPanel     = new JPanel(new GridLayout(2,2));
        
        // Bold 18-point font in the shared font family, applied only to the password field; the
        // other widgets take their sizes from their own constructors.
        Font jlabelFont       = new Font(AppStrings.FONT_FAMILY,Font.BOLD,18);

        userLabel     = new IconLabel(AppStrings.USER_LABEL+" : ",22);
        userField     = new RestrictedTextField("",10,25,18);
        passwordLabel = new IconLabel(AppStrings.PASSWORD_LABEL+" : ",22);
        passwordField = new JPasswordField(); passwordField.setFont(jlabelFont);
        
        userField.setToolTipText("VENTAMAX");
        
        formPanel.add(userLabel);            formPanel.add(userField);
        formPanel.add(passwordLabel);        formPanel.add(passwordField);
        
        this.add(new JLabel(AppUtils.loadIcon("login.png")),BorderLayout.NORTH);
        this.add(formPanel,BorderLayout.CENTER);
        
        passwordField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) { }
        });
        // keyTyped is used because it carries the typed character, and Enter arrives as the char
        // value of VK_ENTER. An Enter typed while the user field is empty does nothing, so focus
        // stays there.
        userField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if( userField.getText().isEmpty() == false )
                if( e.getKeyChar()==(char)KeyEvent.VK_ENTER) passwordField.requestFocus();    
            }
        });        
        passwordField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // The action fires only when Enter is typed with a non-empty password; the user
                // field is not checked here, so callers that need both entries should use
                // isFormFilled.
                if( e.getKeyChar()==(char)KeyEvent.VK_ENTER){
                if( passwordField.getText().isEmpty()==false  ){
                    AppUtils.triggerAction(9,1);
                }
                }
            }
        });
        userField.addFocusListener(this);
        passwordField.addFocusListener(this);
    }
    
    /**
     * True only when both fields hold at least one character; spaces count as content.
     */
    public boolean isFormFilled(){
        return !passwordField.getText().isEmpty() && !userField.getText().isEmpty();
    }
    
    public String getUser(){
        return userField.getText();
    }
    /**
     * Upper-cased, so "abc" and "ABC" give the same result; getUser returns the user text
     * unchanged.
     */
    public String getPassword(){
        return passwordField.getText().toUpperCase();
    }
    public final void clearFields(){
        userField.setText("");
        passwordField.setText("");
    }
    /**
     * Leaves the user name in place so that only the password has to be typed again.
     */
    public final void clearPassword(){
        passwordField.setText("");
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
    }
    
}
