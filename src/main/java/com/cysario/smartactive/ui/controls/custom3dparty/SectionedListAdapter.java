/*
 * Maps flat ListView positions onto (section, row) pairs that come from the abstract methods. A
 * position is resolved by walking the sections and summing their cells, where a cell is a row or
 * an optional header. getView, getItem, the view type and click handling all go through
 * getSection, getRowInSection and isSectionHeader. The total is cached until notifyDataSetChanged
 * resets it, so subclasses must call that after their sections change.
 */
package com.cysario.smartactive.ui.controls.custom3dparty;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Adapter for HeaderListView. The flat list holds, per section, its header (when the section has
 * one) followed by its rows. Headers have their own view type and cannot be clicked; the item id
 * is the flat position.
 */
public abstract class SectionedListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	/**
	 * Cached total cell count; -1 means it is not yet computed.
	 */
	private int count = -1;

	public abstract int numberOfSections();

	public abstract int numberOfRows(int section);

	public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

	public abstract Object getRowItem(int section, int row);

	public boolean hasSectionHeaderView(int section) {
		return false;
	}

	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		return null;
	}

	public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
	}

	@Override
	public int getCount() {
		if (count < 0) {
			count = numberOfCellsBeforeSection(numberOfSections());
		}
		return count;
	}

	@Override
	public void notifyDataSetChanged() {
		// The cache is cleared before super notifies the list, so the list's next getCount sees
		// the new sizes.
		count = -1;
		super.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		if (isSectionHeader(position)) {
			return null;
		}
		return getRowItem(getSection(position), getRowInSection(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isSectionHeader(position)) {
			return getSectionHeaderView(getSection(position), convertView, parent);
		}
		return getRowView(getSection(position), getRowInSection(position), convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? 1 : 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isSectionHeader(position);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!isSectionHeader(position)) {
			onRowItemClick(parent, view, getSection(position), getRowInSection(position), id);
		}
	}

	/**
	 * Example: section 0 has a header and 2 rows (3 cells) and section 1 has 3 rows. For position
	 * 4, cells becomes 3 after section 0, 4 is not below 3, so the result is section 1. The last
	 * section is never tested, so every later position maps to it, and with no sections the result
	 * is 0.
	 */
	public int getSection(int position) {
		int section = 0, cells = 0;
		while (section < numberOfSections() - 1) {
			cells += numberOfCellsInSection(section);
			if (position < cells) {
				break;
			}
			section++;
		}
		return section;
	}

	// -1 for a section header
	public int getRowInSection(int position) {
		int section = getSection(position);
		// In the example above, 4 - 3 = 1 gives row 1 of section 1. When a section has a header,
		// rows shift down by one, so the header's own position yields -1.
		int row = position - numberOfCellsBeforeSection(section);
		return hasSectionHeaderView(section) ? row - 1 : row;
	}

	public boolean isSectionHeader(int position) {
		int section = getSection(position);
		return hasSectionHeaderView(section) && numberOfCellsBeforeSection(section) == position;
	}

	private int numberOfCellsInSection(int section) {
		return numberOfRows(section) + (hasSectionHeaderView(section) ? 1 : 0);
	}

	private int numberOfCellsBeforeSection(int section) {
		int cells = 0;
		// Math.min caps the loop at the section count, so getCount can pass numberOfSections() and
		// get the total of every section.
		for (int i = 0; i < Math.min(numberOfSections(), section); i++) {
			cells += numberOfCellsInSection(i);
		}
		return cells;
	}
}
