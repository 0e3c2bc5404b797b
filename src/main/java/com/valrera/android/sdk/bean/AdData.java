package com.valrera.android.sdk.bean;

/**
 * One ad request: its type (an AdID type), where it comes from, and the source that played it.
 */
public class AdData {
    /**
     * Plain holder with no checks; adSourceId stays null until something sets it.
     */
    private String type;
    private String source;
    private String adSourceId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getAdSourceId() {
        return adSourceId;
    }

    public void setAdSourceId(String adSourceId) {
        this.adSourceId = adSourceId;
    }
}
