/*
 * Connects a video element in a WebView page with Android code in both directions. Java controls
 * playback by loading javascript: URLs that act on the page's first video element. Page script
 * reports events back by calling a Trigger object registered as a JavaScript interface. Each event
 * updates the shared playing and ended flags and the parsed Metadata, may fire tracking through
 * the AdResponse given to init, and then posts the matching listener callback to the WebView.
 * Until init runs, hasVideo returns false and no tracking is sent.
 */
package com.privilia.ads.sdk;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频控制器
 */
public final class VideoController
{
    /**
     * 视频元数据
     */
    public static class Metadata
    {
        /**
         * 仅首次加载视频时的元数据
         */
        public final static int TYPE_FIRST_PLAY = 1;
        /**
         * 自然播放或暂停后继续播放的元数据
         */
        public final static int TYPE_CONTINUE_PLAY = 2;
        /**
         * 视频播放结束后再次播放的元数据
         */
        public final static int TYPE_REPLAY = 3;
        /**
         * 正常状态的元数据
         */
        public final static int STATUS_NORMAL = 0;
        /**
         * 正在加载状态的元数据
         */
        public final static int STATUS_LOADING = 1;
        /**
         * 视频播放错误状态的元数据
         */
        public final static int STATUS_ERROR = 2;

        /**
         * Starts as TYPE_FIRST_PLAY, becomes TYPE_CONTINUE_PLAY on any pause event, and becomes
         * TYPE_REPLAY when an end event arrives after an earlier one; nothing sets it back.
         */
        private int type;
        /**
         * Starts as STATUS_LOADING; a play event sets STATUS_NORMAL and an error event sets
         * STATUS_ERROR, and a later play event sets STATUS_NORMAL again.
         */
        private int status;
        /**
         * Set on the first end event and never cleared; it is used only to detect a second end
         * event, unlike the controller's own ended flag, which start, play and time updates clear.
         */
        private boolean ended;
        /**
         * The raw JSON is kept so that toString returns exactly the text the page sent at load.
         */
        private String data;
        private double currentTime;
        private double duration;
        private double videoWidth;
        private double videoHeight;
        private boolean autoplay;
        private boolean muted;
        private double volume;

        /**
         * Every key read here is required: a missing key or a value of the wrong type throws
         * JSONException, and no Metadata is created.
         */
        Metadata(String data) throws JSONException
        {
            this.type = TYPE_FIRST_PLAY;
            this.status = STATUS_LOADING;
            this.ended = false;

            this.data = data;
            JSONObject json = new JSONObject(data);
            // Later events overwrite currentTime, volume and muted in place; duration, videoWidth,
            // videoHeight and autoplay keep their load-time values.
            this.currentTime = json.getDouble("currentTime");
            this.duration = json.getDouble("duration");
            this.videoWidth = json.getDouble("videoWidth");
            this.videoHeight = json.getDouble("videoHeight");
            this.autoplay = json.getBoolean("autoplay");
            this.muted = json.getBoolean("muted");
            this.volume = json.getDouble("volume");
        }

        /**
         * 获取当前播放时间
         *
         * @return 当前播放时间
         */
        public double getCurrentTime()
        {
            return currentTime;
        }

        /**
         * 获取视频时长
         *
         * @return 视频时长
         */
        public double getDuration()
        {
            return duration;
        }

        /**
         * 获取视频宽度
         *
         * @return 视频宽度
         */
        public double getVideoWidth()
        {
            return videoWidth;
        }

        /**
         * 获取视频高度
         *
         * @return 视频高度
         */
        public double getVideoHeight()
        {
            return videoHeight;
        }

        /**
         * 是否自动播放
         *
         * @return 是否自动播放
         */
        public boolean isAutoplay()
        {
            return autoplay;
        }

        /**
         * 是否静音
         *
         * @return 是否静音
         */
        public boolean isMuted()
        {
            return muted;
        }

        /**
         * 获取音量
         *
         * @return 音量
         */
        public double getVolume()
        {
            return volume;
        }

        /**
         * 获取元数据类型
         *
         * @return 元数据类型
         */
        public int getType()
        {
            return type;
        }

        /**
         * 获取元数据状态
         *
         * @return 元数据状态
         */
        public int getStatus()
        {
            return status;
        }

        @Override
        public String toString()
        {
            // This returns the load-time JSON, so it does not show the currentTime, volume or
            // muted updates held in the fields.
            return data;
        }
    }

    // 视频组件
    private final WebView webView;
    // 广告响应
    private AdResponse response;
    // 供网页脚本回调的视频事件触发器
    private final Trigger trigger;
    // 播放状态和播放结束
    private volatile boolean playing;
    /**
     * Both flags are volatile because the bridge event methods write them, and isPlaying and
     * isEnded may read them from another thread.
     */
    private volatile boolean ended;

