/*
 * Covers the listener and listening lists, reached by tapping a counter on the me tab or on
 * another user's page, and the profile card reached from a list row. Each list sits inside a
 * friend list container. Helpers open the list, count its loaded rows without footers, check the
 * more-row and run a search. The paging test has another user listen to 22 users, so the first
 * page of 20 shows a more-row and the second page adds the last 2.
 */
package com.obdato.mblog.info;

import static com.obdato.mblog.AppTestSupport.register;
import static com.obdato.mblog.AppTestSupport.screen;
import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.R;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.logic.UserInfoCenter;
import com.obdato.mblog.radio.RadioUserMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** I7 the listener and listening lists with search, I8 another user's card, from the me tab. */
@RunWith(RobolectricTestRunner.class)
public class UserListTest {
    private final UserInfoCenter users = ObdatoFactory.createUserInfoCenter();

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    /** Taps a counter of the page (or of a user's page) and returns the list embedded in the friend list screen. */
    private static UserListActivity openList(View counter) throws Exception {
        counter.performClick();
        FriendListActivity friends = Me.next(FriendListActivity.class);
        // The list is fetched from the container's local activity manager by its simple class
        // name.
        return (UserListActivity) friends.getLocalActivityManager().getActivity(UserListActivity.class.getSimpleName());
    }

    private static ListView rows(UserListActivity list) {
        return list.findViewById(R.id.user_list_view);
    }

    /** Waits until the list has loaded this many users. */
    private static void waitForRows(UserListActivity list, int users) throws Exception {
        // Footers are subtracted from the adapter count, so an adapter count of 21 with one footer
        // means 20 users. The footer must also no longer show the waiting text, so a page that is
        // still loading is not taken as done.
        waitFor(() -> rows(list).getAdapter().getCount() - rows(list).getFooterViewsCount() == users
                && !shows(list.findViewById(R.id.footer_txt), list.getString(R.string.waiting_text)));
    }

    private static boolean moreShown(UserListActivity list) {
        return list.findViewById(R.id.more_layout).getVisibility() == View.VISIBLE;
    }

    private static void search(UserListActivity list, String text) throws Exception {
        ((EditText) list.findViewById(R.id.searchEdt)).setText(text);
        list.findViewById(R.id.searchBtn).performClick();
    }

    @Test
    public void listenersAndListenedToAreListedAndSearched() throws Exception {
        long me = Me.logIn(AppTestSupport.newName(), "secret1");
        String fan = AppTestSupport.newName(), first = AppTestSupport.newName(), second = AppTestSupport.newName();
        // One user listens to the logged-in user, who listens to two others, so the listeners list
        // shows the fan and the listening list shows both others.
        users.listenUser(register(fan, "secret1"), me);
        users.listenUser(me, register(first, "secret1"));
        users.listenUser(me, register(second, "secret1"));
        PersonalInfoActivity page = Me.openMeTab();

        UserListActivity listeners = openList(page.findViewById(R.id.follower_count));
        waitFor(() -> shows(screen(listeners), fan));
        UserListActivity listened = openList(page.findViewById(R.id.listen_count));
        waitFor(() -> shows(screen(listened), first) && shows(screen(listened), second));
        // Searching the second name must drop the first user from the list while the second stays.
        search(listened, second);
        waitFor(() -> !shows(screen(listened), first));
        assertTrue(shows(screen(listened), second));
    }

    @Test
    public void aListenersCardShowsTheirProfile() throws Exception {
        long me = Me.logIn(AppTestSupport.newName(), "secret1");
        String name = AppTestSupport.newName();
        long fan = register(name, "secret1");
        users.listenUser(fan, me);
        // These profile values are what the card must show below, with the two place fields shown
        // joined by a comma.
        users.updateUserInfo(fan, name, "secret1", null, "0", "30", "北京", "海淀区", "北京大学", "音乐,电影", "", "中国");
        PersonalInfoActivity page = Me.openMeTab();
        UserListActivity listeners = openList(page.findViewById(R.id.follower_count));
        waitFor(() -> shows(screen(listeners), name));
        shadowOf(rows(listeners)).performItemClick(0);

        RadioUserMainActivity user = Me.next(RadioUserMainActivity.class);
        // The head view is fetched only once the page shows the name followed by the id in
        // parentheses; that view is what waitFor hands back.
        View head = waitFor(() -> shows(screen(user), name + "(" + fan + ")") ? user.findViewById(R.id.user_head) : null);
        head.performClick();
        FriendDetailedInfoActivity card = Me.next(FriendDetailedInfoActivity.class);
        // Each expected string is passed as the assertion message, so a failure names the missing
        // field.
        for (String shown : new String[] {name, card.getString(R.string.mimier, String.valueOf(fan)), card.getString(R.string.btn_girl_txt),
                "30", "中国", "北京,海淀区", "北京大学", "音乐,电影"}) {
            assertTrue(shown, shows(screen(card), shown));
        }
    }

    @Test
    public void anotherUsersListPagesByTwentyAndSearchesThatUsersList() throws Exception {
        long me = Me.logIn(AppTestSupport.newName(), "secret1");
        // An L plus up to five digits from the clock prefixes every name here, so the searches
        // below match only this test's users.
        String tag = "L" + System.nanoTime() % 100000;
        long other = register(tag + "x", "secret1");
        // The other user listens to the logged-in user, so they appear in that user's listeners
        // list and their page can be opened from it.
        users.listenUser(other, me);
        // Counting the logged-in user, the twenty a-users and the b-user, the other user listens
        // to 22 users: a page of 20 and then 2 more.
        for (int i = 0; i < 20; i++) {
            users.listenUser(other, register(tag + "a" + i, "secret1"));
        }
        users.listenUser(other, register(tag + "b", "secret1"));
        PersonalInfoActivity page = Me.openMeTab();
        UserListActivity listeners = openList(page.findViewById(R.id.follower_count));
        waitFor(() -> shows(screen(listeners), tag + "x"));
        shadowOf(rows(listeners)).performItemClick(0);
        RadioUserMainActivity user = Me.next(RadioUserMainActivity.class);
        View listenCount = waitFor(() -> shows(screen(user), tag + "x(") ? user.findViewById(R.id.listen_count) : null);

        UserListActivity list = openList(listenCount);
        // The first page stops at 20 with the more-row shown; after the more click all 22 are
        // loaded and the row is hidden.
        waitForRows(list, 20);
        assertTrue(moreShown(list));
        list.findViewById(R.id.more_layout).performClick();
        waitForRows(list, 22);
        assertFalse(moreShown(list));

        // The tag plus a matches exactly the twenty a-users, one full page with no more-row. The
        // bare tag also matches the b-user, 21 in all, so 20 come first and one more after the
        // click.
        search(list, tag + "a");
        waitForRows(list, 20);
        assertFalse(moreShown(list));
        search(list, tag);
        waitForRows(list, 20);
        assertTrue(moreShown(list));
        list.findViewById(R.id.more_layout).performClick();
        waitForRows(list, 21);
    }
}
