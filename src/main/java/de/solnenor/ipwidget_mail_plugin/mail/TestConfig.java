/*
 * Sends the app's test subject and text through a Mail built from the given values, never from
 * Settings, so those values can be tried before they are stored; testConfig returns sendMail's
 * true or false.
 */
package de.solnenor.ipwidget_mail_plugin.mail;

import android.content.Context;

import de.solnenor.ipwidget_mail_plugin.R;

/**
 * Sends one test mail with the given values, without storing them.
 */
public class TestConfig {
    private final Context context;
    private final Mail mail;

    public TestConfig(Context context, String email, String server, String port, boolean starttls, boolean ssltls, String username, String password) {
        this.context = context;
        this.mail = new Mail(email, server, port, starttls, ssltls, username, password);
    }

    public boolean testConfig() {
        return mail.sendMail(context.getString(R.string.test_email_subject), context.getString(R.string.test_email_text));
    }
}
