/*
 * Holds one device's network, identity and display data, built in three ways: decoded from a
 * discovery reply byte array, read from a cloud JSON entry, or restored from a Parcel. Equality
 * and hashing use only the MAC address, so copies of the same device from different sources
 * compare equal. Cloud status messages go through applyCloudUpdate, which looks up the stored
 * cloud copy in ElanTable, sets its connected flag, writes it back and broadcasts an intent.
 * writeToParcel and the Parcel constructor must handle fields in the same order, and fields they
 * skip come back at their declared defaults.
 */
package com.soldatra.clicksmartapp.model;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.provider.ElanTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Device3 implements Parcelable {


    public String ip;
    public String mac;
    /**
     * Default port; the byte-array constructor replaces it with 9999 only for broadcast replies.
     */
    public int port = 80;
    public String version;
    public String hostname;
    public int deviceType;
    public String label, modelName = "";
    public long timestamp = -1;
    public boolean active;
    public String group;
    public int channel, timeout = 60;
    public String firmwareUrl;

    public String serverAddress;
    public String ssid;

    public String wifiPassword;

    public String location, room, zone, category, icon, iconName;
    public int minValue, maxValue;
    public String brandName, categoryName;

    public String protocol = "rf";

    public boolean connected = true, isBroadcast = false;
    public long lastSeen = 0;
    /**
     * Space-separated signed decimal bytes, decoded by getRawBytes, e.g. "12 -3".
     */
    public String byteData = "";
    public String serial = "", firmware = "";

    public boolean enabled = false;
    public String note = "";
    /**
     * Set true by the JSON constructor; it is not parcelled, so a copy rebuilt from a Parcel
     * always has false.
     */
    public boolean fromCloud = false;

    // Stored in the elan table only (not parcelled).
    public int id = -1;
    public String apiVersion, devicesUrl, roomsUrl, tempSources, tempSchedules, currentTime;
    public boolean rfpm, rememberPassword;
    public long lastAuthRefresh;
    public int timezone;

    public Device3() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so a change to one method must be mirrored in the other or every later field is
     * misread.
     */
    protected Device3(Parcel in) {
        ip = in.readString();
        mac = in.readString();
        port = in.readInt();
        version = in.readString();
        hostname = in.readString();
        deviceType = in.readInt();
        label = in.readString();
        timestamp = in.readLong();
        active = in.readByte() != 0;
        group = in.readString();
        channel = in.readInt();
        firmwareUrl = in.readString();
        serverAddress = in.readString();
        ssid = in.readString();
        wifiPassword = in.readString();
        location = in.readString();
        room = in.readString();
        zone = in.readString();
        category = in.readString();
        icon = in.readString();
        iconName = in.readString();
        minValue = in.readInt();
        maxValue = in.readInt();
        brandName = in.readString();
        categoryName = in.readString();
        protocol = in.readString();
        connected = in.readByte() != 0;
        isBroadcast = in.readByte() != 0;
        lastSeen = in.readLong();
        byteData = in.readString();
        serial = in.readString();
        firmware = in.readString();
        modelName = in.readString();
        timeout = in.readInt();
        enabled = in.readByte() != 0;
        note = in.readString();
    }

    /**
     * Builds a device from a cloud list entry: label and mac are required and throw JSONException
     * if absent. connected is true when the key is missing, otherwise true only for a value above
     * 0. Other fields keep their defaults, such as port 80 and protocol "rf".
     */
    public Device3(JSONObject obj) throws JSONException {
        this.label = obj.getString("label");
        // The placeholder label is matched case-insensitively and replaced by a fixed display
        // name.
        if (label.equalsIgnoreCase("LABEL_NOT_SUPPORTED")) {
            label = "ELANRF";
        }
        this.mac = obj.getString("mac");
        connected = obj.has("connected") ? obj.getInt("connected") > 0 : true;
        active = true;
        fromCloud = true;
    }

    /**
     * Decodes a discovery reply; the array must hold at least 42 bytes for a broadcast reply and
     * 25 otherwise, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public Device3(byte[] ip, boolean isBroadcast) {
        this.isBroadcast = isBroadcast;

        // Bytes 11 to 13 form an unsigned 24-bit big-endian number; the masks stop sign extension
        // of negative bytes. Example: 0x00 0x01 0x2C gives 300.
        this.version =
                String.valueOf(
                        (((ip[11] << 16) & 0xff0000) | ((ip[12] << 8) & 0xff00) | (ip[13] & 0xff)));
        // Two or more digits become first.second.rest, so 300 gives "3.0.0" and 1234 gives
        // "1.2.34"; a single digit is kept as is.
        if (version.length() > 1) {
            version = version.charAt(0) + "." + version.charAt(1) + "." + version.substring(2, version.length());
        }

        deviceType = ip[14] & 0xff;

        // Each octet is masked with 0xff so a byte such as -64 prints as 192.
        this.ip = (ip[15] & 0xff) + "." + (ip[16] & 0xff) + "." + (ip[17] & 0xff) + "."
                + (ip[18] & 0xff);

        Log.d("search ip", this.ip);

        // Broadcast replies carry the MAC at bytes 36 to 41 and direct replies at bytes 19 to 24;
        // both are printed as upper-case hex pairs joined by colons.
        if (isBroadcast) {
            port = 9999;

            mac = String.format("%02X", ip[36] & 0xff) + ":"
                    + String.format("%02X", ip[37] & 0xff) + ":"
                    + String.format("%02X", ip[38] & 0xff) + ":"
                    + String.format("%02X", ip[39] & 0xff) + ":"
                    + String.format("%02X", ip[40] & 0xff) + ":"
                    + String.format("%02X", ip[41] & 0xff);
        } else {
            mac = String.format("%02X", ip[19] & 0xff) + ":"
                    + String.format("%02X", ip[20] & 0xff) + ":"
                    + String.format("%02X", ip[21] & 0xff) + ":"
                    + String.format("%02X", ip[22] & 0xff) + ":"
                    + String.format("%02X", ip[23] & 0xff) + ":"
                    + String.format("%02X", ip[24] & 0xff);
        }
    }

    /**
     * Only a stored device with this MAC and the cloud flag set is changed; if none exists nothing
     * is written or broadcast. Actions other than connected or disconnected leave the flag as it
     * was but still rewrite the row and send the broadcast.
     */
    public static void applyCloudUpdate(JSONObject msg) throws JSONException {
        Device3 dev = ElanTable.getByMacAndCloud(msg.getString("mac"), true);
        if (dev != null) {
            if (msg.getString("action").equalsIgnoreCase("connected")) {
                dev.connected = true;
            }
            if (msg.getString("action").equalsIgnoreCase("disconnected")) {
                dev.connected = false;
            }
            ElanTable.updateAvailable(dev);
            Application.getInstance()
                    .sendBroadcast(new Intent("CLOUD_DEVICE_UPDATE_IS_AVAILABLE"));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Device3 that = (Device3) o;

        // Two devices are equal when both MACs are null or the strings match exactly, which is
        // case-sensitive; this agrees with hashCode, so the class works as a set or map key.
        return !(mac != null ? !mac.equals(that.mac) : that.mac != null);

    }

    @Override
    public int hashCode() {
        return mac != null ? mac.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Two lines, label then IP; either may print as "null".
        return this.label + "\n" + ip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ip);
        dest.writeString(mac);
        dest.writeInt(port);
        dest.writeString(version);
        dest.writeString(hostname);
        dest.writeInt(deviceType);
        dest.writeString(label);
        dest.writeLong(timestamp);
        // Booleans travel as one byte, 1 for true, and are read back as true for any non-zero
        // value.
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeString(group);
        dest.writeInt(channel);
        dest.writeString(firmwareUrl);
        dest.writeString(serverAddress);
        dest.writeString(ssid);
        dest.writeString(wifiPassword);
        dest.writeString(location);
        dest.writeString(room);
        dest.writeString(zone);
        dest.writeString(category);
        dest.writeString(icon);
        dest.writeString(iconName);
        dest.writeInt(minValue);
        dest.writeInt(maxValue);
        dest.writeString(brandName);
        dest.writeString(categoryName);
        dest.writeString(protocol);
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeByte((byte) (isBroadcast ? 1 : 0));
        dest.writeLong(lastSeen);
        dest.writeString(byteData);
        dest.writeString(serial);
        dest.writeString(firmware);
        dest.writeString(modelName);
        dest.writeInt(timeout);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(note);
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<Device3> CREATOR = new Creator<Device3>() {
        @Override
        public Device3 createFromParcel(Parcel in) {
            return new Device3(in);
        }

        @Override
        public Device3[] newArray(int size) {
            return new Device3[size];
        }
    };

    /**
     * Splits byteData on single spaces and parses each token with Byte.parseByte, so "12 -3 127"
     * gives {12, -3, 127}. A token outside -128 to 127, a non-number, or an empty token from two
     * spaces in a row throws NumberFormatException.
     */
    public byte[] getRawBytes() {
        String[] strings = byteData.split(" ");
        byte[] bytes = new byte[strings.length];

        for (int i = 0; i < strings.length; i++) {
            bytes[i] = Byte.parseByte(strings[i]);
        }

        return bytes;
    }

    /**
     * Walks equal-length arrays and returns true at the first index where they differ, false when
     * every byte matches.
     */
    public static boolean bytesDiffer(byte[] a, byte[] b) {
        if (a.length == b.length) {
            for (int i = 0; i < a.length; i++) {
                if (a[i] != b[i]) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public enum SyncStatus {updated, saved, newest}

    /**
     * Serializable holder pairing a SyncStatus with a name and a timestamp that starts at -1; the
     * fields are package-private and reached through the accessors.
     */
    public static class SyncState implements Serializable{
        SyncStatus status;
        long timestamp = -1;
        String name;

        public SyncStatus getStatus() {
            return status;
        }

        public void setStatus(SyncStatus status) {
            this.status = status;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
