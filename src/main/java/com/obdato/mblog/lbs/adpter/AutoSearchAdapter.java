/*
 * An AutoCompleteTextView subclass that adds only a constructor passing the Context to its parent.
 */
package com.obdato.mblog.lbs.adpter;

import android.content.Context;
import android.widget.AutoCompleteTextView;

public class AutoSearchAdapter extends AutoCompleteTextView {

    public AutoSearchAdapter(Context context) {
        super(context);
    }
}
