/*
 * Stores the latest context-change payload it is given in the SDK's preferences, replacing the one
 * before it, so only the most recent payload is kept.
 */
package velverix.ruleengine.core;

import android.content.Context;

import velverix.context.utility.PrefUtil;
import velverix.context.utility.SdkComponent;

/**
 * Stand-in for the rule engine, whose rules come from the SDK's server and are not part of this
 * source. It keeps the last context change in the SDK's preferences, under "lastContextChange".
 */
public class RuleEngine extends SdkComponent {

    public RuleEngine(Context context) {
        super(context);
    }

    public void onContextChange(String payload) {
        PrefUtil.putString("lastContextChange", payload, context);
    }
}
