package com.cysario.smartactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.cysario.smartactive.chairdata.ChairRecord;
import com.cysario.smartactive.settings.DeviceManager;
import com.cysario.smartactive.stubs.StandInChair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: the rules the chair jobs rest on: asking before taking over or changing chairs, and the error paths. */
@RunWith(RobolectricTestRunner.class)
public class ChairRulesTest extends ChairTestBase {

    /**
     * The device list of the screen that openMain(0) opens; row 0 is the first chair that
     * advertised.
     */
    ListView scanList(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.device_list);
    }

    /** A chair someone else has claimed since: ask, then check its number before connecting. */
    @Test
    public void takingOverAnotherUsersChairAsksFirst() throws Exception {
        // The returned id is kept so the test can show that the takeover gives the chair an id
        // different from it.
        int mine = ChairRecord.saveChair(ctx, "ASA-1234", 1, true, 0, MAC);
        // The chair now reports an id other than 4242's, so the tap leads to the takeover dialog
        // instead of a connection.
        chair.userId = 4242;
        MainActivity activity = openMain(0);
        chair.advertise(-60);
        idle(0);
        shadowOf(scanList(activity)).performItemClick(0);
        Dialog takeover = ShadowDialog.getLatestDialog();
        assertNotNull(takeover.findViewById(R.id.txtTakeoverTitle));
        takeover.findViewById(R.id.btnTakeoverChair).performClick();

        // The takeover button opens a second dialog asking for the chair number; the same field
        // and button are then used for three entries.
        Dialog prompt = ShadowDialog.getLatestDialog();
        EditText number = (EditText) prompt.findViewById(R.id.txtChairNum);
        // For the chair named ASA-1234, 99 is refused with a toast and nothing connects, while 34
        // below is accepted.
        number.setText("99");
        prompt.findViewById(R.id.btnTakeoverChairPrompt).performClick();
        assertEquals(activity.getString(R.string.takeover_prompt_error), ShadowToast.getTextOfLatestToast());
        assertNull(DeviceManager.getInstance().getActiveDevice());

        // An empty entry also leaves no active device; no toast is checked for this case.
        number.setText("");
        prompt.findViewById(R.id.btnTakeoverChairPrompt).performClick();
        assertNull(DeviceManager.getInstance().getActiveDevice());

        number.setText("34");
        prompt.findViewById(R.id.btnTakeoverChairPrompt).performClick();
        // Returns once the record holds the chair's battery, the last step of a full connection.
        awaitBattery();
        assertTrue(chair.isConnected());
        assertEquals(record().getUserId(), chair.userId);
        // After the takeover the chair holds the id stored in its record, which differs from both
        // 4242 and the saveChair result.
        assertTrue(chair.userId != 4242 && chair.userId != mine);
    }

    /** With one chair connected, a tap on another asks, then forgets the old one and connects the new one. */
    @Test
    public void changingChairsAsksAndForgetsTheOldChair() throws Exception {
        MainActivity activity = connectFromScanScreen();
        StandInChair other = new StandInChair("AA:BB:CC:DD:EE:02", "ASA-77", 1, 0).switchOn();
        activity.navigateToMenuItem(0);
        idle(500);
        chair.advertise(-60);
        other.advertise(-60);
        idle(0);
        // Both chairs advertise, yet the list has one row; the tap below connects the other chair,
        // so the connected chair is not listed.
        assertEquals(1, scanList(activity).getAdapter().getCount());
        shadowOf(scanList(activity)).performItemClick(0);
        Dialog change = ShadowDialog.getLatestDialog();
        change.findViewById(R.id.btnChangeChairYes).performClick();
        // Five seconds of looper time cover the old chair's disconnect and the new connection.
        idle(5000);

        assertTrue(record().isUserDisconnect());
        assertFalse(chair.isConnected());
        assertTrue(other.isConnected());
        assertEquals(other.address, DeviceManager.getInstance().getActiveDevice().getDeviceAddress());
    }

    /** The chair answers another owner's id at the next login: forgotten, and the user is told. */
    @Test
    public void userIdMismatchForgetsTheChairAndTellsTheUser() throws Exception {
        MainActivity activity = connectFromScanScreen();
        idle(8500);
        // The chair now answers an id different from the one it was connected with.
        chair.userId = 31337;
        activity.navigateToMenuItem(7);
        idle(3000);

        assertTrue(record().isUserDisconnect());
        assertNull(DeviceManager.getInstance().getActiveDevice());
        assertFalse(chair.isConnected());
        // The latest dialog is the user-id popup, identified by its layout.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.llChangeUserIdTextPopup));
    }

    /** A chair out of reach: after the retries the app gives up and shows the connection-error prompt. */
    @Test
    public void failedConnectionShowsTheConnectionErrorPrompt() {
        chair.inReach = false;
        MainActivity activity = openMain(0);
        chair.advertise(-60);
        idle(0);
        shadowOf(scanList(activity)).performItemClick(0);
        idle(5000);

        assertFalse(chair.isConnected());
        // Unlike the user-id case, the device stays registered as active, but it is not connected.
        assertFalse(DeviceManager.getInstance().getActiveDevice().isConnected());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.llChairConnectionError));
    }
}
