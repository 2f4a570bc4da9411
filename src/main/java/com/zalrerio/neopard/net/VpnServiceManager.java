/*
 * Runs the app's VPN as an Android VpnService that drives a native stack through XlstackJNI and
 * mirrors its state to the UI through local broadcasts. onStartCommand sets up the stack once with
 * init, pushes image and cache settings, registers connectivity and soft access point receivers,
 * gathers device and operator details, then asks the stack to connect. The stack calls back into
 * XlstackConnected, which builds the tunnel interface and hands its descriptor over, and into
 * XlstackDisconnected, which may schedule a retry. Most state is static and shared with
 * MainActivity, the receivers and the handler runnables, so every callback sees one view of the
 * connection.
 */
package com.zalrerio.neopard.net;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.zalrerio.neopard.R;
import com.zalrerio.neopard.XlstackJNI;
import com.zalrerio.neopard.activities.MainActivity;
import com.zalrerio.neopard.model.Preference;
import com.zalrerio.neopard.widget.MainWidget;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.conn.util.InetAddressUtils;

public class VpnServiceManager extends VpnService {
	private static final String TAG = "Neopard-VpnServiceManager";

	/**
	 * Starting delay in milliseconds for a retry scheduled by XlstackDisconnected;
	 * RECOVERY_LIMIT_MSECS caps the doubled delay.
	 */
	public static final int DEFAULT_RECOVERY_DELAY = 3000;
	public static final int RECOVERY_LIMIT_MSECS = 300000;
	public static final String DEFAULT_VPN_SERVER_ADDRESS = "";
	public static final int DEFAULT_VPN_SERVER_PORT = 0;
	public static final String DEFAULT_VPN_CONFIG_FILE = "mux.conf";

	public static String mConfigFile = DEFAULT_VPN_CONFIG_FILE;
	public static String mServerAddress = DEFAULT_VPN_SERVER_ADDRESS;
	public static int mServerPort = DEFAULT_VPN_SERVER_PORT;

	public static String mApplicationName;
	public static String mDeviceId = null;
	public static String mIMSI = null;
	public static String mSimOperatorName = null;
	public static String mNetworkOperatorName = null;
	public static String mFilesAbsolutePath;
	public static String mCacheAbsolutePath;
	public static String mInterface = null;
	public static boolean mIsRoaming = false;

	public static PackageManager mPackageManager;
	public static Object mAsset;

	private static XlstackJNI mXlstackIface = null;
	private static XlstackJNI.XlstackConfig mSettings = new XlstackJNI.XlstackConfig();

	/**
	 * True once the stack accepted connect(); cleared by disconnectSelf. It does not mean the
	 * tunnel is up, which mIsVpnConnected tracks.
	 */
	private static boolean mIsStarted = false;
	private static boolean mIsVpnConnected = false;
	/**
	 * True while a drop may be retried; disconnect() and tunnel setup failures set it false so
	 * XlstackDisconnected does not reconnect after a local stop.
	 */
	private static boolean mRemoteDisconnect = true;
	private static boolean mHasSSLCA = false;
	private static boolean mSoftApRunning = false;
	/**
	 * Last known network state, kept so the listener acts only on a down-to-up or up-to-down
	 * change.
	 */
	private static boolean mNetworkIsUp = false;
	private static boolean mWifiAlertDisplayed = false;
	/**
	 * Grows from 3000 by doubling after each retry scheduled in XlstackDisconnected, capped at
	 * 300000, and is reset when a connect or tunnel start succeeds.
	 */
	private static int mRecoveryDelay = DEFAULT_RECOVERY_DELAY;

	private static ConnectivityManager mConnectivityManager = null;
	private static WifiManager mWifiManager = null;
	private static TelephonyManager mTelephonyManager = null;
	public static VpnServiceManager mVpnServiceManager = null;
	public static ActivityManager mActivityManager = null;
	public static Context mContext = null;
	
