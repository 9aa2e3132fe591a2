/*
 * Config list reply. name and count bind by field name, while the JSON "content" array fills
 * configs with PPConfigBean entries.
 */
package com.pp.sdk.response;

import com.pp.sdk.bean.PPConfigBean;
import com.pp.sdk.foundation.http.data.HttpResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConfigResponse extends HttpResponse
{
    public String name;
    
    public int count;
    
    @SerializedName("content")
    public List<PPConfigBean> configs;
}
