/*
 * Three gender values: MALE, FEMALE and NOGENDERVALUE.
 */
package velverix.data.types;

public enum GenderType {
    MALE,
    FEMALE,
    NOGENDERVALUE
}
