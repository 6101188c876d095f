// A plain stand-in for the Noke padlock, on Robolectric's Bluetooth shadows. It shows up in an LE
// scan as "NOKE" at C8:4B:87:65:B4:AA and serves the lock service nokeLockSDKService looks for, with
// a fresh random 20-byte session at each connection. It decrypts each packet written to it under
// nokeServerSDK's key for its MAC plus the session, checks the checksum (and that type and id match
// the header) and answers by notification.
// install() also does the Android host's part for the app: Bluetooth on, and nokeLockSDKService
// created and handed to bindService.
package stubs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import com.callabex.ilspartlookup.nokeSDK.aes;
import com.callabex.ilspartlookup.nokeSDK.nokeLockSDKService;
import com.callabex.ilspartlookup.nokeSDK.nokeServerSDK;

import java.security.SecureRandom;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class Padlock {
    public static final String MAC = "C8:4B:87:65:B4:AA";
    /** The battery level it reports, in millivolts. */
    public static final int MILLIVOLTS = 2950;

    /** The service the app binds to. */
    public final nokeLockSDKService service;

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private byte[] session;

    private Padlock(nokeLockSDKService service) {
        this.service = service;
    }

    /** Turns Bluetooth on, binds nokeLockSDKService for the app and brings the padlock into range. */
    public static Padlock install() {
        Application application = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Padlock lock = new Padlock(Robolectric.setupService(nokeLockSDKService.class));
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, nokeLockSDKService.class), lock.service.onBind(null));
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false); // as on Android
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("NOKE");
        shadowOf(device).setGattConnectionInterceptor(lock::connect);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        return lock;
    }

    /** The shackle is pushed shut: the lock says so (0x51 0x64). */
    public void closeShackle() {
        send(0x51, 0x64);
    }

    private void connect(final BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(gatt).getGattCallback();
        session = new byte[20];
        new SecureRandom().nextBytes(session);
        BluetoothGattService lockService = new BluetoothGattService(nokeLockSDKService.LOCK_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        lockService.addCharacteristic(new BluetoothGattCharacteristic(nokeLockSDKService.WRITE_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(nokeLockSDKService.NOTIFY_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(nokeLockSDKService.CCC_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        lockService.addCharacteristic(notify);
        BluetoothGattCharacteristic sessionCharacteristic = new BluetoothGattCharacteristic(
                nokeLockSDKService.SESSION_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        sessionCharacteristic.setValue(session.clone());
        lockService.addCharacteristic(sessionCharacteristic);
        shadowOf(gatt).addDiscoverableService(lockService);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Sees each write and passes every event on to the app's callback.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] packet = c.getValue().clone();
                main.post(() -> receive(packet)); // the lock acts after the write completes
                app.onCharacteristicWrite(g, c, status);
            }
        });
        main.post(() -> shadowOf(newGatt).notifyConnection(MAC));
    }

    private void receive(byte[] packet) {
        byte[] key = nokeServerSDK.keyFor(MAC);
        for (int x = 0; x < 16; x++) {
            key[x] += session[x];
        }
        byte[] payload = Arrays.copyOfRange(packet, 4, 20);
        aes.aes_enc_dec(payload, key, (byte) 0);
        byte checksum = 0;
        for (int x = 0; x < 15; x++) {
            checksum += payload[x];
        }
        // a wrong key or session decrypts to noise: checksum, type and id would not match
        if (checksum != payload[15] || payload[0] != packet[1] || payload[1] != packet[2]) {
            send(0x51, 0x65);
            return;
        }
        switch (payload[0]) {
            case nokeServerSDK.GET_BATTERY:
                send(0x51, 0x66, MILLIVOLTS & 0xFF, MILLIVOLTS >> 8);
                break;
            case nokeServerSDK.UNLOCK:
                send(0x51, 0x60);
                // its log entry for the server: the command and its time
                send(0x50, payload[0], payload[2], payload[3], payload[4], payload[5]);
                break;
            case nokeServerSDK.SET_KEY:
            case nokeServerSDK.ADD_LOCK_ONE:
            case nokeServerSDK.ADD_LOCK_TWO:
                send(0x51, 0x60);
                break;
            case nokeServerSDK.SHUTDOWN:
                shadowOf(gatt).notifyDisconnection(MAC);
                break;
            default:
                send(0x51, 0x62);
        }
    }

    /** A 20-byte notification starting with these bytes. */
    private void send(int... start) {
        byte[] value = new byte[20];
        for (int x = 0; x < start.length; x++) {
            value[x] = (byte) start[x];
        }
        notify.setValue(value);
        app.onCharacteristicChanged(gatt, notify, value);
    }
}
