/*
 * Checks the translation layer in two ways. One test switches the shared locale through static
 * LanguageManager calls, then reads menu text and the version label. The other loads each
 * properties bundle from the classpath and compares its keys with the English base bundle.
 */
package com.cc.standalone.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cc.standalone.VersionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class LanguageTest {

	@Test
	void chosenLanguageGivesTranslatedMenusAndVersion() {
		// The locale is static state, so the finally block restores English even when an assertion
		// fails, which keeps later tests on the default language.
		try {
			LanguageManager.setLocale(LanguageManager.LOCALE_DE);
			assertEquals("Datei", LanguageManager.getString("menu.file"));
			assertEquals("Version 2.0.0", VersionInfo.getFormattedVersion());

			LanguageManager.setLocale(LanguageManager.LOCALE_ZH_TW);
			assertEquals("檔案", LanguageManager.getString("menu.file"));
			assertEquals("版本 2.0.0", VersionInfo.getFormattedVersion());
		} finally {
			LanguageManager.setLocale(LanguageManager.LOCALE_EN);
		}
		// This runs after the finally block and confirms the reset took effect.
		assertEquals("File", LanguageManager.getString("menu.file"));
	}

	/**
	 * A suffix of "" resolves to /i18n/messages.properties. If the resource is absent,
	 * assertNotNull fails the test with the bundle name, and reading as UTF-8 keeps non-Latin text
	 * such as the Chinese menu labels intact.
	 */
	private static Properties bundle(String suffix) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = LanguageTest.class.getResourceAsStream("/i18n/messages" + suffix + ".properties")) {
			assertNotNull(in, "bundle messages" + suffix);
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return properties;
	}

	@Test
	void everyLanguageHasTheEnglishKeys() throws IOException {
		Properties english = bundle("");
		for (LanguageConfig.LanguageInfo language : LanguageConfig.getSupportedLanguages()) {
			// English is skipped because its keys are the reference set read from the unsuffixed
			// bundle.
			if (language.getLanguageCode().equals("en"))
				continue;
			Properties translated = bundle("_" + language.getLanguageCode());
			// Set equality fails on both missing and extra keys, and the language code labels the
			// failure.
			assertEquals(english.keySet(), translated.keySet(), language.getLanguageCode());
		}
	}
}
