/*
 * Turns download error codes into Chinese text for the user and builds download tasks for apps.
 * getErrorTitle gives a short title and getErrorMessage a longer hint with advice; both test the
 * same codes in the same groups, and both return null for any code they do not list.
 * createTaskInfo picks a patch task or a full download task based on the locally installed copy of
 * the app.
 */
package com.pp.sdk.ui.download;

import com.pp.sdk.bean.PPAppBean;
import com.pp.sdk.bean.PPLocalAppBean;
import com.pp.sdk.bean.PPUpdateAppBean;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.downloader.tag.RPPDErrTag;
import com.pp.sdk.foundation.pm.LocalAppManager;

/**
 * 错误代码处理
 */
public class DownloadErrors
{
    /**
     * 根据错误代码，获取对应的错误文案提示
     * @param errorCode
     * @return
     */
    public static String getErrorTitle(int errorCode)
    {
        // Codes are compared one by one in order; codes joined with || share one title, and a new
        // code must be added here and in getErrorMessage so title and message stay paired.
        if(errorCode == RPPDErrTag.D_ERR_NO_NETWORK) {
            return "无可用网络连接";
        } else if(errorCode == RPPDErrTag.D_ERR_2G3G_NETWORK) {
            return "2g/3g/4g网络";
        } else if(errorCode == RPPDErrTag.D_ERR_NO_SDCARD) {
            return "无可用存储卡";
        } else if(errorCode == RPPDErrTag.D_ERR_NO_SPACE) {
            return "存储空间不足";
        } else if(errorCode == RPPDErrTag.D_ERR_HTTP_TIME_OUT || errorCode == RPPDErrTag.D_ERR_NO_BP_SUPPORT) {
            return "网络连接超时";
        } else if(errorCode == RPPDErrTag.D_ERR_FILE_LOST) {
            return "文件已丢失";
        } else if(errorCode == RPPDErrTag.D_ERR_DB_ERR) {
            return "数据库异常";
        } else if(errorCode == RPPDErrTag.D_ERR_FILE_ERR) {
            return "写入文件失败";
        } else if(errorCode == RPPDErrTag.D_ERR_FILE_CREATE) {
            return "创建下载文件失败";
        } else if(errorCode == RPPDErrTag.D_ERR_URL_ERR) {
            return "下载链接无效";
        } else if(errorCode == RPPDErrTag.D_ERR_FILE_NOT_FOUND || errorCode == RPPDErrTag.D_ERR_OUT_OF_DATE) {
            return "下载链接失效";
        } else if(errorCode == RPPDErrTag.D_ERR_UNSUPPORT_SDK) {
            return "当前系统SDK版本不支持";
        } else if(errorCode == RPPDErrTag.D_ERR_PROTOCOL_ERR) {
            return "不支持的协议类型";
        } else if(errorCode == RPPDErrTag.D_ERR_HTTP_ERR || errorCode == RPPDErrTag.D_ERR_HTTP_REDIRECTS || errorCode == RPPDErrTag.D_ERR_HTTP_HIJACK) {
            return "网络连接异常";
        } else if(errorCode == RPPDErrTag.D_ERR_RES_SERVER_ERR || errorCode == RPPDErrTag.D_ERR_SSL_INVALID) {
            return "资源服务器异常";
        } else if(errorCode == RPPDErrTag.D_ERR_HTTP_FORBIDDEN) {
            return "运营商授权失败";
        } else if(errorCode == RPPDErrTag.D_ERR_HTTP_REPLACE) {
            return "安装包被篡改";
        }
        // Unknown codes give null, so callers that show this text must handle null.
        return null;
    }


