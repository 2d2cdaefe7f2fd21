/*
 * A sticky Android service that owns the SDK's long-lived components and the preference-backed
 * settings that control them. startContext saves an SdkConfig into preferences and starts the
 * service. onStartCommand then pushes the stored debug flag into the static debug switches and
 * calls startOrRegister, which either runs InitializeTask or builds the components through
 * setupComponents. Static fields hold the application context, the current instance and cached
 * identifiers, so getInstance and the getters work without binding. stopContext, onDestroy and
 * stopIfIdle all lead to releaseComponents, and handlePhoneRestartState restarts the service while
 * the persisted run flag is still set.
 */
package velverix.activitysdk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import java.util.List;

import velverix.analytics.AppTracker;
import velverix.analytics.PackageEventReceiver;
import velverix.context.counthandler.CountHandler;
import velverix.context.data.DataHandler;
import velverix.context.monitor.ContextMonitor;
import velverix.context.storage.EventStore;
import velverix.context.utility.DebugFlags;
import velverix.context.utility.PrefUtil;
import velverix.data.core.DataConfig;
import velverix.ruleengine.core.RuleEngine;
import velverix.ruleengine.pushmanager.PushManager;

public class Api extends Service {

	private static String TAG = "Api";
	public static boolean DEBUG = false;

	private static Context appContext = null;
	private static Api instance = null;

	private ContextMonitor contextMonitor = null;
	private PushManager pushManager = null;
	private RuleEngine ruleEngine = null;
	private CountHandler countHandler = null;
	private AppTracker analyticsHandler = null;
	private DataHandler dataHandler = null;

	public static boolean isApiServiceStopped = true;
	public static String deviceIdVal = "";
	public static String androidIdVal = "";
	static boolean limitedTrackingChecked = false;
	public static boolean isPlayServiceWorking = true;
	public static boolean isLimitedTrackingFound = false;

	/**
	 * Checks the static cache first, then the "sdkDeviceId" preference; only when both are empty
	 * does it launch AdvertisingIdTask. That branch does not assign deviceIdVal itself, so a first
	 * call can return an empty string.
	 */
	public static String getDeviceId(Context context) {
		if (deviceIdVal == null || deviceIdVal.length() <= 0) {
			String deviceId = PrefUtil.getString("sdkDeviceId", context);
			if (deviceId != null && deviceId.length() > 0) {
				deviceIdVal = deviceId;
			} else {
				new AdvertisingIdTask(context).execute();
			}
		}
		return deviceIdVal;
	}

	/**
	 * Lookup order is the static cache, then the "sdkAndroidId" preference, then
	 * Settings.Secure.ANDROID_ID. A non-empty system value is written back to preferences so later
	 * runs skip the system lookup. A failure while reading Settings is swallowed and leaves the
	 * value unchanged.
	 */
	public static String getAndroidId(Context context) {
		if (androidIdVal == null || androidIdVal.length() <= 0) {
			String androidId = PrefUtil.getString("sdkAndroidId", context);
			if (androidId != null && androidId.length() > 0) {
				androidIdVal = androidId;
			} else {
				if (androidIdVal == null || androidIdVal.length() <= 0) {
					try {
						androidIdVal = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					} catch (Exception e) {
					}
				}

				if (androidIdVal != null && androidIdVal.length() > 0) {
					PrefUtil.putString("sdkAndroidId", androidIdVal, context);
				}
			}
		}
		return androidIdVal;
	}

	/**
	 * Starts LimitedTrackingTask and returns limitedTrackingChecked as it reads right after the
	 * task is launched.
	 */
	public static boolean getIsLimitedTracking(Context context) {
		new LimitedTrackingTask(context).execute();
		return limitedTrackingChecked;
	}

