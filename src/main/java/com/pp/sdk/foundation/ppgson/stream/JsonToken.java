package com.pp.sdk.foundation.ppgson.stream;

/**
 * JsonToken类
 * 用于表示Json文本字符串中的各类标记类型
 * 
 * Parsing tokens
 *        {         →    JsonToken.BEGIN_OBJECT
 *        }         →    JsonToken.END_OBJECT
 *        [         →    JsonToken.BEGIN_ARRAY
 *        ]         →    JsonToken.END_ARRAY
 *       name       →    JsonToken.NAME
 *      ：          →    中间标记，不会影响
 *    string        →    JsonToken.STRING
 *    number        →      JsonToken.NUMBER
 *    boolean       →      JsonToken.BOOLEAN
 *     null         →    JsonToken.NULL
 *              
 * final token type         JsonToken.END_DOCUMENT
 */

public enum JsonToken {

    /**
     * 数组开始
     */
    BEGIN_ARRAY,
    /**
     * 数组结束
     */
    END_ARRAY, 
    /** 
     * 对象开始
     */
    BEGIN_OBJECT, 
    /**
     * 对象结束
     */
    END_OBJECT, 
    /**
     * 对象中的名字
     */
    NAME,
    /**
     * 字符串
     */
    STRING,
    /**
     * 数值
     */
    NUMBER, 
    /**
     * 布尔值
     */
    BOOLEAN,
    /**
     * 空值
     */
    NULL,
    /**
     * Json文档结束
     */
    END_DOCUMENT
}
