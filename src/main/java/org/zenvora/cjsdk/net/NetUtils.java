/*
 * Sends a NetBaseReq through HttpURLConnection and hands the reply body to the request's
 * NetBaseResp. request opens and configures the connection, and for POST requests it writes the
 * form arguments as the body. It then reads the status and the body, decoding with the charset
 * from the Content-Type header or UTF-8. The response object gets code set to the HTTP status and
 * then response() with the collected text, which may be empty when reading failed.
 */
package org.zenvora.cjsdk.net;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetUtils {
    private static final String TAG = "NetUtils";

    /**
     * Runs synchronously on the calling thread. Checked I/O errors are logged rather than
     * rethrown, and response() still runs afterwards. A null URL returns early without calling it.
     */
    public static void request(final NetBaseReq req) {
        HttpURLConnection connection = null;
        final StringBuilder sb = new StringBuilder();
        InputStream inputStream = null;
        InputStreamReader streamReader = null;

        try {
            connection = getHttpURLConnection(req);
            if (connection == null) {
                Log.e(TAG, "open httpURLConnection fail!");
                return;
            }
            // getResponseCode sends the request if it has not been sent yet and waits for the
            // status. A status other than 200 is only logged, and reading still goes ahead.
            final int code = connection.getResponseCode();
            if (code != NetBaseResp.REQ.OK) {
                Log.e(TAG, "request fail : code" + code);
            }

            // code is set only after a status has arrived; if an earlier step throws, the response
            // keeps its previous code.
            NetBaseResp baseResp = req.getResp();
            baseResp.code = code;

            String charset = getResponseCharset(connection.getContentType());
            if (TextUtils.isEmpty(charset)) {
                charset = NetBaseReq.DEFAULT_CHARSET;
            }
            // For 4xx and 5xx statuses HttpURLConnection's getInputStream throws IOException, so
            // the body stays empty and response() receives "".
            inputStream = connection.getInputStream();
            streamReader = new InputStreamReader(inputStream, charset);
            BufferedReader reader = new BufferedReader(streamReader);
            String temp = null;

            // readLine drops line terminators, so a multi-line body is joined into one line.
            while ((temp = reader.readLine()) != null) {
                sb.append(temp);
            }
        } catch (final MalformedURLException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            close(inputStream);
            close(streamReader);

            if (connection != null) {
                connection.disconnect();
            }
        }
        // This sits after the finally block, so it also runs after a caught IOException, with
        // whatever text was read before the failure.
        req.getResp().response(sb.toString());
    }

    /**
     * 获取网络连接
     */
    private static HttpURLConnection getHttpURLConnection(final NetBaseReq req) throws IOException {
        // Returns null instead of throwing when the request cannot build its URL, and request
        // treats that as a failure.
        final URL url = req.getUrl();
        if (url == null) {
            Log.e(TAG, "open URL is null !");
            return null;
        }
        final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setConnectTimeout(req.getConnectTimeOut());
        httpURLConnection.setReadTimeout(req.getReadTimeOut());
        //设置可以输入
        httpURLConnection.setDoInput(true);
        //可接受的数据格式
        if (!TextUtils.isEmpty(req.getAccept())) {
            httpURLConnection.setRequestProperty("Accept", req.getAccept());
        }
        if (!TextUtils.isEmpty(req.getContentType())) {
            httpURLConnection.setRequestProperty("Content-Type", req.getContentType());
        }
        //查看方式
        if (req.getMethod() == NetBaseReq.TYPE.POST) {
            httpURLConnection.setRequestMethod("POST");
            //设置可输出
            httpURLConnection.setDoOutput(true);
            //输出参数
            if (req instanceof PostReq) {
                addPostArgs(httpURLConnection, (PostReq) req);
            } else {
                Log.e(TAG, "post args is null");
            }
        } else {
            httpURLConnection.setRequestMethod("GET");
        }

        return httpURLConnection;
    }

    private static void addPostArgs(final HttpURLConnection connection, final PostReq req) {
        OutputStream outputStream = null;
        BufferedOutputStream bos = null;
        try {
            outputStream = connection.getOutputStream();
            bos = new BufferedOutputStream(outputStream);
            bos.write(req.handleRequestArgs().getBytes());
            bos.flush();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            close(bos);
            close(outputStream);
        }
    }

    /**
     * Takes the value of the first parameter that starts with "charset", so "text/html;
     * charset=GBK" gives "GBK". A missing or empty value gives "", which request replaces with
     * UTF-8.
     */
    private static String getResponseCharset(final String contentType) {
        String charset = "";
        if (!TextUtils.isEmpty(contentType)) {
            String[] params = contentType.split(";");
            for (String param : params) {
                param = param.trim();
                if (param.startsWith("charset")) {
                    String[] pair = param.split("=", 2);
                    if (pair.length == 2) {
                        if (!TextUtils.isEmpty(pair[1])) {
                            charset = pair[1].trim();
                        }
                    }
                    break;
                }
            }
        }

        return charset;
    }

    /**
     * Accepts null and logs a failed close instead of propagating it, so the later cleanup steps
     * in finally still run.
     */
    private static void close(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
