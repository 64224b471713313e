package com.norvelia;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.norvelia.logic.Persistent;

import java.util.Locale;

/**
 * Applies the language stored in Persistent (an index into R.array.languagesCodes) to a context.
 */
public class LocaleManager {

    /**
     * Returns a context whose resources use the stored language.
     */
    public static Context setLocale(Context context) {
        Locale locale = new Locale(Persistent.getCurrentLanguageCode(context));
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    public static Locale getLocale(Resources resources) {
        return resources.getConfiguration().getLocales().get(0);
    }
}
