/*
 * Runs HttpTask against a local com.sun.net.httpserver server on a free port to pin down its
 * callback contract: which requests send a body, that streamed responses arrive in chunks with a
 * running count, that onData returning false stops reading yet still completes, and which failures
 * reach onFailure. Each test waits on a latch counted down by whichever of onComplete or onFailure
 * comes.
 */
package com.ValreRio.HummingbirdUpdater;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.util.Random;
import java.util.concurrent.*;
import org.junit.*;

public class HttpTaskTest {
    /**
     * Seed 3 makes the 200000 bytes the same each run, and the size makes the streamed response
     * come in more than one chunk.
     */
    private static final byte[] BIG = new byte[200000];
    static { new Random(3).nextBytes(BIG); }
    private HttpServer server;
    private String base;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /big sends BIG, /gone is 404, /part 206; others echo method, Content-Type and body
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] out = path.equals("/big") ? BIG : (ex.getRequestMethod() + " " + ex.getRequestHeaders()
                    .getFirst("Content-Type") + "\n" + new String(ex.getRequestBody().readAllBytes(), "UTF-8"))
                    .getBytes("UTF-8");
            ex.sendResponseHeaders(path.equals("/gone") ? 404 : path.equals("/part") ? 206 : 200, out.length);
            // The client stopping after one chunk can break this write; that IOException is
            // ignored.
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            } catch (IOException stoppedEarly) { }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() { server.stop(0); }

    /**
     * Records what arrives: countsRight stays true only if every totalRead equals the bytes
     * received before that chunk, and onData returns false once chunks reaches stopAfter, so
     * stopAfter 1 stops at the first call.
     */
    static class Rec implements HttpTask.HttpCallback {
        CountDownLatch done = new CountDownLatch(1);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int chunks, stopAfter;
        boolean countsRight = true, completed;
        String response, failure;

        public void onConnected(HttpURLConnection c) { }
        public void onFailure(HttpURLConnection c, String message) {
            failure = (c == null ? "null " : "") + message;
            done.countDown();
        }
        public boolean onData(HttpURLConnection c, long totalRead, byte[] buffer, int length) {
            countsRight &= totalRead == data.size();
            data.write(buffer, 0, length);
            return ++chunks < stopAfter;
        }
        public void onComplete(HttpURLConnection c, String r) {
            completed = true;
            response = r;
            done.countDown();
        }
    }

    /**
     * Waits at most ten seconds for either end callback and fails the test otherwise.
     */
    private Rec run(String method, String url, String body, boolean stream, int stopAfter) throws Exception {
        Rec rec = new Rec();
        rec.stopAfter = stopAfter;
        new HttpTask(method, url, body, rec).startAsync(stream);
        assertTrue(rec.done.await(10, TimeUnit.SECONDS));
        return rec;
    }

    @Test
    public void getAndPostCompleteWithWholeBody() throws Exception {
        // Only POST sends its body, as UTF-8 with the default Content-Type.
        assertEquals("GET text/plain; charset=utf-8\n", run("GET", base + "/echo", "dropped", false, 0).response);
        assertEquals("POST text/plain; charset=utf-8\nhé\nllo",
                run("POST", base + "/echo", "hé\nllo", false, 0).response);
        // A 206 reaches onComplete, while the 404 below reaches onFailure.
        assertTrue(run("GET", base + "/part", null, false, 0).completed);
    }

    @Test
    public void streamedGetReportsRunningCountAndStopsEarly() throws Exception {
        Rec all = run("GET", base + "/big", null, true, Integer.MAX_VALUE);
        assertArrayEquals(BIG, all.data.toByteArray());
        assertTrue(all.chunks > 1 && all.countsRight && all.completed && all.response == null);
        Rec stopped = run("GET", base + "/big", null, true, 1);
        // Stopped after one chunk, the task still ends in onComplete.
        assertTrue(stopped.chunks == 1 && stopped.completed);
    }

    @Test
    public void failuresReachOnFailure() throws Exception {
        Rec gone = run("GET", base + "/gone", null, false, 0);
        assertTrue(gone.failure, !gone.completed && gone.failure.startsWith("Non-200"));
        // A malformed URL fails before any connection exists, so onFailure gets null.
        assertTrue(run("GET", "not a url", null, false, 0).failure.matches("null .*malformed.*"));
    }
}
