package codegen;

import java.util.Locale;

/**
 * Sets the locale the generator formats its output with.
 */
public class Locales {

	public static void setLocale(String language, String country) {
		// This sets the default for the whole JVM, so all later formatting uses this locale.
		Locale.setDefault(new Locale(language, country));
	}
}
