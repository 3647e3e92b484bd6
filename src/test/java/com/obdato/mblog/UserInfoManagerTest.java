/*
 * Checks how UserInfoManager keeps login data in its preferences file. The password is stored in a
 * form other than its plain text yet reads back unchanged. clear() sets the current mimier to 0
 * and the password to "", while the login mimier keeps its last value.
 */
package com.obdato.mblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserInfoManagerTest {

    @Test
    public void passwordIsStoredEncryptedUnderTheMimierAndReadBack() {
        UserInfoManager.setMimier(10001);
        UserInfoManager.setPassword("secret1");

        String stored = BlogApplication.getContext()
                .getSharedPreferences(UserInfoManager.USER_INFO_FILE, Context.MODE_PRIVATE)
                .getString("password", "");
        // The raw stored value must differ from the input, yet getPassword must return it
        // unchanged.
        assertNotEquals("secret1", stored);
        assertEquals("secret1", UserInfoManager.getPassword());
    }

    @Test
    public void clearKeepsTheLoginMimierOnly() {
        UserInfoManager.setMimier(10002);
        UserInfoManager.setPassword("secret2");
        UserInfoManager.clear();

        assertEquals(0, UserInfoManager.getMimier());
        assertEquals("", UserInfoManager.getPassword());
        assertEquals(10002, UserInfoManager.getLoginMimier());
    }
}
