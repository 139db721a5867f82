package com.privilia.ads.sdk;

/**
 * 广告视频回调监听器
 */
public interface AdVideoListener
{
    /** 视频数据加载 */
    void onVideoLoad(VideoController.Metadata data);

    /** 视频开始播放 */
    void onVideoStart();

    /** 视频播放中 */
    void onVideoPlay();

    /** 视频播放暂停 */
    void onVideoPause();

    /** 视频播放结束 */
    void onVideoEnd();

    /** 视频音量变化 */
    void onVideoVolumeChange(double volume, boolean muted);

    /** 视频播放进度更新 */
    void onVideoTimeUpdate(double currentTime, double duration);

    /** 视频播放错误 */
    void onVideoError();

    /** 视频播放中断 */
    void onVideoBreak();
}
