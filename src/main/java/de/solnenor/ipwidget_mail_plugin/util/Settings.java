/*
 * Wraps one private SharedPreferences file holding the mail server settings, the enable switch,
 * the chosen language and the last IP that was mailed. saveSettings writes all the mail fields and
 * then sets the configured flag, which the receiver checks before sending. Enabling is a separate
 * switch that defaults to off. Every write goes through saveValue, which applies asynchronously
 * and swallows exceptions, so callers get no signal that a write failed.
 */
package de.solnenor.ipwidget_mail_plugin.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Central access to reading and writing the preferences for this plugin.
 */
public class Settings {
    private static final String PREFS = "ipwidget-mail-plugin";

    /**
     * Public, unlike the other keys, so code outside this class can refer to the language key by
     * name.
     */
    public static final String KEY_LANGUAGE = "lang";

    private final String KEY_CONFIGURED = "configured";
    private final String KEY_ENABLE = "enable";
    private final String KEY_EMAIL = "email";
    private final String KEY_SERVER = "server";
    private final String KEY_PORT = "port";
    private final String KEY_STARTTLS = "starttls";
    private final String KEY_SSLTLS = "ssltls";
    private final String KEY_USERNAME = "username";
    private final String KEY_PASSWORD = "password";
    private final String KEY_LAST_IP = "lastIp";

    private final SharedPreferences settings;

    public Settings(Context context) {
        settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * All settings necessary to send a mail
     */
    public void saveSettings(String email, String server, String port, boolean startTls, boolean sslTls, String username, String password) {
        setEmail(email);
        setServer(server);
        setPort(port);
        setStartTls(startTls);
        setSslTls(sslTls);
        setUsername(username);
        setPassword(password);

        // The configured flag is written last, after every mail field has been queued.
        setConfigured();
    }

    private void setEmail(String value) {
        saveValue(KEY_EMAIL, value);
    }

    public String getEmail() {
        return settings.getString(KEY_EMAIL, null);
    }

    private void setServer(String value) {
        saveValue(KEY_SERVER, value);
    }

    public String getServer() {
        return settings.getString(KEY_SERVER, null);
    }

    private void setPort(String value) {
        saveValue(KEY_PORT, value);
    }

    public String getPort() {
        // With no stored port, the default is 587, returned as a string.
        return settings.getString(KEY_PORT, String.valueOf(587));
    }

    private void setStartTls(boolean value) {
        saveValue(KEY_STARTTLS, value);
    }

    public boolean getStartTls() {
        // With nothing stored, STARTTLS defaults to on and SSL/TLS (below) to off.
        return settings.getBoolean(KEY_STARTTLS, true);
    }

    private void setSslTls(boolean value) {
        saveValue(KEY_SSLTLS, value);
    }

    public boolean getSslTls() {
        return settings.getBoolean(KEY_SSLTLS, false);
    }

    private void setUsername(String value) {
        saveValue(KEY_USERNAME, value);
    }

    public String getUsername() {
        return settings.getString(KEY_USERNAME, null);
    }

    private void setPassword(String value) {
        saveValue(KEY_PASSWORD, value);
    }

    public String getPassword() {
        return settings.getString(KEY_PASSWORD, null);
    }

    public void setLastIp(String value) {
        saveValue(KEY_LAST_IP, value);
    }

    public String getLastIp() {
        // Null until the first successful send, so the first non-null external IP compared against
        // it always differs.
        return settings.getString(KEY_LAST_IP, null);
    }

    public void setLanguage(String value) {
        saveValue(KEY_LANGUAGE, value);
    }

    public String getLanguage() {
        return settings.getString(KEY_LANGUAGE, null);
    }

    public boolean isConfigured() {
        return settings.getBoolean(KEY_CONFIGURED, false);
    }

    private void setConfigured() {
        saveValue(KEY_CONFIGURED, true);
    }

    public void setEnable(boolean value) {
        saveValue(KEY_ENABLE, value);
    }

    public boolean isEnabled() {
        // Defaults to false, so the receiver does nothing until setEnable(true) has been called.
        return settings.getBoolean(KEY_ENABLE, false);
    }

    private void saveValue(String key, boolean value) {
        try
        {
            final SharedPreferences.Editor edit = settings.edit();
            edit.putBoolean(key, value);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            edit.apply();
        }
        catch (Exception ignored)
        {
        }
    }

    private void saveValue(String key, String value) {
        try
        {
            final SharedPreferences.Editor edit = settings.edit();
            edit.putString(key, value);
            edit.apply();
        }
        catch (Exception ignored)
        {
        }
    }
}
