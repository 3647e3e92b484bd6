/*
 * Drives the circle features of the app under Robolectric against a stub backend, with two users
 * registered afresh for each test. Most tests first set up circles, invitations or contacts
 * through the app's own centers from ObdatoFactory, then log one user in and walk the screens.
 * Each click's started activity is built in turn with next, and the test checks toasts, intent
 * extras and list rows. Afterwards the centers are queried again to confirm what the server now
 * holds. The process is ended both before and after each test, so an XMPP session, a running
 * background task or a static screen flag never carries from one test into the next.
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
import static com.obdato.mblog.circle.CircleSteps.row;
import static com.obdato.mblog.circle.CircleSteps.rows;
import static com.obdato.mblog.circle.CircleSteps.tap;
import static com.obdato.mblog.circle.CircleSteps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.circle.CircleSteps.User;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.dao.ThreadsDao;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.VerificationActivity;
import com.obdato.mblog.radio.RadioMainActivity;
import com.obdato.mblog.radio.RadioUserMainActivity;
import com.obdato.mblog.radio.SearchByConditionActivity;
import com.obdato.mblog.radio.WeiYuSearchActivity;
import com.obdato.mblog.radio.WeiYuUserListActivity;
import com.obdato.mblog.service.PullClientService;
import com.obdato.mblog.utils.JabberUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stub.server.Backend;

/** Finding people, moving a user between circles, hot and searched circles, invitations, verification. */
@RunWith(RobolectricTestRunner.class)
public class CircleMembershipTest {
    /**
     * Circle names below append owner.id or member.id, so they stay distinct per user and rows can
     * be matched by text.
     */
    private User owner, member;

    @Before
    public void users() throws Exception {
        // The backend must be up before any User is made, because each User registers on
        // construction.
        AppTestSupport.startBackend();
        // Ending the process before the users are made, and not only in the @After, means a test
        // starts clean even if an earlier run left a session or flag set.
        CircleSteps.endProcess();
        owner = new User();
        member = new User();
    }

    @After
    public void hangUp() {
        CircleSteps.endProcess();
    }

