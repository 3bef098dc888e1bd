package com.quicksdk.download.db;

import com.quicksdk.download.entitis.ThreadInfo;

import java.util.List;

public interface ThreadDAO {
    // Stores a new row and gives the ThreadInfo its row id.
    void insertThread(ThreadInfo info);

    // Writes end, finished, isDownloaded and lastChangeTime of the row with info's id; answers the rows changed.
    int updateThread(ThreadInfo info);

    List<ThreadInfo> queryThreads(String packageName);

    List<ThreadInfo> getRuningDownTask();

    void deleteThread(String packageName);

    void deleteThreadBypkName(String packageName);

    void deleteThreadById(String id);
}
