/*
 * Drives the circle screens with two or three registered users: renaming a circle, deleting one,
 * viewing join applications, adding members and inviting from a private circle. Setup data goes
 * straight to the backend through CircleSteps.circle or the ObdatoFactory centres. Then a user
 * logs in and navigates from the circles tab with CircleSteps helpers, where next and nextIntent
 * take the activity or intent that the previous click started. Results are checked on screen and
 * by querying the backend afterwards. CircleSteps.endProcess runs before and after every test, so
 * no logged-in state carries over.
 */
package com.obdato.mblog.circle;

import static com.obdato.mblog.AppTestSupport.waitFor;
import static com.obdato.mblog.circle.CircleSteps.circle;
import static com.obdato.mblog.circle.CircleSteps.circleList;
import static com.obdato.mblog.circle.CircleSteps.circleTab;
import static com.obdato.mblog.circle.CircleSteps.confirm;
import static com.obdato.mblog.circle.CircleSteps.logIn;
import static com.obdato.mblog.circle.CircleSteps.next;
import static com.obdato.mblog.circle.CircleSteps.nextIntent;
import static com.obdato.mblog.circle.CircleSteps.pick;
import static com.obdato.mblog.circle.CircleSteps.row;
import static com.obdato.mblog.circle.CircleSteps.tap;
import static com.obdato.mblog.circle.CircleSteps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.circle.CircleSteps.User;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.circle.entity.CircleMember;
import com.obdato.mblog.dao.ThreadsDao;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.utils.JabberUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Circle detail and edit, managing a private and a public circle, adding members. */
@RunWith(RobolectricTestRunner.class)
public class CircleManageTest {
    /**
     * New users for each test. Their ids are appended to circle names, so names from different
     * tests never collide.
     */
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

    /**
     * Lists the member ids from page 1 (up to 20), separated by spaces. trim drops the trailing
     * space, so one member with id 7 gives "7" and no members give "".
     */
    private static String members(CircleItem circle) throws Exception {
        CircleMember members = ObdatoFactory.createCircleCenter().getCircleMembers(circle.getMimier(), circle.getId(), 1, 20);
        StringBuilder out = new StringBuilder();
        members.getFriendInfos().forEach(u -> out.append(u.getMimier()).append(' '));
        return out.toString().trim();
    }

    /** The owner's circle home opened from the circles list, as the list opens it. */
    private static ActivityController<CircleMemberActivity> home(CircleListActivity list, String name) throws Exception {
        // Robolectric does not launch the activity the list starts. The home is built from that
        // started intent and then waits until its list has loaded.
        tap(list.getListView(), name);
        ActivityController<CircleMemberActivity> home = Robolectric.buildActivity(CircleMemberActivity.class,
                nextIntent(CircleMemberActivity.class)).setup();
        CircleSteps.loaded(home.get().getListView());
        return home;
    }

