/*
 * Hosts one content fragment in a full-screen white container and passes back presses, key events
 * and activity results on to it. onCreate prepares the app store manager and builds a FrameLayout
 * with a generated id. attachFragment then puts into it a new fragment, chosen by the intent's
 * target extra and given the intent extras as arguments, in place of any fragment already tagged
 * fg_default. A dialog is requested through presentDialog, which posts a removeDialog/showDialog
 * pair. onCreateDialog then builds a fresh InformDialog from the Bundle keys, and onPrepareDialog
 * attaches the callback and sizes the window. onStart and onStop report to the DownloadCore
 * instance, and network changes close the network warning dialog (id 17).
 */
package com.pp.sdk.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.pp.sdk.AppStoreManager;
import com.pp.sdk.UiTarget;
import com.pp.sdk.foundation.network.PPNetWorkReceiver;
import com.pp.sdk.foundation.prefs.SecretStore;
import com.pp.sdk.task.SdkConfig;
import com.pp.sdk.ui.download.DownloadManageFragment;
import com.pp.sdk.ui.inform.DialogCallback;
import com.pp.sdk.ui.inform.InformDialog;
import com.pp.sdk.ui.style.ViewIds;
import com.pp.sdk.ui.web.BaseFragment;
import com.pp.sdk.ui.web.WebPageFragment;

/**
 * SDK的主界面, 其内容Fragment由Intent中的"target"决定
 */
public class TheActivity extends Activity implements PPNetWorkReceiver.OnNetWorkChangeListener, ActivityHost, View.OnClickListener, View.OnLongClickListener, DialogInterface.OnDismissListener {

