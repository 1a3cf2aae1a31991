/*
 * Stand-in for the host widget app, which is not rebuilt here; it runs under Robolectric as the
 * Android host. It does the host's part: it opens the plug-in's settings screen with a "lang"
 * extra, fills and tests the settings as a user would, and broadcasts IP changes to the plug-in.
 * Values come from -Dhost.* properties; see README.md.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.solnenor.ipwidget_mail_plugin.IPWidgetMailSettingsActivity;
import de.solnenor.ipwidget_mail_plugin.R;
import de.solnenor.ipwidget_mail_plugin.util.IpWidgetMailPlugin;
import de.solnenor.ipwidget_mail_plugin.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostWidgetStandIn {

    private static String value(String name, String fallback) {
        return System.getProperty("host." + name, fallback);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IPWidgetMailSettingsActivity screen = Robolectric.buildActivity(IPWidgetMailSettingsActivity.class,
                new Intent(context, IPWidgetMailSettingsActivity.class).putExtra("lang", value("lang", "en"))).setup().get();

        ((CompoundButton) screen.findViewById(R.id.enable)).setChecked(true);
        ((TextView) screen.findViewById(R.id.email)).setText(value("email", "me@example.com"));
        ((TextView) screen.findViewById(R.id.server)).setText(value("server", "127.0.0.1"));
        ((TextView) screen.findViewById(R.id.port)).setText(value("port", "3025"));
        ((TextView) screen.findViewById(R.id.username)).setText(value("username", ""));
        ((TextView) screen.findViewById(R.id.password)).setText(value("password", ""));
        ((CompoundButton) screen.findViewById(R.id.starttls)).setChecked(Boolean.parseBoolean(value("starttls", "true")));
        ((CompoundButton) screen.findViewById(R.id.ssltls)).setChecked(Boolean.parseBoolean(value("ssltls", "false")));
        shadowOf(Looper.getMainLooper()).idle();

        View window = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/settings-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: target/settings-screen.png");

        screen.findViewById(R.id.test_config).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() > 0);
        System.out.println("Test button: " + ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.save_config).performClick();

        Settings settings = new Settings(context);
        for (String ip : value("ips", "198.51.100.1,198.51.100.2").split(",")) {
            System.out.println("Broadcasting external IP " + ip);
            context.sendBroadcast(new Intent("de.solnenor.ipwidget_mail_plugin.IP_CHANGE")
                    .setPackage(context.getPackageName())
                    .putExtra(IpWidgetMailPlugin.PLUGIN_IP_EXTERNAL, ip)
                    .putExtra(IpWidgetMailPlugin.PLUGIN_NETWORK_IS_LAN_OR_WIFI, Boolean.parseBoolean(value("lanOrWifi", "true")))
                    .putExtra(IpWidgetMailPlugin.PLUGIN_DEVICE_NAME, value("device", "Phone"))
                    .putExtra(IpWidgetMailPlugin.PLUGIN_NETWORK_NAME, value("network", "HomeNet")));
            idleUntil(() -> ip.equals(settings.getLastIp()));
        }
    }
}
