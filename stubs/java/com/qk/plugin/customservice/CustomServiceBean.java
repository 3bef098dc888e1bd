// Replacement for the customer-service plugin's CustomServiceBean (service SDK, not available here): the player and role shown in chat.
package com.qk.plugin.customservice;

public class CustomServiceBean {

    private String uid;
    private String username;
    private String rolebalance;
    private String nickNameId;
    private String nickName;
    private String productCode;
    private String vipLevel;
    private boolean showUploadPhoto;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setRolebalance(String rolebalance) {
        this.rolebalance = rolebalance;
    }

    public String getNickNameId() {
        return nickNameId;
    }

    public void setNickNameId(String nickNameId) {
        this.nickNameId = nickNameId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public void setShowUploadPhoto(boolean showUploadPhoto) {
        this.showUploadPhoto = showUploadPhoto;
    }
}
