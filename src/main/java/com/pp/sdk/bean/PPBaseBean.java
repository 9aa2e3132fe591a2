package com.pp.sdk.bean;

/**
 * 所有bean的基类
 */
public class PPBaseBean {

    /** 列表条目类型 */
    public int listItemType;

    /** 条目在列表中的位置，-1表示不在列表中 */
    public int listItemPostion = -1;
}
