/*
 * Forwards Firebase Cloud Messaging callbacks to FirebaseUtil: each non-null incoming message goes
 * to handleMessage, which either refreshes the registered activity or posts a notification, and
 * each refreshed token goes to updateToken.
 */
package at.lanrotia.tanapp.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MyFirebaseMessagingService.class);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage != null) {
            LOGGER.debug("Received message from: " + remoteMessage.getFrom());
            FirebaseUtil.handleMessage(this, remoteMessage);
        } else {
            LOGGER.error("Received null message");
        }
    }

    @Override
    public void onNewToken(String token) {
        // Get updated token.
        LOGGER.debug("Refreshed token: " + token);
        // Besides storing the token, updateToken sets the update-required flag, so the new id is
        // marked as pending.
        FirebaseUtil.updateToken(this, token);
    }
}
