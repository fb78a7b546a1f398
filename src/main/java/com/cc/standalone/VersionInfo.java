package com.cc.standalone;

import com.cc.standalone.i18n.LanguageManager;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class to retrieve version information from the package
 * or from the jar manifest.
 */
public class VersionInfo
{
	private static final Logger LOGGER = Logger.getLogger(VersionInfo.class.getName());
	private static final String FALLBACK_VERSION = "2.0.0";
	/**
	 * The cache is a plain static with no locking; concurrent first calls may each run the lookup,
	 * with the same result.
	 */
	private static String cachedVersion = null;
	
	/**
	 * Get the application version.
	 * 
	 * @return the version string
	 */
	public static String getVersion()
	{
		// Return cached version if already determined
		if (cachedVersion != null) {
			return cachedVersion;
		}
		
		// Try each method and cache the first one that works
		String version = getVersionFromPackage();
		if (version != null) {
			cachedVersion = version;
			return version;
		}
		
		version = getVersionFromManifest();
		if (version != null) {
			cachedVersion = version;
			return version;
		}
		
		// If nothing works, use fallback
		LOGGER.warning("All version detection methods failed. Using fallback version: " + FALLBACK_VERSION);
		// The fallback is not cached, so every call after a failure repeats both lookups and logs
		// the warning again.
		return FALLBACK_VERSION;
	}
	
	/**
	 * Try to get version from Package
	 */
	private static String getVersionFromPackage()
	{
		try {
			Package pkg = VersionInfo.class.getPackage();
			if (pkg == null) return null;
			
			String implVersion = pkg.getImplementationVersion();
			if (implVersion != null && !implVersion.isEmpty()) {
				LOGGER.info("Version loaded from package: " + implVersion);
				return implVersion;
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error getting version from package", e);
		}
		return null;
	}
	
	/**
	 * Try to get version from Manifest
	 */
	private static String getVersionFromManifest()
	{
		try {
			Class<?> clazz = VersionInfo.class;
			String className = clazz.getSimpleName() + ".class";
			URL classUrl = clazz.getResource(className);
			if (classUrl == null) return null;
			String classPath = classUrl.toString();
			
			// Only a class loaded from a local jar has a manifest to read; a class run from a
			// directory returns null here.
			if (!classPath.startsWith("jar:file:")) return null;
			
			String manifestPath = classPath.substring(0, classPath.indexOf("!"));
			// Offset 9 is the length of "jar:file:", so this leaves the file path before "!". A
			// path with escaped characters, such as %20, is not decoded here.
			try (JarFile jar = new JarFile(new File(manifestPath.substring(9)))) {
				Manifest manifest = jar.getManifest();
				if (manifest == null) return null;
				
				Attributes attrs = manifest.getMainAttributes();
				String version = attrs.getValue("Implementation-Version");
				if (version != null && !version.isEmpty()) {
					LOGGER.info("Version loaded from manifest: " + version);
					return version;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error reading version from manifest", e);
		}
		return null;
	}
	
	/**
	 * Get formatted version string for the About dialog.
	 * 
	 * @return a formatted version string
	 */
	public static String getFormattedVersion()
	{
		String versionPattern = LanguageManager.getString("about.version");
		// The pattern is expected to hold a {0} placeholder that receives the version.
		return MessageFormat.format(versionPattern, getVersion());
	}
}
