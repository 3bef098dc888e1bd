/*
 * Mutable record mirroring one row of thread_info, filled either by the DAO query or by
 * DownloadService when a download starts. The constructor takes the columns known at creation.
 * Save path, the downloaded flag and the change time are set afterwards through setters, and id is
 * replaced with the row id once the row is inserted.
 */
package com.quicksdk.download.entitis;

// One downloaded byte range of a file: end is inclusive, finished is the absolute offset reached.
public class ThreadInfo {
    private int id;
    private String url;
    private int start;
    /**
     * Total length minus one once the length is known, and -1 while it is not, so end + 1 gives
     * the byte count; for a 1000-byte file end is 999.
     */
    private int end;
    /**
     * finished equal to end + 1 means every byte has been written.
     */
    private int finished;
    private String packageName;
    private String icon;
    private String showName;
    private String savePath;
    /**
     * 0 while in progress, 1 once the whole file is written.
     */
    private int isDownloaded;
    private long lastChangeTime; // seconds

    public ThreadInfo(int id, String url, int start, int end, int finished, String packageName,
                      String icon, String showName) {
        this.id = id;
        this.url = url;
        this.start = start;
        this.end = end;
        this.finished = finished;
        this.packageName = packageName;
        this.icon = icon;
        this.showName = showName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIcon() {
        return icon;
    }

    public String getShowName() {
        return showName;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public int getIsDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(int isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public long getLastChangeTime() {
        return lastChangeTime;
    }

    public void setLastChangeTime(long lastChangeTime) {
        this.lastChangeTime = lastChangeTime;
    }
}