	/**
	 * Index-aligned with mMobileCountryCodes: fakeImsi finds a code here and returns the entry at
	 * the same index. Duplicates such as "CN" resolve to their first index, so "CN" at index 40
	 * yields "460".
	 */
	public static String[] mISOCountryCodes = 		{ "AF", "ZA", "AL", "DZ", "DE", "AD", "AO", "AG", "SA", "AR",
													  "AM", "AU", "AT", "AZ", "BS", "BH", "BD", "BB", "BE", "BZ",
													  "BT", "MM", "BY", "BO", "BA", "BW", "BN", "BR", "BG", "BF",
													  "BI", "BJ", "KH", "CM", "CA", "CV", "CF", "CL", "HK", "MO",
													  "CN", "CN", "TW", "CY", "CO", "KM", "CD", "CD", "CK", "KP",
													  "KR", "CR", "HR", "CU", "CI", "DK", "FO", "GL", "DJ", "DO",
													  "DM", "ES", "EE", "FJ", "FI", "FR", "PM", "MQ", "GP", "WF",
													  "NC", "PF", "RE", "GF", "GA", "GM", "GH", "GD", "GR", "GT",
													  "GN", "GQ", "GW", "GY", "GE", "HT", "HN", "HU", "IN", "IN",
													  "IN", "ID", "IQ", "IR", "IE", "IS", "IL", "IT", "JM", "JP",
													  "JP", "JO", "KZ", "KE", "KG", "KI", "KW", "LA", "LS", "LV",
													  "LB", "LR", "LY", "LI", "LT", "LU", "MK", "MG", "MY", "MW",
													  "MV", "ML", "MT", "MA", "MH", "MU", "MR", "MX", "FM", "MD",
													  "MC", "MN", "ME", "MZ", "NA", "NR", "NI", "NE", "NG", "NU",
													  "NO", "NZ", "NP", "OM", "UG", "UZ", "PK", "PW", "PA", "PG",
													  "PY", "NL", "CW", "MF", "AN", "AW", "PH", "PL", "PR", "PT",
													  "PE", "QA", "RO", "GB", "GB", "GI", "KY", "VG", "BM", "MS",
													  "AI", "TC", "SH", "FK", "RU", "RW", "CZ", "KN", "SM", "VC",
													  "LC", "SB", "SV", "WS", "ST", "RS", "SC", "SL", "SG", "SK",
													  "SI", "SO", "SD", "SS", "LK", "CH", "SR", "SE", "SZ", "SY",
													  "SN", "TJ", "TZ", "TD", "TH", "TL", "TG", "TO", "TT", "TN",
													  "TM", "TR", "TV", "UA", "UY", "VU", "VA", "VE", "VN", "YE",
													  "ZM", "ZW", "EG", "AE", "AE", "AE", "EC", "ER", "US", "US",
													  "US", "US", "US", "US", "US", "VI", "AS", "ET" };

	public static String[] mMobileCountryCodes = { "412", "655", "276", "603", "262", "213", "631", "344", "420", "722",
												   "283", "505", "232", "400", "364", "426", "470", "342", "206", "702",
												   "402", "414", "257", "736", "218", "652", "528", "724", "284", "613",
												   "642", "616", "456", "624", "302", "625", "623", "730", "454", "455",
												   "460", "461", "466", "280", "732", "654", "629", "630", "548", "467",
												   "450", "712", "219", "368", "612", "238", "288", "290", "638", "370",
												   "366", "214", "248", "542", "244", "208", "308", "340", "340", "543",
												   "546", "547", "647", "742", "628", "607", "620", "352", "202", "704",
												   "611", "627", "632", "738", "282", "372", "708", "216", "404", "405",
												   "406", "510", "418", "432", "272", "274", "425", "222", "338", "440",
												   "441", "416", "401", "639", "437", "545", "419", "457", "651", "247",
												   "415", "618", "606", "295", "246", "270", "294", "646", "502", "650",
												   "472", "610", "278", "604", "551", "617", "609", "334", "550", "259",
												   "212", "428", "297", "643", "649", "536", "710", "614", "621", "555",
												   "242", "530", "429", "422", "641", "434", "410", "552", "714", "537",
												   "744", "204", "362", "362", "362", "363", "515", "260", "330", "268",
												   "716", "427", "226", "234", "235", "266", "346", "348", "350", "354",
												   "365", "376", "658", "750", "250", "635", "230", "356", "292", "360",
												   "358", "540", "706", "549", "626", "220", "633", "619", "525", "231",
												   "293", "637", "634", "659", "413", "228", "746", "240", "653", "417",
												   "608", "436", "640", "622", "520", "514", "615", "539", "374", "605",
												   "438", "286", "553", "255", "748", "541", "225", "734", "452", "421",
												   "645", "648", "602", "424", "430", "431", "740", "657", "310", "311", 
												   "312", "313", "314", "315", "316", "332", "544", "636" }; 
		
	private boolean mNetworkStateListenerRegistered = false;
	private boolean mWifiApChangedReceiverRegistered = false;
	/**
	 * Created in a field initializer, so posted runnables run on the looper of the thread that
	 * builds the service.
	 */
	private Handler mHandler = new Handler();
	private boolean isPreferencesSaved = false;
	
