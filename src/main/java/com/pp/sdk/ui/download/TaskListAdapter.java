/*
 * Shows download tasks as a list split into a downloading section and a completed section, each
 * led by a synthetic header task whose listItemType is 1. arrangeItems sorts the tasks and inserts
 * the headers. updateSectionCounts then derives downloadingCount and completedCount from the
 * header positions, removes the header of an empty section and notifies the list. Header rows are
 * disabled, while task rows are DownloadTaskView instances handed the shared checkedMap, keyed by
 * task unique id, as their selection store. The check queries count only rows whose listItemType
 * is 0.
 */
package com.pp.sdk.ui.download;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pp.sdk.bean.PPBaseBean;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.foundation.collection.LongKeyedMap;
import com.pp.sdk.task.TextUtil;
import com.pp.sdk.ui.style.ColorRes;
import com.pp.sdk.ui.style.DimenRes;
import com.pp.sdk.ui.web.ListConfig;
import com.pp.sdk.ui.web.ListContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <b>应用下载任务列表的adaper.</b>
 *
 *
 */
public class TaskListAdapter extends BaseAppListAdapter {
	private boolean checkMode;
	private boolean allChecked;
	/**
	 * Real task counts per section, headers excluded; rewritten by updateSectionCounts and read by
	 * the header titles and computeItemPosition.
	 */
	private int downloadingCount;
	private int completedCount;
	private LongKeyedMap<Boolean> selectedMap;
	/**
	 * Maps a task unique id to its checked flag; a missing id reads as unchecked.
	 */
	private LongKeyedMap<Boolean> checkedMap;

	/** 构造函数. */
	public TaskListAdapter(ListContext listContext, ListConfig listState) {
		super(listContext, listState);
		this.setLocked(true);
		this.selectedMap = new LongKeyedMap<Boolean>();
		this.checkedMap = new LongKeyedMap<Boolean>();
	}


	@Override
	protected int computeItemPosition(int position) {
		// With 3 downloading and 2 completed tasks the list is H,d,d,d,H,c,c; positions 0, 2, 4
		// and 6 map to -1, 1, 0 and 6 - 4 = 2.
		if (position <= downloadingCount) {
			// 减1是为了去掉下载中的header
			position -= 1;
		} else if (position <= downloadingCount + completedCount + 1) {
			// 减去下载中的header和下载中的任务数
			position -= downloadingCount + 1;
		}
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows (view type 1) cannot be clicked, which is why areAllItemsEnabled returns
		// false.
		if (getItemViewType(position) == 1) {
			return false;
		}
		return true;
	}

	@Override
	protected View createViewType1(int position, View convertView, ViewGroup parent) {
		// The header is built once per recycled view as white title text above a 1px divider inset
		// 12dp, and the TextView is kept as the tag for rebinding.
		if (convertView == null) {
			LinearLayout layout = new LinearLayout(parent.getContext());
			convertView = layout;
			layout.setMinimumHeight(TextUtil.dpToPx(37.0));
			layout.setOrientation(LinearLayout.VERTICAL);

			TextView textView = new TextView(parent.getContext());
			textView.setBackgroundResource(android.R.color.white);
			textView.setTextColor(ColorRes.titleXl);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeM);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			textView.setPadding(TextUtil.dpToPx(14.0), TextUtil.dpToPx(16.0), 0, TextUtil.dpToPx(8.0));
			layout.addView(textView, params);

			View splitLine = new View(parent.getContext());
			splitLine.setBackgroundColor(ColorRes.borderBase);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
			params2.setMargins(TextUtil.dpToPx(12.0), 0, TextUtil.dpToPx(12.0), 0);
			layout.addView(splitLine, params2);

			convertView.setTag(textView);
		}

		String text = null;
		// insertSectionHeader sets each header's state, so a non-completed entry at position 0 is
		// the downloading header; with only completed tasks, the header at 0 is completed and gets
		// the completed title.
		if (position == 0 && !getTaskInfo(position).isCompleted()) {
			text = String.format("下载中(%1$d)", downloadingCount);
		} else {
			text = String.format("已完成(%1$d)", completedCount);
		}

		TextView textView = (TextView) convertView.getTag();
		textView.setText(text);

