/*
 * Builds and runs a download-management screen. It has a top bar with a back title and an
 * edit/select-all button, a list of download tasks, an empty-state scroll view holding an error
 * view and recommended apps, and a bottom delete bar shown in edit mode. onCreateView builds the
 * view tree in code, then requests every download task and registers for task events. The fetch,
 * add, delete and complete callbacks update the TaskListAdapter and switch between the list and
 * the empty-state view. Edit mode has no flag of its own: it is read from whether bottomBar is
 * VISIBLE, and after creation only setEditMode changes that visibility.
 */
package com.pp.sdk.ui.download;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pp.sdk.AppStoreManager;
import com.pp.sdk.UiTarget;
import com.pp.sdk.bean.PPBaseBean;
import com.pp.sdk.bean.PPListAppBean;
import com.pp.sdk.config.ServerUrls;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.listeners.RPPOnDTaskListener;
import com.pp.sdk.downloader.manager.RPPDServiceManager;
import com.pp.sdk.downloader.manager.RPPDTaskInfoManager;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.foundation.d.ExecutorProvider;
import com.pp.sdk.foundation.prefs.SettingStore;
import com.pp.sdk.foundation.pm.LocalAppManager;
import com.pp.sdk.foundation.pm.PackageTask;
import com.pp.sdk.main.TheActivity;
import com.pp.sdk.task.Callback;
import com.pp.sdk.task.SdkConfig;
import com.pp.sdk.task.TextUtil;
import com.pp.sdk.ui.anim.ListRemoveAnimator;
import com.pp.sdk.ui.inform.DialogCallback;
import com.pp.sdk.ui.scroll.ChangeCallbacks;
import com.pp.sdk.ui.scroll.ErrorView;
import com.pp.sdk.ui.scroll.LoadingView;
import com.pp.sdk.ui.scroll.ObservableScrollView;
import com.pp.sdk.ui.style.ColorRes;
import com.pp.sdk.ui.style.DimenRes;
import com.pp.sdk.ui.style.DrawableRes;
import com.pp.sdk.ui.style.Drawables;
import com.pp.sdk.ui.web.BaseFragment;
import com.pp.sdk.ui.web.ListConfig;

import java.util.ArrayList;
import java.util.List;

