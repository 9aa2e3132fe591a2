/*
 * Builds statistics events for the download lifecycle (add, start, delete, success, error, install
 * start and finish) and for external high-speed channel tasks, and passes each one to StatLogger.
 * Each report method creates a new PPEventLog, picks an action string from the task's state, fills
 * in the resource fields and logs it. The action depends on whether the local app's pending update
 * has this task's unique id, and on the action type (silent self-update, Wi-Fi update, one-key
 * update). getResTypeName supplies the resType label for every event. No state is kept between
 * calls, and reportClick hands its log to AppRuntime.post instead of logging inline.
 */
package com.pp.sdk.ui.download;

import android.text.format.Formatter;

import com.pp.sdk.bean.PPClickLog;
import com.pp.sdk.bean.PPEventLog;
import com.pp.sdk.bean.PPLocalAppBean;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDTaskInfoManager;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.foundation.pm.LocalAppManager;
import com.pp.sdk.foundation.pm.PackageTask;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.config.ChannelTools;
import com.pp.sdk.stat.config.StatTagNames;
import com.pp.sdk.stat.core.StatLogger;

import java.util.Calendar;

/**
 * @brief 下载页面日志上报帮助类
 */
public class DownloadLogger
{
    public static final String TAG = DownloadLogger.class.getSimpleName();
    
    /** 添加任务 */
    public static void reportDownloadAdd(RPPDTaskInfo taskInfo)
    {
        // 任务添加
        PPEventLog log = new PPEventLog();
        // Default action; the update check below may replace it, and the action-type chain runs
        // after that, so a Wi-Fi update task that is also the pending update still ends up as
        // "auto_install_add".
        log.action = "down_add";
        // 对一个APP来说，可能不存在一个app同时有更新和非更新两个整包下载 但是可能有更新整包和更新补丁包的情况
        PPLocalAppBean appBean = LocalAppManager.getInstance().getLocalApp(taskInfo.getPackageName());
        // getLocalApp gives null when the package is not installed locally, so the null check
        // comes before needUpdate.
        if (null != appBean && appBean.needUpdate())
        {
            // Only the task whose unique id equals the pending update's id counts as an update
            // download. Any other task for the same package stays "down_add".
            if (appBean.getUpdateBean().uniqueId == taskInfo.getUniqueId())
            {
                log.action = "up_down_add";
            }
        }
        // The silent flag is required only for the self-update case. Wi-Fi and one-key update
        // tasks match on action type alone.
        if (taskInfo.isSilentTask() && taskInfo.getActionType() == RPPDResTypeTag.D_ACTION_TYPE_UPDATE_SELF)
        {
            log.action = "upself_down_add";
        }else if (taskInfo.getActionType() == RPPDResTypeTag.D_ACTION_TYPE_WIFI_UPDATE){
            log.action = "auto_install_add";
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(taskInfo.getStartTime());
            // position carries the hour of day, in the device's time zone, at which the task
            // started. For example, a start time of 14:30 gives "14".
            log.position = "" + cal.get(Calendar.HOUR_OF_DAY);
        }else if (taskInfo.getActionType() == RPPDResTypeTag.D_ACTION_TYPE_ONEKEY_UPDATE){
            log.action = "all_upd_add";
        }
        
        // clickTarget is set only when the action was changed from the default: "1" for a patch
        // (delta) package, "0" for a full package. Plain downloads leave it unset.
        if(!("down_add".equals(log.action)))
        {
            if(taskInfo.isPatchUpdate())
            {
                //增量包
                log.clickTarget = "1";
            }else{
                log.clickTarget = "0";
            }
        }
        
        log.resType = getResTypeName(taskInfo);
        log.resId = String.valueOf(taskInfo.getResId());
        log.resName = taskInfo.getShowName();
        // packId is the download task's unique id, while resId is the resource id, both as decimal
        // strings.
        log.packId = String.valueOf(taskInfo.getUniqueId());
        StatLogger.logEvent(log);
        
    }
    