	@Override
	public void onCreate() {
		// Records the application context and the instance so the static accessors work before
		// onStartCommand runs.
		appContext = getApplicationContext();
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeats onCreate's assignments because getInstance calls this method on an object that
		// never went through onCreate.
		appContext = getApplicationContext();
		instance = this;
		// The persisted debug flag reaches the static switches before startOrRegister runs.
		boolean isSdkDebugAllowed = PrefUtil.getBoolean("debugallowedstate", appContext);
		DataConfig.setDebug(isSdkDebugAllowed);
		DebugFlags.setDebug(isSdkDebugAllowed);
		EventStore.setDebug(isSdkDebugAllowed);
		isApiServiceStopped = false;
		startOrRegister();
		// START_STICKY lets the system recreate the service after it is killed; the intent
		// argument is never read, so a null intent is harmless here.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so clients go through the static methods.
		return null;
	}

	/**
	 * The monitor, push manager and count handler are created only once and survive repeated
	 * calls. The rule engine, tracker and data handler are stopped and rebuilt on every call.
	 */
	public void setupComponents() {

		if (contextMonitor == null) {
			contextMonitor = new ContextMonitor(appContext);
		}

		if (pushManager == null) {
			pushManager = PushManager.getInstance(appContext);
			pushManager.setDebug(false);
			pushManager.setSilentMode(false);
			pushManager.start();
		}

		if (countHandler == null) {
			countHandler = new CountHandler(appContext);
			// The device id lookup is triggered only once, at the same time the count handler is
			// first created.
			getDeviceId(appContext);
		}

		boolean isSdkDebugAllowed = PrefUtil.getBoolean("debugallowedstate", appContext);

		// The rule engine, tracker and data handler are always replaced together, so a non-null
		// ruleEngine means the previous trio exists and must be stopped first.
		if (ruleEngine != null) {
			ruleEngine.stop();
			analyticsHandler.stop();
			dataHandler.stop();
		}
		ruleEngine = new RuleEngine(appContext);
		analyticsHandler = new AppTracker(appContext);

		// The tracker's running state follows "analyticsallowedstate", which saveConfig writes;
		// debug mode is set in both branches before start or stop.
		boolean isAnalyticsAllowed = PrefUtil.getBoolean("analyticsallowedstate", appContext);
		if (isAnalyticsAllowed) {
			analyticsHandler.setDebugMode(isSdkDebugAllowed);
			analyticsHandler.start();
		} else {
			analyticsHandler.setDebugMode(isSdkDebugAllowed);
			analyticsHandler.stop();
		}

		dataHandler = new DataHandler(appContext);
		// applyDebugState dereferences all six component fields, so it has to run after every one
		// of them has been created.
		applyDebugState(isSdkDebugAllowed);
	}

	public void startOrRegister() {

		// When this flag reads false, setup goes through InitializeTask, which is handed this
		// service; otherwise the components are built immediately.
		boolean isDeviceFirstRegister = PrefUtil.getBoolean("deviceFirstRegister", appContext);
		if (!isDeviceFirstRegister) {
			new InitializeTask(appContext, this).execute();
		} else {
			setupComponents();
		}
	}

	public static boolean isDeviceRegistered(Context context) {
		return PrefUtil.getBoolean("deviceFirstRegister", context);
	}

	/**
	 * Gives the instance components, the static switches and the public DEBUG field the same
	 * value.
	 */
	private void applyDebugState(boolean isSdkDebugAllowed) {
		DEBUG = isSdkDebugAllowed;
		contextMonitor.setDebug(isSdkDebugAllowed);
		pushManager.setDebug(isSdkDebugAllowed);
		ruleEngine.setDebug(isSdkDebugAllowed);
		countHandler.setDebug(isSdkDebugAllowed);
		analyticsHandler.setDebugMode(isSdkDebugAllowed);
		dataHandler.setDebug(isSdkDebugAllowed);

		DataConfig.setDebug(isSdkDebugAllowed);
		DebugFlags.setDebug(isSdkDebugAllowed);
		EventStore.setDebug(isSdkDebugAllowed);
	}