public class DownloadManageFragment extends BaseFragment implements
		AbsListView.OnScrollListener, RPPOnDTaskListener, RPPDTaskInfoManager.OnDRequestCallback,
		LocalAppManager.TaskStatusListener, ChangeCallbacks.ChangeListener
{
	/**
	 * Created near the end of onCreateView, after updateEditButton has already run once, which is
	 * why updateEditButton checks it for null.
	 */
	private TaskListAdapter adapter;
	/**
	 * titleView is the back control, and in edit mode it shows the done label; editButton switches
	 * between the edit and select-all labels.
	 */
	private TextView titleView, editButton, deleteButton;
	/**
	 * Its visibility is the edit-mode state read throughout the class.
	 */
	private RelativeLayout bottomBar;
	/**
	 * Slide the bottom bar by its own height over 100 ms.
	 */
	private Animation showAnimation, hideAnimation;
	private ListView listView;
	private ObservableScrollView scrollView;

	/**
	 * similarView sits in one of these: relatedContainer inside the empty-state scroll view, or
	 * footerContainer at the end of the list.
	 */
	private FrameLayout relatedContainer, footerContainer;
	private RelatedAppsView similarView;
	/**
	 * When true, leaving the screen with back also opens the home UI.
	 */
	private boolean needBackToHome = false;
	/**
	 * Reused by every scroll callback, so no new Rect is created per event.
	 */
	private Rect visibleRect = new Rect();

	/**
	 * Layout: a RelativeLayout holds a vertical content column plus bottomBar pinned to the bottom
	 * on top of it. Inside the column, a FrameLayout stacks the list, loadingView and scrollView.
	 * The task request at the end is asynchronous, so callbacks can arrive after this returns.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{		
		int padding;
		Context context = inflater.getContext();
		//主容器,上面是TopBar,底部的删除按钮最后添加至上层RelativeLayout
		RelativeLayout container = new RelativeLayout(context);
		LinearLayout contentContainer = new LinearLayout(context);
		contentContainer.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams lpContainer = 
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		container.addView(contentContainer, lpContainer);

		//上面是TopBar,包含下载管理和编辑
		RelativeLayout topBar = new RelativeLayout(context);
		topBar.setBackgroundColor(ColorRes.brandPrimary);
		// DimenRes.space12 is used directly as a pixel height.
		LinearLayout.LayoutParams lpTopBar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT , DimenRes.space12);
		contentContainer.addView(topBar, lpTopBar);
		
		//下载管理,加padding
		titleView = new TextView(context);
		titleView.setText("下载管理");
		RelativeLayout.LayoutParams lpTitleView = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		padding = TextUtil.dpToPx(12);
		titleView.setPadding(padding, 0, TextUtil.dpToPx(6), 0);
		lpTitleView.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		topBar.addView(titleView, lpTitleView);
		titleView.setFocusable(true);
		titleView.setFocusableInTouchMode(true);
		titleView.setGravity(Gravity.CENTER);
		titleView.setMaxLines(1);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeXl);
		titleView.setTextColor(ColorRes.textInverse);
		// setCompoundDrawables draws with the drawable's current bounds, so they must be set
		// first, here to 11x17 dp.
		Drawable drawable = getResources().getDrawable(DrawableRes.iconHeaderBack);
		drawable.setBounds(0, 0, TextUtil.dpToPx(11), TextUtil.dpToPx(17));
		titleView.setCompoundDrawables(drawable, null, null, null);
		titleView.setCompoundDrawablePadding(TextUtil.dpToPx(12));
		// handleViewClick and onItemClick compare the clicked view against titleView to treat it
		// as back.
		titleView.setOnClickListener(this);
		
		editButton = new TextView(context);
		editButton.setGravity(Gravity.CENTER);
		editButton.setMaxLines(1);
		editButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeXl);
		editButton.setTextColor(ColorRes.textInverse);
		editButton.setMinWidth(TextUtil.dpToPx(50));
		editButton.setOnClickListener(this);
		RelativeLayout.LayoutParams lpEditButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lpEditButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lpEditButton.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		topBar.addView(editButton, lpEditButton);
		
		FrameLayout frameLayout = new FrameLayout(context);
		LinearLayout.LayoutParams lpFrameLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT , LayoutParams.WRAP_CONTENT);
		contentContainer.addView(frameLayout,lpFrameLayout);

		LinearLayout linearlayout = new LinearLayout(context);
		linearlayout.setOrientation(LinearLayout.VERTICAL);
		frameLayout.addView(linearlayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		//默认给contentView赋值
		contentView = linearlayout;
		listView = new ListView(context);
		listView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setFadingEdgeLength(0);
		listView.setSelector(android.R.color.transparent);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setVerticalScrollBarEnabled(false);
		listView.setHorizontalScrollBarEnabled(false);
		LinearLayout.LayoutParams lpListView = 
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		linearlayout.addView(listView, lpListView);

		loadingView = new LoadingView(context);
		FrameLayout.LayoutParams lpLoadingView = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		frameLayout.addView(loadingView, lpLoadingView);

		//没有下载任务时显示的ScrollView
		scrollView = new ObservableScrollView(context);
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setVerticalScrollBarEnabled(false);
		// Reuses lpLoadingView, so the scroll view also fills the frame and overlaps the list;
		// visibility decides which one is seen.
		frameLayout.addView(scrollView, lpLoadingView);
		//LinearLayout作用是排列errorview和相关应用列表
		LinearLayout scrollViewContainer = new LinearLayout(context);
		FrameLayout.LayoutParams lpScrollViewContainer = 
				new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scrollViewContainer.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(scrollViewContainer, lpScrollViewContainer);
		//ErrorView
		errorView = new ErrorView(context);
		LinearLayout.LayoutParams lpErrorView = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scrollViewContainer.addView(errorView, lpErrorView);
		//相关应用列表
		relatedContainer = new FrameLayout(context);
		LinearLayout.LayoutParams lpRelateContainer = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scrollViewContainer.addView(relatedContainer, lpRelateContainer);

		//底部的删除按钮
		bottomBar = new RelativeLayout(context);
		// Starts hidden, which means the screen opens outside edit mode.
		bottomBar.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lpBottomBar = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, TextUtil.dpToPx(48));
		lpBottomBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		container.addView(bottomBar, lpBottomBar);
		deleteButton = new TextView(context);
		deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeXl);
		deleteButton.setTextColor(ColorRes.textInverse);
		deleteButton.setGravity(Gravity.CENTER);
		deleteButton.setClickable(true);
		RelativeLayout.LayoutParams lpDeleteButton = 
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, TextUtil.dpToPx(39));
		lpDeleteButton.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		lpDeleteButton.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// The button is 39 dp tall, centered in the 48 dp bar, with 36 dp side margins.
		lpDeleteButton.leftMargin = lpDeleteButton.rightMargin = TextUtil.dpToPx(36);
		bottomBar.addView(deleteButton, lpDeleteButton);

		//隐藏和显示删除按钮时的动画
		hideAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		hideAnimation.setInterpolator(new LinearInterpolator());
		hideAnimation.setDuration(100);
		showAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		showAnimation.setInterpolator(new LinearInterpolator());
		showAnimation.setDuration(100);

		
		// adapter is still null here, so the edit button starts INVISIBLE.
		updateEditButton();
		footerContainer = new FrameLayout(context);
		// Added before setAdapter, which older ListView versions require for footer views.
		listView.addFooterView(footerContainer);
		// Not attached to any parent yet; updateRelatedIds places it once tasks are known.
		similarView = new RelatedAppsView(context,this);
		ListConfig config = createListConfig();
		adapter = new TaskListAdapter(this, config);
		listView.setAdapter(adapter);
		scrollView.setOnScrollChangedListener(this);
		listView.setOnScrollListener(this);
		similarView.setItemDismissOnDownload(true);
		similarView.setFeedbackParam("sdk/download/similar/single_rec"); //推荐类型：单个应用推荐
		deleteButton.setOnClickListener(this);
		deleteButton.setBackgroundDrawable(Drawables.primaryButtonDrawable());
		// All sources and all states; the result comes back in onDTaskInfoListFetched.
		RPPDTaskInfoManager.getInstance().requestDTaskInfoList(RPPDResTypeTag.D_SOURCE_TYPE_ALL, RPPDResTypeTag.D_STATE_TYPE_ALL, this);//拉起所有下载任务
		// Paired with the unregister call in onDestroy.
		RPPDTaskInfoManager.getInstance().registerDTaskListener(RPPDResTypeTag.D_SOURCE_TYPE_ALL, this);
		return container;

	}

	/**
	 * INVISIBLE rather than GONE keeps the button's space in the top bar. The text is always reset
	 * to the edit label, replacing any select-all label, but padding set by updateSelectAllButton
	 * stays.
	 */
	private void updateEditButton() {
		if(adapter == null || adapter.isEmpty()) {
			editButton.setVisibility(View.INVISIBLE);
		} else {
			editButton.setVisibility(View.VISIBLE);
		}
		editButton.setText("编辑");
	}

	@Override
	protected void readArguments(Bundle args) {
		// Defaults to false when the key is absent; args itself must not be null.
		needBackToHome = args.getBoolean("need_back_to_home", false);
	}

	@Override
	public boolean onDTaskInfoListFetched(int taskGroup, int page, List<RPPDTaskInfo> taskList) {
		if (!isReleased()) {
			if (taskList.isEmpty()) {
				showErrorView(-1610612735);
			} else {
				adapter.setItems(taskList, true);
				showContent();
			}	
			updateRelatedIds(adapter.getCompletedResIds());
			final boolean isEditMode = bottomBar.getVisibility() == View.VISIBLE;
			updateSelectAllButton(isEditMode, adapter);
		}	
		return true;
	}


	@Override
	public void hideItemView(View view, int position){
		super.hideItemView(view, position);
		view.setVisibility(View.GONE);
	}	
	
	@Override
	protected boolean onEditButtonClick(View widget) {
		if(!adapter.isEmpty()){
			final boolean isEditMode = bottomBar.getVisibility() == View.VISIBLE;
			if (isEditMode) {
				final boolean isAllSelect = adapter.isAllChecked();
				adapter.setAllChecked(!isAllSelect, false);
				updateSelectAllButton(isEditMode, adapter);
			} else {
				setEditMode(!isEditMode, true);				
			}
			int checkedCount = adapter.getCheckedCount();
			// For example, 2 checked items give "删除(已选中 2 项)".
			deleteButton.setText(String.format("删除(已选中 %1$d 项)", checkedCount));
		}
		return true;
	}	
	@Override
	protected boolean consumeClick(View widget) {
		return true;
	}
	
	@Override
	protected void hideScrollView() {
		// scrollView belongs to this class, so the base hide is extended to it.
		super.hideScrollView();
		scrollView.setVisibility(View.GONE);
	}
	
	@Override
	protected void showScrollView(int error) {
		super.showScrollView(error);
		scrollView.setVisibility(View.VISIBLE);
	}
	@Override
	public boolean onBackClick(View widget) {
		if (bottomBar.getVisibility() == View.VISIBLE) {
			setEditMode(false, false);
		} else {
			DownloadLogger.reportClick("bar", "owner_app");
			host.finish();
			if(needBackToHome) {
				AppStoreManager.getInstance(null,null).startUi(UiTarget.HOME);
			}
		}
		return true;
	}
	
	@Override
	public void onTaskStateChanged(PackageTask task) {
	}

	@Override
	public void onTaskFailed(PackageTask task, int errorCode) {
	}

	@Override
	public boolean onDTaskAdded(RPPDTaskInfo taskInfo, int createResult) {
		if (!isReleased()) {
			switch (createResult) {
			case RPPDResTypeTag.D_CREATE_DTASK_SUCCESS_NORMAL:
			case RPPDResTypeTag.D_CREATE_DTASK_SUCCESS_BATCH:
				if (adapter.isEmpty()) {
					showContent();
				}
				adapter.addTask(taskInfo);
				break;
				
			case RPPDResTypeTag.D_CREATE_DTASK_SUCCESS_RESTART:
				if (adapter.isEmpty()) {
					showContent();
				} else {
					adapter.removeTask(taskInfo);
				}
				adapter.addTask(taskInfo);
				break;
			}
			
			updateRelatedIds(adapter.getCompletedResIds());
			final boolean isEditMode = bottomBar.getVisibility() == View.VISIBLE;
			updateSelectAllButton(isEditMode, adapter);
		}
		return true;
	}

	@Override
	public boolean onDTaskListAdded(List<RPPDTaskInfo> successList, List<RPPDTaskInfo> skipList) {
		if (isReleased())
			return true;
		int size = successList.size();
		for (int i = 0; i < size; i++) {
			onDTaskAdded(successList.get(i), RPPDResTypeTag.D_CREATE_DTASK_SUCCESS_BATCH);
		}
		updateRelatedIds(adapter.getCompletedResIds());
		return false;
	}

	@Override
	public boolean onDTaskDeleted(RPPDTaskInfo taskInfo, int event) {
		if (!isReleased()) {
			adapter.removeTask(taskInfo);
			int checkedCount = adapter.getCheckedCount();
			deleteButton.setText(String.format("删除(已选中 %1$d 项)", checkedCount));
			boolean empty = adapter.isEmpty();
			updateRelatedIds(adapter.getCompletedResIds());
			if (empty) {
				showScrollView(-1610612735);
				setEditMode(false, false);
			}
			final boolean isEditMode = bottomBar.getVisibility() == View.VISIBLE;
			updateSelectAllButton(isEditMode, adapter);
		}
		return true;
	}
	
	//任务批量删除时的回调
	@Override
	public boolean onDTaskListDeleted(List<RPPDTaskInfo> removedList, int event) {
		if (!isReleased()) {
			// Removes by equality straight from the adapter's item list, then passes the remaining
			// list back to arrangeItems to rebuild the rows.
			for (int i = removedList.size() - 1; i >= 0; i--) {
				adapter.getItems().remove(removedList.get(i));//被删除的从列表中的清除
			}
			List filtered = adapter.getItems();//列表中未清除的
			adapter.arrangeItems(filtered);
			boolean empty = adapter.isEmpty();
			updateRelatedIds(adapter.getCompletedResIds());
			if (empty) {
				showScrollView(-1610612735);
			}
			// Always leaves edit mode and hides dialog 8, the dialog showDeletingTitle presents
			// under the same id.
			setEditMode(false, false);
			host.hideDialog(8);
			final boolean isEditMode = bottomBar.getVisibility() == View.VISIBLE;
			updateSelectAllButton(isEditMode, adapter);
		}
		return true;
	}
	
	//任务完成时的回调
	@Override
	public boolean onDTaskCompleted(RPPDTaskInfo taskInfo) {
		// Passes the adapter's own item list back to arrangeItems; related ids are not refreshed
		// here.
		if (!isReleased()) {
			List filtered = adapter.getItems();
			adapter.arrangeItems(filtered);
		}
		return true;
	}
	
	@Override
	public boolean onDTaskErrored(RPPDTaskInfo taskInfo) {
		return false;
	}

	@Override
	protected boolean onViewAction(View view, Bundle extras) {
		if(view instanceof DownloadTaskView) {
			final int checkedCount = adapter.getCheckedCount();
			deleteButton.setText(String.format("删除(已选中 %1$d 项)", checkedCount));
			setEditMode(true, false);
		}
		return true;
	}

	//单击时的回调
	@Override
	protected boolean handleViewClick(View view, Bundle extras) {
		final SettingStore settings = SettingStore.getInstance();
		boolean consume = false;
		if (view == titleView) {
			consume = onBackClick(null);
		} else if (view == deleteButton) {// 删除选中的下载
			final int count = adapter.getSelectedCount();
			// With nothing selected, the click is consumed and no dialog opens.
			if (count <= 0) {
				consume = true;
			} else {
				final Bundle bundle = new Bundle();
				bundle.putInt("key_dialog_task_size", count);
				// The stored bit pre-fills the dialog's delete-local-file option, and the user's
				// choice is written back on confirm. The batch delete uses bit 18 and the single
				// delete uses bit 17, so the two choices are kept separately.
				bundle.putBoolean("key_dialog_need_delete_local_file", settings.getBit(18));
				bundle.putSerializable("key_dialog_callback", new DialogCallback() {

					@Override
					public void onPositiveClick(Dialog dialog, Bundle bundle) {
						// On confirm: read the option, show the deleting dialog and start the
						// delete, then save the option.
						final boolean deleteLocalFile = bundle.getBoolean("key_dialog_args_delete_local_file");
						showDeletingTitle(deleteLocalFile);
						settings.newEditor().setBit(18, deleteLocalFile).commit();
						dialog.dismiss();
					}

					@Override
					public void onNegativeClick(Dialog dialog, Bundle bundle) {
						dialog.dismiss();
					}

					private void showDeletingTitle(boolean deleteLocalFile) {
						Bundle args = new Bundle();
						args.putString("key_dialog_title", "正在删除...");
						host.presentDialog(8, args);
						deleteAllTasks(deleteLocalFile);
					}

					private void deleteAllTasks(boolean deleteLocalFile) {
						// Copied on the UI thread so the background loop iterates a fixed list
						// even if the adapter changes.
						final List<? extends PPBaseBean> rppdTaskInfoList = new ArrayList<PPBaseBean>(adapter.getItems()); // 在UI线程取一份列表
						ExecutorProvider.getInstance().submit(new Runnable() {
							@Override
							public void run() {
								List<RPPDTaskInfo> list = new ArrayList<RPPDTaskInfo>();
								// Keeps only entries with listItemType 0 that are checked; rows of
								// other item types are skipped.
								for (int i = rppdTaskInfoList.size() - 1; i >= 0; i--) {
									final RPPDTaskInfo taskInfo = (RPPDTaskInfo) rppdTaskInfoList.get(i);
									if (taskInfo.listItemType == 0
											&& adapter.isChecked(taskInfo)) {
										list.add(taskInfo);
									}
								}
								// The fragment's hashCode is passed to the service with the batch.
								RPPDServiceManager.getInstance().deleteBatchDTask(list, DownloadManageFragment.this.hashCode(), deleteLocalFile);
							}
						});
					}
				});
				host.presentDialog(10, bundle);
				consume = true;
			}
		} else {
			int id = view.getId();
			// Only business apps pass a package name; openAppDetail uses it to add the business
			// parameters.
			if ( id == DownloadTaskView.ID_ICON ) {//单击icon
				String packageName = "";
				if(extras.getBoolean("key_is_business_app",false)) {
					packageName = extras.getString("packageName");
				}
				openAppDetail(extras.getInt("appId"), packageName);
				consume = true;
			} else if ( id == DownloadTaskView.ID_SELECT ) {
				// The row's checkbox already changed, so only the count label and the select-all
				// text need refreshing.
				final int checkedCount = adapter.getCheckedCount();
				deleteButton.setText(String.format("删除(已选中 %1$d 项)", checkedCount));
				updateSelectAllButton(true, adapter);
				consume = true;
			} else if ( id == DownloadTaskView.ID_TEXT ) {//单击TEXT
				// The task bean is taken out of extras before extras is reused as the dialog's
				// arguments, with a task size of 1.
				final RPPDTaskInfo taskInfo = (RPPDTaskInfo) extras.getParcelable("key_dialog_base_bean");//获取当前所选任务信息
				extras.remove("key_dialog_base_bean");
				extras.putInt("key_dialog_task_size", 1);
				extras.putBoolean("key_dialog_need_delete_local_file", settings.getBit(17));
				extras.putSerializable("key_dialog_callback", new DialogCallback() {
					@Override
                    public void onPositiveClick(Dialog dialog, Bundle bundle) {
						// Passed to ListRemoveAnimator with the view's tag. The adapter removal,
						// the saved preference and the service delete all happen inside onResult.
						Callback callback = new Callback<Integer>() {
							@Override
							public void onResult(Integer result) {
								adapter.removeTask(taskInfo);
								if (adapter.isEmpty()) {
									showScrollView(-1610612735);
								}
								final boolean deleteLocalFile = bundle.getBoolean("key_dialog_args_delete_local_file");
								settings.newEditor().setBit(17, deleteLocalFile).commit();
								
								// In edit mode the count and select-all text are refreshed;
								// otherwise the edit button is rechecked because the list may now
								// be empty.
								if(bottomBar.getVisibility() == View.VISIBLE){
									updateSelectAllButton(true, adapter);
									final int checkedCount = adapter.getCheckedCount();
									deleteButton.setText(String.format("删除(已选中 %1$d 项)", checkedCount));
								}else{
									updateEditButton();
								}
								
								RPPDServiceManager.getInstance().deleteDTask(taskInfo.getUniqueId(),
									DownloadManageFragment.this.hashCode(),deleteLocalFile);
								if (adapter.isEmpty()) {
									setEditMode(false, false);
								}
							}
						};
						// The clicked view's tag must be an Integer, or this cast fails.
						ListRemoveAnimator.remove(listView, callback, (Integer)view.getTag());
						dialog.dismiss();
					}

					@Override
					public void onNegativeClick(Dialog dialog, Bundle bundle) {
						dialog.dismiss();
					}

				});
				host.presentDialog(10, extras);
				consume = true;
			}
		}
		return consume;
	}


	/**
	 * In edit mode the button loses its drawables and shows select-all or cancel-all, depending on
	 * whether every item is checked. Outside edit mode it falls back to updateEditButton.
	 */
	private void updateSelectAllButton(boolean isEditMode, TaskListAdapter adapter) {
		if (isEditMode) {
			int padding = TextUtil.dpToPx(10);
			editButton.setPadding(padding, 0, padding, 0);
			editButton.setCompoundDrawables(null, null, null, null);
			editButton.setText(adapter.isAllChecked() ? "取消全选" : "全选");
		} else {
			updateEditButton();
		}
	}

	/**
	 * Edit mode replaces the back arrow and title with the done label. Leaving edit mode restores
	 * both, resetting the drawable bounds because the drawable is freshly loaded from resources.
	 */
	private void updateTitleView(boolean isEditMode, TextView titleView, Drawable drawable) {
		if (isEditMode) {
			titleView.setCompoundDrawables(null, null, null, null);
			titleView.setText("完成");
		} else {
			drawable.setBounds(0, 0, TextUtil.dpToPx(11), TextUtil.dpToPx(17));
			titleView.setCompoundDrawables(drawable, null, null, null);
			titleView.setText("下载管理");
			titleView.setCompoundDrawablePadding(TextUtil.dpToPx(12));
		}
	}
	
	/**
	 * Calling it with the current mode does nothing, and the delete callbacks rely on that when
	 * they call it without checking. On a change it switches the adapter's check mode, shows or
	 * hides the bar with its slide animation, and updates the title and edit button. It also gives
	 * the list a 48 dp bottom margin, the bar's height, so the bar does not cover the last rows.
	 */
	private void setEditMode(boolean editMode, boolean animate) {
		boolean isEditMode = bottomBar.getVisibility() == View.VISIBLE;
		if (editMode != isEditMode){
			adapter.setCheckMode(editMode, animate);
			bottomBar.setVisibility(editMode ? View.VISIBLE : View.GONE);
			adapter.notifyDataSetChanged();
			bottomBar.startAnimation(editMode ? showAnimation : hideAnimation);
			updateTitleView(editMode, titleView, getResources().getDrawable(DrawableRes.iconHeaderBack));
			updateSelectAllButton(editMode, adapter);
			// The selected state mirrors whether every item is checked.
			editButton.setSelected(adapter.isAllChecked());
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)listView.getLayoutParams();
			if (editMode) {
				lp.bottomMargin = TextUtil.dpToPx(48);
			} else {
				lp.bottomMargin = 0;
			}
			listView.setLayoutParams(lp);
		}
	}
	
	/**
	 * For appId 123 the URL is the web base plus "index.html?ch_src=" + testName +
	 * "#/detail/123?ch=yyq_down". Business apps also get "&isBusiness=1&packageName=...". The URL
	 * is opened in TheActivity with the DETAIL target.
	 */
	public void openAppDetail(int appId,String packageName) {
		Bundle bundle = new Bundle();
		String url = ServerUrls.getWebUrl()+"index.html?ch_src="+SdkConfig.testName+"#/detail/"+appId+"?ch=yyq_down";
		if(!TextUtils.isEmpty(packageName)) {
			url = url+"&isBusiness=1&packageName="+packageName;
		}
		bundle.putString("url", url);
		bundle.putInt("target", UiTarget.DETAIL);
		host.launchTargetActivity(TheActivity.class, bundle);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		RPPDTaskInfoManager.unregisterDTaskListener(RPPDResTypeTag.D_SOURCE_TYPE_ALL, this);
		releaseSimilarView();
	}
	
	private void releaseSimilarView() {
		similarView.release();
	}

	@Override
	public void onScrollChanged(ChangeCallbacks v, int frameIndex, int scrollY, int dy) {
		ObservableScrollView view = (ObservableScrollView)v;
		view.getGlobalVisibleRect(visibleRect);
		similarView.reportVisibleFeedback(visibleRect);
	}

	@Override
	public void onScrollStopped(ChangeCallbacks view, int frameIndex) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		view.getGlobalVisibleRect(visibleRect);
		if (listView.equals(view)) {
			similarView.reportVisibleFeedback(visibleRect);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {		
	}

	@Override
	public void onItemClick(final View v, Bundle extras) {
		if(v == titleView) {
			onBackClick(v);
		} else if (v == editButton) {
			onEditButtonClick(v);
		} else if (v instanceof AppTaskItemView) {
			PPListAppBean item = (PPListAppBean) v.getTag();
			String packageName = "";
			if(item.isBusinessApp()){
				packageName = item.packageName;
			}
			openAppDetail(item.resId, packageName);
		} else if(v instanceof DownloadTaskView) {
			String packageName = "";
			if(extras.getBoolean("key_is_business_app",false)) {
				packageName = extras.getString("packageName");
			}
			openAppDetail(extras.getInt("appId"), packageName);
		} else {
			super.onItemClick(v, extras);
		}
	}
	
	/**
	 * With no completed ids, including null, the recommended apps go under the error view in the
	 * empty state; otherwise they go in the list footer. The id list is passed on unchanged, even
	 * when null.
	 */
	void updateRelatedIds(ArrayList<Integer> apps) {
		boolean noRelated = apps == null || apps.isEmpty();
		if (noRelated) {
			attachSimilarView(relatedContainer);
		} else {
			attachSimilarView(footerContainer);
		}
		similarView.setRelatedIds(apps);
	}
	
	/**
	 * A View can have only one parent, so it is removed from its current container before being
	 * added to the new one. Reattaching to the same container is skipped, and a null target is
	 * ignored. The parent is cast to FrameLayout because both targets are FrameLayouts.
	 */
	private void attachSimilarView(FrameLayout newTarget) {
		if (newTarget == null) return;
		ViewParent parent = similarView.getParent();
		if (parent != null) {
			if (!parent.equals(newTarget)) {
				FrameLayout container = (FrameLayout)parent;
				container.removeView(similarView);
				newTarget.addView(similarView);
			}
		} else {
			newTarget.addView(similarView);
		}
	}
}
