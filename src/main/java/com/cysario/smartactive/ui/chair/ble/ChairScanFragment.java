/*
 * Lists nearby Bluetooth LE chairs from a timed scan and lets the user connect to one, with the
 * currently active chair shown above the list as its own row with a disconnect button.
 * Advertisements arrive in the LeScanCallback, are parsed into DeviceInfo and checked on the UI
 * thread against the ChairRecord stored for that MAC address, then passed to DeviceAdapter, which
 * keeps one ScannedDevice per BluetoothDevice. Tapping a row connects directly, asks to change
 * chair, or goes through the takeover and name-confirm dialogs. Each of these paths ends in
 * connectDevice, which builds a ChairController, makes it DeviceManager's active device and hands
 * it to the hosting activity's ScanFragmentListener. The fragment listens to DeviceManager and the
 * active controller between onResume and onPause, and connectState, which records whether the user
 * allowed Bluetooth, gates every scan.
 */
package com.cysario.smartactive.ui.chair.ble;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.settings.ChairController;
import com.cysario.smartactive.chairdata.DailyStatistics;
import com.cysario.smartactive.settings.DeviceCallback;
import com.cysario.smartactive.settings.DeviceInfo;
import com.cysario.smartactive.settings.DeviceManager;
import com.cysario.smartactive.settings.DeviceManagerListener;
import com.cysario.smartactive.chairdata.ChairRecord;
import com.cysario.smartactive.settings.LogPacket;
import com.cysario.smartactive.ui.popup.UserIdChangeNotifier;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * {@link ScanFragmentListener} interface.
 */
public class ChairScanFragment extends Fragment implements DeviceCallback,DeviceManagerListener {
    /**
     * Holds the child views of one row in the view's tag, so getView and refreshConnectedView can
     * set texts without looking the views up again.
     */
    static class ItemViews {
        TextView nameView;
        ImageView rssiView;
        TextView idView;
        Button disconnectButton;
    }

    /**
     * One list entry. busy comes from the scan callback's idMatch: it is true when no ChairRecord
     * exists for the MAC or when the stored user id equals the advertised deviceId. chairId holds
     * the stored record's firmware string, which is shown in the row.
     */
    static class ScannedDevice {
        boolean busy = false;
        BluetoothDevice device;
        DeviceInfo scanData;
        int rssi;
        boolean connected = false;
        ChairController chair;
        String chairId;
    }

    /**
     * Backs the ListView with scanned chairs in the order they were first seen. Entries are only
     * appended and only removed all together by clear.
     */
    private class DeviceAdapter extends BaseAdapter
    {
        private ArrayList<ScannedDevice> devices = new ArrayList<ScannedDevice>(10);

        /**
         * Public so that startScan in the enclosing fragment can reset it before each new scan.
         */
        public boolean disconnecting=false;

