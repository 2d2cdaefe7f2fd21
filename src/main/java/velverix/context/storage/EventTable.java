/*
 * Lists the record tables of the store; EventStore matches rows by toString(), so renaming a
 * constant hides rows stored under the old name.
 */
package velverix.context.storage;

/**
 * The tables of the SDK's store. A record names its table by the constant's name.
 */
public enum EventTable {
    ECachedApiCallsTbl,
    ELocationCachedTbl,
    EEventsFrequentTbl,
    EGeoFrequentTbl,
    EUserProfileTbl,
    EGenderFrequentTbl,
    EInterestFrequentTbl,
    EAppFeedbackCmpTbl,
    EPackageEventsTbl
}