    protected BaseFragment fragment;
    private int containerId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            boolean firstCreate = savedInstanceState==null;
            // Only a recreated activity (non-null saved state) initialises the app store here. Any
            // exception in that step is logged and the activity finishes.
            if (!firstCreate){
                initAppStore();
                // 存在恢复状态时不再重复初始化
            }
        } catch (Exception e) {
            e.printStackTrace();
            // super.onCreate is still called before returning, because the framework raises an
            // error when an activity skips it.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        getWindow().setBackgroundDrawableResource(android.R.color.white);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // A code of -1 is treated as not yet set up, so the manager is created with the stored
        // secret key. On a first creation this is the only place in this class where the manager
        // can be created.
        if (SdkConfig.code==-1)
            // 尚未初始化时先初始化AppStoreManager
            AppStoreManager.getInstance(this, SecretStore.getInstance(this).getSecretKey());
        
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundResource(android.R.color.white);
        {
            // The container needs an id so that the transaction in attachFragment can add the
            // fragment into it, which is why the id is set before setContentView and
            // attachFragment.
            containerId = ViewIds.generateId();
            root.setId(containerId);
        }
        setContentView(root);
        attachFragment();
        // Paired with removeListener in onDestroy; both calls use the application context.
        PPNetWorkReceiver.addListener(getApplicationContext(), this);
    }

    private void initAppStore() {
        AppStoreManager.getInstance(TheActivity.this, SecretStore.getInstance(getApplicationContext()).getSecretKey());
    }

    private void attachFragment() {
        FragmentManager fm = getFragmentManager();
        final String tag = "fg_default";
        fragment = (BaseFragment) fm.findFragmentByTag(tag);
        final FragmentTransaction ft = fm.beginTransaction();

        // After recreation the framework may have restored the old fragment under this tag.
        // Removing it in the same transaction leaves only the new fragment in the container.
        if (fragment != null) {
            ft.remove(fragment);
        }

        // The field is reassigned before commit, so the back and key handlers below call the new
        // fragment even while the transaction is still pending.
        fragment = createFragment();
        final Bundle extra = getIntentExtras();
        if (extra != null) {
            fragment.setArguments(extra);
        }
        ft.add(containerId, fragment, tag);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // Back is handed entirely to the fragment and super.onBackPressed is never called, so
        // closing the activity is left to the fragment.
        fragment.onBackClick(null);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // If the fragment reports the key as handled, true is returned and the default handling is
        // skipped; otherwise the framework's onKeyUp decides.
        return fragment.handleKeyUp(keyCode, event) ? true : super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return fragment.handleKeyDown(keyCode, event) ? true : super.onKeyDown(keyCode, event);
    }
    
    private BaseFragment createFragment() {
        BaseFragment fragment;
        final Intent intent = getIntent();
        // A missing extra falls back to UiTarget.DEFAULT. Every value except UiTarget.DOWNLOAD,
        // unknown ones included, gets the web page fragment.
        int target = intent.getIntExtra("target", UiTarget.DEFAULT);
        switch (target) {
            case UiTarget.DOWNLOAD:
                fragment = new DownloadManageFragment();
                break;

            default:
                fragment = new WebPageFragment();
                break;
        }
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a fragment exists, the result goes only to it and not to super.
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((DownloadCore)AppCore.getInstance()).setForegroundActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((DownloadCore)AppCore.getInstance()).scheduleIdleStop(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        PPNetWorkReceiver.removeListener(this.getApplicationContext(), this);
    }
    
    //---------------------------------------------
    // Implementation of Dialog callback
    //---------------------------------------------

    @Override
    public boolean presentDialog(final int dialogId, final Bundle args) {
        // The work is posted instead of being run at once. removeDialog drops any cached dialog
        // for this id, so showDialog calls onCreateDialog again with the new args instead of
        // reusing the old text.
        AppRuntime.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Skipped while the activity is finishing, since showing a dialog then can
                    // throw.
                    if (!isFinishing()) {
                        removeDialog(dialogId);
                        showDialog(dialogId, args);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // Returns false in every case, before the posted work has shown anything.
        return false;
    }

    @Override
    public void hideDialog(final int dialogId) {
        try {
            // dismissDialog throws if no dialog with this id was ever created. The catch only logs
            // that, so hiding a dialog that never opened has no other effect.
            dismissDialog(dialogId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void launchTargetActivity(Class<?> cls, Bundle arg) {
        Intent intent = new Intent(this, cls);
        intent.putExtras(arg);
        this.startActivity(intent);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    //---------------------------------------------
    // Dialog presentation
    //---------------------------------------------
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        try {
            // A null bundle is replaced by an empty one, so every get below returns its default
            // (null, false or 0). For example, id 8 with no args builds a loading dialog with a
            // null title and canCancel false.
            if (args == null) {
                args = new Bundle();
            }
            // The callback travels in the Bundle as a Serializable under key_dialog_callback. A
            // value of another type throws ClassCastException, which the catch below handles.
            DialogCallback callback = (DialogCallback) args.getSerializable("key_dialog_callback");
            String title = args.getString("key_dialog_title");
            String msg = args.getString("key_dialog_message");
            String okBtnMsg = args.getString("key_dialog_btn_ok_message");
            String cancelBtnMsg = args.getString("key_dialog_btn_cancel_message");
            boolean canCancel = args.getBoolean("key_dialog_can_cancel", false);
            switch (id) {

                case 17:
                    dialog = buildNetworkWarningDialog(callback);
                    break;

                case 18:
                    dialog = buildPauseDialog(callback);
                    break;

                case 19:
                    dialog = buildRetryDialog(callback);
                    break;

                // The task count and the delete-local-file flag are read only for id 10. A size of
                // 3 puts 3 into the "%1$d" slot of the title text.
                case 10: {
                    int size = args.getInt("key_dialog_task_size");
                    boolean needDeleteLocalFile = args.getBoolean("key_dialog_need_delete_local_file");
                    dialog = buildDeleteTasksDialog(size, needDeleteLocalFile, callback);
                    break;
                }

                case 23:
                    dialog = buildSimpleDialog(title, msg, callback);
                    break;

                case 8:
                    dialog = buildConfirmDialog(title, canCancel, callback);
                    break;

                case 9:
                    dialog = buildMessageDialog(title, msg, okBtnMsg, cancelBtnMsg, callback);
                    break;

                default:
                    // Ids not listed here go to the platform. Any exception above also ends here,
                    // and whatever super.onCreateDialog returns is used.
                    dialog = super.onCreateDialog(id, args);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        ((InformDialog) dialog).setDialogCallback((DialogCallback) args.getSerializable("key_dialog_callback"));

        //Dialog布局的适配逻辑
        Window dialogWindow = dialog.getWindow();
        if(dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The window is as wide as its parent and as tall as its content.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setAttributes(lp);

        }

        // remove the cached callback
        args.remove("key_dialog_callback");
    }

    private InformDialog buildConfirmDialog(String title, boolean canCancel, DialogCallback callback) {
        // buildLoading takes the title, canCancel and callback directly; only the dismiss listener
        // is added here.
        InformDialog dialog = (new InformDialog.DialogBuilder(this)).buildLoading(title, canCancel, callback);
        if (dialog != null)
            dialog.setOnDismissListener(this);
        return dialog;
    }
    
    private InformDialog buildMessageDialog(String title, String msg, String okBtnMsg, String cancelBtnMsg, DialogCallback callback) {
        InformDialog.DialogBuilder builder = new InformDialog.DialogBuilder(this);
        // An empty or null title or button text falls back to a fixed default; a null okBtnMsg,
        // for example, gives the default positive label.
        builder.setTitle(
                (TextUtils.isEmpty(title)) ? "提示" : title).setMessage(msg).setPositiveText(
                (TextUtils.isEmpty(okBtnMsg)) ? "确定" : okBtnMsg).setNegativeText(
                (TextUtils.isEmpty(cancelBtnMsg)) ? "取消" : cancelBtnMsg);
        InformDialog dialog = builder.build();
        if (dialog != null) {
            // Stores the builder and the dialog type on the dialog and makes this activity its
            // dismiss listener, the same steps each builder below repeats with its own id.
            dialog.setBuilder(builder);
            dialog.setDialogType(9);
            dialog.setOnDismissListener(this);
            dialog.setDialogCallback(callback);
        }
        return dialog;
    }
    
    private InformDialog buildSimpleDialog(String title, String msg, DialogCallback callback) {
        InformDialog.DialogBuilder builder = new InformDialog.DialogBuilder(this);
        builder.setTitle(
                (TextUtils.isEmpty(title)) ? "提示" : title).setMessage(msg);
        InformDialog dialog = builder.build();
        if (dialog != null) {
            dialog.setBuilder(builder);
            dialog.setDialogType(23);
            dialog.setOnDismissListener(this);
            dialog.setDialogCallback(callback);
        }
        return dialog;
    }
    private InformDialog buildNetworkWarningDialog(DialogCallback callback) {
        InformDialog.DialogBuilder builder = new InformDialog.DialogBuilder(this);
        builder.setTitle("提示")
                .setMessage("当前为2G/3G/4G网络，下载将产生流量").setPositiveText("点击继续").setNegativeText("稍后下载");
        InformDialog dialog = builder.build();
        if (dialog != null) {
            dialog.setBuilder(builder);
            dialog.setDialogType(17);
            dialog.setOnDismissListener(this);
            dialog.setDialogCallback(callback);
        }
        return dialog;
    }
    
    private InformDialog buildPauseDialog(DialogCallback callback) {
        InformDialog.DialogBuilder builder = new InformDialog.DialogBuilder(this);
        builder.setTitle("提示")
                .setMessage("该任务不支持断点续传,暂停后需要重新下载,确定暂停吗?").setPositiveText("暂停").setNegativeText("取消");
        InformDialog dialog = builder.build();
        if (dialog != null) {
            dialog.setBuilder(builder);
            dialog.setDialogType(18); 
            dialog.setOnDismissListener(this);
            dialog.setDialogCallback(callback);
        }
        return dialog;
    }

    private InformDialog buildRetryDialog(DialogCallback callback) {
        InformDialog.DialogBuilder builder = new InformDialog.DialogBuilder(this);
        builder.setTitle("提示")
                .setMessage("网络数据异常,下载资源已损坏,需要重新下载吗?").setPositiveText("重下").setNegativeText("取消");
        InformDialog dialog = builder.build();
        if (dialog != null) {
            dialog.setBuilder(builder);
            dialog.setDialogType(19);
            dialog.setOnDismissListener(this);
            dialog.setDialogCallback(callback);
        }
        return dialog;
    }

    private InformDialog buildDeleteTasksDialog(int taskCount, boolean needDeleteLocalFile,
            DialogCallback callback) {
        InformDialog.DialogBuilder builder = new InformDialog.DialogBuilder(this);
        builder.setTitle("删除下载任务")
                .inflateLayout(this).setPositiveText("确定").setNegativeText("取消")
                .setTitleText(String.format("确定删除您选中的%1$d条任务?", taskCount)).setMessageText("同时删除本地文件");
        InformDialog dialog = builder.build();
        if (dialog != null) {
            dialog.setDeleteLocalFile(needDeleteLocalFile);
            dialog.setBuilder(builder);
            dialog.setDeleteLocalFile(needDeleteLocalFile);
            dialog.setDialogType(10);
            dialog.setOnDismissListener(this);
            dialog.setDialogCallback(callback);
        }
        return dialog;
    }
    
    public final Bundle getIntentExtras() {
        final Intent intent = getIntent();
        // Null when there is no intent; otherwise the result of getExtras, which attachFragment
        // applies as arguments only when it is non-null.
        return (intent != null) ? intent.getExtras() : null;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onLongClick(View v) {
        // Long presses go through handleViewLongPress to isLongPressConsumed, which returns false
        // here; a subclass can override it to report a press as consumed.
        return handleViewLongPress(v, null);
    }

    @Override
    public void onViewAction(View v, Bundle args) {
        
    }
    @Override
    public boolean handleViewLongPress(View v, Bundle args) {
        return isLongPressConsumed(v, args);
    }

    public boolean isLongPressConsumed(View v, Bundle args) {
        return false;
    }

    @Override
    public void onNetType(int networkType) {
        // On Wi-Fi the network warning dialog (id 17) is closed; other network types leave it
        // open.
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            hideDialog(17);
            hideDialog(17);
        }
    }

    @Override
    public void onNetEmpty() {
        // With no network, the warning dialog is closed as well.
        hideDialog(17);
    }

}
