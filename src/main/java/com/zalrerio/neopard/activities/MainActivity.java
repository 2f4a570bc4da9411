/*
 * Hosts the app's main screen: a two-page, tabbed pager plus an action bar that switches the VPN
 * on and off and opens settings, support, bug reporting and statistics reset. onCreate passes the
 * stored preferences to the native stack, registers package, user-present and local "state"
 * receivers, and can start the first-run setup, which installs a CA certificate. onResume and the
 * connect action start or stop the VpnServiceManager service according to the stored connected
 * flag, and onActivityResult finishes the VPN-consent, certificate and device-admin requests.
 * Static fields share the live instance and the boot-time flags with the boot receiver, the
 * user-present receiver and other classes.
 */
package com.zalrerio.neopard.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.security.KeyChain;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.zalrerio.neopard.Debug;
import com.zalrerio.neopard.DevicePolicyBroadcastReceiver;
import com.zalrerio.neopard.R;
import com.zalrerio.neopard.XlstackJNI;
import com.zalrerio.neopard.model.CacheManager;
import com.zalrerio.neopard.model.Preference;
import com.zalrerio.neopard.net.VpnConfigDialog;
import com.zalrerio.neopard.net.VpnServiceManager;
import com.zalrerio.neopard.widget.MainWidget;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

/**
 * The activity implements Parcelable with a no-op writeToParcel and no CREATOR, so writing it to a
 * parcel stores nothing.
 */
@SuppressLint("ParcelCreator")
public class MainActivity extends FragmentActivity implements Parcelable, ActionBar.TabListener {

    // Activity return codes
    public static final int ACTIVITY_START_VPN = 0;
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
     * the VPN-consent, certificate-install and device-admin replies apart.
     */
    private static final int ACTIVITY_INSTALL_CERTIFICATE = 1;
    private static final int ACTIVITY_SET_ADMIN = 2;

    /**
     * Bundle key under which onSaveInstanceState stores mServerAddress and onRestoreInstanceState
     * reads it back.
     */
    public static final String SAVE_STATE_mServerAddress = "mServerAddress";
    public static final String DEFAULT_VPN_SERVER_ADDRESS = "";
    public static final int DEFAULT_VPN_SERVER_PORT = 0;
    public static final String DEFAULT_VPN_CONFIG_FILE = "mux.conf";

    private static final String TAG = "Neopard-MainActivity";

    /**
     * Only saved and restored across instance-state changes; nothing else in this class reads it.
     */
    private String mServerAddress;

  /**
   * Points to the live activity from onCreate and onResume until onDestroy sets it to null; the
   * state receiver checks it before logging or touching preferences.
   */
  @SuppressLint("ParcelCreator")
  public static MainActivity mContext;

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    /**
     * Set true by startVpnService and false by stopVpnService; onCreate also sets it when
     * VpnServiceManager.readState reports a saved running state.
     */
    public static boolean mConnectVpn = false;
    /**
     * Set by the boot receiver so that onActivityResult finishes the activity once the VPN-consent
     * step returns, leaving the VPN running without the UI.
     */
    public static boolean mQuitActivity = false;
    /**
     * Raised by the boot receiver and cleared in onResume.
     */
    public static boolean mBootInProgress = false;

    public TelephonyManager mTelephonyManager = null;
    public WifiManager mWifiManager = null;
    public ConnectivityManager mConnectivityManager = null;
    public VpnServiceManager mVpnServiceManager = null;
    public DevicePolicyManager mDevicePolicyManager = null;
    public ComponentName mCnDeviceAdmin = null;

    private VpnConfigDialog mVpnConfigDialog = null;
    private Menu mMenu = null;
    private ShareActionProvider mShareActionProvider;
    private Intent mVpnIntent = null;
    private Intent mVpnServiceManagerIntent = null;
    /**
     * Chooses between the "disconnected" and "connection failed" texts when the state receiver
     * sees a DISCONNECTED broadcast.
     */
    private boolean mWasConnected = false;
    public static Location mLastLocation;
    private InstalledApplicationHandler mInstalledApplicationHandler = null;
    