	// to be updated by the broadcaster to main activity.
	private String mHost = null;
	private int mPort = 0;
	
	/**
	 * Publishes this instance as the static context as soon as the system creates it; onDestroy
	 * clears it.
	 */
	public VpnServiceManager() {
		super();
		mContext = this;
	}
	
	/**
	 * Builds the native stack only while mXlstackIface is null, so repeated starts reuse one
	 * instance per process. The constructor runs on a separate thread and join() waits for it, so
	 * the stack exists before the version variables are set. If the constructor fails,
	 * mXlstackIface stays null and the next call throws, which the catch only prints. The
	 * connected flag is refreshed on every call, so a session left over from an earlier service
	 * instance is still reported.
	 */
	public void init(Context context) {
		if (mXlstackIface == null) {
			mFilesAbsolutePath = context.getFilesDir().getAbsolutePath();
			mCacheAbsolutePath = context.getCacheDir().getAbsolutePath();
			mPackageManager = context.getPackageManager();
			mAsset = context.getAssets();
			mVpnServiceManager = this;
			// The stack calls back through this instance, which broadcasts through its context.
			if (getBaseContext() == null) attachBaseContext(context.getApplicationContext());
			
			// Create the vpn object
	        Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					mXlstackIface = new XlstackJNI(mVpnServiceManager);
				}
			});
			
			try {
				thread.start();
		        thread.join();
		        // Send system information to the vpn. 
		        mXlstackIface.set_config_variable("system_version", Build.VERSION.RELEASE);
		        int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionCode;
		        mXlstackIface.set_config_variable("client_version", Integer.toString(version));
			}			
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// if there is a xlstack session connected already
		mIsVpnConnected = XlstackJNI.isVpnConnected();
	}

	/**
	 * Returns the first interface that is up, not loopback and not named with a p2p, tun or dummy
	 * prefix, and that holds a 4-byte (IPv4) address. Only mobile and Wi-Fi types are matched; any
	 * other type, no match or a SocketException gives "".
	 */
	public String getInterfaceName(int devicetype) {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); 
			// enumerate network interfaces
			if (interfaces != null) {
				while (interfaces.hasMoreElements()) {
					NetworkInterface iface = interfaces.nextElement();
					String ifname = iface.getName();

					// filter out the following
					if (iface.isLoopback() || !iface.isUp() || ifname.startsWith("p2p") || ifname.startsWith("tun") || ifname.startsWith("dummy"))
						continue;
					Log.i(TAG, "interface: " + iface);
					
					// filter out  unwanted interfaces
					if (devicetype == ConnectivityManager.TYPE_MOBILE || devicetype == ConnectivityManager.TYPE_WIFI) {
						Enumeration<InetAddress> ips = iface.getInetAddresses();
						if (ips != null) {
							while (ips.hasMoreElements()) {
								InetAddress ip = ips.nextElement();
								if (ip.getAddress().length == 4)
									return iface.getName();
							}
						}
					}
				}
			}
		} catch (SocketException e) { }
		return "";
	}
		
	/**
	 * Returns false while the soft access point runs or before onStartCommand has set the
	 * connectivity manager. As side effects it stores the chosen interface in mInterface and the
	 * roaming flag. Mobile counts as up once an IPv4 interface exists; Wi-Fi counts only when
	 * wifi_enabled is set in the settings; other network types return false.
	 */
	public Boolean isNetworkUp() {
		if (!mSoftApRunning && mConnectivityManager != null) {
			NetworkInfo netinfo = mConnectivityManager.getActiveNetworkInfo();
			if (netinfo != null && netinfo.isConnected()) {
				int devicetype = netinfo.getType();

				mInterface = getInterfaceName(devicetype);
				Log.i(TAG, "mInterface: " + mInterface);
				
				if (mInterface != "") {
					switch (devicetype) {
					case ConnectivityManager.TYPE_MOBILE:
						mIsRoaming = netinfo.isRoaming();
						return true;
					case ConnectivityManager.TYPE_WIFI:
						mIsRoaming = false;
						return mSettings.wifi_enabled;
					}
				}				
			}
		}
		return false;
	}
	
	public static void updateDefaultSettings(XlstackJNI.XlstackConfig settings) {
		mSettings = settings;
	}

	public static XlstackJNI getXlstackJNIObject() {
		return mXlstackIface;
	}
	
	/**
	 * Shows a one-button dialog; pressing Close stops the service.
	 */
	public void errorAlert(Context context, int message) {			
    	new AlertDialog.Builder(context)
	  	.setTitle(context.getString(R.string.app_name))
	  	.setMessage(context.getString(message))
	  	.setNeutralButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
	  		public void onClick(DialogInterface dialog, int whichButton) {
	  			stopSelf();
 			}
	    })
	  	.show();
	}
	
	/**
	 * Returns a three-digit mobile country code for use when the SIM gives no subscriber id. With
	 * a last known location it geocodes the country and looks it up in the paired tables; an
	 * unknown country, no address or an IOException gives "000".
	 */
	public String fakeImsi(Context context) {
		Geocoder gcd;
	    List<Address> addresses;

		try {
			if (MainActivity.mLastLocation != null) {
				gcd = new Geocoder(context, Locale.getDefault());
				addresses = gcd.getFromLocation(MainActivity.mLastLocation.getLatitude(), MainActivity.mLastLocation.getLongitude(), 1);

				if (addresses.size() > 0) {
					String CountryCode = addresses.get(0).getCountryCode();
					int index = Arrays.asList(mISOCountryCodes).indexOf(CountryCode);
					
					if (index != -1)
						return mMobileCountryCodes[index];
				}
			} else {
				// no known location, guess the country from the timezone
				int offset = TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
				
				if (offset >= -12 && offset < -2) return "310";
				if (offset >= 5) return "440";
			}
        } catch (IOException e) {
           	Log.e(TAG, "IOException");
           	e.printStackTrace();
        }
        
		return "000"; // fail
	}

	/**
	 * Returns START_STICKY only when a connect was attempted or a session already runs; every
	 * early exit returns START_NOT_STICKY. When the activity has not asked to connect, the state
	 * saved by the stack decides whether to resume.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Context context = getApplicationContext();
		if (context == null)
			return Service.START_NOT_STICKY;
		
		init(context);
		if (!MainActivity.mConnectVpn) {
			MainActivity.mConnectVpn = readState(false);
			if (!MainActivity.mConnectVpn)
				return Service.START_NOT_STICKY;
		}

		// Update image settings
		Preference preferences = new Preference(this);
		// A JPEG level of 100 turns all four compression flags off; the level is scaled by 40/100
		// with integer division, so 75 becomes 30 and 50 becomes 20.
		boolean compress = (preferences.getJpegCompressionLevel() != 100);
		mXlstackIface.set_config(Preference.DEFAULT_GZIP_COMPRESSION, compress, compress, compress, compress, preferences.getJpegCompressionLevel() * 40 / 100, preferences.isSslSupported(), preferences.isBackgroundDisabled(), preferences.getCacheSizeInMb(), preferences.isWifiEnabled());

		// Initialize all managers
		mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		// Register network and Wifi state changes
		if (!mNetworkStateListenerRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(mNetworkStateListener, intentFilter);
			mNetworkStateListenerRegistered = true;
		}

		if (!mWifiApChangedReceiverRegistered) {
			IntentFilter intentFilter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");			
			registerReceiver(mWifiApChangedReceiver, intentFilter);
			mWifiApChangedReceiverRegistered = true;
		}

		// read the current soft access point state through reflection
		try {
			Method isWifiApState = mWifiManager.getClass().getMethod("getWifiApState");
			int state = (Integer) isWifiApState.invoke(mWifiManager);
			if (state > 10) state -= 10;
			mSoftApRunning = (state == 3);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		// check the current network state
		mNetworkIsUp = isNetworkUp();

		mApplicationName = getApplicationContext().getString(R.string.app_name);

		// The device id is computed once per process. Without a telephony id, the Wi-Fi MAC is
		// used only when Wi-Fi is enabled in the settings; otherwise the service clears the
		// connect request, shows an alert and stops starting.
		if (mDeviceId == null) {
			mDeviceId = mTelephonyManager.getDeviceId();
			if (mDeviceId == null) {
				try {
					if (!mSettings.wifi_enabled) throw new Exception("");

					mDeviceId = mWifiManager.getConnectionInfo().getMacAddress();
					if (mDeviceId == null) throw new Exception("");
				} catch (Exception e) {
					MainActivity.mConnectVpn = false;
					errorAlert(MainActivity.mContext, R.string.no_modem);
					return Service.START_NOT_STICKY;
				}
			}
		}

		// A repeated start does not reconnect; if the tunnel is up it rebroadcasts the stored host
		// and port so a new activity sees the current state.
		if (mIsStarted) {
			Log.w(TAG, "Service already started for uid " + mDeviceId);

			if (mIsVpnConnected) {
				broadcastStateMessage("CONNECTED", mPort, mHost);
				broadcastStatsMessage(0);
			}
		} else {
			mIMSI = mTelephonyManager.getSubscriberId();
			if (mIMSI == null) mIMSI = "";
			// An absent or empty subscriber id is replaced by the country code fakeImsi derives.
			if (mIMSI.isEmpty()) mIMSI = fakeImsi(context);

			mSimOperatorName = mTelephonyManager.getSimOperatorName();
			if (mSimOperatorName == null) mSimOperatorName = "";

			mNetworkOperatorName = mTelephonyManager.getNetworkOperatorName();
			if (mNetworkOperatorName == null) mNetworkOperatorName = "";
			
			mHasSSLCA = hasSSLCA();
	        // Without a usable network no connect is tried; the toast shows once per process and
	        // only when Wi-Fi is disabled in the settings. The connectivity listener starts a
	        // recovery later when the network comes up.
	        if (!mNetworkIsUp) {	  
	        	// display public toast alert
	        	if (!mSettings.wifi_enabled && !mWifiAlertDisplayed) {	        		
	        		Toast toast = Toast.makeText(this, getApplicationContext().getResources().getString(R.string.toast_no_mobile_network_available), Toast.LENGTH_LONG);
	        		toast.show();
	        		mWifiAlertDisplayed = true;
	        	}
				return Service.START_NOT_STICKY;
	        }

			mRemoteDisconnect = true;
			// A zero return only means the stack accepted the request; the tunnel is built later
			// in XlstackConnected. A failure is broadcast as DISCONNECTED with the error code and
			// retried after the default delay.
			int ret = mXlstackIface.connect();
			if (ret == 0) {
				mIsStarted = true;
				mRecoveryDelay = DEFAULT_RECOVERY_DELAY; // reset to minimal value
				preferences.setVpnServiceRevoked(false);
			}
			else {
				Log.e(TAG, "Unable to connect xlstack: " + ret);
				broadcastStateMessage("DISCONNECTED", ret, "");
				mHandler.postDelayed(mConnectRecovery, DEFAULT_RECOVERY_DELAY);
			}
		}
		return Service.START_STICKY;
	}

	/**
	 * The system calls this when VPN permission is withdrawn; the revoked flag is stored, the
	 * widget shows disconnected, and the receivers are removed before the stack is stopped.
	 */
	@Override
	public void onRevoke() {
		Preference preference = new Preference(this);
		preference.setVpnServiceRevoked(true);
		preference.setVpnStateConnected(false);
		
		MainWidget.updateMainWidget(getApplicationContext(), false);
		
		if (mNetworkStateListenerRegistered) {
			unregisterReceiver(mNetworkStateListener);		
			mNetworkStateListenerRegistered = false;
		}

		if (mWifiApChangedReceiverRegistered) {
			unregisterReceiver(mWifiApChangedReceiver);		
			mWifiApChangedReceiverRegistered = false;			
		}

		disconnect();
	}

	@Override
	public void onDestroy() {
		disconnect();
		
		if (mNetworkStateListenerRegistered) {
			unregisterReceiver(mNetworkStateListener);		
			mNetworkStateListenerRegistered = false;
		}

		if (mWifiApChangedReceiverRegistered) {
			unregisterReceiver(mWifiApChangedReceiver);		
			mWifiApChangedReceiverRegistered = false;			
		}

		mContext = null;
	}

	/**
	 * A local stop: it blocks recovery, clears the connect request and the saved state, then stops
	 * the stack.
	 */
	public void disconnect() {
		mRemoteDisconnect = false;
		MainActivity.mConnectVpn = false;
		saveState(false);
		disconnectSelf();
	}

	/**
	 * Stops the stack without touching the recovery flag or the saved state, so a drop handled
	 * here can still be retried.
	 */
	private void disconnectSelf() {
		if (mIsStarted) {
			mIsStarted = false;
			mXlstackIface.stop();
		}
	}

	NetworkStateListener mNetworkStateListener = new NetworkStateListener();

	/**
	 * Turns connectivity broadcasts into up and down changes. An up change restarts the connection
	 * right away if the user wants the VPN and the last drop allows recovery. A down change stops
	 * the stack only when the intent carries the Wi-Fi preference action; a null intent, as sent
	 * by the access point receiver, never stops it.
	 */
	public class NetworkStateListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			if (MainActivity.mBootInProgress)
				return;
			
			NetworkInfo netinfo = null;
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				mConnectivityManager = cm;
				netinfo = mConnectivityManager.getActiveNetworkInfo();				
			}

			// A lost active network only updates the flag; the stack keeps running until it
			// reports its own disconnect.
			if (netinfo == null) {
				if (mNetworkIsUp) {
					mNetworkIsUp = false;
				}
			} else {
				int devicetype = netinfo.getType();
				if (devicetype != ConnectivityManager.TYPE_WIFI && devicetype != ConnectivityManager.TYPE_MOBILE) {
					Log.i(TAG, "ignore Network events for type: " + devicetype);
				} else if (isNetworkUp()) {
					if (!mNetworkIsUp) {
						mNetworkIsUp = true;
						if (mRemoteDisconnect && MainActivity.mConnectVpn) {
							mHandler.postDelayed(mConnectRecovery, 0);
                        }
					}
				} else if (mNetworkIsUp) {
					mNetworkIsUp = false;
					
					String ACTION_WIFI_PREF_CHANGED = "com.zalrerio.neopard.intent.action.WIFI_PREF_CHANGED";
					if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_WIFI_PREF_CHANGED)) {
						disconnectSelf();
					}
				}
			}
		}
	}

	/**
	 * Reads the access point state from the broadcast extra, defaulting to 0; 13 becomes 3 and
	 * counts as running, while 11 becomes 1 and does not. On a change it reruns the connectivity
	 * listener so isNetworkUp is checked again with the new flag.
	 */
	private final BroadcastReceiver mWifiApChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
				int state = intent.getIntExtra("wifi_state", 0);
				if (state >= 10) state -= 10;

				boolean running = (state == 3);
				if (mSoftApRunning != running) {
					mSoftApRunning = running;
					mNetworkStateListener.onReceive(context, null);
				}
			}
		}
	};

	/**
	 * Retry step posted by the listener, onStartCommand and XlstackDisconnected. It does nothing
	 * while a session is started, refreshes the operator details, unlike onStartCommand leaving an
	 * empty subscriber id empty, and reconnects. On failure it retries after a fixed 3000 ms for
	 * as long as the network stays up.
	 */
	private Runnable mConnectRecovery = new Runnable() {
		public void run() {
			if (mIsStarted) {
				Log.w(TAG, "Service already started");
				return;
			}

			mIMSI = mTelephonyManager.getSubscriberId();
			if (mIMSI == null) mIMSI = "";

			mSimOperatorName = mTelephonyManager.getSimOperatorName();
			if (mSimOperatorName == null) mSimOperatorName = "";

			mNetworkOperatorName = mTelephonyManager.getNetworkOperatorName();
			if (mNetworkOperatorName == null) mNetworkOperatorName = "";

			mHasSSLCA = hasSSLCA();

			mRemoteDisconnect = true;
			int ret = mXlstackIface.connect();
			if (ret == 0) {
				mIsStarted = true;
			} else {
				if (isNetworkUp())
					mHandler.postDelayed(mConnectRecovery, DEFAULT_RECOVERY_DELAY);
			}
		}
	};

	/**
	 * Posted with no delay so the stack stops later on the handler's thread rather than inside the
	 * callback that posts it.
	 */
	private Runnable mDisconnect = new Runnable() {
		public void run() {
			disconnectSelf();
		}
	};

	public void setPreferenceSaved(boolean val){
		this.isPreferencesSaved = val;
	}
	
	public boolean isPreferenceSaved(boolean val){
		return this.isPreferencesSaved;
	}
	
	/**
	 * True only between a successful tunnel start in XlstackConnected and the next
	 * XlstackDisconnected.
	 */
	public static boolean isConnected() {
		return mIsVpnConnected;
	}

	public static boolean isStarted() {
		return mIsStarted;
	}

	/**
	 * Reports whether the certificate named by the stack's ssl_cert variable is in the Android CA
	 * store. The first and last characters of the value are dropped before it is used as a path,
	 * so a value wrapped in quotes yields a bare path. The listed exceptions give false; any other
	 * exception reaches the caller.
	 */
	public boolean hasSSLCA() {
	    boolean gotCert = false;

	    try {
	    	String fname = mXlstackIface.get_config_variable("ssl_cert", 0);
	    	fname = fname.substring(1, fname.length() - 1);
	        InputStream is = new FileInputStream(new File(fname));
	        CertificateFactory cf = CertificateFactory.getInstance("X509");
	        X509Certificate x509 = (X509Certificate)cf.generateCertificate(is);

	        KeyStore ks = KeyStore.getInstance("AndroidCAStore");
	        ks.load(null, null);
	        for (Enumeration<String> certs = ks.aliases(); certs.hasMoreElements();) {
	            String alias = certs.nextElement();
	            X509Certificate certificate = (X509Certificate)ks.getCertificate(alias);
	            if (x509.equals(certificate)) {
	            	gotCert = true;
	                break;
	            }
	        }
	    } catch (KeyStoreException e) {
	    	Log.e(TAG, "KeyStoreException");
	    } catch (CertificateException e) {
	    	Log.e(TAG, "CertificateException");
	    } catch (IOException e) {
	    	Log.e(TAG, "IOException");
	    } catch (NoSuchAlgorithmException e) {
	    	Log.e(TAG, "NoSuchAlgorithmException");
	    }

	    return gotCert;
	}
	
    /**
     * Packs the four address bytes big-endian into an int; masking each byte with 0xFF keeps
     * values above 127 from sign-extending. The cast expects the string to resolve to an IPv4
     * address.
     */
    public int ipv4ToInt(String ipv4) throws UnknownHostException {
        Inet4Address a = (Inet4Address) InetAddress.getByName(ipv4);
        byte[] b = a.getAddress();
        int address = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16)
                | ((b[2] & 0xFF) << 8) | ((b[3] & 0xFF) << 0);
        return address;
    }

    public boolean isNetworkClassA(String ipv4) throws UnknownHostException {
        int ip = ipv4ToInt(ipv4);
        int midMask = (255 << 24);
        if((10 << 24) == (ip & midMask)) return true;
        return false;
    }
    
    public boolean isNetworkClassB(String ipv4) throws UnknownHostException {
        int ip = ipv4ToInt(ipv4);
        int midMask = (4095 << 20);
        if(((172 << 24) | (16 << 16)) == (ip & midMask)) return true;
        return false;
    }

    public boolean isNetworkClassC(String ipv4) throws UnknownHostException {
        int ip = ipv4ToInt(ipv4);
        int midMask = (65535 << 16);
        if(((192 << 24) | (168 << 16)) == (ip & midMask)) return true;
        return false;
    }
    
    /**
     * Returns the first non-loopback IPv4 address in interface order, skipping tun interfaces so
     * the tunnel's own address is never picked; "" if none.
     */
    public String getIPv4Address() throws SocketException {
    	List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface intf : interfaces) {
        	// ignoring vpn tunnel interfaces
        	if (intf.getName().startsWith("tun")) continue;
        	
	        List<InterfaceAddress> addressList = intf.getInterfaceAddresses();
	        for (InterfaceAddress address : addressList) {
	        	InetAddress inetAddress = address.getAddress();
	
	            if (!inetAddress.isLoopbackAddress()) {
	            	String sAddr = inetAddress.getHostAddress();
	            	boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
	            	if (isIPv4) return sAddr;
	            }
	        }
        }    
        return "";
    }
	
	/**
	 * Local broadcasts reach only receivers in this process, such as the main activity.
	 */
	private void broadcastStatsMessage(int uid) {
		try {
			Intent intent = new Intent("stats");
			intent.putExtra("uid", uid);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} catch (Exception e) {
			Log.e(TAG, "broadcastStateMessage failed: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * For CONNECTED the reason field carries the server port and msg the host; for DISCONNECTED it
	 * carries the stack's code.
	 */
	private void broadcastStateMessage(String state,int reason, String msg) {
		try {
			Intent intent = new Intent("state");
			intent.putExtra("state", state);
			intent.putExtra("reason", reason);
			intent.putExtra("msg", msg);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} catch (Exception e) {
			Log.e(TAG, "broadcastStateMessage failed: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Called by the native stack once its server session is up. It stores host and port for later
	 * rebroadcasts, turns off ssl_convert when the CA is not installed, pushes the settings, and
	 * builds the tunnel only if none exists. Any exception, like a null descriptor, blocks
	 * recovery, marks the service revoked and posts a stop.
	 */
	public void XlstackConnected(String host, int port) {
		try {
			mRemoteDisconnect = true;
			mHost = host;
			mPort = port;
	
			if (!mHasSSLCA) mSettings.ssl_convert = false;
	
			Log.i(TAG, "uid " + mDeviceId + " connected to " + host + ":" + port);
			mXlstackIface.set_config(mSettings);
	
			if (!mIsVpnConnected) {
				boolean connectOnShutdown = false;
	
				// special case for Sprint on kitkat.
		        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
		            try {
		                Class<?> c = Class.forName("android.os.SystemProperties");
		                Method get = c.getMethod("get", String.class);
		                connectOnShutdown = ((String)get.invoke(c, "ro.carrier")).equalsIgnoreCase("SPRINT");
		                if (!connectOnShutdown)
		                    connectOnShutdown = ((String)get.invoke(c, "ro.cdma.home.operator.alpha")).equalsIgnoreCase("SPRINT");
		            } catch (Exception e) {
		                Log.e(TAG, "sprint check failed: " + e.getLocalizedMessage());
		                e.printStackTrace();
		            }
		        }
		        
				String hostAddress = getIPv4Address();
				if (!connectOnShutdown) {
					// if not running on sprint, pick a tunnel address outside
					// the private network class of the current address.
					if (isNetworkClassA(hostAddress) || isNetworkClassB(hostAddress)) {
						hostAddress = "192.168.0.123";
					} else {
						hostAddress = "10.0.0.123";
					}
				}
	
				Builder builder = new Builder();
				builder.addAddress(hostAddress, 32);
				builder.addRoute("0.0.0.0", 0); // default IPv4 route
				builder.addRoute(Inet6Address.getByName("::"), 0);  // default IPv6 route
				builder.setSession(mApplicationName); // session name shown to the user
				builder.setMtu(1500);
				// The platform returns null here when the app is not prepared to run a VPN.
				// detachFd passes ownership of the descriptor to the native stack, so the
				// descriptor object no longer closes it.
				ParcelFileDescriptor pfd = builder.establish();
				if (pfd != null) {
					int ret = mXlstackIface.start(pfd.detachFd());
					if (ret == 0) {
						mRecoveryDelay = DEFAULT_RECOVERY_DELAY; // reset to minimal value 
						mIsVpnConnected = true;
						saveState(true); // Save the state as TRUE
						broadcastStateMessage("CONNECTED", port, host);
						broadcastStatsMessage(0);
					}
					else {
						Log.e(TAG, "Unable to start xlstack (ret) : " + ret);
						broadcastStateMessage("DISCONNECTED", ret, "");
					}
				} else {
					Log.e(TAG, "ParcelFileDescriptor is null");
					mRemoteDisconnect = false; // no need to recovery, this is permission issue.
					
					if (MainActivity.mContext != null) {
						Preference preference = new Preference(MainActivity.mContext);
						preference.setVpnServiceRevoked(true);
					}
					mHandler.postDelayed(mDisconnect, 0);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "XlstackConnected failed: " + e.getLocalizedMessage());
			e.printStackTrace();
			mRemoteDisconnect = false;
			
			if (MainActivity.mContext != null) {
				Preference preference = new Preference(MainActivity.mContext);
				preference.setVpnServiceRevoked(true);
			}
			mHandler.postDelayed(mDisconnect, 0);
		}
	}

	/**
	 * Called by the stack when the session ends. The stop is posted at delay 0, ahead of any retry
	 * whose delay is at least 3000 ms, so the session is no longer marked started when the retry
	 * runs. Codes at or above ERROR_NEED_UPGRADE never retry.
	 */
	public void XlstackDisconnected(int reason, String msg) {
		mIsVpnConnected = false;
		broadcastStateMessage("DISCONNECTED", reason, msg);

		boolean recover = false;
		if (isNetworkUp() && MainActivity.mConnectVpn && mRemoteDisconnect && reason < XlstackJNI.ERROR_NEED_UPGRADE)
			recover = true;

		mHandler.postDelayed(mDisconnect, 0);

		if (recover) {
			mHandler.postDelayed(mConnectRecovery, mRecoveryDelay);
			// The delay doubles after each scheduled retry: 3000, 6000, 12000 and so on, until
			// 384000 is clamped to 300000.
			if ((mRecoveryDelay *= 2) > RECOVERY_LIMIT_MSECS)
				mRecoveryDelay = RECOVERY_LIMIT_MSECS;
		}
	}
	
	public void XlstackStatsUpdated(int uid) {
		broadcastStatsMessage(uid);
	}
	
	/**
	 * The state is kept by the native stack; readState in onStartCommand uses it to resume a
	 * connection the activity did not request.
	 */
	public void saveState(boolean state) {
		mXlstackIface.set_saved_state(state);
	}

	public boolean readState(boolean defaultState) {
		return mXlstackIface.get_saved_state(defaultState);
	}
	
	/**
	 * Returns 0 when the package cannot be found.
	 */
	public static int getVersionCode(Context context){
	    PackageManager manager = context.getPackageManager();
	    int code = 0;

	    PackageInfo info;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
		    code = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	    return code;
	}
	
	/**
	 * Opens the app's page in the store app and falls back to the store's web page when no
	 * activity handles the store scheme.
	 */
	public void updateAppFromTheStore(Context context){
	    final String appPackageName = context.getPackageName(); 
	    try {
	        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
	    } catch (ActivityNotFoundException anfe) {
	        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
	    }
	}
}
