/*
 * Row model for page lists. Name, url and icon bytes are fixed at construction, while add and
 * checked change through setters.
 */
package com.welberex.directsearch.module;

/**
 * A page row of the history and site lists; add tells whether it stands in the navigation bar.
 */
public class HistoryItem {
    private int id;
    private String historyNAME;
    private String historyURI;
    /**
     * Raw image bytes. CommonUtil.bytesToBitmap turns them into a Bitmap and gives null for a null
     * or empty array.
     */
    private byte[] historyIcon;
    private boolean add;
    private boolean checked; // 删除模式中是否勾选

    public HistoryItem(int id, String name, String url, byte[] icon, boolean add) {
        this.id = id;
        this.historyNAME = name;
        this.historyURI = url;
        this.historyIcon = icon;
        this.add = add;
    }

    public String getHistoryNAME() {
        return historyNAME;
    }

    public String getHistoryURI() {
        return historyURI;
    }

    public byte[] getHistoryIcon() {
        return historyIcon;
    }

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
