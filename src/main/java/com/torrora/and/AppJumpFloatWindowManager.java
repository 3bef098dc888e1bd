/*
 * Shows a small draggable floating button over an activity; tapping it launches a given app's
 * launch activity and then removes the button. showReturnButton first tears down any earlier
 * button, then tries four ways to display the same inflated layout: a view added to the activity's
 * decor view, a WindowManager overlay window, a non-cancelable Dialog, and finally a PopupWindow.
 * It stops at the first that succeeds and records which one through the use* flags.
 * hideReturnButton reads those flags to remove whichever form is live, and it is also wired to the
 * layout's close button when present. Each form has touch handling that moves the button with the
 * finger and snaps it to the nearest screen edge on release, all sharing one set of position and
 * gesture fields.
 */
package com.torrora.and;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.torrora.and.utils.GBUtils;

public class AppJumpFloatWindowManager {
    private static final String TAG = "AppJumpReturnManager";
    /**
     * Set lazily by getInstance and cleared by destroy, after which the next getInstance builds a
     * fresh manager with every field back at its default.
     */
    private static AppJumpFloatWindowManager instance;
    /**
     * Only the fourth, PopupWindow fallback assigns this; hideReturnButton treats a non-null value
     * as the default case when none of the three mode flags is set.
     */
    private PopupWindow popupWindow;
    private View popupView;
    /**
     * Set true by showReturnButton once one of the four forms is displayed, and false by
     * hideReturnButton.
     */
    private boolean isShowing = false;
    /**
     * Mode flags: after showReturnButton at most one of useActivityOverlay, useWindowManager and
     * useDialog is true, and none is true when the PopupWindow form is in use; hideReturnButton
     * clears all three.
     */
    private boolean useDialog = false;
    /**
     * The live Dialog of the third form, stored from createDialogButton's return value; null in
     * the other forms and after hide.
     */
    private Dialog dialog;
    // WindowManager相关变量
    private boolean useWindowManager = false;
    /**
     * These three are set together by createWindowManagerButton; windowParams.x and y hold the
     * overlay's position and are kept in step with currentX/currentY while dragging.
     */
    private WindowManager windowManager;
    private View floatingView;
    private WindowManager.LayoutParams windowParams;
    // Activity内悬浮模式标识
    private boolean useActivityOverlay = false;
    /**
     * Wrapper FrameLayout added to the activity's decor view; floatingContentView inside it is
     * positioned by its leftMargin/topMargin, which is what drags and edge snaps rewrite.
     */
    private FrameLayout floatingContainer;
    private View floatingContentView;
    
    // 长按拖动相关
    private float lastX, lastY;
    /**
     * Position at the last processed move; each MOVE adds the finger's step to it and then stores
     * the result back, so the button follows per-event deltas rather than one offset from the
     * press point.
     */
    private int originalX, originalY;
    /**
     * Last known top-left position in pixels of whichever form is shown; reset to (0, 200)
     * whenever a form is displayed, which is where every form is first placed, and read by all
     * edge-snap methods.
     */
    private int currentX, currentY;
    private boolean isDragging = false;
    /**
     * Gates dragging in the Dialog handler and the PopupWindow drag-area handler; set by a 500 ms
     * hold seen on a MOVE or by the Dialog return button's long click, and cleared when the finger
     * lifts.
     */
    private boolean isLongPress = false;
    /**
     * Wall-clock time of the last DOWN in the Dialog and PopupWindow drag-area handlers, compared
     * with LONG_PRESS_TIME on each MOVE.
     */
    private long touchStartTime = 0;
    private static final long LONG_PRESS_TIME = 500; // 长按判定时间500ms
    
    // 记录跳转来源的APP信息
    private String targetPackageName; // 要返回的目标APP包名


    
    /**
     * Private so instances come only from getInstance.
     */
    private AppJumpFloatWindowManager() {
    }
    
    /**
     * Double-checked creation: the lock is taken only while instance is still null, and the second
     * check inside keeps two racing callers from both constructing.
     */
    public static AppJumpFloatWindowManager getInstance() {
        if (instance == null) {
            synchronized (AppJumpFloatWindowManager.class) {
                if (instance == null) {
                    instance = new AppJumpFloatWindowManager();
                }
            }
        }
        return instance;
    }

