// A stand-in for the chair's Bluetooth LE sensor (the office chair the app talks to): it advertises, bonds, answers the GATT reads and keeps the GATT writes through Robolectric's Bluetooth shadows.
package com.cysario.smartactive.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * One chair. switchOn() puts it in reach of the phone (Bluetooth on, LE present); advertise(rssi)
 * hands its advertisement to every running LE scan; the app's connectGatt reaches it through the
 * shadow device's connection interceptor. It answers asynchronously on the main looper, as a radio
 * does, and stops answering a connection the app has closed. The public fields are the chair's own
 * memory: tests set them (who owns the chair, what the sensor saw) and read back what the app wrote.
 * record(minutes) adds sitting minutes ('1' seated, '0' not, oldest first) that end now; the log
 * download hands them over once, encoded one bit a minute.
 */
public class StandInChair {
    static final String BASE = "-7e27-cb9b-2f42-d58b770d891b";
    static final UUID CHAIR_SERVICE = UUID.fromString("49040001" + BASE);
    static final UUID LOGIN = UUID.fromString("49040002" + BASE);
    static final UUID DATA = UUID.fromString("49040003" + BASE);
    static final UUID RESET = UUID.fromString("49040004" + BASE);
    static final UUID VIBRATION = UUID.fromString("49040005" + BASE);
    static final UUID LONG_SEAT = UUID.fromString("49040006" + BASE);
    static final UUID SEAT_TIMEOUT = UUID.fromString("49040007" + BASE);
    static final UUID USER_MODE = UUID.fromString("49040008" + BASE);
    static final UUID USER_ID = UUID.fromString("49040009" + BASE);
    static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final String name;
    /** Advertised role byte: 0 flex, 1 regular, 2 admin. */
    public int role;
    /** Owner id: advertised (little-endian), read and written over GATT (big-endian). 0 = unassigned. */
    public int userId;
    public int userMode;
    public int vibration = 500;
    public int longSeatTime = 120;
    public int seatTimeout = 2;
    public String firmware = "v0.20";
    public int battery = 80;
    /** Times the app wrote the reset (buzz) command. */
    public int resets;
    /** False: every connection attempt ends in GATT error 133, as for a chair out of reach. */
    public boolean inReach = true;

    private final StringBuilder unsent = new StringBuilder();
    private int minutesRecorded;
    private boolean logRequested;
    private boolean loggedIn;
    private BluetoothDevice device;
    private BluetoothGatt link;
    private final Handler radio = new Handler(Looper.getMainLooper());

    public StandInChair(String address, String name, int role, int userId) {
        this.address = address;
        this.name = name;
        this.role = role;
        this.userId = userId;
    }

