package com.cyravex.aisle.models;

/**
 * One field of a collection's layout: its name, type (text, currency, location, link, datetime,
 * date, time, table) and display name. value is the card's JSON value for it; a table also has
 * its column definitions (JSON) and column count.
 */
public class LayoutField {

    private String name;
    private String type;
    private String displayName;
    private String value;
    private String columns;
    private int cols;

    public LayoutField(String name, String type, String displayName) {
        this.name = name;
        this.type = type;
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public int getCols() {
        return cols;
    }

    public void setCols(int cols) {
        this.cols = cols;
    }
}
