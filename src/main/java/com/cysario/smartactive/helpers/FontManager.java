/*
 * Keeps the three typefaces loaded from the app's font assets in one shared instance and applies
 * them to TextViews in a layout tree. Each getter loads its face on first call with the given
 * context and returns the same object afterwards, so later contexts are ignored. applyFonts walks
 * a view tree and sets the regular or semibold face on each TextView it reaches.
 */
package com.cysario.smartactive.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class FontManager
{
	private static FontManager instance = new FontManager();

	public static FontManager getInstance()
	{
		if (instance == null)
			instance = new FontManager();
		return instance;
	}

	private FontManager()
	{
		//Disallow instancing
	}

	protected Typeface semiboldFont;

	public Typeface getSemiboldFont(Context context)
	{
		if (this.semiboldFont == null)
		{
			this.semiboldFont = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Semibold.otf");
		}

		return this.semiboldFont;
	}

	protected Typeface regularFont;

	public Typeface getRegularFont(Context context)
	{
		if (this.regularFont == null)
		{
			this.regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Regular.otf");
		}

		return this.regularFont;
	}

	protected Typeface lightFont;

	public Typeface getLightFont(Context context)
	{
		if (this.lightFont == null)
		{
			this.lightFont = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Light.otf");
		}

		return this.lightFont;
	}

	public Typeface getTitleTypeface(Context context)
	{
		// Titles use the semibold face.
		return getSemiboldFont(context);
	}

	/*
	 * Applies the regular font to all TextView views in this view tree
	 */
	public void applyFonts(Context context, final ViewGroup root)
	{
		applyFontsRecursively(context, root, null);
	}

	/*
	  font => null applies the regular font to every TextView; any other value applies the semibold font to bold TextViews and the regular font to the rest
	 */
	public void applyFontsRecursively(Context context, final ViewGroup root, Typeface font)
	{

		FontManager mgr = FontManager.getInstance();

		for (int i = 0; i < root.getChildCount(); i++)
		{
			View v = root.getChildAt(i);
			// Only these four container types are descended into, including their subclasses;
			// TextViews inside any other ViewGroup keep their font.
			if (v instanceof RelativeLayout || v instanceof LinearLayout || v instanceof FrameLayout || v instanceof ScrollView)
			{
				applyFontsRecursively(context, (ViewGroup) v, font);
			}
			else if (v instanceof TextView)
			{
				if (font != null)
				{
					Typeface tf = ((TextView) v).getTypeface();

					// Only a style of exactly BOLD maps to semibold, so bold italic gets the
					// regular face.
					if ((tf != null) && tf.getStyle() == Typeface.BOLD)
						((TextView) v).setTypeface(mgr.getSemiboldFont(context));
					else
						((TextView) v).setTypeface(mgr.getRegularFont(context));
				}
				else
				{
					((TextView) v).setTypeface(font == null ? mgr.getRegularFont(context) : font);
				}
			}
		}
	}

}
