/*
 * Shows tips as a sectioned list inside the instructions pager, one section per loaded category.
 * onCreateView loads the "top10" category into the adapter and binds it to a header list view.
 * Each section header gets the category name and an optional drawable named after the section
 * index, and each row shows one tip title. Tapping a row turns the click id into a tip index and
 * opens the tip viewer at it.
 */
package com.cysario.smartactive.ui.instructions.pages;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.helpers.Tips;
import com.cysario.smartactive.ui.controls.custom3dparty.HeaderListView;
import com.cysario.smartactive.ui.controls.custom3dparty.SectionedListAdapter;

import java.util.ArrayList;

public class TipsListFragment extends Fragment {

    class TipsListAdapter extends SectionedListAdapter {
        /**
         * One entry per loaded category. loadTips adds only "top10", so a single call gives one
         * section.
         */
        protected ArrayList<Tips.TipCategory> sections = new ArrayList<Tips.TipCategory>();

        public void loadTips(Context context) {
            Tips.TipCategory category = Tips.loadCategory(context, "top10");
            sections.add(category);
            notifyDataSetChanged();
        }

        @Override
        public View getSectionHeaderView(int pos, View rowView, ViewGroup parent) {
            // New header views get the light font once, and recycled ones already have it.
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
                rowView = inflater.inflate(R.layout.listitem_tip_header, null);
                // Change text to light font
                TextView txtHeader = (TextView) rowView.findViewById(R.id.txtTipListHeader);
                txtHeader.setTypeface(FontManager.getInstance().getLightFont(getActivity().getApplicationContext()));
            }

            // Load image
            Context context = getActivity().getApplicationContext();
            Resources res = context.getResources();
            // The header image is looked up as tips_header_ plus the section index, for example
            // tips_header_0. When no such drawable exists the id is 0, and the view keeps whatever
            // image it already had.
            int id = res.getIdentifier("tips_header_" + pos, "drawable", getActivity().getApplicationContext().getPackageName());
            if (id > 0) {
                ImageView imgTipHeader = (ImageView) rowView.findViewById(R.id.imgTipRowHeader);
                try {
                    // A decode that runs out of memory is logged, and the header stays without the
                    // new image.
                    imgTipHeader.setImageResource(id);
                } catch (java.lang.OutOfMemoryError e) {
                    Log.e("TIP", "Out of memory exception");
                }
            }

            // Set category name
            TextView txtHeader = (TextView) rowView.findViewById(R.id.txtTipListHeader);
            txtHeader.setText(sections.get(pos).categoryName);


            return rowView;
        }

        @Override
        public int numberOfSections() {
            return sections.size();
        }

        @Override
        public int numberOfRows(int section) {
            // A negative section reports no rows.
            if (section < 0)
                return 0;
            return sections.get(section).tips.size();
        }

        @Override
        public View getRowView(int section, int row, View rowView, ViewGroup parent) {
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
                rowView = inflater.inflate(R.layout.listitem_tips, null);
                TextView header = (TextView) rowView.findViewById(R.id.tipsitem_caption);
                header.setTypeface(FontManager.getInstance().getLightFont(getActivity().getApplicationContext()));
            }
            TextView tipTitle = (TextView) rowView.findViewById(R.id.tipsitem_caption);
            tipTitle.setText(sections.get(section).tips.get(row).title);
            return rowView;
        }

        @Override
        public Object getRowItem(int section, int row) {
            // Rows carry no item object, and clicks use the id instead.
            return null;
        }

        @Override
        public void onRowItemClick(AdapterView<?> parent, View view, int section, int position, long id) {
            super.onRowItemClick(parent, view, section, position, id);
            MainActivity act = (MainActivity) getActivity();
            // The id is reduced by the section index plus one, so id 3 in section 0 gives tip
            // index 2. That index opens the tip viewer, which loads the same "top10" list.
            int listPos = (int) id - section - 1;
            act.showTipViewerFragment(listPos);
        }

        @Override
        public boolean hasSectionHeaderView(int position) {
            // Every section shows a header.
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_instr_tips, container, false);
        // Bind tips to list on viewpager
        TipsListAdapter tipsAdapter = new TipsListAdapter();
        // Tips are loaded before the adapter is attached, so the list has content on its first
        // layout.
        tipsAdapter.loadTips(getActivity().getApplicationContext());

        HeaderListView tipsList = (HeaderListView) rootView.findViewById(R.id.lvTips);
        tipsList.setAdapter(tipsAdapter);
        tipsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return rootView;
    }
}
