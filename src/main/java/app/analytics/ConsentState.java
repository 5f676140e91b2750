package app.analytics;

/**
 * Consent state
 */
public enum ConsentState {
	/**
	 * Consent state unknown (events are ignored until consent is set)
	 */
	Unknown,
	/**
	 * Consent denied (no tracking happens)
	 */
	Denied,
	/**
	 * Consent granted (regular tracking happens)
	 */
	Granted,
	/**
	 * Use this state when you don't need any consent
	 */
	NotRequired
}
