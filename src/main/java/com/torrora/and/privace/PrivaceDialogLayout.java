/*
 * Builds, entirely in code, the body of an agreement and privacy consent dialog. It has a title, a
 * fixed-height body that holds either a scrolling notice with permission rows or a WebView, and a
 * row with a decline and an accept button. The constructor sizes the dialog from the screen and
 * the Activity's requested orientation into allW and allH. create() then derives every section
 * height from those fields, so they must be set before it runs. Tapping either bracketed link in
 * the notice swaps the scroll area for the WebView, hides the left button and relabels the right
 * one, and reLoad() undoes that swap. Callers reach the buttons through public fields, getters or
 * the fixed ids, and can call getMyLayoutParams() to size the dialog.
 */
package com.torrora.and.privace;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrora.and.Constant;

/**
 * Must be constructed with an Activity as its Context, because the constructor and both link
 * handlers cast the context to Activity.
 */
public class PrivaceDialogLayout extends LinearLayout {
	private  Context context;
	/**
	 * Public so callers can change text or styling directly; hintTextView holds the spanned notice
	 * whose links drive the WebView swap.
	 */
	public TextView titleTextView,hintTextView;
	public Button leftButton,rightButton;
	public LinearLayout contentLinearLayout, permissionPhone, permissionRead;
	public WebView webView;
	/**
	 * Fixed view ids given to the two buttons, so a click handler can tell them apart with
	 * getId().
	 */
	public static final int left_btn = 10002;
	public static final int right_btn = 10003;
	public ScrollView scrollView;
	/**
	 * Dialog width and height in pixels, set in the constructor and recomputed by
	 * getMyLayoutParams(). Each section height in create() is a fraction of allH: with allH 1080
	 * the title is 194 px, the body 648 px and the button row 237 px.
	 */
	public int allW,allH;

