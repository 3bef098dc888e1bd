/*
 * Shows a password screen for a coin payment. It reads the amount, balance and request params from
 * the launching Intent, takes a numeric password, and reports the result to the JavaScript side
 * with GBUtils.callJsFunc and an action name. A full password is hashed with GBUtils.getMD5Str,
 * added to the params as payPass and sent as completePayPassword. The forgot text sends payCancel
 * and the close button sends closePayPassWindow. The isOrdering flag is shared by the listener and
 * the handler, so a second full password is ignored until a handler message resets the flag.
 */
package com.torrora.and.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.torrora.and.PassWordEditText;
import com.torrora.and.utils.GBUtils;

import org.json.JSONObject;

public class SdkCoinPayActivity extends Activity {

    private PassWordEditText passWordEditText;
    private TextView forgetText, amountText, banlanceText;
    private Button close;
    /**
     * Set to true when a full password is submitted, and set back to false by a handler message
     * with what 1 or 2; while it is true, passwordFull does nothing.
     */
    private boolean isOrdering = false;
    /**
     * Message what 1 closes the screen; message what 2 keeps it open, clears the typed digits and
     * allows a new attempt.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    finish();
                    isOrdering = false;
                    break;
                case 2:
                    SdkCoinPayActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isOrdering = false;
                            passWordEditText.setText("");
                        }
                    });
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GBUtils.getResId(this, "R.layout.qg_fragment_sdkcoins_pay_layout"));
        // Gives the handler to the shared GBUtils instance, so messages sent from there can close
        // or reset this screen.
        GBUtils.getInstance().setHandler(handler);

        // 初始化控件
        initViews();

        // 设置金额信息
        setupAmountInfo();

        // 设置密码监听器
        setupPasswordListener();

        // 设置点击事件
        setupClickListeners();

        // 设置密码输入
        setupPasswordInput();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        amountText = findViewById(GBUtils.getResId(this, "R.id.qg_sdkcoins_amount"));
        banlanceText = findViewById(GBUtils.getResId(this, "R.id.qg_sdkcoins_balance"));
        passWordEditText = findViewById(GBUtils.getResId(this, "R.id.qg_sdkcoins_edit"));
        forgetText = findViewById(GBUtils.getResId(this, "R.id.qg_sdkcoins_forgetPassword"));
        close = findViewById(GBUtils.getResId(this, "R.id.qg_sdkcoins_close"));
    }

    /**
     * 设置金额信息
     */
    private void setupAmountInfo() {
        String amount = getIntent().getStringExtra("amount");
        String balance = getIntent().getStringExtra("banlance");

        // Both extras must be present; if either one is null, neither text is set and the layout's
        // own texts stay.
        if (amount != null && balance != null) {
            amountText.setText(amount);
            banlanceText.setText("余额(" + balance + ")");
        }
    }

    /**
     * 设置密码监听器
     */
    private void setupPasswordListener() {
        passWordEditText.setOnPasswordFullListener(new PassWordEditText.PasswordFullListener() {
            @Override
            public void passwordChanged(String password) {
            }

            @Override
            public void passwordFull(final String password) {
                // Stops a second submission while one is still pending.
                if (!isOrdering) {
                    isOrdering = true;
                    try {
                        final JSONObject jsonObject = new JSONObject();
                        // The params extra must hold a JSON object string; if it is null or
                        // malformed, the exception is logged, nothing is sent and the screen stays
                        // open.
                        JSONObject json = new JSONObject(getIntent().getStringExtra("params"));
                        GBUtils.getInstance();
                        // Only the string returned by getMD5Str goes into payPass; the typed
                        // digits are not added to the request.
                        json.put("payPass", GBUtils.getMD5Str(password));

                        jsonObject.put("action", "completePayPassword");
                        jsonObject.put("params", json);
                        // The call to the JavaScript side is posted to the UI thread; the entry is
                        // cleared and the screen finishes right after posting, without waiting for
                        // a reply.
                        SdkCoinPayActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GBUtils.getInstance();
                                GBUtils.callJsFunc(jsonObject);
                            }
                        });
                        passWordEditText.setText("");
                        finish();
                    } catch (Exception e) {
                        Log.e("gamebox", "Password full error:" + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 设置点击事件
     */
    private void setupClickListeners() {
        // 忘记密码点击事件
        forgetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // The forgot link sends the cancel action, the same as abandoning the payment;
                    // finish still runs if building or sending the message throws.
                    jsonObject.put("action", "payCancel");
                    GBUtils.callJsFunc(jsonObject);
                    passWordEditText.setText("");
                } catch (Exception e) {
                    Log.e("gamebox", "payCancel error:" + e.toString());
                    e.printStackTrace();
                }
                finish();
            }
        });

        // 关闭按钮点击事件
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // Tells the JavaScript side the window was closed, then always finishes, even
                    // on failure.
                    jsonObject.put("action", "closePayPassWindow");
                    GBUtils.getInstance();
                    GBUtils.callJsFunc(jsonObject);
                    passWordEditText.setText("");
                } catch (Exception e) {
                    Log.e("gamebox", "setPayPass error:" + e.toString());
                    e.printStackTrace();
                }
                finish();
            }
        });
    }

    /**
     * 设置密码输入
     */
    private void setupPasswordInput() {
        passWordEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps entry at six characters, and the input type allows digits only.
        passWordEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        passWordEditText.setFocusable(true);
        passWordEditText.setFocusableInTouchMode(true);
        passWordEditText.requestFocus();

        // 设置软键盘
        InputMethodManager inputManager =
                (InputMethodManager) passWordEditText.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up at once, and the window mode keeps it visible while the
        // screen is shown.
        inputManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
        inputManager.showSoftInput(passWordEditText, 0);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed, so the close button, the forgot link, a full password or a handler
        // message are the only ways this screen ends.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
