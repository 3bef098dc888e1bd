// Replacement for PictureSelector 2.x (media picker library, not available here): opens the system picker or camera and reads its result.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureSelector {

    private static Context appContext;
    // the file the camera was asked to write, until its result is read
    private static File cameraFile;

    private final Activity activity;
    private int mode = PictureMimeType.ofImage();
    private int maxSelectNum = 1;
    private boolean camera;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new PictureSelector(activity);
    }

    public PictureSelector openGallery(int mode) {
        this.mode = mode;
        return this;
    }

    public PictureSelector openCamera(int mode) {
        this.mode = mode;
        this.camera = true;
        return this;
    }

    /**
     * isCamera, isGif, previewImage, compress and compressMaxKB ignore their argument here; in
     * PictureSelector they control the camera tile, GIFs, preview and compression.
     */
    public PictureSelector isCamera(boolean camera) {
        return this;
    }

    public PictureSelector maxSelectNum(int max) {
        this.maxSelectNum = max;
        return this;
    }

    public PictureSelector isGif(boolean gif) {
        return this;
    }

    public PictureSelector previewImage(boolean preview) {
        return this;
    }

    public PictureSelector compress(boolean compress) {
        return this;
    }

    public PictureSelector compressMaxKB(int kb) {
        return this;
    }

    public void forResult(int requestCode) {
        cameraFile = null;
        if (camera) {
            boolean video = mode == PictureMimeType.ofVideo();
            File dir = new File(activity.getCacheDir(), "camera");
            dir.mkdirs();
            cameraFile = new File(dir, System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
            Intent shot = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            shot.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", cameraFile));
            shot.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(shot, requestCode);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mode == PictureMimeType.ofVideo() ? "video/*"
                : mode == PictureMimeType.ofImage() ? "image/*" : "*/*");
        // Unlike PictureSelector, which caps the pick at maxSelectNum, any value above 1 only lets
        // the system picker return several items, with no cap.
        if (maxSelectNum > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> list = new ArrayList<>();
        if (cameraFile != null) {   // the camera wrote the shot where it was asked
            list.add(toMedia(Uri.fromFile(cameraFile)));
            cameraFile = null;
            return list;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                list.add(toMedia(clip.getItemAt(i).getUri()));
            }
        } else if (data.getData() != null) {
            list.add(toMedia(data.getData()));
        }
        return list;
    }

    // file:// items give their file path, others (content://) their uri string.
    private static LocalMedia toMedia(Uri uri) {
        boolean isFile = "file".equals(uri.getScheme());
        String path = isFile ? uri.getPath() : uri.toString();
        String type = isFile || appContext == null ? null : appContext.getContentResolver().getType(uri);
        if (type == null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase());
        }
        return new LocalMedia(path, type);
    }
}
