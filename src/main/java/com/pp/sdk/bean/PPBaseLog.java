/*
 * Base class for log records. Subclasses build the record in generateLog, and serialize appends a
 * newline so that each record becomes one line.
 */
package com.pp.sdk.bean;

/**
 * 统计日志基类，每条日志的字段以`分隔，序列化为一行
 */
public class PPBaseLog implements AsyncInitializable {

    public StringBuilder generateLog() {
        return new StringBuilder();
    }

    public StringBuilder generatePrintLog() {
        return new StringBuilder();
    }

    @Override
    public void asyncInitial() {
    }

    @Override
    public String serialize() {
        return generateLog().append('\n').toString();
    }
}
