package codegen;

import java.util.prefs.Preferences;

/**
 * Licence state of the program. No licence is ever installed, so the program runs as a demo: the
 * first run is recorded for the user, and the trial ends TRIAL_DAYS days later.
 */
public class Options {

	/** length of the trial in days */
	static final int TRIAL_DAYS = 30;

	/** preference key holding the time of the first run in milliseconds */
	static final String FIRST_RUN = "firstRun";

	private long firstRun;

	public Options() {
		reset();
	}

	/**
	 * Reads the time of the first run, recording now when there is none yet.
	 */
	public void reset() {
		Preferences prefs = Preferences.userNodeForPackage(Options.class);
		// 0 means no first run is recorded yet.
		firstRun = prefs.getLong(FIRST_RUN, 0);
		if (firstRun == 0) {
			firstRun = System.currentTimeMillis();
			// User preferences keep the time across runs and across working directories.
			prefs.putLong(FIRST_RUN, firstRun);
		}
	}

	/**
	 * There is no licence to verify; the trial record is read again.
	 */
	public void verifyLicense() {
		reset();
	}

	/**
	 * True once the trial period after the first run is over.
	 */
	public boolean isTrialExpired() {
		// Days are whole and rounded down. 30 days less one minute gives 29, so the trial has not
		// yet expired.
		long days = (System.currentTimeMillis() - firstRun) / (24L * 60 * 60 * 1000);
		return days >= TRIAL_DAYS;
	}

	public boolean isDemoTimeExceeded() {
		return isTrialExpired();
	}

	public boolean isLicenseExpired() {
		return isTrialExpired();
	}

	public boolean isExpired() {
		return isTrialExpired();
	}
}
