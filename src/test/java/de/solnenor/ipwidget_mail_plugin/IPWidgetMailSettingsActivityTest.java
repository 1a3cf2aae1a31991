/*
 * Robolectric tests drive the settings activity as a user would. They type into its fields, click
 * its switches, buttons and menu items, then check the stored Settings, toasts, dialogs and view
 * visibility. Tests that need a mail server start a GreenMail SMTP server on a free local port and
 * stop it in finally. The test button's result shows only after the main looper has run, so a
 * helper polls for a new toast before anything is asserted.
 */
package de.solnenor.ipwidget_mail_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.solnenor.ipwidget_mail_plugin.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class IPWidgetMailSettingsActivityTest {

    /**
     * Reads the same stored preferences the activity writes, through the application context, so
     * assertions see what the screen saved.
     */
    private final Settings settings = new Settings(RuntimeEnvironment.getApplication());

    /**
     * setup() drives the activity through create, start, resume and becoming visible, so its views
     * exist before the tests touch them.
     */
    private IPWidgetMailSettingsActivity open(Intent intent) {
        return Robolectric.buildActivity(IPWidgetMailSettingsActivity.class, intent).setup().get();
    }

    private IPWidgetMailSettingsActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), IPWidgetMailSettingsActivity.class));
    }

    /**
     * Sets the text directly without key events; the activity reads the fields only when a button
     * is pressed.
     */
    private static void type(IPWidgetMailSettingsActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Takes the toast count before the click, then polls up to 200 times at 50 ms (about 10 s),
     * idling the main looper each time so posted work runs. It stops at the first new toast or at
     * the timeout without failing, which leaves the caller's assertion to report a missing toast.
     */
    private static void pressTestAndWaitForToast(IPWidgetMailSettingsActivity activity) throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(R.id.test_config).performClick();
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == shown; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void opensWithActionBarDefaultsAndHiddenServerFields() {
        IPWidgetMailSettingsActivity activity = open();

        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(activity.getString(R.string.app_name), actionBar.getTitle());
        // Masks both flags so other display option bits set by the theme do not affect the
        // comparison.
        int shown = ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME;
        assertEquals(shown, actionBar.getDisplayOptions() & shown);
        // Defaults on first open: port 587 with STARTTLS on, SSL off and the plug-in disabled.
        assertEquals("587", ((TextView) activity.findViewById(R.id.port)).getText().toString());
        assertTrue(((SwitchMaterial) activity.findViewById(R.id.starttls)).isChecked());
        assertFalse(((SwitchMaterial) activity.findViewById(R.id.ssltls)).isChecked());
        assertFalse(((SwitchMaterial) activity.findViewById(R.id.enable)).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.server_settings).getVisibility());
    }

    @Test
    public void enableSwitchIsStoredAtOnceAndShowsServerFields() {
        IPWidgetMailSettingsActivity activity = open();
        SwitchMaterial enable = activity.findViewById(R.id.enable);

        // The switch's listener stores the flag at once, with no Save press.
        enable.performClick();
        assertTrue(settings.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.server_settings).getVisibility());

        enable.performClick();
        assertFalse(settings.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.server_settings).getVisibility());

        // A freshly opened activity reads the stored flag and shows the server fields to match.
        settings.setEnable(true);
        assertEquals(View.VISIBLE, open().findViewById(R.id.server_settings).getVisibility());
    }

    @Test
    public void testButtonMailsTypedValuesWithoutStoringThem() throws Exception {
        // dynamicPort lets GreenMail take a free port instead of 3025; the real port is read back
        // from getSmtp().getPort().
        GreenMail greenMail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        greenMail.start();
        try {
            IPWidgetMailSettingsActivity activity = open();
            type(activity, R.id.email, "me@example.com");
            type(activity, R.id.server, "127.0.0.1");
            // No user name is typed, so Mail sends without a login, which this GreenMail accepts.
            type(activity, R.id.port, String.valueOf(greenMail.getSmtp().getPort()));

            pressTestAndWaitForToast(activity);

            assertEquals(activity.getString(R.string.test_email_success), ShadowToast.getTextOfLatestToast());
            // A successful test leaves Save enabled.
            assertTrue(activity.findViewById(R.id.save_config).isEnabled());
            MimeMessage mail = greenMail.getReceivedMessages()[0];
            assertEquals("me@example.com", mail.getAllRecipients()[0].toString());
            assertEquals(activity.getString(R.string.test_email_subject), mail.getSubject());
            // Server is still null in Settings, which shows the test button did not store the
            // typed values.
            assertNull(settings.getServer());
        } finally {
            greenMail.stop();
        }
    }

    @Test
    public void testWithNoServerThereShowsErrorAndDisablesSave() throws Exception {
        IPWidgetMailSettingsActivity activity = open();
        type(activity, R.id.email, "me@example.com");
        type(activity, R.id.server, "127.0.0.1");
        // Nothing listens on local port 1, so the connection is refused and sendMail returns
        // false.
        type(activity, R.id.port, "1");

        pressTestAndWaitForToast(activity);
        assertEquals(activity.getString(R.string.test_email_error), ShadowToast.getTextOfLatestToast());
        // A failed test disables Save.
        assertFalse(activity.findViewById(R.id.save_config).isEnabled());
    }

    @Test
    public void saveStoresEveryValueAndCloses() {
        IPWidgetMailSettingsActivity activity = open();
        type(activity, R.id.email, "me@example.com");
        type(activity, R.id.server, "smtp.example.com");
        // Port 465 with SSL on and STARTTLS off, to check that each switch is stored as set.
        type(activity, R.id.port, "465");
        ((SwitchMaterial) activity.findViewById(R.id.starttls)).setChecked(false);
        ((SwitchMaterial) activity.findViewById(R.id.ssltls)).setChecked(true);
        type(activity, R.id.username, "me");
        type(activity, R.id.password, "secret");

        activity.findViewById(R.id.save_config).performClick();

        assertTrue(settings.isConfigured());
        assertEquals("me@example.com", settings.getEmail());
        assertEquals("smtp.example.com", settings.getServer());
        assertEquals("465", settings.getPort());
        assertFalse(settings.getStartTls());
        assertTrue(settings.getSslTls());
        assertEquals("me", settings.getUsername());
        assertEquals("secret", settings.getPassword());
        // Saving closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void langExtraOverridesStoredLanguageAndShowsGerman() {
        // A stored language that the extra must replace.
        settings.setLanguage("fr");

        IPWidgetMailSettingsActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), IPWidgetMailSettingsActivity.class)
                .putExtra("lang", "de"));

        assertEquals("de", settings.getLanguage());
        // Reads through the application context to show that the German locale reaches the app's
        // resources, not only the activity.
        assertEquals("Speichern", activity.getApplicationContext().getString(R.string.save_config));
        assertEquals("IP-Mail-Plugin", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void menuShowsAboutWithManifestVersionAndUpArrowCloses() {
        IPWidgetMailSettingsActivity activity = open();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.menuInfo));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(about).getTitle().toString());
        // The message is "version", the manifest version name, then the version code in
        // parentheses.
        assertEquals("version 1.5.0 (27)", shadowOf(about).getMessage().toString());
        // Showing the dialog leaves the activity open.
        assertFalse(activity.isFinishing());

        // android.R.id.home is the id of the up arrow in the action bar.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
