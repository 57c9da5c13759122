/*
 * Tests of the retrying HTTP interceptor against a MockWebServer bound to loopback on a free port.
 * Each interceptor gets two listeners, "a" and "b", that write into a shared event list. The list
 * shows start calls in listener order, end calls in reverse, and retries reported to every
 * listener. The tests cover a UTF-8 form POST, how the retry count is chosen and capped, a success
 * ending the retries, a null request, and a refused connection.
 */
package com.vallera.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryInterceptorTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and event list.
     */
    private final MockWebServer server = new MockWebServer();
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() throws IOException {
        // Port 0 lets the system choose a free port; the request helper reads the actual url back
        // from the server.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    private HttpRetryInterceptor interceptor(int configRetries) {
        HttpConfig config = new HttpConfig();
        // The retry count in the config is the fallback when the request gives none of its own.
        config.retryCount = configRetries;
        HttpRetryInterceptor interceptor = new HttpRetryInterceptor(config);
        for (String name : new String[] {"a", "b"}) {
            interceptor.addListener(new HttpListener() {
                public void onHttpStart(HttpRequest request) { events.add("start " + name); }
                public void onHttpEnd(HttpRequest request, HttpResponse response) { events.add("end " + name); }
                public void onHttpRetry(int current, int max, HttpRequest request, HttpResponse response) {
                    events.add("retry " + name + " " + current + "/" + max);
                }
            });
        }
        return interceptor;
    }

    private HttpRequest request(boolean post) {
        HttpRequest request = new HttpRequest(server.url("/pay").toString(), post);
        // A non-ASCII value checks the encoding: é is the two UTF-8 bytes C3 A9, percent-encoded
        // in the POST body.
        request.getParameters().put("name", "é");
        return request;
    }

    @Test
    public void postsParamsAndReadsUtf8Body() throws Exception {
        server.enqueue(new MockResponse().setBody("ok é"));
        HttpRequest request = request(true);
        // Passing null as the second argument means no earlier response is handed in.
        HttpResponse response = interceptor(3).intercept(request, null);
        assertEquals(200, response.responseCode);
        assertEquals("ok é", response.responseMessage);
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals("name=%C3%A9", recorded.getBody().readUtf8());
        // The listeners were added as a then b; starts run in that order and ends run in reverse.
        assertEquals(List.of("start a", "start b", "end b", "end a"), events);
        assertFalse(request.isAllRetriesFailed);
    }

    @Test
    public void retryCounts() throws Exception {
        // the request's own count wins, capped at 5: six attempts, the last marks the request failed
        for (int i = 0; i < 6; i++) server.enqueue(new MockResponse().setResponseCode(500));
        HttpRequest request = request(false);
        // A count of 8 exceeds the cap of 5, so there is one first attempt plus 5 retries, making
        // 6 requests. The last retry event reads 5/5.
        request.maxRetryTime = 8;
        HttpResponse response = interceptor(1).intercept(request, null);
        assertEquals(500, response.responseCode);
        // A 500 response is expected to carry its code but no message.
        assertNull(response.responseMessage);
        assertEquals(6, server.getRequestCount());
        assertEquals("GET", server.takeRequest().getMethod());
        assertTrue(events.contains("retry a 5/5"));
        assertTrue(request.isAllRetriesFailed);

        // a negative count falls back to the config; a success ends the retries
        events.clear();
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("second"));
        HttpRequest fallback = request(false);
        // The request keeps its own negative count, so the config's 2 applies. The 503 triggers
        // "1/2" retry events for both listeners, then the second attempt succeeds. The server's
        // count is cumulative across the test: 6 earlier requests plus 2 makes 8.
        HttpResponse ok = interceptor(2).intercept(fallback, null);
        assertEquals("second", ok.responseMessage);
        assertEquals(8, server.getRequestCount());
        assertEquals(List.of("start a", "start b", "end b", "end a", "retry a 1/2", "retry b 1/2",
                "start a", "start b", "end b", "end a"), events);
        assertFalse(fallback.isAllRetriesFailed);
    }

    @Test
    public void errorsAndNullRequest() throws Exception {
        HttpResponse given = new HttpResponse();
        // A null request gets back the very response object passed in.
        assertSame(given, interceptor(5).intercept(null, given));

        int closedPort;
        // Opens and closes a socket on a free loopback port so that nothing listens there and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        HttpRequest request = new HttpRequest("http://127.0.0.1:" + closedPort + "/pay", false);
        // With zero retries there is a single attempt. Its IOException is kept in the response,
        // and the request is marked as failed.
        request.maxRetryTime = 0;
        HttpResponse response = interceptor(5).intercept(request, null);
        assertTrue(response.exception instanceof IOException);
        assertTrue(request.isAllRetriesFailed);
    }
}
