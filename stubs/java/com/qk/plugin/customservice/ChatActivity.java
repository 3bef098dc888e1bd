// Stand-in for the customer-service plugin's ChatActivity (service SDK, not available here): a plain screen showing the user and role.
package com.qk.plugin.customservice;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomServiceBean bean = QKCustomService.getInstance().getCustomServiceBean();
        TextView text = new TextView(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setTextSize(16);
        if (bean != null) {
            text.setText("用户: " + bean.getUsername() + " (" + bean.getUid() + ")\n"
                    + "角色: " + bean.getNickName() + " (" + bean.getNickNameId() + ")\n"
                    + "VIP: " + bean.getVipLevel());
        }
        setContentView(text);
    }
}
