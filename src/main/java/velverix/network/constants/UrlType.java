/*
 * Each constant carries an int code from getValue; GET_UrlType's code is 1.
 */
package velverix.network.constants;

/**
 * The HTTP method of a cached API call.
 */
public enum UrlType {
    GET_UrlType(1);

    private final int value;

    UrlType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
