package com.obdato.mblog.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.R;

public class UIUtil {
	/** The one progress dialog shown at a time (showProgressDialog / dismissProgressDialog). */
	private static ProgressDialog sProgressDialog;

	/**
	 * A dialog without title bar (Theme_CustomDialog) whose content is the given layout, dialog_width
	 * wide. Callers find their views with dialog.findViewById.
	 */
	public static Dialog createCustomDialog(Context context, int layoutRes) {
		Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);
		dialog.setContentView(layoutRes);
		dialog.getWindow().setLayout(context.getResources().getDimensionPixelSize(R.dimen.dialog_width),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		return dialog;
	}

	public static void showProgressDialog(Context context, int messageRes) {
		showProgressDialog(context, context.getString(messageRes));
	}

	/**
	 * Shows a spinner with the message, replacing the one still shown if any.
	 */
	public static void showProgressDialog(Context context, String message) {
		dismissProgressDialog();
		sProgressDialog = ProgressDialog.show(context, null, message, true, false);
	}

	public static void dismissProgressDialog() {
		if (sProgressDialog != null && sProgressDialog.isShowing()) {
			sProgressDialog.dismiss();
		}
		sProgressDialog = null;
	}

	/**
	 * Level badge: one crown per 16 levels, one diamond per 4 of the rest, one stone per level left
	 * (level 0 shows nothing), in a row with level_icon_space between the icons.
	 */
	public static Drawable createLayerDrawable(int level) {
		Resources res = BlogApplication.getContext().getResources();
		int[] counts = { level / 16, level % 16 / 4, level % 4 };
		int[] icons = { R.drawable.level_crown_ico, R.drawable.level_diamond_ico, R.drawable.level_stone_ico };
		Drawable[] layers = new Drawable[counts[0] + counts[1] + counts[2]];
		int n = 0;
		for (int i = 0; i < icons.length; i++) {
			for (int j = 0; j < counts[i]; j++) {
				layers[n++] = res.getDrawable(icons[i]);
			}
		}
		LayerDrawable badge = new LayerDrawable(layers);
		int space = res.getDimensionPixelSize(R.dimen.level_icon_space);
		int total = -space;
		for (Drawable layer : layers) {
			total += layer.getIntrinsicWidth() + space;
		}
		int left = 0;
		for (int i = 0; i < layers.length; i++) {
			int w = layers[i].getIntrinsicWidth();
			badge.setLayerInset(i, left, 0, total - left - w, 0);
			left += w + space;
		}
		return badge;
	}

	/**
	 * Hides a shown view with the shade_out animation, or shows a hidden one with shade_in.
	 */
	public static void animOnToggle(View view) {
		boolean show = view.getVisibility() != View.VISIBLE;
		view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), show ? R.anim.shade_in
				: R.anim.shade_out));
		view.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Goes to the home screen, leaving the app in the background. */
	public static void toHome(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
