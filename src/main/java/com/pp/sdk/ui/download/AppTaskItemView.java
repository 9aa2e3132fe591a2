/*
 * Builds one row of an app download list on a RelativeLayout and decides when its recommendation
 * line shows. initViews creates the icon, action button, name, status and recommendation views and
 * places them relative to each other by view id, so the icon must have its id before the views
 * that refer to it are added. After the base class refreshes the bound bean or a task, the row
 * shows the bean's recommend text when there is no task or the task is completed, and hides it
 * otherwise. Each bean accessor casts bindBean to PPListAppBean, so only that bean type may be
 * bound.
 */
package com.pp.sdk.ui.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pp.sdk.bean.PPListAppBean;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.task.TextUtil;
import com.pp.sdk.ui.scroll.ProgressTextView;
import com.pp.sdk.ui.style.ColorRes;
import com.pp.sdk.ui.style.Drawables;
import com.pp.sdk.ui.style.DimenRes;
import com.pp.sdk.ui.style.ViewIds;

/**
 * <b>应用下载任务item的视图.</b>
 *
 *
 */
public class AppTaskItemView extends AbstractResItemView {
    /**
     * Single-line subtitle under the status line; it starts INVISIBLE rather than GONE, so it
     * keeps its space in the layout whether or not text is shown.
     */
    protected TextView recommendView;

    /** 构造函数. */
    public AppTaskItemView(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        Context context = getContext();

        setMinimumHeight(TextUtil.dpToPx(92.0));
        setPadding(DimenRes.space4, DimenRes.space4, DimenRes.space4,
                DimenRes.space4);

        // The icon gets a generated id because the name, status and recommendation views use
        // RIGHT_OF it and the name uses ALIGN_TOP with it; the 60dp square is pinned top-left.
        iconView = new View(context);
        iconView.setId(ViewIds.generateId());
        RelativeLayout.LayoutParams iconParam = new RelativeLayout.LayoutParams(
                TextUtil.dpToPx(60.0), TextUtil.dpToPx(60.0));
        iconParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        iconParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        iconParam.rightMargin = DimenRes.space4;
        addView(iconView, iconParam);

        actionButton = new TextView(context);
        // Unlike the other children, the button takes the fixed ID_ACTION id instead of a
        // generated one; it is 60dp wide and space6 tall, pinned top-right.
        actionButton.setId(ID_ACTION);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setTextColor(ColorRes.textInverse);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeS);
        actionButton.setBackgroundDrawable(Drawables.primaryButtonDrawable());
        actionButton.setMinWidth(DimenRes.space14);
        RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(
                TextUtil.dpToPx(60.0), DimenRes.space6);
        buttonParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        buttonParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        buttonParam.leftMargin = DimenRes.space4;
        addView(actionButton, buttonParam);

        nameView = new TextView(context);
        nameView.setId(ViewIds.generateId());
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setMaxLines(1);
        nameView.setTextColor(ColorRes.titleXl);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeXl);
        RelativeLayout.LayoutParams nameViewParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        nameViewParam.addRule(RelativeLayout.ALIGN_TOP, iconView.getId());
        nameViewParam.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        addView(nameView, nameViewParam);

        statusView = new TextView(context);
        statusView.setId(ViewIds.generateId());
        // Middle ellipsizing keeps both the start and the end of a long status visible on its
        // single, fixed 15dp line.
        statusView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        statusView.setMaxLines(1);
        statusView.setTextColor(ColorRes.textSubtitle);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeS);

        RelativeLayout.LayoutParams statusViewParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, TextUtil.dpToPx(15.0));

        statusViewParam.addRule(RelativeLayout.BELOW, nameView.getId());
        statusViewParam.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        statusViewParam.topMargin = DimenRes.space1;
        statusViewParam.bottomMargin = DimenRes.space1;
        addView(statusView, statusViewParam);

        progressTextView = new TextView(context);
        progressView = new ProgressTextView(context);

        // Placed below the status view, so the text column beside the icon reads name, status,
        // recommendation.
        recommendView = new TextView(context);
        recommendView.setEllipsize(TextUtils.TruncateAt.END);
        recommendView.setMaxLines(1);
        recommendView.setTextColor(ColorRes.textSubtitle);
        recommendView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeS);
        recommendView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams recommendViewParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        recommendViewParam.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        recommendViewParam.addRule(RelativeLayout.BELOW, statusView.getId());
        addView(recommendView, recommendViewParam);
    }

    @Override
    protected void refreshBindViews() {
        // Super runs first so that showRecommend reads the recommend text of the bean bound by
        // that refresh.
        super.refreshBindViews();
        showRecommend();
    }

    @Override
    protected void refreshTaskViews(RPPDTaskInfo taskInfo) {
        super.refreshTaskViews(taskInfo);
        // A null task or a completed one shows the recommendation; a task for which isCompleted is
        // false hides it.
        if (taskInfo == null || taskInfo.isCompleted()) {
            showRecommend();
        } else {
            hideRecommend();
        }
    }

    protected void showRecommend() {
        recommendView.setVisibility(View.VISIBLE);
        // The final visibility depends only on the text: a null recommend leaves the view
        // INVISIBLE, and any non-empty text makes it VISIBLE.
        recommendView.setVisibility(
                TextUtils.isEmpty(((PPListAppBean) bindBean).recommend) ? View.INVISIBLE
                        : View.VISIBLE);
        recommendView.setText(((PPListAppBean) bindBean).recommend);
    }

    protected void hideRecommend() {
        recommendView.setVisibility(View.INVISIBLE);
    }

    /**
     * Delegates to the bound bean; a bean of another type fails the cast with ClassCastException.
     */
    public boolean isBusinessApp() {
        PPListAppBean bean = (PPListAppBean) bindBean;
        return bean.isBusinessApp();
    }

    /**
     * 判断app是否已发送VUrl
     */
    public boolean isVUrlSent() {
        // Reads the bean's isSendedVUrl field directly.
        PPListAppBean bean = (PPListAppBean) bindBean;
        return bean.isSendedVUrl;
    }
}
