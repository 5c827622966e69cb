/*
 * Builds the navigation drawer list from the drawer string array plus a trailing battery entry,
 * and draws that entry itself with the active chair's battery percentage and a level icon. The
 * entry starts hidden. updateBatteryVisibility shows it only when an active device reports battery
 * support, and getCount then grows by one so the list reaches it. setHideBattery redraws the list
 * only when visibility actually changes.
 */
package com.cysario.smartactive.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysario.smartactive.R;
import com.cysario.smartactive.settings.ChairController;
import com.cysario.smartactive.settings.DeviceManager;
import com.cysario.smartactive.chairdata.ChairRecord;

public class BatteryDrawerAdapter extends DrawerAdapter
{
	public BatteryDrawerAdapter(Context context, String title)
	{
		super(context, title);
		// Set before the items are added, so the battery entry stays out of the count until
		// updateBatteryVisibility decides otherwise.
		hideBattery = true;
		addDrawerItems(context);
		updateBatteryVisibility();
	}

	protected void addDrawerItems(Context context)
	{
		this.addItems(context.getResources().getStringArray(R.array.drawer));
		// These names replace the index-based names that addItems assigned. Positions 0–4 assume
		// the drawer array has five entries, which also puts the battery entry at position 5.
		this.setItemIcon(0, "search_blue");
		this.setItemIcon(1, "play");
		this.setItemIcon(2, "tips_blue");
		this.setItemIcon(3, "chair_blue_single");
		this.setItemIcon(4, "win");

		this.addItems(new String[]{ context.getResources().getString(R.string.battery_level) });
	}

	protected boolean hideBattery;

	protected void updateBatteryVisibility()
	{
		ChairController ctrl = DeviceManager.getInstance().getActiveDevice();
		// With no active device the entry keeps its current visibility.
		if (ctrl != null)
		{
			this.setHideBattery(!ctrl.supportsBatteryLevel());
		}
	}

	/**
	 * Buckets: 0 or below gives bat_0, exactly 100 gives bat_100, 75–99 and anything above 100
	 * give bat_75, 50–74 gives bat_50, and 1–49 gives bat_25; 63 gives bat_50.
	 */
	protected Drawable batteryIcon(int battery)
	{
		Resources res = context.getResources();
		if (battery <= 0)
			return res.getDrawable(R.drawable.bat_0);

		if (battery == 100)
			return res.getDrawable(R.drawable.bat_100);

		if (battery >= 75)
			return res.getDrawable(R.drawable.bat_75);

		if (battery >= 50)
			return res.getDrawable(R.drawable.bat_50);

		return res.getDrawable(R.drawable.bat_25);
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (!hideBattery && position == 5)
		{
			View v = convertView;

			if (v == null)
			{
				LayoutInflater vi = LayoutInflater.from(this.context);
				v = vi.inflate(layoutRes, null);
			}

			ChairController ctrl = DeviceManager.getInstance().getActiveDevice();

			final TextView textView = (TextView) v.findViewById(R.id.draweritem_caption);
			final ImageView imgView = (ImageView) v.findViewById(R.id.draweritem_icon);
			textView.setTypeface(FontManager.getInstance().getLightFont(v.getContext()));

			boolean batterySet = false;
			if (ctrl != null)
			{
				ChairRecord chair = ctrl.getChairStore();
				if (chair != null)
				{
					int bat = chair.getBattery();
					// A negative reading means unknown, while 0 still shows "0%"; a reading of 63
					// shows the label followed by " 63%".
					if (bat >= 0)
					{
						batterySet = true;

						textView.setText(items.get(position).label + " " + bat + "%");
						imgView.setImageDrawable(this.batteryIcon(bat));
					}
				}
			}

			if (!batterySet)
			{
				// A missing device, chair record or reading shows "n/a" with the empty battery
				// icon.
				textView.setText("n/a");
				imgView.setImageDrawable(this.batteryIcon(-1));
			}

			return v;
		}

		return super.getView(position, convertView, parent);
	}

	public void setHideBattery(boolean hideBattery)
	{
		boolean doRedraw = this.hideBattery != hideBattery;

		this.hideBattery = hideBattery;

		if (doRedraw)
			notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return !hideBattery ? super.getCount() : super.getCount() - 1;
	}
}
