/*
 * Row model whose text is fixed at construction. Only the check state can change afterwards,
 * through setCheck.
 */
package com.welberex.directsearch.module;

/**
 * A row of the clean-data screen: what it clears and whether its box is checked.
 */
public class Clean {
    private boolean check;
    private String strClean;

    public Clean(boolean check, String strClean) {
        this.check = check;
        this.strClean = strClean;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getStrClean() {
        return strClean;
    }
}