	public PrivaceDialogLayout(Context context){
		super(context);
		// Assigned before getMyBackground() runs below, because that helper calls dip2px, which
		// reads this field.
		this.context = context;
		setOrientation(LinearLayout.VERTICAL);
		// WRAP_CONTENT and MATCH_PARENT are negative, so createLayoutParams passes them through
		// dip2px unchanged.
		setLayoutParams(createLayoutParams(WRAP_CONTENT, MATCH_PARENT));
		setBackgroundDrawable(getMyBackground());
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int mScreenW = dm.widthPixels;
		int mScreenH = dm.heightPixels;
		// The cast throws ClassCastException for a non-Activity context. Only an explicit portrait
		// request selects the portrait ratios; unspecified, sensor and landscape requests all take
		// the else branch.
		int requestedOrientation = ((Activity)context).getRequestedOrientation();
		if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			// Portrait example: a 1080 x 2160 screen gives allW 972 and allH 1080.
			allW = (int)(mScreenW * 0.9);
			allH = (int) ((mScreenH) * 0.5);
		}else {
			// Landscape example: a 2160 x 1080 screen gives allW 1296 and allH 918, since the int
			// casts truncate 918.0.
			allW = (int)(mScreenW * 0.6);
			allH = (int) ((mScreenH) * 0.85);
		}
        // Runs last because every size in create() reads allW and allH.
        create();
	}

    private void create(){
		titleTextView = new TextView(context);
		// Height is 18% of allH in pixels, with a 10 dp top margin. Together with the 60% body and
		// the 22% button row, the three sections fill allH before margins are added.
		titleTextView.setLayoutParams(createLayoutParamsWithPix(
				MATCH_PARENT, (int) (allH * 0.18), 0, 10, 0, 0));
		titleTextView.setGravity(Gravity.CENTER);
		titleTextView.setText("用户协议和隐私政策");
		titleTextView.setTextColor(Color.parseColor("#303030"));
		titleTextView.setTextSize(22);
		titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
		// Turns off synthetic bolding on the paint, so the bold weight comes from the DEFAULT_BOLD
		// typeface alone.
		titleTextView.getPaint().setFakeBoldText(false);
		addView(titleTextView);

		// Holds both the ScrollView and the WebView at the same 60% height; only one of them is
		// visible at a time.
		LinearLayout bodyContainer = new LinearLayout(context);
		bodyContainer.setOrientation(LinearLayout.VERTICAL);
		bodyContainer.setLayoutParams(createLayoutParamsWithPix(MATCH_PARENT, (int) (allH*0.6)));
		addView(bodyContainer);

		scrollView = new ScrollView(context);
		scrollView.setLayoutParams(createLayoutParamsWithPix(
				MATCH_PARENT, (int) (allH * 0.6)));
		scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		bodyContainer.addView(scrollView);
		contentLinearLayout = new LinearLayout(context);
		contentLinearLayout.setOrientation(LinearLayout.VERTICAL);
		contentLinearLayout.setLayoutParams(createLayoutParams(WRAP_CONTENT, MATCH_PARENT));
		scrollView.addView(contentLinearLayout);

		webView = new WebView(context);
		// The pixel height matches the ScrollView; the 20 dp side margins and 10 dp top margin are
		// converted by dip2px.
		webView.setLayoutParams(createLayoutParamsWithPix(
				MATCH_PARENT, (int) (allH * 0.6), 20, 10, 20, 0));
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// Appends a fixed token to the platform's default user agent, so every request this
		// WebView makes carries it.
		webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "QuickSDKAndroid");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("quickgame", "QG_Privace: ");
				view.loadUrl(url);
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		bodyContainer.addView(webView);
		// Starts hidden; the two link spans show it and reLoad() hides it again, toggling it
		// against the ScrollView.
		webView.setVisibility(GONE);


		hintTextView = new TextView(context);
		hintTextView.setLayoutParams(createLayoutParams(
				MATCH_PARENT, WRAP_CONTENT, 20, 10, 20, 0));
		// The span offsets below depend on this exact text, including the three leading spaces.
		// Any edit before the second bracketed link shifts the ranges off the link text.
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("   亲爱的玩家，我们非常重视您的个人信息和隐私保护,在您进入游戏前，请您务必谨慎阅读【用户协议】和【隐私政策】,并请点击\"同意\"开始使用我们的服务,我们将严格按照您同意的各项条款使用您的个人信息,以便为您提供更好的服务。\n\n权限使用目的说明\n\n我们承诺严格按照隐私政策使用您的信息，不会用于其他用途。\n为了向您提供更好的游戏服务，本应用可能收集以下信息；并已在隐私政策‘第三方SDK列表’章节逐项披露各SDK的名称、提供方、收集的个人信息类型、使用目的、处理方式及隐私政策链接（如联通认证SDK、字节SDK、腾讯相关SDK、支付SDK等）。\n\n");
		// Opens the agreement page in place of the scroll area.
		ClickableSpan agreementSpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				try {
					 ((Activity)PrivaceDialogLayout.this.context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl(Constant.REGISTER_URL);
							webView.setVisibility(VISIBLE);
							// Hiding the ScrollView gives the WebView the shared body space. With
							// leftButton gone, the right button is alone in its row and its weight
							// lets it take the freed width.
							scrollView.setVisibility(View.GONE);
							leftButton.setVisibility(View.GONE);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("quickgame", "ClickableSpan ex: ");
				}
				// Runs after runOnUiThread returns, so the right button reads as a back action
				// while the page is shown; reLoad() restores the accept label.
				rightButton.setText("返回");
			}
		};
		// Same swap as agreementSpan, but it loads Constant.PRIVACY_URL.
		ClickableSpan privacySpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				try {
					 ((Activity)PrivaceDialogLayout.this.context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl(Constant.PRIVACY_URL);
							webView.setVisibility(VISIBLE);
							scrollView.setVisibility(View.GONE);
							leftButton.setVisibility(View.GONE);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("quickgame", "ClickableSpan2 ex: ");
				}
				rightButton.setText("返回");
			}
		};

		// 43-49 is 【用户协议】, 50-56 is 【隐私政策】
		spannableStringBuilder.setSpan(agreementSpan,
				43, 49, 0);
		// End offsets are exclusive, so each range covers exactly six characters, the bracketed
		// title including its brackets.
		spannableStringBuilder.setSpan(privacySpan,
				50, 56, 0);
		// NoUnderlineSpan removes the underline that a ClickableSpan otherwise draws on its range.
		spannableStringBuilder.setSpan(new NoUnderlineSpan(), 43, 49, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.setSpan(new NoUnderlineSpan(), 50, 56, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		// Each link range ends up with three spans: the click handler, the underline removal and
		// this orange color.
		spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF774e")), 43, 49, 0);
		spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF774e")), 50, 56, 0);
		// Without LinkMovementMethod the TextView would not dispatch taps to the ClickableSpans.
		hintTextView.setMovementMethod(LinkMovementMethod.getInstance());
		hintTextView.setTextColor(Color.parseColor("#000000"));
		hintTextView.setText(spannableStringBuilder);
		hintTextView.setTextSize(16);
		contentLinearLayout.addView(hintTextView);

		// 设备信息权限（读取必要的设备标识）
		permissionPhone = new LinearLayout(context);
		// Each permission row is horizontal: an icon on the left, and on the right a vertical
		// column with a bold title above its description.
		permissionPhone.setOrientation(LinearLayout.HORIZONTAL);
		permissionPhone.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 20, 10, 20, 0));
		ImageView phoneIcon = new ImageView(context);
		// The icon is looked up by name in the app's drawable resources at runtime; getIdentifier
		// returns 0 when no resource has that name.
		phoneIcon.setLayoutParams(createLayoutParams(WRAP_CONTENT, MATCH_PARENT));
		phoneIcon.setImageResource(context.getResources().getIdentifier(
				"permission_icon_phone", "drawable", context.getPackageName()));
		LinearLayout phoneLinear = new LinearLayout(context);
		phoneLinear.setOrientation(LinearLayout.VERTICAL);
		phoneLinear.setLayoutParams(createLayoutParams(MATCH_PARENT, MATCH_PARENT));
		TextView phoneTitle = new TextView(context);
		phoneTitle.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 10, 0, 0));
		phoneTitle.setText("设备信息");
		phoneTitle.setTextSize(18);
		phoneTitle.setTextColor(Color.parseColor("#000000"));
		phoneTitle.getPaint().setFakeBoldText(true);
		TextView phoneHint = new TextView(context);
		phoneHint.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 5, 0, 0));
		phoneHint.setText("读取必要的设备标识（优先使用OAID、AndroidID等非敏感标识，不采集IMEI/SIM序列号等敏感信息），用于账号安全验证、防作弊检测和个性化服务");
		phoneLinear.addView(phoneTitle);
		phoneLinear.addView(phoneHint);
		permissionPhone.addView(phoneIcon);
		permissionPhone.addView(phoneLinear);
		// Rows are appended to contentLinearLayout after the notice, so they scroll together with
		// it inside the ScrollView.
		contentLinearLayout.addView(permissionPhone);

		// 存储空间（用于应用专属目录）
		permissionRead = new LinearLayout(context);
		// Kept as a field like permissionPhone; the rows built after this one are locals and
		// cannot be reached once create() returns.
		permissionRead.setOrientation(LinearLayout.HORIZONTAL);
		permissionRead.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 20, 15, 20, 0));
		ImageView readIcon = new ImageView(context);
		readIcon.setLayoutParams(createLayoutParams(WRAP_CONTENT, MATCH_PARENT));
		readIcon.setImageResource(context.getResources().getIdentifier(
				"permission_icon_read", "drawable", context.getPackageName()));
		LinearLayout readLinear = new LinearLayout(context);
		readLinear.setOrientation(LinearLayout.VERTICAL);
		readLinear.setLayoutParams(createLayoutParams(MATCH_PARENT, MATCH_PARENT));
		TextView readTitle = new TextView(context);
		readTitle.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 10, 0, 0));
		readTitle.setText("存储空间");
		readTitle.setTextSize(18);
		readTitle.setTextColor(Color.parseColor("#000000"));
		readTitle.getPaint().setFakeBoldText(true);
		TextView readHint = new TextView(context);
		readHint.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 5, 0, 0));
		readHint.setText("用于在应用专属目录缓存与读取必要文件，不会访问您的相册或公共存储");
		readLinear.addView(readTitle);
		readLinear.addView(readHint);
		permissionRead.addView(readIcon);
		permissionRead.addView(readLinear);
		contentLinearLayout.addView(permissionRead);

		// 应用信息（获取已安装应用列表）
		LinearLayout appInfoRow = new LinearLayout(context);
		appInfoRow.setOrientation(LinearLayout.HORIZONTAL);
		appInfoRow.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 20, 15, 20, 0));
		ImageView appInfoIcon = new ImageView(context);
		appInfoIcon.setLayoutParams(createLayoutParams(WRAP_CONTENT, MATCH_PARENT));
		// Reuses the device row's icon name, as every row after the storage row does.
		appInfoIcon.setImageResource(context.getResources().getIdentifier(
				"permission_icon_phone", "drawable", context.getPackageName()));
		LinearLayout appInfoLinear = new LinearLayout(context);
		appInfoLinear.setOrientation(LinearLayout.VERTICAL);
		appInfoLinear.setLayoutParams(createLayoutParams(MATCH_PARENT, MATCH_PARENT));
		TextView appInfoTitle = new TextView(context);
		appInfoTitle.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 10, 0, 0));
		appInfoTitle.setText("应用信息");
		appInfoTitle.setTextSize(18);
		appInfoTitle.setTextColor(Color.parseColor("#000000"));
		appInfoTitle.getPaint().setFakeBoldText(true);
		TextView appInfoHint = new TextView(context);
		appInfoHint.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 5, 0, 0));
		appInfoHint.setText("获取已安装应用列表，用于游戏推荐、安全检测和提升用户体验");
		appInfoLinear.addView(appInfoTitle);
		appInfoLinear.addView(appInfoHint);
		appInfoRow.addView(appInfoIcon);
		appInfoRow.addView(appInfoLinear);
		contentLinearLayout.addView(appInfoRow);

		// 腾讯相关SDK
		LinearLayout tencentRow = new LinearLayout(context);
		tencentRow.setOrientation(LinearLayout.HORIZONTAL);
		// Like every row after the first, it has a 15 dp top margin and 20 dp side margins; only
		// the title and description differ.
		tencentRow.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 20, 15, 20, 0));
		ImageView tencentIcon = new ImageView(context);
		tencentIcon.setLayoutParams(createLayoutParams(WRAP_CONTENT, MATCH_PARENT));
		tencentIcon.setImageResource(context.getResources().getIdentifier(
				"permission_icon_phone", "drawable", context.getPackageName()));
		LinearLayout tencentLinear = new LinearLayout(context);
		tencentLinear.setOrientation(LinearLayout.VERTICAL);
		tencentLinear.setLayoutParams(createLayoutParams(MATCH_PARENT, MATCH_PARENT));
		TextView tencentTitle = new TextView(context);
		tencentTitle.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 10, 0, 0));
		tencentTitle.setText("腾讯相关SDK");
		tencentTitle.setTextSize(18);
		tencentTitle.setTextColor(Color.parseColor("#000000"));
		tencentTitle.getPaint().setFakeBoldText(true);
		TextView tencentHint = new TextView(context);
		tencentHint.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 5, 0, 0));
		tencentHint.setText("包括腾讯X5浏览器内核（提供网页浏览功能）、Bugly崩溃监控（用于应用稳定性分析）、QQ/微信登录SDK（提供社交登录功能）");
		tencentLinear.addView(tencentTitle);
		tencentLinear.addView(tencentHint);
		tencentRow.addView(tencentIcon);
		tencentRow.addView(tencentLinear);
		contentLinearLayout.addView(tencentRow);

		// 运营商认证SDK
		LinearLayout carrierRow = new LinearLayout(context);
		carrierRow.setOrientation(LinearLayout.HORIZONTAL);
		carrierRow.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 20, 15, 20, 0));
		ImageView carrierIcon = new ImageView(context);
		carrierIcon.setLayoutParams(createLayoutParams(WRAP_CONTENT, MATCH_PARENT));
		carrierIcon.setImageResource(context.getResources().getIdentifier(
				"permission_icon_phone", "drawable", context.getPackageName()));
		LinearLayout carrierLinear = new LinearLayout(context);
		carrierLinear.setOrientation(LinearLayout.VERTICAL);
		carrierLinear.setLayoutParams(createLayoutParams(MATCH_PARENT, MATCH_PARENT));
		TextView carrierTitle = new TextView(context);
		carrierTitle.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 10, 0, 0));
		carrierTitle.setText("运营商认证SDK（联通/移动/电信）");
		carrierTitle.setTextSize(18);
		carrierTitle.setTextColor(Color.parseColor("#000000"));
		carrierTitle.getPaint().setFakeBoldText(true);
		TextView carrierHint = new TextView(context);
		carrierHint.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 5, 0, 0));
		carrierHint.setText("用于实现一键登录功能，仅在您主动使用时触发。该类SDK可能会读取设备标识（如Android ID、OAID）及运营商相关信息以完成号码认证，详情请参见隐私政策‘第三方SDK列表’中的联通认证SDK等条目。");
		carrierLinear.addView(carrierTitle);
		carrierLinear.addView(carrierHint);
		carrierRow.addView(carrierIcon);
		carrierRow.addView(carrierLinear);
		contentLinearLayout.addView(carrierRow);

		// 字节跳动SDK
		LinearLayout adRow = new LinearLayout(context);
		adRow.setOrientation(LinearLayout.HORIZONTAL);
		// Built the same way as the rows above; the title and description texts are the only
		// differences.
		adRow.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 20, 15, 20, 0));
		ImageView adIcon = new ImageView(context);
		adIcon.setLayoutParams(createLayoutParams(WRAP_CONTENT, MATCH_PARENT));
		adIcon.setImageResource(context.getResources().getIdentifier(
				"permission_icon_phone", "drawable", context.getPackageName()));
		LinearLayout adLinear = new LinearLayout(context);
		adLinear.setOrientation(LinearLayout.VERTICAL);
		adLinear.setLayoutParams(createLayoutParams(MATCH_PARENT, MATCH_PARENT));
		TextView adTitle = new TextView(context);
		adTitle.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 10, 0, 0));
		adTitle.setText("字节跳动SDK");
		adTitle.setTextSize(18);
		adTitle.setTextColor(Color.parseColor("#000000"));
		adTitle.getPaint().setFakeBoldText(true);
		TextView adHint = new TextView(context);
		adHint.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 5, 0, 0));
		adHint.setText("包括穿山甲广告SDK、用户行为统计SDK，用于广告投放优化和用户行为分析，提升应用体验");
		adLinear.addView(adTitle);
		adLinear.addView(adHint);
		adRow.addView(adIcon);
		adRow.addView(adLinear);
		contentLinearLayout.addView(adRow);

		// 百度统计SDK
		LinearLayout baiduRow = new LinearLayout(context);
		baiduRow.setOrientation(LinearLayout.HORIZONTAL);
		baiduRow.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 20, 15, 20, 0));
		ImageView baiduIcon = new ImageView(context);
		baiduIcon.setLayoutParams(createLayoutParams(WRAP_CONTENT, MATCH_PARENT));
		baiduIcon.setImageResource(context.getResources().getIdentifier(
				"permission_icon_phone", "drawable", context.getPackageName()));
		LinearLayout baiduLinear = new LinearLayout(context);
		baiduLinear.setOrientation(LinearLayout.VERTICAL);
		baiduLinear.setLayoutParams(createLayoutParams(MATCH_PARENT, MATCH_PARENT));
		TextView baiduTitle = new TextView(context);
		baiduTitle.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 10, 0, 0));
		baiduTitle.setText("百度统计SDK");
		baiduTitle.setTextSize(18);
		baiduTitle.setTextColor(Color.parseColor("#000000"));
		baiduTitle.getPaint().setFakeBoldText(true);
		TextView baiduHint = new TextView(context);
		baiduHint.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 5, 0, 0));
		baiduHint.setText("用于应用使用情况统计分析，帮助改进产品功能和用户体验");
		baiduLinear.addView(baiduTitle);
		baiduLinear.addView(baiduHint);
		baiduRow.addView(baiduIcon);
		baiduRow.addView(baiduLinear);
		contentLinearLayout.addView(baiduRow);

		// 支付相关SDK
		LinearLayout payRow = new LinearLayout(context);
		payRow.setOrientation(LinearLayout.HORIZONTAL);
		payRow.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 20, 15, 20, 0));
		ImageView payIcon = new ImageView(context);
		payIcon.setLayoutParams(createLayoutParams(WRAP_CONTENT, MATCH_PARENT));
		payIcon.setImageResource(context.getResources().getIdentifier(
				"permission_icon_phone", "drawable", context.getPackageName()));
		LinearLayout payLinear = new LinearLayout(context);
		payLinear.setOrientation(LinearLayout.VERTICAL);
		payLinear.setLayoutParams(createLayoutParams(MATCH_PARENT, MATCH_PARENT));
		TextView payTitle = new TextView(context);
		payTitle.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 10, 0, 0));
		payTitle.setText("支付相关SDK");
		payTitle.setTextSize(18);
		payTitle.setTextColor(Color.parseColor("#000000"));
		payTitle.getPaint().setFakeBoldText(true);
		TextView payHint = new TextView(context);
		payHint.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 5, 0, 0));
		payHint.setText("包括支付宝SDK、微信支付SDK、现在支付SDK等，用于提供安全便捷的支付服务");
		payLinear.addView(payTitle);
		payLinear.addView(payHint);
		payRow.addView(payIcon);
		payRow.addView(payLinear);
		contentLinearLayout.addView(payRow);

		// 其他功能SDK
		LinearLayout otherRow = new LinearLayout(context);
		otherRow.setOrientation(LinearLayout.HORIZONTAL);
		// Only this last row has a 20 dp bottom margin, which leaves space after the end of the
		// scroll content.
		otherRow.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 20, 15, 20, 20));
		ImageView otherIcon = new ImageView(context);
		otherIcon.setLayoutParams(createLayoutParams(WRAP_CONTENT, MATCH_PARENT));
		otherIcon.setImageResource(context.getResources().getIdentifier(
				"permission_icon_phone", "drawable", context.getPackageName()));
		LinearLayout otherLinear = new LinearLayout(context);
		otherLinear.setOrientation(LinearLayout.VERTICAL);
		otherLinear.setLayoutParams(createLayoutParams(MATCH_PARENT, MATCH_PARENT));
		TextView otherTitle = new TextView(context);
		otherTitle.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 10, 0, 0));
		otherTitle.setText("其他功能SDK");
		otherTitle.setTextSize(18);
		otherTitle.setTextColor(Color.parseColor("#000000"));
		otherTitle.getPaint().setFakeBoldText(true);
		TextView otherHint = new TextView(context);
		otherHint.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 10, 5, 0, 0));
		otherHint.setText("包括OAID设备标识SDK、联通认证SDK、二维码扫描SDK、图片处理SDK等，用于一键登录、设备识别、扫码功能和图片编辑等增值服务");
		otherLinear.addView(otherTitle);
		otherLinear.addView(otherHint);
		otherRow.addView(otherIcon);
		otherRow.addView(otherLinear);
		contentLinearLayout.addView(otherRow);

		leftButton = new Button(context);
		leftButton.setId(left_btn);
		// The width starts at 35% of allW and the height is 11% of allH, both in pixels. Weight 1
		// on both buttons splits any leftover row width equally; allW 972 and allH 1080 give 340 x
		// 118 px.
		LinearLayout.LayoutParams params1 = createLayoutParamsWithPix((int) (allW * 0.35), (int) (allH * 0.11), 0, 0, 20, 0);
		params1.weight = 1;
		leftButton.setLayoutParams(params1);
		leftButton.setPadding(0,0,0,0);
		leftButton.setText("不同意");
		leftButton.setTextColor(Color.parseColor("#cecfcf"));
		leftButton.setTextSize(14);
		// A state list drawable: grey fill while pressed, white with a grey outline otherwise.
		leftButton.setBackgroundDrawable(getLeftBackground());

		rightButton = new Button(context);
		rightButton.setId(right_btn);
		// This 2 dp left margin adds to the left button's 20 dp right margin to form the gap
		// between the buttons.
		LinearLayout.LayoutParams params2 = createLayoutParamsWithPix((int) (allW * 0.35), (int) (allH * 0.11), 2, 0, 0, 0);
		params2.weight = 1;
		rightButton.setLayoutParams(params2);
		rightButton.setText("同意");
		rightButton.setPadding(0,0,0,0);
		rightButton.setTextColor(Color.parseColor("#FFFFFF"));
		rightButton.setTextSize(14);
		rightButton.setBackgroundDrawable(getRightBackground());

		LinearLayout buttonRow = new LinearLayout(context);
		// The row is 22% of allH while the buttons are 11%, so each button takes half the row
		// height and is centered vertically by the CENTER gravity from createLayoutParamsWithPix.
		buttonRow.setLayoutParams(createLayoutParamsWithPix(MATCH_PARENT, (int)(allH * 0.22), 20, 5, 20, 3));
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		buttonRow.addView(leftButton);
		buttonRow.addView(rightButton);
		addView(buttonRow);
	}

	public void setTitle(String str){
		titleTextView.setText(str);
	}

	public void setHint(String str){
		// A plain String replaces the spanned notice, which removes both link spans and their
		// click handlers.
		hintTextView.setText(str);
	}

	public void setLeftButton(String str){
		leftButton.setText(str);
	}

	public void setRightButton(String str){
		rightButton.setText(str);
	}

	public  Button getLeftButton(){
		return leftButton;
	}

	public  Button getRightButton(){
		return rightButton;
	}

	/**
	 * Returns the dialog to its consent view after a link has opened a page. It shows the scroll
	 * content and the decline button, clears and hides the WebView, and restores the accept label.
	 */
	public void reLoad(){
		leftButton.setVisibility(VISIBLE);
		// permissionPhone is the only permission row this method touches.
		permissionPhone.setVisibility(VISIBLE);
		scrollView.setVisibility(VISIBLE);
		webView.loadUrl("");
		webView.setVisibility(GONE);
		rightButton.setText("同意");
	}

    /**
     * Recomputes allW and allH from the current configuration orientation rather than the
     * requested one, and returns pixel-sized params for placing this layout. Views already built
     * by create() keep the sizes derived from the constructor's values.
     */
    public LinearLayout.LayoutParams getMyLayoutParams(){
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int mScreenW = dm.widthPixels;
		int mScreenH = dm.heightPixels;
		int orientation = ((Activity)context).getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT){
			allW = (int)(mScreenW * 0.9);
			allH = (int) ((mScreenH) * 0.5);
		}else {
			allW = (int)(mScreenW * 0.6);
			allH = (int) ((mScreenH) * 0.85);
		}
		return  createLayoutParamsWithPix(allW, allH);
	}

	/**
	 * Pressed gets a grey fill. Every other state gets a white fill with a 1 px grey stroke. The
	 * radius of 23 dp gives fully rounded ends on buttons about 46 dp tall.
	 */
	public Drawable getLeftBackground(){
		// Both button backgrounds use dip2px(23); at density 2.75 that is 63 px (23 × 2.75 + 0.5 =
		// 63.75, truncated).
		int radius = dip2px(23);
		int transformColor = Color.parseColor("#969696");
		int normalColor = Color.parseColor("#ffffff");
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(transformColor); // 背景颜色
		gd.setCornerRadius(radius);
		GradientDrawable gd2 = new GradientDrawable();
		gd2.setColor(normalColor); // 背景颜色
		gd2.setCornerRadius(radius);
		// The stroke width is 1 raw pixel; it is not converted from dp.
		gd2.setStroke(1, Color.parseColor("#969696"));
		StateListDrawable stlDrawable = new StateListDrawable();
		// The empty state set matches every state the pressed entry above does not.
		stlDrawable.addState(new int[] { android.R.attr.state_pressed }, gd);
		stlDrawable.addState(new int[] {}, gd2);
		return stlDrawable;
	}

	/**
	 * The pressed and normal states use the same orange, so the right button shows no visible
	 * change when pressed.
	 */
	public Drawable getRightBackground(){
		int radius = dip2px(23);
		int transformColor = Color.parseColor("#ff774e");
		int normalColor =  Color.parseColor("#ff774e");
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(transformColor); // 背景颜色
		gd.setCornerRadius(radius);
		GradientDrawable gd2 = new GradientDrawable();
		gd2.setColor(normalColor); // 背景颜色
		gd2.setCornerRadius(radius);
		StateListDrawable stlDrawable = new StateListDrawable();
		stlDrawable.addState(new int[] { android.R.attr.state_pressed }, gd);
		stlDrawable.addState(new int[] {}, gd2);
		return stlDrawable;
	}

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before the int cast; 16
     * dp at density 3 gives 48.5, cast to 48. Zero and negative values are returned unchanged,
     * which lets MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass through the helpers below.
     */
    public int dip2px(float dipValue) {
        if (dipValue <= 0.0f) {
            return (int) dipValue;
        }
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) ((dipValue * scale) + 0.5f);
    }

    /**
     * Treats width and height as dp, so callers pass dp values or the negative LayoutParams
     * constants.
     */
    public LinearLayout.LayoutParams createLayoutParams(int width, int height) {
        return createLayoutParams(width, height, 0, 0, 0, 0);
    }

    /**
     * Pixel-sized counterpart for sizes already computed from allW and allH; margins are still
     * treated as dp.
     */
    public LinearLayout.LayoutParams createLayoutParamsWithPix(int width,
                                                               int height) {
        return createLayoutParamsWithPix(width, height, 0, 0, 0, 0);
    }

    public LinearLayout.LayoutParams createLayoutParams(int width, int height,
                                                        int marginLeft, int marginTop, int marginRight, int marginBottom) {
        LinearLayout.LayoutParams _layoutParams = new LinearLayout.LayoutParams(dip2px(width), dip2px(height));
		_layoutParams.setMargins(dip2px(marginLeft),dip2px(marginTop),dip2px(marginRight),dip2px(marginBottom));
        // CENTER layout gravity centers the child along the parent LinearLayout's cross axis.
        _layoutParams.gravity = Gravity.CENTER;
        return _layoutParams;
    }

    public LinearLayout.LayoutParams createLayoutParamsWithPix(int width,
                                                               int height, int marginLeft, int marginTop, int marginRight,
                                                               int marginBottom) {
        // Width and height are used as given in pixels; only the four margins go through dip2px.
        LinearLayout.LayoutParams _layoutParams = new LinearLayout.LayoutParams(width, height);
		_layoutParams.setMargins(dip2px(marginLeft),dip2px(marginTop),dip2px(marginRight),dip2px(marginBottom));
        _layoutParams.gravity = Gravity.CENTER;
        return _layoutParams;
    }

	public Drawable getMyBackground() {
		// 0.6 dp gives a 1 px stroke at density 1 (0.6 + 0.5 = 1.1) and 2 px at density 3 (1.8 +
		// 0.5 = 2.3).
		int strokeWidth = dip2px(0.6f);
		int roundRadius = dip2px(5);
		int strokeColor = Color.parseColor("#D4D4D4");
		int fillColor = Color.parseColor("#FFFFFF");
		GradientDrawable BG = new GradientDrawable();
		BG.setColor(fillColor);
		BG.setCornerRadius(roundRadius);
		BG.setStroke(strokeWidth, strokeColor);
		return BG;
	}

	/**
	 * Draws its range in the paint's link color with no underline. As an inner class, each
	 * instance holds a reference to the enclosing layout.
	 */
	class NoUnderlineSpan extends UnderlineSpan {
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(ds.linkColor);
			ds.setUnderlineText(false);
		}
	}
}
