/*
 * Checks the multi-image viewer in two ways. A blog with both a voice and a picture opens the
 * viewer from its voice button; there the zoom buttons change the image matrix scale and the play
 * button pauses the shadow media player. A forward's own picture and the forwarded blog's picture
 * each start the viewer with their own picture path. ShadowFileImageView is installed for every
 * test in this class.
 */
package com.obdato.mblog.radio;

import static com.obdato.mblog.AppTestSupport.waitFor;
import static com.obdato.mblog.radio.Radio.blog;
import static com.obdato.mblog.radio.Radio.listenTab;
import static com.obdato.mblog.radio.Radio.main;
import static com.obdato.mblog.radio.Radio.post;
import static com.obdato.mblog.radio.Radio.row;
import static com.obdato.mblog.radio.Radio.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.view.View;
import android.widget.ListView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.R;
import com.obdato.mblog.ShadowFileImageView;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.radio.Radio.User;
import com.obdato.mblog.radio.entry.Blog;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.widget.ZoomDragImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The image viewer with its voice player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageView.class)
public class ImageViewerTest {

    /**
     * Runs before each test, so every test starts with the backend up.
     */
    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    /**
     * The follow is made before the main activity is built, so the timeline's first load already
     * includes the author's blogs.
     */
    private static ListView timelineOf(User me, User author) throws Exception {
        ObdatoFactory.createUserInfoCenter().listenUser(me.id, author.id);
        return (ListView) listenTab(main()).getLocalActivityManager().getActivity("listen").findViewById(R.id.listen_pull_to_list_view);
    }

    /**
     * Reads the horizontal scale from the nine values of the 3x3 image matrix; the tests use it as
     * the zoom level.
     */
    private static float scale(ZoomDragImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void aVoiceWithAPictureOpensTheViewerThatShowsZoomsAndPlays() throws Exception {
        User author = new User();
        User me = new User().logIn();
        post(author, "有图有声", "voice", "picture");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each source reports 65000 ms, so the player has a full length to play while the viewer
        // is checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ListView timeline = timelineOf(me, author);
        waitFor(() -> row(timeline, "有图有声") > 0);
        // Clicks the voice area of a freshly built row view. Because this blog also has a picture,
        // the click starts the viewer rather than playing in place.
        timeline.getAdapter().getView(row(timeline, "有图有声"), null, timeline).findViewById(R.id.blog_voice_layout).performClick();

        MultiImageViewActivity viewer = started(MultiImageViewActivity.class).get();
        // Waits until the viewer shows its controls and its player has started.
        waitFor(() -> viewer.findViewById(R.id.image_control_layout).isShown()
                && !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        ZoomDragImageView zoom = (ZoomDragImageView) viewer.findViewById(R.id.zoom_view);
        float fitted = scale(zoom);
        viewer.findViewById(R.id.multi_zoom_in).performClick();
        // Zooming in must raise the scale above the fitted value. Zooming out once must then bring
        // it back to that value, within 0.001.
        assertTrue(scale(zoom) > fitted);
        viewer.findViewById(R.id.multi_zoom_out).performClick();
        assertEquals(fitted, scale(zoom), 0.001f);

        viewer.findViewById(R.id.multi_play).performClick();
        // Play pressed while playing pauses the player.
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
    }

    @Test
    public void aForwardOpensItsOwnPictureAndTheForwardedOneEachFromItsPlace() throws Exception {
        User author = new User();
        User me = new User().logIn();
        post(author, "原来的图", "picture");
        Map<String, String> forward = new HashMap<>();
        // The blog to forward is the author's only earlier post, the first on page 1 of their own
        // list.
        forward.put("blogId", ObdatoFactory.createBlogCenter().getMyBlogList(author.id, author.id, 1, 20).getBlogList().get(0).getBlogId());
        // The forward is posted through the transmit URL with that blogId and a picture of its
        // own.
        post(author, "转发配的图", Constants.Interface.BLOG_TRANSMIT_URL, forward, "picture");
        ListView timeline = timelineOf(me, author);
        waitFor(() -> row(timeline, "转发配的图") > 0);
        Blog blog = blog(timeline, row(timeline, "转发配的图"));
        View shown = timeline.getAdapter().getView(row(timeline, "转发配的图"), null, timeline);

        // Each click starts the viewer. getNextStartedActivity takes the intents in order, so each
        // assertion sees only the intent from the click just before it.
        shown.findViewById(R.id.blog_picture2).performClick();
        assertEquals(blog.getContent().getPicture(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getStringExtra(MultiImageViewActivity.EXTRA_PIC));
        shown.findViewById(R.id.forward_picture2).performClick();
        // The forwarded area's picture must come from the transmitted blog, not from the forward
        // itself.
        assertEquals(blog.getContent().getTransmit().getPicture(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getStringExtra(MultiImageViewActivity.EXTRA_PIC));
    }
}
