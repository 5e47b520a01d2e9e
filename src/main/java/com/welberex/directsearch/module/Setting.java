/*
 * Settings row model. Title, value and type are fixed at construction, while check starts false.
 */
package com.welberex.directsearch.module;

/**
 * A settings row: type 1 is a text row showing its value, type 2 a switch row.
 */
public class Setting {
    private String title;
    private String value;
    private int type;
    private boolean check;

    /**
     * check is not a constructor argument, so a switch row has to get its state through setCheck
     * after it is created.
     */
    public Setting(String title, String value, int type) {
        this.title = title;
        this.value = value;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public int getType() {
        return type;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
