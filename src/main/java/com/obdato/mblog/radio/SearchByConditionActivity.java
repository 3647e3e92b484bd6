/*
 * Collects search conditions (sex, age range, country, address, school and interest) and starts
 * WeiYuUserListActivity with them as extras. A single onClick switch handles every click. The sex
 * buttons swap the two backgrounds and set sex to "1" or "0", the age row opens a list dialog, and
 * the other rows start picker activities for a result. onActivityResult sends each returned value,
 * by request code, to its TextView or field. Address and school can only be picked while
 * txtCountry shows CONUTRY_BASE; otherwise a toast is shown instead.
 */
package com.obdato.mblog.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.info.CountryListActivity;
import com.obdato.mblog.info.InterestActivity;
import com.obdato.mblog.info.SelectDetailActivity;

public class SearchByConditionActivity extends Activity implements
		View.OnClickListener {
	private Button btnBack, btnSearch, btnMan, btnGirl;
	private TextView txtCountry, txtAge, txtAddress, txtSchool, txtInterest;
	private RelativeLayout ageLayout, addressLayout, schoolLayout,
			interestLayout, countryLayout;
	/**
	 * This request code is shared by the interest text and the interest row, so both results land
	 * in the same onActivityResult case.
	 */
	private final int interestCoad = 2000;

	private AlertDialog.Builder selectItem;
	/**
	 * An empty string means the condition is unset; the search step leaves out empty values.
	 */
	private String sex = "";
	private String province = "";
	private String city = "";
	private String country = "";
	private String[] ageArray;
	private final String CONUTRY_BASE = "\u4e2d\u56fd";

	private void init() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnSearch = (Button) findViewById(R.id.btn_search);
		btnMan = (Button) findViewById(R.id.btn_man);
		btnGirl = (Button) findViewById(R.id.btn_girl);
		txtCountry = (TextView) findViewById(R.id.select_country);
		txtAge = (TextView) findViewById(R.id.select_age);
		txtAddress = (TextView) findViewById(R.id.select_address);
		txtSchool = (TextView) findViewById(R.id.select_school);
		txtInterest = (TextView) findViewById(R.id.select_interest);

		ageLayout = (RelativeLayout) findViewById(R.id.age_layout);
		addressLayout = (RelativeLayout) findViewById(R.id.address_layout);
		schoolLayout = (RelativeLayout) findViewById(R.id.school_layout);
		interestLayout = (RelativeLayout) findViewById(R.id.interest_layout);
		countryLayout = (RelativeLayout) findViewById(R.id.country_layout);

		txtInterest.setOnClickListener(this);
		ageLayout.setOnClickListener(this);
		addressLayout.setOnClickListener(this);
		schoolLayout.setOnClickListener(this);
		interestLayout.setOnClickListener(this);
		countryLayout.setOnClickListener(this);

		btnBack.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		btnMan.setOnClickListener(this);
		btnGirl.setOnClickListener(this);

		// The empty tags let the search step call getTag().toString() on the age before any age
		// has been chosen.
		txtInterest.setTag("");
		txtAge.setTag("");
		selectItem = new AlertDialog.Builder(this);
		// Starts as "1", the same value that btnMan sets.
		sex = "1";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_by_condition);
		init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_man:
			btnMan.setBackgroundResource(R.drawable.button_switch_left_selected);
			btnGirl.setBackgroundResource(R.drawable.button_switch_right_normal);
			sex = "1";
			break;
		case R.id.btn_girl:
			btnMan.setBackgroundResource(R.drawable.button_switch_left_normal);
			btnGirl.setBackgroundResource(R.drawable.button_switch_right_selected);
			sex = "0";
			break;
		case R.id.select_interest:
			Intent intent = new Intent(this, InterestActivity.class);
			intent.putExtra("interest", txtInterest.getText());
			startActivityForResult(intent, interestCoad);
			break;
		case R.id.age_layout:
			selectItem.setItems(R.array.age_range_array,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// which indexes two parallel arrays: the display text goes into
							// txtAge, and the matching value goes into its tag, which the search
							// sends as "AGE".
							ageArray = getResources().getStringArray(
									R.array.age_range_array);
							String[] ageArrayValue = getResources()
									.getStringArray(
											R.array.age_range_array_value);
							txtAge.setText(ageArray[which]);
							txtAge.setTag(ageArrayValue[which]);
						}
					});
			selectItem.setTitle(R.string.plase_choise_age);
			selectItem.create().show();
			break;
		case R.id.country_layout:
			Intent Countryintent = new Intent(this, CountryListActivity.class);
			// The country picker's result comes back under this request code and is handled in
			// onActivityResult.
			startActivityForResult(Countryintent, 178978);
			break;
		case R.id.address_layout:
			// The text must equal CONUTRY_BASE exactly; any other country, or none, stops here
			// with a toast.
			if (!txtCountry.getText().equals(CONUTRY_BASE)) {
				Toast.makeText(
						this,
						getString(R.string.cannot_select_info),
						Toast.LENGTH_LONG).show();
				break;
			}
			Intent addresIntent = new Intent(this,
					SelectDetailActivity.class);
			// The same value is used as both "start_type" and the request code, and
			// onActivityResult reads "address" and "province" under code 3.
			addresIntent.putExtra("start_type", 3);
			startActivityForResult(addresIntent, 3);
			break;
		case R.id.school_layout:
			if (!txtCountry.getText().equals(CONUTRY_BASE)) {
				Toast.makeText(
						this,
						getString(R.string.cannot_select_info),
						Toast.LENGTH_LONG).show();
				break;
			}
			Intent intentSchool = new Intent(this,
					SelectDetailActivity.class);
			intentSchool.putExtra("start_type", 2);
			startActivityForResult(intentSchool, 2);
			break;
		case R.id.interest_layout:
			Intent intent2 = new Intent(this, InterestActivity.class);
			intent2.putExtra("interest", txtInterest.getText());
			startActivityForResult(intent2, interestCoad);
			break;
		case R.id.btn_search:
			Intent searchIntent = new Intent(this,
					WeiYuUserListActivity.class);
			// "_type" and "SEX" are always sent; every other key is added only when its value is
			// non-empty.
			searchIntent.putExtra("_type", 522);
			searchIntent.putExtra("SEX", sex);
			if (!TextUtils.isEmpty(txtAge.getTag().toString())) {
				searchIntent.putExtra("AGE", txtAge.getTag().toString());
			}
			if (!TextUtils.isEmpty(city)) {
				searchIntent.putExtra("ADDRESS", city);
			}
			if (!TextUtils.isEmpty(txtSchool.getText())) {
				searchIntent.putExtra("SCHOOL", txtSchool.getText());
			}
			if (!TextUtils.isEmpty(txtInterest.getText())) {
				searchIntent.putExtra("INTEREST", txtInterest.getText());
			}
			if (!TextUtils.isEmpty(province)) {
				searchIntent.putExtra("PROVINCE", province);
			}
			if (!TextUtils.isEmpty(country)) {
				searchIntent.putExtra("COUNTRY", country);
			}
			startActivity(searchIntent);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the presence of a data intent is checked, not resultCode, so a picker that returns
		// no intent leaves the fields as they were.
		if (data != null) {
			switch (requestCode) {
			case 178978:
				String country = data.getStringExtra("country");
				txtCountry.setText(country);
				// The field is what the search sends as "COUNTRY"; the TextView copy drives the
				// CONUTRY_BASE check.
				this.country = country;
				break;
			case interestCoad:
				String CHavetext = data.getStringExtra("interest");
				txtInterest.setText(CHavetext);
				break;
			case 2:
				String school = data.getStringExtra("school");
				txtSchool.setText(school);
				break;
			case 3:
				city = data.getStringExtra("address");
				province = data.getStringExtra("province");
				// Both parts are kept separately for the search; for example, province "A" and
				// city "B" show as "A,B".
				txtAddress.setText(province + "," + city);
				break;

			default:
				break;
			}
		}
	}
}
