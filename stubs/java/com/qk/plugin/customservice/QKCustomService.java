// Replacement for the customer-service plugin's QKCustomService (service SDK, not available here): holds the bean and opens the chat screen.
package com.qk.plugin.customservice;

import android.app.Activity;
import android.content.Intent;

public class QKCustomService {

    private static final QKCustomService INSTANCE = new QKCustomService();

    private CustomServiceBean customServiceBean;

    public static QKCustomService getInstance() {
        return INSTANCE;
    }

    public void setCustomServiceBean(CustomServiceBean bean) {
        this.customServiceBean = bean;
    }

    public CustomServiceBean getCustomServiceBean() {
        return customServiceBean;
    }

    public void goChatActivity(Activity activity) {
        activity.startActivity(new Intent(activity, ChatActivity.class));
    }
}