    /**
     * 方案1：Activity内悬浮模式
     * @param activity 当前Activity
     * @param targetPackage 目标APP包名
     * @return 是否创建成功
     */
    private boolean createActivityOverlayButton(Activity activity, String targetPackage) {
        // Any exception, including a failed resource lookup or a missing return button, makes this
        // return false so showReturnButton falls through to the WindowManager form.
        try {
            // 获取Activity的根视图
            ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
            
            // 创建悬浮容器
            floatingContainer = new FrameLayout(activity);
            // WRAP_CONTENT lets the container grow to the content view's margins plus its size;
            // with no gravity set, the container sits at the decor view's top-left.
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            );
            floatingContainer.setLayoutParams(containerParams);
            
            // 加载布局
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflated without a parent, so the layout's own root size is not applied and the
            // pixel size set below is used instead.
            floatingContentView = inflater.inflate(
                GBUtils.getResId(activity,"R.layout.float_window_return_app"), null);
            
            // 设置按钮大小
            int buttonWidth = (int)(72.0f * activity.getResources().getDisplayMetrics().density);
            // Together with the width above, 72 × 32 dp converted to pixels and truncated; at
            // density 2.75 that is 198 × 88 pixels, at density 3 it is 216 × 96.
            int buttonHeight = (int)(32.0f * activity.getResources().getDisplayMetrics().density);
            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
            contentParams.leftMargin = 0;
            // 200 is raw pixels, not dp; it matches the (0, 200) start that showReturnButton
            // writes into currentX/currentY, so the first drag starts from the button's real
            // position.
            contentParams.topMargin = 200;
            floatingContentView.setLayoutParams(contentParams);
            
            // 设置按钮点击事件
            Button returnButton = floatingContentView.findViewById(GBUtils.getResId(activity,"R.id.btn_return_app"));
            // The return button is required: if its id is not found, findViewById gives null, this
            // call throws, and the whole form is abandoned; the close button and drag area below
            // are optional.
            returnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnToSourceApp(activity);
                }
            });
            
            // 设置关闭按钮
            Button closeButton = floatingContentView.findViewById(GBUtils.getResId(activity, "R.id.btn_close_return"));
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideReturnButton();
                    }
                });
            }
            
            // 设置拖动功能
            View dragContainer = floatingContentView.findViewById(GBUtils.getResId(activity, "R.id.drag_container"));
            // In this form only touches on the drag area move the button; the return button itself
            // gets no touch listener.
            if (dragContainer != null) {
                setupActivityOverlayDragFunctionality(dragContainer, activity);
            }
            
            // 添加到容器
            floatingContainer.addView(floatingContentView);
            // Attaching to the decor view is the last step, so a failure anywhere earlier leaves
            // nothing added to the activity.
            rootView.addView(floatingContainer);
            
            Log.d(TAG, "使用Activity内悬浮模式显示返回按钮成功");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "创建Activity内悬浮返回按钮失败: " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 方案2：WindowManager模式
     * @param activity 当前Activity
     * @param targetPackage 目标APP包名
     * @return 是否创建成功
     */
    private boolean createWindowManagerButton(Activity activity, String targetPackage) {
        // Same layout and wiring as the in-activity form, but the view becomes its own window; any
        // exception returns false and moves showReturnButton on to the Dialog form.
        try {
            // 获取WindowManager
            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            
            // 加载布局
            LayoutInflater inflater = LayoutInflater.from(activity);
            floatingView = inflater.inflate(GBUtils.getResId(activity,"R.layout.float_window_return_app"), null);
            
            // 设置按钮大小
            int buttonWidth = (int)(72.0f * activity.getResources().getDisplayMetrics().density);
            int buttonHeight = (int)(32.0f * activity.getResources().getDisplayMetrics().density);
            android.view.ViewGroup.LayoutParams layoutParams = new android.view.ViewGroup.LayoutParams(buttonWidth, buttonHeight);
            // The size that the window takes is windowParams.width and height set below; these
            // view params only carry the same pixel values.
            floatingView.setLayoutParams(layoutParams);
            
            // 设置按钮点击事件
            Button returnButton = floatingView.findViewById(GBUtils.getResId(activity,"R.id.btn_return_app"));
            returnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnToSourceApp(activity);
                }
            });
            
            // 设置关闭按钮
            Button closeButton = floatingView.findViewById(GBUtils.getResId(activity, "R.id.btn_close_return"));
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideReturnButton();
                    }
                });
            }
            
            // 设置拖动功能
            View dragContainer = floatingView.findViewById(GBUtils.getResId(activity, "R.id.drag_container"));
            if (dragContainer != null) {
                // Drags in this form move the whole window by rewriting windowParams.x/y and
                // calling updateViewLayout.
                setupWindowManagerDragFunctionality(dragContainer, activity);
            }
            
            // 设置WindowManager参数
            windowParams = new WindowManager.LayoutParams();
            // TYPE_APPLICATION_OVERLAY on Android 8.0 and later, TYPE_PHONE before; both are
            // overlay window types that need the draw-over-other-apps permission, and without it
            // addView throws, which the catch below turns into false.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            windowParams.format = android.graphics.PixelFormat.RGBA_8888;
            // Not focusable, so keys and the soft keyboard stay with the windows underneath; not
            // touch modal, so touches outside the button's bounds pass through; no layout limits,
            // so the window may be placed past the screen edges.
            windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
                               | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                               | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            windowParams.width = buttonWidth;
            windowParams.height = buttonHeight;
            // TOP | START makes x and y offsets from the top-left corner, the same frame the drag
            // and snap code clamps against.
            windowParams.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
            windowParams.x = 0;
            windowParams.y = 200;
            
            // 添加到WindowManager
            windowManager.addView(floatingView, windowParams);
            
            Log.d(TAG, "使用WindowManager模式显示返回按钮成功");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "创建WindowManager返回按钮失败: " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 方案3：Dialog模式
     * @param activity 当前Activity
     * @param targetPackage 目标APP包名
     * @return 创建的Dialog，失败时为null
     */
    private Dialog createDialogButton(Activity activity, String targetPackage) {
        // 创建Dialog
        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        // Neither the back key nor a touch outside closes this Dialog. In this class only
        // hideReturnButton dismisses it. Its window is not focusable and not touch modal (below),
        // so keys and touches outside the button go to the activity behind it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        
        // Unlike the other two creators, a failure here returns null rather than false, and
        // showReturnButton then moves on to the PopupWindow form; the Dialog built above is never
        // shown.
        try {
            // 加载布局
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogView = inflater.inflate(GBUtils.getResId(activity,"R.layout.float_window_return_app"), null);
            
            // 设置按钮点击事件
            Button returnButton = dialogView.findViewById(GBUtils.getResId(activity,"R.id.btn_return_app"));
            returnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnToSourceApp(activity);
                }
            });
            // 设置拖动功能
            View dragContainer = dialogView.findViewById(GBUtils.getResId(activity, "R.id.drag_container"));
            // Passes the local Dialog, which is the object showReturnButton later stores and
            // shows, so the drag handler's isShowing check passes once it is on screen.
            if (dragContainer != null) {
                setupDialogDragFunctionality(dragContainer, dialog, activity);
            }
            
            // 设置按钮长按事件（用于拖动）
            if (returnButton != null) {
                // Returning true marks the long click as handled, so the Button does not also
                // click on release; the flag set here makes the touch listener below hand the rest
                // of the gesture to handleDialogDragTouch.
                returnButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Log.d(TAG, "Dialog返回APP按钮长按，开始拖动模式");
                        // 长按后，设置状态为拖动模式
                        isLongPress = true;
                        return true;
                    }
                });
                
                // 设置拖动监听器
                returnButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The DOWN is recorded as the drag's start point and still goes on to the
                        // Button. Later events reach the Dialog drag handler only after the long
                        // click has set isLongPress.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            handleDialogDragTouch(event, dialog, activity);
                        }
                        if (isLongPress) {
                            // 如果是长按状态，则处理拖动
                            return handleDialogDragTouch(event, dialog, activity);
                        }
                        // Returning false before a long press lets the Button see every event and
                        // run its own click and long-click timing.
                        return false;
                    }
                });
            }
            // 设置关闭按钮
            Button closeButton = dialogView.findViewById(GBUtils.getResId(activity, "R.id.btn_close_return"));
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideReturnButton();
                    }
                });
            }
            
            // 设置Dialog内容
            dialog.setContentView(dialogView);
            
            // 设置Dialog位置和大小 - 左上角
            android.view.Window window = dialog.getWindow();
            if (window != null) {
                // The window's attributes object is edited in place and written back with
                // setAttributes; the drag and snap code later changes only x and y on this same
                // object.
                android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
                layoutParams.x = 0; // 左上角X坐标
                layoutParams.y = 200;  // 左上角Y坐标
                layoutParams.width = (int)(72.0f * activity.getResources().getDisplayMetrics().density);
                layoutParams.height = (int)(32.0f * activity.getResources().getDisplayMetrics().density);
                // OR-ed in so the window flags the theme already set stay in place.
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                   | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                window.setAttributes(layoutParams);
            }
            
            return dialog;
        } catch (Exception e) {
            Log.e(TAG, "创建Dialog返回按钮失败: " + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 显示自动化返回按钮
     * @param activity 当前Activity
     * @param targetPackageName 目标APP包名
     */
    public void showReturnButton(Activity activity, String targetPackageName) {
        // 先隐藏已有的返回按钮
        hideReturnButton();
        
        // 检查Activity是否有效
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "Activity无效，无法显示返回按钮");
            return;
        }
        
        // Stored before any form is built, because every form's return button reads it at tap
        // time.
        this.targetPackageName = targetPackageName;
        this.currentActivity = activity; // 记录当前Activity，用于移除Activity内悬浮视图
        
        // Apart from dialog.show(), the first three forms catch their own exceptions, so this
        // catch mainly guards the PopupWindow fallback; when it fires, isShowing is not set.
        try {
            // 方案1：优先尝试Activity内悬浮
            useActivityOverlay = true;
            // Each mode flag is raised before its attempt and lowered again on failure, so once
            // this method returns at most one flag is set.
            if (createActivityOverlayButton(activity, targetPackageName)) {
                Log.d(TAG, "使用Activity内悬浮模式显示返回按钮成功");
                // 设置当前位置
                currentX = 0;
                // Matches the 200-pixel top margin the creator used, so the drag handlers start
                // from the button's real position.
                currentY = 200;
                isShowing = true;
                return;
            } else {
                useActivityOverlay = false;
                Log.w(TAG, "Activity内悬浮模式失败，回退到WindowManager模式");
            }
            
            // 方案2：回退到WindowManager
            useWindowManager = true;
            // Reached only when the in-activity form failed; this form depends on the overlay
            // permission that createWindowManagerButton's window type requires.
            if (createWindowManagerButton(activity, targetPackageName)) {
                Log.d(TAG, "使用WindowManager模式显示返回按钮成功");
                currentX = 0;
                currentY = 200;
                isShowing = true;
                return;
            } else {
                useWindowManager = false;
                Log.w(TAG, "WindowManager模式失败，回退到Dialog模式");
            }
            
            // 方案3：回退到Dialog
            useDialog = true;
            // createDialogButton only builds the Dialog; it is stored in the field first and shown
            // here, so hideReturnButton can dismiss that same object.
            dialog = createDialogButton(activity, targetPackageName);
            if (dialog != null) {
                dialog.show();
                Log.d(TAG, "使用Dialog模式显示返回按钮成功");
                currentX = 0;
                currentY = 200;
                isShowing = true;
                return;
            } else {
                useDialog = false;
                Log.w(TAG, "Dialog模式失败，回退到PopupWindow模式");
            }
            // 方案4：最终回退到PopupWindow
            // 加载布局
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Last resort: this form sets no mode flag, which is how hideReturnButton recognises
            // it.
            View popupView = inflater.inflate(GBUtils.getResId(activity,"R.layout.float_window_return_app"), null);
            // Kept in the field only so hideReturnButton can clear it.
            this.popupView = popupView;
            
            // 设置按钮点击事件
            Button returnButton = popupView.findViewById(GBUtils.getResId(activity,"R.id.btn_return_app"));
            returnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnToSourceApp(activity);
                }
            });
            
            // 设置拖动功能
            View dragContainer = popupView.findViewById(GBUtils.getResId(activity, "R.id.drag_container"));
            if (dragContainer != null) {
                // The drag area here goes through handleDragTouch, which needs a 500 ms hold
                // before it moves; the return button below moves after movement alone, with no
                // hold.
                setupDragFunctionality(dragContainer, activity);
            }
            
            // 设置按钮拖动事件
            if (returnButton != null) {
                // Inline drag handler for the return button in this form; it moves the popup once
                // a single step exceeds 10 pixels, with no long press needed.
                returnButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            // DOWN records the raw start point and current position, clears both
                            // gesture flags, and breaks out to return false so the Button still
                            // receives the press and can click later.
                            case MotionEvent.ACTION_DOWN:
                                lastX = event.getRawX();
                                lastY = event.getRawY();
                                originalX = currentX;
                                originalY = currentY;
                                isDragging = false;
                                isLongPress = false;
                                break;
                                
                            case MotionEvent.ACTION_MOVE:
                                float currentRawX = event.getRawX();
                                float currentRawY = event.getRawY();
                                // Deltas are measured from the previous MOVE, since lastX/lastY
                                // are updated at the end of each one; a drag starts only when one
                                // step exceeds 10 pixels on either axis, e.g. raw x jumping from
                                // 100 to 115.
                                float deltaX = currentRawX - lastX;
                                float deltaY = currentRawY - lastY;
                                
                                // 判断是否进入拖动模式
                                if (!isDragging && (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10)) {
                                    isDragging = true;
                                    Log.d(TAG, "开始拖动模式");
                                }
                                
                                if (isDragging) {
                                    // 更新悬浮窗位置
                                    int newX = (int)(originalX + deltaX);
                                    int newY = (int)(originalY + deltaY);
                                    
                                    // 边界检查
                                    newX = Math.max(0, Math.min(newX, getScreenWidth(activity) - popupWindow.getWidth()));
                                    // Together with the line above, clamps to 0 through screen
                                    // size minus popup size: on a 1080-pixel-wide screen with a
                                    // 216-pixel popup, x is held between 0 and 864.
                                    newY = Math.max(0, Math.min(newY, getScreenHeight(activity) - popupWindow.getHeight()));
                                    
                                    try {
                                        // Passing -1 for width and height tells PopupWindow.update
                                        // to keep the current size and change only the position.
                                        popupWindow.update(newX, newY, -1, -1);
                                        currentX = newX;
                                        currentY = newY;
                                        originalX = newX;  // 更新originalX，防止累积偏移
                                        originalY = newY;  // 更新originalY，防止累积偏移
                                    } catch (Exception e) {
                                        Log.e(TAG, "更新PopupWindow位置失败: " + e.toString());
                                    }
                                }
                                
                                lastX = currentRawX;
                                lastY = currentRawY;
                                // Every MOVE is consumed, so the Button never sees finger movement
                                // in this form.
                                return true;
                                
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                boolean dragged = isDragging;
                                // 如果发生了拖动，自动贴边
                                if (dragged && activity != null) {
                                    autoStickToEdge(activity);
                                }
                                isDragging = false;
                                isLongPress = false;
                                // After a drag the lift is consumed, so the Button takes it as no
                                // click; after a plain press it goes on to the Button.
                                return dragged;
                        }
                        // Any other action, such as an extra pointer going down, is left
                        // unconsumed.
                        return false;
                    }
                });
            }
            // 设置关闭按钮
            Button closeButton = popupView.findViewById(GBUtils.getResId(activity, "R.id.btn_close_return"));
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideReturnButton();
                    }
                });
            }
            // 创建PopupWindow
            int buttonWidth = (int)(72.0f * activity.getResources().getDisplayMetrics().density);
            int buttonHeight = (int)(32.0f * activity.getResources().getDisplayMetrics().density);
            // CustomPopupWindow is a PopupWindow subtype; its allow-dismiss flag is set false
            // right after construction below and set back to true in hideReturnButton just before
            // dismiss.
            popupWindow = new CustomPopupWindow(popupView, buttonWidth, buttonHeight);
            popupWindow.setOutsideTouchable(false);
            // Not focusable, so the activity window keeps key input; touchable, so the buttons
            // inside still receive taps.
            popupWindow.setFocusable(false);
            popupWindow.setTouchable(true);  // 设置为可以触摸，确保点击事件被处理
            popupWindow.setInputMethodMode(android.widget.PopupWindow.INPUT_METHOD_NEEDED);
            popupWindow.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            popupWindow.setOnDismissListener(null);  // 清除dismiss监听器
            // 如果是CustomPopupWindow，禁用自动dismiss
            if (popupWindow instanceof CustomPopupWindow) {
                ((CustomPopupWindow) popupWindow).setAllowDismiss(false);
            }
            
            // 显示在左上角 - 使用DecorView
            android.view.View decorView = activity.getWindow().getDecorView();
            // showAtLocation uses the anchor view to reach the activity's window, and x and y are
            // then offsets from its top-left per the gravity; if that window is not attached yet
            // this throws and the outer catch logs it.
            android.view.View contentView = decorView.findViewById(android.R.id.content);
            popupWindow.showAtLocation(contentView, 
                android.view.Gravity.TOP | android.view.Gravity.START,
                0,  // X坐标 - 左上角
                200);  // Y坐标 - 左上角
            currentX = 0;
            currentY = 200;
            isShowing = true;
            
            Log.d(TAG, "返回按钮显示成功");
            
        } catch (Exception e) {
            Log.e(TAG, "显示返回按钮失败: " + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * The activity whose decor view holds the in-activity button; set by showReturnButton after
     * its initial hide and cleared by hideReturnButton, so removal uses the activity that added
     * the view.
     */
    private Activity currentActivity; // 记录当前Activity，用于移除Activity内悬浮视图
    
    /**
     * 隐藏返回按钮
     */
    public void hideReturnButton() {
        // Only one branch runs, chosen by the mode flags in the same order showReturnButton tries
        // the forms, with the PopupWindow branch as the default when no flag is set; the shared
        // fields are reset after whichever branch ran.
        try {
            if (useActivityOverlay && floatingContainer != null && currentActivity != null) {
                // A removal error is logged and not rethrown, so the references and flags below
                // are still cleared.
                try {
                    ViewGroup rootView = (ViewGroup) currentActivity.getWindow().getDecorView();
                    rootView.removeView(floatingContainer);
                } catch (Exception e) {
                    Log.w(TAG, "移除Activity内悬浮视图失败: " + e.toString());
                }
                floatingContainer = null;
                floatingContentView = null;
            } else if (useWindowManager && windowManager != null && floatingView != null) {
                try {
                    windowManager.removeView(floatingView);
                } catch (Exception e) {
                    Log.w(TAG, "移除WindowManager视图失败: " + e.toString());
                }
                floatingView = null;
                windowManager = null;
                windowParams = null;
            } else if (useDialog && dialog != null) {
                // Checks isShowing first so an already dismissed Dialog is not dismissed a second
                // time.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            } else if (popupWindow != null) {
                if (popupWindow.isShowing()) {
                    // 确保CustomPopupWindow可以被关闭
                    if (popupWindow instanceof CustomPopupWindow) {
                        ((CustomPopupWindow) popupWindow).setAllowDismiss(true);
                    }
                    popupWindow.dismiss();
                }
                popupWindow = null;
            }
            
            // Common reset reached after any branch, so the next showReturnButton begins with no
            // mode flag set and no stale activity.
            popupView = null;
            currentActivity = null;
            isShowing = false;
            useActivityOverlay = false;
            useWindowManager = false;
            useDialog = false;
            Log.d(TAG, "返回按钮隐藏成功");
        } catch (Exception e) {
            Log.e(TAG, "隐藏返回按钮失败: " + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * 返回到源APP
     */
    private void returnToSourceApp(Activity activity) {
        // With no target package, tapping only shows a toast and the button stays on screen.
        if (targetPackageName == null || targetPackageName.isEmpty()) {
            Toast.makeText(activity, "无法返回源应用", Toast.LENGTH_SHORT).show();
            return;
        }
        
        try {
            // 尝试启动目标APP
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(targetPackageName);
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher entry; then the button stays and a toast is shown.
            if (launchIntent != null) {
                // NEW_TASK launches the target in its own task rather than on top of this
                // activity's task.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(launchIntent);
                // Hiding comes only after startActivity returns without throwing, so a failed
                // launch leaves the button in place for another try.
                Log.d(TAG, "返回到源APP: " + targetPackageName);
                
                // 隐藏返回按钮
                hideReturnButton();
            } else {
                Toast.makeText(activity, "无法启动源应用", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "无法获取启动Intent for: " + targetPackageName);
            }
        } catch (Exception e) {
            Log.e(TAG, "返回源APP失败: " + e.toString());
            Toast.makeText(activity, "返回应用失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
    
    /**
     * 设置拖动功能
     */
    private void setupDragFunctionality(View dragContainer, Activity activity) {
        // Wired only in the PopupWindow form, for its drag area.
        dragContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleDragTouch(event, activity);
            }
        });
    }
    
    /**
     * 方案1：设置Activity内悬浮拖动功能
     */
    private void setupActivityOverlayDragFunctionality(View dragContainer, Activity activity) {
        // Wired only in the in-activity form, for its drag area.
        dragContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleActivityOverlayDragTouch(event, activity);
            }
        });
    }
    
    /**
     * 方案1：处理Activity内悬浮拖动
     */
    private boolean handleActivityOverlayDragTouch(MotionEvent event, Activity activity) {
        // hideReturnButton nulls both views, so a touch arriving after removal is ignored.
        if (floatingContentView == null || floatingContainer == null) {
            return false;
        }
        
        switch (event.getAction()) {
            // DOWN records the finger's raw start and the current position, clears both gesture
            // flags and is left unconsumed; this handler needs no hold, only a step of more than
            // 10 pixels.
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                originalX = currentX;
                originalY = currentY;
                isDragging = false;
                isLongPress = false;
                return false;
                
            case MotionEvent.ACTION_MOVE:
                float currentRawX = event.getRawX();
                float currentRawY = event.getRawY();
                float deltaX = currentRawX - lastX;
                float deltaY = currentRawY - lastY;
                
                // 判断是否进入拖动模式
                if (!isDragging && (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10)) {
                    isDragging = true;
                    Log.d(TAG, "Activity内悬浮视图开始拖动模式");
                }
                
                if (isDragging) {
                    // 更新悬浮视图位置
                    int newX = (int)(originalX + deltaX);
                    int newY = (int)(originalY + deltaY);
                    
                    // 边界检查
                    int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                    // Bounds use the display metrics' pixel size and the 72 × 32 dp size
                    // recomputed here, not the measured view; at 1080 × 2340 and density 3, x may
                    // go up to 864 and y up to 2244.
                    int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
                    int buttonWidth = (int)(72.0f * activity.getResources().getDisplayMetrics().density);
                    int buttonHeight = (int)(32.0f * activity.getResources().getDisplayMetrics().density);
                    
                    newX = Math.max(0, Math.min(newX, screenWidth - buttonWidth));
                    newY = Math.max(0, Math.min(newY, screenHeight - buttonHeight));
                    
                    try {
                        // Moving means rewriting the content view's margins inside the
                        // wrap-content container; setLayoutParams then triggers a new layout at
                        // that offset.
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floatingContentView.getLayoutParams();
                        params.leftMargin = newX;
                        params.topMargin = newY;
                        floatingContentView.setLayoutParams(params);
                        currentX = newX;
                        currentY = newY;
                        originalX = newX;
                        originalY = newY;
                    } catch (Exception e) {
                        Log.e(TAG, "更新Activity内悬浮视图位置失败: " + e.toString());
                    }
                }
                
                lastX = currentRawX;
                lastY = currentRawY;
                return true;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 如果发生了拖动，自动贴边
                if (isDragging && activity != null) {
                    autoStickActivityOverlayToEdge(activity);
                }
                isDragging = false;
                isLongPress = false;
                return isDragging;
        }
        return false;
    }
    
    /**
     * 方案1：Activity内悬浮视图自动贴边
     */
    private void autoStickActivityOverlayToEdge(Activity activity) {
        if (floatingContentView == null) {
            return;
        }
        
        try {
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            int buttonWidth = (int)(72.0f * activity.getResources().getDisplayMetrics().density);
            int buttonHeight = (int)(32.0f * activity.getResources().getDisplayMetrics().density);
            
            // 计算各边距离
            int leftDistance = currentX;
            // The smallest edge distance wins, with ties going to the earlier test in left, right,
            // top, bottom order. Example: screen 1080 × 2340, button 216 × 96 at (700, 900) gives
            // left 700, right 164, top 900, bottom 1344, so it snaps right to x = 864 and keeps y.
            int rightDistance = screenWidth - (currentX + buttonWidth);
            int topDistance = currentY;
            int bottomDistance = screenHeight - (currentY + buttonHeight);
            
            // 找到最近的边
            int minDistance = Math.min(Math.min(leftDistance, rightDistance), 
                                     Math.min(topDistance, bottomDistance));
            
            int newX = currentX;
            int newY = currentY;
            
            // Only one axis changes: a left or right snap keeps y, and a top or bottom snap keeps
            // x.
            if (minDistance == leftDistance) {
                // 贴左边
                newX = 0;
            } else if (minDistance == rightDistance) {
                // 贴右边
                newX = screenWidth - buttonWidth;
            } else if (minDistance == topDistance) {
                // 贴上边
                newY = 0;
            } else if (minDistance == bottomDistance) {
                // 贴下边
                newY = screenHeight - buttonHeight;
            }
            
            // 更新位置
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floatingContentView.getLayoutParams();
            params.leftMargin = newX;
            params.topMargin = newY;
            floatingContentView.setLayoutParams(params);
            // Stored so the next drag starts from the snapped spot.
            currentX = newX;
            currentY = newY;
            
            Log.d(TAG, "Activity内悬浮视图自动贴边完成，位置: (" + newX + ", " + newY + ")");
            
        } catch (Exception e) {
            Log.e(TAG, "Activity内悬浮视图自动贴边失败: " + e.toString());
        }
    }
    
    /**
     * 方案2：设置WindowManager拖动功能
     */
    private void setupWindowManagerDragFunctionality(View dragContainer, Activity activity) {
        // Wired only in the WindowManager form, for its drag area.
        dragContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleWindowManagerDragTouch(event, activity);
            }
        });
    }
    
    /**
     * 方案2：处理WindowManager拖动
     */
    private boolean handleWindowManagerDragTouch(MotionEvent event, Activity activity) {
        // hideReturnButton clears all three, so touches arriving after the overlay is removed are
        // ignored.
        if (windowManager == null || floatingView == null || windowParams == null) {
            return false;
        }
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                // Unlike the other handlers, the start position is read from windowParams, which
                // is the window's actual placement.
                originalX = windowParams.x;
                originalY = windowParams.y;
                isDragging = false;
                isLongPress = false;
                return false;
                
            case MotionEvent.ACTION_MOVE:
                float currentRawX = event.getRawX();
                float currentRawY = event.getRawY();
                float deltaX = currentRawX - lastX;
                float deltaY = currentRawY - lastY;
                
                // 判断是否进入拖动模式
                if (!isDragging && (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10)) {
                    isDragging = true;
                    Log.d(TAG, "WindowManager开始拖动模式");
                }
                
                if (isDragging) {
                    // 更新悬浮窗位置
                    int newX = (int)(originalX + deltaX);
                    int newY = (int)(originalY + deltaY);
                    
                    // 边界检查
                    int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                    int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
                    // Width and height come from windowParams, which createWindowManagerButton set
                    // to the 72 × 32 dp button size in pixels.
                    int buttonWidth = windowParams.width;
                    int buttonHeight = windowParams.height;
                    
                    newX = Math.max(0, Math.min(newX, screenWidth - buttonWidth));
                    newY = Math.max(0, Math.min(newY, screenHeight - buttonHeight));
                    
                    try {
                        windowParams.x = newX;
                        windowParams.y = newY;
                        // updateViewLayout moves the existing window to the new x and y without
                        // adding it again.
                        windowManager.updateViewLayout(floatingView, windowParams);
                        currentX = newX;
                        currentY = newY;
                        originalX = newX;
                        originalY = newY;
                    } catch (Exception e) {
                        Log.e(TAG, "更新WindowManager位置失败: " + e.toString());
                    }
                }
                
                lastX = currentRawX;
                lastY = currentRawY;
                return true;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 如果发生了拖动，自动贴边
                if (isDragging && activity != null) {
                    autoStickWindowManagerToEdge(activity);
                }
                isDragging = false;
                isLongPress = false;
                return isDragging;
        }
        return false;
    }
    
    /**
     * 方案2：WindowManager自动贴边
     */
    private void autoStickWindowManagerToEdge(Activity activity) {
        if (windowManager == null || floatingView == null || windowParams == null) {
            return;
        }
        
        try {
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            int buttonWidth = windowParams.width;
            int buttonHeight = windowParams.height;
            
            // 计算各边距离
            int leftDistance = currentX;
            // Same nearest-edge rule as the in-activity form, measured with the window's own width
            // and height; ties resolve left, then right, then top, then bottom.
            int rightDistance = screenWidth - (currentX + buttonWidth);
            int topDistance = currentY;
            int bottomDistance = screenHeight - (currentY + buttonHeight);
            
            // 找到最近的边
            int minDistance = Math.min(Math.min(leftDistance, rightDistance), 
                                     Math.min(topDistance, bottomDistance));
            
            int newX = currentX;
            int newY = currentY;
            
            if (minDistance == leftDistance) {
                // 贴左边
                newX = 0;
            } else if (minDistance == rightDistance) {
                // 贴右边
                newX = screenWidth - buttonWidth;
            } else if (minDistance == topDistance) {
                // 贴上边
                newY = 0;
            } else if (minDistance == bottomDistance) {
                // 贴下边
                newY = screenHeight - buttonHeight;
            }
            
            // 更新位置
            windowParams.x = newX;
            windowParams.y = newY;
            // If this throws, the catch skips the two lines below, so currentX/currentY keep their
            // pre-snap values.
            windowManager.updateViewLayout(floatingView, windowParams);
            currentX = newX;
            currentY = newY;
            
            Log.d(TAG, "WindowManager自动贴边完成，位置: (" + newX + ", " + newY + ")");
            
        } catch (Exception e) {
            Log.e(TAG, "WindowManager自动贴边失败: " + e.toString());
        }
    }
    
    /**
     * 设置Dialog拖动功能
     */
    private void setupDialogDragFunctionality(View dragContainer, Dialog dialog, Activity activity) {
        // The Dialog is passed in because the dialog field is only assigned after
        // createDialogButton returns.
        dragContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleDialogDragTouch(event, dialog, activity);
            }
        });
    }
    
    /**
     * 处理Dialog拖动
     */
    private boolean handleDialogDragTouch(MotionEvent event, Dialog dialog, Activity activity) {
        // The Dialog is built before it is shown, so this check ignores touches that arrive before
        // show or after dismiss.
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        
        switch (event.getAction()) {
            // DOWN is consumed and starts the hold timer; unlike the in-activity and WindowManager
            // handlers it leaves isLongPress as it is, so a long click already seen keeps dragging
            // enabled.
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                originalX = currentX;
                originalY = currentY;
                touchStartTime = System.currentTimeMillis();
                isDragging = false;
                return true;
                
            case MotionEvent.ACTION_MOVE:
                float currentRawX = event.getRawX();
                float currentRawY = event.getRawY();
                float deltaX = currentRawX - lastX;
                float deltaY = currentRawY - lastY;
                
                // 判断是否进入拖动模式
                long touchDuration = System.currentTimeMillis() - touchStartTime;
                // The hold is checked only when a MOVE arrives, so a finger held still for 500 ms
                // sets nothing until it moves; after the hold, a step of more than 10 pixels
                // starts the drag.
                if (!isLongPress && touchDuration >= LONG_PRESS_TIME) {
                    isLongPress = true;
                    Log.d(TAG, "Dialog检测到长按，开始拖动模式");
                }
                
                if (isLongPress && !isDragging && (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10)) {
                    isDragging = true;
                }
                
                if (isDragging) {
                    // 更新Dialog位置
                    int newX = (int)(originalX + deltaX);
                    int newY = (int)(originalY + deltaY);
                    
                    // 边界检查
                    newX = Math.max(0, Math.min(newX, getScreenWidth(activity) - 150));
                    // With the line above, bounds use a fixed 150 × 100 pixel size, the same
                    // figures autoStickDialogToEdge uses, not the window's size; on a 1080 × 2340
                    // screen x stays within 0 to 930 and y within 0 to 2240.
                    newY = Math.max(0, Math.min(newY, getScreenHeight(activity) - 100));
                    
                    try {
                        Window window = dialog.getWindow();
                        if (window != null) {
                            android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
                            layoutParams.x = newX;
                            layoutParams.y = newY;
                            // setAttributes applies the edited x and y and so moves the Dialog
                            // window.
                            window.setAttributes(layoutParams);
                        }
                        currentX = newX;
                        currentY = newY;
                        // 更新originalX和originalY为当前位置，避免累积偏移
                        originalX = newX;
                        originalY = newY;
                    } catch (Exception e) {
                        Log.e(TAG, "更新Dialog位置失败: " + e.toString());
                    }
                }
                
                lastX = currentRawX;
                lastY = currentRawY;
                return true;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 如果进行了拖动，执行自动贴边
                if (isDragging && activity != null) {
                    autoStickDialogToEdge(dialog, activity);
                }
                // 重置状态
                isDragging = false;
                isLongPress = false; // 长按结束，清除长按状态
                // Every action of the gesture is consumed once it reaches this handler, the lift
                // included.
                return true;
        }
        return false;
    }
    
    /**
     * Dialog自动贴边功能
     */
    private void autoStickDialogToEdge(Dialog dialog, Activity activity) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        
        try {
            int screenWidth = getScreenWidth(activity);
            int screenHeight = getScreenHeight(activity);
            int dialogWidth = 150; // 估算宽度
            int dialogHeight = 100; // 估算高度
            
            // 计算各边距离
            int leftDistance = currentX;
            // With the fixed 150 × 100 size on a 1080 × 2340 screen, a Dialog at (40, 1200) has
            // left 40, right 890, top 1200 and bottom 1040, so it snaps to x = 0 and keeps y.
            int rightDistance = screenWidth - (currentX + dialogWidth);
            int topDistance = currentY;
            int bottomDistance = screenHeight - (currentY + dialogHeight);
            
            // 找到最近的边
            int minDistance = Math.min(Math.min(leftDistance, rightDistance), 
                                     Math.min(topDistance, bottomDistance));
            
            int newX = currentX;
            int newY = currentY;
            
            if (minDistance == leftDistance) {
                // 贴左边
                newX = 0;
            } else if (minDistance == rightDistance) {
                // 贴右边
                newX = screenWidth - dialogWidth;
            } else if (minDistance == topDistance) {
                // 贴上边
                newY = 0;
            } else if (minDistance == bottomDistance) {
                // 贴下边
                newY = screenHeight - dialogHeight;
            }
            
            // 更新位置
            Window window = dialog.getWindow();
            if (window != null) {
                android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.x = newX;
                layoutParams.y = newY;
                window.setAttributes(layoutParams);
            }
            currentX = newX;
            currentY = newY;
            
            Log.d(TAG, "Dialog自动贴边完成，位置: (" + newX + ", " + newY + ")");
            
        } catch (Exception e) {
            Log.e(TAG, "Dialog自动贴边失败: " + e.toString());
        }
    }
    
    /**
     * 处理拖动触摸事件
     */
    private boolean handleDragTouch(MotionEvent event, Activity activity) {
        if (popupWindow == null || !popupWindow.isShowing()) {
            return false;
        }
        
        switch (event.getAction()) {
            // Same hold-then-move rule as the Dialog handler, but bounded and moved through the
            // PopupWindow; DOWN is consumed and leaves isLongPress as it is.
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                originalX = currentX;
                originalY = currentY;
                touchStartTime = System.currentTimeMillis();
                isDragging = false;
                return true;
                
            case MotionEvent.ACTION_MOVE:
                float currentRawX = event.getRawX();
                float currentRawY = event.getRawY();
                float deltaX = currentRawX - lastX;
                float deltaY = currentRawY - lastY;
                
                // 判断是否进入拖动模式
                long touchDuration = System.currentTimeMillis() - touchStartTime;
                if (!isLongPress && touchDuration >= LONG_PRESS_TIME) {
                    isLongPress = true;
                    Log.d(TAG, "检测到长按，开始拖动模式");
                }
                
                if (isLongPress && !isDragging && (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10)) {
                    isDragging = true;
                }
                
                if (isDragging) {
                    // 更新悬浮窗位置
                    int newX = (int)(originalX + deltaX);
                    int newY = (int)(originalY + deltaY);
                    
                    // 边界检查
                    newX = Math.max(0, Math.min(newX, 
                        getScreenWidth(activity) - popupWindow.getWidth()));
                    // With the line above, bounds use the popup's width and height as given to its
                    // constructor, the 72 × 32 dp button size in pixels.
                    newY = Math.max(0, Math.min(newY, 
                        getScreenHeight(activity) - popupWindow.getHeight()));
                    
                    try {
                        popupWindow.update(newX, newY, -1, -1);
                        currentX = newX;
                        currentY = newY;
                        // 更新originalX和originalY为当前位置，避免累积偏移
                        originalX = newX;
                        originalY = newY;
                    } catch (Exception e) {
                        Log.e(TAG, "更新PopupWindow位置失败: " + e.toString());
                    }
                }
                
                lastX = currentRawX;
                lastY = currentRawY;
                return true;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 如果进行了拖动，执行自动贴边
                if (isDragging && activity != null) {
                    autoStickToEdge(activity);
                }
                // 重置状态
                isDragging = false;
                isLongPress = false; // 长按结束，清除长按状态
                return true;
        }
        return false;
    }
    
    /**
     * 自动贴边功能
     */
    private void autoStickToEdge(Activity activity) {
        if (popupWindow == null || !popupWindow.isShowing()) {
            return;
        }
        
        try {
            int screenWidth = getScreenWidth(activity);
            int screenHeight = getScreenHeight(activity);
            // Size comes from the PopupWindow itself, so every snapped position keeps the whole
            // popup inside the display metrics' bounds.
            int windowWidth = popupWindow.getWidth();
            int windowHeight = popupWindow.getHeight();
            
            // 计算各边距离
            int leftDistance = currentX;
            int rightDistance = screenWidth - (currentX + windowWidth);
            int topDistance = currentY;
            int bottomDistance = screenHeight - (currentY + windowHeight);
            
            // 找到最近的边
            int minDistance = Math.min(Math.min(leftDistance, rightDistance), 
                                     Math.min(topDistance, bottomDistance));
            
            int newX = currentX;
            int newY = currentY;
            
            if (minDistance == leftDistance) {
                // 贴左边
                newX = 0;
            } else if (minDistance == rightDistance) {
                // 贴右边
                newX = screenWidth - windowWidth;
            } else if (minDistance == topDistance) {
                // 贴上边
                newY = 0;
            } else if (minDistance == bottomDistance) {
                // 贴下边
                newY = screenHeight - windowHeight;
            }
            
            // 移动到目标位置
            moveToPosition(newX, newY);
            // The snapped values are stored even if the move failed, because moveToPosition logs
            // and swallows its own errors.
            currentX = newX;
            currentY = newY;
            
            Log.d(TAG, "自动贴边完成，位置: (" + newX + ", " + newY + ")");
            
        } catch (Exception e) {
            Log.e(TAG, "自动贴边失败: " + e.toString());
        }
    }
    
    /**
     * 移动到指定位置
     */
    private void moveToPosition(int targetX, int targetY) {
        // Skipped when the popup is gone, so a snap arriving after hideReturnButton changes
        // nothing.
        if (popupWindow == null || !popupWindow.isShowing()) {
            return;
        }
        
        try {
            popupWindow.update(targetX, targetY, -1, -1);
        } catch (Exception e) {
            Log.e(TAG, "移动到指定位置失败: " + e.toString());
        }
    }
    
    /**
     * 获取屏幕宽度
     */
    private int getScreenWidth(Activity activity) {
        // Width in pixels from the activity's display metrics, used as the right bound when
        // clamping and snapping the Dialog and PopupWindow forms.
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
    
    /**
     * 获取屏幕高度
     */
    private int getScreenHeight(Activity activity) {
        // Height in pixels from the activity's display metrics, used as the bottom bound when
        // clamping and snapping the Dialog and PopupWindow forms.
        return activity.getResources().getDisplayMetrics().heightPixels;
    }
    
    /**
     * 销毁实例
     */
    public void destroy() {
        // Hides first, while this instance still holds the view references needed for removal; the
        // singleton is then dropped, and the next getInstance creates a new one.
        hideReturnButton();
        instance = null;
    }
}
