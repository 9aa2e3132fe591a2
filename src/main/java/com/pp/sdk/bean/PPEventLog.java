/*
 * Formats an event record as twelve backtick-terminated columns after the base log's output, led
 * by the type tag "event". generateLog writes bare values for the stored line, and
 * generatePrintLog writes key=value pairs in the same order for display. Callers fill the public
 * fields before calling either method; any field left alone is written as an empty column.
 */
package com.pp.sdk.bean;

public final class PPEventLog extends PPBaseLog {
    private String logtype = "event";

    public String action = "";

    public String resId = "";
    
    public String resName = "";

    public String module = "";
    
    public String resType = "";
    
    public String searchKeyword = "";
    
    public String position = "";
    
    public String page = "";
    
    public String clickTarget = "";

    /**
     * Private, and nothing in this class assigns it, so its column is empty in every event record.
     */
    private String frameTrac = "";
    
    public String packId = "";
    
    @Override
    public StringBuilder generateLog() {
        StringBuilder sb = super.generateLog();
        sb.append(logtype).append("`")
        .append(action).append("`")
        .append(module).append("`")
        .append(page).append("`")
        .append(clickTarget).append("`")
        .append(resType).append("`")
        .append(position).append("`")
        .append(resId).append("`")
        .append(resName).append("`")
        .append(searchKeyword).append("`")
        .append(frameTrac).append("`")
        .append(packId).append("`")
        ;
        return sb;
    }
    
    @Override
    public StringBuilder generatePrintLog() {
        StringBuilder sb = super.generatePrintLog();
        // Keys here differ from the field names: clickTarget prints as ck_url, resId and resName
        // as app_id and app_name, and frameTrac as f.
        sb.append("logtype=").append(logtype).append("`")
        .append("action=").append(action).append("`")
        .append("module=").append(module).append("`")
        .append("page=").append(page).append("`")
        .append("ck_url=").append(clickTarget).append("`")
        .append("resType=").append(resType).append("`")
        .append("position=").append(position).append("`")
        .append("app_id=").append(resId).append("`")
        .append("app_name=").append(resName).append("`")
        .append("keyword=").append(searchKeyword).append("`")
        .append("f=").append(frameTrac).append("`")
        .append("packId=").append(packId).append("`")
        ;
        return sb;
    }
}
