/*
 * A plain settings holder that an app fills in before starting the SDK, with three on/off switches
 * and a sender ID string.
 */
package velverix.activitysdk;

/**
 * The settings an app hands to Api.startContext.
 */
public class SdkConfig {

    /**
     * All three flags start false, so each feature stays off unless its setter is called before
     * the config is handed to Api.startContext.
     */
    private boolean analyticsTrackingAllowed = false;
    private boolean ruleEngineEventAllowed = false;
    private boolean debuggingAllowed = false;
    /**
     * Empty by default; the setter stores whatever it is given, null included.
     */
    private String gcmSenderId = "";

    public boolean getAnalyticsTrackingStateAllowed() {
        return analyticsTrackingAllowed;
    }

    public void setAnalyticsTrackingAllowedState(boolean allowed) {
        analyticsTrackingAllowed = allowed;
    }

    public boolean getRuleEngineEventAllowedState() {
        return ruleEngineEventAllowed;
    }

    public void setRuleEngineEventStateAllowed(boolean allowed) {
        ruleEngineEventAllowed = allowed;
    }

    public boolean getDebuggingStateAllowed() {
        return debuggingAllowed;
    }

    public void setDebuggingStateAllowed(boolean allowed) {
        debuggingAllowed = allowed;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }
}
