/*
 * Runs NetUtils.request against a JDK HttpServer on a free local port and checks both what the
 * request sent and how the response was read. The server handler records the method, raw query and
 * body of each exchange into fields. It answers with the status, content type and bytes the test
 * set through replyWith. Requests are subclassed so that getUrl keeps the path and query of the
 * real URL but points at the local server. JUnit creates a new instance for each test, so these
 * fields start from their defaults every time.
 */
package org.zenvora.cjsdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvora.cjsdk.net.model.GetBillIdRequest;
import org.zenvora.cjsdk.net.model.LoginInfoRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {
    private HttpServer server;
    private String method, query, body, contentType = "application/json";
    private int status = 200;
    private byte[] reply = new byte[0];

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which local() later reads back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            query = exchange.getRequestURI().getRawQuery();
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream stream = exchange.getRequestBody()) {
                stream.transferTo(in);
            }
            body = in.toString(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // An empty reply is sent with length -1, which tells HttpServer there is no body. A
            // length of 0 would mean a chunked body.
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void replyWith(int status, String contentType, String text, Charset charset) {
        this.status = status;
        this.contentType = contentType;
        this.reply = text.getBytes(charset);
    }

    /** The request's own URL, query and all, moved to the local server. */
    private URL local(URL url) {
        try {
            // getFile keeps the path plus the query, so only the scheme, host and port change.
            return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private LoginInfoRequest.Req loginInfo(NetBaseResp resp) {
        return new LoginInfoRequest.Req(resp) {
            @Override
            public URL getUrl() {
                return local(super.getUrl());
            }
        };
    }

    @Test
    public void loginInfoSendsItsQueryAndReadsTheAppData() {
        LoginInfoRequest.Resp resp = new LoginInfoRequest.Resp();
        LoginInfoRequest.Req req = loginInfo(resp);
        req.appId = "app1";
        req.scope = "snsapi_userinfo";
        // state is empty and is expected to be left out of the query, which then holds only appId
        // and scope.
        req.state = "";
        replyWith(200, "application/json", "{\"data\":{\"appName\":\"Game\",\"appId\":\"app1\",\"appIconUrl\":\"https://example.org/i.png\"}}",
                StandardCharsets.UTF_8);
        NetUtils.request(req);

        assertEquals("GET", method);
        // The query is compared as a set, so the order of the parameters does not matter.
        assertEquals(new HashSet<>(Arrays.asList("appId=app1", "scope=snsapi_userinfo")), new HashSet<>(Arrays.asList(query.split("&"))));
        assertEquals(200, resp.code);
        assertEquals("Game", resp.data.appName);
        assertEquals("app1", resp.data.appId);
        assertEquals("https://example.org/i.png", resp.data.appIconUrl);

        LoginInfoRequest.Resp empty = new LoginInfoRequest.Resp();
        // An empty body is expected to give code -1 while data stays non-null, with its fields
        // unset.
        replyWith(200, "application/json", "", StandardCharsets.UTF_8);
        NetUtils.request(loginInfo(empty));
        assertEquals(-1, empty.code);
        assertNull(empty.data.appName);
    }

    @Test
    public void billIdIsPostedForAndRead() {
        GetBillIdRequest.Resp resp = new GetBillIdRequest.Resp();
        GetBillIdRequest.Req req = new GetBillIdRequest.Req(resp) {
            @Override
            public URL getUrl() {
                return local(super.getUrl());
            }
        };
        req.setUserOpenId("user1");
        // billId is above the int range, so it has to be read as a long. "constructor" is expected
        // to be read like any other key.
        replyWith(200, "application/json", "{\"billId\":1234567890123,\"constructor\":42}", StandardCharsets.UTF_8);
        NetUtils.request(req);

        assertEquals("POST", method);
        // The same userId=user1 is expected both in the query string and as the POST body.
        assertEquals("userId=user1", query);
        assertEquals("userId=user1", body);
        assertEquals(1234567890123L, resp.billId);
        assertEquals(42L, resp.constructor);
    }

    @Test
    public void statusAndCharsetReachTheResponse() {
        final StringBuilder got = new StringBuilder();
        NetBaseResp resp = new NetBaseResp() {
            @Override
            public void response(String text) {
                got.append("[").append(text).append("]");
            }
        };
        // A 404 still sets code, and response receives empty text instead of the HTML body.
        replyWith(404, "text/html", "missing", StandardCharsets.UTF_8);
        NetUtils.request(loginInfo(resp));
        assertEquals(404, resp.code);
        assertEquals("[]", got.toString());

        got.setLength(0);
        // The body is encoded in GBK and the Content-Type names that charset, so the text must be
        // decoded with the header's charset to come back unchanged.
        replyWith(200, "text/html; charset=GBK", "房间已满", Charset.forName("GBK"));
        NetUtils.request(loginInfo(resp));
        assertEquals(200, resp.code);
        assertEquals("[房间已满]", got.toString());
    }
}
