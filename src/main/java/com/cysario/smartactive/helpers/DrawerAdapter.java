/*
 * List adapter for drawer rows that each show a label and an optional icon. Callers fill it with
 * addItems or addItemsWithIcons and adjust icons with setItemIcon. The list view then pulls rows
 * through getView, which inflates the configured layout when no view is recycled and resolves the
 * icon as a drawable named icon_<iconName> at draw time. Each item's list position doubles as its
 * id.
 */
package com.cysario.smartactive.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysario.smartactive.R;

import java.util.ArrayList;

public class DrawerAdapter extends BaseAdapter
{
	public DrawerAdapter(Context context, String title)
	{
		setLayoutRes(R.layout.listitem_drawer);
		initialize(context, title);
	}

	public DrawerAdapter(Context context, String title, int layoutRes)
	{
		setLayoutRes(layoutRes);
		initialize(context, title);
	}

	/**
	 * Both constructors set the layout first and then share this setup, so items always starts
	 * empty.
	 */
	private void initialize(Context context, String title)
	{
		this.context = context;
		this.title = title;
		items = new ArrayList<>(4);
	}


	protected Context context;
	protected String title;
	protected int layoutRes;
	protected boolean showIcons = true;

	public void setLayoutRes(int layoutRes)
	{
		this.layoutRes = layoutRes;
	}

	public void addItems(String[] strs)
	{
		this.addItemsWithIcons(strs, true);
	}

	public void addItemsWithIcons(String[] strs, boolean tryToIcons)
	{
		for (int i = 0; i < strs.length; i++)
		{
			DrawerItem d = new DrawerItem();
			d.label = strs[ i ];
			// Icon names are the index within this call's array and restart at "0" on each call,
			// so the second item gets icon_1.
			d.iconName = tryToIcons ? Integer.toString(i) : null;
			items.add(d);
		}

		items.trimToSize();
	}

	public void removeItem(int pos)
	{
		items.remove(pos);
	}

	public void setItemIcon(int pos, String name)
	{
		// An out-of-range position makes ArrayList.get throw; the null check only covers null
		// entries.
		DrawerItem item = this.items.get(pos);
		if (item != null)
		{
			item.iconName = name;
		}
	}

	protected ArrayList<DrawerItem> items;

	protected class DrawerItem
	{
		public String label;
		public String iconName;
		public boolean highlighted = false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		View v = convertView;

		if (v == null)
		{
			LayoutInflater vi = LayoutInflater.from(this.context);
			// The row is inflated with no parent, so its root layout parameters are not applied
			// against the list.
			v = vi.inflate(layoutRes, null);
		}

		DrawerItem item = items.get(position);

		final TextView textView = (TextView) v.findViewById(R.id.draweritem_caption);
		textView.setTypeface(FontManager.getInstance().getLightFont(v.getContext()));
		textView.setText(item.label);

		// A reused row drops the icon of the item it showed before.
		ImageView icon = (ImageView) v.findViewById(R.id.draweritem_icon);
		if (icon != null)
			icon.setImageDrawable(null);
		// Null or empty names skip the lookup and leave the row without an icon.
		if (item.iconName != null && !item.iconName.isEmpty())
		{
			// getIdentifier returns 0 when no such drawable exists; the icon view then stays empty.
			int iconRes = context.getResources().getIdentifier("drawable/icon_" + item.iconName, null, context.getPackageName());
			if (iconRes > 0)
			{
				ImageView img = (ImageView) v.findViewById(R.id.draweritem_icon);
				if (img != null)
				{
					Drawable d = context.getResources().getDrawable(iconRes);
					if (d != null)
						img.setImageDrawable(d);
				}
			}
		}

		return v;

	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

}
