/*
 * Holds a camera's connection details, identity and display data, and can be passed between
 * Android components in a Parcel. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so adding or reordering a field needs the same change in both places.
 * The nested CameraType enum maps each camera kind to a string resource, and maps a displayed
 * label back to a kind.
 */
package com.soldatra.clicksmartapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.view.MjpegView;

import java.lang.ref.WeakReference;

public class CameraDevice implements Parcelable{

    public String host;
    public String user;
    public String password;
    public String path;
    public String url;
    public String token;
    public String deviceId;
    public String model;
    public String location;
    public String streamUrl;
    public String title;
    public CameraType cameraType;
    public long lastUpdated;
    public String description;
    public String label; // camera address (host[:port]), kept in rawUrl


    /* For mjpeg view */
    public transient WeakReference<MjpegView> viewRef;
    public int index;

    public CameraDevice(){}

    public CameraDevice(Parcel in){
        host = in.readString();
        user = in.readString();
        password = in.readString();
        path = in.readString();
        url = in.readString();
        token = in.readString();
        deviceId = in.readString();
        model = in.readString();
        location = in.readString();
        streamUrl = in.readString();
        title = in.readString();
        lastUpdated = in.readLong();
        // The type is sent as its enum name, so an unknown name here makes valueOf throw
        // IllegalArgumentException.
        cameraType = CameraType.valueOf(in.readString());
        label = in.readString();
    }

    @Override
    public String toString() {
        // Returns the title, which may be null.
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // description, index and viewRef are not written, so a device rebuilt from a parcel has
        // them at their defaults; cameraType must be non-null before writing.
        dest.writeString(host);
        dest.writeString(user);
        dest.writeString(password);
        dest.writeString(path);
        dest.writeString(url);
        dest.writeString(token);
        dest.writeString(deviceId);
        dest.writeString(model);
        dest.writeString(location);
        dest.writeString(streamUrl);
        dest.writeString(title);
        dest.writeLong(lastUpdated);
        dest.writeString(cameraType.toString());
        dest.writeString(label);
    }

    public static final Creator<CameraDevice> CREATOR = new Creator<CameraDevice>() {
        @Override
        public CameraDevice createFromParcel(Parcel source) {
            return new CameraDevice(source);
        }

        @Override
        public CameraDevice[] newArray(int size) {
            return new CameraDevice[size];
        }
    };

    public enum CameraType {
        ElkoEP,
        Axis,
        Foscam,
        Dahua,
        Nest,
        Custom;

        public int getLabelResId() {
            // Every constant has a case below, so the initial 0 is never returned.
            int valueId = 0;

            switch (this){
                case ElkoEP:
                    valueId = R.string.camera_type_elko_ep;
                    break;
                case Axis:
                    valueId = R.string.camera_type_axis;
                    break;
                case Foscam:
                    valueId = R.string.camera_type_foscam;
                    break;
                case Dahua:
                    valueId = R.string.camera_type_dahua;
                    break;
                case Nest:
                    valueId = R.string.camera_type_nest;
                    break;
                case Custom:
                    valueId = R.string.camera_type_custom;
                    break;
            }

            return valueId;
        }

        public static CameraType fromLabel(String label){
            // Compares the label with the string of each type in turn. A label matching none of
            // ElkoEP, Custom, Foscam, Dahua or Nest, including the Axis label itself, yields Axis.
            // For example, the text of R.string.camera_type_dahua gives Dahua, and any unmatched
            // text gives Axis. label must be non-null.
            return label.equals(Application.getStringById(R.string.camera_type_elko_ep)) ? ElkoEP
                    : label.equals(Application.getStringById(R.string.camera_type_custom)) ? Custom
                    : label.equals(Application.getStringById(R.string.camera_type_foscam)) ? Foscam
                    : label.equals(Application.getStringById(R.string.camera_type_dahua)) ? Dahua
                    : label.equals(Application.getStringById(R.string.camera_type_nest)) ? Nest
                    :Axis;
        }


    }

}
