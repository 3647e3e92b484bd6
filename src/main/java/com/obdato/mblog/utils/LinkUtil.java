package com.obdato.mblog.utils;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.radio.RadioUserMainActivity;
import com.obdato.mblog.radio.WeiYuBlogListActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Marks the @names and #topics# of a text view (Util.getAtPattern / getSharePattern).
 */
public class LinkUtil {

	/**
	 * Makes each match of pattern clickable. A click opens target with the match as transformed by
	 * filter: RadioUserMainActivity gets it as the user name, WeiYuBlogListActivity as the title of
	 * a topic's blog list.
	 */
	public static void addLinks(TextView textView, Pattern pattern, Linkify.TransformFilter filter,
			final Class<?> target) {
		SpannableString text = SpannableString.valueOf(textView.getText());
		Matcher m = pattern.matcher(text);
		while (m.find()) {
			final String value = filter.transformUrl(m, m.group());
			text.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Context context = widget.getContext();
					Intent intent = new Intent(context, target);
					if (target == WeiYuBlogListActivity.class) {
						intent.putExtra(WeiYuBlogListActivity.KEY_TYPE, WeiYuBlogListActivity.TYPE_TOPIC_BLOGS);
						intent.putExtra(WeiYuBlogListActivity.KEY_TITLE, value);
					} else {
						intent.putExtra(RadioUserMainActivity.EXTRA_NAME, value);
					}
					context.startActivity(intent);
				}
			}, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(text);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Colours each match of pattern with topic_color, without making it clickable.
	 */
	public static void addForeGroundColorSpan(TextView textView, Pattern pattern) {
		SpannableString text = SpannableString.valueOf(textView.getText());
		int color = textView.getResources().getColor(R.color.topic_color);
		Matcher m = pattern.matcher(text);
		while (m.find()) {
			text.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(text);
	}
}
