/*
 * Lets the user pick interests from a multi-choice list built on R.array.interest_types. The
 * incoming "interest" extra is a comma-separated string; its names are matched to array indices,
 * and those rows are pre-checked once the adapter and choice mode are set. On OK, the checked
 * positions are mapped back to names, joined with commas, and returned under "interest" with
 * result -1. Back finishes without setting a result.
 */
package com.obdato.mblog.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.obdato.mblog.R;
import com.obdato.mblog.info.adpter.InterestAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择兴趣列表
 * 
 */
public class InterestActivity extends Activity implements View.OnClickListener {
	/**
	 * Same value as Activity.RESULT_OK, which this field hides.
	 */
	public static final int RESULT_OK = -1;
	private ListView interestList;
	private Button btnOK;
	private Button btnBack;
	private String[] allInterest;
	/**
	 * Array indices of interests already held on entry, filled by initCheckedID.
	 */
	private List<Integer> checkID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interest_select);
		interestList = (ListView) findViewById(R.id.interest_list);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		btnOK = (Button) findViewById(R.id.btn_OK);
		btnOK.setOnClickListener(this);
		checkID = new ArrayList<Integer>();
		initCheckedID();
		allInterest = getResources().getStringArray(R.array.interest_types);
		InterestAdapter adapter = new InterestAdapter(this);
		interestList.setAdapter(adapter);
		interestList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Must follow setChoiceMode, since setItemChecked does nothing while the list is in
		// CHOICE_MODE_NONE.
		isInArray();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_OK:
			// The array can hold positions mapped to false (rows checked then unchecked), hence
			// the value test below.
			SparseBooleanArray checkPos = interestList
					.getCheckedItemPositions();
			int leng = checkPos.size();

			SparseIntArray checkIDS = new SparseIntArray();
			int j = 0;
			for (int i = 0; i < leng; i++) {
				if (checkPos.get(checkPos.keyAt(i))) {
					// Packs checked positions under dense keys 0..n-1; e.g. {1:true, 3:false,
					// 4:true} becomes {0→1, 1→4}, so the next loop can read them by index.
					checkIDS.append(j++, checkPos.keyAt(i));
				}
			}
			StringBuffer str = new StringBuffer();

			for (int i = 0, size = checkIDS.size(); i < size; i++) {
				// A list position is used directly as an index into allInterest, so adapter rows
				// must follow the array's order.
				str.append(allInterest[checkIDS.get(i)] + ",");
			}
			String end = "";
			// Drops the trailing comma, e.g. "A,B," becomes "A,B"; with nothing checked the result
			// is "".
			if(!TextUtils.isEmpty(str)){
				end = str.substring(0, str.length() - 1);
			}
			Intent intent = new Intent();
			intent.putExtra("interest", end);
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}

	}

	private void initCheckedID() {
		List<String> baseString = cmdInterestString();
		String[] interestArray = getResources().getStringArray(
				R.array.interest_types);
		if (baseString != null) {
			for (int i = 0; i < baseString.size(); i++) {
				for (int j = 0; j < interestArray.length; j++) {
					// Only exact matches count; names not found in the array are skipped, and the
					// inner break keeps one index per name.
					if (baseString.get(i).equals(interestArray[j])) {
						checkID.add(j);
						break;
					}
				}
			}
		}
	}

	private List<String> cmdInterestString() {
		String interes = getIntent().getStringExtra("interest");
		String tem;
		List<String> interestList = new ArrayList<String>();
		if (!TextUtils.isEmpty(interes)) {
			// Splits on each comma, e.g. "A,B" gives [A, B], and "A," gives [A, ""] because the
			// empty tail is still added.
			while (interes.indexOf(",") >= 0) {
				tem = interes.substring(0, interes.indexOf(","));
				interes = interes.substring(interes.indexOf(",") + 1);
				interestList.add(tem);
			}
			interestList.add(interes);
		} else {
			// Null for a missing or empty extra, which initCheckedID checks before looping.
			return null;
		}
		return interestList;
	}

	private void isInArray() {
		for (int i = 0; i < checkID.size(); i++) {
			interestList.setItemChecked(checkID.get(i), true);
		}
	}
}
