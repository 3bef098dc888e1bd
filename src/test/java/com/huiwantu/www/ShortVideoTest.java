/*
 * Opens the short-video feed the way the page does, through the showShortVideo bridge action, and
 * checks it against a stub server reached at the box.host system property, whose api/state
 * endpoint shows the videos, likes and comments it holds. open() calls the action, waits until
 * MainActivity has started VideoPlayActivity, and builds that activity by hand from the intent.
 * Scrolling and animations run on the main looper's clock and are moved on with host.advance.
 * Replies come back from other threads, so until() and waitFor() poll with real-time pauses. Which
 * page plays is read from each page's ShadowVideoView state.
 */
package com.huiwantu.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.quicksdk.videoplay.VideoPlayActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Short videos: the feed from the stub server, paging and playing, likes per user, comments. */
@RunWith(RobolectricTestRunner.class)
public class ShortVideoTest {
    /**
     * Replaced before every test, so each test starts from a new MainActivity.
     */
    private PageHost host;

    @Before
    public void setUp() throws Exception {
        StubServer.ensure();
        host = PageHost.start();
    }

    @Test
    public void feedOpensOnePagePerVideoAndTheSelectedPagePlays() throws Exception {
        // Expectations are taken from the server's current state rather than fixed counts, so they
        // follow whatever the server holds.
        JSONArray videos = state().getJSONArray("videos");
        VideoPlayActivity feed = open("tok-bob");
        RecyclerView pager = feed.findViewById(R.id.recycler);
        assertEquals(videos.length(), pager.getAdapter().getItemCount());
        View page = pager.getChildAt(0);
        JSONObject v1 = videos.getJSONObject(0);
        // Each page fills the pager, so only one child is laid out and child 0 is the page on
        // screen.
        assertEquals(1, pager.getChildCount());
        assertEquals("Box Official", text(page, R.id.video_author));
        // The description is shown with two leading spaces in front of the server's text.
        assertEquals("  Dragon raid, season opener", text(page, R.id.video_desc));
        assertEquals("" + v1.getInt("likeNum"), text(page, R.id.like_num));
        assertEquals("" + v1.getJSONArray("comments").length(), text(page, R.id.commit_msg));
        // The heart is filled only when tok-bob is in the video's likedBy list.
        assertEquals(likedBy(v1, "tok-bob") ? R.drawable.heart_icon_click : R.drawable.heart_icon, heart(page));
        ShadowVideoView first = shadowOf((VideoView) page.findViewById(R.id.video_view));
        // The video URI is the box.host base followed by files/video1.mp4.
        assertEquals(System.getProperty("box.host") + "files/video1.mp4", first.getVideoURIString());
        assertEquals("the first page plays on opening", ShadowVideoView.START, first.getCurrentVideoState());

        View play = page.findViewById(R.id.img_play);
        assertTrue("the play button can be tapped", play.isShown());
        // The play button toggles: the first tap pauses and the second starts again.
        play.performClick();
        assertEquals(ShadowVideoView.PAUSE, first.getCurrentVideoState());
        play.performClick();
        assertEquals(ShadowVideoView.START, first.getCurrentVideoState());

        // The smooth scroll runs on the looper's clock, so advancing it by 3000 ms lets the scroll
        // end and the pager go idle.
        pager.smoothScrollToPosition(1);
        host.advance(3000);
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, pager.getScrollState());
        // The page that was left is stopped (STOP), not paused.
        assertEquals(ShadowVideoView.STOP, first.getCurrentVideoState());
        // After snapping, the only child is the new page, at adapter position 1.
        View second = pager.getChildAt(0);
        assertEquals(1, pager.getChildAdapterPosition(second));
        ShadowVideoView sv = shadowOf((VideoView) second.findViewById(R.id.video_view));
        assertEquals(System.getProperty("box.host") + "files/video2.mp4", sv.getVideoURIString());
        assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());

        pager.smoothScrollToPosition(0);   // back up: the lower page is released, the upper one plays again
        host.advance(3000);
        assertEquals(ShadowVideoView.STOP, sv.getCurrentVideoState());
        assertEquals(0, pager.getChildAdapterPosition(pager.getChildAt(0)));
        // The current child 0 is looked up again instead of reusing an earlier view reference.
        assertEquals(ShadowVideoView.START, shadowOf((VideoView) pager.getChildAt(0).findViewById(R.id.video_view)).getCurrentVideoState());
    }

    @Test
    public void afterSwipesAndAHeartTapOnlyThePageOnScreenPlays() throws Exception {
        VideoPlayActivity feed = open("tok-carol");
        RecyclerView pager = feed.findViewById(R.id.recycler);
        swipe(pager, 1);
        assertOnlyPlaying(pager, 1);
        // A like tap on the page on screen must neither stop it nor start any other page.
        pager.getChildAt(0).findViewById(R.id.like_num).performClick();
        host.advance(100);
        assertOnlyPlaying(pager, 1);
        swipe(pager, 1);
        assertOnlyPlaying(pager, 2);
        swipe(pager, -1);
        assertOnlyPlaying(pager, 1);
    }

    /** Pages on (1) or back (-1) as a swipe does, and lets the pager settle. */
    private void swipe(RecyclerView pager, int direction) {
        pager.smoothScrollToPosition(pager.getChildAdapterPosition(pager.getChildAt(0)) + direction);
        host.advance(3000);
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, pager.getScrollState());
    }

    /**
     * A page counts as shown only when its top is at 0 and it sits at the given position. Every
     * laid-out child, including one scrolled partly into view, must be playing exactly when it is
     * shown. The final check also requires that page to be child 0.
     */
    private static void assertOnlyPlaying(RecyclerView pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            boolean shown = page.getTop() == 0 && pager.getChildAdapterPosition(page) == position;
            int state = shadowOf((VideoView) page.findViewById(R.id.video_view)).getCurrentVideoState();
            assertEquals("page " + pager.getChildAdapterPosition(page) + " at top " + page.getTop(), shown, state == ShadowVideoView.START);
        }
        assertEquals(position, pager.getChildAdapterPosition(pager.getChildAt(0)));
    }

    @Test
    public void likeAndUnlikeFlipAtOnceAndTheServerFollowsForThatUserOnly() throws Exception {
        // Video 1's count and tok-bob's like are read before anything changes, so they can be
        // compared later.
        JSONObject before = state().getJSONArray("videos").getJSONObject(1);
        int n = before.getInt("likeNum");
        boolean bob = likedBy(before, "tok-bob");
        VideoPlayActivity feed = open("tok-alice");
        RecyclerView pager = feed.findViewById(R.id.recycler);
        // scrollToPosition jumps without an animation, so advancing the clock by 100 ms is enough.
        pager.scrollToPosition(1);
        host.advance(100);
        View page = pager.getChildAt(0);
        TextView like = page.findViewById(R.id.like_num);
        if (likedBy(before, "tok-alice")) {   // start from "alice does not like it"
            // Taking back an existing like lowers the count, so n drops by one to stay the count
            // without alice's like; waitFor holds until the server shows it.
            like.performClick();
            n--;
            waitFor(1, o -> !likedBy(o, "tok-alice"));
        }
        // The text and the heart change at once on the tap, before the server has answered.
        like.performClick();
        assertEquals("" + (n + 1), like.getText().toString());
        assertEquals(R.drawable.heart_icon_click, heart(page));
        // The server follows later, so it is polled; tok-bob's like must stay as it was.
        JSONObject after = waitFor(1, o -> likedBy(o, "tok-alice"));
        assertEquals(n + 1, after.getInt("likeNum"));
        assertEquals(bob, likedBy(after, "tok-bob"));

        VideoPlayActivity bobFeed = open("tok-bob");   // alice's like is not bob's
        RecyclerView bobPager = bobFeed.findViewById(R.id.recycler);
        bobPager.scrollToPosition(1);
        host.advance(100);
        View bobPage = bobPager.getChildAt(0);
        // The count includes alice's like, while the heart shows only tok-bob's own state.
        assertEquals("" + (n + 1), text(bobPage, R.id.like_num));
        assertEquals(bob ? R.drawable.heart_icon_click : R.drawable.heart_icon, heart(bobPage));

        like.performClick();   // alice takes hers back
        assertEquals("" + n, like.getText().toString());
        assertEquals(R.drawable.heart_icon, heart(page));
        // The server drops only alice's like, and the count returns to n.
        after = waitFor(1, o -> !likedBy(o, "tok-alice"));
        assertEquals(n, after.getInt("likeNum"));
        assertEquals(bob, likedBy(after, "tok-bob"));
    }

    @Test
    public void commentsLoadAndASentOneComesFirstWithTheKeyboardMovingTheInputRow() throws Exception {
        JSONArray comments = state().getJSONArray("videos").getJSONObject(0).getJSONArray("comments");
        VideoPlayActivity feed = open("tok-alice");
        RecyclerView pager = feed.findViewById(R.id.recycler);
        // The panel fills from the server, so the test polls until it is visible.
        pager.getChildAt(0).findViewById(R.id.commit_msg).performClick();
        View panel = feed.findViewById(R.id.commit);
        until(() -> panel.getVisibility() == View.VISIBLE);
        TextView count = feed.findViewById(R.id.commit_num);
        assertEquals("全部评论(" + comments.length() + ")", count.getText().toString());
        RecyclerView list = feed.findViewById(R.id.recyclerViewCommit);
        assertEquals(comments.length(), list.getAdapter().getItemCount());
        // The first row is the server's first comment, so the server's order is kept.
        assertEquals(comments.getJSONObject(0).getString("comment"), text(list.getChildAt(0), R.id.tv_context));

        // the system's part: the keyboard takes the bottom 300 px of the window's visible frame while it shows
        View decor = feed.getWindow().getDecorView();
        // The handler shrinks the display by 300 px while the keyboard shows and lays the decor
        // out again. The app then pads the input row's bottom by that 300.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = ShadowDisplay.getDefaultDisplay().getHeight();
        InputMethodManager imm = (InputMethodManager) feed.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setSoftInputVisibilityHandler(shown -> {
            display.setHeight(shown ? height - 300 : height);
            decor.requestLayout();
        });
        View row = feed.findViewById(R.id.rl_bottom);
        ViewGroup box = (ViewGroup) panel;   // its "write a comment" line (rows have a tv_context too)
        // The last child of the panel is the write line; tapping it shows the input row and
        // focuses the field.
        box.getChildAt(box.getChildCount() - 1).performClick();
        host.advance(100);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(300, row.getPaddingBottom());
        EditText input = feed.findViewById(R.id.et_context);
        assertTrue(input.hasFocus());

        input.setText("Nice one");
        // The row is GONE as soon as the comment is sent, while the comment itself arrives after
        // the server's reply, hence the poll.
        feed.findViewById(R.id.tv_send).performClick();
        host.advance(100);
        assertEquals("the keyboard closes on send", View.GONE, row.getVisibility());
        until(() -> list.getAdapter().getItemCount() == comments.length() + 1);
        assertEquals("全部评论(" + (comments.length() + 1) + ")", count.getText().toString());
        host.advance(100);
        // The new comment comes first, shown with the name Alice for tok-alice, and the field is
        // cleared.
        assertEquals("Nice one", text(list.getChildAt(0), R.id.tv_context));
        assertEquals("Alice", text(list.getChildAt(0), R.id.tv_name));
        assertEquals("", input.getText().toString());
        // The server stores it first too, with the sender's nickname.
        JSONObject first = state().getJSONArray("videos").getJSONObject(0).getJSONArray("comments").getJSONObject(0);
        assertEquals("Nice one", first.getString("comment"));
        assertEquals("Alice", first.getString("sendNickName"));
        // A second send works as well, which raises both the list and the header count by one
        // more.
        input.setText("Me again");
        feed.findViewById(R.id.tv_send).performClick();
        until(() -> list.getAdapter().getItemCount() == comments.length() + 2);
        assertEquals("全部评论(" + (comments.length() + 2) + ")", count.getText().toString());
    }

    @Test
    public void sendingWithoutATokenAsksToSignInAndSendsNothing() throws Exception {
        // The whole server state as a string, compared afterwards to show that nothing was
        // written.
        String before = state().toString();
        VideoPlayActivity feed = open(null);
        // findViewById on the pager returns the first matching descendant, which is the page on
        // screen.
        feed.findViewById(R.id.recycler).findViewById(R.id.commit_msg).performClick();
        until(() -> feed.findViewById(R.id.commit).getVisibility() == View.VISIBLE);
        ((EditText) feed.findViewById(R.id.et_context)).setText("anonymous");
        feed.findViewById(R.id.tv_send).performClick();
        // The toast comes at once. settle(500) then gives any request time to land before the
        // state is compared.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        host.settle(500);
        assertEquals(before, state().toString());
    }

    @Test
    public void anEmptyFeedOrAFailingServerToastsAndOpensNothing() throws Exception {
        // the box's server in another state: a local server that every request of the app goes through
        String[] reply = {"200", "{\"status\":true,\"message\":\"\",\"data\":[]}"};
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            // Each reply uses whatever status and body the current case has placed in reply.
            ex.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        other.start();
        ProxySelector saved = ProxySelector.getDefault();
        // Connections that consult the default ProxySelector are all sent, as HTTP proxy requests,
        // to the local server, which answers them whatever their host.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, other.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            // Each case holds a status, a body and the toast expected: an empty data list gives
            // one text, while a 500 or status false gives the other.
            String[][] cases = {{"200", reply[1], "暂无视频资源"},
                    {"500", "boom", "获取视频失败"},
                    {"200", "{\"status\":false,\"message\":\"closed\",\"data\":[]}", "获取视频失败"}};
            for (String[] c : cases) {
                reply[0] = c[0];
                reply[1] = c[1];
                // Reset so that the poll waits for this case's toast, not the previous one's.
                ShadowToast.reset();
                call("tok-alice");
                until(() -> ShadowToast.getTextOfLatestToast() != null);
                assertEquals(c[2], ShadowToast.getTextOfLatestToast());
                // In no case is any activity started.
                assertNull(shadowOf(host.activity).getNextStartedActivity());
            }
        } finally {
            // Restored in finally, even when an assertion fails, so the following tests reach the
            // stub server again.
            ProxySelector.setDefault(saved);
            other.stop(0);
        }
    }

    /**
     * The authToken member is left out entirely when token is null, while productId is always p1.
     */
    private void call(String token) throws Exception {
        host.call("JObject {\"action\":\"showShortVideo\",\"data\":{\"productId\":\"p1\""
                + (token == null ? "" : ",\"authToken\":\"" + token + "\"") + "}}");
    }

    private VideoPlayActivity open(String token) throws Exception {
        call(token);
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it popped, since each
        // getNextStartedActivity call consumes one.
        until(() -> (started[0] = shadowOf(host.activity).getNextStartedActivity()) != null);
        Intent intent = started[0];
        assertNotNull("the feed opens", intent);
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        VideoPlayActivity feed = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        // Advancing the clock lets the first layout and the opening playback run.
        host.advance(100);
        return feed;
    }

    private void until(BooleanSupplier done) {
        // At most 100 rounds of settle(50), about 5 s of real time. It returns silently when time
        // runs out, so the caller's next assertion reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) host.settle(50);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int heart(View page) {
        // Index 1 of getCompoundDrawables is the top drawable; its source resource id tells which
        // heart is shown.
        return shadowOf(((TextView) page.findViewById(R.id.like_num)).getCompoundDrawables()[1]).getCreatedFromResId();
    }

    private static boolean likedBy(JSONObject video, String token) {
        // The quotes around the token keep e.g. "tok-bob" from matching a longer token that starts
        // with it.
        return video.optJSONArray("likedBy").toString().contains("\"" + token + "\"");
    }

    private interface Check {
        boolean test(JSONObject video) throws Exception;
    }

    /**
     * Up to 50 polls 50 ms apart, about 2.5 s, then an AssertionError showing the last state seen.
     */
    private static JSONObject waitFor(int index, Check check) throws Exception {
        JSONObject v = null;
        for (int i = 0; i < 50; i++) {
            v = state().getJSONArray("videos").getJSONObject(index);
            if (check.test(v)) return v;
            Thread.sleep(50);
        }
        throw new AssertionError("server state never followed: " + v);
    }

    private static JSONObject state() throws Exception {
        // Reads the whole api/state body from the box.host base and parses it as one JSON object.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("box.host") + "api/state").openConnection();
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
