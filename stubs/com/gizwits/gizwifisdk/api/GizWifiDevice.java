package com.gizwits.gizwifisdk.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import standin.MowerStandIn;

// Stand-in for the cloud SDK, which is not served here: a mower on the in-memory cloud, backed by
// a device stand-in. Its replies come back on the main thread, and only while subscribed.
public class GizWifiDevice implements Parcelable {

    private final String macAddress;
    private final String did;
    private final MowerStandIn mower = new MowerStandIn();
    private GizWifiDeviceListener listener;
    private boolean subscribed;

    GizWifiDevice(String macAddress, String did) {
        this.macAddress = macAddress;
        this.did = did;
    }

    public String getDid() {
        return did;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setListener(GizWifiDeviceListener listener) {
        this.listener = listener;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /** The stand-in mower behind this device, for tests. */
    public MowerStandIn mower() {
        return mower;
    }

    /** The product secret is not checked here. */
    public void setSubscribe(String productSecret, final boolean subscribed) {
        this.subscribed = subscribed;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.didSetSubscribe(GizWifiErrorCode.GIZ_SDK_SUCCESS, GizWifiDevice.this, subscribed);
                }
            }
        });
    }

    /** Sends data.get("binary") to the mower; the caller may reuse the map afterwards. */
    public void write(ConcurrentHashMap<String, Object> data, final int sn) {
        Object binary = data.get("binary");
        if (!(binary instanceof byte[])) {
            return;
        }
        List<byte[]> replies = mower.handle(((byte[]) binary).clone());
        if (replies == null) {
            return;
        }
        for (final byte[] reply : replies) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The cloud sends data only to subscribers.
                    if (subscribed && listener != null) {
                        ConcurrentHashMap<String, Object> dataMap = new ConcurrentHashMap<>();
                        dataMap.put("binary", reply);
                        listener.didReceiveData(GizWifiErrorCode.GIZ_SDK_SUCCESS, GizWifiDevice.this, dataMap, sn);
                    }
                }
            });
        }
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    // Parcelled by did: unparcelling gives back the same device from the cloud.
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(did);
    }

    public static final Creator<GizWifiDevice> CREATOR = new Creator<GizWifiDevice>() {
        @Override
        public GizWifiDevice createFromParcel(Parcel source) {
            return GizWifiSDK.sharedInstance().findDevice(source.readString());
        }

        @Override
        public GizWifiDevice[] newArray(int size) {
            return new GizWifiDevice[size];
        }
    };
}
