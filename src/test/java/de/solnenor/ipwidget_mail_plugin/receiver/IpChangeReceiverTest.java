/*
 * Sends the IP-change broadcast to this package and checks the outcome on a GreenMail server and
 * in the stored Settings. Each test gets a fresh server on a free port, with the plug-in enabled
 * in setUp, and the server is stopped afterwards. A new external IP must be mailed once and
 * remembered as the last IP. Nothing may be mailed when the plug-in is unconfigured, the network
 * is not LAN or WiFi, or the plug-in is disabled.
 */
package de.solnenor.ipwidget_mail_plugin.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.solnenor.ipwidget_mail_plugin.R;
import de.solnenor.ipwidget_mail_plugin.util.IpWidgetMailPlugin;
import de.solnenor.ipwidget_mail_plugin.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class IpChangeReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Settings settings = new Settings(context);
    /**
     * JUnit creates a new instance for each test method, so each test builds its own server here.
     */
    private final GreenMail greenMail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

    @Before
    public void setUp() {
        greenMail.start();
        // Enabled up front, so only configure() and the broadcast extras decide whether mail is
        // sent.
        settings.setEnable(true);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private void configure() {
        // Empty user and password mean no login. STARTTLS on is used only if the server offers it,
        // so the plain GreenMail server still receives the mail.
        settings.saveSettings("me@example.com", "127.0.0.1", String.valueOf(greenMail.getSmtp().getPort()), true, false, "", "");
    }

    private void broadcast(String externalIp, boolean lanOrWifi) {
        // setPackage addresses the broadcast to this app's own receivers.
        context.sendBroadcast(new Intent("de.solnenor.ipwidget_mail_plugin.IP_CHANGE")
                .setPackage(context.getPackageName())
                .putExtra(IpWidgetMailPlugin.PLUGIN_IP_EXTERNAL, externalIp)
                .putExtra(IpWidgetMailPlugin.PLUGIN_NETWORK_IS_LAN_OR_WIFI, lanOrWifi)
                .putExtra(IpWidgetMailPlugin.PLUGIN_DEVICE_NAME, "Phone")
                .putExtra(IpWidgetMailPlugin.PLUGIN_NETWORK_NAME, "HomeNet"));
        // Runs the main looper so the receiver's onReceive is called before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newExternalIpIsMailedOnceAndStoredAsLast() throws Exception {
        configure();

        broadcast("198.51.100.7", true);

        // Waits up to 10 s for the first message rather than checking at once.
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals(context.getString(R.string.email_subject, "198.51.100.7", "Phone"), mail.getSubject());
        // SMTP carries line ends as CRLF, so the body is trimmed and converted to LF before it is
        // compared with the resource text.
        assertEquals(context.getString(R.string.email_text, "198.51.100.7", "HomeNet", "Phone"), GreenMailUtil.getBody(mail).trim().replace("\r\n", "\n"));
        // Polls the same way as the toast helper, up to about 10 s, until the last IP has been
        // stored.
        for (int i = 0; i < 200 && settings.getLastIp() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("198.51.100.7", settings.getLastIp());

        // The same IP again must not produce a second mail within 1.5 s.
        broadcast("198.51.100.7", true);
        assertFalse(greenMail.waitForIncomingEmail(1500, 2));
    }

    @Test
    public void nothingIsMailedWhenUnconfiguredDisabledOrNotOnLanOrWifi() {
        broadcast("198.51.100.8", true);
        // With nothing configured, the receiver's log line is the only sign that it ran; ShadowLog
        // captures it.
        assertTrue(ShadowLog.getLogsForTag(IpWidgetMailPlugin.LOG_TAG).stream().anyMatch(log -> log.msg.equals("Not configured")));

        configure();
        // Configured, but the network is not LAN or WiFi.
        broadcast("198.51.100.9", false);
        settings.setEnable(false);
        // Configured and on LAN or WiFi, but disabled.
        broadcast("198.51.100.10", true);

        // None of the three broadcasts may have mailed anything.
        assertFalse(greenMail.waitForIncomingEmail(1500, 1));
    }
}
