package com.pp.sdk;

/**
 * 可升级APP列表监听器。
 * 
 */
public interface UpdatableAppListener {

	/**
	 * 当可升级APP列表数量改变时回调此接口。
	 * @param count 可升级APP数量
	 */
	public void onUpdatableAppCountChanged(int count);
}
