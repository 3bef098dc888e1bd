// Stand-in for the Qiniu short-video SDK's PLVideoSaveListener (video codec SDK, not available here): save callbacks.
package com.qiniu.pili.droid.shortvideo;

public interface PLVideoSaveListener {

    void onSaveVideoSuccess(String destFile);

    void onSaveVideoFailed(int errorCode);

    void onSaveVideoCanceled();

    void onProgressUpdate(float percentage);
}
