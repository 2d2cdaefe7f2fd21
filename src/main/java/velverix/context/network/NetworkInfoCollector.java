/*
 * Describes the active network as a small JSON object for device payloads.
 */
package velverix.context.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkInfoCollector {

    /**
     * The active network's type and whether it is connected, or null when there is none.
     */
    public static JSONObject collect(Context context) throws JSONException {
        // getActiveNetworkInfo returns null when there is no default network, for example in
        // airplane mode, so callers must handle a null result.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null) {
            return null;
        }
        JSONObject network = new JSONObject();
        // Short keys: _t is the type name, such as WIFI or MOBILE, and _c is whether the network
        // is connected.
        network.put("_t", info.getTypeName());
        network.put("_c", info.isConnected());
        return network;
    }
}
