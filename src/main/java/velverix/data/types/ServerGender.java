/*
 * Three constants, in ordinal order MALE, FEMALE, then GENDERSERVERUNKOWN.
 */
package velverix.data.types;

/**
 * Gender values as the SDK's server spells them.
 */
public enum ServerGender {
    GENDERSERVERMALE,
    GENDERSERVERFEMALE,
    GENDERSERVERUNKOWN
}
