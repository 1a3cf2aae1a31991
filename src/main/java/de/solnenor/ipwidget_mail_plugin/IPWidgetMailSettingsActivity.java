/*
 * Lets the user view, test and save the settings for sending mail through a server, all kept in a
 * Settings object. onCreate fills the form from Settings, wires the enable switch straight back to
 * Settings and shows the server section only while mail is enabled. The test and save buttons read
 * the current field texts, turning null text into an empty string. A test runs TestConfig off the
 * main thread in TestConfigAsyncTask, and its result decides whether the save button is enabled.
 * Saving writes every field through Settings.saveSettings and closes the activity.
 */
package de.solnenor.ipwidget_mail_plugin;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import de.solnenor.ipwidget_mail_plugin.mail.TestConfig;
import de.solnenor.ipwidget_mail_plugin.util.LanguageHelper;
import de.solnenor.ipwidget_mail_plugin.util.Settings;

import java.lang.ref.WeakReference;

public class IPWidgetMailSettingsActivity extends AppCompatActivity {
    /**
     * Created in onCreate before any listener is attached, so the switch listener and saveConfig
     * always find it set.
     */
    Settings settings;
    /**
     * Kept as a field rather than a local so TestConfigAsyncTask can enable or disable it once a
     * test finishes.
     */
    Button saveConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipwidget_mail_settings);

        settings = new Settings(getApplicationContext());

        Intent intent = getIntent();
        // A "lang" extra replaces the stored language before anything else reads it, and that
        // value is the one applied later through LanguageHelper.
        if (intent.hasExtra("lang")) {
            settings.setLanguage(intent.getStringExtra("lang"));
        }

        final LinearLayout serverSettings = findViewById(R.id.server_settings);

        final SwitchMaterial enable = findViewById(R.id.enable);
        final TextInputEditText email = findViewById(R.id.email);
        final TextInputEditText server = findViewById(R.id.server);
        final TextInputEditText port = findViewById(R.id.port);
        final SwitchMaterial starttls = findViewById(R.id.starttls);
        final SwitchMaterial ssltls = findViewById(R.id.ssltls);
        final TextInputEditText username = findViewById(R.id.username);
        final TextInputEditText password = findViewById(R.id.password);

        enable.setChecked(settings.isEnabled());
        email.setText(settings.getEmail());
        server.setText(settings.getServer());
        port.setText(settings.getPort());

        starttls.setChecked(settings.getStartTls());
        ssltls.setChecked(settings.getSslTls());

        username.setText(settings.getUsername());
        password.setText(settings.getPassword());

        // At start the server section follows the stored enabled flag, not the switch's listener,
        // which is attached only afterwards.
        if (settings.isEnabled()) {
            serverSettings.setVisibility(View.VISIBLE);
        } else {
            serverSettings.setVisibility(View.GONE);
        }

        // Each toggle is written to Settings at once, without waiting for the save button, and the
        // visibility is then reread from Settings.
        enable.setOnCheckedChangeListener((buttonView, isChecked) -> {
            settings.setEnable(isChecked);
            if (settings.isEnabled()) {
                serverSettings.setVisibility(View.VISIBLE);
            } else {
                serverSettings.setVisibility(View.GONE);
            }
        });

        Button testConfig = findViewById(R.id.test_config);
        // Field values are captured when the button is clicked, and null text becomes "" so
        // TestConfig never receives a null string.
        testConfig.setOnClickListener(v -> testConfig(email.getText() != null ? email.getText().toString() : "",
                server.getText() != null ? server.getText().toString() : "",
                port.getText() != null ? port.getText().toString() : "",
                starttls.isChecked(),
                ssltls.isChecked(),
                username.getText() != null ? username.getText().toString() : "",
                password.getText() != null ? password.getText().toString() : ""
        ));

        saveConfig = findViewById(R.id.save_config);
        // Uses the same null-to-empty conversion as the test button, so saveSettings also never
        // gets null.
        saveConfig.setOnClickListener(v -> saveConfig(email.getText() != null ? email.getText().toString() : "",
                server.getText() != null ? server.getText().toString() : "",
                port.getText() != null ? port.getText().toString() : "",
                starttls.isChecked(),
                ssltls.isChecked(),
                username.getText() != null ? username.getText().toString() : "",
                password.getText() != null ? password.getText().toString() : ""
        ));

        LanguageHelper.updateLanguage(getApplicationContext(), settings.getLanguage());

        // The action bar can be null under a theme without one, so the title, up arrow and icon
        // are only set when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_launcher);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow closes the activity; every item, known or not, returns true and counts as
        // handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menuInfo) {
            about();
        }
        return true;
    }

    private void testConfig(String email, String server, String port, boolean starttls, boolean ssltls, String username, String password) {
        // Each click starts a separate task, so several tests can be running at once.
        new TestConfigAsyncTask(this, email, server, port, starttls, ssltls, username, password).execute();
    }

    /**
     * Declared static so it holds no hidden reference to the activity, only the weak one below.
     */
    private static class TestConfigAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<IPWidgetMailSettingsActivity> activityReference;
        private final String email;
        private final String server;
        private final String port;
        private final boolean starttls;
        private final boolean ssltls;
        private final String username;
        private final String password;

        // only retain a weak reference to the activity
        TestConfigAsyncTask(IPWidgetMailSettingsActivity context, String email, String server, String port,
                            boolean starttls,
                            boolean ssltls,
                            String username, String password) {
            activityReference = new WeakReference<>(context);
            this.email = email;
            this.server = server;
            this.port = port;
            this.starttls = starttls;
            this.ssltls = ssltls;
            this.username = username;
            this.password = password;
        }

        // doInBackground methods runs on a worker thread
        @Override
        protected Boolean doInBackground(Void... objs) {
            IPWidgetMailSettingsActivity activity = activityReference.get();
            // Null is returned, rather than false, to mark that the activity is gone, which
            // onPostExecute then skips.
            if (activity == null) {
                return null;
            }
            TestConfig testConfig = new TestConfig(activity, email, server, port, starttls, ssltls, username, password);
            return testConfig.testConfig();
        }

        // onPostExecute runs on main thread
        @Override
        protected void onPostExecute(Boolean result) {
            // Without this check, unboxing a null result in the if below would throw a
            // NullPointerException.
            if (result == null) {
                return;
            }

            // Checked again because the activity may have been collected while the test ran.
            IPWidgetMailSettingsActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }

            // The save button thus follows the outcome of the most recent test to finish: enabled
            // on success, disabled on failure.
            if (result) {
                Toast.makeText(activity, activity.getString(R.string.test_email_success), Toast.LENGTH_LONG).show();
                activity.saveConfig.setEnabled(true);
            } else {
                Toast.makeText(activity, activity.getString(R.string.test_email_error), Toast.LENGTH_LONG).show();
                activity.saveConfig.setEnabled(false);
            }
        }

    }

    private void saveConfig(String email, String server, String port, boolean starttls, boolean ssltls, String username, String password) {
        // The enable flag is not passed here because the switch listener has already stored it.
        this.settings.saveSettings(email, server, port, starttls, ssltls, username, password);
        this.finish();
    }

    protected void about() {
        try {

            final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final int verCode;
            // From API 28 the long code is read and cast to int, which keeps only its low 32 bits;
            // older versions read versionCode directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                verCode = (int) pInfo.getLongVersionCode();
            } else {
                verCode = pInfo.versionCode;
            }
            // For example, versionName 1.5.0 with code 27 gives the version label followed by "
            // 1.5.0 (27)".
            String version = getString(R.string.version) + " " + pInfo.versionName + " (" + verCode + ")";

            AlertDialog.Builder builder = new AlertDialog.Builder(IPWidgetMailSettingsActivity.this);
            builder.setTitle(getString(R.string.app_name))
                    .setMessage(version)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> dialog.dismiss()).show();

        } catch (Exception e) {
            // Do nothing
        }
    }

}
