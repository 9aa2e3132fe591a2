/*
 * Adds no fields to HttpResponse; LogUploadRequest uses it as its reply type.
 */
package com.pp.sdk.response;

import com.pp.sdk.foundation.http.data.HttpResponse;

public class BaseResponse extends HttpResponse
{
}
