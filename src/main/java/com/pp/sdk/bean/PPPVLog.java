/*
 * Formats a page-view record with the same twelve backtick-terminated columns as the click and
 * event records, under the type tag "pageview". The four columns for position, resource id,
 * resource name and keyword are always written empty, so action, module, page, target and resource
 * type sit in the same positions as in those records.
 */
package com.pp.sdk.bean;

public final class PPPVLog extends PPBaseLog {
    private String logtype = "pageview";

    public String page = "";
    
    public String module = "";
    
    public String action = "";
    
    public String clickTarget = "";
    
    public String resType = "";

    /**
     * Private and not assigned anywhere in this class, so the f column stays empty.
     */
    private String frameTrac = "";
    
    public String packId = "";
    
    @Override
    public StringBuilder generateLog() {
        StringBuilder builder = super.generateLog();
        builder.append(logtype).append("`")
        .append(action).append("`")
        .append(module).append("`")
        .append(page).append("`")
        .append(clickTarget).append("`")
        .append(resType).append("`")
        .append("").append("`")
        .append("").append("`")
        .append("").append("`")
        .append("").append("`")
        .append(frameTrac).append("`")
        .append(packId).append("`")
        ;
        
        return builder;
    }

    @Override
    public StringBuilder generatePrintLog() {
        StringBuilder builder = super.generatePrintLog();
        builder.append("logtype=").append(logtype).append("`")
        .append("action=").append(action).append("`")
        .append("module=").append(module).append("`")
        .append("page=").append(page).append("`")
        .append("ck_url=").append(clickTarget).append("`")
        .append("resType=").append(resType).append("`")
        .append("position=").append("").append("`")
        .append("app_id=").append("").append("`")
        .append("app_name=").append("").append("`")
        .append("keyword=").append("").append("`")
        .append("f=").append(frameTrac).append("`")
        .append("packId=").append(packId).append("`")
        ;
        
        return builder;
    }
}
