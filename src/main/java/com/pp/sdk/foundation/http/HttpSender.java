/*
 * Sends one POST request with HttpURLConnection and reports the outcome through ResponseCallback.
 * The body is a JSON object with a random id, client info, the parameters as data, and a sign.
 * When the parameters carry key_need_m9 set to true, the JSON is gzip-compressed and packed by
 * PacketCodec, and an octet-stream response is unpacked and decompressed in reverse order.
 * Otherwise the sign is a digest over the sorted parameters.
 */
package com.pp.sdk.foundation.http;

import android.os.Build;
import android.text.TextUtils;

import com.pp.sdk.foundation.codec.DigestUtil;
import com.pp.sdk.foundation.codec.HexGzipUtil;
import com.pp.sdk.foundation.codec.PacketCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpSender {
	/**
	 * Plain lexicographic String order, used to sort the key=value pairs before signing.
	 */
	private static final Comparator<String> paramComparator = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareTo(rhs);
        }
    };
    
    /**
     * Compared with the response Content-Type by exact string equality, so a header that adds
     * parameters such as a charset does not match.
     */
    private static final Object octetStreamType = "application/octet-stream";
    
    public interface ResponseCallback {
		void onSuccess(Map<String, Object> params,byte[] result);
		void onError(Map<String, Object> params,int code);
	}
    /***
     * 以POST方式发送请求并读取响应
     * @param urlString 请求地址
     * @param params 请求参数
     * @param callback 结果回调
     */
    public static void post(String urlString,Map<String, Object> params,ResponseCallback callback){
    	request(urlString,"POST", params, true, callback);
    }
    
    /**
     * A null or empty URL or null params throws. Failures while building the body, connecting or
     * reading reach callback.onError with -1 or the HTTP status, and a null callback is allowed.
     */
    private static void request(String urlString,String method, Map<String, Object> params,boolean needResponse,ResponseCallback callback) {
    	if (TextUtils.isEmpty(urlString) || params == null) {
    		throw new IllegalArgumentException("args can not be null or empty");
    	}
    	try {
    		// The flag is removed from the caller's map before the body is built, so it is neither
    		// sent as data nor signed. A non-Boolean value throws ClassCastException and ends in
    		// onError(-1).
    		Object key_need_m9 = params.remove("key_need_m9");
    		boolean need_m9 = key_need_m9 != null ? ((Boolean)key_need_m9).booleanValue():false;
    		byte[] requestBuffer = buildRequestBody(params,need_m9);
    		if (requestBuffer == null) {
    			if (callback != null) {
    				callback.onError(params,-1);
    			}
    			return;
    		}
    		URL url = new URL(urlString);
    		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    		if (conn != null) {
    			conn.setRequestMethod(method);
    			conn.setConnectTimeout(10 * 1000);
    			conn.setReadTimeout(10 * 1000);
    			conn.setDoOutput(true);
    			conn.setDoInput(true);
    			conn.setUseCaches(false);
    			conn.setRequestProperty("Charset", "UTF-8");
    			// The packed form is sent as form-urlencoded and the plain form as UTF-8 JSON.
    			if(need_m9){
    				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    			}else{
    				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    			}
    			OutputStream os = conn.getOutputStream();
    			os.write(requestBuffer);
    			os.flush();
    			os.close();
    			int respCode = conn.getResponseCode();
    			// Only a 200 status reads the body; any other status is passed to onError
    			// unchanged.
    			if (respCode == HttpURLConnection.HTTP_OK) {
    				String contentType = conn.getContentType();
    				byte[] resultData = null;
    				if(needResponse){
    					DataInputStream dis = new DataInputStream(conn.getInputStream());
    					ByteArrayOutputStream baos = new ByteArrayOutputStream();
    					final int buffLen = 1024 * 8;           
    					byte readBuf[] = new byte[buffLen];
    					int bySize = 0;
    					while ((bySize = dis.read(readBuf, 0, buffLen)) != -1) {
    						baos.write(readBuf, 0, bySize);
    					}
    					dis.close();
    					resultData = baos.toByteArray();
    					// A null result from either decoding step turns the outcome into
    					// onError(-1). A response with any other content type is returned as read.
    					if(octetStreamType.equals(contentType)){
    						resultData = PacketCodec.decodePacket(resultData);
    						if(resultData == null){
    							respCode = -1;
    						}else{
    							resultData = HexGzipUtil.decompressGzip(resultData);
    							if(resultData == null){
    								respCode = -1;
    							}
    						}
    					}
    				}
    				// With needResponse false, resultData stays null, so even a 200 status is
    				// reported as onError(200).
    				if (callback != null && resultData != null) {
    					callback.onSuccess(params,resultData);
    				}else{
    					if (callback != null) {
    						callback.onError(params,respCode);
    					}
    				}
    			}else{
    				if (callback != null) {
    					callback.onError(params,respCode);
    				}
    			}
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		if (callback != null) {
    			callback.onError(params,-1);
    		}
    	}
    }

    /**
     * The packed form carries an empty sign and returns null when compression fails, which
     * request() turns into onError(-1). The plain form signs the params and converts the JSON with
     * the platform default charset.
     */
    private static byte[] buildRequestBody(Map<String, Object> params,boolean need_m9) throws JSONException, IOException {
        JSONObject jo = new JSONObject();
        // The high 64 bits of a random UUID serve as the request id.
        long sid = UUID.randomUUID().getMostSignificantBits();
        jo.put("id", sid);
        jo.put("client", buildClientJson());
        jo.put("data", buildDataJson(params));
        byte[] data = null;
        if(need_m9){
        	jo.put("sign", "");
        	String packet = jo.toString();
        	data = HexGzipUtil.compressGzip(packet);
        	if(data != null){
        		return PacketCodec.encodeDefault(data);
        	}
        }else{
        	String sign = buildSign(params);
        	jo.put("sign", sign);
        	data = jo.toString().getBytes();
        }
        return data;
    }

    /**
     * List values become JSON arrays. Each element of a non-empty list is cast to JSONObject, so a
     * list of other element types throws ClassCastException; an empty list becomes an empty array.
     */
    private static JSONObject buildDataJson(Map<String, Object> params) throws JSONException {
        JSONObject joData = new JSONObject();
        for (Entry<String,Object> entry:params.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof List<?>) {
                List<JSONObject> packedList = null;
                for (Object obj:((List<?>) value)) {
                    if (packedList == null) {
                        packedList = new ArrayList<JSONObject>(((List<?>) value).size());
                    }
                    packedList.add((JSONObject) obj);
                }
                if (packedList != null && !packedList.isEmpty()) {
                    JSONArray ja = new JSONArray(packedList);
                    joData.put(entry.getKey(), ja);
                } else {
                    JSONArray ja = new JSONArray((List<?>) value);
                    joData.put(entry.getKey(), ja);
                }
            }else{
            	joData.put(entry.getKey(), value);
            }
        }
        return joData;
    }

    public static JSONObject buildClientJson() throws JSONException {

        JSONObject joClient = new JSONObject();
        joClient.put("osVersion", Build.VERSION.SDK_INT);

        JSONObject jo = new JSONObject();
        jo.put("caller", "YOUR_CALLER_ID");
        jo.put("ex", joClient);


        return jo;
    }

    /**
     * Turns each entry into key=value, joining list items by commas (tags=[a,b] gives "tags=a,b").
     * It then sorts these strings and concatenates them without separators between the caller id
     * and the salt, and digests the result. Example: {b=2, a=1} digests "YOUR_CALLER_ID" +
     * "a=1b=2" + "YOUR_SIGN_SALT".
     */
    public static String buildSign(Map<String, Object> params) {
        StringBuilder sb;
        Iterator<Entry<String, Object>> it = params.entrySet().iterator();
        int size = params.size();
        String[] kvs = new String[size];
        int i = 0;
        while (it.hasNext()) {
            Entry<String, Object> entry = it.next();
            Object value = entry.getValue();
            if (value instanceof List<?>) {
                sb = new StringBuilder();
                for (Object item:(List<?>) value) {
                    sb.append(item.toString() + ",");
                }
                if (sb.length() > 0) {
                    sb.setLength(sb.length() - 1);
                }
                value = sb.toString();
            }
            kvs[i++] = entry.getKey() + "=" + value;
        }
        Arrays.sort(kvs, paramComparator);
        sb = new StringBuilder(kvs.length * 20);
        sb.append("YOUR_CALLER_ID");
        for (int j = 0; j < size; j++) {
            sb.append(kvs[j]);
        }
        sb.append("YOUR_SIGN_SALT");
        return DigestUtil.digest(sb.toString());
    }
}
