/*
 * Offers one process-wide instance with running and silent-mode flags, plus a static way to start
 * the SDK's Api service when it is not already running. Unlike the other components, it starts
 * stopped and runs only after start().
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;

import velverix.activitysdk.Api;
import velverix.context.utility.SdkComponent;

/**
 * Stand-in for push delivery and rule fetching: pushes and rules come from a server that commands
 * the devices, which is not rebuilt here, so nothing is received or fetched. Starting the SDK's
 * service is real.
 */
public class PushManager extends SdkComponent {

    public static boolean playServiceUpdateRequired = false;
    private static PushManager instance = null;
    private boolean silentMode = false;

    private PushManager(Context context) {
        super(context);
        // Overrides SdkComponent's default of true, so the instance is not running until start()
        // is called.
        running = false;
    }

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager(context);
        }
        return instance;
    }

    public void setSilentMode(boolean silentMode) {
        this.silentMode = silentMode;
    }

    public void start() {
        running = true;
    }

    /**
     * Starts the Api service when it is not running.
     */
    public static void startRuleService(Context context) {
        // Checking first means a service that is already running does not get another start
        // command, which a second startService would deliver.
        if (!Api.isServiceRunning(Api.class.getName(), context)) {
            context.startService(new Intent(context, Api.class));
        }
    }

    public static void fetchRules(Context context) {
        // The rule server is not rebuilt here: there is nothing to fetch.
    }
}
