/*
 * Performs one HTTP GET for HttpRequester and packs the outcome into a Response whose code 1 means
 * success. connect opens and configures the connection and stores it in the connection field.
 * execute then reads the whole body and, for an application/octet-stream body, decodes it with
 * PacketCodec and then gunzips it. The content argument is not used.
 */
package com.pp.sdk.foundation.http.transport;

import com.pp.sdk.foundation.codec.HexGzipUtil;
import com.pp.sdk.foundation.codec.PacketCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class GetRequester extends HttpRequester {
    private static final Object defaultContentType = "application/octet-stream";
    public HttpURLConnection connection;

    @Override
    protected int connect(boolean form, String urlString) {
        // Returns 0 when the connection is ready, -1 for a null URL, -2 when no connection is
        // returned, and -3 when an exception is thrown. execute only checks for 0.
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
                    conn.setRequestMethod("GET");
                    // Connect and read each time out after 10 seconds.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Charset", "UTF-8");
                    this.connection = conn;
                    rc = 0;
                }
            } catch (UnknownHostException e) {
                reportError(-2, urlString);
                onError(e);
                rc = -3;
            } catch (Throwable e) {
                reportError(-6, urlString);
                onError(e);
                rc = -3;
            }
        }
        return rc;
    }

    private void reportError(final int code, final String url) {
    }

    private void onError(Throwable e) {

    }

    /**
     * A failed connect returns null, which loadResponse counts as an attempt without changing its
     * error code.
     */
    @Override
    public Response execute(boolean form, String urlString, byte[] content) {
        Response response = null;
        byte[] data = null;

        int code = 0;
        try {
            code = connect(form, urlString);
            if (code != 0) {
                return response;
            }

            // 获取响应码
            code = connection.getResponseCode();
            // Any status other than 200 gives a generic failure response. The status itself goes
            // only to reportError.
            if (code == HttpURLConnection.HTTP_OK) {// 请求已正确执行
                String ct = connection.getContentType();
                DataInputStream dis = null;
                try {
                    dis = new DataInputStream(connection.getInputStream());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Reads in 8 KB chunks until end of stream, collecting the whole body in
                    // memory.
                    byte[] buf = new byte[8192];
                    int cnt;
                    // 循环读取
                    while ((cnt = dis.read(buf, 0, buf.length)) != -1) {
                        baos.write(buf, 0, cnt);
                    }

                    dis.close();
                    data = baos.toByteArray();
                } catch (UnknownHostException e) {
                    reportError(-2, urlString);
                    throw e;
                } catch (SocketTimeoutException e) {
                    reportError(-46, urlString);
                    throw e;
                } catch (IOException e) {
                    reportError(-44, urlString);
                    throw e;
                }

                // 数据解密
                code = defaultContentType.equals(ct) ? 1 : 1;
                // Only octet-stream bodies are decoded. Other content types are returned as they
                // are, with code 1.
                if (code == 1 && defaultContentType.equals(ct)) {
                    data = PacketCodec.decodePacket(data);
                    if (data != null) {
                        data = HexGzipUtil.decompressGzip(data);
                        if (data == null) {
                            // If decoding or gunzip returns null, the response carries a decode
                            // error code and null data.
                            code = -1610612730;
                        }
                    } else {
                        code = -1610612730;
                    }
                }
                response = new Response(code, data);
            } else {
                reportError(code, urlString);
                response = new Response(-1610612734, null);
            }
        } catch (IOException e) {
            // IOExceptions, including those rethrown from the read, become a network failure code.
            // Any other Throwable becomes a generic error code.
            response = new Response(-1610612734, null);
        } catch (Throwable e) {
            response = new Response(-1610612732, null);
        } finally {
            // The connection is disconnected on every path, including the early return after a
            // failed connect.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

}
