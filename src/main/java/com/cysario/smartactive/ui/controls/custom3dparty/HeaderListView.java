/*
 * Stacks three children in one RelativeLayout: a ListView, an overlay container that shows the
 * current section's header above the list, and a custom scrollbar thumb. Child order gives the
 * drawing order, with the overlay over the list and the thumb over both. A StickyScrollListener on
 * the list runs on every scroll, asks the SectionedListAdapter which section and row lie under the
 * overlay, then loads, resizes and shifts the overlay so one header stays pinned and the next one
 * pushes it up. Item clicks and scroll events are forwarded to the adapter and to an optional
 * external scroll listener.
 */
package com.cysario.smartactive.ui.controls.custom3dparty;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cysario.smartactive.R;

public class HeaderListView extends RelativeLayout {

	private RelativeLayout headerContainer;
	private FrameLayout scrollbarContainer;
	private InnerListView listView;
	private SectionedListAdapter adapter;
	private View headerView;
	/**
	 * External listener called before the sticky logic; it has to be set through
	 * setOnScrollListener here, because setting one on getListView() would replace the sticky
	 * listener.
	 */
	private AbsListView.OnScrollListener scrollListener;

	public HeaderListView(Context context) {
		super(context);
		init(context, null);
	}

	public HeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {

		// create listview
		listView = new InnerListView(getContext(), attrs);
		LayoutParams listParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		listParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		listView.setLayoutParams(listParams);
		// The list's own vertical scrollbar is disabled; the thumb in scrollbarContainer is drawn
		// instead.
		listView.setOnScrollListener(new StickyScrollListener());
		listView.setVerticalScrollBarEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(adapter != null){
					adapter.onItemClick(parent, view, position, id);
				}
			}
		});
		this.addView(listView);

		// create header container
		headerContainer = new RelativeLayout(getContext());
		LayoutParams barParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		barParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		headerContainer.setLayoutParams(barParams);
		// Gravity.BOTTOM keeps a header child aligned to the container's bottom while its height
		// shrinks during a push-up.
		headerContainer.setGravity(Gravity.BOTTOM);
		this.addView(headerContainer);
		
		// create scrollbar
		Drawable thumbDrawable=this.getResources().getDrawable(R.drawable.scrollbar_handle_holo_light);
		scrollbarContainer = new FrameLayout(getContext());
		LayoutParams scrollParams = new LayoutParams(
				thumbDrawable.getIntrinsicWidth(), LayoutParams.MATCH_PARENT);
		scrollParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		scrollParams.rightMargin=(int)dpToPx(2);
		this.scrollbarContainer.setLayoutParams(scrollParams);
		ImageView thumb=new ImageView(context);
		thumb.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		thumb.setImageDrawable(thumbDrawable);
		thumb.setScaleType(ImageView.ScaleType.FIT_XY);
		this.scrollbarContainer.addView(thumb);
		// The thumb starts hidden and appears only after updateScrollbarThumb finds the list
		// content taller than its viewport.
		scrollbarContainer.setVisibility(View.INVISIBLE);
		this.addView(scrollbarContainer);
	}

	public void setAdapter(SectionedListAdapter adapter) {
		this.adapter = adapter;
		listView.setAdapter(adapter);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		scrollListener = listener;
	}

	public ListView getListView() {
		return listView;
	}
	
	/**
	 * The overrides only call super, but declaring them in this nested class lets the outer class
	 * call these protected View methods across packages.
	 */
	protected class InnerListView extends ListView{

		public InnerListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		@Override
		protected int computeVerticalScrollExtent(){
			return super.computeVerticalScrollExtent();
		}
		
		@Override
		protected int computeVerticalScrollOffset(){
			
			return super.computeVerticalScrollOffset();
		}
		
		@Override
		protected int computeVerticalScrollRange(){
			return super.computeVerticalScrollRange();
		}
		
	}

	private class StickyScrollListener implements AbsListView.OnScrollListener {

		/**
		 * positionDelta is the signed step of the pinned position between section changes;
		 * stickyHeaderHeight and childHeaderHeight are the heights blended during a push-up.
		 */
		private int positionDelta = 0, pinnedSection = 0, stickyHeaderHeight, childHeaderHeight;
		private View headerChildView, nextHeaderChildView;
		private int lastPinnedPosition = -1;
		/**
		 * headerSticky turns on the push-up interpolation, headerShown records that prepareHeaders
		 * found usable heights, and scrollStarted holds back all header work until the first
		 * scroll state change.
		 */
		private boolean headerSticky = false, headerShown = false,
				needsHeaderScroll = false, scrollStarted = false;
		/**
		 * Section whose header is currently loaded in the overlay, or -1 when none is recorded; it
		 * lets later passes skip reloading the same header.
		 */
		private int pendingSection=-1;
		private AlphaAnimation fadeAnimation=new AlphaAnimation(1f, 0f);

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(HeaderListView.this.scrollListener != null){
				HeaderListView.this.scrollListener.onScrollStateChanged(view, scrollState);
			}
			scrollStarted = true;
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if(HeaderListView.this.scrollListener != null){
				HeaderListView.this.scrollListener.onScroll(view,firstVisibleItem, visibleItemCount, totalItemCount);
			}
			// Converts to an adapter position; a negative result means a list header view is still
			// at the top, so the overlay is cleared.
			firstVisibleItem -= listView.getHeaderViewsCount();
			boolean pinnedIsHeader, prevHasRows, pinnedHasHeader, prevHasHeader, nextHasHeader,
					lastItemOfSection, firstItemOfSection, bottomDeparting;
			if (scrollStarted) {
				if (firstVisibleItem < 0) {
					headerContainer.removeAllViews();
				} else {
					updateScrollbarThumb();
					// On the first pass at the very top the overlay is still empty, so section 0's
					// header is loaded.
					if(firstVisibleItem == 0 && visibleItemCount > 0 && headerContainer.getChildAt(0) == null) {
						this.updateHeaderView(0);
						pendingSection=0;
					}
					int pinnedPosition = findPinnedPosition(firstVisibleItem, visibleItemCount);
					// Section work runs only when the item under the pinned header changes.
					if (totalItemCount > 0 && lastPinnedPosition != pinnedPosition) {
						this.positionDelta = pinnedPosition - lastPinnedPosition;
						this.pinnedSection = adapter.getSection(pinnedPosition);
						pinnedIsHeader = adapter.isSectionHeader(pinnedPosition);
						prevHasHeader = adapter.hasSectionHeaderView(pinnedSection - 1);
						nextHasHeader = adapter.hasSectionHeaderView(pinnedSection + 1);
						pinnedHasHeader = adapter.hasSectionHeaderView(pinnedSection);
						lastItemOfSection = (adapter.getRowInSection(pinnedPosition) == (adapter.numberOfRows(pinnedSection) - 1));
						prevHasRows=(adapter.numberOfRows(pinnedSection - 1) > 0);
						// True for the first row of a section without a header view when the
						// previous section has one and that row is not the first visible item.
						firstItemOfSection = ((adapter.getRowInSection(pinnedPosition) == 0) && !pinnedHasHeader && prevHasHeader) && pinnedPosition != firstVisibleItem;
						// True when the first visible row ends a section that has a header, the
						// next section has none, and at least half of that row is scrolled off.
						bottomDeparting = lastItemOfSection && pinnedHasHeader && !nextHasHeader && pinnedPosition == firstVisibleItem && Math.abs(listView.getChildAt(0).getTop()) >= (listView.getChildAt(0).getHeight() / 2);
						needsHeaderScroll=false;
						// A header row with no header for the previous section loads a static
						// header: the previous section when scrolling up, the pinned section
						// otherwise.
						if (pinnedIsHeader && !prevHasHeader && firstVisibleItem >= 0) {
							updateHeaderForSection(positionDelta < 0 ? pinnedSection - 1 : pinnedSection);
						}else if(pinnedIsHeader && firstVisibleItem > 0 || firstItemOfSection){
							if(!prevHasRows){
								updateHeaderForSection(pinnedSection-1);
							}
							resetHeaderState();
						} else if (bottomDeparting) {
							needsHeaderScroll=true;
						}else if (pendingSection != pinnedSection) {
							updateHeaderForSection(pinnedSection);
						}
						lastPinnedPosition = pinnedPosition;
					}
					if (headerSticky) {
						int pinnedViewTop;
						if (pinnedPosition >= firstVisibleItem) {
							pinnedViewTop = listView.getChildAt(pinnedPosition - firstVisibleItem).getTop();
						}else{
							pinnedViewTop=0;
						}
						if (!headerShown) {
							prepareHeaders(pinnedPosition, firstVisibleItem);
						}
						int scrollOffset=0;
						if(headerShown){
							int yDisplacement = (stickyHeaderHeight - childHeaderHeight) * positionDelta;
							// Blends the overlay height between the two header heights by how far
							// the pinned row has moved. With sticky 80, child 40, delta 1 and
							// pinned top -20: displacement 40, 20 * 40 / 80 = 10, plus 40 gives
							// 50. headerShown ensures both divisors are positive.
							scrollOffset = Math.abs(pinnedViewTop) * yDisplacement / (positionDelta < 0 ? childHeaderHeight : stickyHeaderHeight);
							scrollOffset+=(positionDelta > 0 ? childHeaderHeight : stickyHeaderHeight);
						}
						// Scrolls the overlay up by however far the pinned row's top lies above
						// scrollOffset; in the example, -20 - 50 = -70 scrolls it by 70.
						headerContainer.scrollTo(0, -Math.min(0, pinnedViewTop - scrollOffset));
						if(headerShown && scrollOffset != headerContainer.getLayoutParams().height){
							LayoutParams lp;
							if(positionDelta < 0){
								lp = (LayoutParams)nextHeaderChildView.getLayoutParams();
							}else{
								lp=(LayoutParams)headerChildView.getLayoutParams();
							}
							// Shifts the header child so its bottom meets the new container
							// height: a height of 50 and an 80px child give a top margin of -30.
							lp.topMargin=scrollOffset-(positionDelta < 0 ? nextHeaderChildView : headerChildView).getMeasuredHeight();
							headerContainer.getLayoutParams().height=scrollOffset;
							headerContainer.requestLayout();
						}
					}
					if(needsHeaderScroll){
						if(pendingSection != pinnedSection){
							updateHeaderView(pinnedSection);
							pendingSection=pinnedSection+1;
						}
						// Slides the overlay up with the departing row: height 60 and a 50px first
						// row at top -30 (bottom at 20) give a scroll of 40.
						headerContainer.scrollTo(0, headerContainer.getLayoutParams().height-(listView.getChildAt(0).getHeight()+listView.getChildAt(0).getTop()));
					}
				}
			}
		}
		
		/**
		 * Turns on push-up mode, makes the next pass run prepareHeaders, and clears pendingSection
		 * so a later section change loads again.
		 */
		private void resetHeaderState(){
			headerSticky=true;
			headerShown=false;
			pendingSection=-1;
		}
		
		/**
		 * Static mode: loads the section's header, fixes the overlay, and records it in
		 * pendingSection.
		 */
		private void updateHeaderForSection(int section){
			headerSticky=false;
			updateHeaderView(section);
			headerContainer.requestLayout();
			pendingSection = section;
		}

		private void prepareHeaders(int pinnedPosition, int firstVisibleItem) {
			if (positionDelta > 0) {
				// Scrolling down, the arriving height is the measured height of the header row now
				// under the overlay.
				childHeaderHeight =
						pinnedPosition >= firstVisibleItem ? listView.getChildAt(pinnedPosition - firstVisibleItem).getMeasuredHeight() : 0;
			}
			headerChildView = headerContainer.getChildAt(0);
			stickyHeaderHeight = (headerChildView != null ? headerChildView.getMeasuredHeight() : headerContainer.getHeight());
			if (positionDelta < 0) {
				if (pendingSection != pinnedSection-1) {
					// Scrolling up, the previous section's header is loaded into the overlay and
					// its height becomes the arriving height.
					updateHeaderView(Math.max(0, pinnedSection-1));
					nextHeaderChildView = headerContainer.getChildAt(0);
				}
				childHeaderHeight = (headerContainer.getChildCount() > 0 ? headerContainer.getChildAt(0).getMeasuredHeight() : 0);
				headerContainer.scrollTo(0, stickyHeaderHeight);
			}
			
			// The push-up math runs only when all three checks hold, which keeps its divisions off
			// zero.
			headerShown = (headerChildView != null && stickyHeaderHeight > 0 && childHeaderHeight > 0);
		}

		private void updateScrollbarThumb(){
			if(headerContainer != null && listView != null && scrollbarContainer != null){
				int scrollOffset=listView.computeVerticalScrollOffset();
				int scrollRange=listView.computeVerticalScrollRange();
				int scrollExtent=listView.computeVerticalScrollExtent();
				scrollbarContainer.setVisibility(scrollExtent>=scrollRange ? View.INVISIBLE : View.VISIBLE);
				if(scrollExtent < scrollRange){
					// Padding places the thumb proportionally: list height 1000, range 4000,
					// offset 1000 and extent 1000 give top 250 and bottom 1000 - 500 = 500,
					// leaving a 250px thumb that FIT_XY stretches to fill.
					int thumbTop=(scrollRange==0 ? listView.getHeight() : listView.getHeight()*scrollOffset/scrollRange);
					int bottomPadding = (scrollRange==0 ? 0 : (listView.getHeight()-((scrollOffset+scrollExtent)*listView.getHeight()/scrollRange)));
					scrollbarContainer.setPadding(0, thumbTop, 0, bottomPadding);
					// fade the thumb out after scrolling
					this.fadeAnimation.reset();
					this.fadeAnimation.setFillBefore(true);
					this.fadeAnimation.setFillAfter(true);
					this.fadeAnimation.setStartOffset(1000);
					this.fadeAnimation.setDuration(2000);
					scrollbarContainer.clearAnimation();
					scrollbarContainer.startAnimation(this.fadeAnimation);
				}
			}
		}
		
		private void updateHeaderView(int section) {
			if(headerContainer.getChildAt(0) != null){
				headerContainer.removeViewAt(0);
			}
			if(adapter.hasSectionHeaderView(section)){
				// The previous headerView is passed back to the adapter for reuse.
				headerView=adapter.getSectionHeaderView(section, headerView, headerContainer);
				headerView.setLayoutParams(
						new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				// Measured at the container's exact width with unbounded height, so the
				// container's height matches the header's natural height.
				headerView.measure(
						MeasureSpec.makeMeasureSpec(headerContainer.getWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				headerContainer.getLayoutParams().height = headerView.getMeasuredHeight();
				headerView.scrollTo(0, 0);
				headerContainer.scrollTo(0, 0);
				headerContainer.addView(headerView, 0);
			}else{
				// A section without a header view collapses the overlay to zero height.
				headerContainer.getLayoutParams().height=0;
				headerContainer.scrollTo(0, 0);
			}
			// Keeps the thumb drawn above the newly added header.
			scrollbarContainer.bringToFront();
		}

		// last visible item whose top lies above the bottom of the header container
		private int findPinnedPosition(int firstVisibleItem, int visibleItemCount) {
			if (visibleItemCount == 0)
				return -1;
			int headerHeight = headerContainer.getHeight();
			int visibleChildHeight = 0, maxSectionChildren=0;
			visibleChildHeight = listView.getChildAt(0).getTop();
			while(maxSectionChildren < visibleItemCount && visibleChildHeight < headerHeight){
				visibleChildHeight+=listView.getChildAt(maxSectionChildren++).getHeight();
			}
			// Sums child heights from the first child's top until they reach the overlay's height.
			// With an overlay 60px tall and 50px rows starting at top -20, the sum reaches 80
			// after two children, giving firstVisibleItem + 1; the result is never below
			// firstVisibleItem.
			return Math.max(firstVisibleItem, firstVisibleItem+maxSectionChildren-1);
		}
	}
	
	private float dpToPx(float dp) {
		Resources r = this.getContext().getResources();
		// Converts density-independent pixels using the display density, so 2dp at density 2 gives
		// 4px.
		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}
}