    /**
     * 获取对应的提示文案
     * @param errorCode
     * @return
     */
    public static String getErrorMessage(int errorCode)
    {
        // Same grouping as getErrorTitle, so each code gets a title and message that belong
        // together; for example the file-create code gives a short failure title here paired with
        // advice to restart the phone.
        if(errorCode == RPPDErrTag.D_ERR_NO_NETWORK) {
            return "无可用网络连接,请检查你的网络环境";
        } else if(errorCode == RPPDErrTag.D_ERR_2G3G_NETWORK) {
            return "当前为2g/3g/4g网络\n可到设置界面开启下载";
        } else if(errorCode == RPPDErrTag.D_ERR_NO_SDCARD) {
            return "无可用存储卡,建议你检查存储卡状态";
        } else if(errorCode == RPPDErrTag.D_ERR_NO_SPACE) {
            return "存储卡空间不足,建议你清理已安装过的安装包文件";
        } else if(errorCode == RPPDErrTag.D_ERR_HTTP_TIME_OUT || errorCode == RPPDErrTag.D_ERR_NO_BP_SUPPORT) {
            return "网络连接超时,请检查你的网络环境";
        } else if(errorCode == RPPDErrTag.D_ERR_FILE_LOST) {
            return "下载文件已丢失,请重新下载";
        } else if(errorCode == RPPDErrTag.D_ERR_DB_ERR) {
            return "系统空间不足,操作数据库异常";
        } else if(errorCode == RPPDErrTag.D_ERR_FILE_ERR) {
            return "写入文件失败,请稍后重试";
        } else if(errorCode == RPPDErrTag.D_ERR_FILE_CREATE) {
            return "存储卡出现异常,任务暂停下载,建议重启手机";
        } else if(errorCode == RPPDErrTag.D_ERR_URL_ERR) {
            return "下载链接无效,无法下载";
        } else if(errorCode == RPPDErrTag.D_ERR_FILE_NOT_FOUND || errorCode == RPPDErrTag.D_ERR_OUT_OF_DATE) {
            return "下载链接失效,下载失败";
        } else if(errorCode == RPPDErrTag.D_ERR_UNSUPPORT_SDK) {
            return "你的手机版本过低,不支持安装该应用";
        } else if(errorCode == RPPDErrTag.D_ERR_PROTOCOL_ERR) {
            return "不支持的协议类型,无法下载";
        } else if(errorCode == RPPDErrTag.D_ERR_HTTP_ERR || errorCode == RPPDErrTag.D_ERR_HTTP_REDIRECTS || errorCode == RPPDErrTag.D_ERR_HTTP_HIJACK) {
            return "网络连接异常,请检查你的网络环境";
        } else if(errorCode == RPPDErrTag.D_ERR_RES_SERVER_ERR || errorCode == RPPDErrTag.D_ERR_SSL_INVALID) {
            return "资源服务器异常,请稍后重试";
        } else if(errorCode == RPPDErrTag.D_ERR_HTTP_FORBIDDEN) {
            return "运营商授权失败，请尝试更换网络环境";
        } else if(errorCode == RPPDErrTag.D_ERR_HTTP_REPLACE) {
            return "安装包被外星人篡改啦,建议重新下载";
        }
        // As with the title, an unlisted code gives null.
        return null;
    }


    /**
     * 根据AppBean创建下载任务
     * @param item
     * @return
     */
    public static RPPDTaskInfo createTaskInfo(PPAppBean item)
    {
        // 处理安装app升级
        LocalAppManager appLibrary = LocalAppManager.getInstance();
        // The installed copy is looked up by package name; an app that is not installed always
        // falls through to a full download task.
        PPLocalAppBean localBean = appLibrary.getLocalApp(item.packageName);
        if(localBean != null && localBean.needUpdate()) { // 仅在已安装且需要更新时，才考虑增量
            PPUpdateAppBean updateBean = localBean.getUpdateBean();
            // A patch task is only made when the app is installed, needs an update and its update
            // data says an incremental package exists; the task gets both the full dUrl and the
            // patchUrl.
            if(updateBean.hasIncrementalUpdate) { // 是否实行增量更新的包含判定
                return RPPDTaskTools.createPPDPatchTaskInfo(item.uniqueId, item.dUrl,
                        updateBean.patchUrl, item.iconUrl, item.resName, item.resType,
                        item.resId, item.versionName, item.versionCode, item.packageName);
            }
        }
        // 如果不支持增量升级，则回到创建普通任务
        return RPPDTaskTools.createPPDTaskInfo(item.uniqueId, item.dUrl,item.iconUrl,
                item.resName,item.resType,item.resId,item.versionName,item.versionCode
                ,item.packageName);
    }
}
