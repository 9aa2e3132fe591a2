/*
 * Base list adapter that keeps its own list of beans and builds each row by the bean's
 * listItemType. getView first stamps the bean with its computed position, then sends types 0 to 3
 * to dedicated hooks and any other type to createViewForType. A hook that returns null makes
 * getView throw. setItems resets the shared ListConfig's page state and extra ids, then replaces
 * the list and invalidates the adapter.
 */
package com.pp.sdk.ui.download;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pp.sdk.bean.PPBaseBean;
import com.pp.sdk.ui.web.ListConfig;
import com.pp.sdk.ui.web.ListContext;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAppListAdapter extends BaseAdapter {

    protected final ListContext fragment;

    protected final Context context;

    protected final List<PPBaseBean> items;

    protected final ListConfig listState;

    protected boolean locked = false;

    public BaseAppListAdapter(ListContext fragment, ListConfig listState) {
        super();
        this.listState = listState;
        this.fragment = fragment;
        this.context = fragment.getHostContext();
        items = new ArrayList<PPBaseBean>(20);
    }

    @Override
    public int getCount() {
        // While hideItems is set the list shows as empty, even though items keeps its contents.
        return listState.hideItems ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not follow a bean when the list is replaced.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        int type = getItemViewType(position);

        // Runs before the view is built so the create hooks can read the bean's listItemPostion.
        updateItemPosition(position);

        switch (type) {
            case 0:
                view = createDefaultView(position, convertView, parent);
                break;

            case 1:
                view = createViewType1(position, convertView, parent);
                break;
            case 2:
                view = createViewType2(position, convertView, parent);
                break;
            case 3:
                view = createViewType3(position, convertView, parent);
                break;

            default:
                view = createViewForType(type, position, convertView, parent);
                break;
        }

        // Hooks that are not overridden return null and fail here; for example, a bean with type 2
        // and no createViewType2 override throws.
        if (view == null) {
            throw new NullPointerException("item view is null! calsss:" + getClass().getName()
                    + ",position:" + position + ", itemType=" + type);
        }
        return view;
    }

    protected void updateItemPosition(int position) {
        items.get(position).listItemPostion = computeItemPosition(position);
    }

    /**
     * Default is identity; subclasses override it when the shown position differs from the adapter
     * index.
     */
    protected int computeItemPosition(int position) {
        return position;
    }

    protected abstract View createDefaultView(int position, View view, ViewGroup parent);

    protected View createViewType1(int position, View view, ViewGroup parent) {
        return null;
    }

    protected View createViewType2(int position, View view, ViewGroup parent) {
        return null;
    }

    protected View createViewType3(int position, View view, ViewGroup parent) {
        return null;
    }

    protected View createViewForType(int type, int position, View view, ViewGroup parent) {
        return null;
    }

    public List<? extends PPBaseBean> getItems() {
        // Returns the backing list itself, so changes made through it skip any data-set
        // notification.
        return items;
    }

    public void setItems(List<? extends PPBaseBean> items, boolean showDownloadBtn) {
        applyItems(items, null, showDownloadBtn);
    }

    private void applyItems(List<? extends PPBaseBean> items, List<Integer> extraIds,
            boolean showDownloadBtn) {
        // Replacing the data restarts paging at page 1 in the shared config.
        listState.pageState = 1;
        listState.showDownloadBtn = showDownloadBtn;
        listState.setExtraIds(extraIds);
        this.items.clear();
        this.items.addAll(items);
        // Invalidated rather than changed, so the list view drops its current rows instead of
        // rebinding them.
        notifyDataSetInvalidated();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).listItemType;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

}
