/*
 * Sends one plain-text mail over SMTP, using the configured address as both sender and recipient.
 * Connection values come either from the stored Settings, through the public constructor, or
 * straight from the caller, through the package-private one that TestConfig uses. They are fixed
 * once built. sendMail turns them into JavaMail properties on a new Session, logs in only when a
 * user name is set, and turns any failure into a logged false.
 */
package de.solnenor.ipwidget_mail_plugin.mail;

import android.content.Context;
import android.util.Log;

import de.solnenor.ipwidget_mail_plugin.util.IpWidgetMailPlugin;
import de.solnenor.ipwidget_mail_plugin.util.Settings;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a mail over SMTP to the configured address, from that same address.
 */
public class Mail {
    private final String email;
    private final String server;
    private final String port;
    private final boolean startTls;
    private final boolean sslTls;
    private final String username;
    private final String password;

    /**
     * Takes the stored settings.
     */
    public Mail(Context context) {
        this(new Settings(context));
    }

    private Mail(Settings settings) {
        this(settings.getEmail(), settings.getServer(), settings.getPort(), settings.getStartTls(),
                settings.getSslTls(), settings.getUsername(), settings.getPassword());
    }

    /**
     * Package-private, so TestConfig can send with values that were typed but not stored.
     */
    Mail(String email, String server, String port, boolean startTls, boolean sslTls, String username, String password) {
        this.email = email;
        this.server = server;
        this.port = port;
        this.startTls = startTls;
        this.sslTls = sslTls;
        this.username = username;
        this.password = password;
    }

    /**
     * @return true once the mail was sent, false on any failure
     */
    public boolean sendMail(String subject, String text) {
        try {
            // Login happens only for a non-null, non-empty user name. With user name "" any
            // password is ignored and the mail goes out without authentication, as in the third
            // call of MailTest.
            final boolean auth = username != null && !username.isEmpty();

            Properties props = new Properties();
            props.put("mail.smtp.host", server);
            props.put("mail.smtp.port", port);
            props.put("mail.smtp.auth", String.valueOf(auth));
            // STARTTLS and implicit SSL are set independently. MailTest shows that SSL enabled
            // against a plain SMTP port makes the send fail.
            props.put("mail.smtp.starttls.enable", String.valueOf(startTls));
            props.put("mail.smtp.ssl.enable", String.valueOf(sslTls));

            // Session.getInstance gives a new session for these properties rather than the shared
            // default one.
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(email));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(email));
            message.setSubject(subject);
            message.setText(text);

            if (auth) {
                Transport.send(message, username, password);
            } else {
                Transport.send(message);
            }
            return true;
        } catch (Exception e) {
            // Any exception ends here, such as a malformed address or a refused connection or
            // login, so callers only ever see false.
            Log.e(IpWidgetMailPlugin.LOG_TAG, "Sending mail failed", e);
            return false;
        }
    }
}
