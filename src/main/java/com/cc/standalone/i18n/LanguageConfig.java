package com.cc.standalone.i18n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Central configuration for all supported languages
 * Add new languages by adding an entry to SUPPORTED_LANGUAGES
 */
public class LanguageConfig {

  /**
   * Language information record
   */
  public static class LanguageInfo {
    /**
     * languageCode is "xx" or "xx_YY"; the locale keeps language and region separately.
     */
    private final Locale locale;
    private final String displayName;
    private final String languageCode;

    public LanguageInfo(String languageCode, String displayName) {
      this.languageCode = languageCode;
      this.displayName = displayName;
      this.locale = new Locale.Builder().setLanguage(languageCode).build();
    }

    public LanguageInfo(String languageCode, String region, String displayName) {
      // Region variants are keyed as language_region, e.g. "zh" and "TW" give "zh_TW", which
      // findByLanguageCode matches exactly.
      this.languageCode = languageCode + "_" + region;
      this.displayName = displayName;
      this.locale = new Locale.Builder().setLanguage(languageCode).setRegion(region).build();
    }

    public Locale getLocale() {
      return locale;
    }

    public String getDisplayName() {
      return displayName;
    }

    public String getLanguageCode() {
      return languageCode;
    }

    /**
     * Region variants share this code, so "zh" is returned for both Chinese entries.
     */
    public String getShortLanguageCode() {
      return locale.getLanguage();
    }
  }

  /**
   * Supported languages in order of preference
   * To add a new language, simply add an entry here with:
   * - ISO 639-1 language code (and country code for variants)
   * - Display name in native language
   *
   * Example for adding Japanese:
   * new LanguageInfo("ja", "日本語")
   *
   * Example for Chinese (Simplified):
   * new LanguageInfo("zh", "CN", "中文 (简体)")
   */
  private static final List<LanguageInfo> SUPPORTED_LANGUAGES = Arrays.asList(
      new LanguageInfo("en", "English"),
      new LanguageInfo("de", "Deutsch"),
      new LanguageInfo("fr", "Français"),
      new LanguageInfo("it", "Italiano"),
      new LanguageInfo("es", "Español"),
      new LanguageInfo("pl", "Polski"),
      new LanguageInfo("ro", "Română"),
      new LanguageInfo("nl", "Nederlands"),
      new LanguageInfo("el", "Ελληνικά"),
      new LanguageInfo("pt", "Português"),
      new LanguageInfo("bg", "Български"),
      new LanguageInfo("sv", "Svenska"),
      new LanguageInfo("uk", "Українська"),
      new LanguageInfo("tr", "Türkçe"),
      new LanguageInfo("ru", "Русский"),
      new LanguageInfo("cs", "Čeština"),
      new LanguageInfo("hu", "Magyar"),
      new LanguageInfo("zh", "CN", "中文 (简体)"), // Chinese Simplified
      new LanguageInfo("zh", "TW", "中文 (繁體)"), // Chinese Traditional
      new LanguageInfo("ja", "日本語") // Japanese
  );

  /**
   * Get all supported languages
   * @return Copy of the list of supported languages
   */
  public static List<LanguageInfo> getSupportedLanguages() {
    // Callers get a fresh copy, so changes to it never touch the fixed list.
    return new ArrayList<>(SUPPORTED_LANGUAGES);
  }

  /**
   * Get all supported locales
   * @return List of Locale objects
   */
  public static List<Locale> getSupportedLocales() {
    List<Locale> locales = new ArrayList<>();
    for (LanguageInfo langInfo : SUPPORTED_LANGUAGES) {
      locales.add(langInfo.getLocale());
    }
    return locales;
  }

  /**
   * Get all supported language codes
   * @return List of language codes
   */
  public static List<String> getSupportedLanguageCodes() {
    List<String> codes = new ArrayList<>();
    for (LanguageInfo langInfo : SUPPORTED_LANGUAGES) {
      codes.add(langInfo.getLanguageCode());
    }
    return codes;
  }

  /**
   * Get all supported short language codes (for bash arrays, etc.)
   * @return List of short language codes
   */
  public static List<String> getSupportedShortLanguageCodes() {
    // Duplicates are kept: both Chinese entries add "zh".
    List<String> codes = new ArrayList<>();
    for (LanguageInfo langInfo : SUPPORTED_LANGUAGES) {
      codes.add(langInfo.getShortLanguageCode());
    }
    return codes;
  }

  /**
   * Find language info by code
   * @param languageCode The language code (e.g., "en", "zh_TW")
   * @return LanguageInfo or null if not found
   */
  public static LanguageInfo findByLanguageCode(String languageCode) {
    for (LanguageInfo langInfo : SUPPORTED_LANGUAGES) {
      // Full or short code matches; list order decides ties, so "zh" resolves to the first zh
      // entry, zh_CN.
      if (langInfo.getLanguageCode().equals(languageCode) ||
          langInfo.getShortLanguageCode().equals(languageCode)) {
        return langInfo;
      }
    }
    // Null for unknown codes; callers must handle it.
    return null;
  }

  /**
   * Find language info by locale
   * @param locale The locale to find
   * @return LanguageInfo or null if not found
   */
  public static LanguageInfo findByLocale(Locale locale) {
    for (LanguageInfo langInfo : SUPPORTED_LANGUAGES) {
      // Needs an exact Locale match, region included, so a bare "zh" locale matches nothing here.
      if (langInfo.getLocale().equals(locale)) {
        return langInfo;
      }
    }
    return null;
  }

  /**
   * Get language codes array for bash scripts
   * @return Space-separated quoted language codes
   */
  public static String getLanguageCodesForBashArray() {
    // With codes en and de the result is "en" "de", each quoted and space-separated.
    var  sb = new StringBuilder();
    List<String> codes = getSupportedShortLanguageCodes();
    for (int i = 0; i < codes.size(); i++) {
      if (i > 0) {
        sb.append(" ");
      }
      sb.append("\"").append(codes.get(i)).append("\"");
    }
    return sb.toString();
  }
}
