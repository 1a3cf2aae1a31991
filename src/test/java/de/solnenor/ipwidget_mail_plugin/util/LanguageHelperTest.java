/*
 * Checks that LanguageHelper.updateLanguage sets the application's resource locale from a code.
 * Underscored codes become language plus country, as in "zh_TW", "zh_CN" and "pt_BR". An unknown
 * code ends with English, Robolectric's default locale.
 */
package de.solnenor.ipwidget_mail_plugin.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageHelperTest {

    private static Locale apply(String langCode) {
        Context context = RuntimeEnvironment.getApplication();
        LanguageHelper.updateLanguage(context, langCode);
        // Reads back the configuration locale after the update has been applied.
        return context.getResources().getConfiguration().locale;
    }

    @Test
    public void mapsRegionCodesAndFallsBackToTheSystemLanguage() {
        assertEquals(Locale.TRADITIONAL_CHINESE, apply("zh_TW"));
        assertEquals(Locale.SIMPLIFIED_CHINESE, apply("zh_CN"));
        assertEquals(new Locale("pt", "BR"), apply("pt_BR"));
        // Only the language is compared, because the country of the fallback locale is not fixed
        // by this test.
        assertEquals("en", apply("unknown").getLanguage());
    }
}
