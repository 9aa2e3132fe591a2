/*
 * Mutable holder for a list's page state, whether items are hidden, whether the download button
 * shows, and extra ids; setExtraIds keeps the given list itself rather than a copy.
 */
package com.pp.sdk.ui.web;

import java.util.List;

/**
 * 列表的状态与显示配置
 */
public class ListConfig {

    public int pageState;

    public boolean hideItems;

    public boolean showDownloadBtn;

    public List<Integer> extraIds;

    public void setExtraIds(List<Integer> extraIds) {
        this.extraIds = extraIds;
    }
}
