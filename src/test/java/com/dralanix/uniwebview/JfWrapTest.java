/*
 * Drives JfWrap's static cache API end to end under Robolectric. setUp starts a local HTTP server
 * on a free port, registers one dialog under VIEW and redirects standard output, where the stub
 * UnitySendMessage prints log lines. enable sets the parameters, takes the lock for VIEW and turns
 * the cache on. Tests then call the returned client's shouldInterceptRequest through ask and check
 * the response, the server's hit count, the files under JinCache and the keys in info.txt. Each
 * test must end with the lock released, which tearDown does for VIEW, or the next LockCache would
 * fail.
 */
package com.dralanix.uniwebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JfWrapTest {
    private static final String VIEW = "MainView";
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream realOut;
    private HttpServer server;
    private String base;
    /**
     * Requests that reached the server. Server threads write it and the test reads it, so a count
     * below the number of asks shows that the cache answered.
     */
    private volatile int hits;
    /**
     * Full request URI, path plus query, that the handler stalls on; null stalls nothing.
     */
    private volatile String held;
    private final CountDownLatch arrived = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * When set, a query such as ?2 makes the answer image/2 with encoding 2, so a new version
     * changes every header field.
     */
    private boolean headersFollowVersion;
    private Activity activity;
    private UniWebViewDialog dialog;

    @Before
    public void setUp() throws Exception {
        // Serves its path as the body; /missing* is a 404. A query gives the type and encoding
        // when headersFollowVersion is set. The held request waits up to a second for release.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits++;
            // getRequestURI keeps the query, so "/p.png?2" matches held while "/p.png?1" does not.
            if (exchange.getRequestURI().toString().equals(held)) {
                arrived.countDown();
                // The wait is bounded so a test that never releases cannot hang a server thread;
                // an interrupt just ends the wait.
                try { release.await(1, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            }
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            // The body is the path without its query, so "/p.png?1" answers "/p.png".
            byte[] body = path.getBytes("UTF-8");
            boolean follow = headersFollowVersion && query != null;
            exchange.getResponseHeaders().set("Content-Type", follow ? "image/" + query : "text/plain");
            if (follow) exchange.getResponseHeaders().set("Content-Encoding", query);
            // A 404 still sends the path as its body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A pool lets other requests be answered while the held one waits, which the overlap test
        // depends on.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Port 0 asks the system for a free port, and base reads back the one that was bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        dialog = new UniWebViewDialog(activity);
        UniWebViewManager.getInstance().setUniWebViewDialog(VIEW, dialog);
        realOut = System.out;
        // The stub UnitySendMessage prints to standard output, so capturing it here is how log()
        // sees what reached Unity; autoflush makes each line land at once.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        JfWrap.SetLogMethod("Go", "OnLog");
    }

    @After
    public void tearDown() {
        // Releases the lock even after a failed test, so the next test's enable gets "ok".
        // Unlocking a view that does not hold the lock changes nothing, as the lock test shows.
        JfWrap.UnlockCache(VIEW);
        System.setOut(realOut);
        server.stop(0);
    }

    private WebViewClient enable(String type, int fileNum) {
        // Every key is given so that no value carries over from an earlier test. careExtFormat
        // "png;" is what lets a query such as ?1 on a png be cached, while the same query on a txt
        // falls through.
        JfWrap.SetCacheParams(String.format(
                "{\"type\":\"%s\",\"infoName\":\"info.txt\",\"fileNum\":%d,\"careExtFormat\":\"png;\"}", type, fileNum));
        assertEquals("ok", JfWrap.LockCache(VIEW));
        JfWrap.EnableCache(VIEW);
        return dialog.getWebView().getWebViewClient();
    }

    /**
     * Calls the client as the web view would; a null answer means the web view loads the URL
     * itself.
     */
    private WebResourceResponse ask(WebViewClient client, String path, String method) {
        return client.shouldInterceptRequest(dialog.getWebView(), new TestRequest(base + path, method));
    }

    private String body(WebResourceResponse res) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = res.getData().read()) != -1) bytes.write(b);
        return bytes.toString("UTF-8");
    }

    private File cacheDir(String type) {
        return new File(activity.getExternalCacheDir(), "JinCache/" + type);
    }

    private List<String> infoKeys(String type) {
        List<String> keys = new ArrayList<>();
        // Each info line starts with the key and then two tabs; other fields follow, and the last
        // one is the version.
        for (String line : MyFile.ReadAllLines(cacheDir(type) + "/info.txt")) keys.add(line.split("\t\t")[0]);
        return keys;
    }

    private String key(String path) {
        return "127.0.0.1:" + server.getAddress().getPort() + path.replace("/", "_");
    }

    private String log() throws Exception {
        return out.toString("UTF-8");
    }

    @Test
    public void logReachesUnityOnlyOnceAMethodIsSet() throws Exception {
        // A null method leaves the log with nowhere to go, so nothing is printed.
        JfWrap.SetLogMethod("Go", null);
        JfWrap.Log("unseen");
        assertFalse(log().contains("unseen"));
        JfWrap.SetLogMethod("Cache", "OnLog");
        enable("log", 100);
        // The message goes to the object and method set last, and enabling logs the file limit it
        // read.
        assertTrue(log().contains("UnitySendMessage Cache.OnLog: MaxCacheFileNum:100"));
    }

    @Test
    public void lockIsHeldByOneViewUntilItsHolderUnlocks() {
        assertEquals("ok", JfWrap.LockCache(VIEW));
        assertEquals("fail", JfWrap.LockCache("Other"));
        // An unlock from a view that does not hold the lock leaves the lock held.
        JfWrap.UnlockCache("Other");
        assertEquals("fail", JfWrap.LockCache("Other"));
        JfWrap.UnlockCache(VIEW);
        assertEquals("ok", JfWrap.LockCache("Other"));
        JfWrap.UnlockCache("Other");
    }

    @Test
    public void cacheParamsKeepMissingKeys() {
        JfWrap.SetCacheParams("{\"type\":\"a\",\"infoName\":\"i.txt\",\"fileNum\":7,\"careExtFormat\":\"jpg;\"}");
        // Keys absent from the JSON keep their earlier values.
        JfWrap.SetCacheParams("{\"type\":\"b\"}");
        assertEquals("b", JfWrap._cacheType);
        assertEquals("i.txt", JfWrap._cacheInfoName);
        assertEquals(7, JfWrap._cacheFileNum);
        assertEquals("jpg;", JfWrap._careExtFormat);
    }

    @Test
    public void badCacheParamsAreLoggedAndChangeNothing() throws Exception {
        JfWrap.SetCacheParams("{\"type\":\"a\",\"infoName\":\"i.txt\",\"fileNum\":7,\"careExtFormat\":\"jpg;\"}");
        // Malformed JSON is reported through the log and leaves the earlier values as they were.
        JfWrap.SetCacheParams("{type:");
        assertTrue(log().contains("SetCacheParams Err:"));
        assertEquals("a", JfWrap._cacheType);
        assertEquals(7, JfWrap._cacheFileNum);
    }

    @Test
    public void enableCacheGivesTheLockedViewAClientOverItsTypeFolder() {
        WebViewClient client = enable("enabled", 100);
        assertTrue(client instanceof JinWebClient);
        ask(client, "/a.txt", "GET");
        assertEquals(1, infoKeys("enabled").size());
    }

    @Test
    public void enableCacheReachesTheViewItNamedWhenTheLockMovesFirst() throws Exception {
        UniWebViewDialog other = new UniWebViewDialog(activity);
        UniWebViewManager.getInstance().setUniWebViewDialog("Other", other);
        assertEquals("ok", JfWrap.LockCache(VIEW));
        // EnableCache is called off the main thread, the way a script calls it; idling the main
        // looper later runs whatever work it queued there.
        Thread script = new Thread(() -> JfWrap.EnableCache(VIEW));
        script.start();
        script.join();
        JfWrap.UnlockCache(VIEW);
        // The lock belongs to Other before the queued work runs, yet the client must still land on
        // VIEW, the view named in the call.
        assertEquals("ok", JfWrap.LockCache("Other"));
        shadowOf(Looper.getMainLooper()).idle();
        JfWrap.UnlockCache("Other");
        assertTrue(dialog.getWebView().getWebViewClient() instanceof JinWebClient);
        assertFalse(other.getWebView().getWebViewClient() instanceof JinWebClient);
    }

    @Test
    public void enableCacheForAViewWithoutTheLockOnlyLogs() throws Exception {
        UniWebViewDialog other = new UniWebViewDialog(activity);
        UniWebViewManager.getInstance().setUniWebViewDialog("Other", other);
        assertEquals("ok", JfWrap.LockCache(VIEW));
        JfWrap.EnableCache("Other");
        assertFalse(other.getWebView().getWebViewClient() instanceof JinWebClient);
        // The only expected effect is a log line naming the view that lacks the lock.
        assertTrue(log().contains("非锁定Other"));
    }

    @Test
    public void repeatedGetsAreServedFromTheCache() throws Exception {
        WebViewClient client = enable("serve", 100);
        assertEquals("/a.txt", body(ask(client, "/a.txt", "GET")));
        assertEquals("/p.png", body(ask(client, "/p.png?1", "GET")));
        // The second ask for each path must come from the cache: body and type match, and the hit
        // count stays at two for four asks.
        WebResourceResponse again = ask(client, "/a.txt", "GET");
        assertEquals("/a.txt", body(again));
        assertEquals("text/plain", again.getMimeType());
        assertEquals("/p.png", body(ask(client, "/p.png?1", "GET")));
        assertEquals(2, hits);
        String kept = new File(cacheDir("serve"), key("/a.txt")).getCanonicalPath();
        // No descriptor the process holds may point at the kept file, so serving the file must not
        // leave it open.
        for (File fd : new File("/proc/self/fd").listFiles()) assertFalse(kept.equals(fd.getCanonicalPath()));
    }

    @Test
    public void otherQueriesPostsAndErrorsFallThroughToTheDefault() {
        WebViewClient client = enable("default", 100);
        // A query on a txt, which careExtFormat does not name, goes to the default.
        assertNull(ask(client, "/a.txt?1", "GET"));
        assertNull(ask(client, "/b.txt", "POST"));
        // A 404 is passed through, and neither its file nor an info line is written.
        assertNull(ask(client, "/missing.txt", "GET"));
        assertFalse(new File(cacheDir("default"), key("/missing.txt")).exists());
        assertTrue(infoKeys("default").isEmpty());
    }

    @Test
    public void aNewVersionIsFetchedAgainAndReplacesItsLine() throws Exception {
        WebViewClient client = enable("version", 100);
        ask(client, "/p.png?1", "GET");
        // The query is the version. ?2 differs from the kept ?1, so it is fetched again, and the
        // single line for the key now ends in that version.
        ask(client, "/p.png?2", "GET");
        assertEquals(2, hits);
        List<String> lines = MyFile.ReadAllLines(cacheDir("version") + "/info.txt");
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).endsWith("\t\t2"));
    }

    @Test
    public void aNewClientServesWhatWasKeptBefore() throws Exception {
        ask(enable("kept", 100), "/a.txt", "GET");
        JfWrap.UnlockCache(VIEW);
        assertEquals("/a.txt", body(ask(enable("kept", 100), "/a.txt", "GET")));
        assertEquals(1, hits);
    }

    @Test
    public void theCacheLimitDeletesTheOldestQuarter() {
        WebViewClient client = enable("limit", 4);
        // With a limit of four, the fifth key goes over it and a quarter of four, one line, goes
        // from the front. That is a, the oldest, which loses both its file and its line.
        for (String name : new String[] {"a", "b", "c", "d", "e"}) ask(client, "/" + name + ".txt", "GET");
        assertFalse(new File(cacheDir("limit"), key("/a.txt")).exists());
        assertArrayEquals(new Object[] {key("/b.txt"), key("/c.txt"), key("/d.txt"), key("/e.txt")},
                infoKeys("limit").toArray());
    }

    @Test
    public void aKeyDroppedByTheLimitComesBackAsANewLine() {
        WebViewClient client = enable("dropped", 4);
        // Trace: after e the keys are b,c,d,e. Asking for a again fetches it and appends it,
        // giving five lines, so b, now the oldest, is dropped, leaving c,d,e,a.
        for (String name : new String[] {"a", "b", "c", "d", "e", "a"}) ask(client, "/" + name + ".txt", "GET");
        assertArrayEquals(new Object[] {key("/c.txt"), key("/d.txt"), key("/e.txt"), key("/a.txt")},
                infoKeys("dropped").toArray());
    }

    @Test
    public void aFetchThatOverlapsTheLimitLeavesTheOtherLines() throws Exception {
        WebViewClient client = enable("overlap", 4);
        // Three lines are kept first: the png at version 1, then a and b.
        for (String path : new String[] {"/p.png?1", "/a.txt", "/b.txt"}) ask(client, path, "GET");
        held = "/p.png?2";
        Thread view = new Thread(() -> ask(client, held, "GET"));
        view.start();
        // Returns once the server holds the version-2 png request, so c and d are stored while
        // that fetch is in flight. d makes five lines, and the png line, the oldest, is dropped.
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
        ask(client, "/c.txt", "GET");
        ask(client, "/d.txt", "GET");
        release.countDown();
        view.join();
        // The finished fetch must not bring back its dropped line or remove any of a to d.
        assertArrayEquals(new Object[] {key("/a.txt"), key("/b.txt"), key("/c.txt"), key("/d.txt")},
                infoKeys("overlap").toArray());
    }

    @Test
    public void aLineWhoseFieldsAllChangeIsRewritten() {
        headersFollowVersion = true;
        WebViewClient client = enable("rewrite", 100);
        ask(client, "/p.png?1", "GET");
        ask(client, "/p.png?2", "GET");
        JfWrap.UnlockCache(VIEW);
        // The two versions differ in type, encoding and version, so the line written for ?2 must
        // carry all three. A new client then finds ?2 on disk, and the hit count stays at two.
        ask(enable("rewrite", 100), "/p.png?2", "GET");
        assertEquals(2, hits);
    }

    @Test
    public void aFetchAnswersWithWhatWasFetched() {
        headersFollowVersion = true;
        WebViewClient client = enable("answer", 100);
        ask(client, "/p.png?1", "GET");
        WebResourceResponse res = ask(client, "/p.png?2", "GET");
        // The response to a fresh fetch carries the type and encoding the server just sent, not
        // those stored for version 1.
        assertEquals("image/2", res.getMimeType());
        assertEquals("2", res.getEncoding());
    }

    @Test
    public void clearCacheDeletesOnlyItsTypeAndWithoutATypeAll() {
        ask(enable("one", 100), "/a.txt", "GET");
        JfWrap.UnlockCache(VIEW);
        ask(enable("two", 100), "/a.txt", "GET");
        // Clearing one type removes only its folder; a null type removes the whole JinCache
        // folder.
        JfWrap.ClearCache("one");
        assertFalse(cacheDir("one").exists());
        assertTrue(cacheDir("two").exists());
        JfWrap.ClearCache(null);
        assertFalse(new File(activity.getExternalCacheDir(), "JinCache").exists());
    }

    @Test
    public void testLogsThePathsOfTheActivity() throws Exception {
        // Test logs the activity's three folders, each as a label followed by its path.
        new JfWrap().Test();
        assertTrue(log().contains("getFilesDir:" + activity.getFilesDir()));
        assertTrue(log().contains("getCacheDir:" + activity.getCacheDir()));
        assertTrue(log().contains("getExternalCacheDir:" + activity.getExternalCacheDir()));
    }
}
