/*
 * Applies a language code to a context's resources. A two-character code becomes a language-only
 * locale. A five-character code is matched against Traditional Chinese, Simplified Chinese and
 * Brazilian Portuguese. Any other code is replaced by the system language, which is read through
 * reflection.
 */
package de.solnenor.ipwidget_mail_plugin.util;

import android.content.Context;
import android.content.res.Configuration;

import java.lang.reflect.Method;
import java.util.Locale;

public class LanguageHelper {
    public static void updateLanguage(Context ctx, String lang_code) {
        Locale locale = null;
        if(lang_code == null) {
            lang_code = "";
        }

        // Null was turned into an empty string above, so null or any length other than 2 or 5 is
        // replaced by the system language; "de" and "zh_TW" pass through, while "eng" is replaced.
        if(lang_code.length() != 2 && lang_code.length() != 5) {
            // get default system locale
            lang_code = getSystemLocale();
        }

        if(lang_code.length() == 2) {
            locale = new Locale(lang_code);
            // Only this branch also changes the JVM default locale, which String.format calls
            // using Locale.getDefault pick up.
            Locale.setDefault(locale);
        } else if(lang_code.equalsIgnoreCase(Locale.TRADITIONAL_CHINESE.toString())) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if(lang_code.equalsIgnoreCase(Locale.SIMPLIFIED_CHINESE.toString())) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if(lang_code.equalsIgnoreCase("pt_BR")) {
            locale = new Locale("pt", "BR");
        }

        // A five-character code matching none of the three cases leaves locale null, and the
        // configuration is applied with that null locale.
        Configuration config = new Configuration();
        config.locale = locale;

        ctx.getResources().updateConfiguration(config, null);
    }

    private static String getSystemLocale() {
        // English is returned when reflection throws or the configuration comes back null.
        String lang = Locale.ENGLISH.getLanguage();
        try {
            Object objIActMag;

            Class clsActMagNat = Class.forName("android.app.ActivityManagerNative");

            Method mtdActMagNatGetDef	= clsActMagNat.getMethod("getDefault");
            mtdActMagNatGetDef.setAccessible(true);
            objIActMag = mtdActMagNatGetDef.invoke(clsActMagNat);

            Method mtdActMagGetConf	= clsActMagNat.getMethod("getConfiguration");
            mtdActMagGetConf.setAccessible(true);
            Configuration config = (Configuration)mtdActMagGetConf.invoke(objIActMag);
            if(config != null) {
                lang = config.locale.getLanguage();
            }
        } catch(Exception ex) {
            // ignore
        }

        return lang;
    }
}
