/*
 * Wraps the ad server's JSON reply, answers whether it carries a video, and fires the tracking
 * URLs stored under a given key. The URLs in a tracker array have their macros filled from the
 * optional video metadata on the calling thread. A new background thread then requests each URL in
 * order, logging and skipping any that fail.
 */
package com.privilia.ads.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 广告响应
 */
final class AdResponse
{
    // 广告服务器返回的数据
    private final JSONObject json;

    /**
     * Throws JSONException if the data is not a JSON object, so a constructed response always has
     * parsed JSON.
     */
    AdResponse(String data) throws JSONException
    {
        this.json = new JSONObject(data);
    }

    boolean hasVideo()
    {
        // Only a non-empty string counts as a video; a missing key, a null or a number all give
        // false.
        Object videoUrl = json.opt("video_url");
        return videoUrl instanceof String && !((String) videoUrl).isEmpty();
    }

    void trackReport(String key)
    {
        videoTrackReport(key, null);
    }

    void videoTrackReport(String key, VideoController.Metadata metadata)
    {
        JSONArray trackers = json.optJSONArray(key);
        // A missing key, or one whose value is not an array, reports nothing.
        if (trackers == null)
            return;

        // Macros take the metadata's values now, before it changes with later events.
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < trackers.length(); i++) {
            String url = trackers.optString(i);
            if (metadata != null) {
                // Times are floored to whole seconds, so a duration of 30.7 becomes 30 and a
                // current time of 12.9 becomes 12.
                url = url.replace("__VIDEO_TIME__", String.valueOf((long) Math.floor(metadata.getDuration())))
                        .replace("__END_TIME__", String.valueOf((long) Math.floor(metadata.getCurrentTime())))
                        .replace("__TYPE__", String.valueOf(metadata.getType()))
                        .replace("__STATUS__", String.valueOf(metadata.getStatus()));
            }
            urls.add(url);
        }

        // Android allows no network on the UI thread.
        new Thread(() -> {
            for (String url : urls) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Reading the response code makes the GET actually go out; the body is
                    // ignored.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (IOException e) {
                    Logging.w("Track Report", e);
                }
            }
        }).start();
    }
}
