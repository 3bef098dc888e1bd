package com.quicksdk.videoplay;

/**
 * 监听recyclerView的滑动状态
 */
public interface OnViewPagerListener {


    /**
     * 初始化完成
     */
    void onInitComplete();

    /**
     * 释放视频播放
     *
     * @param isNext 是否是下一个
     * @param position
     */
    void onPageRelease(boolean isNext, int position);

    /**
     * 选中视频播放
     *
     * @param position
     * @param isBottom
     */
    void onPageSelected(int position, boolean isBottom);
}
