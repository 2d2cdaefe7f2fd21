/*
 * A mutable holder for one stored row: its table, a name and a type, a timestamp, a data string,
 * and URL-type, API-type and payload fields. Every field starts at "" or 0, though the setters
 * accept null.
 */
package velverix.context.storage;

/**
 * One row of the SDK's store. The timestamp is kept in the unit its writer chose.
 */
public class EventRecord {

    /**
     * Holds an EventTable constant's name; EventStore compares it with toString() of the table
     * asked for, so a record is found only if this is spelled exactly like the constant.
     */
    private String tableName = "";
    private String name = "";
    private String type = "";
    /**
     * Read by getTime and written by setTimestamp; the method names differ, but they share this
     * one field.
     */
    private long timestamp = 0;
    private String data = "";
    private int urlType = 0;
    private int apiType = 0;
    private String payload = "";

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTime() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getUrlType() {
        return urlType;
    }

    public void setUrlType(int urlType) {
        this.urlType = urlType;
    }

    public int getApiType() {
        return apiType;
    }

    public void setApiType(int apiType) {
        this.apiType = apiType;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
