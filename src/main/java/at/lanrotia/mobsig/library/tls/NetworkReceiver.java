package at.lanrotia.mobsig.library.tls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.lanrotia.mobsig.library.util.LanroTiaClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered for CONNECTIVITY_ACTION by BaseAppCompatActivity. When the device is online again
 * after a network change, the TLS context is rebuilt, so no connection state of the previous
 * network is reused. The sticky broadcast delivered at registration is no change and is skipped.
 */
public class NetworkReceiver extends BroadcastReceiver {

    private final static Logger LOGGER = LoggerFactory.getLogger(NetworkReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        // Only a change that leaves the device online rebuilds the context. Losing the network is
        // just logged, so the rebuild happens once, when a network is usable again.
        boolean online = LanroTiaClient.getInstance().isOnline(context);
        LOGGER.info("network changed, online=" + online);
        if (online) {
            SSLFactory.reCreate();
        }
    }
}
