/*
 * Shows one download task as a row in a download-management list, and fills its icon, name, status
 * line, size text, progress bar and action button from an RPPDTaskInfo taken from the bound bean.
 * refreshBindViews stores that task, and every getBind* override reads it, so a bind must happen
 * before any of them is called. The status text is chosen by task state, and the size text reads
 * as downloaded/total. A select mode swaps the action button for a checkbox whose state lives in a
 * caller-supplied LongKeyedMap keyed by task unique id. A long click on the row or a click on the
 * checkbox flips that entry, and a click on the row fills detail-page arguments for app and game
 * tasks.
 */
package com.pp.sdk.ui.download;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pp.sdk.bean.PPClickLog;
import com.pp.sdk.bean.PPLocalAppBean;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.foundation.collection.LongKeyedMap;
import com.pp.sdk.foundation.image.source.LocalDrawableSource;
import com.pp.sdk.foundation.network.PPNetWorkReceiver;
import com.pp.sdk.foundation.pm.LocalAppManager;
import com.pp.sdk.task.DeviceInfo;
import com.pp.sdk.task.TextUtil;
import com.pp.sdk.ui.scroll.ProgressTextView;
import com.pp.sdk.ui.style.ColorRes;
import com.pp.sdk.ui.style.DimenRes;
import com.pp.sdk.ui.style.DrawableRes;
import com.pp.sdk.ui.style.Drawables;
import com.pp.sdk.ui.style.ViewIds;

/**
 * 下载项目，可以在下载管理列表使用
 */
public class DownloadTaskView extends AbstractResItemView implements RPPDResTypeTag {

    public static final int ID_ICON = ViewIds.generateId();
    public static final int ID_TEXT = ViewIds.generateId();
    /**
     * Ids are generated once when the class loads, so every row shares them; ID_SELECT is the only
     * one of the three assigned to a view in this class.
     */
    public static final int ID_SELECT = ViewIds.generateId();
    /**
     * Set from bindBean in refreshBindViews and null until then; the getBind* methods, loadIcon
     * and the click handlers all dereference it.
     */
    private RPPDTaskInfo taskInfo;
    private ImageView openIcon;
    private ImageView selectIcon;
    /**
     * showAnim slides a view in from one full own-width to the right, and hideAnim slides it out
     * the same distance; each is linear and lasts 100 ms.
     */
    private Animation showAnim;
    private Animation hideAnim;
    /**
     * Written by setSelectedWithAnim and read later in hideAnim's end callback, so the final
     * visibilities follow the latest mode even if it changed mid-animation.
     */
    private boolean selectMode;
    /**
     * Shared map from task unique id to selected flag, supplied through setSelectionStore. A
     * missing key counts as not selected.
     */
    private LongKeyedMap<Boolean> selectionStore;
    /**
     * Used in place of displayOptions only when an external app or game task has no icon URL and
     * its icon is loaded from the local APK path.
     */
    private LocalDrawableSource defaultIcon = LocalDrawableSource.getInstance();

    public DownloadTaskView(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        Context context = getContext();

        setMinimumHeight(TextUtil.dpToPx(92));
        setPadding(DimenRes.space4, DimenRes.space4, DimenRes.space4, DimenRes.space4);
        setBackgroundDrawable(Drawables.solidButtonDrawable());

        // The 60x60dp icon sits at the top left, and its generated id anchors the name, status and
        // progress views to its right.
        iconView = new View(context);
        iconView.setId(ViewIds.generateId());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(TextUtil.dpToPx(60),
                TextUtil.dpToPx(60));
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.rightMargin = DimenRes.space4;
        addView(iconView, params);

        actionButton = new TextView(context);
        actionButton.setId(ID_ACTION);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setTextColor(ColorRes.textInverse);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeS);
        actionButton.setBackgroundDrawable(Drawables.primaryButtonDrawable());
        actionButton.setMinWidth(DimenRes.space14);
        // The action button is a fixed 60dp wide and space6 tall at the top right; its min width
        // is reused below to keep the size text clear of it.
        params = new RelativeLayout.LayoutParams(TextUtil.dpToPx(60), DimenRes.space6);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        addView(actionButton, params);

