/*
 * Checks the update flow against releases published on the backend. At start, a newer release is
 * offered in a dialog. Its positive button first downloads the APK, then relabels itself to
 * install, then launches a package-install intent. From the menu, the check shows a toast when
 * nothing is newer. External storage is marked mounted before each test. Each test ends by
 * publishing release 1 with no APK, so a newer release cannot leak into the next test.
 */
package com.obdato.mblog;

import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.obdato.mblog.utils.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.Backend;

/** Update check (at start and from the menu) and download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void noRelease() {
        Backend.release(1, "1.0", "", false, null);
    }

    @Test
    public void aNewerReleaseIsOfferedAtStartDownloadedAndInstalled() throws Exception {
        byte[] apk = new byte[20000];
        // 20000 bytes of 7, a known payload compared byte for byte with the file the app saves.
        Arrays.fill(apk, (byte) 7);
        Backend.release(2, "2.0", "修复了一些问题", false, apk);
        MainActivity main = MainTabsTest.openMain().get();
        // Polls until the latest dialog is the offer carrying these release notes. Any other
        // dialog yields null, and the wait goes on.
        AlertDialog offer = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "修复了一些问题".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))
                ? ShadowAlertDialog.getLatestAlertDialog() : null);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The same button's label switching to click_to_install is what marks the download as
        // finished.
        waitFor(() -> main.getString(R.string.click_to_install).equals(offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()));
        File saved = new File(Constants.TMP_DIR, "2131361792.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

        // A second click on the same button now starts the install instead of another download.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = waitFor(() -> shadowOf((Activity) main).getNextStartedActivity());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(saved.getPath(), install.getData().getPath());
    }

    @Test
    public void theMenuCheckSaysWhenThereIsNoNewVersion() throws Exception {
        MainActivity main = MainTabsTest.openMain().get();
        // Waits until the start's own check has recorded its time, then resets toasts, so the
        // toast seen afterwards can only come from the menu check.
        waitFor(() -> SettingManager.getLastUpdateTime() > 0);
        ShadowToast.reset();
        assertTrue(shadowOf((Activity) main).clickMenuItem(R.id.menu_item_update));
        waitFor(() -> ShadowToast.showedToast(main.getString(R.string.toast_no_new_version)));
    }
}
