/*
 * Checks the circle tab as the tab bar opens it under Robolectric with a stub backend. It covers
 * the pager retitling the header, the circles list's counted rows and the screen each row opens,
 * and creating a circle with its name checks. It also covers what a member sees in a public
 * circle, including quitting it. Each test sets up circles through the app's centers, logs a user
 * in, then drives views and checks intents, toasts and backend state. The process is ended around
 * every test so sessions and static flags do not leak.
 */
package com.obdato.mblog.circle;

import static com.obdato.mblog.AppTestSupport.waitFor;
import static com.obdato.mblog.circle.CircleSteps.circle;
import static com.obdato.mblog.circle.CircleSteps.circleList;
import static com.obdato.mblog.circle.CircleSteps.circleTab;
import static com.obdato.mblog.circle.CircleSteps.logIn;
import static com.obdato.mblog.circle.CircleSteps.next;
import static com.obdato.mblog.circle.CircleSteps.nextIntent;
import static com.obdato.mblog.circle.CircleSteps.pick;
import static com.obdato.mblog.circle.CircleSteps.rows;
import static com.obdato.mblog.circle.CircleSteps.tap;
import static com.obdato.mblog.circle.CircleSteps.toast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.circle.CircleSteps.User;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.radio.RadioUserMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The circle tab, the circles list, making a circle, a circle's members. */
@RunWith(RobolectricTestRunner.class)
public class CircleTabTest {
    private User owner, member;

    @Before
    public void users() throws Exception {
        AppTestSupport.startBackend();
        CircleSteps.endProcess();
        owner = new User();
        member = new User();
    }

    @After
    public void hangUp() {
        CircleSteps.endProcess();
    }

