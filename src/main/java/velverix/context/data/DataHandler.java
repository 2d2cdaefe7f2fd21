/*
 * Keeps only what SdkComponent gives it: a context and its debug and running flags, running from
 * construction until stop().
 */
package velverix.context.data;

import android.content.Context;

import velverix.context.utility.SdkComponent;

/**
 * Stand-in for the data handler, whose syncing with the SDK's server is not part of this source:
 * it keeps only its debug and running state.
 */
public class DataHandler extends SdkComponent {

    public DataHandler(Context context) {
        super(context);
    }
}
