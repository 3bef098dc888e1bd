/*
 * Serializable description of one file to download, carried as the fileInfo extra of the intents
 * DownloadService reads. It holds the source url, the file's name under the download directory,
 * the owning package name, and the icon and display name that are copied into the progress row.
 * Fields are set once in the constructor and only read afterwards.
 */
package com.quicksdk.download.entitis;

import java.io.Serializable;

public class FileInfo implements Serializable {
    private int id;
    private String url;
    private String fileName;
    private String packageName;
    /**
     * When ACTION_RESTART_ALL rebuilds a FileInfo from a row, length is the row's end + 1 and
     * finished is its stored offset.
     */
    private int length;
    private int finished;
    private String icon;
    private String showName;

    public FileInfo(int id, String url, String fileName, String packageName, int length, int finished,
                    String icon, String showName) {
        this.id = id;
        this.url = url;
        this.fileName = fileName;
        this.packageName = packageName;
        this.length = length;
        this.finished = finished;
        this.icon = icon;
        this.showName = showName;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getLength() {
        return length;
    }

    public int getFinished() {
        return finished;
    }

    public String getIcon() {
        return icon;
    }

    public String getShowName() {
        return showName;
    }
}