    @Test
    public void theTabOpensOnTheRequestedPageAndSwipingRetitlesIt() {
        logIn(owner);
        // The tab opens straight on the page passed in, so the header already shows that page's
        // title without a swipe.
        CircleMainActivity tab = circleTab(CircleMainActivity.ITEM_CONVERSATION);
        TextView middle = (TextView) tab.findViewById(R.id.middle_title);
        assertEquals(tab.getString(R.string.conversation_and_messages), middle.getText().toString());
        tab.findViewById(R.id.edit).performClick();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.delete).getVisibility());

        ((ViewPager) tab.findViewById(R.id.scroll_content)).setCurrentItem(CircleMainActivity.ITEM_CIRCLE);
        assertEquals(tab.getString(R.string.all_circle), middle.getText().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.add_circle).getVisibility());
        ((ViewPager) tab.findViewById(R.id.scroll_content)).setCurrentItem(CircleMainActivity.ITEM_COMMENT);
        assertEquals(tab.getString(R.string.at_me_and_comment), middle.getText().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.comment_title).getVisibility());
    }

    @Test
    public void theListCountsMembersAndInvitationsAndOpensEachRow() throws Exception {
        CircleItem mine = circle(owner, "同事" + owner.id, false);
        ObdatoFactory.createCircleCenter().circleAddUserToCircle(owner.id, new Long[] {member.id}, mine.getId());
        CircleItem open = circle(owner, "公开" + owner.id, true);
        ObdatoFactory.createCircleCenter().circleInviteUserJoin(owner.id, new Long[] {member.id}, open.getId());

        logIn(member);
        CircleListActivity list = circleList(circleTab(CircleMainActivity.ITEM_CIRCLE));
        String[] rows = rows(list.getListView());
        // Seen by the member: row 0 counts all members and row 1 the unanswered invitation. Row 2
        // is the private circle the member was added to, with its count of 1.
        assertEquals("全部成员（1）", rows[0]);
        assertEquals("未处理的邀请（1）", rows[1]);
        assertEquals("同事" + owner.id + "（1）", rows[2]);

        // Each nextIntent takes the next started intent in order, so the taps and checks must keep
        // this same order.
        tap(list.getListView(), 1);
        nextIntent(MessageMainActivity.class);
        tap(list.getListView(), 0);
        assertEquals(CircleMemberActivity.FROM_ALL_MEMBER, nextIntent(CircleMemberActivity.class).getIntExtra("from", 0));
        tap(list.getListView(), 2);
        Intent circle = nextIntent(CircleMemberActivity.class);
        assertEquals(CircleMemberActivity.FROM_CIRCLE, circle.getIntExtra("from", 0));
        // A circle row passes its CircleItem as the parcelable item extra, and the id survives the
        // trip.
        assertEquals(mine.getId(), ((CircleItem) circle.getParcelableExtra("item")).getId());
    }

    @Test
    public void aNewCircleNeedsAFreeNameNotOnlyDigitsAndThenJoinsTheList() throws Exception {
        logIn(owner);
        CircleMainActivity tab = circleTab(CircleMainActivity.ITEM_CIRCLE);
        CircleListActivity list = circleList(tab);
        tab.findViewById(R.id.add_circle).performClick();
        Intent request = nextIntent(AddCircleActivity.class);
        AddCircleActivity add = Robolectric.buildActivity(AddCircleActivity.class, request).setup().get();
        EditText name = (EditText) add.findViewById(R.id.circle_name);
        // A name made only of digits is refused with its own toast, and no circle is made.
        name.setText("123");
        add.findViewById(R.id.doneBtn).performClick();
        toast(add, R.string.circle_name_can_not_number);

        name.setText("家人" + owner.id);
        add.findViewById(R.id.doneBtn).performClick();
        toast(add, R.string.add_circle_success);
        // After success the new circle's member screen opens, titled with its name and a count of
        // 0.
        CircleMemberActivity home = next(CircleMemberActivity.class);
        assertEquals("家人" + owner.id + "（0）", ((TextView) home.findViewById(R.id.circle_name)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Handing the result back to the tab for the original request makes the already loaded
        // circles list show the new row.
        shadowOf((Activity) tab).receiveResult(request, Activity.RESULT_OK, null);
        CircleSteps.row(list.getListView(), "家人" + owner.id + "（0）");

        // A second add screen with the same name gets the name-exists toast; the owner still has
        // exactly one circle.
        AddCircleActivity again = Robolectric.buildActivity(AddCircleActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.circle_name)).setText("家人" + owner.id);
        again.findViewById(R.id.doneBtn).performClick();
        toast(again, R.string.circle_name_exist_error);
        assertEquals(1, ObdatoFactory.createCircleCenter().getUserCircles(owner.id, owner.id, 1, 20).getTotal());
    }

    @Test
    public void aMemberSeesTheOwnerAndTheMembersAndCanQuitAPublicCircle() throws Exception {
        CircleItem open = circle(owner, "读书" + owner.id, true);
        CircleSteps.join(member, open);

        logIn(member);
        CircleListActivity list = circleList(circleTab(CircleMainActivity.ITEM_CIRCLE));
        tap(list.getListView(), "读书" + owner.id);
        CircleMemberActivity home = next(CircleMemberActivity.class);
        CircleSteps.row(home.getListView(), member.name);
        // The owner is row 0 of the member list. The add-member button is hidden for a user who
        // does not own the circle.
        assertEquals(owner.name, rows(home.getListView())[0]);
        assertEquals(View.GONE, home.findViewById(R.id.add_member).getVisibility());
        tap(home.getListView(), 0);
        // Tapping the owner's row opens their user page, passing the owner's id as
        // user_info_obdato.
        assertEquals(owner.id, nextIntent(RadioUserMainActivity.class).getLongExtra("user_info_obdato", 0));

        home.findViewById(R.id.edit).performClick();
        // The edit button opens a popup menu; picking the quit entry leaves the circle.
        pick(home.getString(R.string.quit_circle));
        toast(home, R.string.exit_done);
        // Quitting returns to MainActivity on the circle tab, current_item 1, and finishes the
        // member screen. The circle's member count falls to 0.
        assertEquals(1, nextIntent(MainActivity.class).getIntExtra("current_item", 0));
        waitFor(() -> home.isFinishing());
        assertEquals(0, ObdatoFactory.createCircleCenter().getCircleMembers(owner.id, open.getId(), 1, 20).getFriendTotal());
    }
}