	/**
	 * Matches both the class name and this app's package, so a service with the same name from
	 * another package does not count.
	 */
	public static boolean isServiceRunning(String serviceClassName, Context context) {
		final String packageName = context.getApplicationContext().getPackageName();
		final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		for (final ActivityManager.RunningServiceInfo runningServiceInfo : services) {
			if (serviceClassName.equals(runningServiceInfo.service.getClassName()) && packageName.equals(runningServiceInfo.service.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * These four keys are the same ones getSdkConfigInfo reads back, so the two methods must
	 * change together.
	 */
	private static void saveConfig(SdkConfig config, Context context) {
		PrefUtil.putBoolean("analyticsallowedstate", config.getAnalyticsTrackingStateAllowed(), context);
		PrefUtil.putBoolean("ruleallowedstate", config.getRuleEngineEventAllowedState(), context);
		PrefUtil.putBoolean("debugallowedstate", config.getDebuggingStateAllowed(), context);
		PrefUtil.putString("gcmsenderid", config.getGcmSenderId(), context);
	}

	public static SdkConfig getSdkConfigInfo(Context context) {
		SdkConfig config = new SdkConfig();
		config.setAnalyticsTrackingAllowedState(PrefUtil.getBoolean("analyticsallowedstate", context));
		config.setRuleEngineEventStateAllowed(PrefUtil.getBoolean("ruleallowedstate", context));
		config.setDebuggingStateAllowed(PrefUtil.getBoolean("debugallowedstate", context));
		config.setGcmSenderId(PrefUtil.getString("gcmsenderid", context));
		return config;
	}

	/**
	 * A null config keeps the previously saved preferences. Saving happens before startService so
	 * onStartCommand reads the new debug flag. "isDevRunActive" is what canStop and
	 * handlePhoneRestartState check.
	 */
	public static void startContext(Context context, SdkConfig config) {
		appContext = context;
		if (config != null) {
			saveConfig(config, context);
		}
		PackageEventReceiver.scheduleFeedback(context);
		context.startService(new Intent(context, Api.class));
		setDefaultInstallRef(context);
		PrefUtil.putBoolean("isDevRunActive", true, context);
	}

	/**
	 * Fills "_ref" and "_installer" only when they are empty, so existing values are never
	 * overwritten. "_installer" gets "self" when the system reports no installer. Separate try
	 * blocks keep a failure in the first from skipping the second.
	 */
	public static void setDefaultInstallRef(Context context) {
		try {
			String ref = (String) ContextSdk.getCustomVariable("_ref", context);
			if (ref == null || ref.length() <= 0) {
				ContextSdk.setCustomVariable("_ref", "self", context);
			}
		} catch (Exception e) {
		}

		try {
			String installer = (String) ContextSdk.getCustomVariable("_installer", context);
			if (installer == null || installer.length() <= 0) {
				final String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
				if (installerPackageName != null && installerPackageName.length() > 0) {
					ContextSdk.setCustomVariable("_installer", installerPackageName, context);
				} else {
					ContextSdk.setCustomVariable("_installer", "self", context);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Without a system-started service, this builds a plain Api object on the last known context
	 * and runs onStartCommand on it directly, then marks the service as stopped because no system
	 * service is behind this instance.
	 */
	public static Api getInstance() {
		if (instance == null) {
			instance = new Api();
			// The bare object needs a base context for getApplicationContext inside
			// onStartCommand, so appContext must already be set by onCreate or startContext.
			instance.attachBaseContext(appContext);
			instance.onStartCommand(null, 0, 0);
			isApiServiceStopped = true;
		} else {
			isApiServiceStopped = false;
		}
		return instance;
	}

	public ContextMonitor getContextMonitor() {
		// Each getter reads through the static instance rather than this, so it reaches the
		// current components from any Api object and throws NullPointerException once instance is
		// null.
		return instance.contextMonitor;
	}

	public PushManager getPushManager() {
		return instance.pushManager;
	}

	public RuleEngine getRuleEngine() {
		return instance.ruleEngine;
	}

	public CountHandler getCountHandler() {
		return instance.countHandler;
	}

	public AppTracker getAnalyticsHandler() {
		return instance.analyticsHandler;
	}

	public DataHandler getDataHandler() {
		return instance.dataHandler;
	}

	/**
	 * Stopping is allowed only when all three preference flags are false; any one of them keeps
	 * the components alive.
	 */
	public boolean canStop() {
		boolean shouldCacheBeStopped = PrefUtil.getBoolean("isDemoCacheFull", appContext);
		boolean isRulesActive = PrefUtil.getBoolean("isRulesActive", appContext);
		boolean isDevRunActive = PrefUtil.getBoolean("isDevRunActive", appContext);

		if (shouldCacheBeStopped || isRulesActive || isDevRunActive) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Clears the run flag before releasing, so handlePhoneRestartState no longer restarts the
	 * service. If no instance exists, getInstance first builds one, running onStartCommand, and
	 * that instance is then released.
	 */
	public static void stopContext(Context context) {
		isApiServiceStopped = true;
		appContext = context;
		if (appContext != null) {
			PrefUtil.putBoolean("isDevRunActive", false, appContext);
			getInstance().releaseComponents();
		}
	}

	/**
	 * Restarts only when the run flag is still set and the service is not listed as running,
	 * reusing the settings last saved in preferences.
	 */
	public static void handlePhoneRestartState(Context context) {

		boolean isDevRunningActive = PrefUtil.getBoolean("isDevRunActive", context);

		if (isDevRunningActive) {
			boolean isRunning = isServiceRunning(Api.class.getName(), context);
			if (!isRunning) {
				SdkConfig sdkInfo = getSdkConfigInfo(context);
				startContext(context, sdkInfo);
			}
		}
	}

	/**
	 * Unlike stopContext, this releases components only when canStop allows; isApiServiceStopped
	 * is set true before the check either way.
	 */
	private void stopIfIdle() {
		if (instance != null) {
			isApiServiceStopped = true;
			if (getInstance().canStop()) {
				releaseComponents();
			}
		}
	}

	/**
	 * Each stop has its own try block so that a failing or null component does not keep the others
	 * from stopping. Clearing instance afterwards makes the next getInstance build fresh
	 * components.
	 */
	private void releaseComponents() {

		try {
			getInstance().getAnalyticsHandler().stop();
		} catch (Exception e) {
		}
		try {
			getInstance().getContextMonitor().stop();
		} catch (Exception e) {
		}
		try {
			getInstance().getDataHandler().stop();
		} catch (Exception e) {
		}
		try {
			getInstance().getPushManager().stop();
		} catch (Exception e) {
		}
		try {
			getInstance().getCountHandler().stop();
		} catch (Exception e) {
		}
		try {
			getInstance().getRuleEngine().stop();
		} catch (Exception e) {
		}

		stopSelf();
		instance = null;
		isApiServiceStopped = true;
	}

	/**
	 * Destruction goes through stopIfIdle, so components outlive the service whenever canStop
	 * returns false.
	 */
	public void onDestroy() {
		stopIfIdle();
	}

	/**
	 * Dispatches on a case-insensitive event type. ruleId is not used, unknown types are ignored,
	 * and a null ruleEventType throws.
	 */
	public void handleRuleMessage(String ruleEventType, String ruleId, String payload) {
		if (ruleEventType.equalsIgnoreCase("votingmgr_start_voting")) {
			getContextMonitor().startVoting(payload);
		} else if (ruleEventType.equalsIgnoreCase("votingmgr_already_voted")) {
			getContextMonitor().markAlreadyVoted(payload);
		} else if (ruleEventType.equalsIgnoreCase("rulemgr_context_change_event")) {
			getRuleEngine().onContextChange(payload);
		}
	}
}
