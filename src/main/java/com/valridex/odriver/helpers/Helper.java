/*
 * Static helpers used by the screens. They start server calls behind a blocking progress dialog,
 * wipe the default shared preferences, read the package's version and the device's ANDROID_ID,
 * show OK and yes/no alert dialogs, and convert dp to pixels. The logout dialog ties two of these
 * together: its yes button reads the stored session from OmegaPreferences and passes it to a fresh
 * provider's logout.
 */
package com.valridex.odriver.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;

import com.valridex.odriver.R;
import com.valridex.odriver.logic.HotActions;
import com.valridex.odriver.logic.OnlineActions;

public class Helper {

	/**
	 * Shows a progress dialog and returns the actions that talk to the server; each of them
	 * dismisses the dialog once the server answers.
	 */
	public static HotActions getProvider(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		// Back presses and outside taps cannot close it, so only the actions' own dismiss does.
		dialog.setCancelable(false);
		dialog.show();
		return new OnlineActions(context, dialog);
	}

	public static void clearSharedPreferences(Context context) {
		// Clears every key in the default preferences file; commit writes before returning, unlike
		// apply.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
	}

	/**
	 * NameNotFoundException is passed up to the caller; flag 0 requests no extra package details.
	 */
	public static PackageInfo getVersion(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void prepareDialog(Context context, String title, String message) {
		// A null listener means the OK button only closes the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(context.getString(R.string.ok), null).show();
	}

	public static void prepareLogoutAlertDialog(final Activity activity, String message, String title) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Every yes tap goes through getProvider, so a new progress dialog is
						// shown before logout starts.
						getProvider(activity).logout(new OmegaPreferences(activity).getXsession());
					}
				})
				.setNegativeButton(activity.getString(R.string.no), null).show();
	}

	public static int dipToPixels(Context context, float dipValue) {
		// applyDimension multiplies by the screen density and the cast then truncates: 10 dp at
		// density 1.5 gives 15; 3 dp at 1.5 gives 4.5, so 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
				context.getResources().getDisplayMetrics());
	}
}
