/*
 * Accounts, tokens and bound mowers are kept in this process and every answer goes to the listener
 * through the main looper, where the cloud SDK works against its servers; registration and
 * password reset take any code without checking it.
 */
package com.gizwits.gizwifisdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.gizwits.gizwifisdk.enumration.GizUserAccountType;
import com.gizwits.gizwifisdk.enumration.GizWifiConfigureMode;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.enumration.GizWifiGAgentType;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// Stand-in for the cloud SDK, which is not served here: accounts and mowers live in memory, and
// every answer is posted to the main thread for the listener set last.
public class GizWifiSDK {

    /** How long AirLink onboarding takes before the new mower is on the cloud. */
    private static final long ONBOARDING_MS = 1000;

    private static final GizWifiSDK INSTANCE = new GizWifiSDK();

    private static class Account {
        String password;
        final String uid;
        final String token = UUID.randomUUID().toString();
        final List<GizWifiDevice> devices = new ArrayList<>();

        Account(String password, String uid) {
            this.password = password;
            this.uid = uid;
        }
    }

    /** An answer for the listener that is set when it is delivered. */
    private abstract class Answer implements Runnable {
        @Override
        public void run() {
            if (listener != null) {
                answer(listener);
            }
        }

        abstract void answer(GizWifiSDKListener l);
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private GizWifiSDKListener listener;
    private boolean started;
    private String productKey;
    private Account loggedIn;
    private int lastId;

    private GizWifiSDK() {
    }

    public static GizWifiSDK sharedInstance() {
        return INSTANCE;
    }

    public void startWithAppInfo(Context context, ConcurrentHashMap<String, String> appInfo,
                                 List<ConcurrentHashMap<String, String>> productInfos,
                                 ConcurrentHashMap<String, String> cloudServiceInfo, boolean autoSetDeviceDomain) {
        started = true;
        if (productInfos != null && !productInfos.isEmpty()) {
            productKey = productInfos.get(0).get("productKey");
        }
    }

    public void setListener(GizWifiSDKListener listener) {
        this.listener = listener;
    }

    public void registerUser(String mail, String password, String code, GizUserAccountType accountType) {
        final Account account;
        if (TextUtils.isEmpty(mail) || TextUtils.isEmpty(password) || accounts.containsKey(mail)) {
            account = null;
        } else {
            account = new Account(password, "user" + (++lastId));
            accounts.put(mail, account);
        }
        post(new Answer() {
            @Override
            void answer(GizWifiSDKListener l) {
                if (account == null) {
                    l.didRegisterUser(GizWifiErrorCode.GIZ_SDK_FAILED, null, null);
                } else {
                    l.didRegisterUser(GizWifiErrorCode.GIZ_SDK_SUCCESS, account.uid, account.token);
                }
            }
        });
    }

    public void userLogin(String mail, String password) {
        Account found = mail == null ? null : accounts.get(mail);
        final Account account = found != null && found.password.equals(password) ? found : null;
        if (account != null) {
            loggedIn = account;
        }
        post(new Answer() {
            @Override
            void answer(GizWifiSDKListener l) {
                if (account == null) {
                    l.didUserLogin(GizWifiErrorCode.GIZ_SDK_FAILED, null, null);
                } else {
                    l.didUserLogin(GizWifiErrorCode.GIZ_SDK_SUCCESS, account.uid, account.token);
                }
            }
        });
    }

    public void resetPassword(String mail, String code, String newPassword, GizUserAccountType accountType) {
        Account account = mail == null ? null : accounts.get(mail);
        if (account != null) {
            account.password = newPassword;
        }
        final GizWifiErrorCode result = account != null ? GizWifiErrorCode.GIZ_SDK_SUCCESS : GizWifiErrorCode.GIZ_SDK_FAILED;
        post(new Answer() {
            @Override
            void answer(GizWifiSDKListener l) {
                l.didChangeUserPassword(result);
            }
        });
    }

    /**
     * Answers "running" at once and, ONBOARDING_MS later, success with a new mower listed for the
     * account logged in now. Fails without a ssid, before startWithAppInfo or with nobody logged in.
     */
    public void setDeviceOnboardingDeploy(String ssid, String key, GizWifiConfigureMode mode, String softAPSSIDPrefix,
                                          int timeout, List<GizWifiGAgentType> gAgentTypes, boolean bind) {
        final Account account = loggedIn;
        if (TextUtils.isEmpty(ssid) || !started || account == null) {
            post(new Answer() {
                @Override
                void answer(GizWifiSDKListener l) {
                    l.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_FAILED, null, null, null);
                }
            });
            return;
        }
        post(new Answer() {
            @Override
            void answer(GizWifiSDKListener l) {
                l.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING, null, null, null);
            }
        });
        // The Wi-Fi key, mode, timeout, module types and bind flag are ignored here: once the
        // checks pass, success comes after the fixed ONBOARDING_MS, while the cloud SDK passes the
        // ssid and key to the device and fails if the given timeout runs out.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                int id = ++lastId;
                final GizWifiDevice device = new GizWifiDevice(
                        String.format("02:00:00:00:%02X:%02X", (id >> 8) & 0xff, id & 0xff), "mower" + id);
                account.devices.add(device);
                new Answer() {
                    @Override
                    void answer(GizWifiSDKListener l) {
                        l.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_SUCCESS, device.getMacAddress(), device.getDid(), productKey);
                    }
                }.run();
            }
        }, ONBOARDING_MS);
    }

    /** Lists the mowers of the account with this uid and token. */
    public void getBoundDevices(String uid, String token) {
        Account found = null;
        for (Account account : accounts.values()) {
            if (account.uid.equals(uid) && account.token.equals(token)) {
                found = account;
            }
        }
        final List<GizWifiDevice> devices = found == null ? new ArrayList<GizWifiDevice>() : new ArrayList<>(found.devices);
        final GizWifiErrorCode result = found != null ? GizWifiErrorCode.GIZ_SDK_SUCCESS : GizWifiErrorCode.GIZ_SDK_FAILED;
        post(new Answer() {
            @Override
            void answer(GizWifiSDKListener l) {
                l.didDiscovered(result, devices);
            }
        });
    }

    GizWifiDevice findDevice(String did) {
        for (Account account : accounts.values()) {
            for (GizWifiDevice device : account.devices) {
                if (device.getDid().equals(did)) {
                    return device;
                }
            }
        }
        return null;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