    private boolean mInstalledApplicationHandlerRegistered = false;
    private boolean mStateBroadcastReceiverRegistered = false;
    private boolean mUserPresentReceiverRegistered = false;
    
    private Debug mDebug = null;

    /**
     * Command that the user-present receiver runs at the next unlock; onResume sets it instead of
     * starting the VPN while the VPN cannot be started right away.
     */
    private int cmd_on_user_present = 0;
    public static final int CMD_ON_USER_PRESENT_NONE = 0;
    public static final int CMD_ON_USER_PRESENT_START_VPN = 1;
    
    /**
     * Set from the launch intent's "setup_required" extra; while true, onResume marks the VPN as
     * connected (unless revoked) and defers starting it to the next user-present broadcast.
     */
    public boolean setup_required = false;
    /**
     * Lock state captured when the certificate installer is launched; compared with the state
     * after it returns to decide whether the install added the lock.
     */
    public boolean mWasSecured = false;

    /**
     * Open Neopard support URL
     * 
     * @param context
     */
    private void openNeopardSupport(Context context)
    {
        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url)));
            // The caller passes the application context, which is not an activity, so a new task
            // flag is needed for startActivity to succeed.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (ActivityNotFoundException e)
        {
            Log.e(TAG, "Unable to open Neopard support url");
            e.printStackTrace();
        }
    }

    /**
     * The receivers are registered before the device-ID check because that check can return early;
     * the registration flags let onDestroy unregister exactly what was registered.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Publishes this instance through the static field so the static receivers and other
        // classes can reach it.
        mContext = this;

        Preference pref = new Preference(this);
        // Created for its constructor's side effects; the reference is not kept.
        new CacheManager(this);

        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mVpnServiceManager = new VpnServiceManager();
        // The service manager must be initialised before getXlstackJNIObject and readState are
        // used below.
        mVpnServiceManager.init(this);

        // Any JPEG level other than 100 turns on all four image and video options together. The
        // level is scaled to 40 by integer arithmetic: 100 gives 40 (with the options off), 75
        // gives 3000/100 = 30, and 33 gives 1320/100 = 13.
        boolean image = pref.getJpegCompressionLevel() != 100;
        VpnServiceManager.getXlstackJNIObject().set_config( //
                        Preference.DEFAULT_GZIP_COMPRESSION,
                        image, // image_responses
                        image, // image_requests
                        image, // compress_video
                        image, // convert_png
                        pref.getJpegCompressionLevel() * 40 / 100, // jpeg_compression_level
                        pref.isSslSupported(), // forge_ssl
                        pref.isBackgroundDisabled(), // disable_background_transfer
                        pref.getCacheSizeInMb(), // cache_size_mb 
                        pref.isWifiEnabled() // use_wan_over_wifi 
                );
        
        // Seeds the connected flag from the live service, so a disconnect that arrives first is
        // reported as "disconnected" and not "connection failed".
        mWasConnected = VpnServiceManager.isConnected();

        mVpnConfigDialog = new VpnConfigDialog(this);
        mInstalledApplicationHandler = new InstalledApplicationHandler(this);
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        mCnDeviceAdmin = new ComponentName(this, DevicePolicyBroadcastReceiver.class);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so the filter needs this data scheme to match
        // them.
        filter.addDataScheme("package");
        registerReceiver(mInstalledApplicationHandler, filter);
        mInstalledApplicationHandlerRegistered = true;
        
        IntentFilter filter1 = new IntentFilter(android.content.Intent.ACTION_USER_PRESENT);
        registerReceiver(mUserPresentReceiver, filter1);
        mUserPresentReceiverRegistered = true;

        LocalBroadcastManager.getInstance(this).registerReceiver(
                        mStateBroadcastReceiver, new IntentFilter("state"));
        mStateBroadcastReceiverRegistered = true;

        // Without a device ID the app can only work when WAN over Wi-Fi is allowed; otherwise
        // errorAlert shows a dialog whose button finishes the activity, and the layout is never
        // set up.
        if ((mTelephonyManager.getDeviceId() == null) && !pref.isWifiEnabled()) {// Check for null device ID.
            errorAlert(R.string.no_modem);
            return;
        }

        // Start VPN service after reboot.
        mConnectVpn = mConnectVpn || mVpnServiceManager.readState(false);

        // Restores mServerAddress before the layout and tabs are built.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        setContentView(R.layout.activity_main);

        final ActionBar actionBar = getActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // Create the adapter that will return a fragment for each of the primary sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The sort action belongs to the first page, so it is shown only while page 0 is selected.
        // Before onCreateOptionsMenu has stored mMenu, the change is ignored.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position)
            {
            	if(mMenu != null){
                    MenuItem mSortAction = mMenu.findItem(R.id.action_sort);                
            		if(position == 0){
            			mSortAction.setVisible(true);
            		}
            		else{
            			mSortAction.setVisible(false);
            		}
            	}
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by the adapter.
            // Also specify this Activity object, which implements the TabListener interface, as the
            // callback (listener) for when this tab is selected.
            actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)).setTabListener(this));
        }
        
        // During first-run setup, SSL support is switched on and the config dialog is shown; the
        // CA is installed only if the service manager reports none yet.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	if (extras.getBoolean("setup_required")){
        		setup_required = true;
        		pref.setSslSupported(true);
        		mVpnConfigDialog.show();
                if (!hasSSLCA() ) {
                	try {
						installSSLCA();
					} catch (CertificateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
        	}
		}
        // disable keyguard if the user selected that in settings
        if(pref.isKeyguardDisabled() == true){
        	// May start the device-admin request. In that case the keyguard is dismissed later,
        	// from onActivityResult.
        	keyguardDisable();
    	}
    }
    
    /*
     * if the user select to disable the screen lock, we use the device policy manager 
     * the add windowManager to dismiss the keyguard
     */
    public void keyguardDisable(){
        // Without device-admin rights the policy calls below are not allowed, so the else branch
        // first asks the user to grant admin. When that request returns RESULT_OK,
        // onActivityResult calls this method again.
        if (isDeviceAdmin()) {
        	try {
				// Lowers the required password quality and minimum length before the reset,
				// because resetPassword must meet the active policy. A failure is only logged, and
				// the window flag below is still set.
				mDevicePolicyManager.setPasswordQuality(mCnDeviceAdmin, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
				mDevicePolicyManager.setPasswordMinimumLength(mCnDeviceAdmin, 0);
	            mDevicePolicyManager.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
        	}catch (Exception e) {
        		Log.e(TAG, "resetPassword exception");
        		e.printStackTrace();
			}
            	
            // Set the flag to turn off the keyguard
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        else{
        	enableDeviceAdmin();
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Also run from onCreate with the same bundle, so the address is already set when the
        // layout is built.
        mServerAddress = savedState.getString(SAVE_STATE_mServerAddress);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before calling super so the key is in the bundle the framework keeps.
        outState.putString(SAVE_STATE_mServerAddress, mServerAddress);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Each receiver is unregistered only if its flag shows it was registered, because
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    @Override
    protected void onDestroy() {
        
        if(mStateBroadcastReceiverRegistered == true)
        {
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(mStateBroadcastReceiver);
        	mStateBroadcastReceiverRegistered = false;
        }    	
        if(mInstalledApplicationHandlerRegistered == true)
        {
            unregisterReceiver(mInstalledApplicationHandler);
            mInstalledApplicationHandlerRegistered = false;	
        }
        if(mUserPresentReceiverRegistered == true)
        {
            unregisterReceiver(mUserPresentReceiver);	
            mUserPresentReceiverRegistered = false;
        }
        if(mDebug != null)
        {
            mDebug.free();
            mDebug = null;
        }
        
        // Cleared so the receivers that test mContext skip their UI and preference work after the
        // activity is gone.
        mContext = null;

        // Refreshes the home-screen widget with the live service state rather than the stored
        // preference.
        MainWidget.updateMainWidget(this, VpnServiceManager.isConnected());

        super.onDestroy();
    };

    /**
     * Alerts user with an error message and quits app.
     * 
     * @param msgId
     *            the ID of the message string in resource.
     */
    public void errorAlert(int msgId) {
        // Every dialog built here ends the activity when its single button is pressed.
        new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getString(msgId))
                        .setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
    }

    /**
     * Retrieves the network status.
     * 
     * @return true if network working properly.
     */
    public Boolean isNetworkUp() {
        // Used by the state receiver so that a disconnect is logged only while the service is
        // started and the network is up.
        return mVpnServiceManager.isNetworkUp();
    }
    
    /**
     * Runs the pending command once per unlock. The command is reset to NONE afterwards, including
     * for values it does not handle, so a later unlock does nothing unless onResume queues it
     * again.
     */
    public BroadcastReceiver mUserPresentReceiver = new BroadcastReceiver(){
    	
        @Override
        public void onReceive(Context context, Intent intent) {
    		
        	if (intent != null && Intent.ACTION_USER_PRESENT.equals(intent.getAction())){

        	
	    			switch(cmd_on_user_present){
	    			case CMD_ON_USER_PRESENT_START_VPN:
	    				startVpnService();
	    				break;
	    			default:
	    				break;
	    			}

                cmd_on_user_present = CMD_ON_USER_PRESENT_NONE;
        	}
        }
    };

    /**
     * VpnService.prepare returns an intent only when the user still has to approve the VPN.
     * Otherwise onActivityResult is called directly with RESULT_OK, so both paths start the
     * service from the same place.
     */
    public void startVpnService() {
        mConnectVpn = true;
        mVpnIntent = VpnService.prepare(this);
        if (mVpnIntent != null) {
            startActivityForResult(mVpnIntent, ACTIVITY_START_VPN);
        } else {
            onActivityResult(ACTIVITY_START_VPN, RESULT_OK, null);       
        }
    }

    /**
     * Only clears the flag and tells the service manager to disconnect and stop; the caller
     * updates the stored state and the menu icon.
     */
    public void stopVpnService() {
        mConnectVpn = false;
        mVpnServiceManager.disconnect();
        mVpnServiceManager.stopSelf();
    }

    /**
     * Receives the service's local "state" broadcasts; a missing "reason" extra counts as 0,
     * meaning no reason.
     */
    private BroadcastReceiver mStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            int reason = intent.getIntExtra("reason", 0);

            if (state.equals("CONNECTED")) {
                if (!mWasConnected) {
                    mWasConnected = true;
                }
            } else if (state.equals("DISCONNECTED")) {
                // For example, reason 12 with an empty "msg" gives the message text followed by "
                // (12)", while a non-empty msg appears in the brackets instead of the number. With
                // reason 0, nothing is appended.
                if (VpnServiceManager.isStarted() && isNetworkUp()) {
                    String statusString = intent.getStringExtra("msg");
                    String errorString = getString(mWasConnected ? R.string.disconnected
                                    : R.string.connection_failed);
                    if (reason != 0) {
                        errorString = errorString + " (" + ("".equals(statusString) ? reason : statusString) + ")";
                    }
                    if (mContext != null) {
                    	Log.e(TAG, errorString);
                    }
                }

                if (mWasConnected) {
                    mWasConnected = false;
                }

                // Reason codes from 205 on are fatal: stop the VPN and mark it revoked.
                if (reason >= XlstackJNI.ERROR_NEED_UPGRADE) {
                    // The flag is already cleared inside stopVpnService; the stored revoked and
                    // not-connected flags below keep onResume and the boot receiver from
                    // restarting the VPN.
                    stopVpnService();
                    mConnectVpn = false;
                    
                    if (mContext != null) {
                        Preference pref = new Preference(mContext);
                        pref.setVpnServiceRevoked(true);
                        pref.setVpnStateConnected(false);
                        // An upgrade error sends the user to the store. On Lollipop and later a
                        // socket-protect error asks for a reboot, and any other fatal reason shows
                        // the broadcast's "msg" as a short toast.
                        if (reason == XlstackJNI.ERROR_NEED_UPGRADE) {
                            mVpnServiceManager.updateAppFromTheStore(mContext);
                        }
                        else if (reason == XlstackJNI.ERROR_PROTECT_SOCKET && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mVpnServiceManager.errorAlert(mContext, R.string.reboot_required);
                        }
                        else {
                            final String errorMessage = intent.getStringExtra("msg");
                            Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                // A revoked VPN always shows the start icon, so the menu no longer offers a stop
                // action.
                if (mContext != null) {
                    Preference pref = new Preference(mContext);
                    if (pref.isVpnServiceRevoked() && mMenu != null) {
                        MenuItem mConnectAction = mMenu.findItem(R.id.action_connect);
                        mConnectAction.setIcon(getResources().getDrawable(R.drawable.ic_launcher_start));
                    }
                }
            }
        }
    };
    
    public InstalledApplicationHandler getInstalledApplicationHandler(){
        return mInstalledApplicationHandler;
    }
    
    /**
     * Relaunches the activity at boot only if the VPN was left connected and not revoked. The
     * static flags tell onActivityResult to finish the activity after starting the VPN, and tell
     * onResume to defer the start while the screen is locked on versions before Lollipop.
     */
    public static class StartMyActivityAtBootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Preference pref = new Preference(context);
            if (!pref.isVpnServiceRevoked() && pref.isVpnStateConnected()) {
                mQuitActivity = true;
                mBootInProgress = true;
                Intent i = new Intent(context, MainActivity.class);
                // A receiver context is not an activity, so the new-task flag is needed for
                // startActivity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }
    
    public boolean hasSSLCA(){
        return mVpnServiceManager.hasSSLCA();
    }
    

    /*
     * check if the app is already a device admin so we can perform a reset operation 
     * on the phone lock.
     */
    private boolean isDeviceAdmin(){
    	// Checks the ComponentName built in onCreate, so it must not run before onCreate.
    	return mDevicePolicyManager.isAdminActive(mCnDeviceAdmin);
    }
    
    private void enableDeviceAdmin(){
    	
    	// Only asks for admin rights if they are missing; the reply arrives in onActivityResult as
    	// ACTIVITY_SET_ADMIN.
    	if(!isDeviceAdmin()){
    		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mCnDeviceAdmin);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.device_admin_description));
            startActivityForResult(intent, ACTIVITY_SET_ADMIN);
    	}
    }  
    
    /**
     * Reads the active password quality through reflection on an internal Android class. Any
     * reflection or parse failure, including a null result, returns false, meaning unsecured.
     */
    public boolean isDeviceSecured() {
    	
        int dpm_quality;
        boolean locked = false;
        String LOCKSCREEN_UTILS = "com.android.internal.widget.LockPatternUtils";
        try {
            Class<?> lockUtilsClass = Class.forName(LOCKSCREEN_UTILS);
            // Initialize an instance of LockPatternUtils
            Object lockUtils = lockUtilsClass.getConstructor(Context.class).newInstance(this);
            Method method = lockUtilsClass.getMethod("getActivePasswordQuality");
            dpm_quality = Integer.valueOf(String.valueOf(method.invoke(lockUtils)));

            // Weak biometric and every stronger quality count as a secured lock;
            // PASSWORD_QUALITY_UNSPECIFIED counts as unsecured.
            if (dpm_quality >= DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK)
            	locked = true;

        } catch (Exception e) {
            Log.e("reflectInternalUtils", "ex:" + e);
            locked = false;
        }
        return locked;
    }
    
    /**
     * When the device has no secure lock and the CA is missing, the install runs only after the
     * user confirms a dialog built on the config dialog's parent context. With a lock already set
     * and no CA, the install starts directly, and with a CA present nothing happens.
     */
    public void installSSLCA ( ) throws IOException, CertificateException{
    	
    	boolean locked = isDeviceSecured();
    	boolean certificate_installed = hasSSLCA();
    	if(!locked && !certificate_installed){
    		AlertDialog.Builder builder = new AlertDialog.Builder(VpnConfigDialog.mParentContext);
    		builder.setMessage(R.string.confirm_disable_keyguard).setTitle("Neopard");

    		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    			
	    		public void onClick(DialogInterface dialog, int id) {
	
	    			try {
						// Exceptions cannot leave the click listener, so they are only printed
						// here.
						doInstallSSLCA();
					} catch (CertificateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
	    		}
    		});
    		
    		AlertDialog dialog = builder.create();
    		dialog.show();
    	}
    	else if (!certificate_installed){
    		doInstallSSLCA();
    	}
    }
    
    private void doInstallSSLCA () throws IOException, CertificateException{
    	String fileName = VpnServiceManager.getXlstackJNIObject().get_config_variable("ssl_cert", 0);
    	// Drops the first and last character of the configured value before using it as a file
    	// path. For example, a 7-character value keeps characters 1 to 5. Values shorter than two
    	// characters throw StringIndexOutOfBoundsException.
    	fileName = fileName.substring(1,fileName.length()-1);
    	     	
        InputStream is = new FileInputStream(new File(fileName));
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        X509Certificate x509 = (X509Certificate) cf.generateCertificate(is);
        // The KeyChain install intent receives the DER-encoded certificate; the result comes back
        // as ACTIVITY_INSTALL_CERTIFICATE.
        Intent intent = KeyChain.createInstallIntent();
        intent.putExtra(KeyChain.EXTRA_CERTIFICATE, x509.getEncoded());
        intent.putExtra(KeyChain.EXTRA_NAME, "Neopard CA Cert");
        startActivityForResult(intent, ACTIVITY_INSTALL_CERTIFICATE);
        // Runs right after the installer is launched and before it returns, so it records the lock
        // state as it was before the install.
        mWasSecured = isDeviceSecured();
    }

    /**
     * The preference object is created once and shared by all three request branches.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        Preference pref = new Preference(this);
        switch (request) {
            case ACTIVITY_START_VPN:
                if (result == RESULT_OK) {
                    // Consent given, or prepare() found it already granted: the VPN service is
                    // started as a regular service.
                    mVpnServiceManagerIntent = new Intent(this, VpnServiceManager.class);
                    startService(mVpnServiceManagerIntent);
                }
                else
                {
                    // Consent refused: the VPN is marked revoked and not connected, so onResume
                    // and the boot receiver do not try again, and the menu shows the start icon.
                    stopVpnService();
                    mConnectVpn = false;
                    pref.setVpnServiceRevoked(true);
                    pref.setVpnStateConnected(false);
                    MenuItem mConnectAction = mMenu.findItem(R.id.action_connect);
                    mConnectAction.setIcon(getResources().getDrawable(R.drawable.ic_launcher_start));
                }
                
                // Set by the boot receiver, so a boot-time launch closes itself after the consent
                // step.
                if (mQuitActivity == true) {
                    mQuitActivity = false;
                    finish();
                }
                
                break;
            case ACTIVITY_INSTALL_CERTIFICATE:
                if (mVpnConfigDialog != null) {
                    if (result == RESULT_OK) {
                    	pref.setSslSupported(true);
                    	// true only when the phone wasn't secured before, but now it is secured
                    	pref.setPhoneLockedByUs(mWasSecured == false && isDeviceSecured());
                    	mVpnConfigDialog.setSslSupport(true);
                    }
                    else {
                        Log.e(TAG, "unable to install certificate");
                        pref.setSslSupported(false);
                        mVpnConfigDialog.setSslSupport(false);
                    }
                }
                break;
            case ACTIVITY_SET_ADMIN:
	        	if(result == RESULT_OK){
	        		// Now that admin rights are granted, calling keyguardDisable again applies the
	        		// policy changes instead of asking for admin a second time.
	        		keyguardDisable();
	        		pref.setKeyguardDisable(true);
	        		Toast.makeText(this, getResources().getString(R.string.toast_screen_lock_removed), Toast.LENGTH_LONG).show();        	
	        	}
        	break;
        }


	}

    /**
     * True while the keyguard restricts input, meaning the screen is locked.
     */
    boolean isScreenLocked() {
        KeyguardManager myKM = (KeyguardManager) this.getSystemService(KEYGUARD_SERVICE);
        return myKM.inKeyguardRestrictedInputMode();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
       
        // Sets the static reference again in case an earlier onDestroy cleared it.
        mContext = this;

        final Preference pref = new Preference(this);
        // The setup of the first run turns the VPN on unless it is revoked; later resumes keep the
        // stored state, so a VPN the user disconnected stays off.
        if (setup_required && pref.isVpnServiceRevoked() == false) {
            pref.setVpnStateConnected(true);
        }

        // The menu exists only after the first onCreateOptionsMenu, so on the first resume the
        // icon is set there instead.
        if(mMenu != null)
        {        
            MenuItem mConnectAction = mMenu.findItem(R.id.action_connect);
           
            if(pref.isVpnStateConnected() == true)
            {
                mConnectAction.setIcon(getResources().getDrawable(R.drawable.ic_launcher_stop));
            }
            else
            {
                mConnectAction.setIcon(getResources().getDrawable(R.drawable.ic_launcher_start));
            }
        }

        if (pref.isVpnStateConnected() == true) {
            // Starting is deferred to the next unlock during first-run setup, and after a boot
            // launch while the screen is locked on versions before Lollipop; otherwise each resume
            // with the stored connected flag calls startVpnService.
            if (setup_required || (mQuitActivity == true && isScreenLocked() && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
                cmd_on_user_present = CMD_ON_USER_PRESENT_START_VPN;
            }
            else {
                startVpnService();
            }
        }

        if (mBootInProgress == true) {
                mBootInProgress = false;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only the first menu passed in is kept, and later calls still inflate into the menu they
        // receive.
        if(mMenu == null)
        {
            mMenu = menu;
        }

        // The connect icon reflects the stored flag, not the live service, matching how onResume
        // and the connect action read it.
        getMenuInflater().inflate(R.menu.main, menu);
        
        MenuItem mConnectAction = menu.findItem(R.id.action_connect);
        Preference pref = new Preference(this);
        
        if(pref.isVpnStateConnected() == true)
        {
            mConnectAction.setIcon(getResources().getDrawable(R.drawable.ic_launcher_stop));
        }
        else
        {
            mConnectAction.setIcon(getResources().getDrawable(R.drawable.ic_launcher_start));
        }

        MenuItem item = menu.findItem(R.id.menu_item_share);
        mShareActionProvider = (ShareActionProvider) item.getActionProvider();
        Intent shareIntent = new Intent();
        shareIntent.setType("plain/text");
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_message));
        // The second setType replaces the first, so the share intent goes out as text/plain.
        shareIntent.setType("text/plain");
        setShareIntent(shareIntent);
        
        return true;
    }

    /** Call to update the share intent */
    private void setShareIntent(Intent shareIntent) {
        // Null until the share item's provider is read in onCreateOptionsMenu.
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res = true;
        Preference pref = new Preference(this);
        
        switch (item.getItemId()) {
            case R.id.action_sort:
                // Registered by a page fragment through setSortActionListener; with no listener,
                // pressing sort does nothing.
                if(mSortActionListener != null)
                {
                    mSortActionListener.onSortActionListener();
                }
            break;
            case R.id.action_clear_stats:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.ssl_alert_dialog_message)
                        .setTitle(R.string.ssl_alert_dialog_title);

                builder.setPositiveButton(R.string.ssl_alert_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Runs only when the user confirms; the negative button just closes the
                        // dialog.
                        VpnServiceManager.getXlstackJNIObject().clear_stats_by_uid(0);
                    }
                });
                
                builder.setNegativeButton(R.string.ssl_alert_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            case R.id.action_report_bug:
                // Frees an earlier Debug instance before creating a new one; onDestroy frees the
                // last one.
                if(mDebug != null){
                    mDebug.free();
                    mDebug = null;
                }
                
                mDebug = new Debug(this);
                
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[] {"bugs@vendor.example"});               
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));            
                // The attachment is the Debug file name under this app's content provider
                // authority.
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.zalrerio.neopard.provider/" + mDebug.getFileName()));
                startActivity(Intent.createChooser(emailIntent, getString(R.string.action_report_bug)));
                break;
            case R.id.action_setting:
                mVpnConfigDialog.show();
                break;
            case R.id.action_open_support:
                openNeopardSupport(this.getApplicationContext());
                break;
            case R.id.action_connect:
                // Toggles according to the stored connected flag rather than the live service; the
                // icon, the stored flag and the widget are updated together so they stay
                // consistent.
                if(pref.isVpnStateConnected() == false)
                {
                    startVpnService();                     
                    MenuItem mConnectAction = mMenu.findItem(R.id.action_connect);
                    mConnectAction.setIcon(getResources().getDrawable(R.drawable.ic_launcher_stop));
                    pref.setVpnStateConnected(true);
                    MainWidget.updateMainWidget(this, true);
                }
                else
                {
                    stopVpnService();                     
                    MenuItem mConnectAction = mMenu.findItem(R.id.action_connect);
                    mConnectAction.setIcon(getResources().getDrawable(R.drawable.ic_launcher_start));
                    pref.setVpnStateConnected(false);
                    MainWidget.updateMainWidget(this, false);
                }
                break;

            default:
                // Items not handled here go to the framework, and its result is returned.
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Builds the two pages lazily. Position 0 is the data-usage page and position 1 is the
     * data-control page. Any other position returns null.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            
            switch(position){
            case 0:
                fragment = new DataUsageControl();
            	break;
            case 1:
                fragment = new DataControlFragment();
            	break;
            default:
            	break;
            }

            return fragment;
        }

        /**
         * onCreate adds one action-bar tab per page from this count, so the tabs and the pager
         * stay the same length.
         */
        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale; positions other than 0 and 1 give
            // null.
            Locale l = Locale.getDefault();

            String s = null;
            switch (position) {
            case 0:
                s = getString(R.string.title_section1).toUpperCase(l);
            	break;
            case 1:
                s = getString(R.string.title_section2).toUpperCase(l);
            	break;
            }

            return s;
        }
    }

    /**
     * Inflates a layout chosen by the ARG_SECTION_NUMBER argument, which must be set: 0 gives the
     * control layout, 1 gives the summary layout, and any other value returns a null view.
     * SectionsPagerAdapter never creates it.
     */
    public static class DummySectionFragment extends Fragment {

        public static final String ARG_SECTION_NUMBER = "section_number";

        public DummySectionFragment()
        {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            int page_idx = getArguments().getInt(ARG_SECTION_NUMBER); 
            
            View rootView = null;
            
            switch(page_idx){
            case 0:
                rootView = inflater.inflate(R.layout.fragment_control, container, false);
            	break;
            case 1:
                rootView = inflater.inflate(R.layout.fragment_summary, container, false);
            	break;
            }

            return rootView;
        }
    }

    @Override
    public void onBackPressed() {
        // Moves the task to the background instead of finishing, so the activity and its
        // registered receivers stay alive.
        moveTaskToBack(true);
    }

    /**
     * The parcel carries no file descriptors, so the flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // do nothing
    }
        
    /**
     * A single listener slot: each set call replaces the previous listener, and
     * removeSortActionListener clears it so the sort action does nothing.
     */
    private SortActionListener mSortActionListener;
    
    public interface SortActionListener {
        public void onSortActionListener();
    }

    public void setSortActionListener(SortActionListener l){
        mSortActionListener = l;
    }

    public void removeSortActionListener(){
        mSortActionListener = null;
    }
}
