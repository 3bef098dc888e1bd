/*
 * Holds the comment list that NetUtil.getCommit parses from a reply; each Data carries one
 * comment's text, the sender's nickname and an icon. fastjson fills the objects through their
 * setters, so setter names have to match the keys in the reply.
 */
package com.quicksdk.videoplay;

import java.util.ArrayList;
import java.util.List;

// One video's comments, parsed with fastjson; the list is mutable so new comments can be inserted.
public class CommitData {
    /**
     * Starts as an empty list, so getData is not null when the reply has no data key.
     */
    private List<Data> data = new ArrayList<>();

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    public static class Data {
        private String autherIcon;
        private String comment;
        private String sendNickName;

        public String getAutherIcon() {
            return autherIcon;
        }

        public void setAutherIcon(String autherIcon) {
            this.autherIcon = autherIcon;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public String getSendNickName() {
            return sendNickName;
        }

        public void setSendNickName(String sendNickName) {
            this.sendNickName = sendNickName;
        }
    }
}
