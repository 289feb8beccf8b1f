// Stand-in for the ID-card reader's Bluetooth link: a Robolectric shadow of BluetoothDevice whose
// RFCOMM socket has the CardReader in range at that address at its far end; with none there, the
// socket's connect fails.
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ReaderDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    /** The phone is bonded to this reader, and to it alone. */
    public static void bond(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Shadows.shadowOf(device).setName(name);
        Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    /**
     * The uuid is ignored, so any service reaches the reader; a real device connects only to a
     * service registered under that UUID.
     */
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket link = Shadow.extract(socket);
        CardReader reader = CardReader.IN_RANGE.get(device.getAddress());
        if (reader == null) {
            link.setConnectException(new IOException("no reader at " + device.getAddress()));
            socket.close();
        } else {
            // what the app writes reaches the reader at once, as on a real socket, with no flush
            PipedInputStream fromApp = new PipedInputStream(4096);
            link.setOutputStream(new PipedOutputStream(fromApp) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    super.write(b, off, len);
                    flush();
                }
            });
            reader.attach(fromApp, link.getInputStreamFeeder());
        }
        return socket;
    }
}