		return convertView;
	}

	@Override
	protected View createDefaultView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new DownloadTaskView(parent.getContext());
		}

		// Every call rebinds the fragment, task, position tag, check mode (without animation) and
		// shared checkedMap, then refreshSelection draws the state.
		DownloadTaskView taskView = (DownloadTaskView) convertView;
		taskView.setFragment(fragment);
		taskView.bind(getTaskInfo(position));
		taskView.setTag(position);
		taskView.setSelectedWithAnim(checkMode, false);
		taskView.setSelectionStore(checkedMap);

		taskView.refreshSelection();

		return convertView;
	}

	public RPPDTaskInfo getTaskInfo(int position) {
		return (RPPDTaskInfo) items.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getTaskInfo(position);
	}

	@Override
	public void setItems(List<? extends PPBaseBean> newItems, boolean showDownloadBtn) {
		// An empty list is ignored and the old items stay. The copy takes the header inserts
		// instead of the caller's list, and both counts are reset first.
		if (!newItems.isEmpty()) {
			ArrayList<PPBaseBean> arrayList = new ArrayList<PPBaseBean>(newItems);
			completedCount = downloadingCount = 0;
			arrangeItems(arrayList);
			super.setItems(arrayList, showDownloadBtn);
		}
	}

	public void addTask(PPBaseBean task) {
		items.add(task);
		arrangeItems(items);
	}
	public void removeTask(PPBaseBean task) {
		// Removal only recounts, which also drops a header whose section became empty.
		items.remove(task);
		updateSectionCounts(items);
	}

	public void arrangeItems(List<PPBaseBean> items) {
		if (items.isEmpty()) {
			return ;
		}
		// Sorting must come first, because the header steps look only at the front of the list and
		// at the first completed entry.
		Collections.sort(items, new TaskComparator());
		// 每次setItems进来时就对items做如下处理便于显示下载中和已下完的小分类
		addDownloadingSection(items);
		addCompletedSection(items);
		updateSectionCounts(items);
	}

	private void addDownloadingSection(List<PPBaseBean> beans) {
		PPBaseBean firstBean = beans.get(0);
		if(firstBean.listItemType == 0 && !((RPPDTaskInfo) firstBean).isCompleted()){
			insertSectionHeader(beans, 0, false);
		}
	}

	private void addCompletedSection(List<PPBaseBean> beans) {
		PPBaseBean firstBean = beans.get(0);
		// If the list starts with a header whose state is not completed, the completed header goes
		// before the first completed entry unless that entry is already a header, and none is
		// added when no entry is completed. Otherwise the completed header goes to index 0.
		if(firstBean.listItemType == 1){
			if(!((RPPDTaskInfo)firstBean).isCompleted()){
				for (int i=1 ;i<beans.size();i++) {
					RPPDTaskInfo info = (RPPDTaskInfo) beans.get(i);
					if(info.isCompleted()){
						if(info.listItemType != 1){
							insertSectionHeader(beans, i, true);
						}
						break;
					}
				}
			}
		}else{
			insertSectionHeader(beans, 0, true);
		}
	}

	private void insertSectionHeader(List<PPBaseBean> beans, int insertIndex, boolean isCompleted) {
		RPPDTaskInfo dummyHeader = RPPDTaskInfo.createDTaskInfo();
        // 已完成的header状态为4, 下载中的header状态为2
        dummyHeader.setState(isCompleted ? RPPDStateTag.D_STATE_COMPLETED : RPPDStateTag.D_STATE_DOWNLOADING);
		dummyHeader.listItemType = 1;
		beans.add(insertIndex, dummyHeader);
	}

	//itemType = 1 代表 section
	public int indexOfSection(int sectionIndex, List<PPBaseBean> beans) {
		// Returns the list index of the header with the given zero-based ordinal, or -1; in
		// H,d,H,c, ordinal 1 gives 2.
		int itemCount = beans.size();
		for (int i = 0, n = 0; i < itemCount; ++i) {
			if (getItemType(i,beans) == 1) {
				if (n == sectionIndex) {
					return i;
				}
				++n;
			}
		}
		return -1;
	}

	public int getItemType(int index, List<PPBaseBean> beans) {
		return beans.get(index).listItemType;
	}

	private void updateSectionCounts(List<PPBaseBean> beans) {
		int completedIndex = indexOfSection(1,beans);
		if (completedIndex >= 0) {
			// For H,d,d,H,c the second header is at 3, so downloadingCount is 2 and completedCount
			// is 5 - 2 - 2 = 1. The completed header is removed before index 0, so completedIndex
			// still points at it.
			downloadingCount = completedIndex - 1;
			completedCount = beans.size() - downloadingCount - 2;

			if (completedCount == 0) {
				beans.remove(completedIndex);
			}

			if (downloadingCount == 0) {
				beans.remove(0);
			}
			notifyDataSetChanged();
		} else {
			// With at most one header, the first entry's completion state picks the section and
			// size - 1 is its count; a header left with no tasks is removed.
			if (beans.isEmpty()) {
				notifyDataSetChanged();
			} else {
				RPPDTaskInfo firstTask = (RPPDTaskInfo) beans.get(0);
				if (firstTask.isCompleted()) {
					completedCount = beans.size() - 1;
					if (completedCount == 0) {
						beans.remove(0);
					}
				} else{
					downloadingCount = beans.size() - 1;
					if (downloadingCount == 0) {
						beans.remove(0);
					}
				}
				notifyDataSetChanged();
			}
		}
	}

	public void setCheckMode(boolean checkMode, boolean allChecked) {
		this.checkMode = checkMode;
		this.allChecked = allChecked;
		// 如果不是check模式 则清除 选中信息
		if (!this.checkMode) {
			// Leaving check mode writes false for every position's id, headers included, so
			// earlier selections do not reappear.
			for (int i = 0; i < getCount(); i++) {
				RPPDTaskInfo info = getTaskInfo(i);
				checkedMap.put(info.getUniqueId(), Boolean.valueOf(false));
			}
		}
	}

	public void setAllChecked(boolean isChecked, boolean allChecked) {
		this.allChecked = allChecked;
		for (int i = 0; i < getCount(); i++) {
			RPPDTaskInfo info = getTaskInfo(i);
			checkedMap.put(info.getUniqueId(), Boolean.valueOf(isChecked));
		}
		this.notifyDataSetChanged();
	}

	//获取选取的任务数
	public int getCheckedCount() {
		int checkNum = 0;
		for(int i= 0 ; i < getCount();i++){
			RPPDTaskInfo info = getTaskInfo(i);
			if(info.listItemType == 0 ){
				//bean是否已经选取
				if(isChecked(info)){
					checkNum++;
				}
			}
		}
	return checkNum;
	}

	public boolean isAllChecked() {
		// Returns false at the first unchecked task row; a list with no task rows returns true.
		boolean isAllChecked = false ;
		for(int i= 0 ; i < getCount();i++){
			RPPDTaskInfo info = getTaskInfo(i);
			if(info.listItemType == 0 ){
				if(!isChecked(info)){
					return isAllChecked;
				}
			}
		}
		isAllChecked = true ;
		return isAllChecked;
	}

	public boolean isChecked(RPPDTaskInfo bean) {
		boolean selected = false;
		if (checkedMap == null)
			return selected;

		Boolean checked = checkedMap.get(bean.getUniqueId());
		if (checked == null)
			selected = false;
		else
			selected = checked.booleanValue();

		return selected;
	}

	public int getSelectedCount() {
		int count = 0;
		for(int i= 0 ; i < getCount();i++){
			RPPDTaskInfo bean = getTaskInfo(i);
			if(bean.listItemType == 0 ){
					//bean是否已经选取
				if(isChecked(bean)){
					count++;
				}
			}
		}
		return count;
	}

	public ArrayList<Integer> getCompletedResIds(){
		ArrayList<Integer> ids = new ArrayList<Integer>();
		int count = getCount();
		for (int i = 0; i < count; i++) {
			RPPDTaskInfo task = getTaskInfo(i);
			// Collects the res id of every task row in either section, skipping headers.
			if (task.listItemType == 0 ) {
				ids.add(Integer.valueOf(task.getResId()));
			}
		}
		return ids;
	}

	//暂时确定未完成下载都是在 完成列表之前
	private static class TaskComparator implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {
			return compareTasks((PPBaseBean)obj1, (PPBaseBean)obj2);
		}

		/**
		 * Sorts downloading tasks before completed ones, then headers before tasks, then later
		 * getTime first. For example, two completed tasks with times 100 and 200 return 1, which
		 * puts the 200 task first.
		 */
		public int compareTasks(PPBaseBean bean1, PPBaseBean bean2) {
			RPPDTaskInfo task1 = (RPPDTaskInfo) bean1;
			RPPDTaskInfo task2 = (RPPDTaskInfo) bean2;
			int ret = 0;
			boolean completed1 = task1.isCompleted();
			boolean completed2 = task2.isCompleted();
			if (!completed1 && completed2) {
				ret = -1;
			} else if (completed1 && !completed2) {
				ret = 1;
			} else if (bean1.listItemType < bean2.listItemType){
					ret = 1;
			}else if(bean1.listItemType > bean2.listItemType){
					ret = -1;
			}else{
				long time1 = task1.getTime();
				long time2 = task2.getTime();
				if (time1 < time2) {
					ret = 1;
				} else if (time1 > time2) {
					ret = -1;
				}
			}
			return ret;
		}
	}
}
