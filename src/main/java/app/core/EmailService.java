/*
 * Sends plain-text mail, optionally with one file attached, on a background thread, using SMTP
 * settings read from the application's email properties. A second entry point sends a fixed test
 * message using settings passed in by the caller, and reports the outcome through Swing callbacks.
 * Both paths build a JavaMail Session from a Properties map with 8-second connect, read and write
 * timeouts, and pass credentials through a small Authenticator. Callers never get a return value
 * or an exception: results appear only in the log, the error report or the callbacks.
 */
package app.core;

import api.AppUtils;

import com.sun.mail.util.MailConnectException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import app.ErrorLog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servicio para envío de correos electrónicos.
 */
public class EmailService {

    private static final Logger logger = LogManager.getLogger(EmailService.class);
    /**
     * Addresses are checked against this pattern after trimming, and any that fail are dropped
     * without notice; for example "ana@shop" fails because the domain needs a dot and a final part
     * of 2 to 7 letters.
     */
    private static final Pattern emailPattern = Pattern.compile("^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,7}$");

    /** Mismo envío que sendEmail (así lo llaman los avisos de existencias). */
    public static void send(String toEmail, String subject, String body, String attachmentPath) {
        sendEmail(toEmail, subject, body, attachmentPath);
    }

    /**
     * Returns at once; the settings lookup, the send and the error handling all run on a new
     * thread for each call, so several sends can overlap and the caller cannot tell whether
     * delivery worked.
     */
    public static void sendEmail(String toEmail, String subject, String body, String pdfPath) {
        // A null, blank or malformed recipient ends the call without logging and without starting
        // a thread.
        if (toEmail == null || toEmail.trim().isEmpty() || !emailPattern.matcher(toEmail.trim()).matches()) {
            return;
        }
        
        new Thread(() -> {
            Properties config = AppUtils.getEmailProperties();
            String smtpHost = config.getProperty("SMTP_HOST", "smtp.gmail.com").trim();
            String smtpPort = config.getProperty("SMTP_PORT", "587").trim();
            String smtpUser = config.getProperty("SMTP_USER", "").trim();
            String rawPass  = config.getProperty("SMTP_PASSWORD", "").trim();
            // The stored password is decrypted only when present, so an empty entry stays empty
            // and fails the credential check below instead of reaching decryptPassword.
            String smtpPass = rawPass.isEmpty() ? "" : AppUtils.decryptPassword(rawPass);
            String smtpAuth = config.getProperty("SMTP_AUTH", "true").trim();
            String smtpStartTls = config.getProperty("SMTP_STARTTLS", "true").trim();

        // Validar credenciales antes de intentar enviar
        if (smtpUser.isEmpty() || smtpPass.isEmpty()) {
            // A missing user or password logs a warning and ends the thread before any Session is
            // built.
            logger.warn("[EmailService] No se puede enviar correo: Credenciales SMTP no configuradas en email.properties.");
            return;
        }

        // Propiedades (Parámetros SMTP Configurables)
        Properties props = new Properties();
        props.put("mail.smtp.auth", smtpAuth);
        props.put("mail.smtp.starttls.enable", smtpStartTls);
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", smtpPort);
        // Times are in milliseconds; without them JavaMail waits without limit, so an unreachable
        // host could hold the background thread indefinitely.
        props.put("mail.smtp.connectiontimeout", "8000");
        props.put("mail.smtp.timeout", "8000");
        props.put("mail.smtp.writetimeout", "8000");

        // Autenticación
        Session session = Session.getInstance(props,
                new EmailCredentialsAuthenticator(smtpUser, smtpPass));

        try {
            Message message = new MimeMessage(session);
            // The SMTP user is also used as the From address, so it must parse as an internet
            // address.
            message.setFrom(new InternetAddress(smtpUser));
            message.setRecipients(
                    Message.RecipientType.TO,
                    InternetAddress.parse(toEmail)
            );
            message.setSubject(subject);

            // Cuerpo del mensaje
            message.setText(body);

            // Adjuntar PDF si existe
            if (AppUtils.fileExists(pdfPath)) {
                // When the file exists, the plain text set earlier is replaced by a multipart
                // whose first part repeats the body and whose second part carries the file under
                // its own file name.
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setText(body);

                Multipart multipart = new MimeMultipart();
                multipart.addBodyPart(messageBodyPart);

                MimeBodyPart attachmentPart = new MimeBodyPart();
                FileDataSource fileDataSource = new FileDataSource(pdfPath);
                attachmentPart.setDataHandler(new DataHandler(fileDataSource));
                attachmentPart.setFileName(AppUtils.getFileName(pdfPath));
                multipart.addBodyPart(attachmentPart);

                message.setContent(multipart);
            }

            // Transport.send connects, authenticates through the Authenticator, sends and closes;
            // any failure surfaces as a MessagingException.
            Transport.send(message);
            logger.info("Email enviado exitosamente a: {}", toEmail);

        } catch (MessagingException e) {
            logger.error("Error al enviar email: {}", e.getMessage(), e);
            // Reportar solo si no es error de red/conexión
            Throwable cause = e.getCause();
            // MailConnectException is tested on the exception itself, the other three types only
            // as its direct cause; a match is treated as a connectivity problem that is logged but
            // not reported.
            boolean isNetworkError =
                    (e instanceof MailConnectException) ||
                    (cause instanceof UnknownHostException) ||
                    (cause instanceof ConnectException) ||
                    (cause instanceof SocketTimeoutException);

            if (!isNetworkError) {
                // Catching Throwable keeps a failing report from escaping the lambda and ending
                // the thread with an uncaught error.
                try {
                    ErrorLog.report("EmailService.sendEmail", e);
                } catch (Throwable ignored) {}
            }
        }
        }).start();
    }

    /**
     * Unlike sendEmail, nothing is validated or read from the properties file: the caller's
     * settings are used as given, and onSuccess or onError run later on the Swing event thread
     * through invokeLater, either being skippable by passing null.
     */
    public static void sendTestEmail(
            String host, String port, String user, String password,
            boolean auth, boolean starttls, String to,
            java.util.function.Consumer<Boolean> onSuccess,
            java.util.function.Consumer<String> onError) {
            
        new Thread(() -> {
            java.util.Properties props = new java.util.Properties();
            props.put("mail.smtp.auth", String.valueOf(auth));
            props.put("mail.smtp.starttls.enable", String.valueOf(starttls));
            props.put("mail.smtp.host", host);
            props.put("mail.smtp.port", port);
            props.put("mail.smtp.connectiontimeout", "8000");
            props.put("mail.smtp.timeout", "8000");
            props.put("mail.smtp.writetimeout", "8000");

            Session session = Session.getInstance(props, new SmtpTestAuthenticator(user, password));

            try {
                Message message = new MimeMessage(session);
                message.setFrom(new InternetAddress(user));
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
                message.setSubject("Prueba de Configuración SMTP - VentaPlus");
                message.setText("Este es un correo de prueba enviado desde VentaPlus para validar la configuración de tu servidor SMTP.\n\n¡La conexión fue exitosa!");
                
                Transport.send(message);
                // onSuccess only ever receives true; every failure goes to onError instead.
                if (onSuccess != null) {
                    javax.swing.SwingUtilities.invokeLater(() -> onSuccess.accept(true));
                }
            } catch (Exception e) {
                if (onError != null) {
                    // Some exceptions carry no message, so toString supplies at least the
                    // exception class for the error callback.
                    String err = e.getMessage() != null ? e.getMessage() : e.toString();
                    javax.swing.SwingUtilities.invokeLater(() -> onError.accept(err));
                }
            }
        }).start();
    }
}