    /** 添加外部高速通道任务 */
    public static void reportHighSpeedDownAdd(RPPDTaskInfo taskInfo)
    {
        // 任务添加
        PPEventLog log = new PPEventLog();
        log.action = "highspeed_down_add";
        // High-speed events use the external-task fields. clickTarget holds the source type,
        // searchKeyword the download URL, packId the app MD5 and page the package name.
        log.clickTarget = String.valueOf(taskInfo.getSourceType());
        log.resType = getResTypeName(taskInfo);
        log.searchKeyword = taskInfo.getDUrl();
        log.resId = taskInfo.getDownAppId();
        log.position = taskInfo.getDownChPos();
        log.module = taskInfo.getDownChSrc();
        log.resName = taskInfo.getShowName();
        log.packId = taskInfo.getAppMd5();
        log.page = taskInfo.getPackageName();
        StatLogger.logEvent(log);
    }
    
 
    
    /**
     * Fills the same fields as reportHighSpeedDownAdd and differs only in the action name.
     */
    public static void reportHighSpeedDownStart(RPPDTaskInfo taskInfo)
    {
        // 任务开始
        PPEventLog log = new PPEventLog();
        log.action = "start_highspeed_down";
        log.clickTarget = String.valueOf(taskInfo.getSourceType());
        log.resType = getResTypeName(taskInfo);
        log.searchKeyword = taskInfo.getDUrl();
        log.resId = taskInfo.getDownAppId();
        log.position = taskInfo.getDownChPos();
        log.module = taskInfo.getDownChSrc();
        log.resName = taskInfo.getShowName();
        log.packId = taskInfo.getAppMd5();
        log.page = taskInfo.getPackageName();
        StatLogger.logEvent(log);
    }

    
    /** 任务下载开始 */
    public static void reportDownloadStart(RPPDTaskInfo taskInfo)
    {
        // 任务开始
        PPEventLog log = new PPEventLog();
        // Follows the same order as reportDownloadAdd: update check first, then the action-type
        // overrides. A Wi-Fi update here reports "auto_down_start" instead.
        log.action = "down_start";
        PPLocalAppBean appBean = LocalAppManager.getInstance().getLocalApp(taskInfo.getPackageName());
        if (null != appBean)
        {
            if (appBean.needUpdate())
            {
                if (appBean.getUpdateBean().uniqueId == taskInfo.getUniqueId())
                {
                    log.action = "up_down_start";
                }
            }
        }
        
        if(taskInfo.isSilentTask() && taskInfo.getActionType() == RPPDResTypeTag.D_ACTION_TYPE_UPDATE_SELF)
        {
            log.action = "upself_down_start";
        }else if (taskInfo.getActionType() == RPPDResTypeTag.D_ACTION_TYPE_WIFI_UPDATE){
            log.action = "auto_down_start";
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(taskInfo.getStartTime());
            log.position = "" + cal.get(Calendar.HOUR_OF_DAY);
        }else if (taskInfo.getActionType() == RPPDResTypeTag.D_ACTION_TYPE_ONEKEY_UPDATE){
            log.action = "all_upd_start";
        }
        
        // As in reportDownloadAdd, the patch/full flag is added only for non-default actions.
        if(!("down_start".equals(log.action)))
        {
            if(taskInfo.isPatchUpdate())
            {
                //增量包
                log.clickTarget = "1";
            }else{
                log.clickTarget = "0";
            }
        }
        
        log.resType = getResTypeName(taskInfo);
        log.resId = String.valueOf(taskInfo.getResId());
        log.resName = taskInfo.getShowName();
        log.packId = String.valueOf(taskInfo.getUniqueId());
        StatLogger.logEvent(log);
    }
    
    /** 任务删除 */
    public static void reportDownloadDelete(RPPDTaskInfo taskInfo)
    {
        // 任务删除
        PPEventLog log = new PPEventLog();
        log.action = "down_delete";
       
        log.resType = getResTypeName(taskInfo);
        log.resId = String.valueOf(taskInfo.getResId());
        log.resName = taskInfo.getShowName();
        log.packId = String.valueOf(taskInfo.getUniqueId());
        // Equal sizes mean the download had finished, for example 5000000 of 5000000 bytes.
        // clickTarget "1" lets completed deletions be filtered from in-progress ones ("0").
        if(taskInfo.getFileSize() == taskInfo.getDSize())
        {
            // 完成状态下删除,需要通过clicktarget上报来筛选
            log.clickTarget = "1";
        }
        else
        {
            log.clickTarget = "0";
        }
        StatLogger.logEvent(log);
    }
    
