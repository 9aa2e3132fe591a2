package com.pp.sdk.downloader.tag;

/**
 * 任务类型
 */
public interface RPPDResTypeTag {
	// 任务类型
	// -------------------------------
	// 未知 res type ->  -1
	int D_RES_TYPE_UNKNOWN = -1;
	// APP res type -> 0
	int D_RES_TYPE_APP = 0;
	// 游戏 res type -> 1
	int D_RES_TYPE_GAME = 1;

	// 任务来源
	// -------------------------------
	// 全部(包括静默与非静默) type -> 0
	int D_SOURCE_TYPE_ALL = 0;
	// 静默下载, type -> 1
	int D_SOURCE_TYPE_SILENT = 1;
	// PP插件 type -> 2
	int D_SOURCE_TYPE_PP = 2;
	// 外链 type -> 3
	int D_SOURCE_TYPE_COMMON = 3;
	// GO HTTP 有函, type-> 4
	int D_SOURCE_TYPE_LINK = 4;
	// 优酷， type -> 5
	int D_SOURCE_TYPE_YOUKU = 5;
	// 9you, type -> 6
	int D_SOURCE_TYPE_9YOU = 6;

	// 点击动作
	// -------------------------------
	// 无动作 action type -> 0
	int D_ACTION_TYPE_NONE = 0;
	// 直接安装 action type -> 1
	int D_ACTION_TYPE_INSTALL = 1;

	// 任务状态
	// -------------------------------
	// 全状态 ,state type -> 1
	int D_STATE_TYPE_ALL = 1;
	// 进行中 ,state type -> 2
	int D_STATE_TYPE_UN_COMPLETED = 2;
	// 完成, state type -> 3
	int D_STATE_TYPE_COMPLETED = 3;

	// 任务存在创建状态
	// --------------------------------
	// 创建任务失败 -> 1;
	int D_CREATE_DTASK_FAILED = 1;
	// 创建任务存在 -> 2;
	int D_CREATE_DTASK_EXIST = 2;
	// 创建任务成功 -> 3;
	int D_CREATE_DTASK_SUCCESS_NORMAL = 3;
	// 创建任务成功  批量下载 -> 4;
	int D_CREATE_DTASK_SUCCESS_BATCH = 4;
	// 创建任务 - D_STATE_COMPLETED 启动重;
	int D_CREATE_DTASK_SUCCESS_RESTART = 5;

	// 回调任务统计标志
	// -------------------------------
	// 单个任务回调  FLAG 1;
	int D_FLAG_SINGLE_TASK_COUNT_CALLBACK = 1;
	// 一批下载 FLAG 2
	int D_FLAG_BATCH_TASK_COUNT_CALLBACK = 2;
	// 纯请求(不增加下载) FLAG 3
	int D_FLAG_REQUEST_TASK_COUNT_CALLBACK = 3;

	// 动作
	// ---------------------------------
	int D_ACTION_TYPE_UPDATE_SELF = 3;
	int D_ACTION_TYPE_REPLACE_HISTORY = 4;
	int D_ACTION_TYPE_REPLACE_PIRACY = 5;
	int D_ACTION_TYPE_ONEKEY_UPDATE = 8;
	int D_ACTION_TYPE_FREE_FLOW_UPDATE = 9;

	int D_ACTION_TYPE_WIFI_NOTIFI = 11;

	int D_ACTION_TYPE_WIFI_UPDATE = 7;
	// 断点续传支持
	// ---------------------------------
	int D_BP_UNKOWN = 0;
	int D_BP_SUPPORT = 1;
	int D_BP_NO_SUPPORT = 2;
}
