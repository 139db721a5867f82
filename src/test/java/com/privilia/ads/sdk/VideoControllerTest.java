/*
 * Unit tests for VideoController, driven the way an ad page would drive it. Each test's WebView
 * gets a controller whose listener is a dynamic proxy that records every callback name with its
 * arguments. A local HTTP server queues the path of each tracker request. Page events are invoked
 * by reflection from a separate single-thread executor, then the main looper is drained so
 * callbacks posted to the WebView thread run before the assertions. The tests cover control
 * scripts, callback order and thread, state and metadata changes, and tracker URLs with filled
 * macros.
 */
package com.privilia.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoControllerTest
{
    /**
     * Metadata with every field set; the load event's recorded argument must print as this exact
     * string.
     */
    static final String METADATA = "{\"currentTime\":0,\"duration\":30.7,\"videoWidth\":640,\"videoHeight\":360,"
            + "\"autoplay\":false,\"muted\":false,\"volume\":1}";

    /**
     * Filled by server threads and read with a timeout by the test thread, hence a blocking queue.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final List<String> events = new ArrayList<>();
    // 网页脚本调用 JavaScript 接口所在的线程
    private final ExecutorService bridge = Executors.newSingleThreadExecutor();
    private HttpServer server;
    private WebView webView;
    private VideoController controller;

    @Before
    public void setUp() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        activity.setContentView(webView);
        controller = new VideoController(webView);
        // One proxy implements all nine listener methods, and returning null suits them because
        // each returns void.
        controller.setAdVideoListener((AdVideoListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AdVideoListener.class}, (proxy, method, args) -> {
                    boolean onWebViewThread = Looper.myLooper() == Looper.getMainLooper();
                    // Each entry is the method name plus Arrays.toString of its args, prefixed
                    // "off thread " when the callback did not run on the main looper.
                    events.add((onWebViewThread ? "" : "off thread ") + method.getName()
                            + (args == null ? "" : Arrays.toString(args)));
                    return null;
                }));
    }

    @After
    public void tearDown()
    {
        server.stop(0);
        // shutdownNow stops the bridge thread so it does not outlive the test.
        bridge.shutdownNow();
    }

    /** 如同网页脚本，在桥接线程上调用视频事件触发器，并执行排队到主线程的回调 */
    private void page(String name, Object... args) throws Exception
    {
        // callTrigger waits for the bridge call to finish, so the idle that follows runs every
        // callback that call posted.
        callTrigger(name, args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void callTrigger(String name, Object... args) throws Exception
    {
        Object trigger = shadowOf(webView).getJavascriptInterface("priviliaVideoEventTrigger");
        for (Method method : trigger.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                // get() blocks until the call returns and rethrows any failure wrapped in an
                // ExecutionException.
                bridge.submit(() -> method.invoke(trigger, args)).get();
            }
        }
    }

    private String tracker(String path)
    {
        // The server records only the path and query, so assertions compare against the part after
        // the port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void controlsLoadTheirScripts()
    {
        // Each control loads a script that ends with the matching statement on the first video
        // element.
        controller.play();
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("document.getElementsByTagName('video')[0].play();"));
        controller.pause();
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("[0].pause();"));
        controller.mute(true);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("[0].muted = true;"));
        controller.mute(false);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("[0].muted = false;"));
    }

    @Test
    public void pageEventsReachTheListenerOnTheWebViewThread() throws Exception
    {
        page("callOnVideoLoad", METADATA);
        page("callOnVideoStart");
        page("callOnVideoPlay");
        page("callOnVideoPause");
        page("callOnVideoEnd");
        page("callOnVideoVolumeChange", 0.5, true);
        page("callOnVideoTimeUpdate", 3.0, 30.7);
        page("callOnVideoError");
        page("callOnVideoBreak");
        // No entry carries the "off thread " prefix, so every callback ran on the main looper even
        // though the triggers ran on the bridge thread.
        assertEquals(Arrays.asList("onVideoLoad[" + METADATA + "]", "onVideoStart", "onVideoPlay", "onVideoPause",
                "onVideoEnd", "onVideoVolumeChange[0.5, true]", "onVideoTimeUpdate[3.0, 30.7]", "onVideoError",
                "onVideoBreak"), events);

        // 事件排队时应用清除监听器：已排队的事件仍交给原监听器，之后的事件不再回调
        callTrigger("callOnVideoStart");
        controller.setAdVideoListener(null);
        page("callOnVideoEnd");
        // The nine events above plus the queued start make ten; the end fired after clearing adds
        // none.
        assertEquals(10, events.size());
        assertEquals("onVideoStart", events.get(9));
    }

    @Test
    public void stateFollowsThePageEvents() throws Exception
    {
        // Metadata lacking the other fields leaves getMetadata null, while the listener is still
        // called with null.
        page("callOnVideoLoad", "{\"currentTime\":0}");
        assertNull(controller.getMetadata());
        assertEquals("onVideoLoad[null]", events.get(0));

        page("callOnVideoLoad", METADATA);
        VideoController.Metadata metadata = controller.getMetadata();
        assertEquals("onVideoLoad[" + METADATA + "]", events.get(1));
        assertEquals(VideoController.Metadata.TYPE_FIRST_PLAY, metadata.getType());
        assertEquals(VideoController.Metadata.STATUS_LOADING, metadata.getStatus());
        assertEquals(30.7, metadata.getDuration(), 0);
        assertFalse(controller.isPlaying());

        page("callOnVideoPlay");
        assertTrue(controller.isPlaying());
        assertEquals(VideoController.Metadata.STATUS_NORMAL, metadata.getStatus());
        page("callOnVideoTimeUpdate", 12.5, 30.7);
        assertEquals(12.5, metadata.getCurrentTime(), 0);
        page("callOnVideoVolumeChange", 0.25, true);
        assertEquals(0.25, metadata.getVolume(), 0);
        assertTrue(metadata.isMuted());

        page("callOnVideoPause");
        assertFalse(controller.isPlaying());
        // Pausing after play switches the type to continue-play, and an end right after keeps it.
        assertEquals(VideoController.Metadata.TYPE_CONTINUE_PLAY, metadata.getType());
        page("callOnVideoEnd");
        assertTrue(controller.isEnded());
        assertEquals(VideoController.Metadata.TYPE_CONTINUE_PLAY, metadata.getType());
        page("callOnVideoStart");
        assertTrue(controller.isPlaying());
        assertFalse(controller.isEnded());
        page("callOnVideoEnd");
        // A start after an end, followed by another end, marks a replay.
        assertEquals(VideoController.Metadata.TYPE_REPLAY, metadata.getType());

        page("callOnVideoError");
        assertEquals(VideoController.Metadata.STATUS_ERROR, metadata.getStatus());
        // Events update the one Metadata object in place rather than replacing it.
        assertSame(metadata, controller.getMetadata());
    }

    @Test
    public void trackersAreReportedWithTheVideoMacros() throws Exception
    {
        String macros = "?d=__VIDEO_TIME__&t=__END_TIME__&type=__TYPE__&s=__STATUS__";
        AdResponse response = new AdResponse("{\"video_url\":\"http://127.0.0.1/v.mp4\","
                + "\"video_play_begin_trackers\":[\"" + tracker("/begin") + "\"],"
                + "\"video_play_ended_trackers\":[\"" + tracker("/end" + macros) + "\"],"
                + "\"video_play_break_trackers\":[\"" + tracker("/break" + macros) + "\"]}");
        // No response has been set yet, so there is no video, and the start before init must not
        // send anything.
        assertFalse(controller.hasVideo());
        page("callOnVideoStart");
        controller.init(response);
        assertTrue(controller.hasVideo());

        // 未加载元数据时，链接原样上报
        page("callOnVideoEnd");
        // Without metadata, the macro placeholders stay literal.
        assertEquals("/end" + macros, requests.poll(5, TimeUnit.SECONDS));
        page("callOnVideoLoad", METADATA);
        page("callOnVideoStart");
        // Only start fires the begin tracker; if play sent a request it would be polled next and
        // break the end assertion.
        assertEquals("/begin", requests.poll(5, TimeUnit.SECONDS));
        page("callOnVideoPlay");
        page("callOnVideoTimeUpdate", 12.9, 30.7);
        page("callOnVideoEnd");
        // d is floor(30.7) = 30 and t is floor(12.9) = 12, both read from the metadata when the
        // end fired.
        assertEquals("/end?d=30&t=12&type=1&s=0", requests.poll(5, TimeUnit.SECONDS));
        page("callOnVideoPause");
        page("callOnVideoBreak");
        assertEquals("/break?d=30&t=12&type=2&s=0", requests.poll(5, TimeUnit.SECONDS));
        // No further request arrives within 300 ms, so pause and play sent nothing.
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS));

        // This reply has an empty video URL and no tracker arrays, so hasVideo is false and a
        // start sends nothing.
        controller.init(new AdResponse("{\"video_url\":\"\"}"));
        assertFalse(controller.hasVideo());
        page("callOnVideoStart");
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
    }
}
