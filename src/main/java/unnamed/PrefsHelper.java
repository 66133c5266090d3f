/*
 * Wraps the default SharedPreferences and names the keys the app reads and writes. Keys in the
 * first group are computed at class load by StringDecoder.decode, and the rest are plain literals.
 * getValue, getThemeMode and hasLaunchFlag all read through the one SharedPreferences fetched by
 * the constructor, each falling back to a fixed default when the key is unset.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The app's settings: the default SharedPreferences, under the names MainActivity reads. */
public class PrefsHelper {
    // Hidden names, shared with MainActivity's own reads.
    public static final String CONNECTION_MODE = StringDecoder.decode(-4305077248221L);
    public static final String PAYLOAD = StringDecoder.decode(-3154026012893L);
    /** True (the default) while the custom payload is off. */
    public static final String CUSTOM_PAYLOAD_OFF = StringDecoder.decode(-3072421634269L);
    /**
     * Host and port are both stored as strings, the port included.
     */
    public static final String PROXY_HOST = StringDecoder.decode(-4051674177757L);
    public static final String PROXY_PORT = StringDecoder.decode(-4232062804189L);
    public static final String SNI = StringDecoder.decode(-4992272015581L);
    /**
     * A returned value, not a key: getThemeMode hands it back when DARK_THEME is on.
     */
    public static final String THEME_DARK = StringDecoder.decode(-2995112222941L);
    // The app's own settings, from the preference screens in res/xml.
    public static final String DARK_THEME = "dark_theme";
    public static final String HIDE_LOG = "hide_log";
    public static final String SSH_HOST = "ssh_host";
    public static final String SSH_PORT = "ssh_port";
    public static final String SSH_USER = "ssh_user";
    public static final String SSH_PASSWORD = "ssh_password";
    public static final String DNS_SERVER = "dns_server";
    public static final String NAME_SERVER = "name_server";
    public static final String PUBLIC_KEY = "public_key";
    public static final String SHARE_PROXY = "share_proxy";
    public static final String SOCKS_PORT = "socks_port";
    public static final String ADDRESS_URL = "address_url";

    private final SharedPreferences prefs;

    public PrefsHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /** The stored string, or "" when there is none. */
    public String getValue(String key) {
        return prefs.getString(key, "");
    }

    public String getThemeMode() {
        // Example: dark_theme stored as true returns THEME_DARK, while unset or false returns the
        // empty string.
        return prefs.getBoolean(DARK_THEME, false) ? THEME_DARK : "";
    }

    /** The general setting "hide log". */
    public boolean hasLaunchFlag() {
        // An unset hide_log key reads as false.
        return prefs.getBoolean(HIDE_LOG, false);
    }
}