    /** The view in some row of the list that has this id, in the row that shows the text. */
    private static View inRow(ListView list, String text, int id) throws Exception {
        // row waits until some row's joined texts contain the text. getView with a null
        // convertView then inflates a fresh view for that position, so the click runs whatever
        // listener the adapter bound to that row.
        int position = row(list, text);
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    /** The listen tab's search hub, as its search button opens it. */
    private static WeiYuSearchActivity searchHub() throws Exception {
        // setup lets MainActivity start whatever it starts on creation; clearing those here means
        // next sees only the screen the search click starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The listen tab's screen is embedded in MainActivity's LocalActivityManager under
        // RadioMainActivity's simple name.
        main.getLocalActivityManager().getActivity(RadioMainActivity.class.getSimpleName()).findViewById(R.id.search).performClick();
        return next(WeiYuSearchActivity.class);
    }

    /** The notice the pull service posts for news of contact verification; the screen that tapping it opens. */
    private static MessageMainActivity noticeOpens(int notice) throws Exception {
        // Creating and starting the pull service gives it a start command; waitFor then polls
        // until a notification with the given id is posted.
        ServiceController<PullClientService> pull = Robolectric.buildService(PullClientService.class).create().startCommand(0, 1);
        NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = waitFor(() -> shadowOf(notices).getNotification(notice));
        // The service is destroyed as soon as the notice is posted, so it does not keep running
        // into later steps.
        pull.destroy();
        // getSavedIntent reads the intent wrapped in the notice's PendingIntent. The screen is
        // built from that exact intent, as tapping the notice would open it.
        Intent opened = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MessageMainActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(MessageMainActivity.class, opened).setup().get();
    }

    @Test
    public void findPeopleSearchesByKeywordConditionOrRecommendation() throws Exception {
        logIn(owner);
        circleTab(CircleMainActivity.ITEM_CIRCLE).findViewById(R.id.add_member).performClick();
        AddMemberActivity find = next(AddMemberActivity.class);
        find.findViewById(R.id.searchBtn).performClick();
        // The empty search must start no screen; otherwise the nextIntent below would take that
        // intent and fail its class check.
        toast(find, R.string.search_empt_tip);
        ((EditText) find.findViewById(R.id.search_condition)).setText(member.name);
        find.findViewById(R.id.searchBtn).performClick();
        Intent search = nextIntent(WeiYuUserListActivity.class);
        assertEquals(member.name, search.getStringExtra("search"));
        // The _type extra tells a keyword search from a recommendation on the same user-list
        // screen; 0 is only the fallback when the extra is missing.
        assertEquals(WeiYuUserListActivity.TYPE_SEARCH, search.getIntExtra("_type", 0));
        find.findViewById(R.id.condition_search).performClick();
        nextIntent(SearchByConditionActivity.class);
        find.findViewById(R.id.recommend_users).performClick();
        assertEquals(WeiYuUserListActivity.TYPE_RECOMMEND, nextIntent(WeiYuUserListActivity.class).getIntExtra("_type", 0));
    }

    @Test
    public void theOwnerMovesAMemberIntoAnotherPrivateCircle() throws Exception {
        CircleItem first = circle(owner, "同学" + owner.id, false);
        CircleItem second = circle(owner, "校友" + owner.id, false);
        // Joining the member to a public circle gives the member's page a row with that circle's
        // change-circle button, used below.
        CircleSteps.join(member, circle(owner, "合唱" + owner.id, true));
        // The member starts in the first private circle; the owner also listens to the member
        // before the move.
        ObdatoFactory.createCircleCenter().circleAddUserToCircle(owner.id, new Long[] {member.id}, first.getId());
        ObdatoFactory.createUserInfoCenter().listenUser(owner.id, member.id);

        logIn(owner);
        CircleListActivity list = circleList(circleTab(CircleMainActivity.ITEM_CIRCLE));
        tap(list.getListView(), "同学" + owner.id);
        CircleMemberActivity home = next(CircleMemberActivity.class);
        tap(home.getListView(), member.name);
        RadioUserMainActivity page = next(RadioUserMainActivity.class);
        ListView blogs = (ListView) page.findViewById(R.id.blog_list);
        inRow(blogs, "合唱" + owner.id, R.id.btn_change_circle).performClick();
        ChangeCircleActivity change = next(ChangeCircleActivity.class);
        tap(change.getListView(), "校友" + owner.id);
        change.findViewById(R.id.complete).performClick();
        toast(change, R.string.circle_is_changed_done);
        // The result bundle holds three entries, one keyed by the chosen circle's id. Afterwards
        // the member is counted in both private circles.
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        Bundle chosen = shadowOf(change).getResultIntent().getBundleExtra("data");
        assertEquals(3, chosen.size());
        assertTrue(chosen.containsKey(second.getId()));
        assertEquals(1, ObdatoFactory.createCircleCenter().getCircleMembers(owner.id, second.getId(), 1, 20).getFriendTotal());
        assertEquals(1, ObdatoFactory.createCircleCenter().getCircleMembers(owner.id, first.getId(), 1, 20).getFriendTotal());
    }

    @Test
    public void hotCirclesListPublicCirclesAndOpenTheirDetail() throws Exception {
        User third = new User();
        // The member's public circle gets one joined user and the owner's gets two, which fixes
        // the ranking asserted below.
        CircleSteps.join(third, circle(member, "骑行" + member.id, true));
        CircleItem popular = circle(owner, "登山" + owner.id, true);
        CircleSteps.join(member, popular);
        CircleSteps.join(third, popular);

        logIn(owner);
        searchHub().findViewById(R.id.view_recommend_circle).performClick();
        HotCircleActivity hot = next(HotCircleActivity.class);
        // circle() gives every public circle the same description, so a row holding the name and
        // then that description shows both texts, joined by the space rows() puts between them.
        row(hot.getListView(), "登山" + owner.id + " 公开圈简介");
        assertTrue(row(hot.getListView(), "登山" + owner.id) < row(hot.getListView(), "骑行" + member.id));
        tap(hot.getListView(), "登山" + owner.id);
        // The owner's own circle opens its detail in check_or_change mode; another user's circle
        // opens in check mode.
        assertEquals("check_or_change", nextIntent(CircleDetailActivity.class).getStringExtra("is_primary_or_not"));
        tap(hot.getListView(), "骑行" + member.id);
        assertEquals("check", nextIntent(CircleDetailActivity.class).getStringExtra("is_primary_or_not"));
    }

    @Test
    public void aUserFindsAPublicCircleAndAppliesToJoinIt() throws Exception {
        circle(owner, "围棋" + owner.id, true);

        logIn(member);
        searchHub().findViewById(R.id.seach_open_circle).performClick();
        SearchPublicCircleActivity search = next(SearchPublicCircleActivity.class);
        ((EditText) search.findViewById(R.id.search_condition)).setText("象棋" + owner.id);
        search.findViewById(R.id.searchBtn).performClick();
        // A name with no match gives the no-circle toast; the real name then shows its row.
        toast(search, R.string.there_is_not_circle);
        ((EditText) search.findViewById(R.id.search_condition)).setText("围棋" + owner.id);
        search.findViewById(R.id.searchBtn).performClick();
        row(search.getListView(), "围棋" + owner.id);
        // An empty search clears the rows, and the list is told so at once.
        ((EditText) search.findViewById(R.id.search_condition)).setText("");
        search.findViewById(R.id.searchBtn).performClick();
        toast(search, R.string.please_input_check_condition);
        // ListView.getCount is the count the list last took from its adapter, so equality shows
        // the adapter's change was already announced to the list.
        assertEquals(search.getListView().getAdapter().getCount(), search.getListView().getCount());
        ((EditText) search.findViewById(R.id.search_condition)).setText("围棋" + owner.id);
        search.findViewById(R.id.searchBtn).performClick();
        // The row shows the name and a member count of 0 in full-width brackets, since nobody has
        // joined yet.
        tap(search.getListView(), "围棋" + owner.id + "（0）");
        CircleDetailActivity detail = next(CircleDetailActivity.class);
        // For a user outside the circle, the done button reads as a request to join; pressing it
        // files an application in the owner's public-apply list.
        assertEquals(detail.getString(R.string.circle_request), ((TextView) detail.findViewById(R.id.doneBtn)).getText().toString());
        detail.findViewById(R.id.doneBtn).performClick();
        toast(detail, R.string.apply_done);
        assertEquals(member.name, ObdatoFactory.createUserInfoCenter().getCirclePublicApplyList(owner.id, 1, 20).getMessages().get(0)
                .getContent().getName());
    }

    @Test
    public void anInvitationIsAnsweredFromTheInvitesRowAndJoinsTheRoom() throws Exception {
        CircleItem open = circle(owner, "茶友" + owner.id, true);
        CircleItem other = circle(owner, "酒友" + owner.id, true);
        ObdatoFactory.createCircleCenter().circleInviteUserJoin(owner.id, new Long[] {member.id}, open.getId());
        ObdatoFactory.createCircleCenter().circleInviteUserJoin(owner.id, new Long[] {member.id}, other.getId());

        logIn(member);
        CircleListActivity list = circleList(circleTab(CircleMainActivity.ITEM_CIRCLE));
        // The XMPP login that the tab starts must finish first, because accepting is expected to
        // leave a thread for the circle's room, as checked below.
        waitFor(() -> ObdatoFactory.createXmppCenter().checkAccountIsLogined());
        // Row 1 of the circles list opens the message screen. The invitations page is embedded
        // there under the key getApplicationBtn.
        tap(list.getListView(), 1);
        MessageMainActivity messages = next(MessageMainActivity.class);
        InviteJoinCircleMessageActivity invites = (InviteJoinCircleMessageActivity) messages.getLocalActivityManager()
                .getActivity("getApplicationBtn");
        // The refused invitation's row is matched by its quoted circle name alone; the accepted
        // one by its whole invite line. Each action needs its dialog confirmed.
        inRow(invites.getListView(), "“酒友" + owner.id + "”", R.id.refuseBtn).performClick();
        confirm();
        inRow(invites.getListView(), owner.name + "邀请你加入圈子“茶友" + owner.id + "”", R.id.agreeBtn).performClick();
        confirm();
        // The rows shrink as the answers land, so this waits until a single row is left before the
        // backend is checked.
        waitFor(() -> rows(invites.getListView()).length == 1);
        assertEquals(1, ObdatoFactory.createCircleCenter().getCircleMembers(owner.id, open.getId(), 1, 20).getFriendTotal());
        assertEquals(0, ObdatoFactory.createCircleCenter().getCircleMembers(owner.id, other.getId(), 1, 20).getFriendTotal());
        assertNotNull(ThreadsDao.queryThreadsByPartner(invites, JabberUtil.toRoomConferenceId(open.getRoomId())));

        invites.findViewById(R.id.backBtn).performClick();
        // Back returns to MainActivity with current_item 1, the index circleTab also uses for the
        // circle tab.
        assertEquals(1, nextIntent(MainActivity.class).getIntExtra("current_item", 0));
    }

    @Test
    public void aContactRequestNoticeLeadsToItsAnswerAndTheAnswerBack() throws Exception {
        for (User user : new User[] {owner, member}) {
            // Each user gets a phone number derived from their id, e.g. id 42 gives 13910000042.
            // The activation code is the one the stub backend recorded for that number.
            String phone = "139" + (10000000 + user.id);
            ObdatoFactory.createUserInfoCenter().sendSms(phone, "");
            ObdatoFactory.createUserInfoCenter().activeTelephone(user.id, phone, Backend.lastSms(phone));
        }
        // Under this privacy setting, the member's addContact below becomes a request the owner
        // answers on the verification screen.
        ObdatoFactory.createUserInfoCenter().setAddContactPrivacy(owner.id, 2);
        ObdatoFactory.createUserInfoCenter().addContact(member.id, owner.id);

        logIn(owner);
        // The owner's verify notice opens the message screen. Its getPhoneBtn page lists pending
        // requests, and agreeing makes the member the owner's first contact.
        MessageMainActivity messages = noticeOpens(R.string.dynamic_notice_vierfy);
        messages.findViewById(R.id.getPhoneBtn).performClick();
        VerificationActivity requests = (VerificationActivity) messages.getLocalActivityManager().getActivity("getPhoneBtn");
        inRow(requests.getListView(), member.name, R.id.agreeBtn).performClick();
        confirm();
        toast(requests, R.string.agree_add_contact_requestion_success);
        assertEquals(member.id, ObdatoFactory.createUserInfoCenter().getContactList(1, 20, owner.id).getFriendInfos().get(0).getMimier());

        // Logging the member in first disconnects the owner's XMPP session and replaces the stored
        // session.
        logIn(member);
        messages = noticeOpens(R.string.dynamic_notice_vierfy_re);
        messages.findViewById(R.id.checkRespondBtn).performClick();
        VerificationActivity answers = (VerificationActivity) messages.getLocalActivityManager().getActivity("checkRespondBtn");
        // Closing the owner's answer leaves one row in the list. The backend's count of answers
        // for the member drops to 0 only later, hence the waitFor.
        inRow(answers.getListView(), owner.name, R.id.closeBtn).performClick();
        assertEquals(1, rows(answers.getListView()).length);
        waitFor(() -> ObdatoFactory.createUserInfoCenter().getVerifyAddContactResponse(member.id, 1, 20).getTotal() == 0);
    }
}
