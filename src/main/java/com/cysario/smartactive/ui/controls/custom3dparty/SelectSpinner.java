/*
 * Extends Spinner so listeners can tell a selection made after a user click apart from other
 * selection callbacks. performClick sets a pending flag and notifies onBeforeClick first; a single
 * wrapper listener, set on the base class, then forwards every selection to the plain listener
 * and, while the flag is set, also to each SelectionListener before clearing it.
 */
package com.cysario.smartactive.ui.controls.custom3dparty;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectSpinner extends Spinner {
	
	/**
	 * Set by performClick and cleared only inside onItemSelected, so it stays set until the next
	 * selection callback arrives.
	 */
	private boolean pendingSelection=false;
	private OnItemSelectedListener userItemSelectedListener;
	/**
	 * Created on the first addSelectionListener; duplicates are kept, and each registration is
	 * called in insertion order.
	 */
	private List<SelectionListener> listeners;
	
	public SelectSpinner(Context context) {
		super(context);
		this.initListeners();
	}
	
	public SelectSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initListeners();
	}
	
	public SelectSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initListeners();
	}
	
	private void initListeners(){
		// The wrapper is the only listener held by the base class, which is why
		// setOnItemSelectedListener below must not call super.
		super.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(userItemSelectedListener != null){
					userItemSelectedListener.onItemSelected(parent, view, position, id);
				}
				if(pendingSelection && SelectSpinner.this.listeners != null){
					Iterator<SelectionListener> it=SelectSpinner.this.listeners.iterator();
					while(it.hasNext()){
						it.next().onItemSelectedByClick(parent, view, position, id);
					}
					pendingSelection=false;
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if(userItemSelectedListener != null){
					userItemSelectedListener.onNothingSelected(parent);
				}
			}
		});
	}
	
	public void addSelectionListener(SelectionListener listener){
		if(this.listeners == null){
			this.listeners=new ArrayList<SelectSpinner.SelectionListener>();
		}
		this.listeners.add(listener);
	}
	
	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener){
		userItemSelectedListener=listener;
	}
	
	@Override
	public boolean performClick(){
		this.pendingSelection=true;
		if(this.listeners != null){
			Iterator<SelectionListener> it=this.listeners.iterator();
			while(it.hasNext()){
				it.next().onBeforeClick();
			}
		}
		// The flag and onBeforeClick callbacks come before super.performClick, which opens the
		// popup.
		return super.performClick();
	}
	
	public static interface SelectionListener{
		/**
		 * onBeforeClick runs before the popup opens. onItemSelectedByClick runs after the plain
		 * listener, and only for a click-initiated selection.
		 */
		void onItemSelectedByClick(AdapterView<?> parent, View view, int position, long id);
		void onBeforeClick();
	}
}