    /** 删除外部高速通道下载 */
    public static void reportHighSpeedDownDelete(RPPDTaskInfo taskInfo)
    {
        PPEventLog log = new PPEventLog();
        
        // Uses the same completion test as reportDownloadDelete, but encodes it in the action name
        // instead of clickTarget.
        if(taskInfo.getFileSize() == taskInfo.getDSize())
        {
            log.action = "highspeed_down_delete_complete";
        }
        else
        {
            log.action = "highspeed_down_delete";
        }
        log.clickTarget = String.valueOf(taskInfo.getSourceType());
        log.resType = getResTypeName(taskInfo);
        log.searchKeyword = taskInfo.getDUrl();
        log.resId = taskInfo.getDownAppId();
        log.position = taskInfo.getDownChPos();
        log.module = taskInfo.getDownChSrc();
        log.resName = taskInfo.getShowName();
        log.packId = taskInfo.getAppMd5();
        log.page = taskInfo.getPackageName();
        StatLogger.logEvent(log);
    }
    
    /** 任务下载成功，未安装状态 */
    public static void reportDownloadSuccess(RPPDTaskInfo taskInfo)
    {
        // 任务成功
        PPEventLog log = new PPEventLog();
        log.action = "down_success";
        PPLocalAppBean appBean = LocalAppManager.getInstance().getLocalApp(taskInfo.getPackageName());
        if (null != appBean && appBean.needUpdate()
                && appBean.getUpdateBean().uniqueId == taskInfo.getUniqueId())
        {
            log.action = "up_down_success";
        }
        else
        {
            log.action = "down_success";
            
            // The channel lookup runs only in the non-update branch, before the action-type
            // overrides. Wi-Fi or one-key tasks that are not the matched pending update therefore
            // still trigger it.
            saveResourceRecord(taskInfo);
        }
        
        if(taskInfo.isSilentTask() && taskInfo.getActionType() == RPPDResTypeTag.D_ACTION_TYPE_UPDATE_SELF)
        {
            log.action = "upself_down_finish";
        }else if (taskInfo.getActionType() == RPPDResTypeTag.D_ACTION_TYPE_WIFI_UPDATE){
            log.action = "auto_down_success";
        }else if (taskInfo.getActionType() == RPPDResTypeTag.D_ACTION_TYPE_ONEKEY_UPDATE){
            log.action = "all_upd_success";
        }
        
        // The patch flag is added only when the action is no longer "down_success".
        if(!("down_success".equals(log.action)))
        {
            if(taskInfo.isPatchUpdate())
            {
                //增量包
                log.clickTarget = "1";
            }else{
                log.clickTarget = "0";
            }
        }
        
        log.resType = getResTypeName(taskInfo);
        log.resId = String.valueOf(taskInfo.getResId());
        log.resName = taskInfo.getShowName();
        
        // position holds the average speed as a human-readable size string built by
        // Formatter.formatFileSize. Its exact text depends on locale and platform.
        log.position = Formatter.formatFileSize(AppRuntime.getAppContext(), taskInfo
                .getAvgSpeed());
        // searchKeyword holds the task's cost time as a decimal string. In the other download
        // events these two fields hold the hour or are unset.
        log.searchKeyword = String.valueOf(taskInfo.getCostTime());
        
        log.packId = String.valueOf(taskInfo.getUniqueId());
        StatLogger.logEvent(log);
    }
    
 
    /**
     * Starts an asynchronous channel lookup keyed by resource id and package name, but only for
     * resource types 1 and 8. Any other type does nothing.
     */
    private static void saveResourceRecord(RPPDTaskInfo taskInfo){
        // 只处理资源类型 1 和 8
        switch (taskInfo.getResType()) {
        case 1:
        case 8:
            ChannelTools.fetchChannelAsync(taskInfo.getResId(), taskInfo.getPackageName());
            break;
        }
    }
    
