/*
 * Creates a site and a topic by posting a located text with a hashtag, then subscribes the
 * logged-in user to both. On the subscription screen, the sites tab must list the site with an
 * online count of 1, and the topics tab must list the topic with a blog count of 1. Switching back
 * to the sites tab must bring back the same embedded activity instance.
 */
package com.obdato.mblog.info;

import static com.obdato.mblog.AppTestSupport.screen;
import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.R;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.utils.Constants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** I9 the subscribed sites and topics in their old two-tab screen. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    @Test
    public void subscribedSitesAndTopicsAreListedOnTheirTabs() throws Exception {
        long me = Me.logIn(AppTestSupport.newName(), "secret1");
        // Appending the user id makes the site and topic names unique to this test's user, so rows
        // left by other tests don't match.
        String site = "站点" + me, topic = "话题" + me;
        Map<String, String> post = new HashMap<>();
        post.put("mimier", String.valueOf(me));
        // The topic goes into the text between # signs, and the place name and coordinates make
        // the server create a site; the reply's addressId is the site then subscribed to.
        post.put("content", "#" + topic + "# 在" + site);
        post.put("addressName", site);
        post.put("latitude", "39.9");
        post.put("longitude", "116.4");
        String siteId = HttpUtil.uploadFile(Constants.Interface.BLOG_SPEECH_URL, post, new HashMap<String, File>()).get("addressId");
        ObdatoFactory.createSiteCenter().subscribeSite(me, siteId);
        ObdatoFactory.createTopicCenter().subscribeTopic(me, null, topic);

        SubscribeMainActivity subscriptions = Robolectric.buildActivity(SubscribeMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SubscribeMainActivity.class)).setup().get();
        // Right after setup the sites tab is the current embedded activity; it is kept to compare
        // by identity at the end.
        Activity sites = subscriptions.getLocalActivityManager().getCurrentActivity();
        // The counters are matched through the same format strings the screen uses, with 1 filled
        // in.
        waitFor(() -> shows(screen(sites), site) && shows(screen(sites), subscriptions.getString(R.string.user_online_count, "1")));
        subscriptions.findViewById(R.id.topicBtn).performClick();
        Activity topics = subscriptions.getLocalActivityManager().getCurrentActivity();
        // Topic rows show the name wrapped in # signs and the blog count formatted with 1.
        waitFor(() -> shows(screen(topics), "#" + topic + "#") && shows(screen(topics), subscriptions.getString(R.string.blog_count, "1")));
        // Each tab keeps its own list: back on the sites tab, the list loaded first is still there.
        subscriptions.findViewById(R.id.siteBtn).performClick();
        assertSame(sites, subscriptions.getLocalActivityManager().getCurrentActivity());
    }
}
