/*
 * Vertical list view of recommended apps, made of a spacer, a title, a divider and one
 * AppTaskItemView row per app. setRelatedIds fetches a list from AppRecommender with this view as
 * the callback, and onResult passes the reply to bindData, which rebuilds every row. When
 * setItemDismissOnDownload(true) is called, the view listens to the download manager for all
 * sources: adding a task hides the matching row, and deleting a task shows it again.
 * reportVisibleFeedback sends each business app's view report at most once, once its row is inside
 * the given bounds. release must follow any enabled dismiss-on-download.
 */
package com.pp.sdk.ui.download;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pp.sdk.bean.PPListAppBean;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.listeners.RPPOnDTaskListener;
import com.pp.sdk.downloader.manager.RPPDTaskInfoManager;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.feedback.InstallFeedbackReceiver;
import com.pp.sdk.response.AppListResponse;
import com.pp.sdk.response.ListData;
import com.pp.sdk.task.Callback;
import com.pp.sdk.task.TextUtil;
import com.pp.sdk.ui.style.ColorRes;
import com.pp.sdk.ui.style.DimenRes;
import com.pp.sdk.ui.style.Drawables;
import com.pp.sdk.ui.web.ListContext;

import java.util.ArrayList;
import java.util.List;

public class RelatedAppsView extends LinearLayout implements View.OnClickListener,
        Callback<ListData<PPListAppBean>>, RPPOnDTaskListener {

    private TextView titleView;
    private LinearLayout appContainer;
    /**
     * Holds the same rows as appContainer, in insertion order; bindData clears both together so
     * the two stay in step.
     */
    private ArrayList<AppTaskItemView> itemViews = new ArrayList<AppTaskItemView>();
    /**
     * The ids of the last related request; when it is empty, loadRelated asks for general apps
     * instead of similar ones.
     */
    private ArrayList<Integer> relatedIds = new ArrayList<Integer>();

    /**
     * Tracks whether this view is registered as a download listener, so only a real change
     * registers or unregisters, and release knows whether to unregister.
     */
    private boolean dismissOnDownload;

    private ListData<PPListAppBean> currentData;
    private String feedbackParam = "";

    private LayoutInflater inflater;
    private ListContext fragment;
    /**
     * Reused as the output of getGlobalVisibleRect in isViewVisible, so a visibility check does
     * not allocate a Rect.
     */
    private Rect visibleRect = new Rect();

    public RelatedAppsView(Context context, ListContext fragment) {
        super(context);
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
        initViews();
    }

    private void initViews() {
        this.setOrientation(VERTICAL);

        View spaceView = new View(getContext());
        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, TextUtil.dpToPx(9.0));
        spaceView.setBackgroundColor(0xFFF4F4F4);
        addView(spaceView, spaceParams);

        // the title view
        titleView = new TextView(getContext());
        titleView.setBackgroundResource(android.R.color.white);
        titleView.setTextColor(ColorRes.titleXl);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeM);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int padding = TextUtil.dpToPx(14.0);
        titleView.setPadding(padding, TextUtil.dpToPx(16.0), 0, TextUtil.dpToPx(8.0));
        titleView.setMinimumHeight(TextUtil.dpToPx(37.0));
        addView(titleView, titleParams);

        // add a divider
        View dividerView = new View(getContext());
        dividerView.setBackgroundColor(ColorRes.borderBase);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 1);
        dividerParams.setMargins(TextUtil.dpToPx(12.0), 0, TextUtil.dpToPx(12.0), 0);
        addView(dividerView, dividerParams);

        // add the app container
        appContainer = new LinearLayout(getContext());
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        appContainer.setBaselineAligned(false);
        appContainer.setOrientation(VERTICAL);
        addView(appContainer, listParams);
    }

    public void bindData(String title, ListData<PPListAppBean> data) {
        // Null or empty data hides the whole view but leaves the old rows and currentData as they
        // were; a later non-empty bind replaces them.
        if (hasItems(data)) {
            itemViews.clear();
            appContainer.removeAllViews();
            currentData = data;
            // A null or empty title falls back to a fixed default title.
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            } else {
                titleView.setText("猜你喜欢");
            }
            List<PPListAppBean> listData = currentData.listData;
            if (listData != null && !listData.isEmpty()) {
                for (PPListAppBean bean : listData) {
                    addAppView(bean);
                }
            }
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    private boolean hasItems(ListData<PPListAppBean> data) {
        return data != null && data.listData != null && !data.listData.isEmpty();
    }

    private void addAppView(PPListAppBean bean) {
        AppTaskItemView item = new AppTaskItemView(getContext());
        item.setBackgroundDrawable(Drawables.solidButtonDrawable());
        item.setFragment(fragment);
        item.bind(bean);
        // The bean stored as the tag is read back by findAppView and onDTaskAdded to match rows
        // against a download's resId.
        item.setTag(bean);
        item.setOnClickListener(this);

        item.setIsNeedActionFeedback(true);

        itemViews.add(item);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        appContainer.addView(item, itemParams);
    }

    @Override
    public void onClick(View v) {
        if (v instanceof AppTaskItemView) {
            // Only rows are forwarded to the fragment's click handler, with a null second
            // argument; other views are ignored.
            fragment.getClickHandler().onViewClick(v, null);
        }
    }

    private void loadRelated(Callback<ListData<PPListAppBean>> callback) {
        // Both requests pass the current feedbackParam, so setFeedbackParam must be called before
        // setRelatedIds for the request to carry it.
        if (!relatedIds.isEmpty()) {
            AppRecommender.getInstance().requestSimilarApps(feedbackParam, relatedIds, callback);
        } else {
            AppRecommender.getInstance().requestApps(feedbackParam, callback);
        }
    }

    @Override
    public void onResult(ListData<PPListAppBean> data) {
        if (data != null) {
            // An AppListResponse supplies its own title; any other ListData gets an empty title,
            // which bindData replaces with the default. A null result changes nothing.
            if (data instanceof AppListResponse) {
                bindData(((AppListResponse) data).title, data);
            } else {
                bindData("", data);
            }
        }
    }

    public void setItemDismissOnDownload(boolean dismiss) {
        // Only a change of value registers or unregisters, so calling this with true twice does
        // not register the view twice.
        if (dismissOnDownload != dismiss) {
            dismissOnDownload = dismiss;
            if (dismissOnDownload) {
                RPPDTaskInfoManager.getInstance().registerDTaskListener(RPPDResTypeTag.D_SOURCE_TYPE_ALL, this);
            } else {
                RPPDTaskInfoManager.unregisterDTaskListener(RPPDResTypeTag.D_SOURCE_TYPE_ALL, this);
            }
        }
    }

    /**
     * Linear scan that returns the first row whose bean resId matches, or null. When resIds
     * repeat, the delete callbacks restore only that first row, while onDTaskAdded hides all
     * matching rows.
     */
    private View findAppView(int id) {
        int count = appContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = appContainer.getChildAt(i);
            if (child instanceof AppTaskItemView) {
                PPListAppBean bean = (PPListAppBean) child.getTag();
                if (bean.resId == id) {
                    return child;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onDTaskAdded(RPPDTaskInfo task, int createResult) {
        int id = task.getResId();

        // match stays true only if every row is GONE after hiding. For example, with rows for
        // resIds 5 and 7 where row 7 is already hidden, adding task 5 hides row 5 and then the
        // whole view. With no rows at all, match stays true and the view is hidden.
        boolean match = true;
        for (AppTaskItemView view : itemViews) {
            PPListAppBean bean = (PPListAppBean) view.getTag();
            if (bean.resId == id) {
                view.setVisibility(View.GONE);
            }
            match &= view.getVisibility() == View.GONE;
        }
        if (match) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        return false;
    }

    @Override
    public boolean onDTaskListAdded(List<RPPDTaskInfo> addedDTasks, List<RPPDTaskInfo> movedDTasks) {
        return false;
    }

    @Override
    public boolean onDTaskDeleted(RPPDTaskInfo task, int event) {
        // Restores the row and makes the whole view visible again, which undoes the hide in
        // onDTaskAdded for any row the view holds.
        View view = findAppView(task.getResId());
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            setVisibility(View.VISIBLE);
        }
        return false;
    }

    @Override
    public boolean onDTaskListDeleted(List<RPPDTaskInfo> tasks, int event) {
        // Each deleted task restores its row and the view in the same way as onDTaskDeleted.
        for (RPPDTaskInfo task : tasks) {
            View view = findAppView(task.getResId());
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                setVisibility(View.VISIBLE);
            }
        }
        return false;
    }

    @Override
    public boolean onDTaskCompleted(RPPDTaskInfo task) {
        return false;
    }

    @Override
    public boolean onDTaskErrored(RPPDTaskInfo task) {
        return false;
    }

    public void release() {
        // Unregisters only if dismiss-on-download is enabled; without this call the view stays
        // registered with the download manager.
        if (dismissOnDownload) {
            RPPDTaskInfoManager.unregisterDTaskListener(RPPDResTypeTag.D_SOURCE_TYPE_ALL, this);
        }
    }

    public void setRelatedIds(ArrayList<Integer> ids) {
        // A null list is ignored, and a list holding the same ids skips the request; otherwise the
        // ids are copied and the reply arrives in onResult.
        if (ids != null && !sameIds(relatedIds, ids)) {
            relatedIds.clear();
            relatedIds.addAll(ids);
            loadRelated(this);
        }
    }

    /**
     * Compares by size and membership, so order is ignored: for example, [3, 8] and [8, 3] count
     * as the same and trigger no reload.
     */
    private static boolean sameIds(ArrayList<Integer> ids1, ArrayList<Integer> ids2) {
        if (ids1.size() == ids2.size()) {
            for (Integer id : ids1) {
                if (!ids2.contains(id)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public void reportVisibleFeedback(Rect bounds) {
        for (AppTaskItemView view : itemViews) {
            // The row's own sent flag and the bean's isSendedVUrl are both checked, so each bean
            // sends its view report at most once.
            if (view.isBusinessApp() && !view.isVUrlSent()) {
                if (isViewVisible(view, bounds)) {
                    PPListAppBean bind = (PPListAppBean) view.getBindBean();
                    // The current feedbackParam is written into the bean just before the report,
                    // so the report uses the latest value.
                    bind.feedbackParameter = feedbackParam;
                    if (!bind.isSendedVUrl) {
                        InstallFeedbackReceiver.getInstance().sendReport(bind.vurl,
                                bind.feedbackParameter);
                        bind.isSendedVUrl = true;
                    }
                }
            }
        }
    }

    public void setFeedbackParam(String feedbackParam) {
        this.feedbackParam = feedbackParam;
    }

    private boolean isViewVisible(View child, Rect bounds) {
        // A row counts as visible when its top or bottom edge lies strictly inside the bounds, in
        // global coordinates. With bounds 100..800, a row at 50..150 counts because its bottom,
        // 150, is inside. A row at exactly 100..800, or one spanning 0..900, does not count,
        // because both comparisons are strict.
        return child.getGlobalVisibleRect(visibleRect) && (visibleRect.top > bounds.top && visibleRect.top < bounds.bottom
                || visibleRect.bottom > bounds.top && visibleRect.bottom < bounds.bottom);
    }

}
