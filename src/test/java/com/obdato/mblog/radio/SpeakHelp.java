package com.obdato.mblog.radio;

import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.info.PersonalInfoActivity;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the speak, search, nearby and subscription tests share: the device's position, screens started and answered. */
final class SpeakHelp {
    private SpeakHelp() {
    }

    /**
     * A phone without a geocoding service: Geocoder.getFromLocation fails with an IOException, so the app names
     * the place through its map host (the backend stand-in), as it does on such phones.
     */
    @Implements(Geocoder.class)
    public static class NoGeocoderService {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            throw new IOException("Service not Available");
        }
    }

    /** The device's GPS fix is here now. */
    static void at(double latitude, double longitude) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
    }

    /** The next screen the app started, which must be of this class, brought up as the phone would. */
    static <T extends Activity> T next(Class<T> cls) throws Exception {
        Intent intent = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The search hub, opened by the search button of the listen tab. */
    static WeiYuSearchActivity searchHub() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.getLocalActivityManager().getActivity(RadioMainActivity.class.getSimpleName()).findViewById(R.id.search).performClick();
        return next(WeiYuSearchActivity.class);
    }

    /** "My topics" or "my sites" of the me tab. */
    static ManageSubscibeActivity mine(int entry) throws Exception {
        Intent meTab = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.KEY_CURRENT_ITEM,
                MainActivity.MORE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, meTab).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.getLocalActivityManager().getActivity(PersonalInfoActivity.class.getSimpleName()).findViewById(entry).performClick();
        return next(ManageSubscibeActivity.class);
    }

    /** Hands a finished picker's result back to the screen that started it. */
    static void answer(Activity caller, Activity picker) {
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The position of the list row that shows this text, once the list has it. */
    static int row(ListView list, String text) throws Exception {
        return waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
                if (shows(list.getAdapter().getView(i, null, list), text)) {
                    return i;
                }
            }
            return null;
        });
    }

    /** Taps the list row that shows this text, once the list has it. */
    static void tap(ListView list, String text) throws Exception {
        int row = row(list, text);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
    }

    /** A blog posted as the speak screen posts it: the text with its #topics#, at a named place. */
    static void post(long mimier, String text, String place, double latitude, double longitude) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        p.put("mimier", String.valueOf(mimier));
        p.put("content", text);
        p.put("topics", Util.getShareTopics(text));
        p.put("addressName", place);
        p.put("latitude", String.valueOf(latitude));
        p.put("longitude", String.valueOf(longitude));
        assertEquals("1", HttpUtil.uploadFile(Constants.Interface.BLOG_SPEECH_URL, p, new HashMap<String, File>()).get("result"));
    }
}
