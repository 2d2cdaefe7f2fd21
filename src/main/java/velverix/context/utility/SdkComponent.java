/*
 * Base for SDK components. It stores the context given at construction and a debug flag, and
 * tracks a running flag that starts true and is cleared by stop(). Subclasses read these protected
 * fields directly.
 */
package velverix.context.utility;

import android.content.Context;

/**
 * What the SDK's stand-in components share: their context, and their debug and running state.
 * A component runs from its creation until stop().
 */
public abstract class SdkComponent {

    protected final Context context;
    protected boolean debug = false;
    /**
     * Nothing here sets it back to true; a subclass has to, as PushManager does in start().
     */
    protected boolean running = true;

    protected SdkComponent(Context context) {
        this.context = context;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
