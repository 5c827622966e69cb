/*
 * Draws a seven-column bar chart in which each day's bar height is a percentage of the area above
 * a row of weekday labels, coloured by one of three zones. Callers fill it with setDate,
 * setDayPercent or setDayData, which all end in setDayData writing into the fixed days array that
 * onDraw then reads. A touch listener maps an ACTION_DOWN x position to a column and reports that
 * day's Date to the registered DayClickListener.
 */
package com.cysario.smartactive.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;

import java.util.Date;
import java.util.GregorianCalendar;

public class WeekChart extends View {
	
	/**
	 * Per-column state: percent scales the bar, zone picks its paint, label is drawn under it, and
	 * a null date makes the column ignore clicks.
	 */
	protected class DayData{
		int percent=0;
		int zone=SAVE_ZONE;
		String label;
		Date date;
	}
	
	protected Context context;
	/**
	 * Holds exactly seven entries, all created in initDays from the constructor; dayOfWeek 1 is
	 * stored at index 0.
	 */
	protected DayData[] days=new DayData[7];
	protected Paint saveZonePaint=new Paint();
	protected Paint warningZonePaint=new Paint();
	protected Paint dangerZonePaint=new Paint();
	protected Paint legendPaint=new Paint();
	protected DayClickListener dayClickListener;
	/**
	 * Upper bound in pixels for a column's width, applied in onDraw after measuring the label
	 * font.
	 */
	protected static float MAX_LABEL_WIDTH=50f;
	/**
	 * Zone codes choose the paint in onDraw; any value other than SAVE_ZONE or DANGER_ZONE is
	 * drawn with the warning paint.
	 */
	public static int SAVE_ZONE=1;
	public static int WARNING_ZONE=2;
	public static int DANGER_ZONE=3;
	