    /** 下载外部高速通道任务成功，未安装状态 */
    public static void reportHighSpeedDownSuccess(RPPDTaskInfo taskInfo)
    {

        // Only external download tasks are reported here. Ordinary tasks produce no event.
        if (!taskInfo.isExternalDTask())
            return;
        
        PPEventLog log = new PPEventLog();
        log.action = "highspeed_down_success";
        log.searchKeyword = taskInfo.getDUrl();
        log.resId = taskInfo.getDownAppId();
        log.position = taskInfo.getDownChPos();
        log.module = taskInfo.getDownChSrc();
        log.resName = taskInfo.getShowName();
        log.resType = getResTypeName(taskInfo);
        log.clickTarget = String.valueOf(taskInfo.getSourceType());
        log.packId = taskInfo.getAppMd5();
        log.page = taskInfo.getPackageName();
        StatLogger.logEvent(log);
    }
    
    /** 任务下载失败 */
    public static void reportDownloadError(RPPDTaskInfo taskInfo)
    {
        // 任务失败
        PPEventLog log = new PPEventLog();
        log.action = "error_down";
        
        // module separates Wi-Fi-updated tasks ("autodl") from normal ones ("dl"), and position
        // carries the error code as a string.
        log.module = taskInfo.isWifiUpdated() ? "autodl" : "dl";
        log.resType = getResTypeName(taskInfo);
        log.position = String.valueOf(taskInfo.getErrCode());
        // External tasks are identified by their download app id string, all others by the numeric
        // resource id.
        if (taskInfo.isExternalDTask()) {
			log.resId = taskInfo.getDownAppId();
		} else {
			log.resId = String.valueOf(taskInfo.getResId());
		}
    
        log.resName = taskInfo.getShowName();
        // page gets the source type. The clickTarget set below is "prepare" when no bytes were
        // downloaded yet (dSize 0) and "downloading" otherwise, so failures before the transfer
        // began can be separated.
        log.page = String.valueOf(taskInfo.getSourceType());
        
        // 开始状态失败需要通过clicktarget上报来筛选
        // 状态
        log.clickTarget = taskInfo.getDSize() == 0 ? "prepare" : "downloading";
        log.searchKeyword = taskInfo.getDUrl();
        StatLogger.logEvent(log);
    }

 
    
    /** 上报安装开始 */
    public static void reportInstallStart(PackageTask task)
    {
        // A taskId of -1 is skipped, as is an id for which no download task info is found. In both
        // cases nothing is reported.
        if (task.taskId != -1L)
        {
            RPPDTaskInfo taskinfo = RPPDTaskInfoManager.getInstance()
                    .getDTaskInfoByUniqueId(task.taskId);
            if (null != taskinfo)
            {
                PPEventLog log = new PPEventLog();
                // Here the action type is checked first. One-key and Wi-Fi update tasks get fixed
                // actions, and every other type falls to default, which does the local
                // pending-update check.
                switch (taskinfo.getActionType())
                {
                    default:
                    {
                        // 是否是更新
                        PPLocalAppBean appBean = LocalAppManager.getInstance()
                                .getLocalApp(taskinfo.getPackageName());
                        if (null != appBean && appBean.needUpdate()
                                && appBean.getUpdateBean().uniqueId == taskinfo.getUniqueId())
                        {
                            // 更新的
                            log.action = "up_install_start";
                        }
                        else
                        {
                            // 正常安装
                            log.action = "install_start";
                        }
                    }
                        break;
                    case RPPDResTypeTag.D_ACTION_TYPE_ONEKEY_UPDATE:
                    {
                        log.action = "all_upd_instart";
                    }
                        break;
                    case RPPDResTypeTag.D_ACTION_TYPE_WIFI_UPDATE:
                    {
                        log.action = "auto_down_instart";
                    }
                        break;
                }
                
                // Unlike the download events, searchKeyword here holds the source type. page is
                // "silence" when the package task has forceUpdate set, and "system" otherwise.
                log.searchKeyword = String.valueOf(taskinfo.getSourceType());
                log.page = task.forceUpdate ? "silence" : "system";
                log.resType = getResTypeName(taskinfo);
                if(taskinfo.isExternalDTask())
                {
                    log.resId = taskinfo.getDownAppId();
                }
                else
                {
                    log.resId = String.valueOf(taskinfo.getResId());
                }
                log.resName = taskinfo.getShowName();
                // packId comes from the package task's id, which is the same unique id used to
                // look up the download task info.
                log.packId = String.valueOf(task.taskId);
                // Unlike the download events, the patch/full flag is always set here, whatever the
                // action.
                if(taskinfo.isPatchUpdate())
                {
                    //增量包
                    log.clickTarget = "1";
                }else{
                    log.clickTarget = "0";
                }
                StatLogger.logEvent(log);
            }
        }
    }
    
