package pt.elsif.autil;

/**
 * Called by CryptBlowFish before it uses SecureRandom. The SecureRandom seeding fault this guards
 * against affected only Android 4.1 to 4.3 (API 16 to 18); the app's minimum is API 21, where the
 * platform generator is sound, so there is nothing to apply.
 */
public final class PRNGFixes {

	private PRNGFixes() {
	}

	public static void apply() {
	}
}
