/*
 * Reply holding a single integer count, used as GameIdRequest's response type.
 */
package com.pp.sdk.response;

public class CountResponse extends BaseResponse {

   public int count;

}
