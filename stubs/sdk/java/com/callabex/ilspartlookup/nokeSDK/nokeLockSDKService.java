// A replacement for the lock maker's SDK class nokeLockSDKService: finds, connects to and talks to locks over Bluetooth LE.
package com.callabex.ilspartlookup.nokeSDK;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

public class nokeLockSDKService extends Service {

    private static final String TAG = "nokeLockSDKService";

    public static final UUID LOCK_SERVICE_UUID = UUID.fromString("7a3c1000-52e4-4b8e-9d61-0f2b8c4e7d10");
    public static final UUID WRITE_CHAR_UUID = UUID.fromString("7a3c1001-52e4-4b8e-9d61-0f2b8c4e7d10");
    public static final UUID NOTIFY_CHAR_UUID = UUID.fromString("7a3c1002-52e4-4b8e-9d61-0f2b8c4e7d10");
    public static final UUID SESSION_CHAR_UUID = UUID.fromString("7a3c1003-52e4-4b8e-9d61-0f2b8c4e7d10");
    public static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final String NOKE_CONNECTED = "nokeLockSDKService.NOKE_CONNECTED";
    public static final String NOKE_DISCONNECTED = "nokeLockSDKService.NOKE_DISCONNECTED";
    public static final String NOKE_CONNECTING = "nokeLockSDKService.NOKE_CONNECTING";
    public static final String INVALID_NOKE_DEVICE = "nokeLockSDKService.INVALID_NOKE_DEVICE";
    public static final String BLUETOOTH_GATT_ERROR = "nokeLockSDKService.BLUETOOTH_GATT_ERROR";
    public static final String RECEIVED_SERVER_DATA = "nokeLockSDKService.RECEIVED_SERVER_DATA";
    public static final String RECEIVED_APP_DATA = "nokeLockSDKService.RECEIVED_APP_DATA";
    public static final String MAC_ADDRESS = "nokeLockSDKService.MAC_ADDRESS";
    public static final String EXTRA_DATA = "nokeLockSDKService.EXTRA_DATA";

    public Map<String, Device> nokeDevices = new Hashtable<String, Device>();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public nokeLockSDKService getService() {
            return nokeLockSDKService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean initialize() {
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            return false;
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public void addNokeDevice(Device device) {
        device.mService = this;
        device.mContext = this;
        nokeDevices.put(device.mac, device);
    }

    public void startBLE() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.startScan(mScanCallback);
        }
    }

    public void stopLeScanning() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
    }

    public void disconnect(Device device) {
        if (device != null && device.gatt != null) {
            device.gatt.disconnect();
        }
    }

    // Writes the next packet waiting in device.TxToLockPackets to the lock
    public void writeRXCharacteristic(Device device) {
        if (device.gatt == null || device.TxToLockPackets.isEmpty()) {
            return;
        }
        BluetoothGattCharacteristic c = characteristic(device.gatt, WRITE_CHAR_UUID);
        if (c == null) {
            Log.e(TAG, "No write characteristic on " + device.mac);
            return;
        }
        Packet p = device.TxToLockPackets.remove(0);
        c.setValue(p.Data);
        device.gatt.writeCharacteristic(c);
    }

    private BluetoothLeScanner scanner() {
        return mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID uuid) {
        BluetoothGattService service = gatt.getService(LOCK_SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    private void broadcast(String action, String mac, byte[] data) {
        Intent intent = new Intent(action);
        intent.putExtra(MAC_ADDRESS, mac);
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Device device = nokeDevices.get(result.getDevice().getAddress());
            if (device == null || device.gatt != null) {
                return;
            }
            stopLeScanning();
            device.bluetoothDevice = result.getDevice();
            broadcast(NOKE_CONNECTING, device.mac, null);
            device.gatt = device.bluetoothDevice.connectGatt(nokeLockSDKService.this, false, mGattCallback);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Device device = nokeDevices.get(gatt.getDevice().getAddress());
            if (device == null) {
                return;
            }
            device.connectionState = newState;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                broadcast(BLUETOOTH_GATT_ERROR, device.mac, null);
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                device.gatt = null;
                broadcast(NOKE_DISCONNECTED, device.mac, null);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                device.gatt = gatt;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    gatt.discoverServices();
                } else {
                    gatt.disconnect();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Device device = nokeDevices.get(gatt.getDevice().getAddress());
            if (device == null) {
                return;
            }
            BluetoothGattCharacteristic notify = characteristic(gatt, NOTIFY_CHAR_UUID);
            BluetoothGattCharacteristic session = characteristic(gatt, SESSION_CHAR_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || notify == null || session == null) {
                broadcast(INVALID_NOKE_DEVICE, device.mac, null);
                gatt.disconnect();
                return;
            }
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor ccc = notify.getDescriptor(CCC_DESCRIPTOR_UUID);
            if (ccc != null) {
                ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(ccc);
            } else {
                gatt.readCharacteristic(session);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCharacteristic session = characteristic(gatt, SESSION_CHAR_UUID);
            if (session != null) {
                gatt.readCharacteristic(session);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Device device = nokeDevices.get(gatt.getDevice().getAddress());
            if (device == null || !SESSION_CHAR_UUID.equals(characteristic.getUuid())) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS || characteristic.getValue() == null) {
                broadcast(BLUETOOTH_GATT_ERROR, device.mac, null);
                return;
            }
            device.SetStatus(characteristic.getValue());
            broadcast(NOKE_CONNECTED, device.mac, null);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Device device = nokeDevices.get(gatt.getDevice().getAddress());
            if (device != null && !device.TxToLockPackets.isEmpty()) {
                writeRXCharacteristic(device);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Device device = nokeDevices.get(gatt.getDevice().getAddress());
            byte[] value = characteristic.getValue();
            if (device == null || value == null || value.length == 0) {
                return;
            }
            broadcast(value[0] == 0x50 ? RECEIVED_SERVER_DATA : RECEIVED_APP_DATA, device.mac, value);
        }
    };
}
