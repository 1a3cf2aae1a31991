/*
 * Reacts to a broadcast that carries network details by mailing the new external IP. It mails only
 * when the plugin is enabled and configured, and when the intent reports a LAN or Wi-Fi network
 * with an external IP that differs from the stored last IP. The subject and body are built from
 * string resources and sent on a background task. goAsync keeps the broadcast pending until that
 * task ends. The last IP is stored only after a successful send, so an IP whose send failed is
 * tried again on the next broadcast.
 */
package de.solnenor.ipwidget_mail_plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import de.solnenor.ipwidget_mail_plugin.R;
import de.solnenor.ipwidget_mail_plugin.mail.Mail;
import de.solnenor.ipwidget_mail_plugin.util.IpWidgetMailPlugin;
import de.solnenor.ipwidget_mail_plugin.util.Settings;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class IpChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Settings settings = new Settings(context);

        if (!settings.isEnabled()) {
            return;
        }

        if (settings.isConfigured()) {

            String externalIp = intent.hasExtra(IpWidgetMailPlugin.PLUGIN_IP_EXTERNAL) ? intent.getStringExtra(IpWidgetMailPlugin.PLUGIN_IP_EXTERNAL) : null;
            // A missing network-type extra counts as LAN or Wi-Fi; only an explicit false
            // suppresses the mail.
            boolean networkIsWifiOrLan = !intent.hasExtra(IpWidgetMailPlugin.PLUGIN_NETWORK_IS_LAN_OR_WIFI) || intent.getBooleanExtra(IpWidgetMailPlugin.PLUGIN_NETWORK_IS_LAN_OR_WIFI, true);
            String deviceName = intent.hasExtra(IpWidgetMailPlugin.PLUGIN_DEVICE_NAME) ? intent.getStringExtra(IpWidgetMailPlugin.PLUGIN_DEVICE_NAME) : null;
            String networkName = intent.hasExtra(IpWidgetMailPlugin.PLUGIN_NETWORK_NAME) ? intent.getStringExtra(IpWidgetMailPlugin.PLUGIN_NETWORK_NAME) : null;

            // only mail when the external IP differs from the last one sent
            if (networkIsWifiOrLan &&
                    externalIp != null &&
                    !externalIp.equals(settings.getLastIp())
            )
            {
                sendMail(context, deviceName, networkName, externalIp);
            }
        } else {
            Log.i(IpWidgetMailPlugin.LOG_TAG, "Not configured");
        }
    }

    private void sendMail(final Context context, final String deviceName, final String networkName, final String externalIp) {
        // goAsync is called while onReceive is still running, so the broadcast stays pending until
        // the task calls finish on the PendingResult it is given. The application context is
        // passed rather than the receiver's context.
        new SendMailAsyncTask(context.getApplicationContext(), externalIp, networkName, deviceName, goAsync()).execute();
    }

    private static class SendMailAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<Context> contextReference;
        private final String externalIp;
        private final String networkName;
        private final String deviceName;
        private final PendingResult pendingResult;

        SendMailAsyncTask(Context context, String externalIp, String networkName, String deviceName, PendingResult pendingResult) {
            contextReference = new WeakReference<>(context);
            this.externalIp = externalIp;
            this.networkName = networkName;
            this.deviceName = deviceName;
            this.pendingResult = pendingResult;
        }

        @Override
        protected Boolean doInBackground(Void ... params) {
            Context context = contextReference.get();
            if (context == null) {
                // A null result means no send was attempted, which onPostExecute treats as neither
                // success nor failure.
                return null;
            }

            // The subject format gets the IP and then the device name; the body format gets the
            // IP, network name and device name, in that order.
            final String subject = String.format(Locale.getDefault(), context.getString(R.string.email_subject), externalIp, deviceName);
            final String text = String.format(Locale.getDefault(), context.getString(R.string.email_text), externalIp, networkName, deviceName);

            return new Mail(context).sendMail(subject, text);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // finish runs before any early return, so the broadcast is released on every outcome,
            // including a null result.
            pendingResult.finish();

            if (success == null) {
                return;
            }

            Context context = contextReference.get();

            if (context == null) {
                return;
            }

            // Storing the IP only on success keeps the comparison in onReceive from skipping an IP
            // whose mail failed.
            if (success) {
                new Settings(context).setLastIp(externalIp);
            }
        }
    }
}
