package com.pp.sdk.response;

import com.pp.sdk.foundation.http.response.HttpResponse;

public class BaseResponse extends HttpResponse
{
}
