/*
 * App list response that adds a "title" string to the inherited list data.
 */
package com.pp.sdk.response;

import com.pp.sdk.bean.PPListAppBean;
import com.google.gson.annotations.SerializedName;

public class AppListResponse extends ListData<PPListAppBean> {

   @SerializedName("title")
   public String title;

}
