/*
 * Sends a request body by HTTP POST, as form data or JSON depending on the flag, and returns a
 * Response built like GetRequester's, decoding octet-stream replies. It also samples timing across
 * the process. For the first sampleLimit executions, it records elapsed milliseconds at each
 * stage, logs an "api_stat" event, and remembers the URL. A later logError for that URL then logs
 * one "api_stat_error" event and forgets the URL. logError is static and also called from
 * CachedHttpTask.
 */
package com.pp.sdk.foundation.http.transport;

import com.pp.sdk.bean.PPEventLog;
import com.pp.sdk.foundation.codec.HexGzipUtil;
import com.pp.sdk.foundation.codec.PacketCodec;
import com.pp.sdk.main.AppCore;
import com.pp.sdk.stat.core.StatLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

public class PostRequester extends HttpRequester {
    private static final Object defaultContentType = "application/octet-stream";
    public HttpURLConnection connection;
    /**
     * Created lazily on the first sampled request. Add and remove synchronize on the set itself.
     */
    private static Set<String> sampledUrls;

    /**
     * Counts sampled executions across all instances.
     */
    private static int sampleCount = 0;

    /**
     * Stays 0 if AppCore was not initialized when the class loaded, which turns sampling off.
     */
    private static int sampleLimit = 0;

    static {
        if (AppCore.isInitialized()) {
            // 统计5次
            sampleLimit = 5;
        }
    }

    @Override
    protected int connect(boolean form, String urlString) {
        int rc = -1;

        if (urlString == null) {
            rc = -1;
        } else {
            try {
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                if (conn == null) {
                    rc = -2;

                } else {
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Charset", "UTF-8");
                    // The flag chooses the Content-Type; the body bytes are written unchanged
                    // either way.
                    if (form) {
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    } else {
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    }

                    this.connection = conn;
                    rc = 0;
                }
            } catch (Throwable e) {
                // Any connect failure is logged as -6, and only for a URL that is still sampled.
                PostRequester.logError(-6, urlString);
                onError(e);
                rc = -3;
            }
        }
        return rc;
    }

    private void onError(Throwable e) {

    }

    @Override
    public Response execute(boolean form, String urlString, byte[] content) {
        Response response = null;
        OutputStream os = null;
        byte[] data = null;
        long start = System.currentTimeMillis();
        StringBuilder sb = null;

        int code = 0;
        // A null body gets a fixed error response without connecting.
        if (content == null) {
            response = new Response(-1610612731, null);
        } else {
            try {
                code = connect(form, urlString);
                // A failed connect returns null rather than a coded Response.
                if (code != 0) {
                    return response;
                }
                // With a limit of 5, calls one to five are sampled and the sixth is not.
                if (sampleCount < sampleLimit) {
                    sampleCount++;
                    sb = new StringBuilder(100);
                    // Stage times are measured from here, after connect().
                    start = System.currentTimeMillis();
                    if (sampledUrls == null) {
                        sampledUrls = new HashSet<>();
                    }
                    synchronized (sampledUrls) {
                        sampledUrls.add(urlString);
                    }
                }

                // 发送数据
                try {
                    os = connection.getOutputStream();
                    if (sb != null) {
                        // Each stage adds "ms_", so a sampled page string ends up like
                        // "3_15_120_135_<request bytes>_<response bytes>".
                        sb.append(elapsedSince(start)).append("_");
                    }
                    os.write(content);
                    os.flush();
                    os.close();
                    if (sb != null) {
                        sb.append(elapsedSince(start)).append("_");
                    }
                    // 获取响应码
                    code = connection.getResponseCode();
                } catch (UnknownHostException e) {
                    // These logError calls report only when the URL was sampled and has not yet
                    // been reported.
                    PostRequester.logError(-2, urlString);
                    throw e;
                } catch (SocketTimeoutException e) {
                    PostRequester.logError(-8, urlString);
                    throw e;
                } catch (IOException e) {
                    PostRequester.logError(-40, urlString);
                    throw e;
                }

                if (code == HttpURLConnection.HTTP_OK) {// 请求已正确执行
                    if (sb != null) {
                        sb.append(elapsedSince(start)).append("_");
                    }
                    String ct = connection.getContentType();
                    DataInputStream dis = null;
                    ByteArrayOutputStream baos = null;
                    try {
                        dis = new DataInputStream(connection.getInputStream());
                        baos = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        int cnt;
                        // 循环读取
                        while ((cnt = dis.read(buf, 0, buf.length)) != -1) {
                            baos.write(buf, 0, cnt);
                        }
                    } catch (SocketTimeoutException e) {
                        PostRequester.logError(-46, urlString);
                        throw e;
                    } catch (IOException e) {
                        PostRequester.logError(-44, urlString);
                        throw e;
                    }
                    if (sb != null) {
                        // Adds the final read time and the request and response sizes, then sends
                        // the timing event.
                        sb.append(elapsedSince(start)).append("_").append(content.length).append("_")
                                .append(baos.size());
                        PPEventLog record = new PPEventLog();
                        record.action = "api_stat";
                        record.page = sb.toString();
                        record.searchKeyword = urlString;
                        StatLogger.logEvent(record);
                    }
                    dis.close();
                    data = baos.toByteArray();

                    // 数据解密
                    code = defaultContentType.equals(ct) ? 1 : 1;
                    // Only octet-stream replies go through PacketCodec and gunzip, and a null from
                    // either step sets a decode error code.
                    if (code == 1 && defaultContentType.equals(ct)) {
                        data = PacketCodec.decodePacket(data);
                        if (data != null) {
                            data = HexGzipUtil.decompressGzip(data);
                            if (data == null) {
                                code = -1610612730;
                            }
                        } else {
                            code = -1610612730;
                        }
                    }
                    response = new Response(code, data);
                } else {
                    // The HTTP status code is logged for a sampled URL, while the returned code is
                    // a generic failure.
                    PostRequester.logError(code, urlString);
                    response = new Response(-1610612734, null);
                }
            } catch (IOException e) {
                // IOExceptions, including those rethrown above, map to a network failure code;
                // other Throwables map to a generic error.
                response = new Response(-1610612734, null);
            } catch (Throwable e) {
                response = new Response(-1610612732, null);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        return response;
    }

    /**
     * Milliseconds from start to now, by wall clock.
     */
    private static long elapsedSince(long start) {
        return System.currentTimeMillis() - start;
    }

    /**
     * Logs at most one error event per sampled URL, because the URL is removed after reporting. It
     * is logged again only if a later sampled call adds the URL back.
     */
    public static void logError(int error, String url) {
        if (sampledUrls != null && url != null && sampledUrls.contains(url)) {
            PPEventLog record = new PPEventLog();
            record.action = "api_stat_error";
            record.searchKeyword = url;
            record.position = String.valueOf(error);
            StatLogger.logEvent(record);
            synchronized (sampledUrls) {
                sampledUrls.remove(url);
            }
        }
    }
}
