/*
 * Holds a response made of a status flag, a message and a list of video entries. Each entry
 * carries an author name and icon, a video source, a poster, notes, an id, like and comment
 * counts, and a like flag. There are only plain getters and setters with no checks, so unset
 * fields stay null, false or 0.
 */
package com.quicksdk.videoplay;

import java.util.List;

public class VideoData {
    private boolean status;
    private String message;
    private List<Data> data;

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean getStatus() {
        return status;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    public List<Data> getData() {
        return data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Data is a non-static inner class, so each instance is tied to an enclosing VideoData and
     * cannot be created without one.
     */
    public class Data {
        private String autherIcon;
        private String videoSrc;
        private String auther;
        private String notes;
        private String poster;
        /**
         * likeNum is an int, while commentNum below is a String, so the comment count needs
         * parsing before any arithmetic.
         */
        private int likeNum;
        private String id;
        private String commentNum;
        /**
         * Stored as an int rather than a boolean, and it is 0 until set.
         */
        private int isMyLike;


        public int getIsMyLike() {
            return isMyLike;
        }

        public void setIsMyLike(int isMyLike) {
            this.isMyLike = isMyLike;
        }
        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setCommentNum(String commentNum) {
            this.commentNum = commentNum;
        }

        public String getCommentNum() {
            return commentNum;
        }

        public void setAuther(String auther) {
            this.auther = auther;
        }

        public String getAuther() {
            return auther;
        }

        public void setVideoSrc(String videoSrc) {
            this.videoSrc = videoSrc;
        }

        public String getVideoSrc() {
            return videoSrc;
        }

        public void setNotes(String notes) {
            this.notes = notes;
        }

        public String getNotes() {
            return notes;
        }

        public void setPoster(String poster) {
            this.poster = poster;
        }

        public String getPoster() {
            return poster;
        }

        public void setLikeNum(int likeNum) {
            this.likeNum = likeNum;
        }

        public int getLikeNum() {
            return likeNum;
        }

        public void setAutherIcon(String autherIcon) {
            this.autherIcon = autherIcon;
        }

        public String getAutherIcon() {
            return autherIcon;
        }
    }
}
