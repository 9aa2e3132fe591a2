/*
 * Implemented by the page that hosts list items. It supplies the host Context, the page, module
 * and search-keyword text used for stats, a frame trace string for each bean, and the handler that
 * receives item clicks and long clicks.
 */
package com.pp.sdk.ui.web;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.pp.sdk.bean.PPBaseBean;

/**
 * 列表条目所在页面的环境: 统计信息与点击处理
 */
public interface ListContext {

    Context getHostContext();

    CharSequence getPageName();

    CharSequence getModuleName();

    CharSequence getSearchKeyword();

    String getFrameTrac(PPBaseBean bean);

    ClickHandler getClickHandler();

    interface ClickHandler {

        boolean onViewClick(View view, Bundle args);

        boolean onViewLongClick(View view, Bundle args);
    }
}
