/*
 * Base Fragment that switches among loading, content and error views and routes clicks to
 * overridable hooks. Subclasses must assign contentView, loadingView and errorView before
 * onViewCreated runs, because it wires errorView's listeners and each show method uses these
 * views. Clicks on errorView or its button go to onReloadClick. Other clicks go through
 * onViewClick, which tries handleViewClick, falls back to onItemClick, and returns what
 * consumeClick says. Most hooks return false or an empty value until overridden.
 */
package com.pp.sdk.ui.web;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pp.sdk.bean.PPBaseBean;
import com.pp.sdk.main.ActivityHost;
import com.pp.sdk.ui.scroll.ErrorView;
import com.pp.sdk.ui.scroll.LoadingView;

/**
 * SDK页面Fragment的基类: 加载/内容/错误三种状态的切换, 点击分发, 返回键
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener, ListContext,
        ListContext.ClickHandler, ErrorView.ActionListener {

    protected ActivityHost host;
    protected Context context;
    protected ViewGroup contentView;
    protected LoadingView loadingView;
    protected ErrorView errorView;
    private final LoadState loadState = new LoadState();

    public static class LoadState {
        public int errorCode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity must implement ActivityHost, or this cast throws ClassCastException.
        // onBackClick and onItemClick both rely on host.
        host = (ActivityHost) getActivity();
        context = getActivity();
        // This runs in onCreate, before any view exists. The Bundle is null when no arguments were
        // set.
        readArguments(getArguments());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With the listener set here, clicks on errorView come to onClick, which treats them as a
        // reload.
        errorView.setRetryListener(this, this);
        errorView.setOnClickListener(this);
    }

    protected void readArguments(Bundle args) {
    }

    /**
     * Hides the error view and starts loadingView, leaving contentView's visibility unchanged.
     */
    protected void showLoadingView() {
        errorView.hide();
        loadingView.startLoading();
    }

    protected void showContent() {
        loadingView.stopLoading();
        errorView.hide();
        hideScrollView();
        contentView.setVisibility(View.VISIBLE);
    }

    protected void showErrorView(int error) {
        // The code is kept so that getLoadState can report the last error shown.
        loadState.errorCode = error;
        loadingView.stopLoading();
        contentView.setVisibility(View.GONE);
        errorView.showState(error);
    }

    protected void showScrollView(int error) {
        // By default this is the same as showErrorView. showContent calls hideScrollView, which an
        // override can use as the counterpart.
        showErrorView(error);
    }

    protected void hideScrollView() {
    }

    public boolean isReleased() {
        return !isAdded();
    }

    protected boolean canReload() {
        // Reload is allowed only while the error view is visible.
        return errorView.getVisibility() == View.VISIBLE;
    }

    protected boolean onReloadClick(View v) {
        return false;
    }

    protected void handleNetworkUnavailable() {
        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    protected LoadState getLoadState() {
        return loadState;
    }

    protected ListConfig createListConfig() {
        return new ListConfig();
    }

    public boolean onBackClick(View v) {
        host.finish();
        return true;
    }

    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected String getCurrPageName() {
        return "";
    }

    public CharSequence getCurrModuleName() {
        return "";
    }

    public String getPageTag(PPBaseBean bean) {
        return "";
    }

    @Override
    public void onAction(View view, int state) {
    }

    @Override
    public void onClick(View v) {
        // Both the error view and its button lead to onReloadClick, and its return value is
        // ignored here.
        if (v == errorView.getButton() || v == errorView) {
            onReloadClick(v);
        } else {
            onViewClick(v, null);
        }
    }

    @Override
    public boolean onViewClick(View view, Bundle args) {
        // When handleViewClick returns true, the click does not reach onItemClick. Either way, the
        // result comes from consumeClick, which is false by default.
        if (!handleViewClick(view, args)) {
            onItemClick(view, args);
        }
        return consumeClick(view);
    }

    @Override
    public boolean onViewLongClick(View view, Bundle args) {
        // Long clicks go straight to onViewAction, bypassing handleViewClick and consumeClick.
        return onViewAction(view, args);
    }

    /** 单击: 先交给handleViewClick, 未处理时交给onItemClick */
    protected boolean handleViewClick(View view, Bundle extras) {
        return false;
    }

    /** 条目的点击, 带有key_dialog_id时弹出对应的对话框 */
    public void onItemClick(View v, Bundle extras) {
        // getInt gives 0 for an absent key, so a null Bundle or a missing id opens no dialog. For
        // example, extras with key_dialog_id 5 leads to host.presentDialog(5, extras).
        int dialogId = extras == null ? 0 : extras.getInt("key_dialog_id");
        if (dialogId != 0) {
            host.presentDialog(dialogId, extras);
        }
    }

    /** 长按 */
    protected boolean onViewAction(View view, Bundle extras) {
        return false;
    }

    protected boolean onEditButtonClick(View widget) {
        return false;
    }

    protected boolean consumeClick(View widget) {
        return false;
    }

    public void hideItemView(View view, int position) {
    }

    @Override
    public Context getHostContext() {
        return context;
    }

    @Override
    public CharSequence getPageName() {
        return getCurrPageName();
    }

    @Override
    public CharSequence getModuleName() {
        return getCurrModuleName();
    }

    @Override
    public CharSequence getSearchKeyword() {
        return "";
    }

    @Override
    public String getFrameTrac(PPBaseBean bean) {
        return getPageTag(bean);
    }

    @Override
    public ClickHandler getClickHandler() {
        return this;
    }
}
