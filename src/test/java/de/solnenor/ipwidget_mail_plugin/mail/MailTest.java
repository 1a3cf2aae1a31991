/*
 * One test sends through TestConfig to a GreenMail server that has a single account. It covers
 * three cases: a correct login sends, a wrong password fails, and SSL switched on against the
 * plain SMTP port fails. Exactly one of the three mails arrives.
 */
package de.solnenor.ipwidget_mail_plugin.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MailTest {

    @Test
    public void userNameLogsInAndSslSwitchIsHonoured() {
        Context context = RuntimeEnvironment.getApplication();
        GreenMail greenMail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        greenMail.start();
        try {
            // Adds the account the login must match: user "me", password "secret".
            greenMail.setUser("me@example.com", "me", "secret");
            String port = String.valueOf(greenMail.getSmtp().getPort());

            assertTrue(new TestConfig(context, "me@example.com", "127.0.0.1", port, false, false, "me", "secret").testConfig());
            // Same values with a wrong password: the login is rejected, so the result is false and
            // nothing is delivered.
            assertFalse(new TestConfig(context, "me@example.com", "127.0.0.1", port, false, false, "me", "wrong").testConfig());
            // Empty user name means no login. The send still fails because the client opens TLS on
            // a port that speaks plain SMTP.
            assertFalse(new TestConfig(context, "me@example.com", "127.0.0.1", port, false, true, "", "").testConfig());
            // Only the first call delivered.
            assertEquals(1, greenMail.getReceivedMessages().length);
        } finally {
            greenMail.stop();
        }
    }
}
