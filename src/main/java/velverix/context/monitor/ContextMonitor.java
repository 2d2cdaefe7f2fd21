/*
 * Records in the SDK's preferences how far each voting type has got, as "started" or "voted",
 * under a key built from the type.
 */
package velverix.context.monitor;

import android.content.Context;

import velverix.context.utility.PrefUtil;
import velverix.context.utility.SdkComponent;

/**
 * Stand-in for the context monitor, whose sensing and voting logic is not part of this source. It
 * keeps each voting type's state in the SDK's preferences, under "votingState_" and the type.
 */
public class ContextMonitor extends SdkComponent {

    public ContextMonitor(Context context) {
        super(context);
    }

    /**
     * Overwrites any earlier state, so a later call turns "voted" back to "started"; for type
     * "gps" the key is votingState_gps.
     */
    public void startVoting(String votingType) {
        PrefUtil.putString("votingState_" + votingType, "started", context);
    }

    public void markAlreadyVoted(String votingType) {
        PrefUtil.putString("votingState_" + votingType, "voted", context);
    }
}
