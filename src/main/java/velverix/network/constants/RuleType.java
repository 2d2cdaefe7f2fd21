/*
 * A rule-type enum with a single constant, VARIABLES.
 */
package velverix.network.constants;

public enum RuleType {
    VARIABLES
}
