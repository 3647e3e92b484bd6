/*
 * Tests the profile editor opened from the me tab. Each test logs in a new user, opens the editor
 * through the page, and reaches the pickers, nickname screen and password screen by taking the
 * app's next started intent. Each finished screen is answered back to its caller by hand. Results
 * are checked in three places: the toasts, what the page shows after the editor's result reaches
 * it, and what the backend stores.
 */
package com.obdato.mblog.info;

import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.UserDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** I3 edit the profile with its pickers, I4 the nickname, I5 the password, from the me tab. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    /**
     * Set by openEditor and used later as the caller that the editor's result is handed back to.
     */
    private static PersonalInfoActivity page;

    /**
     * Opens the me tab, taps edit_info, and builds the editor from the intent that tap started.
     */
    private static ActivityController<EditPersionInfoActivity> openEditor() throws Exception {
        page = Me.openMeTab();
        page.findViewById(R.id.edit_info).performClick();
        return Me.open(EditPersionInfoActivity.class);
    }

    /** Taps a row of the editor that opens a picker, lets the picker choose and hands its answer back. */
    private static <T extends Activity> void pick(EditPersionInfoActivity editor, int row, Class<T> picker, Chooser<T> choice)
            throws Exception {
        // The picker is whatever screen the tap started; its class is asserted, then it is
        // created, given its choice and answered back to the editor.
        editor.findViewById(row).performClick();
        T screen = Me.next(picker);
        choice.choose(screen);
        Me.answer(editor, screen);
    }

    private interface Chooser<T> {
        void choose(T screen);
    }

    /**
     * The child is clicked at its flat position, which counts the expanded group headers before
     * it. The view passed is one the adapter builds fresh, since the click only needs some view
     * and the positions.
     */
    private static void pickChild(SelectDetailActivity screen, int group, int child) {
        ExpandableListView list = screen.findViewById(R.id.subscibe_expandable);
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getExpandableListAdapter().getChildView(group, child, false, null, list), flat, 0);
    }

    @Test
    public void theProfileGoesToTheBackendAndDoneRefreshesThePage() throws Exception {
        long me = Me.logIn(AppTestSupport.newName(), "secret1");
        EditPersionInfoActivity editor = openEditor().get();
        // btn_girl is later stored as sex 0 and shown with the female drawable on the page.
        editor.findViewById(R.id.btn_girl).performClick();
        editor.findViewById(R.id.age_layout).performClick();
        AlertDialog age = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) age.findViewById(R.id.alter_edit_txt)).setText("25");
        // The age dialog takes the typed 25 on its positive button.
        age.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        editor.findViewById(R.id.address_layout).performClick();
        // An address tapped before any country is chosen only shows the cannot_select_info toast.
        assertEquals(editor.getString(R.string.cannot_select_info), ShadowToast.getTextOfLatestToast());
        // The choices below lead to the stored values asserted at the end: country row 0 gives 中国,
        // address group 2 child 1 gives 广东 and 深圳, school group 0 child 1 gives 清华大学, and interest
        // rows 0 and 2 give 音乐,旅游.
        pick(editor, R.id.country_layout, CountryListActivity.class,
                s -> shadowOf((ListView) s.findViewById(R.id.country_list_view)).performItemClick(0));
        pick(editor, R.id.address_layout, SelectDetailActivity.class, s -> pickChild(s, 2, 1));
        pick(editor, R.id.school_layout, SelectDetailActivity.class, s -> pickChild(s, 0, 1));
        pick(editor, R.id.interest_layout, InterestActivity.class, s -> {
            shadowOf((ListView) s.findViewById(R.id.interest_list)).performItemClick(0);
            shadowOf((ListView) s.findViewById(R.id.interest_list)).performItemClick(2);
            s.findViewById(R.id.btn_OK).performClick();
        });
        // The editor shows the province and city joined by a comma.
        assertTrue(shows(editor.findViewById(R.id.tv_addressTxt), "广东,深圳"));

        editor.findViewById(R.id.doneBtn).performClick();
        // Done finishes the editor only after the update has been answered, so the test waits for
        // it.
        waitFor(editor::isFinishing);
        assertEquals(editor.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
        // The editor's result must reach the page before the page shows the new sex icon.
        Me.answer(page, editor);
        TextView name = page.findViewById(R.id.user_name);
        assertEquals(R.drawable.sex_female, shadowOf(name.getCompoundDrawables()[0]).getCreatedFromResId());

        UserDetail stored = ObdatoFactory.createUserInfoCenter().getUserDetail(me, me, null);
        assertEquals(0, stored.getSex());
        assertEquals(25, stored.getAge());
        assertEquals("中国", stored.getCountry());
        assertEquals("广东", stored.getProvince());
        assertEquals("深圳", stored.getCity());
        assertEquals("清华大学", stored.getSchool());
        // The two interests are stored as one comma-joined string, in row order.
        assertEquals("音乐,旅游", stored.getFond());
    }

    @Test
    public void aNewNicknameIsStoredAndShownAndATakenOneIsRefused() throws Exception {
        // This name belongs to another user, so choosing it must be refused.
        String taken = AppTestSupport.newName();
        AppTestSupport.register(taken, "secret1");
        long me = Me.logIn(AppTestSupport.newName(), "secret1");
        ActivityController<EditPersionInfoActivity> controller = openEditor();
        // The editor is paused while the nickname screen is in front and resumed at the end, as a
        // phone would do.
        EditPersionInfoActivity editor = controller.pause().get();
        editor.findViewById(R.id.nicknameTxt).performClick();
        EditNicknameActivity nickname = Me.next(EditNicknameActivity.class);
        EditText field = nickname.findViewById(R.id.edit_nickname);
        field.setText(taken);
        nickname.findViewById(R.id.doneBtn).performClick();
        waitFor(() -> nickname.getString(R.string.upload_user_info_name_exist).equals(ShadowToast.getTextOfLatestToast()));

        String newName = AppTestSupport.newName();
        // clearText empties the field before the new name goes in.
        nickname.findViewById(R.id.clearText).performClick();
        field.append(newName);
        nickname.findViewById(R.id.doneBtn).performClick();
        // The screen finishes only after an accepted name, and the backend must already hold it.
        waitFor(nickname::isFinishing);
        assertEquals(newName, ObdatoFactory.createUserInfoCenter().getUserDetail(me, me, null).getName());

        controller.resume();
        editor.findViewById(R.id.backBtn).performClick();
        Me.answer(page, editor);
        // The page shows the nickname followed by the user id in parentheses.
        assertTrue(shows(page.findViewById(R.id.user_name), newName + "(" + me + ")"));
    }

    @Test
    public void aNewPasswordLogsInAfterTheOldOneIsChecked() throws Exception {
        long me = Me.logIn(AppTestSupport.newName(), "secret1");
        EditPersionInfoActivity editor = openEditor().get();
        editor.findViewById(R.id.change_password_btn).performClick();
        ChangePasswordActivity change = Me.next(ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.old_password)).setText("wrong1");
        ((EditText) change.findViewById(R.id.new_password)).setText("secret2");
        ((EditText) change.findViewById(R.id.re_new_password)).setText("secret2");
        change.findViewById(R.id.doneBtn).performClick();
        // The wrong old password is asserted right after the click, with no wait.
        assertEquals(change.getString(R.string.old_password_error), ShadowToast.getTextOfLatestToast());

        ((EditText) change.findViewById(R.id.old_password)).setText("secret1");
        change.findViewById(R.id.doneBtn).performClick();
        waitFor(change::isFinishing);
        assertEquals(change.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast());
        // Logging in again with secret2 proves the backend took it, and the phone then keeps
        // secret2 as the stored password.
        Me.logIn(me, "secret2");
        assertEquals("secret2", UserInfoManager.getPassword());
    }
}