    /** Bluetooth LE on, the chair powered and not yet bonded with this phone. */
    public StandInChair switchOn() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setBondState(BluetoothDevice.BOND_NONE);
        shadowDevice.setCreatedBond(true);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
        return this;
    }

    public BluetoothDevice device() {
        return device;
    }

    /** True while a connection of the app is up. */
    public boolean isConnected() {
        return link != null && shadowOf(link).isConnected();
    }

    /** Adds minutes the sensor saw, oldest first, the last one being the minute that just ended. */
    public void record(String minutes) {
        unsent.append(minutes);
        minutesRecorded += minutes.length();
    }

    /** One advertisement to every running LE scan. */
    public void advertise(int rssi) {
        byte[] id = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(userId).array();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer advert = ByteBuffer.allocate(62);
        advert.put(new byte[] {2, 0x01, 0x06});
        advert.put(new byte[] {9, (byte) 0xFF, 0x59, 0x00, 0x01, (byte) role}).put(id);
        advert.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, advert.array());
        }
    }

    /** The log packet: command, minutes recorded (u16), minutes in this packet (u16), one bit a minute. */
    byte[] encodeLog() {
        int count = unsent.length();
        ByteBuffer packet = ByteBuffer.allocate(5 + (count + 7) / 8).order(ByteOrder.BIG_ENDIAN);
        packet.put((byte) 0x02).putShort((short) minutesRecorded).putShort((short) count);
        for (int i = 0; i < count; i += 8) {
            int bits = 0;
            for (int b = 0; b < 8; b++) {
                bits = (bits << 1) | (i + b < count && unsent.charAt(i + b) == '1' ? 1 : 0);
            }
            packet.put((byte) bits);
        }
        unsent.setLength(0);
        return packet.array();
    }

    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        for (BluetoothGattService service : services()) {
            shadowGatt.addDiscoverableService(service);
        }
        shadowGatt.setGattCallback(new Peer(gatt, app));
        link = gatt;
        loggedIn = false;
        radio.post(new Runnable() {
            @Override
            public void run() {
                if (shadowGatt.isClosed()) return;
                if (inReach) {
                    gatt.connect();
                } else {
                    app.onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED);
                }
            }
        });
    }

    private ArrayList<BluetoothGattService> services() {
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        int perms = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattService chair = new BluetoothGattService(CHAIR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[] {LOGIN, DATA, VIBRATION, LONG_SEAT, SEAT_TIMEOUT, USER_MODE, USER_ID}) {
            chair.addCharacteristic(characteristic(uuid, rw, perms));
        }
        chair.addCharacteristic(characteristic(RESET, BluetoothGattCharacteristic.PROPERTY_WRITE, perms));
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(characteristic(FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ, perms));
        BluetoothGattService power = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        power.addCharacteristic(characteristic(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ, perms));
        ArrayList<BluetoothGattService> all = new ArrayList<>();
        all.add(chair);
        all.add(info);
        all.add(power);
        return all;
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid, int properties, int permissions) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, permissions);
        // the shadow answers a read only for a characteristic that holds a value
        c.setValue(new byte[] {0});
        return c;
    }

    /** What the chair answers for a read of uuid. */
    byte[] answer(UUID uuid) {
        if (LOGIN.equals(uuid)) return new byte[] {(byte) (loggedIn ? 0xFF : 0x00)};
        if (USER_MODE.equals(uuid)) return new byte[] {(byte) userMode};
        if (USER_ID.equals(uuid)) return ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(userId).array();
        if (VIBRATION.equals(uuid)) return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) vibration).array();
        if (LONG_SEAT.equals(uuid)) return new byte[] {(byte) longSeatTime};
        if (SEAT_TIMEOUT.equals(uuid)) return new byte[] {(byte) seatTimeout};
        if (FIRMWARE.equals(uuid)) return firmware.getBytes(StandardCharsets.UTF_8);
        if (BATTERY_LEVEL.equals(uuid)) return new byte[] {(byte) battery};
        if (DATA.equals(uuid)) {
            if (!logRequested) return new byte[] {0x02, 0, 0, 0, 0};
            logRequested = false;
            return encodeLog();
        }
        return new byte[] {0};
    }

    /** Keeps what the app wrote to uuid. */
    void keep(UUID uuid, byte[] value) {
        if (USER_ID.equals(uuid) && value.length == 4) {
            userId = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN).getInt();
            loggedIn = false;
        } else if (LOGIN.equals(uuid)) {
            loggedIn = value.length == 1 && value[0] == (byte) 0xBA;
        } else if (USER_MODE.equals(uuid) && value.length == 1) {
            userMode = value[0];
        } else if (VIBRATION.equals(uuid) && value.length == 2) {
            vibration = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        } else if (LONG_SEAT.equals(uuid) && value.length >= 1) {
            longSeatTime = value[0] & 0xFF;
        } else if (SEAT_TIMEOUT.equals(uuid) && value.length >= 1) {
            seatTimeout = value[0] & 0xFF;
        } else if (RESET.equals(uuid)) {
            resets++;
        } else if (DATA.equals(uuid) && value.length >= 1) {
            logRequested = value[0] == 0x02;
        }
    }

    /**
     * Sits between the shadow gatt and the app's callback: the shadow calls it at once, and it
     * hands each event to the app later on the main looper, as long as the app has not closed
     * this connection. Reads get the chair's answer, writes are kept, and a new bond is announced
     * the way the system does.
     */
    private class Peer extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;

        Peer(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        void later(final Runnable event) {
            radio.post(new Runnable() {
                @Override
                public void run() {
                    if (!shadowOf(gatt).isClosed()) event.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) loggedIn = false;
            later(new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            later(new Runnable() {
                @Override
                public void run() {
                    boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
                    app.onServicesDiscovered(g, status);
                    if (!bonded && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        Intent bond = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                        bond.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                        bond.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING);
                        bond.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
                        RuntimeEnvironment.getApplication().sendBroadcast(bond);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            if (!shadowOf(g).isConnected()) return;
            keep(c.getUuid(), c.getValue().clone());
            later(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicWrite(g, c, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, byte[] value, final int status) {
            if (!shadowOf(g).isConnected()) return;
            later(new Runnable() {
                @Override
                public void run() {
                    byte[] answer = answer(c.getUuid());
                    c.setValue(answer);
                    app.onCharacteristicRead(g, c, answer, status);
                }
            });
        }
    }
}
