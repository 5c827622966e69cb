/*
 * Displays the most recent chair log records in a list and offers debug buttons that insert sample
 * logs, clear the log and session tables, rebuild sessions, reset the challenge settings and open
 * the tip debugger. While attached, it registers itself as a DeviceCallback on the chair
 * controller that DeviceManager finds. Of those callbacks it acts only on history packets, by
 * reloading the list and rebuilding the sit sessions. The inner LogAdapter owns the list data.
 * Every change goes through reload followed by notifyDataSetChanged, so the ListView redraws from
 * the new list.
 */
package com.cysario.smartactive.ui.chair;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.settings.ChairController;
import com.cysario.smartactive.settings.DeviceCallback;
import com.cysario.smartactive.settings.DeviceManager;
import com.cysario.smartactive.settings.LogPacket;
import com.cysario.smartactive.chairdata.ChairLog;
import com.cysario.smartactive.chairdata.ChairSitSessions;
import com.cysario.smartactive.chairdata.DailyStatistics;
import com.cysario.smartactive.helpers.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Raw log viewer
 *
 */
public class RawLogFragment extends Fragment implements DeviceCallback {
    /**
     * Created in onCreateView and shared by the button handlers and onHistory. Each reload of its
     * data is paired with notifyDataSetChanged so the list view picks up the new rows.
     */
    LogAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_raw_log_viewer_fragment, container, false);

        // Setup listview
        adapter = new LogAdapter();
        ListView listView = (ListView)view.findViewById(R.id.lstLog);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // show tip debugger
        View tipBtn = view.findViewById(R.id.btnShowTipDebugger);
        tipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast assumes the host activity is MainActivity; any other host throws
                // ClassCastException on click.
                MainActivity main = (MainActivity)getActivity();
                main.showTipDebuggerFragment();
            }
        });

        // daily clean
        View cleanBtn = view.findViewById(R.id.btnDailyClean);
        cleanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        View addBtn = view.findViewById(R.id.btnAdd);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sample rows are written to the database first, then the adapter re-queries so
                // they show up in the list.
                ChairSitSessions sessions = new ChairSitSessions();
                sessions.insertSampleLogs(getActivity().getApplicationContext());
                adapter.reload();
                adapter.notifyDataSetChanged();
            }
        });

        View rebuild = view.findViewById(R.id.btnAdd);
        rebuild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChairSitSessions sessions = new ChairSitSessions();
                sessions.insertSampleLogs(getActivity().getApplicationContext());
                adapter.reload();
                adapter.notifyDataSetChanged();
            }
        });

        View resetTut = view.findViewById(R.id.btnResetTut);
        resetTut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The challenge is reset to its starting state: no finished date, day 0, and
                // answers for slots 1 to 5 set to 0. Then save is called once after all setters.
                AppSettings settings = AppSettings.getInstance(getActivity().getApplicationContext());
                settings.setChallengeFinished(null);
                settings.setChallengeDay(0);
                settings.setChallengeAnswer(1, 0);
                settings.setChallengeAnswer(2, 0);
                settings.setChallengeAnswer(3, 0);
                settings.setChallengeAnswer(4, 0);
                settings.setChallengeAnswer(5, 0);
                settings.save();
                Toast.makeText(getActivity().getApplicationContext(), "De tutorial is gereset", Toast.LENGTH_SHORT).show();

            }

        });

        View lvl = view.findViewById(R.id.btnlvl);
        lvl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChairSitSessions sessions = new ChairSitSessions();
                // Uses the one-argument rebuildSessions, unlike the four-argument form that
                // onHistory calls with a start of 0 and the current date.
                sessions.rebuildSessions(getActivity().getApplicationContext());
            }
        });


       // btnChalNextDay
        View chalnextday = view.findViewById(R.id.btnChalNextDay);
        chalnextday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings settings = AppSettings.getInstance(getActivity().getApplicationContext());

                int day = settings.getChallengeDay();
                // The boundary value is treated as seconds, since it is multiplied by 1000 below.
                // Subtracting 5000 moves it 5000 s (about 83 minutes) earlier; for a boundary of
                // 1,000,000 s, today becomes 995,000.
                int today = (int) (DateUtils.dayBoundaryToday(1) - 5000);

                // Mark the challenge as finished shortly before the day boundary so the next day opens
                Date d = new Date();
                // The cast to long comes before the multiplication, so a seconds value near 1.5
                // billion times 1000 does not overflow int arithmetic.
                d.setTime((long) today * 1000);

                settings.setChallengeFinished(d);
                settings.save();

                // The day shown is the value read before saving; this handler never changes the
                // challenge day itself.
                Toast.makeText(getActivity().getApplicationContext(), "Dag " + day + " staat open", Toast.LENGTH_SHORT).show();

            }

        });

        Button addTestData = (Button)view.findViewById(R.id.btnAddTestData);
        addTestData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        Button clearLog = (Button)view.findViewById(R.id.btnClearLog);
        clearLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both tables are cleared in one try, so if clearing the log throws, the session
                // table is left untouched. The exception is printed and the list is reloaded
                // either way.
                try {
                    ChairLog log = new ChairLog();
                    log.clearTable(getActivity().getApplicationContext());

                    ChairSitSessions sessions = new ChairSitSessions();
                    sessions.clearTable(getActivity().getApplicationContext());
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }

                adapter.reload();
                adapter.notifyDataSetChanged();
            }
        });


        return view;
    }

    /**
     * When this fragment attaches, we search the chair device and register for updates
     * @param activity Parent activity
     */
    @Override
    public void onAttach(Activity activity) {
        // super.onAttach runs first, as the framework requires, before the device lookup.
        super.onAttach(activity);

        // Registration happens only if a chair controller exists at attach time; without one this
        // fragment receives no device callbacks at all.
        ChairController chair = DeviceManager.getInstance().findDevice(activity.getApplicationContext());
        if (chair != null) {
            chair.addListener(this);
        }
    }

    /**
     * Remove the registration when we close this fragment
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // The controller is looked up again rather than stored. Removal therefore only matches the
        // earlier registration if findDevice returns the same controller.
        ChairController chair = DeviceManager.getInstance().findDevice(getActivity().getApplicationContext());
        if (chair != null) {
            chair.removeListener(this);
        }
    }

    /**
     * When we get a history message from the chair, we refresh the list and update the database
     */
    @Override public void onHistory(LogPacket packet) {
        // If no controller is found, or it has no store, the exception inside the try below is
        // swallowed and chairId keeps its default of 1.
        ChairController controller = DeviceManager.getInstance().findDevice(getActivity().getApplicationContext());
        long chairId = 1;

        try { chairId = controller.getChairStore().getRowId(); } catch (Exception ignored) { }

        // Blocks whichever thread delivers this callback for 250 ms before the log table is
        // re-read.
        try { Thread.sleep(250); } catch (InterruptedException e) { e.printStackTrace(); }
        adapter.reload();
        adapter.notifyDataSetChanged();

        ChairSitSessions sessions = new ChairSitSessions();
        // Sessions are rebuilt from time 0 up to now. The following getSessions call for the chair
        // discards its result.
        sessions.rebuildSessions(getActivity().getApplicationContext(), 0, new Date(), false);
        new ChairSitSessions().getSessions(getActivity().getApplicationContext(), chairId);
    }

    /**
     * The remaining DeviceCallback methods are required by the interface but do nothing here.
     */
    @Override public void onStatistics(DailyStatistics statistics) { }
    @Override public void onLevelChange(int change, int level) { }
    @Override public void onValueRead(UUID characteristic, byte[] value) { }
    @Override public void onValueChanged(UUID characteristic, byte[] value) { }
    @Override public void onVibrateIntensity(int intensity) { }
    @Override public void onLongSeatTime(int longSeatTime) { }
    @Override public void onLongSeatTimeout(int longSeatTimeout) { }
    @Override public void onRssi(int rssi, int status) { }
    @Override public void onConnectionChanged(boolean connected) { }
    @Override public void onLoginDone() { }
    @Override public void onLoginFailed() { }
    @Override public void onDownloadSkipped() { }
    @Override public void onDownloadStarted() { }
    @Override public void onDisconnected() { }


    /**
     * The constructor calls reload, which uses getActivity, so the adapter can only be created
     * while the fragment is attached.
     */
    private class LogAdapter extends BaseAdapter {
        private List<ChairLog.ChairLogRecord> items;

        public LogAdapter() {
            this.reload();
        }

        public void reload() {
            Context context = getActivity().getApplicationContext();
            // Replaces the whole list with at most the 200 most recent records.
            items = ChairLog.getRecentLogs(context, 200);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so ids are not stable across reloads.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row view is reused when the ListView passes one in; a new one is inflated
            // only when it passes null.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.fragment_raw_log_viewer_item, null);
            }

            ChairLog.ChairLogRecord record = (ChairLog.ChairLogRecord)getItem(position);
            // datetime holds seconds. Multiplying by 1000L forces long arithmetic, so
            // 1,600,000,000 becomes 1,600,000,000,000 ms without overflow.
            Date date = new Date(record.datetime * 1000L);
            // The formatter uses the device's default locale and time zone and is created for each
            // row.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

            TextView txtLogChair = (TextView)view.findViewById(R.id.txtLogChair);
            txtLogChair.setText(record.chairName);
            TextView txtLogTime = (TextView)view.findViewById(R.id.txtLogTime);
            txtLogTime.setText(df.format(date));

            TextView txtLogSeated = (TextView) view.findViewById(R.id.txtSeated);
            // The seated flag is shown as "1" or "0" rather than as text.
            txtLogSeated.setText(record.seated ? "1" : "0");

            TextView txtLogTimeRaw = (TextView)view.findViewById(R.id.txtLogTimeRaw);
            // Shows the raw seconds value next to the formatted time, so both can be compared.
            txtLogTimeRaw.setText(Integer.toString(record.datetime));

            return view;
        }
    }

}