        /**
         * Called for every advertisement. If this device is the active, available chair, the row
         * is skipped: when busy is true (the stored user id matches the advertised id) the chair
         * is only marked linked. Otherwise the chair is disconnected and cleared, at most once per
         * scan because disconnecting is reset only in startScan.
         */
        public void addOrUpdate(BluetoothDevice device, int rssi,DeviceInfo data,boolean busy,String chairId)
        {
            // The active controller is looked up on every advertisement because a connect or
            // disconnect can change it between calls.
            ChairController chair = DeviceManager.getInstance().getActiveDevice();

            // The active chair is matched by MAC address string and only while its controller
            // reports itself available.
            if (chair != null && device!=null && chair.getDeviceAddress()!=null &&
                    chair.getDeviceAddress().equals(device.getAddress()) && chair.isAvailable()) {
                if (busy)
                {
                    markChairLinked();
                    return;
                }
                if (!disconnecting) {
                    disconnecting = true;
                    // When the disconnect completes, the active device is dropped, the user-id
                    // popup is shown with a null id, and the connected row is hidden through
                    // clearChair.
                    chair.disconnect(new Runnable() {
                        @Override
                        public void run() {
                            DeviceManager.getInstance().setActiveDevice(null);
                            new UserIdChangeNotifier(null).showPopup(getActivity());
                            clearChair();
                        }
                    });
                }
            }

            // Even after a disconnect has been issued, the device is still added or updated below.
            // Only the busy branch returns early.
            int i = indexOf(device);
            // need to add
            if (i==-1)
            {
                // A new entry keeps the RSSI, scan data, busy flag and chairId of its first
                // sighting. No redraw happens here because the scan callback calls
                // notifyDataSetChanged after every addOrUpdate.
                ScannedDevice conn = new ScannedDevice();
                conn.busy = busy;
                conn.rssi = rssi;
                conn.device = device;
                conn.scanData = data;
                conn.chairId = chairId;
                devices.add(conn);
            }
            // need to update
            else
            {
                // Updates apply only while the list holds 20 or fewer entries and only to the RSSI
                // of unconnected rows. For example, with 21 entries a row keeps its old signal
                // icon. busy, scanData and chairId are never refreshed here.
                if (devices.size()<=20) {
                    ScannedDevice dev = devices.get(i);
                    if (!dev.connected) {
                        if (dev.rssi != rssi) {
                            dev.rssi = rssi;
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * A linear search that relies on BluetoothDevice.equals, which compares addresses, so the
         * same chair seen again maps to its existing row. It returns -1 when the device is not
         * found.
         */
        public int indexOf(BluetoothDevice device)
        {
            for (int i=0;i<devices.size();i++){
                ScannedDevice dev = devices.get(i);
                if ((dev !=null) && dev.device.equals(device)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across a clear.
            return position;
        }

        /**
         * A convertView is reused as is. The colors set by createItemView stay with the view when
         * it is recycled, and only the name, id text and RSSI icon are set again here.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ScannedDevice dev = devices.get(position);
            View retView = convertView;
            if (convertView==null)
                retView = createItemView(dev,false);

            ItemViews views = (ItemViews)retView.getTag();
            if (views!=null && dev!=null){
                String name = dev.device.getName();
                views.nameView.setText(name==null ? "???" : stripIdPrefix(name));
                // The id text is built from up to three parts. It is the role name, then " - "
                // plus the not-assigned string when deviceId is 0, then " - " plus chairId when
                // chairId is non-empty, giving "<role> - <not assigned> - <chairId>".
                String idText = dev.scanData.getRoleName() +
                    (dev.scanData.deviceId == 0 ? " - " + getActivity().getResources().getString(R.string.bma_scan_chair_not_assigned) : "") +
                        ((dev.chairId==null || dev.chairId.length()==0) ? "" : " - " + dev.chairId);
                views.idView.setText(idText);
                views.rssiView.setImageDrawable(rssiDrawable(dev.rssi));
            }
            return retView;
        }

        /**
         * Thresholds are in dBm. For example, -65 gives the full icon, -85 gives medium, and -100
         * or lower gives none.
         */
        protected Drawable rssiDrawable(int rssi) {
            if(rssi > -70)
            {
            	return getActivity().getApplicationContext().getResources().getDrawable(R.drawable.rssi_full);
            }
            else if(rssi <= -70 && rssi > -100)
            {
            	return getActivity().getApplicationContext().getResources().getDrawable(R.drawable.rssi_medium);
            }
            else
            {
            	return getActivity().getApplicationContext().getResources().getDrawable(R.drawable.rssi_none);
            }
        }

        /**
         * Called at the start of each scan and in onPause, so the list never carries rows over
         * from an earlier scan.
         */
        public void clear(){
            devices.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * NOT_ASKED until onResume finds Bluetooth enabled or the enable request returns. YES allows
     * scans. NO makes isBluetoothAvailable return false at once, so onResume stops asking,
     * although a swipe refresh still asks.
     */
    private enum ConnectState {YES, NO, NOT_ASKED};

    private static final int REQUEST_ENABLE_BT = 1;
	
    /**
     * In milliseconds, so each scan stops itself after 15 seconds.
     */
    private static final int SCAN_TIMEOUT = 15000;

    /**
     * Set by connectDevice. While it is true, onConnected and onDeviceChanged leave the connected
     * row as it is.
     */
    protected boolean connectPending = false;

    /**
     * The listener supplied when attached.
     */
    private ScanFragmentListener listener;

    private LinearLayout connectedHostView;
    /**
     * True once the active chair has been seen advertising with a matching id, or found connected
     * when the list is empty. startScan and clearChair reset it. showNotFound uses it to keep the
     * list visible instead of the not-found panel.
     */
    boolean chairLinked = false;

    protected ConnectState connectState = ConnectState.NOT_ASKED;

    private DeviceAdapter deviceAdapter;

    /**
     * A single callback instance is used for both startLeScan and stopLeScan, because stopping a
     * scan needs the same callback object that started it.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = createScanCallback();
    /**
     * Assigned only in isBluetoothAvailable. It stays null if that method never gets past the
     * connectState checks.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Cleared when the device lacks the BLE feature or has no adapter. No code sets it back to
     * true.
     */
    private boolean bluetoothSupported = true;
    /**
     * Created in onCreate. It carries the scan timeout, which startScan clears and reposts.
     */
    private Handler handler;
    /**
     * Lets stopScan do nothing when no scan is running, for example when the timeout fires after a
     * manual stop.
     */
    private boolean scanning = false;

    private ListView deviceList; 
    private LinearLayout notFoundView;
    private SwipeRefreshLayout swipeRefresh;

	/**
	 * Resolved in onCreateView and read by createItemView for the row's id text color.
	 */
	private int connectedColor;
    
    private int grayColor;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ChairScanFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        // onAttach runs before onCreate, so the listener is already set if this probe reports that
        // Bluetooth is unavailable.
        isBluetoothAvailable();
    }

    @Override
    public void onConnected(boolean connected, ChairController dev) {
        // A disconnect report does nothing here. Loss of connection is handled in
        // onConnectionChanged instead.
        if (!connectPending) {
            if (connected)
                refreshConnectedView();
        }
    }

    @Override
    public void onDeviceChanged(ChairController dev) {
        if (!connectPending)
            refreshConnectedView();
    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onLoginDone() {

    }

    @Override
    public void onLoginFailed() {
        // After a failed login, the connected row is hidden only if no available controller
        // remains.
        resetIfDisconnected();
    }

    /**
     * Shows the connected chair. If the active chair does not have a device attached
     * to it then disconnect the chair controller.
     */
    protected void refreshConnectedView()
    {
        ChairController ctrl = DeviceManager.getInstance().getActiveDevice();
        if (ctrl!=null && ctrl.isAvailable()) {
            // A null device is passed because createItemView reads the device only on its
            // not-connected branch.
            View v = createItemView(null,true);
            ItemViews views = (ItemViews)v.getTag();

            String name = ctrl.getDeviceName();
            views.nameView.setText((name == null) ? "???" : stripIdPrefix(name));
            String connectText = getActivity().getResources().getString(R.string.bma_scan_connected);

            ChairRecord model = ctrl.getChairStore();
            if (model != null) {
                // A temporary DeviceInfo is used only to turn the stored mode into a role name.
                DeviceInfo info = new DeviceInfo();
                info.role = model.getMode();
                // The result reads "<connected> - <role>", with " - <firmware>" appended when the
                // stored firmware is non-empty.
                connectText = connectText.concat(" - " + info.getRoleName());
                String fw = model.getFirmware();
                if (fw!=null && fw.length()>0)
                    connectText = connectText.concat(" - " + fw);
            }

            // if user clicks on connected chair then dump some info.
            views.nameView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The active device is read again at click time, because the row can outlive
                    // the controller it was built for.
                    ChairController ctrl = DeviceManager.getInstance().getActiveDevice();
                    if (ctrl != null)
                    {
                        ChairRecord record = ctrl.getChairStore();
                        if (record!=null)
                            Toast.makeText(getActivity(), "UserID = " + record.getUserId(), Toast.LENGTH_LONG).show();
                    }
                }
            });


            views.idView.setText(connectText);
            views.disconnectButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final ChairController ctrl = DeviceManager.getInstance().getActiveDevice();
                    if (ctrl != null)
                    {
                        // The row is hidden and the active device is cleared before the
                        // disconnect, so the screen updates at once. When disconnectAndForget
                        // completes, the active device is cleared again and a new scan starts.
                        clearChair();
                        ctrl.setConnectable(false);
                        ctrl.disconnectAndForget(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                DeviceManager.getInstance().setActiveDevice(null);
                                startScan();
                            }
                        });
                    }
                }
            });

            // Earlier rows are removed first, so at most one connected row is shown.
            connectedHostView.setVisibility(View.VISIBLE);
            connectedHostView.removeAllViews();
            connectedHostView.addView(v);
        }
        else {
            // A controller with no BluetoothDevice is disconnected and dropped. An unavailable
            // controller that still has a device stays active and is only hidden.
            if (ctrl!=null && ctrl.getDevice()==null) {
                ctrl.disconnect(null);
                DeviceManager.getInstance().setActiveDevice(null);
            }
            connectedHostView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onHistory(LogPacket record) {

    }

    @Override
    public void onStatistics(DailyStatistics statistics) {

    }

    @Override
    public void onRssi(int rssi, int status) {

    }

    @Override
    public void onValueRead(UUID uuid, byte[] value) {

    }

    @Override
    public void onVibrateIntensity(int intensity)
    {
    }

    @Override
    public void onLongSeatTime(int longSeatTime) {

    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // Only a loss of connection matters here, and it hides the row just when no available
        // controller remains.
        if (!connected)
            resetIfDisconnected();
    }

    @Override
    public void onLevelChange(int change, int level) {

    }

    @Override
    public void onDownloadStarted() {

    }

    @Override
    public void onDownloadSkipped() {

    }

    @Override
    public void onValueChanged(UUID uuid,byte[]data) {}

    @Override
    public void onBatterySupported(boolean supported) {

    }

    @Override
    public void onLongSeatTimeout(int longSeatTimeout) {

    }

    public void resetIfDisconnected()
    {
        ChairController ctrl = DeviceManager.getInstance().getActiveDevice();
        // Either a missing controller or one that is not available counts as disconnected.
        if (ctrl == null || !ctrl.isAvailable())
        {
            clearChair();
        }
    }

    /**
     * Also resets chairLinked so that showNotFound can show the not-found panel again. It uses
     * connectedHostView, so it needs onCreateView to have run.
     */
    public void clearChair()
    {
        DeviceManager.getInstance().setActiveDevice(null);
        connectedHostView.setVisibility(View.GONE);
        chairLinked = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context context = getActivity().getApplicationContext();
        FontManager fm = FontManager.getInstance();

        Resources res = getActivity().getResources();

        View view = inflater.inflate(R.layout.fragment_blescan_list, container, false);

      	connectedColor = res.getColor(R.color.BMAConnectedGreen);
      	grayColor = res.getColor(R.color.BMADarkGray);
        
        connectedHostView = (LinearLayout)view.findViewById(R.id.llConnectedHost);
        // Runs right after connectedHostView is found, because refreshConnectedView writes into
        // it.
        refreshConnectedView();

        notFoundView = (LinearLayout)view.findViewById(R.id.includeNotFound);
        notFoundView.setVisibility(View.GONE);
        Button rescan = (Button)notFoundView.findViewById(R.id.btnRescan);
        if (rescan != null) {
            rescan.setTypeface(fm.getRegularFont(context));
            rescan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startScan();
                }
            });
        }

