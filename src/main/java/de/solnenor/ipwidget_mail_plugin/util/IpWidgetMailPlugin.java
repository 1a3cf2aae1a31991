/*
 * Holds the log tag and the intent extra keys through which a broadcast supplies IP and network
 * details. IpChangeReceiver reads the external IP, the LAN-or-Wi-Fi flag, the device name and the
 * network name with these keys.
 */
package de.solnenor.ipwidget_mail_plugin.util;

public class IpWidgetMailPlugin {

    /**
     * Log-Tag
     */
    public static final String LOG_TAG = "ipwidget-mailplugin";

    /**
     * Plugin Constants
     */
    public static final String PLUGIN_IP_EXTERNAL = "ip-external";
    public static final String PLUGIN_IP_LOCAL = "ip-local";
    public static final String PLUGIN_NETWORK_IS_LAN_OR_WIFI = "network-lan-or-wifi";
    public static final String PLUGIN_DEVICE_NAME = "device-name";
    public static final String PLUGIN_NETWORK_NAME = "network-name";
    public static final String PLUGIN_NETWORK_BSSID = "network-bssid";
    public static final String PLUGIN_NETWORK_INTERFACE = "network-interface";

}
