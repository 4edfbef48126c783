/*
 * Sets the first-run time in the user preferences node of Options' package and checks expiry: none
 * or 29 days back is not expired, 30 days back is.
 */
package codegen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/**
 * The trial ends 30 days after the first run.
 */
class OptionsTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	void trialEndsAfterThirtyDays() throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(Options.class);
		try {
			prefs.remove(Options.FIRST_RUN);
			assertFalse(new Options().isTrialExpired());
			prefs.putLong(Options.FIRST_RUN, System.currentTimeMillis() - 29 * DAY);
			assertFalse(new Options().isDemoTimeExceeded());
			prefs.putLong(Options.FIRST_RUN, System.currentTimeMillis() - 30 * DAY);
			Options options = new Options();
			assertTrue(options.isTrialExpired());
			assertTrue(options.isLicenseExpired());
		} finally {
			// Runs even after a failed assertion, so the user's preferences keep no test
			// timestamp.
			prefs.remove(Options.FIRST_RUN);
			prefs.flush();
		}
	}
}
