/*
 * Supplies JavaMail with the user name and password given at construction each time the mail
 * Session needs to authenticate, for the regular send path.
 */
package app.core;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

final class EmailCredentialsAuthenticator extends Authenticator {
    private String username;
    private String password;

    EmailCredentialsAuthenticator(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }
}
