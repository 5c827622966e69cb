/*
 * Turns an HTML string resource into TextView text whose links report their URL to a listener
 * instead of getting the default URL handling. Each URLSpan is replaced by a ClickableSpan with
 * the same range and flags, and LinkMovementMethod is installed so taps reach those spans.
 */
package com.cysario.smartactive.helpers;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

public class HtmlLinks
{

	/**
	 * Filters out URL spans and lets the clickable links be event-aware, rather than just opening a WebBrowser
	 *
	 */
	public static void setLinkedText(Context ctx, TextView view, int stringResource, LinkListener handler)
	{
		String text = ctx.getResources().getString(stringResource);
		CharSequence sequence = Html.fromHtml(text);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		// The spans are collected into an array first, so removing them inside the loop does not
		// disturb the iteration.
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for (final URLSpan span : urls)
		{
			strBuilder.setSpan(new ClickableSpan()
			{
				@Override
				public void onClick(View widget)
				{
					handler.onLinkClick(span.getURL());
				}
			}, strBuilder.getSpanStart(span), strBuilder.getSpanEnd(span), strBuilder.getSpanFlags(span));
			strBuilder.removeSpan(span);
		}
		view.setText(strBuilder);
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public interface LinkListener
	{
		void onLinkClick(String url);
	}
}
