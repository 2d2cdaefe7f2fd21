/*
 * Sixteen place categories that a location can be given, NONE and OTHER among them.
 */
package velverix.data.types;

public enum LocationType {
    HOME,
    BAR,
    CAFE,
    LIFE_STYLE,
    OFFICE,
    NONE,
    OTHER,
    PARK,
    RESTAURANT,
    SCHOOL,
    SHOPPING_MALL,
    SUPER_MARKET,
    TRAIN_STATION,
    TRANSPORT,
    UNIVERSITY,
    WORSHIP_PLACE
}
