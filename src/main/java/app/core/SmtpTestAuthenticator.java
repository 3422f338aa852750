/*
 * Supplies JavaMail with the user name and password captured at construction whenever the
 * test-mail Session asks for credentials.
 */
package app.core;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

// Autenticador usado por el correo de prueba
final class SmtpTestAuthenticator extends Authenticator {
    private String username;
    private String password;

    SmtpTestAuthenticator(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }
}
