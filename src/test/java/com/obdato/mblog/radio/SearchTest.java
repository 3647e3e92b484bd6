/*
 * Exercises the screens reached from the listen tab's search button: the hub, the user list,
 * search by condition with its country, address, school and interest pickers, and topic and place
 * search. Each test registers its users straight against the backend and logs one of them in. It
 * then opens the hub with searchHub and builds every started screen with next, as the phone would.
 * Picker results go back through answer, and lists are awaited with waitFor before they are read
 * or tapped.
 */
package com.obdato.mblog.radio;

import static com.obdato.mblog.AppTestSupport.newName;
import static com.obdato.mblog.AppTestSupport.register;
import static com.obdato.mblog.AppTestSupport.screen;
import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.storeSession;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static com.obdato.mblog.radio.SpeakHelp.answer;
import static com.obdato.mblog.radio.SpeakHelp.next;
import static com.obdato.mblog.radio.SpeakHelp.post;
import static com.obdato.mblog.radio.SpeakHelp.searchHub;
import static com.obdato.mblog.radio.SpeakHelp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.R;
import com.obdato.mblog.circle.HotCircleActivity;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.CountryListActivity;
import com.obdato.mblog.info.InterestActivity;
import com.obdato.mblog.info.SelectDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The search hub, user lists, search by condition, search topics and places. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    /**
     * Types the text into the hub's search box and presses the given button, then returns the hub
     * so calls can chain on it. An empty text is used both to trigger the empty-keyword toast and
     * with buttons that open a screen of their own.
     */
    private static WeiYuSearchActivity search(WeiYuSearchActivity hub, int button, String text) {
        ((EditText) hub.findViewById(R.id.search_edt)).setText(text);
        hub.findViewById(button).performClick();
        return hub;
    }

    @Test
    public void theHubWantsAKeywordAndOpensRecommendedUsersAndCircles() throws Exception {
        storeSession(register(newName(), "secret8"), "secret8");
        // Registers another user besides the one logged in, for the recommended list below to
        // show.
        register(newName(), "secret8");
        WeiYuSearchActivity hub = search(searchHub(), R.id.search, "");
        assertEquals(hub.getString(R.string.search_empt_tip), ShadowToast.getTextOfLatestToast());
        // With an empty keyword the hub only shows the search_empt_tip toast, and a null peek
        // proves that no screen was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        hub.findViewById(R.id.view_recommend_circle).performClick();
        // Only the target of the started intent is checked here; the circle screen itself is never
        // built.
        assertEquals(HotCircleActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        hub.findViewById(R.id.search_recommend).performClick();
        WeiYuUserListActivity users = next(WeiYuUserListActivity.class);
        assertTrue(shows(users.findViewById(R.id.title), users.getString(R.string.recommended_users)));
        ListView list = users.getListView();
        // waitFor hands back the lambda's value once it is not null, so first is row 0's nickname,
        // read after the list has more than one row.
        String first = waitFor(() -> list.getCount() > 1 ? ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.nicknameTxt)).getText().toString() : null);
        shadowOf(list).performItemClick(0);
        // The user screen must be started with the tapped row's nickname in user_info_name.
        assertEquals(first, next(RadioUserMainActivity.class).getIntent().getStringExtra("user_info_name"));
    }

    @Test
    public void aKeywordFindsUsersPageByPageToTheLast() throws Exception {
        // The key carries up to six digits of nanoTime, so users from earlier runs don't match;
        // users key0 to key20 are then registered.
        String key = "翻页" + System.nanoTime() % 1000000 + "号";
        for (int i = 0; i < 21; i++) {
            register(key + i, "secret8");
        }
        storeSession(register(newName(), "secret8"), "secret8");
        search(searchHub(), R.id.search, key);
        WeiYuUserListActivity users = next(WeiYuUserListActivity.class);
        ListView list = users.getListView();
        // ListView counts include footers, so 21 rows with one footer means the first page holds
        // 20 users and the footer sits at position 20.
        waitFor(() -> list.getCount() == 21 && list.getFooterViewsCount() == 1);
        // the footer loads the last page, then goes
        shadowOf(list).performItemClick(20);
        // Clicking the footer loads the 21st user and removes the footer, so the count stays 21
        // and position 20 is now key20.
        waitFor(() -> list.getCount() == 21 && list.getFooterViewsCount() == 0);
        assertTrue(shows(list.getAdapter().getView(20, null, list), key + "20"));
    }

    /** Picks group, then child, in the address or school picker. */
    private static void pick(SelectDetailActivity picker, String group, String child) {
        // Scans each group whose label equals group, and clicks each child in it whose label
        // equals child; if no pair matches, nothing is clicked.
        ExpandableListView list = picker.findViewById(R.id.subscibe_expandable);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; group.equals(a.getGroup(g)) && c < a.getChildrenCount(g); c++) {
                if (child.equals(a.getChild(g, c))) {
                    // The group is expanded first, so the child has a flat list position.
                    list.expandGroup(g);
                    // getFlatListPosition turns the packed group and child into the row index that
                    // performItemClick expects.
                    list.performItemClick(a.getChildView(g, c, false, null, list),
                            list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                }
            }
        }
    }

    @Test
    public void conditionsFromTheCountryAddressSchoolAndInterestPickersFindTheUser() throws Exception {
        String match = newName(), other = newName();
        // Both users get the same field values except the school, so only the school condition
        // separates them.
        ObdatoFactory.createUserInfoCenter().updateUserInfo(register(match, "secret8"), match, null, null, "1", null, "广东", "深圳",
                "中山大学", "音乐", null, "中国");
        ObdatoFactory.createUserInfoCenter().updateUserInfo(register(other, "secret8"), other, null, null, "1", null, "广东", "深圳",
                "华南理工大学", "音乐", null, "中国");
        storeSession(register(newName(), "secret8"), "secret8");
        WeiYuSearchActivity hub = searchHub();
        hub.findViewById(R.id.seach_conditions).performClick();
        SearchByConditionActivity by = next(SearchByConditionActivity.class);
        // schools are only for China, picked first
        by.findViewById(R.id.school_layout).performClick();
        // Before a country is set, the school picker is refused with the cannot_select_info toast
        // and nothing is started.
        assertEquals(by.getString(R.string.cannot_select_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        by.findViewById(R.id.country_layout).performClick();
        CountryListActivity country = next(CountryListActivity.class);
        tap(country.findViewById(R.id.country_list_view), "中国");
        // answer feeds the picker's result intent to the condition screen through its shadow, in
        // the order the pickers were opened.
        answer(by, country);
        by.findViewById(R.id.address_layout).performClick();
        SelectDetailActivity address = next(SelectDetailActivity.class);
        pick(address, "广东", "深圳");
        answer(by, address);
        by.findViewById(R.id.school_layout).performClick();
        SelectDetailActivity school = next(SelectDetailActivity.class);
        // The school picker is grouped by province, so the school is picked under 广东.
        pick(school, "广东", "中山大学");
        answer(by, school);
        by.findViewById(R.id.interest_layout).performClick();
        InterestActivity interest = next(InterestActivity.class);
        tap(interest.findViewById(R.id.interest_list), "音乐");
        // The interest picker is confirmed with its OK button before its result is handed back.
        interest.findViewById(R.id.btn_OK).performClick();
        answer(by, interest);
        // The condition screen must show the address as province and city joined by a comma, along
        // with the school and the interest.
        assertTrue(shows(screen(by), "广东,深圳") && shows(screen(by), "中山大学") && shows(screen(by), "音乐"));

        by.findViewById(R.id.btn_search).performClick();
        WeiYuUserListActivity found = next(WeiYuUserListActivity.class);
        waitFor(() -> shows(screen(found), match));
        // The list must name the user at 中山大学 and leave out the one at 华南理工大学.
        assertFalse(shows(screen(found), other));
    }

    @Test
    public void topicsAndPlacesAreFoundByNameAndOpenTheirBlogs() throws Exception {
        String topic = "搜话题" + newName(), place = "搜地点" + newName();
        long me = register(newName(), "secret8");
        // The topic goes between # marks in the text, and the blog is posted at the named place
        // and coordinates.
        post(me, "#" + topic + "# 去公园", place, 31.2, 121.5);
        storeSession(me, "secret8");
        // An empty text with the topic button just opens the topic and place screen, and the hub
        // stays open for the place search later.
        WeiYuSearchActivity hub = search(searchHub(), R.id.search_topic, "");
        SearchTopicPlaceActivity topics = next(SearchTopicPlaceActivity.class);
        topics.findViewById(R.id.search).performClick();
        assertEquals(topics.getString(R.string.search_empt_tip), ShadowToast.getTextOfLatestToast());
        ((EditText) topics.findViewById(R.id.search_edt)).setText(topic.substring(0, topic.length() - 1));
        topics.findViewById(R.id.search).performClick();
        tap(topics.getListView(), topic);
        WeiYuBlogListActivity topicBlogs = next(WeiYuBlogListActivity.class);
        waitFor(() -> shows(screen(topicBlogs), "去公园"));

        // The same hub's place button opens a second topic and place screen, this time for places.
        hub.findViewById(R.id.search_site).performClick();
        SearchTopicPlaceActivity places = next(SearchTopicPlaceActivity.class);
        ((EditText) places.findViewById(R.id.search_edt)).setText(place);
        places.findViewById(R.id.search).performClick();
        tap(places.getListView(), place);
        WeiYuBlogListActivity placeBlogs = next(WeiYuBlogListActivity.class);
        waitFor(() -> shows(screen(placeBlogs), "去公园"));
        // The place's blog list must carry the place name as its title extra.
        assertEquals(place, ((Intent) placeBlogs.getIntent()).getStringExtra("title"));
    }
}
