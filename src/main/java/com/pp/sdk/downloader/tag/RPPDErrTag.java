package com.pp.sdk.downloader.tag;

/**
 * 下载错误码
 */
public interface RPPDErrTag {
    // 无错误
    int D_ERR_NONE = -1;
    // 无网络
    int D_ERR_NO_NETWORK = 1;
    // 2/3G无网络-和D_ERR_NO_NETWORK同效
    int D_ERR_2G3G_NETWORK = 2;
    // 无SDK卡
    int D_ERR_NO_SDCARD = 3;
    // 空间不足
    int D_ERR_NO_SPACE = 4;
    // 网络超时
    int D_ERR_HTTP_TIME_OUT = 5;
    // 文件丢失
    int D_ERR_FILE_LOST = 6;
    // 数据库损坏
    int D_ERR_DB_ERR = 7;
    // 文件访问失败
    int D_ERR_FILE_ERR = 8;
    // 文件创建失败
    int D_ERR_FILE_CREATE = 9;
    // 下载地址错误
    int D_ERR_URL_ERR = 10;
    // 文件不存在
    int D_ERR_FILE_NOT_FOUND = 11;

    // 版本不匹配
    int D_ERR_OUT_OF_DATE = 12;
    // 版本太低
    int D_ERR_UNSUPPORT_SDK = 13;

    // 协议错误或响应错误
    int D_ERR_PROTOCOL_ERR = 14;
    // HTTP 错误
    int D_ERR_HTTP_ERR = 15;
    // Server 400 错误
    int D_ERR_RES_SERVER_ERR = 16;
    // HTTP 重定向错误
    int D_ERR_HTTP_REDIRECTS = 17;
    // 不支持断点
    int D_ERR_NO_BP_SUPPORT = 18;
    // 流量赠送HTTP劫持
    int D_ERR_HTTP_HIJACK = 19;
    // HTTP替换错误
    int D_ERR_HTTP_REPLACE = 20;
    // HTTP 证书错误
    int D_ERR_SSL_INVALID = 21;
    // HTTP 403错误
    int D_ERR_HTTP_FORBIDDEN = 22;
}
