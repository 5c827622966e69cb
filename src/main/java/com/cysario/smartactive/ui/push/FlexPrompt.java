/*
 * Presents the flex message either as a dialog on the foreground MainActivity or, when the app is
 * not in front and push is enabled, as a notification that opens MainActivity. Both paths share
 * the FLEX badge tag: showNotification registers it with BadgeManager, and showPopup dismisses it
 * after the dialog appears.
 */
package com.cysario.smartactive.ui.push;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.LinearLayout;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.ui.badge.BadgeManager;

/**
 * Controller class, which manages the 'Flex' prompt, shown either as a pop-up dialog
 * while the main activity is in the foreground, or as a notification otherwise.
 */
public class FlexPrompt {
	
	/**
	 * Serves as both the PendingIntent request code and the notification id, so repeated flex
	 * notifications replace one another.
	 */
	protected static final int REQUEST_CODE = 561;
	
	public static void show(Context c) {
		FlexPrompt fp = new FlexPrompt();
		if (BMAApplication.isAppInForeground && BMAApplication.mainActivityRef != null && BMAApplication.mainActivityRef.get() != null
				&& BMAApplication.mainActivityRef.get() instanceof MainActivity) {
			fp.showPopup(BMAApplication.mainActivityRef.get());
		} else if (AppSettings.getInstance(c).isPushEnabled()) { 
			fp.showNotification(c);
		}
	}

	
	public void showNotification(Context c) {
		Resources res = c.getResources();
		
		
		Intent intent = new Intent(c, MainActivity.class);
		// The extra key flexnot=1 sets this launch apart from the other prompts' intents, which
		// use different extra keys.
		intent.putExtra("flexnot", 1);
		intent.putExtra("INTENT_START_FRAGMENT", 1);
		intent.putExtra("TUT", false);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				   	 	Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    // Display Notification at the top title bar
	    PendingIntent pendingIntent = PendingIntent.getActivity(c, REQUEST_CODE, intent, 0);
	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c);
	    mBuilder.setSmallIcon(R.drawable.notification_icon);
        mBuilder.setContentTitle(res.getString(R.string.app_name));
        mBuilder.setContentText(res.getString(R.string.flex_notification));
        mBuilder.setContentIntent(pendingIntent);
        
        BadgeManager.handleNotification(c, mBuilder, intent, "FLEX");
        	        
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
        	nm.notify(REQUEST_CODE, mBuilder.build());
        }
	}
	
	public void showPopup(Activity a) {
        // A null activity makes this call do nothing, and the FLEX badge is left in place.
        if (a != null) {
        	View popupView = View.inflate(a, R.layout.popup_flex, null);
	    	final Dialog dialog = new Dialog(a, R.style.Theme_BorderlessDialog);
	    	
	    	final Context context = popupView.getContext();
	
			LinearLayout content = (LinearLayout) popupView.findViewById(R.id.llChangeUserIdTextPopup);
			
			FontManager.getInstance().applyFonts(context, content);
			
			// The listener sits on the root view, so a tap anywhere in the dialog closes it.
			popupView.setOnClickListener(new View.OnClickListener() {
		    	@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
		
	    	});
			
			dialog.setContentView(popupView);
			dialog.show();	    
			// Clears the FLEX badge that showNotification registered.
			BadgeManager.dismissNotification(a, "FLEX");
        }
	}
	
}
