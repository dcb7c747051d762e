/*
 * Registers the device with the server off the UI thread and reports the outcome to a
 * RegisterTaskCallback. After creating the message keys, doInBackground uses the QR-based
 * registration call when a non-empty QR identifier was given and the plain call otherwise. An OK
 * response has its AES key stored. Only if that succeeds are the app token, activation code and
 * activation validity saved; otherwise the status is changed to FAILURE. onPostExecute then passes
 * the response to the callback on the main thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.KeystoreUtil;

public class RegisterTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private String apiKey;
    private String server;

    private RegisterTaskCallback activity;
    private RegistrationResponse registrationResponse;
    private String qrIdentifier;
    private String deviceFriendlyName;
    private String hostAppId;

    public RegisterTask(String server, String apiKey, Context context, RegisterTaskCallback activity,
                        String qrIdentifier, String deviceFriendlyName, String hostAppId ) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.activity = activity;
        this.qrIdentifier = qrIdentifier;
        this.deviceFriendlyName = deviceFriendlyName;
        this.hostAppId = hostAppId;
    }


    @Override
    protected Void doInBackground(Void... params) {
        initKeystore();
        // Null and empty identifiers both take the plain path; for example, an empty string goes
        // to doRegistration without the QR value.
        if (qrIdentifier != null && !qrIdentifier.isEmpty()) {
            registrationResponse = ComUtil.doRegistrationQR(server, apiKey, context, null, qrIdentifier, deviceFriendlyName, hostAppId);
        } else {
            registrationResponse = ComUtil.doRegistration(server, apiKey, context, null, deviceFriendlyName, hostAppId);
        }
        // Read without a null check, so both registration calls must return an object.
        if (registrationResponse.getStatus() == at.lanrotia.mobsig.library.constants.Status.OK) {
            if (PreferenceData.setAeskeySave(context, registrationResponse.getNewAES(), true)) {
                PreferenceData.setAppToken(context, registrationResponse.getAppToken());
                AppData.getInstance().setActivationCode(registrationResponse.getActivationCode());
                AppData.getInstance().setActivationCodeValidity(registrationResponse.getSecondsValid());
            } else {
                registrationResponse.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.registrationFinished(registrationResponse);
    }

    /**
     * Sets the signing-key flag only when generation returns true; the message key is generated in
     * either case.
     */
    void initKeystore() {
        if (KeystoreUtil.generateMessageSigningKey(context)) {
            PreferenceData.setHasMessageSigningKey(context, true);
        }
        KeystoreUtil.generateMessageKey(context);
    }
}
