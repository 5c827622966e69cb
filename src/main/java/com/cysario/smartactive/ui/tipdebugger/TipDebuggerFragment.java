/*
 * Shows recent tip history records in a list, with buttons that pick and show a tip, clear the
 * history, schedule a test tip, log tip moments, and start the beginning-of-day notification. The
 * list adapter reloads its records from TipHistory whenever notifyDataSetChanged is called. This
 * is how the pick and clear buttons refresh the list after acting.
 */
package com.cysario.smartactive.ui.tipdebugger;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.Tips;
import com.cysario.smartactive.core.data.tips.TipHistory;
import com.cysario.smartactive.tips.TipCatalog;
import com.cysario.smartactive.tips.TipNotifier;
import com.cysario.smartactive.tips.TipSelector;
import com.cysario.smartactive.ui.popup.TipPopup;
import com.cysario.smartactive.ui.push.BeginningOfDayPrompt;

import java.util.ArrayList;

public class TipDebuggerFragment extends Fragment {

    protected ListView historyList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tip_debugger, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        new TipHistory();
        historyList = (ListView)view.findViewById(R.id.lvHistory);
        historyList.setAdapter(
                new TipHistoryAdapter());

        final ListView list = historyList;

        view.findViewById(R.id.btnDebugTip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pickTip may return null; a toast is shown in that case, and the list is
                // refreshed either way.
                Tips.Tip tip = TipSelector.pickTip(TipDebuggerFragment.this.getActivity());
                if (tip == null) {
                    Toast.makeText(getActivity(), "GEEN TIP", Toast.LENGTH_SHORT).show();
                } else {
                    TipPopup.showTipPopup(TipDebuggerFragment.this.getActivity(), tip);
                }
                ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.btnClearTipHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any failure while clearing is printed and swallowed, and the list is
                    // refreshed regardless.
                    new TipHistory().clearTable(getActivity());
                } catch (Exception ex) { ex.printStackTrace(); }
                ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.btnScheduleTipTest).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TipNotifier.tryScheduleTip(getActivity().getApplicationContext(), 1, true);
                    }
                });

        view.findViewById(R.id.btnTestDTip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This uses the TipHistory class from the tips package, which differs from the
                // core data TipHistory that the adapter lists.
                TipSelector selector = new TipSelector(getActivity(), new TipCatalog(), new com.cysario.smartactive.tips.TipHistory(getActivity()));
                selector.logMoments();
            }
        });

        view.findViewById(R.id.btnAssert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BeginningOfDayPrompt.startBeginningOfDayNotification(
                        getActivity());
            }
        });
    }

    /**
     * Lists TipHistory records returned by loadRecent with argument 0. getItem returns null and
     * getItemId returns 0 for every row, so rows are read only through getView.
     */
    public class TipHistoryAdapter extends BaseAdapter {

        private ArrayList<TipHistory> records = new ArrayList<>(10);
        private TipCatalog categoryNames = new TipCatalog();

        public TipHistoryAdapter() {
            // The records are loaded through getActivity(), so the adapter must be built while the
            // fragment is attached, as it is in onViewCreated.
            records = TipHistory.loadRecent(getActivity(), 0);
        }

        @Override
        public void notifyDataSetChanged() {
            // Reloading before calling super makes every notify call reread the history, so
            // callers need not pass new data.
            records = TipHistory.loadRecent(getActivity(), 0);
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() { return records.size(); }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated without a parent and reused through convertView, and each
                // reuse overwrites all three text fields.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_tip_debugger, null);
            }
            TipHistory tipRecord = records.get(position);

            ((TextView)convertView.findViewById(R.id.tipdbg_code)).setText(tipRecord.getTipCode());
            ((TextView)convertView.findViewById(R.id.tipdbg_date)).setText(DateUtils.formatDate(tipRecord.getDate()));
            ((TextView)convertView.findViewById(R.id.tipdbg_cat)).setText(categoryNames.get(tipRecord.getTipCode()));

            return convertView;
        }
    }
}
