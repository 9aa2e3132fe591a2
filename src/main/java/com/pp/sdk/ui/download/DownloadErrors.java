package com.pp.sdk.ui.download;

import com.pp.sdk.bean.PPAppBean;
import com.pp.sdk.bean.PPLocalAppBean;
import com.pp.sdk.bean.PPUpdateAppBean;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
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
        if(errorCode == 1) {
            return "无可用网络连接";
        } else if(errorCode == 2) {
            return "2g/3g/4g网络";
        } else if(errorCode == 3) {
            return "无可用存储卡";
        } else if(errorCode == 4) {
            return "存储空间不足";
        } else if(errorCode == 5 || errorCode == 18) {
            return "网络连接超时";
        } else if(errorCode == 6) {
            return "文件已丢失";
        } else if(errorCode == 7) {
            return "数据库异常";
        } else if(errorCode == 8) {
            return "写入文件失败";
        } else if(errorCode == 9) {
            return "创建下载文件失败";
        } else if(errorCode == 10) {
            return "下载链接无效";
        } else if(errorCode == 11 || errorCode == 12) {
            return "下载链接失效";
        } else if(errorCode == 13) {
            return "当前系统SDK版本不支持";
        } else if(errorCode == 14) {
            return "不支持的协议类型";
        } else if(errorCode == 15 || errorCode == 17 || errorCode == 19) {
            return "网络连接异常";
        } else if(errorCode == 16 || errorCode == 21) {
            return "资源服务器异常";
        } else if(errorCode == 22) {
            return "运营商授权失败";
        } else if(errorCode == 20) {
            return "安装包被篡改";
        }
        return null;
    }


    /**
     * 获取对应的提示文案
     * @param errorCode
     * @return
     */
    public static String getErrorMessage(int errorCode)
    {
        if(errorCode == 1) {
            return "无可用网络连接,请检查你的网络环境";
        } else if(errorCode == 2) {
            return "当前为2g/3g/4g网络\n可到设置界面开启下载";
        } else if(errorCode == 3) {
            return "无可用存储卡,建议你检查存储卡状态";
        } else if(errorCode == 4) {
            return "存储卡空间不足,建议你清理已安装过的安装包文件";
        } else if(errorCode == 5 || errorCode == 18) {
            return "网络连接超时,请检查你的网络环境";
        } else if(errorCode == 6) {
            return "下载文件已丢失,请重新下载";
        } else if(errorCode == 7) {
            return "系统空间不足,操作数据库异常";
        } else if(errorCode == 8) {
            return "写入文件失败,请稍后重试";
        } else if(errorCode == 9) {
            return "存储卡出现异常,任务暂停下载,建议重启手机";
        } else if(errorCode == 10) {
            return "下载链接无效,无法下载";
        } else if(errorCode == 11 || errorCode == 12) {
            return "下载链接失效,下载失败";
        } else if(errorCode == 13) {
            return "你的手机版本过低,不支持安装该应用";
        } else if(errorCode == 14) {
            return "不支持的协议类型,无法下载";
        } else if(errorCode == 15 || errorCode == 17 || errorCode == 19) {
            return "网络连接异常,请检查你的网络环境";
        } else if(errorCode == 16 || errorCode == 21) {
            return "资源服务器异常,请稍后重试";
        } else if(errorCode == 22) {
            return "运营商授权失败，请尝试更换网络环境";
        } else if(errorCode == 20) {
            return "安装包被外星人篡改啦,建议重新下载";
        }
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
        PPLocalAppBean localBean = appLibrary.getLocalApp(item.packageName);
        if(localBean != null && localBean.needUpdate()) { // 仅在已安装且需要更新时，才考虑增量
            PPUpdateAppBean updateBean = localBean.getUpdateBean();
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
