package com.obdato.mblog;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Host gap: Robolectric's SmsManager has no SMS service behind it, so divideMessage throws "Sms is not
 * supported". A phone splits the text into SMS parts: 160 (7-bit) or 70 (Unicode) characters fit one message,
 * longer texts go in parts of 153 or 67. Sending stays Robolectric's, which records what was sent.
 */
@Implements(SmsManager.class)
public class ShadowPhoneSms extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        boolean sevenBit = text.chars().allMatch(c -> c < 128);
        int single = sevenBit ? 160 : 70, part = sevenBit ? 153 : 67;
        ArrayList<String> parts = new ArrayList<String>();
        if (text.length() <= single) {
            parts.add(text);
            return parts;
        }
        for (int i = 0; i < text.length(); i += part) {
            parts.add(text.substring(i, Math.min(text.length(), i + part)));
        }
        return parts;
    }
}