	public WeekChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		this.saveZonePaint.setAntiAlias(true);
		this.dangerZonePaint.setAntiAlias(true);
		this.warningZonePaint.setAntiAlias(true);
		this.legendPaint.setAntiAlias(true);
		initDays();
		// In the layout editor resources are not read; sample bars with null dates are filled in
		// instead, so the preview has no click targets.
		if(isInEditMode()){
			setDayData(null, 1, 0, SAVE_ZONE);
			setDayData(null, 2, 5, DANGER_ZONE);
			setDayData(null, 3, 10, SAVE_ZONE);
			setDayData(null, 4, 20, DANGER_ZONE);
			setDayData(null, 5, 50, WARNING_ZONE);
			setDayData(null, 6, 75, DANGER_ZONE);
			setDayData(null, 7, 100, SAVE_ZONE);
		}else{
			Resources res=context.getResources();
			this.saveZonePaint.setColor(res.getColor(R.color.BMAChartSaveZone));
			this.dangerZonePaint.setColor(res.getColor(R.color.BMAChartDangerZone));
			this.warningZonePaint.setColor(res.getColor(R.color.BMAChartWarningZone));
			this.legendPaint.setTypeface(FontManager.getInstance().getLightFont(context));
			this.legendPaint.setColor(res.getColor(R.color.BMADarkGray));
			this.legendPaint.setTextSize(res.getDimensionPixelSize(R.dimen.weekchart_legend_font_size));
		}
		// Only ACTION_DOWN is handled; returning true there consumes the gesture only when a day
		// was actually reported.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					return dispatchDayClick(event);
				}
				return false;
			}
		});
	}
	
	public void setDayClickListener(DayClickListener listener){
		this.dayClickListener=listener;
	}
	
	protected boolean dispatchDayClick(MotionEvent event){
		boolean rv=false;
		if(this.dayClickListener != null){
			int dayWidth=this.getWidth()/7;
			// Columns are taken as equal slices of the view width: width 700 gives dayWidth 100,
			// and x 250 gives ceil(2.5) - 1 = 2, the third day. An x of exactly 0 gives index -1,
			// which the range check rejects.
			int index=(int)Math.ceil(event.getX()/dayWidth)-1;
			if(index >= 0 && index <= 6 && this.days[index] != null && this.days[index].date != null){
				this.dayClickListener.onDayClick(this.days[index].date);
				rv=true;
			}
		}
		return rv;
	}
	
	protected void initDays(){
		DayData dd;
		for(int i=0; i<7; i++){
			dd=new DayData();
			dd.percent=0;
			dd.zone=SAVE_ZONE;
			if(isInEditMode()){
				dd.label="X";
			}else{
				// Labels come from the weekdays string array by position, so that array needs at
				// least seven entries in dayOfWeek order.
				dd.label=context.getResources().getStringArray(R.array.weekdays)[i];
			}
			this.days[i]=dd;
		}
	}
	
	public void setDate(Date date, int percent){
		GregorianCalendar calendar=new GregorianCalendar();
		calendar.setTime(date);
		calendar.setFirstDayOfWeek(GregorianCalendar.MONDAY);
		// DAY_OF_WEEK keeps Sunday as 1 through Saturday as 7 whatever first day of week is set,
		// so the mapping below is still needed.
		int wd=calendar.get(GregorianCalendar.DAY_OF_WEEK);
		// Sunday becomes day 7, Monday day 1
		if(wd == 1){
			wd=7;
		}else{
			wd--;
		}
		this.setDayPercent(date, wd, percent);
	}
	
	public void setDayPercent(Date date, int dayOfWeek, int percent){
		// Percent below 25 is danger, 25 to 74 is warning, 75 and up is save; for example 50 gives
		// WARNING_ZONE and 80 gives SAVE_ZONE.
		int zone=DANGER_ZONE;
		if(percent >= 25 && percent < 75){
			zone=WARNING_ZONE;
		}else if(percent >= 75){
			zone=SAVE_ZONE;
		}
		this.setDayData(date, dayOfWeek, percent, zone);
	}
	
	public void setDayData(Date date, int dayOfWeek, int percent, int zone){
		// Out-of-range days are logged and dropped, leaving the chart unchanged.
		if(dayOfWeek > 0 && dayOfWeek <= 7){
			this.days[dayOfWeek-1].percent=percent;
			this.days[dayOfWeek-1].zone=zone;
			this.days[dayOfWeek-1].date=date;
		}else{
			Log.e("WEEKCHART", "Cannot add day with index "+dayOfWeek);
		}
	}
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		int width=canvas.getWidth();
		int height=canvas.getHeight();
		int dayCount=this.days.length;
		float labelHeight=this.legendPaint.getTextSize();
		// Column width is the measured width of " W " in the legend font, capped at
		// MAX_LABEL_WIDTH.
		float columnWidth=this.legendPaint.measureText(" W ");
		if(columnWidth > MAX_LABEL_WIDTH){
			columnWidth=MAX_LABEL_WIDTH;
		}
		float columnX=0;
		float columnY;
		// Leftover width is split over the six gaps between seven columns: width 700 with 50px
		// columns gives (700 - 350) / 6 = 58.3px per gap.
		float spaceWidth=((float)width-(float)dayCount*columnWidth)/((float)dayCount-1f);
		RectF d=new RectF(0, 0, 0, 0);
		// Bars stand on a baseline leaving room for the label text plus a 10px gap at the bottom.
		d.bottom=height-labelHeight-10f;
		DayData dd;
		Path p=new Path();
		float chartHeight;
		for(int i=0; i<dayCount; i++){
			dd=this.days[i];
			// Bar height is the share of the baseline height: a baseline at 200px and percent 30
			// gives a 60px bar; a percent of 0 skips drawing.
			chartHeight=d.bottom/100f*dd.percent;
			d.top=d.bottom-chartHeight;
			d.left=columnX;
			d.right=d.left+columnWidth;
			if(chartHeight > 0){
				// rounded top corners, square bottom corners
				p.addRoundRect(d, 5, 5, Path.Direction.CW);
				p.addRect(d.left, d.bottom-5, d.right, d.bottom, Path.Direction.CW);
				canvas.drawPath(p, (dd.zone == SAVE_ZONE ? this.saveZonePaint : (dd.zone == DANGER_ZONE ? this.dangerZonePaint : this.warningZonePaint)));
				// The path is reused for every bar, so it is cleared after each draw to keep
				// earlier bars out of the next one.
				p.reset();
			}
			float textWidth=this.legendPaint.measureText(dd.label);
			columnY=height;
			// Labels sit on a baseline at the view's bottom edge, centred under their column.
			canvas.drawText(dd.label, columnX+(d.width()/2)-(textWidth/2), columnY, this.legendPaint);
			columnX+=d.width()+spaceWidth;
		}
		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public interface DayClickListener{
		void onDayClick(Date date);
	}
}
