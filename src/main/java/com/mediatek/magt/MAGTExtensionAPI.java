/*
 * Static client for one extension service. InitServiceExtension must run first: it binds the
 * service and copies identity data from the provider cache into a new cache. It derives the
 * license from a fixed app id, registers, and stores the returned MagtExtension in shared
 * static state. Every other call forwards to that stored interface. They return -7 while nothing
 * is stored and -6 when the call throws, except GetEventReceiver, which returns null in both
 * cases, and SendConfigData, which returns nothing. State changes are reported to an optional
 * IConnectionState listener.
 */
package com.mediatek.magt;

import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Keep;

import com.mediatek.ipc.AppEventCallback;
import com.mediatek.ipc.MagtExtension;
import com.mediatek.magtlicense.AppIdHasher;

import java.security.MessageDigest;

@Keep
public final class MAGTExtensionAPI {
    /**
     * Set only after a registration that returns 0. Every forwarding method checks it, which is
     * why InitServiceExtension has to run before them.
     */
    static MagtExtension _extension = null;
    /**
     * Receives OnConnected after a successful registration and OnDisconnected from Release.
     */
    static IConnectionState _stateTracker = null;
    private static final MAGTService _service = new MAGTService();

    public static final String TAG = "MAGTExtensionAPI";
    private static final int ExtensionAppId = 10000;

    public static int InitServiceExtension(String serviceName, String clientTAG, byte[] appLicense) {
        return InitServiceExtension(serviceName, clientTAG, appLicense, null, 0);
    }

    /**
     * Returns -8 when validateLicense rejects the license, the registerApp result otherwise, and -6 when
     * anything inside the try throws.
     */
    public static int InitServiceExtension(
            String serviceName, String clientTAG, byte[] appLicense, IConnectionState stateTracker,
            int serviceId) {
        // Called outside the try block, so an exception here reaches the caller instead of
        // becoming -6.
        IMagtService svc = _service.bindService();
        int ret = 0;

        try {
            // Replaced even when registration later fails, so an earlier tracker stops receiving
            // events.
            _stateTracker = stateTracker;

            // Needs initMAGTData to have run; a null packageName here throws at the hash step and
            // the call returns -6.
            SystemInit init = MAGTInitProvider.initCache;
            MAGTInitCache cache = new MAGTInitCache();

            cache.packageName = init.packageName;
            cache.signature = init.signature;
            cache.clientDeathListener = init.clientDeathListener;

            cache.clientVersion = MAGTVersion.SDKVersion.ToString();
            cache.systemVersion = "";
            cache.tid = MAGTServiceAPI.getThreadId();
            cache.pid = MAGTServiceAPI.getProcessId();

            if (appLicense != null && appLicense.length != 0) {
                if (MAGTService.validateLicense(appLicense) != 0) { return -8; }

                cache.appLicense = appLicense.clone();

                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                if (messageDigest != null) {
                    // Hashes the fixed ExtensionAppId instead of a caller uid, so every extension
                    // client of a package derives the same license.
                    messageDigest.update(AppIdHasher.encode(ExtensionAppId));
                    messageDigest.update(cache.packageName.getBytes());

                    byte[] leftAlignHash = messageDigest.digest();

                    cache.appLicense = NativeLibHolder.instance != null
                            ? NativeLibHolder.instance.loadMAGTNativeLicData(cache, leftAlignHash)
                            : leftAlignHash;
                }
            } else {
                cache.appLicense = new byte[20];
            }

            // Missing identity values are replaced before registering so registerApp never
            // receives a null signature or death listener.
            if (cache.signature == null) {
                cache.signature = new byte[20];
            }

            if (cache.clientDeathListener == null) {
                cache.clientDeathListener = new Binder();
            }
            ret = svc.registerApp(serviceName, clientTAG, cache);
            if (ret == 0) {
                // Only a zero result continues to fetch the service. If getService or linkToDeath
                // throws, _extension may already be set while the call still returns -6.
                IBinder remote = svc.getService(serviceId);
                _extension = MagtExtension.Stub.asInterface(remote);
                ExtensionBinderDeathRecipient deathRecipient = new ExtensionBinderDeathRecipient();
                // serviceId is passed as the flags argument of linkToDeath.
                remote.linkToDeath(deathRecipient, serviceId);

                if (_stateTracker != null) {
                    _stateTracker.OnConnected();
                }
            }
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -6;
    }

    public static int RegisterAppEventCallback(AppEventCallback callback) {
        try {
            if (_extension == null) {
                return -7;
            }
            return _extension.register(callback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -6;
    }

    public static int UnregisterAppEventCallback(AppEventCallback callback) {
        try {
            if (_extension == null) {
                return -7;
            }
            return _extension.unregister(callback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -6;
    }

    public static IBinder GetEventReceiver(String serviceName) {
        try {
            if (_extension == null) {
                return null;
            }

            return _extension.getService(serviceName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Fire-and-forget: a missing extension and a thrown exception are both silent, and the caller
     * gets no status.
     */
    public static void SendConfigData(String component, String configData) {
        try {
            if (_extension != null) {
                _extension.setProperty(component, configData);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static int RegisterEventService(String targetKernAppIdStr, IBinder binder) {
        try {
            if (_extension == null) {
                return -7;
            }
            return _extension.attach(targetKernAppIdStr, binder);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -6;
    }

    public static int UnRegisterEventService(String strServiceName) {
        try {
            if (_extension == null) {
                return -7;
            }
            return _extension.query(strServiceName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -6;
    }

    /**
     * Sends OnDisconnected only after the release call returns without throwing. _extension stays
     * set, so later calls still reach the same interface instead of returning -7.
     */
    public static int Release() {
        try {
            if (_extension == null) {
                return -7;
            }
            int ret = _extension.getStatus();

            if (_stateTracker != null) {
                _stateTracker.OnDisconnected();
            }
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -6;
    }
}
