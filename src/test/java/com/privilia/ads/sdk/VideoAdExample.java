/*
 * Runs one ad video from load to break through the SDK's own classes and prints each step. The
 * controller gets an ad reply whose end and break trackers carry macros. Its play, pause and mute
 * controls print the script each one loads. Page events are fired by reflection on the trigger
 * object the controller registers on the WebView. A local HTTP server collects the tracker
 * requests sent on begin, end and break, which are printed once all three arrive or five seconds
 * pass.
 */
package com.privilia.ads.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 示例：一个广告视频从加载到中断，经由 SDK 的真实类运行。
 * Robolectric 代替设备，本类的调用代替广告页面的脚本，本地 HTTP 服务代替广告监测服务器。
 * 运行：mvn -q test -Dtest=VideoAdExample
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdExample
{
    private WebView webView;

    @Test
    public void run() throws Exception
    {
        // Requests arrive on server threads while the test thread reads the list, hence a
        // thread-safe list.
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            System.out.println("  tracking server got: GET " + exchange.getRequestURI());
            received.add(exchange.getRequestURI().toString());
            // A 204 status with length -1 sends headers only, with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        activity.setContentView(webView);
        // The controller registers its trigger object on this WebView, and page looks it up there.
        VideoController controller = new VideoController(webView);
        String ad = "{\"video_url\":\"https://example.com/ad.mp4\","
                + "\"video_play_begin_trackers\":[\"" + base + "/begin\"],"
                + "\"video_play_ended_trackers\":[\"" + base + "/end?time=__VIDEO_TIME__&end=__END_TIME__&type=__TYPE__&status=__STATUS__\"],"
                + "\"video_play_break_trackers\":[\"" + base + "/break?time=__VIDEO_TIME__&end=__END_TIME__&type=__TYPE__&status=__STATUS__\"]}";
        System.out.println("ad response: " + ad);
        // video_url is non-empty, so hasVideo should print true.
        controller.init(new AdResponse(ad));
        System.out.println("hasVideo: " + controller.hasVideo());

        controller.setAdVideoListener(new AdVideoListener()
        {
            public void onVideoLoad(VideoController.Metadata data)
            {
                System.out.println("  listener: onVideoLoad " + data);
            }

            public void onVideoStart()
            {
                System.out.println("  listener: onVideoStart");
            }

            public void onVideoPlay()
            {
                System.out.println("  listener: onVideoPlay");
            }

            public void onVideoPause()
            {
                System.out.println("  listener: onVideoPause");
            }

            public void onVideoEnd()
            {
                System.out.println("  listener: onVideoEnd");
            }

            public void onVideoVolumeChange(double volume, boolean muted)
            {
                System.out.println("  listener: onVideoVolumeChange " + volume + " " + muted);
            }

            public void onVideoTimeUpdate(double currentTime, double duration)
            {
                System.out.println("  listener: onVideoTimeUpdate " + currentTime + " / " + duration);
            }

            public void onVideoError()
            {
                System.out.println("  listener: onVideoError");
            }

            public void onVideoBreak()
            {
                System.out.println("  listener: onVideoBreak");
            }
        });

        // Each control loads JavaScript into the WebView instead of calling the page directly, and
        // the last loaded URL shows which script ran.
        controller.play();
        System.out.println("play() loaded: " + shadowOf(webView).getLastLoadedUrl());
        controller.pause();
        System.out.println("pause() loaded: " + shadowOf(webView).getLastLoadedUrl());
        controller.mute(true);
        System.out.println("mute(true) loaded: " + shadowOf(webView).getLastLoadedUrl());

        // The metadata sets duration 15.4. With the time update to 6.8 below, the end and break
        // trackers get time=15 and end=6 after flooring, and type and status come from the
        // metadata at the moment each event fires.
        page("callOnVideoLoad", "{\"currentTime\":0,\"duration\":15.4,\"videoWidth\":1280,\"videoHeight\":720,"
                + "\"autoplay\":true,\"muted\":true,\"volume\":1}");
        page("callOnVideoStart");
        page("callOnVideoTimeUpdate", 6.8, 15.4);
        page("callOnVideoPause");
        page("callOnVideoPlay");
        page("callOnVideoEnd");
        // A break after the end fires the third tracker.
        page("callOnVideoBreak");

        VideoController.Metadata metadata = controller.getMetadata();
        System.out.println("isPlaying: " + controller.isPlaying() + ", isEnded: " + controller.isEnded());
        System.out.println("metadata type: " + metadata.getType() + ", status: " + metadata.getStatus()
                + ", currentTime: " + metadata.getCurrentTime());
        // Waits up to 50 × 100 ms = 5 s for begin, end and break to reach the server, because
        // tracker requests go out on a background thread.
        for (int i = 0; i < 50 && received.size() < 3; i++) {
            Thread.sleep(100);
        }
        System.out.println("tracker requests: " + received);
        server.stop(0);
    }

    /** 广告页面的脚本：调用以 priviliaVideoEventTrigger 注册的对象 */
    private void page(String name, Object... args) throws Exception
    {
        System.out.println("page: " + name);
        // Every public method with the given name is invoked with args. The args must match the
        // parameter types, so the time update passes double values.
        Object trigger = shadowOf(webView).getJavascriptInterface("priviliaVideoEventTrigger");
        for (Method method : trigger.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(trigger, args);
            }
        }
        // Idling runs the callbacks the controller posted to the main looper, and the sleep gives
        // the tracker thread time to send.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}
