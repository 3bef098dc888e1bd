/*
 * Shows a vertically paged video feed in which each RecyclerView page binds one entry from
 * VideoManager's shared video list: poster, author, notes, video URI, like state and comment
 * count. MyLayoutManager reports page release and selection through OnViewPagerListener, and those
 * callbacks stop or start the VideoView inside an attached child. Tapping a page's comment count
 * fetches comments through NetUtil, stores them in VideoManager, then opens a slide-in comment
 * sheet on the UI thread. Sending a comment needs the authToken and productId parsed from the
 * "params" intent extra. A SoftKeyBoardListener shows the input bar above the keyboard while it is
 * open.
 */
package com.quicksdk.videoplay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.huiwantu.www.R;
import com.kd.easybarrage.Barrage;
import com.kd.easybarrage.BarrageView;
import com.bumptech.glide.Glide;
import com.torrora.and.Constant;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

public class VideoPlayActivity extends AppCompatActivity {
    /**
     * Log tag used by most log calls here; calcuateView logs under its own tag.
     */
    private static final String TAG = "gamebox_video";
    private RecyclerView mRecyclerView;
    private MyAdapter mAdapter;
    private int x=1;
    private BarrageView barrageView;
    /**
     * Paging layout manager; its OnViewPagerListener, set in initListener, is what drives
     * playback.
     */
    MyLayoutManager myLayoutManager;
    private Animation showAction;
    private RecyclerView recyclerViewCommit;
    private View commit;
    private TextView commit_num;
    private  CommitAdapter commitAdapter;
    /**
     * Both ids start as empty strings and change only if getInfo finds the matching key; an empty
     * authToken blocks sending comments.
     */
    private String productId = "";
    private String authToken = "";
    private TextView tv_shape,tv_shape2;
    private LinearLayout ll_cancel;//留言关闭
    private TextView tv_send,tv_context;//提交评论
    private EditText et_context;//留言
    private RelativeLayout rl_bottom;//留言布局
    private SoftKeyBoardListener softKeyBoardListener;
    /**
     * Id of the video whose comment sheet is open; set only when showCommitDialog builds a new
     * CommitAdapter.
     */
    private int videoID = 0 ;
    /**
     * Set to false while the comment sheet is open and back to true when either close control
     * hides it.
     */
    private boolean isScroll = true ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_main);
        // System bar flags are applied after setContentView so the window and decor view already
        // exist.
        reSetStatusBar();
        // initView must run before initListener and setSoftKeyBoardListener, because both
        // dereference the fields it assigns.
        initView();
        initListener();
        setSoftKeyBoardListener();
        getInfo(getIntent().getStringExtra("params"));
    }

    /**
     * If the JSON parse throws, for example on malformed text, the exception is logged and both
     * ids keep their previous values. Example: {"authToken":"t1"} sets authToken to "t1" and
     * leaves productId as "".
     */
    private void getInfo(String info){
        try {
            JSONObject jsonObject = new JSONObject(info);

            if(jsonObject.has("authToken")){
                authToken = jsonObject.getString("authToken");
                }
            if(jsonObject.has("productId")){
                productId = jsonObject.getString("productId");
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.d(TAG,"getInfo ex");
        }
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.recycler);
        // Vertical orientation, not reversed, so position 0 is the top page.
        myLayoutManager = new MyLayoutManager(VideoPlayActivity.this, RecyclerView.VERTICAL,false);
        recyclerViewCommit = findViewById(R.id.recyclerViewCommit);
        commit = findViewById(R.id.commit);
        commit_num = findViewById(R.id.commit_num);
        // The adapter keeps the same VideoData object VideoManager returns, so like edits made in
        // the adapter change that shared list.
        mAdapter=new MyAdapter(VideoPlayActivity.this,VideoManager.getInstance().getVideoData());
        mRecyclerView.setLayoutManager(myLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // Both callbacks only defer to the superclass; page changes are handled by
        // MyLayoutManager's listener instead.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        tv_shape= findViewById(R.id.tv_shape);
        tv_shape2= findViewById(R.id.tv_shape2);
        ll_cancel= findViewById(R.id.ll_cancel);
        tv_send= findViewById(R.id.tv_send);
        tv_context= findViewById(R.id.tv_context);
        // This id and the video view id are resolved from a different generated R class than the
        // other views.
        rl_bottom= findViewById(com.qk.custom.R.id.rl_bottom);
        et_context=findViewById(R.id.et_context);

        barrageView = findViewById(R.id.barrageView);
    }
    public  void  initSrc(){
        for (int i=0;i<VideoManager.getInstance().getVideoData().getData().size();i++){
        }
    }
    public  void add(){
        for (int i = 0; i < 20; i++) {
            barrageView.addBarrage(new Barrage("测试弹幕" + i));
        }
    }

    private void initListener() {
        myLayoutManager.setOnViewPagerListener(new OnViewPagerListener() {
            @Override
            public void onInitComplete() {
            }

            // Chooses which attached child to stop: moving to the next page stops child 0, moving
            // back stops child 1. This relies on the released page sitting at that child index
            // when the callback fires.
            @Override
            public void onPageRelease(boolean isNext, int position) {
                Log.e(TAG, "释放位置:" + position + " 下一页:" + isNext);
                int index = 0;
                if (isNext) {
                    index = 0;
                } else {
                    index = 1;
                }
                releaseVideo(index);
            }

            // Always starts the VideoView in child 0, the first attached child at that moment,
            // whatever position is reported.
            @Override
            public void onPageSelected(int position, boolean isBottom) {
                Log.e(TAG, "选择位置:" + position + " 下一页:" + isBottom);
                playVideo(0);
            }
        });
    }

    /**
     * Stops playback, fades the poster thumbnail back to fully opaque so it covers the video, and
     * hides the play icon. The child at index must be attached, because its views are read without
     * checks.
     */
    private void releaseVideo(int index) {
        View itemView = mRecyclerView.getChildAt(index);
        VideoView videoView = itemView.findViewById(com.qk.custom.R.id.video_view);
        final ImageView img_thumb=itemView.findViewById(R.id.img_thumb);
        ImageView img_play = itemView.findViewById(R.id.img_play);
        videoView.stopPlayback();
        img_thumb.animate().alpha(1).start();
        img_play.animate().alpha(0f).start();
    }

    /**
     * Sets up and starts playback in one attached child: the prepared listener sizes the view from
     * the video dimensions, and the info listener turns on looping and reveals the video.
     */
    private void playVideo(int index) {
        View itemView = mRecyclerView.getChildAt(index);
        final FullWindowVideoView videoView = itemView.findViewById(com.qk.custom.R.id.video_view);
        final ImageView img_play = itemView.findViewById(R.id.img_play);
        final ImageView img_thumb=itemView.findViewById(R.id.img_thumb);
        final RelativeLayout rootView=itemView.findViewById(R.id.root_view);
        // One-element array so the anonymous listener below can store the player into an
        // effectively final local.
        final MediaPlayer[] mediaPlayer=new MediaPlayer[1];
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                calcuateView(img_thumb,videoView,mp);
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
              // Looping is set on the player handed to the first info event, then the poster fades
              // out over 200 ms to uncover the video. Returning false leaves the info event marked
              // as unhandled.
              mediaPlayer[0] = mp;
              mediaPlayer[0].setLooping(true);
                img_thumb.animate().alpha(0).setDuration(200).start();


                return false;
            }
        });
        videoView.start();
        // Each tap checks videoView.isPlaying(): a playing video pauses and shows the icon at 0.7
        // alpha; a paused one resumes and hides the icon.
        img_play.setOnClickListener(new View.OnClickListener() {
            boolean isPlaying = true;
            @Override
            public void onClick(View view) {
                if (videoView.isPlaying()){
                    img_play.animate().alpha(0.7f).start();
                    videoView.pause();
                    isPlaying = false;

                }else {
                    img_play.animate().alpha(0).start();
                    videoView.start();
                    isPlaying = true;
                }
            }
        });
    }
    /**
     * Sets the header from item pos's comment count. A new CommitAdapter is built only when none
     * exists; both close controls null it, so the next open rebinds to the current VideoManager
     * comment list and refreshes videoID. Every call replaces all the click listeners below.
     */
    public void showCommitDialog(int pos){
        commit_num.setText("全部评论" +"("+VideoManager.getInstance().getVideoData().getData().get(pos).getCommentNum()+")");
       if (commitAdapter==null){
            // Ids are stored as strings; a non-numeric id makes Integer.valueOf throw
            // NumberFormatException.
            videoID = Integer.valueOf(VideoManager.getInstance().getVideoData().getData().get(pos).getId());
           commitAdapter=new CommitAdapter(this,VideoManager.getInstance().getCommitData().getData());
           recyclerViewCommit.setLayoutManager(new LinearLayoutManager(this));
           recyclerViewCommit.setAdapter(commitAdapter);
       }else{
           commitAdapter.notifyDataSetChanged();
       }
        // The sheet slides in from the animation resource while tv_shape acts as a dim backdrop
        // that closes it on tap.
        showAction = AnimationUtils.loadAnimation(this, R.anim.actionsheet_dialog_in);
        commit.startAnimation(showAction);
        commit.setVisibility(View.VISIBLE);
        tv_shape.setVisibility(View.VISIBLE);
        isScroll = false ;
        ll_cancel.setOnClickListener(new View.OnClickListener() {//点击x，自动关闭并清除数据
            @Override
            public void onClick(View v) {
                commit.setVisibility(View.GONE);
                commitAdapter=null;
                tv_shape.setVisibility(View.GONE);
                isScroll = true ;
            }
        });
        tv_shape.setOnClickListener(new View.OnClickListener() {//点击阴影，自动关闭评论窗口
            @Override
            public void onClick(View v) {
                commit.setVisibility(View.GONE);
                tv_shape.setVisibility(View.GONE);
                commitAdapter=null;
                isScroll = true ;
            }
        });
        tv_context.setOnClickListener(new View.OnClickListener() {//点击评论，弹出键盘
            @Override
            public void onClick(View v) {
                SoftKeyHideShow.HideShowSoftKey(VideoPlayActivity.this);

            }
        });
        tv_shape2.setOnClickListener(new View.OnClickListener() {//点击阴影，收起键盘
            @Override
            public void onClick(View v) {
                SoftKeyHideShow.HideShowSoftKey(VideoPlayActivity.this);
            }
        });
        // With an empty token the toast shows and return skips the keyboard toggle at the end.
        // Otherwise the comment text is posted for videoID with both product ids, and the keyboard
        // is toggled right away without waiting for the response.
        tv_send.setOnClickListener(new View.OnClickListener() {//提交评论
            @Override
            public void onClick(View v) {
                if (authToken.equals("")){
                    Toast.makeText(VideoPlayActivity.this,"请先登录",Toast.LENGTH_SHORT).show();
                    return;
                }else {
                    NetUtil.postCommit(VideoPlayActivity.this, videoID, authToken, Constant.PRODUCT_ID, productId, et_context.getText().toString(), new VideoCallBack() {
                        @Override
                        public void onSuccess(final Object data) {
                            // Views are touched only inside runOnUiThread, because the callback
                            // may arrive on another thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(VideoPlayActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
                                        // The response string is parsed into CommitData and its
                                        // first comment goes to the top of the shared list. The
                                        // count is stored as a string: "12" becomes 13 and the
                                        // header shows (13). Any exception is logged, and the
                                        // remaining steps are skipped.
                                        CommitData commitData = JSON.parseObject((String) data, CommitData.class);
                                        VideoManager.getInstance().getCommitData().getData().add(0, commitData.getData().get(0));
                                        int tempNum = Integer.valueOf(VideoManager.getInstance().getVideoData().getData().get(pos).getCommentNum());
                                        tempNum = tempNum + 1;
                                        VideoManager.getInstance().getVideoData().getData().get(pos).setCommentNum(String.valueOf(tempNum));
                                        commit_num.setText("全部评论" + "(" + tempNum + ")");
                                        et_context.setText("");
                                        commitAdapter.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        Log.e(TAG, " commit ex ");
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailed(String errorMsg) {

                        }
                    });
                }
                //收起键盘
                SoftKeyHideShow.HideShowSoftKey(VideoPlayActivity.this);
            }
        });
    }

    /**
     * Binds one full-screen page per video entry. Playback is not started here; it starts only
     * through playVideo when a page is selected.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>{
        private Context mContext;
        private VideoData mData;
        private int index=0;
        public MyAdapter(Context mContext,VideoData mData){
            this.mContext = mContext;
            this.mData = mData;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_pager,parent,false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            // The poster fills img_thumb so it shows until playVideo fades it out; the video URI
            // is set but not started.
            Glide.with(VideoPlayActivity.this).asBitmap().load(Uri.parse(mData.getData().get(position).getPoster())).into(holder.img_thumb);
            holder.video_author.setText(mData.getData().get(position).getAuther());
            holder.video_desc.setText("  "+mData.getData().get(position).getNotes());
            holder.videoView.setVideoURI(Uri.parse(mData.getData().get(position).getVideoSrc()));
            Glide.with(VideoPlayActivity.this).asBitmap().load(Uri.parse(mData.getData().get(position).getAutherIcon())).into(holder.header_poster);
            holder.commit_msg.setText(mData.getData().get(position).getCommentNum());
            // isMyLike == 1 draws the filled heart above the count text; any other value draws the
            // outline heart.
            if(mData.getData().get(position).getIsMyLike() == 1){
                Drawable drawable = getResources().getDrawable(R.drawable.heart_icon_click);
                holder. like_num.setCompoundDrawablesWithIntrinsicBounds( null,drawable, null, null);

            }else {
                Drawable drawable = getResources().getDrawable(R.drawable.heart_icon);
                holder. like_num.setCompoundDrawablesWithIntrinsicBounds( null,drawable, null, null);
            }
            holder.like_num.setText(""+mData.getData().get(position).getLikeNum());

            // Optimistic toggle: the model and view are updated before the network call fires, and
            // its result is not awaited. Example: likeNum 5 and isMyLike 0 give 6, liked,
            // postLike; a second tap gives 5, not liked, unLike. position is captured when the
            // page is bound.
            holder.like_num.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   if(mData.getData().get(position).getIsMyLike() == 0){
                        mData.getData().get(position).setIsMyLike(1);//保证数据正确
                       holder.like_num.setText(""+(mData.getData().get(position).getLikeNum()+1));//保证显示正确
                       mData.getData().get(position).setLikeNum(mData.getData().get(position).getLikeNum()+1);//保证数据正确
                       Drawable drawable = getResources().getDrawable(R.drawable.heart_icon_click);
                       holder.like_num.setCompoundDrawablesWithIntrinsicBounds( null,drawable, null, null);
                       NetUtil.postLike(VideoPlayActivity.this,productId,mData.getData().get(position).getId(),authToken,Constant.PRODUCT_ID);//调用接口

                   }else {
                       mData.getData().get(position).setIsMyLike(0);//保证数据正确
                       holder.like_num.setText(""+(mData.getData().get(position).getLikeNum()-1));//保证显示正确
                       mData.getData().get(position).setLikeNum(mData.getData().get(position).getLikeNum()-1);//保证数据正确
                       Drawable drawable = getResources().getDrawable(R.drawable.heart_icon);
                       holder. like_num.setCompoundDrawablesWithIntrinsicBounds( null,drawable, null, null);
                       NetUtil.unLike(VideoPlayActivity.this,productId,mData.getData().get(position).getId(),authToken,Constant.PRODUCT_ID);//调用接口
                   }

                }
            });
            // Comments are fetched for this item and stored in VideoManager before switching to
            // the UI thread, so showCommitDialog reads the fresh list for this position.
            holder.commit_msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NetUtil.getCommit(VideoPlayActivity.this,productId,mData.getData().get(position).getId(),new VideoCallBack() {
                        @Override
                        public void onSuccess(Object data) {
                            VideoManager.getInstance().setCommitData((CommitData) data);
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    showCommitDialog(position);
                                }
                            });

                        }

                        @Override
                        public void onFailed(String errorMsg) {

                        }
                    });
                }
            });
            if (++index>=mData.getData().size()-1){
                index=0;
            }


        }

        @Override
        public int getItemCount() {
            return mData.getData().size();
        }

        /**
         * Caches the page's views once per holder so binding does not repeat findViewById.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{
            VideoView videoView ;
            ImageView img_play ;
            ImageView img_thumb;
            RelativeLayout rootView;
            TextView commit_msg;
            TextView like_num;
            TextView video_author;
            TextView video_desc;
            CircleImageView header_poster;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                img_thumb=itemView.findViewById(R.id.img_thumb);
                videoView = itemView.findViewById(com.qk.custom.R.id.video_view);
                img_play = itemView.findViewById(R.id.img_play);
                rootView=itemView.findViewById(R.id.root_view);
                commit_msg=itemView.findViewById(R.id.commit_msg);
                like_num=itemView.findViewById(R.id.like_num);
                video_author=itemView.findViewById(R.id.video_author);
                video_desc =itemView.findViewById(R.id.video_desc);
                header_poster=itemView.findViewById(R.id.header_poster);

            }
        }

    }
    //输入框监听
    private void setSoftKeyBoardListener() {
        // On keyboard show, rl_bottom gets bottom padding equal to the keyboard height so the
        // input bar sits just above it; then the bar and the tv_shape2 backdrop appear and the
        // edit text takes focus. On hide, both are hidden and the edit text stops being focusable.
        softKeyBoardListener = new SoftKeyBoardListener(this);
        softKeyBoardListener.setListener(new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                ViewGroup.LayoutParams layoutParams = rl_bottom.getLayoutParams();
                // Example: a keyboard 800 px tall gives rl_bottom 800 px of bottom padding; its
                // layout params are set again unchanged.
                rl_bottom.setPadding(0,0,0,height);
                rl_bottom.setLayoutParams(layoutParams);

                rl_bottom.setVisibility(View.VISIBLE);
                tv_shape2.setVisibility(View.VISIBLE);
                et_context.setFocusable(true);
                et_context.setFocusableInTouchMode(true);
                et_context.setCursorVisible(true);
                et_context.requestFocus();
            }

            @Override
            public void keyBoardHide(int height) {
                rl_bottom.setVisibility(View.GONE);
                tv_shape2.setVisibility(View.GONE);
                et_context.setFocusable(false);
                et_context.setFocusableInTouchMode(false);
                et_context.setCursorVisible(false);
            }
        });
        // Tapping the field toggles the soft input: it shows a hidden keyboard and hides a visible
        // one.
        et_context.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        // Counts touch events and, on every second one, makes the field focusable again with a
        // cursor. A tap (down then up) reaches 2 and resets the counter to 0. Returning false lets
        // the field handle the touch normally.
        et_context.setOnTouchListener(new View.OnTouchListener() {
            int flag = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                flag++;
                if (flag == 2) {
                    flag = 0;
                    et_context.setFocusable(true);
                    et_context.setFocusableInTouchMode(true);
                    et_context.setCursorVisible(true);
                }
                return false;
            }
        });
    }
    /**
     * Clamps each dimension separately to the smaller of video and container. The four branches
     * cover every combination, so exactly one runs. Example: a 1920x1080 video in a 1080x1920 view
     * has height 1080 < 1920 and width 1920 >= 1080, so height 1080 and width 1080 are passed on.
     */
    public void calcuateView(ImageView img_thumb, VideoView videoView1,MediaPlayer mp){
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        Log.d("gameboxx"," 视频高度: "+videoHeight+"  容器高度: "+videoView1.getHeight());
        Log.d("gameboxx"," 视频宽度: "+videoWidth+"  容器宽度: "+videoView1.getWidth());
        if(videoHeight>=videoView1.getHeight()&&videoWidth>=videoView1.getWidth()){//视频长和宽都不小于容器长和宽  长宽都取容器值
            resetVideoView(img_thumb, videoView1, videoView1.getHeight(), videoView1.getWidth());
        }else if(videoHeight<videoView1.getHeight()&&videoWidth<videoView1.getWidth()){//视频长和宽都小于容器长和宽  长宽都取视频值
            resetVideoView(img_thumb, videoView1, videoHeight, videoWidth);
        }else if(videoHeight>=videoView1.getHeight()&&videoWidth<videoView1.getWidth()){//视频高不小于容器高，宽小于容器宽  高取容器高  宽取视频宽
            resetVideoView(img_thumb, videoView1,videoView1.getHeight(), videoWidth);
        }else if(videoHeight<videoView1.getHeight()&&videoWidth>=videoView1.getWidth()){//视频高小于容器高，宽不小于容器宽  高取视频高  宽取容器宽
            resetVideoView(img_thumb, videoView1,videoHeight, videoView1.getWidth());
        }
    }
    /**
     * Only the height argument is written into the layout params; setLayoutParams then triggers a
     * new layout pass.
     */
    public void resetVideoView(ImageView img_thumb, VideoView videoView,int height, int width) {
        Log.d(TAG,"resetVideoView");
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        lp.height = height;
        videoView.setLayoutParams(lp);
    }

    /**
     * Keeps the status bar visible but transparent, lays content out behind it, hides the
     * navigation bar and colors it black. On Android P and later, content may also extend into
     * display cutouts on the short edges.
     */
    public void reSetStatusBar(){
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // AND with the complement clears only the fullscreen bit and leaves the other window flags
        // as they were.
        attributes.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attributes);
        getWindow().setNavigationBarColor(Color.parseColor("#000000"));
        Window window = getWindow();
        View decorView = window.getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(option);
        // setStatusBarColor takes effect only when the window draws its system bar backgrounds, so
        // this flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

}
