/*
 * Reads the tips of a category from a language-specific XML resource and models them as Parcelable
 * Tip objects grouped in a TipCategory. loadCategory and loadCategoryById fix the file to
 * top10tips, and loadCategoryTips locates the resource and scans for the matching category
 * element. parseTips then reads that category's tip elements up to its end tag, using readTagText
 * for each child element. The pull parser's position is state shared across these methods, and
 * each one expects the parser where the previous one left it.
 */
package com.cysario.smartactive.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Parcel;
import android.os.Parcelable;

import com.cysario.smartactive.settings.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Tips
{
	/*
	  Tips will display in same order as in the XML file
	 */


	public static class Tip implements Parcelable
	{

		public static final Parcelable.Creator<Tip> CREATOR
			= new Parcelable.Creator<Tip>()
		{
			public Tip createFromParcel(Parcel in)
			{
				return new Tip(in);
			}

			public Tip[] newArray(int size)
			{
				return new Tip[ size ];
			}
		};

		public String id;
		public String categoryId;
		public String icon;
		public String title;
		public String message;
		public String link;

		@Override
		public int describeContents()
		{
			return 0;
		}

		/**
		 * The write order here must match the read order in the private constructor: id,
		 * categoryId, icon, title, message, link.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(id);
			dest.writeString(categoryId);
			dest.writeString(icon);
			dest.writeString(title);
			dest.writeString(message);
			dest.writeString(link);
		}

		private Tip(Parcel source)
		{
			id = source.readString();
			categoryId = source.readString();
			icon = source.readString();
			title = source.readString();
			message = source.readString();
			link = source.readString();
		}

		public Tip()
		{
		}

	}

	public static class TipCategory
	{
		public String categoryName;

		public ArrayList<Tip> tips = new ArrayList<>();
	}


	public static TipCategory loadCategory(Context ctx, String categoryId)
	{
		return loadCategoryById(ctx, categoryId, null);
	}

	public static TipCategory loadCategoryById(Context ctx, String categoryId, String tipId)
	{
		return loadCategoryTips(ctx, "top10tips", categoryId, tipId);
	}

	/*
		Loads the tips of one category from the language-specific XML resource; when tipId is set, only the tip with that id is kept
	 */
	public static TipCategory loadCategoryTips(Context ctx, String tipFile, String categoryId, String tipId)
	{

		TipCategory result = new TipCategory();

		String lang = AppSettings.getInstance(ctx).getLanguage();
		// With tipFile "top10tips" and language "de" the resource looked up is xml/top10tips_de;
		// if it does not exist, an empty category is returned.
		String fileName = tipFile + "_" + lang;

		Resources r = ctx.getResources();
		int resourceId = r.getIdentifier(fileName, "xml", ctx.getPackageName());
		if (resourceId <= 0)
			return result;

		XmlResourceParser parser = ctx.getResources().getXml(resourceId);

		try
		{
			int eventType = parser.getEventType();

			boolean isOurCategory = categoryId == null;

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					String name = parser.getName();

					if (!isOurCategory && name.equals("category"))
					{
						// Once a category matches, the flag stays true, so only the first category
						// with this id is read; the scan still runs to the end of the document.
						isOurCategory = parser.getAttributeValue(null, "id").equals(categoryId);

						if (isOurCategory)
						{
							result.categoryName = parser.getAttributeValue(null, "name");
							// parseTips returns after consuming this category's end tag and leaves
							// the parser there for the outer loop.
							result.tips.addAll(parseTips(parser, tipId));
						}
					}

				}

				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			parser.close();
		}

		return result;
	}

	/**
	 * Expects the parser on a category start tag. A tip is kept on its end tag, or when a new tip
	 * starts or the category ends while it is still open. With onlyTipId set, a tip is kept only
	 * if its id matches, so the id element must come before the tip closes. Only the id, title,
	 * msg and link children are read into fields.
	 */
	protected static ArrayList<Tip> parseTips(XmlPullParser parser, String onlyTipId) throws IOException, XmlPullParserException
	{
		ArrayList<Tip> tips = new ArrayList<>();
		Tip lastTip = null;
		outter:
		while (parser.next() != XmlPullParser.END_DOCUMENT)
		{
			int eventType = parser.getEventType();
			String name = parser.getName();

			switch (eventType)
			{
				case XmlPullParser.START_TAG:
					if (name.equals("tip"))
					{
						if (lastTip != null && (onlyTipId == null || (onlyTipId != null && onlyTipId.equals(lastTip.id))))
						{
							tips.add(lastTip);
						}

						lastTip = new Tip();
					}
					else if (name.equals("id"))
					{
						// readTagText consumes input through the matching end tag, so that end tag
						// never reaches the END_TAG case below.
						lastTip.id = readTagText(parser, "id");
					}
					else if (name.equals("title"))
					{
						lastTip.title = readTagText(parser, "title");
					}
					else if (name.equals("msg"))
					{
						lastTip.message = readTagText(parser, "msg");
					}
					else if (name.equals("link"))
					{
						lastTip.link = readTagText(parser, "link");
					}
					break;

				case XmlPullParser.END_TAG:
					if (Objects.equals(name, "tip") && lastTip != null)
					{
						if (onlyTipId == null || (onlyTipId != null && onlyTipId.equals(lastTip.id)))
						{
							tips.add(lastTip);
						}

						// Cleared so that a following tip or the end of the category does not add
						// it a second time.
						lastTip = null;

					}
					else if (name.equals("category"))
					{
						break outter;
					}
			}
		}

		if (lastTip != null && (onlyTipId == null || (onlyTipId != null && onlyTipId.equals(lastTip.id))))
		{
			tips.add(lastTip);
		}


		return tips;
	}

	/**
	 * Requires the parser on the named start tag and leaves it on the matching end tag. The text
	 * is trimmed, so "  Stand up \n" gives "Stand up".
	 */
	public static String readTagText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException
	{
		String text = "";
		parser.require(XmlPullParser.START_TAG, null, tagName);
		text = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, tagName);

		return text.trim();
	}

	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String result = "";
		// An empty element such as <id/> has no text event: next lands directly on the end tag and
		// "" is returned.
		if (parser.next() == XmlPullParser.TEXT)
		{
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

}
