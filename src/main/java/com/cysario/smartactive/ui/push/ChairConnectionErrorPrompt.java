/*
 * Shows a borderless connection-error dialog on the main activity. It does nothing when the app is
 * in the background or the weak reference no longer resolves to a MainActivity, and it has no
 * notification fallback.
 */
package com.cysario.smartactive.ui.push;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;

/**
 * Controller class, which shows the chair connection error pop-up
 * while the main activity is in the foreground.
 */
public class ChairConnectionErrorPrompt {
	
	public static void show(Context c) {
		ChairConnectionErrorPrompt ccp = new ChairConnectionErrorPrompt();
		// The instanceof test also rejects a live activity of another type, since the dialog is
		// built on that activity.
		if (BMAApplication.isAppInForeground && BMAApplication.mainActivityRef != null && BMAApplication.mainActivityRef.get() != null
				&& BMAApplication.mainActivityRef.get() instanceof MainActivity) {
			ccp.showPopup(BMAApplication.mainActivityRef.get());
		}
	}
	
	/**
	 * Shows the pop-up dialog
	 */
	public void showPopup(final Activity activity) {
		final Dialog dialog = new Dialog(activity, R.style.Theme_BorderlessDialog);		
		final View view = View.inflate(activity, R.layout.popup_chairconnection_error, null);
		
		LinearLayout llPopup = (LinearLayout)view.findViewById(R.id.llChairConnectionError);
		
		// Tapping the content layout dismisses the dialog. The back key relies on the dialog's
		// default cancelable behaviour.
		llPopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		
		FontManager.getInstance().applyFonts(activity, llPopup);
		dialog.setContentView(view);
		dialog.show();
	}
	
}
