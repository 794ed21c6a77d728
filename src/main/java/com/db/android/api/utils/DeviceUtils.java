/*
 * Derives device identifiers from the telephony, settings and Wi-Fi services. getDeviceId takes
 * the first non-empty source in the order IMEI, ANDROID_ID, MAC address and passes it through
 * Md5Util.md5. getAppKey passes that result, the package name and AppConfig.getAppKey() through
 * Md5Util.md5 again. The IMEI, model and MAC lookups return an empty string rather than null when
 * there is no value.
 */
package com.db.android.api.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.db.android.api.AppConfig;

import java.net.NetworkInterface;
import java.net.SocketException;

public final class DeviceUtils {
	
	public static String getDeviceId(Context context) {
        // getImei and the settings lookup each run twice, once to test and once to use; the MAC
        // fallback is used even when it is empty.
        if (!TextUtils.isEmpty(DeviceUtils.getImei(context)))
            return Md5Util.md5(DeviceUtils.getImei(context));
        else if (!TextUtils.isEmpty(Secure.getString(context.getContentResolver(), "android_id")))
            return Md5Util.md5(Secure.getString(context.getContentResolver(), "android_id"));
        return Md5Util.md5(DeviceUtils.getMacAddress(context));
    }

    public static String getAndroidId(Context context) {
        return Md5Util.md5(Secure.getString(context.getContentResolver(), "android_id"));
    }

    public static String getAppKey(Context context) {
        // The three parts are concatenated with no separator before being passed to Md5Util.md5.
        return Md5Util.md5(DeviceUtils.getDeviceId(context) + context.getPackageName() + AppConfig.getAppKey());
    }
    
    /**
	 * 获取设备IMEI
	 */
	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception is printed and yields an empty string; spaces are removed from a
			// returned ID.
			String deviceId = tm.getDeviceId();
			if (deviceId != null && deviceId.length() > 0) {
				return deviceId.replace(" ", "");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * 获取设备型号
	 */
	public static String getDeviceName() {
		String model = android.os.Build.MODEL;
		if (model != null && model.length() > 0) {
			return model;
		}

		return "";
	}

	/**
	 * 获取wifi MacAddress
	 */
	public static String getMacAddress(Context context) {
		// The WifiManager path runs when DeviceInfo.getNetworkType returns a value equal to 0 or
		// the SDK is below M; otherwise the address is read from the wlan0 interface.
		if (DeviceInfo.getNetworkType(context).equals(0) || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {
				String macaddress = wi.getMacAddress();
				if (macaddress != null && macaddress.length() > 0) {
					return macaddress;
				}
			}
			return "";
		} else {
			try {
				final NetworkInterface networkInterface = NetworkInterface.getByName("wlan0");
				if (networkInterface != null) {
					byte[] address = networkInterface.getHardwareAddress();
					if (address != null && address.length > 0) {
						StringBuilder sb = new StringBuilder();
						for (byte b : address) {
							// Each byte becomes two upper-case hex digits plus a colon, so bytes
							// 0x02 and 0xAB build 02:AB:, which ends as 02:AB after the last colon
							// is removed.
							sb.append(String.format("%02X:", b));
						}
						if (sb.length() > 0) {
							sb.deleteCharAt(sb.length() - 1);
						}
						return sb.toString();
					}
				}
			} catch (final SocketException e) {
				e.printStackTrace();
			}
			return "";
		}
	}

}