    /**
     * Every call* method runs off the UI thread, so listener calls are posted to the WebView's
     * thread, to the listener that was set when the event arrived.
     */
    private class Trigger
    {
        // 视频数据回调
        private AdVideoListener adVideoListener;
        // 视频元数据
        private Metadata metadata;

        AdVideoListener getAdVideoListener()
        {
            return adVideoListener;
        }

        void setAdVideoListener(AdVideoListener adVideoListener)
        {
            this.adVideoListener = adVideoListener;
        }

        @JavascriptInterface
        public void callOnVideoLoad(String metadataJsonString)
        {
            // Only the first successful load is kept, so later load events (for example, on
            // replay) cannot replace metadata; if parsing failed, metadata is still null and a
            // later load event tries again.
            if (metadata != null)
                return;

            try {
                metadata = new Metadata(metadataJsonString);
            } catch (JSONException e) {
                // If parsing fails, metadata stays null and the code below still calls
                // onVideoLoad, passing null.
                Logging.e("Video Metadata", e);
            }

            // The posted lambda captures this local copy; when no listener is set, nothing is
            // posted.
            AdVideoListener listener = adVideoListener;
            if (listener == null)
                return;

            try {
                // The callback runs later on the WebView's thread, so this catch covers only a
                // failure of post itself, not exceptions thrown by the listener.
                webView.post(() -> listener.onVideoLoad(metadata));
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }

        @JavascriptInterface
        public void callOnVideoStart()
        {
            playing = true;
            ended = false;

            if (response != null) {
                // Begin trackers fire on every start event, whether or not metadata has loaded,
                // but only after init has supplied a response.
                response.trackReport("video_play_begin_trackers");
            }

            AdVideoListener listener = adVideoListener;
            if (listener == null)
                return;

            try {
                webView.post(() -> listener.onVideoStart());
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }

        @JavascriptInterface
        public void callOnVideoPlay()
        {
            playing = true;
            ended = false;

            if (metadata != null) {
                // A play event clears an earlier STATUS_ERROR back to STATUS_NORMAL.
                metadata.status = Metadata.STATUS_NORMAL;
            }

            AdVideoListener listener = adVideoListener;
            if (listener == null)
                return;

            try {
                webView.post(() -> listener.onVideoPlay());
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }

        @JavascriptInterface
        public void callOnVideoPause()
        {
            playing = false;

            if (metadata != null) {
                // After any pause, later playback reports TYPE_CONTINUE_PLAY until a second end
                // event switches it to TYPE_REPLAY.
                metadata.type = Metadata.TYPE_CONTINUE_PLAY;
            }

            AdVideoListener listener = adVideoListener;
            if (listener == null)
                return;

            try {
                webView.post(() -> listener.onVideoPause());
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }

        @JavascriptInterface
        public void callOnVideoEnd()
        {
            playing = false;
            ended = true;

            if (metadata != null) {
                // Example: the first end event only sets ended to true; the second end event sees
                // true and sets type to TYPE_REPLAY.
                if (metadata.ended) {
                    metadata.type = Metadata.TYPE_REPLAY;
                }
                metadata.ended = true;
            }

            if (response != null) {
                // Metadata may still be null here if no load event arrived or parsing failed.
                response.videoTrackReport("video_play_ended_trackers", metadata);
            }

            AdVideoListener listener = adVideoListener;
            if (listener == null)
                return;

            try {
                webView.post(() -> listener.onVideoEnd());
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }

        @JavascriptInterface
        public void callOnVideoVolumeChange(double volume, boolean muted)
        {
            if (metadata != null) {
                // The values go into metadata only after a load; the listener receives them either
                // way.
                metadata.volume = volume;
                metadata.muted = muted;
            }

            AdVideoListener listener = adVideoListener;
            if (listener == null)
                return;

            try {
                webView.post(() -> listener.onVideoVolumeChange(volume, muted));
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }

        @JavascriptInterface
        public void callOnVideoTimeUpdate(double currentTime, double duration)
        {
            // Time updates also set playing and clear ended, so isPlaying becomes true even if no
            // play event arrives.
            playing = true;
            ended = false;

            if (metadata != null) {
                // Only currentTime is stored; the duration argument goes to the listener and is
                // not written into metadata.
                metadata.currentTime = currentTime;
            }

            AdVideoListener listener = adVideoListener;
            if (listener == null)
                return;

            try {
                webView.post(() -> listener.onVideoTimeUpdate(currentTime, duration));
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }

        @JavascriptInterface
        public void callOnVideoError()
        {
            // An error clears playing but leaves ended unchanged.
            playing = false;

            if (metadata != null) {
                metadata.status = Metadata.STATUS_ERROR;
            }

            AdVideoListener listener = adVideoListener;
            if (listener == null)
                return;

            try {
                webView.post(() -> listener.onVideoError());
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }

        @JavascriptInterface
        public void callOnVideoBreak()
        {
            playing = false;

            if (response != null) {
                // Break trackers receive whatever metadata exists, which may be null.
                response.videoTrackReport("video_play_break_trackers", metadata);
            }

            AdVideoListener listener = adVideoListener;
            if (listener == null)
                return;

            try {
                webView.post(() -> listener.onVideoBreak());
            } catch (Throwable e) {
                Logging.w("AdVideoListener", e);
            }
        }
    }

    VideoController(WebView webView)
    {
        this.webView = webView;

        // The Trigger must exist before it is registered; page script reaches it under the name
        // priviliaVideoEventTrigger.
        this.trigger = new Trigger();
        this.playing = false;
        this.ended = false;
        this.webView.addJavascriptInterface(trigger, "priviliaVideoEventTrigger");
    }

    void init(AdResponse response)
    {
        // Event methods read response each time they run, so tracking uses whichever response was
        // set most recently.
        this.response = response;
    }

    /**
     * 判断当前广告是否有视频
     *
     * @return 当前广告是否有视频
     */
    public boolean hasVideo()
    {
        return response != null && response.hasVideo();
    }

    /**
     * 开启/继续播放视频
     */
    public void play()
    {
        // This acts only on the first video element, does nothing if the page has none, and
        // returns no result; the new state is seen only when the page's events arrive.
        webView.loadUrl("javascript:if (document.getElementsByTagName('video').length > 0) document.getElementsByTagName('video')[0].play();");
    }

    /**
     * 暂停播放视频
     */
    public void pause()
    {
        webView.loadUrl("javascript:if (document.getElementsByTagName('video').length > 0) document.getElementsByTagName('video')[0].pause();");
    }

    /**
     * 静音/取消静音
     *
     * @param state 是否静音
     */
    public void mute(boolean state)
    {
        // The boolean is concatenated as the JavaScript literal true or false.
        webView.loadUrl("javascript:if (document.getElementsByTagName('video').length > 0) document.getElementsByTagName('video')[0].muted = " + state + ";");
    }

    /**
     * 由本 SDK 提供的广告视频回调监听器 {@link AdVideoListener} 对广告视频播放状态进行监听。
     * 当视频开始播放或者播放中断时，SDK 能够通过视频回调监听器收到该视频事件。
     * 当监听到视频事件时，通过后台上报相关监测数据完成视频监测。
     *
     * <pre class="prettyprint">{@code
     *   videoController.setAdVideoListener(new AdVideoListener() {
     *     public void onVideoLoad(VideoController.Metadata data) {
     *       // 视频数据加载
     *     }
     *
     *     public void onVideoStart() {
     *       // 视频开始播放
     *     }
     *
     *     public void onVideoPlay() {
     *       // 视频播放中
     *     }
     *
     *     public void onVideoPause() {
     *       // 视频播放暂停
     *     }
     *
     *     public void onVideoEnd() {
     *       // 视频播放结束
     *     }
     *
     *     public void onVideoError() {
     *       // 视频播放错误
     *     }
     *
     *     public void onVideoBreak() {
     *       // 视频播放中断
     *     }
     *
     *   });
     * }</pre>
     *
     * @return 广告视频回调监听器
     */
    public AdVideoListener getAdVideoListener()
    {
        // The listener lives in the Trigger so that the bridge methods read the current value
        // directly when an event arrives.
        return trigger.getAdVideoListener();
    }

    /**
     * 传入实现广告视频回调监听器 {@link AdVideoListener} 的对象，对广告视频播放状态进行监听。
     *
     * @param adVideoListener 实现广告视频回调监听器的对象
     */
    public void setAdVideoListener(AdVideoListener adVideoListener)
    {
        // Passing null stops callbacks; state and tracking updates still happen.
        trigger.setAdVideoListener(adVideoListener);
    }

    /**
     * 视频播放状态
     *
     * @return 视频是否播放中
     */
    public boolean isPlaying()
    {
        // This reflects the last event the page reported, not calls to play or pause.
        return playing;
    }

    /**
     * 视频播放结束
     *
     * @return 视频是否播放结束
     */
    public boolean isEnded()
    {
        return ended;
    }

    /**
     * 获取视频元数据
     *
     * @return 视频元数据
     */
    public Metadata getMetadata()
    {
        // This returns null until a load event parses successfully; after that it returns the live
        // object that later events keep changing.
        return trigger.metadata;
    }
}