    /** 上报安装完成 */
    public static void reportInstallFinish(PackageTask task)
    {
        if (task.taskId != -1L)
        {
            // The log is built before the lookup and is simply dropped if no task info matches.
            PPEventLog log = new PPEventLog();
            RPPDTaskInfo taskinfo = RPPDTaskInfoManager.getInstance()
                    .getDTaskInfoByUniqueId(task.taskId);
            if (null != taskinfo)
            {
                log.searchKeyword = String.valueOf(taskinfo.getSourceType());
                // The silent flag alone decides between the two base actions. There is no local
                // update check here, unlike reportInstallStart, and the action-type branches below
                // override either choice.
                log.action = task.silent ? "up_install_finish" : "install_finish";
                if (taskinfo.getActionType() == RPPDResTypeTag.D_ACTION_TYPE_WIFI_UPDATE)
                {
                    log.action = "auto_install_success";
                }
                else if (taskinfo.getActionType() == RPPDResTypeTag.D_ACTION_TYPE_ONEKEY_UPDATE)
                {
                    log.action = "all_upd_finish";
                }
                
                log.page = task.forceUpdate ? "silence" : "system";
                log.resType = getResTypeName(taskinfo);
                if(taskinfo.isExternalDTask())
                {
                    log.resId = taskinfo.getDownAppId();
                }
                else
                {
                    log.resId = String.valueOf(taskinfo.getResId());
                }
                log.resName = taskinfo.getShowName();
                log.packId = String.valueOf(task.taskId);
                if(taskinfo.isPatchUpdate())
                {
                    //增量包
                    log.clickTarget = "1";
                }else{
                    log.clickTarget = "0";
                }
                StatLogger.logEvent(log);
            }
            
        }

    }
    
    
    /**
     * Tasks from the D_SOURCE_TYPE_9YOU source report "game" and those from D_SOURCE_TYPE_YOUKU
     * report an empty string. All others map their resource type through
     * StatTagNames.toCategoryName.
     */
    private static String getResTypeName(RPPDTaskInfo taskInfo)
    {
        // 按下载来源区分上报的resType
        String resType = "";
        int sourceType = taskInfo.getSourceType();
        if(sourceType == RPPDResTypeTag.D_SOURCE_TYPE_9YOU)
        {
            resType = "game";
        }
        else if(sourceType == RPPDResTypeTag.D_SOURCE_TYPE_YOUKU)
        {
            resType = "";
        }
        else
        {
            resType =  StatTagNames.toCategoryName(taskInfo.getResType());
        }
        
        return resType;
    }
    
    /**
     * The final parameters are captured by the Runnable. The click log is built and sent only when
     * AppRuntime runs the posted task, so the caller returns before anything is logged.
     */
    public static void reportClick(final String pageName,final String clickTarget)
    {
        AppRuntime.post(new Runnable() {
            
            @Override
            public void run()
            {
                PPClickLog clickLog = new PPClickLog();
                clickLog.page = pageName;
                clickLog.clickTarget = clickTarget;
                StatLogger.logEvent(clickLog);
            }
        });
    }
    
}
