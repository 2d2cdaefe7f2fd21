/*
 * Each constant carries an int code from getValue; FRST_INITIALIZE_API's code is 1.
 */
package velverix.network.constants;

/**
 * The kind of a cached API call.
 */
public enum ApiCallType {
    FRST_INITIALIZE_API(1);

    private final int value;

    ApiCallType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