        // openIcon and selectIcon take the same 60x20dp top-right slot as the action button and
        // are shown only in select mode; openIcon shows a fixed unchecked image, while
        // selectIcon's selector drawable follows setSelected.
        openIcon = new ImageView(context);
        openIcon.setImageResource(DrawableRes.checkboxUnchecked);
        openIcon.setPadding(TextUtil.dpToPx(20), 0, TextUtil.dpToPx(20), 0);
        params = new RelativeLayout.LayoutParams(TextUtil.dpToPx(60), TextUtil.dpToPx(20));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.rightMargin = DimenRes.space1;
        addView(openIcon, params);

        selectIcon = new ImageView(context);
        selectIcon.setId(ID_SELECT);
        selectIcon.setImageDrawable(Drawables.checkboxSelector());
        selectIcon.setPadding(TextUtil.dpToPx(20), 0, TextUtil.dpToPx(20), 0);
        params = new RelativeLayout.LayoutParams(TextUtil.dpToPx(60), TextUtil.dpToPx(20));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.rightMargin = DimenRes.space1;
        addView(selectIcon, params);

        nameView = new TextView(context);
        nameView.setId(ViewIds.generateId());
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setMaxLines(1);
        nameView.setTextColor(ColorRes.titleXl);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeXl);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_TOP, iconView.getId());
        params.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        addView(nameView, params);

        statusView = new TextView(context);
        statusView.setId(ViewIds.generateId());
        // Middle ellipsizing keeps both ends of long status strings, such as a speed or an error
        // title, visible.
        statusView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        statusView.setMaxLines(1);
        statusView.setTextColor(ColorRes.textSubtitle);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeS);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, TextUtil.dpToPx(15));
        params.addRule(RelativeLayout.BELOW, nameView.getId());
        params.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        params.topMargin = DimenRes.space1;
        params.bottomMargin = DimenRes.space1;
        addView(statusView, params);

        progressTextView = new TextView(context);
        progressTextView.setId(ViewIds.generateId());
        progressTextView.setEllipsize(TextUtils.TruncateAt.END);
        progressTextView.setGravity(Gravity.RIGHT);
        progressTextView.setMaxLines(1);
        progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeS);
        progressTextView.setTextColor(ColorRes.textSubtitle);
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_TOP, statusView.getId());
        params.addRule(RelativeLayout.RIGHT_OF, statusView.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.leftMargin = DimenRes.space1;
        // The right margin of space4 plus the action button's min width stops the size text from
        // running under the button.
        params.rightMargin = DimenRes.space4 + actionButton.getMinWidth();
        addView(progressTextView, params);

        // The 3dp bar spans from the icon's right edge to progressTextView's right edge, so it
        // also ends short of the action button.
        progressView = new ProgressTextView(context);
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, TextUtil.dpToPx(3));
        params.addRule(RelativeLayout.BELOW, statusView.getId());
        params.addRule(RelativeLayout.ALIGN_RIGHT, progressTextView.getId());
        params.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        params.topMargin = TextUtil.dpToPx(1);
        progressView.setHighProgressColor(ColorRes.buttonBase);
        progressView.setShowSecondary(false);
        progressView.setProgressBGDrawable(new PaintDrawable(ColorRes.fillBody));
        addView(progressView, params);

        // The row and the checkbox both use this as their click and long-click listener;
        // handleClickExtra and handleLongClick tell them apart by comparing the view with this and
        // selectIcon.
        setClickable(true);
        setOnClickListener(this);
        setOnLongClickListener(this);
        selectIcon.setOnClickListener(this);
        selectIcon.setOnLongClickListener(this);

        // X moves from 1.0 to 0 of the view's own width, and Y stays at an absolute 0.
        showAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        showAnim.setInterpolator(new LinearInterpolator());
        showAnim.setDuration(100);
        hideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        hideAnim.setInterpolator(new LinearInterpolator());
        hideAnim.setDuration(100);
        // The action button slides out first, and only when that ends are the final visibilities
        // applied and both icons slid in. When leaving select mode, the icons still get showAnim
        // but end GONE, and the button reappears.
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                actionButton.setVisibility(selectMode ? GONE : VISIBLE);
                selectIcon.startAnimation(showAnim);
                selectIcon.setVisibility(selectMode ? VISIBLE : GONE);
                openIcon.startAnimation(showAnim);
                openIcon.setVisibility(selectMode ? VISIBLE : GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    protected long getBindUniqueId() {
        return taskInfo.getUniqueId();
    }

    @Override
    protected String getBindPackageName() {
        return taskInfo.getPackageName();
    }

    @Override
    protected String getBindResName() {
        return taskInfo.getShowName();
    }

    @Override
    protected String getBindVersionName() {
        return taskInfo.getVersionName();
    }

    @Override
    protected int getBindVersionCode() {
        return taskInfo.getVersionCode();
    }

    @Override
    protected int getBindResType() {
        return taskInfo.getResType();
    }

    @Override
    protected int getBindResId() {
        return taskInfo.getResId();
    }

    @Override
    protected RPPDTaskInfo getDTaskInfo() {
        return taskInfo;
    }

    /**
     * No new task is built; the bound task is returned as is.
     */
    @Override
    protected RPPDTaskInfo createDownloadTaskInfo() {
        return taskInfo;
    }

    /**
     * Left empty, so this view sets up no progress listener of its own.
     */
    @Override
    protected void initProgressListener() {
    }

    @Override
    protected void fillClickLog(PPClickLog clickLog) {
        super.fillClickLog(clickLog);
        // Finished tasks log under the finish page and all other states under the loading page.
        clickLog.page = taskInfo.isCompleted() ? "down_manage_finish" : "down_manage_loading";
    }

    @Override
    protected void refreshBindViews() {
        // The bound bean must be an RPPDTaskInfo or the cast throws. It is stored before super
        // runs so any overridden hook the superclass calls back into reads the new task.
        taskInfo = (RPPDTaskInfo) bindBean;
        super.refreshBindViews();
    }

    @Override
    protected void refreshTaskViews(RPPDTaskInfo dTaskInfo) {
        super.refreshTaskViews(dTaskInfo);
    }

    @Override
    protected void loadIcon() {
        // For external app or game tasks, an empty icon URL means the icon comes from the local
        // APK path with defaultIcon; otherwise the URL with displayOptions is used. The return
        // skips the shared fallback below, which every other task uses.
        if (taskInfo.isExternalDTask()) {
            switch (taskInfo.getResType()) {
                case D_RES_TYPE_APP:
                case D_RES_TYPE_GAME:
                    if (TextUtils.isEmpty(taskInfo.getIconUrl())) {
                        imageLoader.loadImage(
                                taskInfo.getRealLocalApkPath(),
                                iconView,
                                defaultIcon,
                                null, null
                        );
                    } else {
                        imageLoader.loadImage(
                                taskInfo.getIconUrl(),
                                iconView,
                                displayOptions,
                                null, null
                        );
                    }
                    return;
                default:
                    break;
            }
        }


        imageLoader.loadImage(
                taskInfo.getIconUrl(),
                iconView,
                displayOptions,
                null, null
        );
    }

    @Override
    protected void showAppDescription() {
        statusView.setTextColor(ColorRes.textParagraph);
        statusView.setVisibility(VISIBLE);
        // APK files show size and version separated by a bar, and any other file shows only its
        // size.
        String size = Formatter.formatFileSize(getContext(), taskInfo.getFileSize());
        if (taskInfo.isApkFile()) {
            statusView.setText(String.format("%1$s | 版本： %2$s", size, taskInfo.getVersionName()));
        } else {
            statusView.setText(String.format("大小： %1$s", size));
        }
    }

    @Override
    protected void refreshSpeedText(RPPDTaskInfo dTaskInfo) {
        // 下载速度显示状态变化
        statusView.setTextColor(ColorRes.textParagraph);
        // The colour is reset to paragraph first, so only the downloading branch ends in
        // buttonBase; an unknown state leaves the previous text.
        switch (taskInfo.getState()) {
            case D_STATE_WAITING:
                statusView.setText("等待下载");
                break;
            case D_STATE_DOWNLOADING:
                statusView.setTextColor(ColorRes.buttonBase);
                // Checks run in priority order: no network, then retry count, then zero speed,
                // then the live speed. For example, a task on its second retry shows "第2次重试" even
                // if bytes are arriving.
                if (!PPNetWorkReceiver.isAvailable()) {
                    statusView.setText("尝试连接中");
                } else if (dTaskInfo.getCurRetryCnt() > 0) {
                    statusView.setText(String.format("第%1$d次重试", dTaskInfo.getCurRetryCnt()));
                } else if (taskInfo.getSpeedValue() == 0) {
                    // With zero speed, a ratio of exactly 1 shows the waiting text and any other
                    // ratio shows the acceleration text.
                    statusView.setText(dTaskInfo.getRatio() == 1 ? "等待下载" : "高速引擎加速中");
                } else {
                    statusView.setText(String.format("%1$s/s", taskInfo.getSpeed()));
                }
                break;
            case D_STATE_STOP:
                statusView.setText("已暂停");
                break;
            case D_STATE_COMPLETED:
                // A completed task replaces the speed with its size and version description.
                showAppDescription();
                break;
            case D_STATE_ERROR:
                statusView.setText(DownloadErrors.getErrorTitle(taskInfo.getErrCode()));
                break;
            default:
                break;
        }
    }

    @Override
    protected void refreshSizeView(RPPDTaskInfo dTaskInfo) {
        // Tasks that need deletion or a retry, and completed tasks, hide the size text entirely.
        if (RPPDTaskTools.isNeedDeleteDTask(dTaskInfo) || RPPDTaskTools.isNeedRetryDTask(dTaskInfo)) {
            // ERROR状态，不显示大小
            hideSizeView();
        } else {
            if (dTaskInfo.isCompleted()) {
                hideSizeView();
            } else {
                String dSize = Formatter.formatFileSize(getContext(), taskInfo.getDSize());
                String fileSize = Formatter.formatFileSize(getContext(), taskInfo.getFileSize());
                String content = "等待获取";
                // A negative file size means the total is unknown, so it shows "downloaded/未知". A
                // positive size shows e.g. "3.00 MB/10.00 MB". A size of exactly 0 keeps the
                // "等待获取" placeholder.
                if (taskInfo.getFileSize() < 0) {
                    content = dSize + "/" + "未知";
                } else if (taskInfo.getFileSize() > 0) {
                    content = dSize + "/" + fileSize;
                }
                progressTextView.setText(content);
                progressTextView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * The checkbox state is refreshed from the store first. Without animation the final
     * visibilities apply at once; with it the action button is kept VISIBLE so hideAnim can play
     * on it, and the rest is settled in the animation's end callback.
     */
    public void setSelectedWithAnim(boolean selectMode, boolean animate) {
        this.selectMode = selectMode;
        selectIcon.setSelected(isTaskSelected(taskInfo));
        actionButton.setVisibility(this.selectMode && !animate ? GONE : VISIBLE);
        if (animate) {
            actionButton.startAnimation(hideAnim);
        } else {
            selectIcon.setVisibility(this.selectMode ? VISIBLE : GONE);
            openIcon.setVisibility(this.selectMode ? VISIBLE : GONE);
        }
    }

    public void setSelectionStore(LongKeyedMap<Boolean> selectionStore) {
        this.selectionStore = selectionStore;
    }

    /**
     * With no store set, the checkbox keeps whatever state it had; an absent or false entry clears
     * it.
     */
    public void refreshSelection() {
        if (selectionStore != null) {
            Boolean result = selectionStore.get(taskInfo.getUniqueId());
            if (result != null && result) {
                selectIcon.setSelected(true);
            } else {
                selectIcon.setSelected(false);
            }
        }
    }

    /**
     * Returns true only when a store exists and holds Boolean.TRUE for the task's unique id.
     */
    public boolean isTaskSelected(RPPDTaskInfo info) {
        if (selectionStore == null) {
            return false;
        }
        Boolean selected = selectionStore.get(info.getUniqueId());
        return selected != null && selected;
    }

    @Override
    protected void onIdleClick() {
        // An idle click hands the task's local file path to DeviceInfo.openFile.
        DeviceInfo.openFile(getContext(), taskInfo.getLocalPath());
    }

    @Override
    protected void onRetryState() {
        // The retry state reuses the install label.
        showInstallLabel();
    }

    @Override
    protected void showOpenLabel() {
        // 检查一下本地安装包
        PPLocalAppBean localBean = LocalAppManager.getInstance().getLocalApp(getBindPackageName());
        // The open label is shown only when an installed app with this package has exactly the
        // task's version code. If it is missing or has another version, state 107 is reported for
        // this task instead.
        if (localBean == null || localBean.versionCode != getBindVersionCode()) {
            onStateChanged(getBindUniqueId(), 107);
        } else {
            super.showOpenLabel();
        }
    }

    @Override
    protected void showDefaultLabel() {
        // Overrides the default label with the fixed "打开" text.
        actionButton.setText("打开");
    }

    @Override
    protected void deleteDownloadTask() {
        // Deletion is not done here; the task is passed to the hosting fragment under
        // "key_dialog_base_bean".
        Bundle args = new Bundle();
        args.putParcelable("key_dialog_base_bean", taskInfo);
        notifyFragmentView(this, args);
    }

    @Override
    protected void showUpdateLabel() {
        super.showUpdateLabel();
    }

    @Override
    protected boolean handleLongClick(View view, Bundle args) {
        // Only a long click on the row itself flips the selection, and it does so even outside
        // select mode, so setSelectionStore must have been called. It always returns false.
        if (view == this) {
            selectionStore.put(taskInfo.getUniqueId(), !isTaskSelected(taskInfo));
            selectIcon.setSelected(isTaskSelected(taskInfo));
        }
        return false;
    }

    @Override
    protected boolean handleClickExtra(View view, Bundle args) {
        boolean handled = false;
        // A checkbox click flips the selection only in select mode, and it returns false either
        // way; a row click defers to openAppDetail.
        if (view == selectIcon) {
            if (selectMode) {
                selectionStore.put(taskInfo.getUniqueId(), !isTaskSelected(taskInfo));
                selectIcon.setSelected(isTaskSelected(taskInfo));
            }
        } else if (view == this) {
            handled = openAppDetail(args);
        }
        return handled;
    }

    /**
     * App and game tasks get id, package, name and type put into args, report an "app_detail"
     * click and return false. Every other resource type returns true without touching args.
     */
    private boolean openAppDetail(Bundle args) {
        boolean handled = true;
        switch (taskInfo.getResType()) {
            case D_RES_TYPE_APP:
            case D_RES_TYPE_GAME:
                args.putInt("appId", taskInfo.getResId());
                args.putString("packageName", taskInfo.getPackageName());
                args.putString("key_app_name", taskInfo.getShowName());
                args.putInt("app_type", taskInfo.getResType());
                reportClick("app_detail");
                handled = false;
                break;
            default:
                break;
        }
        return handled;
    }
}
