/*
 * Response whose JSON "app" object Gson deserializes into appDetail.
 */
package com.pp.sdk.response;

import com.pp.sdk.bean.PPAppDetailBean;
import com.google.gson.annotations.SerializedName;

public class AppDetailResponse extends BaseResponse
{
    @SerializedName("app")
    public PPAppDetailBean	appDetail;
}
