/*
 * Discovers devices on the local Wi-Fi by UDP broadcast. Each start command spawns a thread that
 * holds a Wi-Fi lock and binds port 61697. That thread starts a second one, which sends a masked
 * probe to port 61696 on the subnet broadcast address about once a second. The first thread
 * unmasks each reply, checks its header, and announces valid devices through a local
 * "elan_searched" broadcast. The search ends when the socket closes, from onDestroy or a 30 s
 * receive timeout, which releases the lock and broadcasts "elan_searched_end"; masking XORs bytes
 * with maskTable from a random offset carried in the last two bytes.
 */
package com.soldatra.clicksmartapp.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.soldatra.clicksmartapp.common.DataUtils;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.provider.ElanTable;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class SearchService extends Service {


    // Placeholder for the 1024-entry XOR mask table shared with the devices.
    private static final int[] maskTable = new int[1024];

    /**
     * Volatile because onDestroy sets it on the main thread while the search thread reads it.
     */
    private volatile boolean searchCancelled = false;
    /**
     * Kept so onDestroy can close it, which makes the blocked receive throw and ends the search
     * thread.
     */
    private volatile DatagramSocket socket = null;
    private WifiManager.WifiLock wifiLock = null;

    public SearchService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reset so that a new start after onDestroy can search again.
        searchCancelled = false;
        new Thread() {
            public void run() {
                WifiManager.WifiLock lock = null;
                DatagramSocket searchSocket = null;
                try {
                    LocalBroadcastManager.getInstance(SearchService.this)
                            .sendBroadcast(new Intent("elan_searched_start"));
                    final WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    lock = wifi.createWifiLock(getPackageName() + ".search_lock");
                    // Not reference counted, so a single release frees the lock no matter how
                    // often it was acquired.
                    lock.setReferenceCounted(false);
                    wifiLock = lock;
                    lock.acquire();
                    searchSocket = new DatagramSocket(61697);
                    socket = searchSocket;
                    // Covers onDestroy running before the socket was published: closing it here
                    // makes the next socket call throw and go to cleanup.
                    if (searchCancelled) searchSocket.close();
                    // Thirty seconds without any reply throws a SocketTimeoutException, which ends
                    // the search through the catch block.
                    searchSocket.setSoTimeout(30000);
                    searchSocket.setBroadcast(true);
                    final DatagramSocket probeSocket = searchSocket;
                    // Without DHCP info no broadcast address can be computed, so the search ends
                    // at once.
                    if (getBroadcastAddress(wifi) == null) throw new IOException();
                    new Thread() {
                        public void run() {

                            // Sends one probe per second until the socket is closed. Send
                            // errors are logged and the loop keeps going.
                            while (!probeSocket.isClosed()) {
                                try {
                                    byte[] probe = buildProbePacket();
                                    byte[] encryptedProbe = encrypt(probe);
                                    // encrypt works in place and returns the same array, so the
                                    // plain and masked probes both have 11 bytes.
                                    int length = probe.length;
                                    DatagramPacket packet = new DatagramPacket(encryptedProbe, length, getBroadcastAddress(wifi), 61696);
                                    if (searchCancelled) {
                                    }
                                    Log.d(getClass().toString(), "Sending broadcast");
                                    probeSocket.send(packet);
                                    // Paces probes at about one per second; a failed send skips
                                    // the sleep and retries at once.
                                    Thread.sleep(1000);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }.start();

                    byte[] receiveBuffer = new byte[1024];
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                        searchSocket.receive(packet);
                        // At least two bytes are required because decrypt reads the mask offset
                        // from the last two.
                        if (packet.getLength() < 2) {
                            continue;
                        }
                        byte[] message = decrypt(
                                packet.getData(), packet.getLength());
                        Log.d("SearchElan received", DataUtils.toHex(message));
                        if (isValidResponse(message)) {
                            Device3 device = new Device3(message, false);
                            broadcastFoundDevice(device);
                        }
                        Log.e(getClass().toString(), "Received response");
                    }
                } catch (Exception e) {
                    // Only an exception leaves the receive loop, so cleanup and the end broadcast
                    // happen here; closing the socket also stops the probe thread.
                    if (searchSocket != null)
                        searchSocket.close();
                    if (lock != null)
                        lock.release();
                    e.printStackTrace();
                    Log.e(getClass().toString(), "closed");
                    LocalBroadcastManager.getInstance(SearchService.this)
                            .sendBroadcast(new Intent("elan_searched_end"));
                }
            }
        }.start();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        searchCancelled = true;
        if (socket != null)
            socket.close();
        if (wifiLock != null)
            wifiLock.release();

        Log.e(getClass().toString(), "finished");

    }

    private byte[] buildProbePacket() {

        // Each random byte falls in 0 to 254, because Math.random() is always below 1.
        int part1 = ((int) (Math.random() * 255)) & 0xFF;
        int part2 = ((int) (Math.random() * 255)) & 0xFF;
        byte[] packet = new byte[]{(byte) 0xFF, (byte) 0xFA, (byte) 0xFA, (byte) 0xFF, (byte) part1, (byte) part2, (byte) 0x09, (byte) 0x80, (byte) 0x02, (byte) 0x00, (byte) 0x00};
        return packet;
    }

    private void broadcastFoundDevice(Device3 device) {
        Intent intent = new Intent("elan_searched");
        intent.putExtra("elan_data", device);
        // Tells receivers what ElanTable.getSaveStatus reports for this device.
        intent.putExtra("elan_exists", ElanTable.getSaveStatus(device));
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);
    }

    private boolean isValidResponse(byte[] message) {
        // Both alternatives require the same four-byte header and differ only in the big-endian
        // value of bytes 9 and 10, which must be 1 or 2.
        return ((message[0] & 0xFF) == 0xFF && (message[1] & 0xFF) == 0xFA
                && (message[2] & 0xFF) == 0xFA && (message[3] & 0xFF) == 0xFF
                && ((message[9] << 8 & 0xFF00) | (message[10] & 0xFF)) == 1) ||
                ((message[0] & 0xFF) == 0xFF && (message[1] & 0xFF) == 0xFA
                        && (message[2] & 0xFF) == 0xFA && (message[3] & 0xFF) == 0xFF
                        && ((message[9] << 8 & 0xFF00) | (message[10] & 0xFF)) == 2);

    }

    /**
     * Returns the subnet broadcast address computed from the netmask and the device ip
     * address, or null when the wifi manager has no DHCP info.
     *
     * @return the broadcast address, or null
     * @throws UnknownHostException
     */
    private InetAddress getBroadcastAddress(WifiManager wifi) throws UnknownHostException {
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp == null) {
            return null;
        }
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // DhcpInfo stores the first octet in the lowest byte, so shifting from the low end
        // produces the octets in network order.
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }

    byte[] encrypt(byte[] bytesToEncrypt) {

        // The offset stays below table length minus packet length so every masked index stays
        // inside the table; for an 11-byte probe it ranges from 0 to 1012.
        int offset = (int) (Math.random() * (maskTable.length - bytesToEncrypt.length));
        // The last two bytes are left unmasked because they are overwritten with the offset, high
        // byte first.
        for (int i = 0; i < bytesToEncrypt.length - 2; i++)
            bytesToEncrypt[i] = (byte) (bytesToEncrypt[i] ^ maskTable[i + offset]);

        bytesToEncrypt[bytesToEncrypt.length - 2] = (byte) (offset >> 8);
        bytesToEncrypt[bytesToEncrypt.length - 1] = (byte) (offset & 0xFF);
        return bytesToEncrypt;
    }

    byte[] decrypt(byte[] bytesToDecrypt, int packetLength) {
        // The mask offset is stored unsigned in the last two bytes
        int iOffset = ((bytesToDecrypt[packetLength - 2] & 0xFF) << 8 | (bytesToDecrypt[packetLength - 1] & 0xFF));
        int i = 0;
        while (i < packetLength) {
            // Once the index runs past the end of the table it wraps to 0, and an offset that
            // starts out of range also restarts at 0.
            if (iOffset >= maskTable.length || iOffset < 0) {
                iOffset = 0;
            }
            bytesToDecrypt[i] = (byte) ((int) (bytesToDecrypt[i] ^ maskTable[iOffset]));
            iOffset++;
            i++;
        }
        // The result is always 50 bytes long: longer replies are cut, and shorter ones are padded
        // with zero bytes.
        return Arrays.copyOfRange(bytesToDecrypt, 0, 50);
    }
}
