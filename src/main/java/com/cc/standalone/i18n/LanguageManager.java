/*
 * Holds the process-wide current locale and the resource bundle that getString reads, and stores
 * the chosen language in user Preferences. Static fields initialize in textual order, so the
 * LOCALE_ constants exist before the static block runs loadSavedLocale. The stored value is the
 * language code, with "_" and the country appended only for Chinese, such as "zh_TW". setLocale
 * both loads the bundle and writes the preference, so the startup choice is written back too, and
 * changeLanguage is the path for a user-driven switch.
 */
package com.cc.standalone.i18n;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Manages language selection and translations for the crossword solver
 */
public class LanguageManager {

  private static final String BUNDLE_NAME = "i18n.messages";
  private static final String PREF_LANGUAGE = "language";
  private static ResourceBundle bundle;
  private static Locale currentLocale;

  // Preference node
  private static final String PREFS_ROOT = "/com/wordwebsoftware/crosswordsolver";

  // Language shortcuts generated from central config
  public static final Locale LOCALE_EN = getLocaleByCode("en");
  public static final Locale LOCALE_FR = getLocaleByCode("fr");
  public static final Locale LOCALE_IT = getLocaleByCode("it");
  public static final Locale LOCALE_DE = getLocaleByCode("de");
  public static final Locale LOCALE_ES = getLocaleByCode("es");
  public static final Locale LOCALE_PT = getLocaleByCode("pt");
  public static final Locale LOCALE_TR = getLocaleByCode("tr");
  public static final Locale LOCALE_PL = getLocaleByCode("pl");
  public static final Locale LOCALE_UK = getLocaleByCode("uk");
  public static final Locale LOCALE_RO = getLocaleByCode("ro");
  public static final Locale LOCALE_SV = getLocaleByCode("sv");
  public static final Locale LOCALE_NL = getLocaleByCode("nl");
  public static final Locale LOCALE_JA = getLocaleByCode("ja");
  public static final Locale LOCALE_ZH_CN = getLocaleByCode("zh_CN");
  public static final Locale LOCALE_ZH_TW = getLocaleByCode("zh_TW");
  public static final Locale LOCALE_EL = getLocaleByCode("el");
  public static final Locale LOCALE_BG = getLocaleByCode("bg");
  public static final Locale LOCALE_RU = getLocaleByCode("ru");
  public static final Locale LOCALE_CS = getLocaleByCode("cs");
  public static final Locale LOCALE_HU = getLocaleByCode("hu");

  static {
    loadSavedLocale();
  }

  /**
   * Codes missing from LanguageConfig still yield a bare language locale rather than null.
   */
  private static Locale getLocaleByCode(String code) {
    var langInfo = LanguageConfig.findByLanguageCode(code);
    return langInfo != null ? langInfo.getLocale() : new Locale.Builder().setLanguage(code).build();
  }

  /**
   * Matching runs in order: exact stored string, then language only, then the system language,
   * then English.
   */
  private static void loadSavedLocale() {
    var prefs = Preferences.userRoot().node(PREFS_ROOT);
    var language = prefs.get(PREF_LANGUAGE, null);

    if (language != null) {
      // Try to find locale by language code from config
      var supportedLocales = LanguageConfig.getSupportedLocales();
      for (var  locale : supportedLocales) {
        // Handle both regular and country-specific locales
        String localeString = locale.getLanguage();
        if ("zh".equals(locale.getLanguage()) && locale.getCountry() != null && !locale.getCountry().isEmpty()) {
          localeString = locale.getLanguage() + "_" + locale.getCountry();
        }

        if (localeString.equals(language)) {
          setLocale(locale);
          return;
        }
      }

      // Fallback: try to match just the language part
      for (var  locale : supportedLocales) {
        // A stored "zh" matches zh_CN here because it comes first in the supported list.
        if (locale.getLanguage().equals(language)) {
          setLocale(locale);
          return;
        }
      }
    }

    // Try system locale
    var systemLocale = Locale.getDefault();
    // Only the language is compared, so a system locale of pt_BR picks "pt" and zh_TW picks zh_CN,
    // the first Chinese entry.
    var supportedLocales = LanguageConfig.getSupportedLocales();

    for (var  locale : supportedLocales) {
      if (locale.getLanguage().equals(systemLocale.getLanguage())) {
        setLocale(locale);
        return;
      }
    }

    // Default to English
    setLocale(LOCALE_EN);
  }

  public static void setLocale(Locale locale) {
    currentLocale = locale;
    bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);

    var prefs = Preferences.userRoot().node(PREFS_ROOT);

    // Handle Chinese specially for preference storage
    String localeString = locale.getLanguage();
    if ("zh".equals(locale.getLanguage()) && locale.getCountry() != null && !locale.getCountry().isEmpty()) {
      localeString = locale.getLanguage() + "_" + locale.getCountry();
    }

    prefs.put(PREF_LANGUAGE, localeString);
  }

  public static String getString(String key) {
    try {
      // A missing key, or a bundle that was never loaded, returns the key itself instead of
      // throwing.
      return bundle.getString(key);
    } catch (Exception e) {
      return key;
    }
  }

  public static Locale getCurrentLocale() {
    return currentLocale;
  }

  public static List<Locale> getSupportedLocales() {
    return LanguageConfig.getSupportedLocales();
  }

  public static void changeLanguage(Locale locale, JFrame parent) {
    // Choosing the current locale again rewrites nothing and shows no dialog.
    if (!locale.equals(currentLocale)) {
      setLocale(locale);

      // Show dialog
      SwingUtilities.invokeLater(() -> {
        // The dialog runs after setLocale, so its text is already in the new language.
        JOptionPane.showMessageDialog(parent,
            getString("dialog.language.changed"),
            getString("dialog.language.title"),
            JOptionPane.INFORMATION_MESSAGE);

      });
    }
  }
}
