package com.quicksdk.videoplay;

// Holds the video list and the open video's comments between the web page and VideoPlayActivity.
public class VideoManager {
    private static VideoManager instance;
    private VideoData videoData;
    private CommitData commitData;

    public static synchronized VideoManager getInstance() {
        if (instance == null) {
            instance = new VideoManager();
        }
        return instance;
    }

    public VideoData getVideoData() {
        return videoData;
    }

    public void setVideoData(VideoData videoData) {
        this.videoData = videoData;
    }

    public CommitData getCommitData() {
        return commitData;
    }

    public void setCommitData(CommitData commitData) {
        this.commitData = commitData;
    }
}
