/*
 * Formats a log record whose type tag is set by the caller rather than fixed, using twelve
 * backtick-terminated columns after the base log's output. Values usually arrive through one of
 * the constructors; generateLog writes bare values, and generatePrintLog writes key=value pairs
 * for display.
 */
package com.pp.sdk.bean;

public class PPWebViewLog extends PPBaseLog {
    private String logtype = "";

    public String action = "";

    public String resId = "";

    public String resName = "";

    public String module = "";

    public String page = "";

    public String resType = "";

    public String clickTarget = "";

    public String position = "";

    public String searchKeyword = "";

    public String f = "";

    public String packId = "";
    
    /**
     * Leaves every field, logtype included, as an empty string.
     */
    public PPWebViewLog(){}

    /**
     * Sets ten of the fields, leaving f and packId empty; a null argument is stored as is and
     * later appended as the text null.
     */
    public PPWebViewLog(String logtype, String action, String resId, String resName, String module, String page, String resType, String clickTarget, String position, String searchKeyword) {
        super();
        this.logtype = logtype;
        this.action = action;
        this.resId = resId;
        this.resName = resName;
        this.module = module;
        this.page = page;
        this.resType = resType;
        this.clickTarget = clickTarget;
        this.position = position;
        this.searchKeyword = searchKeyword;
    }

    /**
     * Same as the constructor above but also sets packId; f still stays empty, since no
     * constructor assigns it.
     */
    public PPWebViewLog(String logtype, String action, String resId, String resName, String module, String page, String resType, String clickTarget, String position, String searchKeyword, String packId) {
        this.logtype = logtype;
        this.action = action;
        this.resId = resId;
        this.resName = resName;
        this.module = module;
        this.page = page;
        this.resType = resType;
        this.clickTarget = clickTarget;
        this.position = position;
        this.searchKeyword = searchKeyword;
        this.packId = packId;
    }

    @Override
    public StringBuilder generateLog() {
        StringBuilder sb = super.generateLog();
        // Column order is type, action, module, page, target, resource type, position, id, name,
        // keyword, f and packId.
        sb.append(logtype).append("`").append(action).append("`").append(module).append("`").append(page).append("`").append(clickTarget).append("`")
                .append(resType).append("`").append(position).append("`").append(resId).append("`").append(resName).append("`").append(searchKeyword).append("`")
                .append(f).append("`").append(packId).append("`");
        return sb;
    }

    @Override
    public StringBuilder generatePrintLog() {
        StringBuilder sb = super.generatePrintLog();
        // Key names follow the other log records, with clickTarget shown as ck_url and resId and
        // resName as app_id and app_name.
        sb.append("logtype=").append(logtype).append("`").append("action=").append(action).append("`").append("module=").append(module).append("`").append("page=").append(page)
                .append("`").append("ck_url=").append(clickTarget).append("`").append("resType=").append(resType).append("`").append("position=").append(position).append("`")
                .append("app_id=").append(resId).append("`").append("app_name=").append(resName).append("`").append("keyword=").append(searchKeyword).append("`").append("packId=").append(packId)
                .append("`").append("f=").append(f).append("`");
        return sb;
    }
}
