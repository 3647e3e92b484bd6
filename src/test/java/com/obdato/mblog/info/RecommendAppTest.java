/*
 * Checks the recommend-app row on the me tab. It must open a titled web screen that loads the
 * fixed recommendation page with JavaScript turned on, and that screen's back button must finish
 * it.
 */
package com.obdato.mblog.info;

import static com.obdato.mblog.AppTestSupport.screen;
import static com.obdato.mblog.AppTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** I13 recommended applications: the web page opened from the me tab. */
@RunWith(RobolectricTestRunner.class)
public class RecommendAppTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    @Test
    public void theRowOpensTheRecommendationPageAndBackCloses() throws Exception {
        Me.logIn(AppTestSupport.newName(), "secret1");
        PersonalInfoActivity page = Me.openMeTab();
        // The row click must start the recommendation activity, whose title string is then looked
        // for on screen.
        page.findViewById(R.id.recommend_app).performClick();
        RecommendApplicationActivity web = Me.next(RecommendApplicationActivity.class);
        assertTrue(shows(screen(web), web.getString(R.string.recommend_application)));
        WebView view = web.findViewById(R.id.webkitWebView);
        // The WebView shadow records the last URL handed to it, so the address is compared without
        // fetching the page.
        assertEquals("http://www.microblog.example/playground.jsp", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // Only the finishing state is checked after back; the page itself is not inspected again.
        web.findViewById(R.id.btn_back).performClick();
        assertTrue(web.isFinishing());
    }
}
