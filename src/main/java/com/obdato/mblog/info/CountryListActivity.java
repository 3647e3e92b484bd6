/*
 * Fills a list from CountryAdapter, whose constructor may throw XML or IO errors, and finishes
 * with the tapped name as the activity result.
 */
package com.obdato.mblog.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.obdato.mblog.R;
import com.obdato.mblog.info.adpter.CountryAdapter;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Country picker. A tap returns RESULT_OK with the country name under "country"; back returns no
 * data.
 */
public class CountryListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conutry_list);

		((Button) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing without setResult leaves the result as RESULT_CANCELED with null data.
				finish();
			}
		});
		ListView countryList = (ListView) findViewById(R.id.country_list_view);
		// XML or IO failures only leave the list empty.
		try {
			// If the constructor fails, the list has no adapter, so the item listener set below
			// never fires.
			countryList.setAdapter(new CountryAdapter());
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The cast requires the adapter's items to be country names as Strings.
				data.putExtra("country", (String) parent.getItemAtPosition(position));
				// setResult must come before finish, or the caller would not receive the data.
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
