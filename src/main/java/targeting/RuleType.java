package targeting;

/**
 * Type of a targeting rule.
 */
public enum RuleType {
    /** Rule by custom data */
    CUSTOM_DATUM,
    /** Rule by a targeted experiment */
    TARGET_EXPERIMENT,
    /** Rule by an exclusive experiment */
    EXCLUSIVE_EXPERIMENT
}
