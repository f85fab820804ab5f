/*
 * Serializable holder for a view's paging and tab state: current page, selected tab and register
 * mode. It also holds five public string constants for find, view, new, edit and copy.
 */
package com.calnevio.taointegratormonitor.util;

import java.io.Serializable;

public class TargetUtil implements Serializable{

    private static final long serialVersionUID = -6185095738725172855L;
    
    public static final String FIND = "find";
    public static final String VIEW = "view";
    public static final String NEW = "new";
    public static final String EDIT = "edit";
    public static final String COPY = "copy";

    /**
     * A new instance starts on page 1. The tab and register mode start as null until they are set.
     */
    private int currentPage = 1;
    private String tabSelected;
    private String registerMode;

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public String getTabSelected() {
        return tabSelected;
    }

    public void setTabSelected(String tabSelected) {
        this.tabSelected = tabSelected;
    }

    public String getRegisterMode() {
        return registerMode;
    }

    public void setRegisterMode(String registerMode) {
        this.registerMode = registerMode;
    }
}
