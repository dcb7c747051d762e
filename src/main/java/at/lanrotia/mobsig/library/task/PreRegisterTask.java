/*
 * Registers the device with the server off the UI thread and hands the outcome to a
 * PreRegisterTaskCallback. doInBackground first creates the message keys. It then calls
 * ComUtil.doEidRegistration with the constructor values, including the preregistration flag. On an
 * OK status it stores the returned AES key. Only when that store succeeds does it save the app
 * token and put the activation code and its validity into the shared AppData instance.
 * onPostExecute then passes the response to the callback on the main thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.PreRegistrationResponse;
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.KeystoreUtil;

public class PreRegisterTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private String apiKey;
    private String server;
    private PreRegisterTaskCallback activity;
    private PreRegistrationResponse registrationResponse;
    private String qrIdentifier;
    private String deviceFriendlyName;
    private String hostAppId;
    private boolean preregistration;

    public PreRegisterTask(String server, String apiKey, Context context, PreRegisterTaskCallback activity,
                           String qrIdentifier, String deviceFriendlyName, String hostAppId, boolean preregistration ) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.activity = activity;
        this.qrIdentifier = qrIdentifier;
        this.deviceFriendlyName = deviceFriendlyName;
        this.hostAppId = hostAppId;
        this.preregistration = preregistration;
    }


    @Override
    protected Void doInBackground(Void... params) {
        initKeystore();
        // The response is read without a null check, so doEidRegistration must return an object
        // here.
        registrationResponse = ComUtil.doEidRegistration(server, apiKey, context, null, qrIdentifier, deviceFriendlyName, hostAppId, preregistration);
        if (registrationResponse.getStatus() == at.lanrotia.mobsig.library.constants.Status.OK) {
            // The AES key is saved before anything else. If saving fails, no token or activation
            // data is stored and the status becomes FAILURE, so the callback never sees OK without
            // a stored key.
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
        activity.preRegistrationFinished(registrationResponse);
    }

    /**
     * Sets the signing-key flag only when generation reports success; the message key is generated
     * whatever that result is.
     */
    void initKeystore() {
        if (KeystoreUtil.generateMessageSigningKey(context)) {
            PreferenceData.setHasMessageSigningKey(context, true);
        }
        KeystoreUtil.generateMessageKey(context);
    }
}