    @Test
    public void theOwnerRenamesACircleAndTheListFollows() throws Exception {
        circle(owner, "球友" + owner.id, false);
        logIn(owner);
        CircleListActivity list = circleList(circleTab(CircleMainActivity.ITEM_CIRCLE));
        ActivityController<CircleMemberActivity> home = home(list, "球友" + owner.id);
        home.get().findViewById(R.id.edit).performClick();
        pick(home.get().getString(R.string.manage_circle));
        ManagePrivateCircleActivity manage = next(ManagePrivateCircleActivity.class);
        manage.findViewById(R.id.edit_circle_name).performClick();
        CircleDetailActivity detail = next(CircleDetailActivity.class);
        EditText name = (EditText) detail.findViewById(R.id.circle_name);
        // A second circle is created on the backend under the new name just before saving, so the
        // first save must be refused with the repeat-name toast.
        circle(owner, "棋友" + owner.id, false);
        name.setText("棋友" + owner.id);
        detail.findViewById(R.id.doneBtn).performClick();
        toast(detail, R.string.circle_name_is_repeat);

        // A name no circle has yet, so this save succeeds and returns to the home with CLEAR_TOP.
        name.setText("牌友" + owner.id);
        detail.findViewById(R.id.doneBtn).performClick();
        Intent back = nextIntent(CircleMemberActivity.class);
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Reads the first circle in the backend's list of this owner's circles.
        assertEquals("牌友" + owner.id, ObdatoFactory.createCircleCenter().getUserCircles(owner.id, owner.id, 1, 20)
                .getCircles().get(0).getName());

        // The pause and resume make the home show the new name. The home writes the count in ASCII
        // parentheses, while the list row below uses full-width ones.
        home.pause().resume();
        assertEquals("牌友" + owner.id + "(0)", ((TextView) home.get().findViewById(R.id.circle_name)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(home.get()).getResultCode());
        // Robolectric does not deliver activity results by itself. The home's result is handed to
        // the list by hand, so the list updates its row.
        shadowOf(list).receiveResult(home.getIntent(), Activity.RESULT_OK, shadowOf(home.get()).getResultIntent());
        row(list.getListView(), "牌友" + owner.id + "（0）");
    }

    @Test
    public void onlyTheServersYesToADeleteTakesTheRoomAway() throws Exception {
        CircleItem mine = circle(owner, "邻居" + owner.id, false);
        ObdatoFactory.createCircleCenter().circleAddUserToCircle(owner.id, new Long[] {member.id}, mine.getId());
        String room = JabberUtil.toRoomConferenceId(mine.getRoomId());

        logIn(member);
        CircleListActivity list = circleList(circleTab(CircleMainActivity.ITEM_CIRCLE));
        // Waits for the member's XMPP login and for the room's chat thread to exist locally. The
        // check after the refused delete then shows the thread was kept.
        waitFor(() -> ObdatoFactory.createXmppCenter().checkAccountIsLogined()
                && ThreadsDao.queryThreadsByPartner(RuntimeEnvironment.getApplication(), room) != null);
        CircleMemberActivity home = home(list, "邻居" + owner.id).get();
        home.findViewById(R.id.edit).performClick();
        pick(home.getString(R.string.manage_circle));
        ManagePrivateCircleActivity manage = next(ManagePrivateCircleActivity.class);
        manage.findViewById(R.id.delete_circle).performClick();
        confirm();
        // The member does not own the circle, so the server refuses. The toast appears, and the
        // room's thread remains on the line below.
        toast(manage, R.string.circle_isnot_belong_you_cannot_delete);
        assertNotNull(ThreadsDao.queryThreadsByPartner(RuntimeEnvironment.getApplication(), room));

        logIn(owner);
        list = circleList(circleTab(CircleMainActivity.ITEM_CIRCLE));
        waitFor(() -> ObdatoFactory.createXmppCenter().checkAccountIsLogined());
        home = home(list, "邻居" + owner.id).get();
        home.findViewById(R.id.edit).performClick();
        pick(home.getString(R.string.manage_circle));
        manage = next(ManagePrivateCircleActivity.class);
        manage.findViewById(R.id.delete_circle).performClick();
        confirm();
        toast(manage, R.string.delete_circle_succeed);
        // After the owner's delete succeeds, MainActivity is started with current_item 1.
        assertEquals(1, nextIntent(MainActivity.class).getIntExtra("current_item", 0));
        assertEquals(0, ObdatoFactory.createCircleCenter().getUserCircles(owner.id, owner.id, 1, 20).getTotal());
    }

    @Test
    public void theOwnerOfAPublicCircleSeesItsApplicationsAndDeletesIt() throws Exception {
        CircleItem open = circle(owner, "跑步" + owner.id, true);
        // The member applies to join, so the public circle has exactly one application to show.
        ObdatoFactory.createCircleCenter().applyJoin(member.id, owner.id, open.getId());

        logIn(owner);
        CircleListActivity list = circleList(circleTab(CircleMainActivity.ITEM_CIRCLE));
        waitFor(() -> ObdatoFactory.createXmppCenter().checkAccountIsLogined());
        CircleMemberActivity home = home(list, "跑步" + owner.id).get();
        home.findViewById(R.id.edit).performClick();
        pick(home.getString(R.string.manage_circle));
        ManagePublicCircleActivity manage = next(ManagePublicCircleActivity.class);
        manage.findViewById(R.id.join_list).performClick();
        InviteJoinCircleMessageActivity applications = next(InviteJoinCircleMessageActivity.class);
        // The row text must match the application message exactly, including the member's name and
        // the circle name in Chinese quotes.
        row(applications.getListView(), member.name + "申请加入圈子“跑步" + owner.id + "”");

        // The applications screen was opened from the manage screen, and delete is clicked on the
        // manage screen itself.
        manage.findViewById(R.id.delete_circle).performClick();
        confirm();
        toast(manage, R.string.delete_circle_succeed);
        assertEquals(0, ObdatoFactory.createCircleCenter().getUserCircles(owner.id, owner.id, 1, 20).getTotal());
    }

    @Test
    public void theOwnerAddsAFollowedUserAndAMembersRefusedAddLeavesTheCount() throws Exception {
        User third = new User();
        // The owner follows the member and the member follows the third user, so each finds the
        // other in the add list.
        ObdatoFactory.createUserInfoCenter().listenUser(owner.id, member.id);
        ObdatoFactory.createUserInfoCenter().listenUser(member.id, third.id);
        CircleItem mine = circle(owner, "驴友" + owner.id, false);

        logIn(owner);
        CircleListActivity list = circleList(circleTab(CircleMainActivity.ITEM_CIRCLE));
        ActivityController<CircleMemberActivity> home = home(list, "驴友" + owner.id);
        home.get().findViewById(R.id.add_member).performClick();
        AddMemberFromAllActivity add = next(AddMemberFromAllActivity.class);
        tap(add.getListView(), member.name);
        add.findViewById(R.id.complete).performClick();
        // Completing the add returns to the circle home with the from extra set to FROM_CIRCLE. A
        // missing extra reads as 0.
        assertEquals(CircleMemberActivity.FROM_CIRCLE, nextIntent(CircleMemberActivity.class).getIntExtra("from", 0));
        assertEquals(String.valueOf(member.id), members(mine));
        home.pause().resume();
        // After the pause and resume, the home header shows one member.
        assertEquals("驴友" + owner.id + "(1)", ((TextView) home.get().findViewById(R.id.circle_name)).getText().toString());

        logIn(member);
        list = circleList(circleTab(CircleMainActivity.ITEM_CIRCLE));
        CircleMemberActivity theirs = home(list, "驴友" + owner.id).get();
        theirs.findViewById(R.id.add_member).performClick();
        add = next(AddMemberFromAllActivity.class);
        tap(add.getListView(), third.name);
        add.findViewById(R.id.complete).performClick();
        // The member is not the owner, so the server refuses the add. The failure toast shows, and
        // neither the count nor the backend's member list changes.
        toast(add, R.string.failed);
        // countNum is static, so it still holds 1 from the owner's session.
        assertEquals(1, CircleMemberActivity.countNum);
        assertEquals(String.valueOf(member.id), members(mine));
    }

    @Test
    public void aMemberAddedToAFullFirstPageBringsBackItsMoreFooter() throws Exception {
        CircleItem mine = circle(owner, "球友" + owner.id, false);
        Long[] twenty = new Long[20];
        // Twenty members fill page 1 of 20 exactly, so the footer first reads load_all_completed.
        for (int i = 0; i < twenty.length; i++) {
            twenty[i] = new User().id;
        }
        ObdatoFactory.createCircleCenter().circleAddUserToCircle(owner.id, twenty, mine.getId());
        ObdatoFactory.createUserInfoCenter().listenUser(owner.id, member.id);

        logIn(owner);
        ActivityController<CircleMemberActivity> home = home(circleList(circleTab(CircleMainActivity.ITEM_CIRCLE)), "球友" + owner.id);
        ListView list = home.get().getListView();
        // The last adapter row is taken as the footer, and its text view is kept for the check
        // after the reload.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        TextView footerText = (TextView) footer.findViewById(R.id.footer_txt);
        assertEquals(home.get().getString(R.string.load_all_completed), footerText.getText().toString());
        home.get().findViewById(R.id.add_member).performClick();
        AddMemberFromAllActivity add = next(AddMemberFromAllActivity.class);
        tap(add.getListView(), member.name);
        add.findViewById(R.id.complete).performClick();
        // Consumes the return intent, so the home is simply resumed below rather than rebuilt.
        nextIntent(CircleMemberActivity.class);
        home.pause().resume();
        CircleSteps.loaded(list);
        // With 21 members, a second page exists. The footer fetched before must now read "more"
        // and respond to clicks, so the list updates that same view.
        assertEquals(home.get().getString(R.string.more), footerText.getText().toString());
        assertTrue(footer.isClickable());
    }

    @Test
    public void thePublicOwnerInvitesMembersOfAPrivateCircle() throws Exception {
        CircleItem open = circle(owner, "摄影" + owner.id, true);
        CircleItem mine = circle(owner, "老乡" + owner.id, false);
        ObdatoFactory.createCircleCenter().circleAddUserToCircle(owner.id, new Long[] {member.id}, mine.getId());

        logIn(owner);
        CircleListActivity list = circleList(circleTab(CircleMainActivity.ITEM_CIRCLE));
        CircleMemberActivity home = home(list, "摄影" + owner.id).get();
        home.findViewById(R.id.edit).performClick();
        pick(home.getString(R.string.manage_circle));
        next(ManagePublicCircleActivity.class).findViewById(R.id.invite_from_private_circle).performClick();
        AddMemberFromPrivateActivity add = next(AddMemberFromPrivateActivity.class);
        ExpandableListView groups = add.getExpandableListView();
        // The first tap expands the private circle's group, and the second selects the member
        // inside it.
        tap(groups, "老乡" + owner.id);
        tap(groups, member.name);
        add.findViewById(R.id.doneBtn).performClick();
        waitFor(() -> add.isFinishing());
        // The member's first public-circle message names the public circle, which proves the
        // invitation reached the backend.
        assertEquals("摄影" + owner.id, ObdatoFactory.createUserInfoCenter().getCirclePublicApplicationList(member.id, 1, 20)
                .getMessages().get(0).getContent().getCircleName());
    }
}