        // The scan title gets the regular font and the other texts get the light font. Ids missing
        // from the layout are skipped.
        int tviews[] = {
                R.id.txtScanNotFoundTitle,
                R.id.txtScanNotFoundMsg,
                R.id.txtScanTitle,
                R.id.txtScanMsg};
        for (int i=0;i<tviews.length;i++) {
            TextView v = (TextView)view.findViewById(tviews[i]);
            if (v!=null)
                v.setTypeface((tviews[i]==R.id.txtScanTitle) ? fm.getRegularFont(context) : fm.getLightFont(context));
        }

        deviceAdapter = new DeviceAdapter();

        deviceList = (ListView)view.findViewById(R.id.device_list);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id)
            {
                // The scan stops before a tap is handled, so the list no longer changes under the
                // user.
                stopScan();
                final ScannedDevice device = (ScannedDevice)deviceList.getAdapter().getItem(position);

                // A busy or unassigned chair (deviceId 0) is connected directly, or after a
                // change-chair prompt when another chair is active. For example, a stored user id
                // of 5 against an advertised id of 7 makes busy false, so the takeover
                // confirmation is shown.
                if (device.busy || device.scanData.deviceId == 0) {
                    final ChairController ctlr = DeviceManager.getInstance().getActiveDevice();
                    // connected then prompt to change.
                    if (ctlr != null && ctlr.isAvailable()) {
                        // The popup shows both names with their prefix stripped, and a placeholder
                        // string when the tapped device has no name.
                        String name = (device.device==null || device.device.getName()==null) ?
                                getActivity().getString(R.string.change_chair_unknown) : device.device.getName();

                        com.cysario.smartactive.ui.popup.ChangeChairPopup.showChangeChairPopup(getActivity(),new Runnable() {
                            @Override
                            public void run() {
                                if (ctlr!=null) {
                                    // The old chair is disconnected and forgotten first. The new
                                    // one is connected only in the completion callback, after the
                                    // active device has been cleared.
                                    ctlr.disconnectAndForget(new Runnable() {
                                        @Override
                                        public void run() {
                                            DeviceManager.getInstance().setActiveDevice(null);
                                            connectDevice(device, false);
                                        }
                                    });
                                }
                                else
                                    connectDevice(device, false);
                            }}, stripIdPrefix(ctlr.getDeviceName()),stripIdPrefix(name));

                    }
                    else
                        connectDevice(device, false);
                } else
                {
                    showTakeoverConfirm(device);
                }
            }

        });

        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipeScanReload);
        swipeRefresh.setColorSchemeResources(R.color.BMAPri,R.color.BMASec);
        swipeRefresh.setBackgroundResource(R.color.BMAScanSwipeBackground);
        // Sets where the refresh spinner stops when pulled down.
        swipeRefresh.setProgressViewEndTarget(false, 200);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                resetIfDisconnected();
                // A refresh first asks for Bluetooth if it is not allowed yet, and the spinner stops
                // until a scan starts; otherwise it rescans.
                if (connectState != ConnectState.YES) {
                    requestEnableBluetooth();
                    setRefreshing(false);
                }
                else
                {
                    // The scan is started through scheduleScan, which rechecks that Bluetooth is
                    // supported and allowed.
                    scheduleScan();
                }
            }
        });

        return view;
    }

    /**
     * For an unconnected entry, stores the chair's name ("???" if none), role, deviceId and MAC in
     * the local record, then builds a configured ChairController. An entry already marked
     * connected passes its existing controller to the listener instead.
     */
    protected void connectDevice(ScannedDevice device, boolean changeChair)
    {
        if (!device.connected) {
            connectPending = true;
            String chairName = device.device.getName();

            // Store chair details in local DB store.
            ChairRecord.saveChair(getActivity().getApplicationContext(), (chairName==null) ? "???" : chairName,
                    device.scanData.role,
                    true, device.scanData.deviceId,
                    device.device.getAddress());

            ChairController chair = new ChairController(getActivity().getApplicationContext(), device.device);
            chair.setUseDirectWrite(false);
            chair.setRetryAllowed(true);
            chair.resetDiscoverCount();
            chair.setPushPending(true);
            chair.resetRetryCount();

            // The active device is set before the listener is told, so the listener can reach the
            // new controller through DeviceManager.
            DeviceManager.getInstance().setActiveDevice(chair);
            listener.onChairSelected(chair);
        } else {
            listener.onChairSelected(device.chair);
        }
    }

    /**
     * Asks the user to type part of the chair's name before taking it over. For example, for the
     * name "ASA-1234" the entry " 12 " becomes "12" and connects, while "99" shows an error and
     * keeps the dialog open. A name shorter than 3 characters always fails.
     */
    protected void showNameConfirmPrompt(final ScannedDevice device)
    {
        FontManager fm = FontManager.getInstance();
        final Context c = getActivity().getApplicationContext();
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_LevelDialog);
        View view = View.inflate(c,R.layout.popup_chair_takeover_prompt,null);
        final Button okButton = (Button)view.findViewById(R.id.btnTakeoverChairPrompt);
        Button noneButton = (Button)view.findViewById(R.id.btnTakeoverChairPromptNone);
        final EditText chairNumberInput = (EditText)view.findViewById(R.id.txtChairNum);

        Typeface regular = fm.getRegularFont(c);
        chairNumberInput.setTypeface(regular);

        okButton.setTypeface(regular);
        noneButton.setTypeface(regular);

        TextView msg = (TextView)view.findViewById(R.id.txtTakeoverPromptMsg);
        msg.setTypeface(regular);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The entry is lowercased and trimmed and must be non-empty and appear inside the
                // lowercased device name, and the name must be at least 3 characters.
                String idNum = chairNumberInput.getText().toString().toLowerCase().trim();
                String match = (device.device.getName()==null) ? "" : device.device.getName().toLowerCase();
                if (match.length() < 3 || idNum.length() == 0 || !match.contains(idNum))
                {
                    // Only the composing text is cleared, so a wrong entry stays in the field for
                    // editing.
                    chairNumberInput.clearComposingText();
                    Toast.makeText(c,
                            getActivity().getResources().getString(R.string.takeover_prompt_error),
                            Toast.LENGTH_SHORT).show();
                } else
                {
                    dialog.dismiss();
                    connectDevice(device, true);
                }
            }
        });

        noneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);

        // Pressing Enter runs the same check as the OK button.
        chairNumberInput.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_ENTER) {
                    okButton.callOnClick();
                    return true;
                }
                return false;
            }
        });

        // The keyboard is forced visible only if the field actually took focus.
        if (chairNumberInput.requestFocus()) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        dialog.show();
    }

    /**
     * @param device
     *            the chair to take over.
     */
    protected void showTakeoverConfirm(final ScannedDevice device)
    {
        FontManager fm = FontManager.getInstance();
        final Context c = getActivity().getApplicationContext();
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_LevelDialog);
        View view = View.inflate(c, R.layout.popup_chair_takeover, null);
        Button okButton = (Button)view.findViewById(R.id.btnTakeoverChair);
        Button noneButton = (Button)view.findViewById(R.id.btnTakeoverNone);

        TextView msg = (TextView)view.findViewById(R.id.txtTakeoverMsg);
        msg.setTypeface(fm.getRegularFont(c));

        TextView title = (TextView)view.findViewById(R.id.txtTakeoverTitle);
        title.setTypeface(fm.getSemiboldFont(c));

        okButton.setTypeface(fm.getRegularFont(c));
        noneButton.setTypeface(fm.getRegularFont(c));

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                if (device.scanData.getRoleCode() == DeviceInfo.ROLE_FLEX_CODE)
                    connectDevice(device,true);
                else
                    showNameConfirmPrompt(device);
            }
        });

        noneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);

        dialog.show();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // The host activity must implement ScanFragmentListener. Otherwise attaching fails
            // with a ClassCastException that names the activity.
            listener = (ScanFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnScanFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
    
    /**
     * Does nothing unless Bluetooth LE is supported and the user has allowed Bluetooth
     * (connectState YES). The list is emptied and disconnecting is reset so each scan starts fresh,
     * and the scan stops itself after SCAN_TIMEOUT (15 s).
     */
    protected void startScan()
    {
        if (!bluetoothSupported || (connectState != ConnectState.YES))
            return;

        // A scan that is already running is stopped first, so a new scan always restarts from an
        // empty list.
        if (scanning)
            stopScan();
        
        chairLinked = false;

        // Hides the not-found panel and shows the list while the scan runs.
        showNotFound(false);

        setRefreshing(true);
        
        // A timeout left from an earlier scan must not stop this one early.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                stopScan();
            }
        }, SCAN_TIMEOUT);

        deviceAdapter.clear();
        deviceAdapter.disconnecting=false;
 
        // Results arrive through scanCallback on a thread other than the UI thread, which is why
        // the callback posts to runOnUiThread.
        bluetoothAdapter.startLeScan(scanCallback);
        
        scanning = true;
    }

    protected void stopScan()
    {
        if (scanning && bluetoothSupported) {
            bluetoothAdapter.stopLeScan(scanCallback);

            scanning = false;
            setRefreshing(false);

            // The not-found panel is requested when no rows were found, but showNotFound can still
            // suppress it for a linked chair.
            showNotFound(deviceList.getCount() == 0);

        }
    }

    private BluetoothAdapter.LeScanCallback createScanCallback()
    {
        return new BluetoothAdapter.LeScanCallback()
        {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scan)
            {
                // Only unnamed devices and names containing "ASA" are listed.
                String name = device.getName();
                if ((name==null)||
                (name.contains("ASA"))) {

                    // A null result, meaning the advertisement was not recognised, is ignored.
                    final DeviceInfo dscan = DeviceInfo.parse(scan);

                    // getActivity is checked because a result can arrive after the fragment has
                    // been detached.
                    if (dscan != null && getActivity()!=null)
                    {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String chairId = null;
                                // For example, a stored record with user id 5 and advertised id 5
                                // gives idMatch true, while advertised id 7 gives false. With no
                                // record, idMatch stays true and chairId stays null.
                                boolean idMatch = true;
                                ChairRecord model = ChairRecord.findByMac(getActivity().getApplicationContext(), device.getAddress());
                                if (model != null) {
                                    chairId = model.getFirmware();
                                    idMatch = (model.getUserId()==dscan.deviceId);
                                    // The stored mode is updated and saved when the advertised
                                    // role differs from it.
                                    if (model.getMode() != dscan.getRoleCode()) {
                                        model.setMode(dscan.getRole());
                                        model.save(getActivity());
                                    }

                                }

                                deviceAdapter.addOrUpdate(device, rssi, dscan,idMatch, chairId);
                                deviceAdapter.notifyDataSetChanged();
                            }
                        });

                    }
                }
            }
           
        };
    }

    public String stripIdPrefix(String name)
    {
        // For example, "ASA-1234" becomes "1234". A name with no dash gives indexOf -1, so
        // substring(0) returns the whole name, and null returns an empty string.
        return (name==null) ? "" : name.substring(name.indexOf('-') + 1);
    }
    
    public View createItemView(ScannedDevice device, boolean connected)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_blescan_list_item, null);
        ItemViews views = new ItemViews();
        views.nameView = (TextView)view.findViewById(R.id.device_name);
        views.rssiView = (ImageView)view.findViewById(R.id.device_rssi);
        views.idView = (TextView)view.findViewById(R.id.device_id);
        views.disconnectButton = (Button)view.findViewById(R.id.btnDisconnect);
        Context context = getActivity().getApplicationContext();
        FontManager fm = FontManager.getInstance();
        Typeface regular = fm.getRegularFont(context);
        views.nameView.setTypeface(regular);
        views.idView.setTypeface(fm.getLightFont(context));
        views.idView.setVisibility(View.VISIBLE);

        // The connected row keeps green id text. A scanned row gets gray id text, and for a
        // non-flex chair that is not busy both the name and id turn light gray.
        views.idView.setTextColor(connectedColor);
        if (connected) {
            views.disconnectButton.setVisibility(View.VISIBLE);
            views.disconnectButton.setTypeface(regular);
        }
        else {
            views.idView.setTextColor(grayColor);
            views.disconnectButton.setVisibility(View.GONE);
            if (device.scanData.getRoleCode() != DeviceInfo.ROLE_FLEX_CODE && !device.busy) {
            	int grayText = getActivity().getResources().getColor(R.color.BMALightGray); 
                views.nameView.setTextColor(grayText);
                views.idView.setTextColor(grayText);
            }
        }
        view.setTag(views);
        return view;
    }
    
    public void setRefreshing(boolean refresh)
    {
        swipeRefresh.setRefreshing(refresh);
    }

    protected void showNotFound(boolean show)
    {
        if (show) {
            // The panel is suppressed for a linked, available active chair. For example, a
            // connected chair that never advertised leaves the empty list visible instead of the
            // not-found panel.
            ChairController ctlr = DeviceManager.getInstance().getActiveDevice();
            if (ctlr != null) {
                if (!chairLinked && ctlr.isConnected())
                    chairLinked = true;
                if (chairLinked && ctlr.isAvailable())
                    show = false;
            }
        }
        notFoundView.setVisibility(show ? View.VISIBLE : View.GONE);
        deviceList.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    protected void markChairLinked() {
        chairLinked = true;
    }

    private boolean isBluetoothAvailable()
    {
    	// Once connectState is decided, the answer is returned without checking again. While it is
    	// NOT_ASKED, every call checks the feature and the adapter and may call
    	// onBluetoothUnavailable again.
    	if (connectState == ConnectState.YES)
    		return true;
    	else if (connectState == ConnectState.NO)
    		return false;
    	
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            bluetoothSupported = false;
            listener.onBluetoothUnavailable();
        }
        // The adapter is still fetched when the BLE feature is missing, and both checks can report
        // unavailability.
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(
                Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null)
        {
            bluetoothSupported = false;
            listener.onBluetoothUnavailable();
        }

        return bluetoothSupported;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered here and removed in onPause, so callbacks only arrive while the fragment is
        // resumed.
        DeviceManager.getInstance().addListener(this);
        ChairController ctrl = DeviceManager.getInstance().getActiveDevice();
        // Registering with the active controller is separate from registering with DeviceManager,
        // which is why both calls are needed.
        if (ctrl!=null)
            ctrl.addListener(this);
        if (isBluetoothAvailable())
        {
            if (!bluetoothAdapter.isEnabled())
            {
                // The user's answer comes back in onActivityResult, which sets connectState.
                requestEnableBluetooth();
            } else {
            	connectState = bluetoothSupported ? ConnectState.YES : ConnectState.NO; 
                scheduleScan();

            }
        }
    }

    protected void requestEnableBluetooth()
    {
        if (bluetoothAdapter!=null && !bluetoothAdapter.isEnabled())
        {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    protected void scheduleScan()
    {
        if (bluetoothSupported && (connectState == ConnectState.YES)) {
            // startScan runs 100 ms later on a fresh Handler. startScan checks the conditions
            // again itself.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScan();
                }
            },100);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_ENABLE_BT)
        {
            // Cancelling sets NO. Any other result counts as allowed and schedules a scan.
            if (resultCode == Activity.RESULT_CANCELED) {
            	connectState = ConnectState.NO;
            }
            else
            {
            	connectState = ConnectState.YES;
            	scheduleScan();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the scan makes the still-posted timeout do nothing when it fires, and clearing
        // the list means resuming starts from an empty list.
        stopScan();
        DeviceManager.getInstance().removeListener(this);
        ChairController ctrl = DeviceManager.getInstance().getActiveDevice();
        if (ctrl!=null)
            ctrl.removeListener(this);
        if (deviceAdapter!=null)
            deviceAdapter.clear();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public  static interface ScanFragmentListener {
        /**
         * Receives the controller that connectDevice made active, or the stored controller of an
         * entry already marked connected.
         */
        public void onChairSelected(ChairController ctrl);

        /**
         * Called from isBluetoothAvailable when the BLE feature or the adapter is missing,
         * possibly more than once.
         */
        public void onBluetoothUnavailable();
    }
}
