/*
 * Adds nothing to SdkComponent: it keeps a context, a debug flag and a running flag that holds
 * from construction until stop().
 */
package velverix.context.counthandler;

import android.content.Context;

import velverix.context.utility.SdkComponent;

/**
 * Stand-in for the count handler, whose counting is not part of this source: it keeps only its
 * debug and running state.
 */
public class CountHandler extends SdkComponent {

    public CountHandler(Context context) {
        super(context);
    }
}
