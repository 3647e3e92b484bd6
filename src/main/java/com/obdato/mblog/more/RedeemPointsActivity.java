/*
 * Shows the user's points and offers three exchanges with fixed costs of 1000, 1500 and 999999.
 * Each click reads the balance back from the label, refuses with a toast when it is below the
 * cost, and otherwise writes the balance less the cost into the label and shows a confirmation
 * toast.
 */
package com.obdato.mblog.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.utils.Util;
import com.mobclick.android.MobclickAgent;

/**
 * 兑换积分界面
 * 
 */
public class RedeemPointsActivity extends Activity implements View.OnClickListener {

	private Button back,excfive,excten,excmore;
	private TextView integral;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_redeempoints);
		
		initComponent();
		
		//友盟统计，异常统计
		MobclickAgent.onError(this);
	}

	private void initComponent() {
		back = (Button) findViewById(R.id.backBtn);
		excfive = (Button) findViewById(R.id.more_exchange_five);
		excten = (Button) findViewById(R.id.more_exchange_ten);
		excmore = (Button) findViewById(R.id.more_exchange_more);
		integral = (TextView) findViewById(R.id.more_integral);
		// The label is the only holder of the balance on this screen: onClick parses it again on
		// every click, so it has to hold plain decimal digits for Integer.parseInt to read it.
		integral.setText(String.valueOf(UserInfoManager.getEmpiricValue()));
		
		back.setOnClickListener(this);
		excfive.setOnClickListener(this);
		excten.setOnClickListener(this);
		excmore.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回键
		case R.id.backBtn:
			this.finish();
			break;
		case R.id.more_exchange_five:
			// The balance is read back from the label, which initComponent fills with the user's
			// points. For example, 1200 becomes 200 after this exchange.
			int integ1 = Integer.parseInt(Util.getString(integral.getText()));
			// The check is strictly below the cost, so a balance of exactly 1000 is accepted and
			// drops to 0.
			if(integ1<1000){
				Toast.makeText(RedeemPointsActivity.this, R.string.integral_error, Toast.LENGTH_SHORT).show();
			}else{
				integral.setText(String.valueOf(integ1-1000));
				Toast.makeText(RedeemPointsActivity.this, R.string.integral_five, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.more_exchange_ten:
			int integ2 = Integer.parseInt(Util.getString(integral.getText()));
			// Same rule with a cost of 1500: 1499 is refused, while 1500 becomes 0.
			if(integ2<1500){
				Toast.makeText(RedeemPointsActivity.this, R.string.integral_error, Toast.LENGTH_SHORT).show();
			}else{
				integral.setText(String.valueOf(integ2-1500));
				Toast.makeText(RedeemPointsActivity.this, R.string.integral_ten, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.more_exchange_more:
			int integ3 = Integer.parseInt(Util.getString(integral.getText()));
			// Same rule again with a cost of 999999; for example 1000000 becomes 1.
			if(integ3<999999){
				Toast.makeText(RedeemPointsActivity.this, R.string.integral_error, Toast.LENGTH_SHORT).show();
			}else{
				integral.setText(String.valueOf(integ3-999999));
				Toast.makeText(RedeemPointsActivity.this, R.string.integral_more, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		//友盟统计
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		//友盟统计
		MobclickAgent.onPause(this);
	}

}
