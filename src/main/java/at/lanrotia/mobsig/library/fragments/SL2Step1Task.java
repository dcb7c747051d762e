/*
 * Shows a waiting screen and, as soon as its view is created, reads the SL2 command from the
 * activity's intent, copies reqID and transactionID from the command's Base64 JSON into the
 * activity, and starts SL2Task1. The caller identity given to the task is chosen from the
 * activity's fields in this order: appName with its signature, packageName with the public key of
 * that package's first signing certificate, the referrer, or none. SL2Task1 reports back through
 * task1finished. On success it moves on to SL2PasswordFragment with the new session id; otherwise
 * it turns error codes 113 and 114 into certificate results and user messages into an error
 * screen.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2Response;
import at.lanrotia.mobsig.library.task.SL2Task1;
import at.lanrotia.mobsig.library.task.SL2Task1Listener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SLCommand;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2Step1Task extends DefaultFragment implements SL2Task1Listener {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetSignerInfoFragment.class);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getActivity().getString(R.string.waiting_head);

        View root;
        if(ThemeUtil.isOegv(context)) {
            root = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
            // In the Oegv theme the back icon is hidden while the first task runs.
            fragmentActivity.disableBackIcon();
        } else {
            root = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }

        TextView tv = (TextView) root.findViewById(R.id.waiting_text);
        if(tv != null) {
            tv.setText(R.string.waiting_loading_data);
        }
        // The task is started from onCreateView, so each view creation starts it.
        startSubmitCommandTask();
        return root;
    }

    /**
     * Parses the SL2 command and starts the first SL2 task
     */
    public void startSubmitCommandTask() {

        String sl2Command = SLCommand.parseCommand(fragmentActivity.getIntent());

        // A missing or empty command is reported as FAILURE through the activity.
        if (sl2Command == null || sl2Command.isEmpty()) {
            LOGGER.error("sl2command is null");
            fragmentActivity.handleError(Status.FAILURE, true);
        } else {
            LOGGER.debug("Received command " + sl2Command);
        }

        //decode base64 command
        try {
            // The command is Base64 JSON; a decoding or JSON error is only logged, and the task
            // below still receives the raw command string.
            String commandString = new String(Base64.decode(sl2Command), "UTF-8");
            JSONObject jRoot = new JSONObject(commandString);

            // Both keys are optional, and an absent key leaves the matching activity field
            // unchanged.
            if (jRoot.has("reqID")) {
                fragmentActivity.reqID = jRoot.getString("reqID");
                LOGGER.debug("reqID = " + fragmentActivity.reqID);
            }

            if (jRoot.has("transactionID")) {
                fragmentActivity.transactionID = jRoot.getString("transactionID");
                LOGGER.debug("transactionID = " + fragmentActivity.transactionID);
            }

        } catch (Exception e) {
            LOGGER.error("Error parsing sl2command", e);
        }

        SL2Task1 task;

        // Only the first non-null of appName, packageName and referrerUri is used.
        if(null != fragmentActivity.appName) {
            //IPC with known appName and appSignature
            task = new SL2Task1(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, sl2Command, fragmentActivity.slIPCReturnUrl, fragmentActivity.appName, fragmentActivity.appSignature);
        } else if(null != fragmentActivity.packageName) {
            //IPC with known packageName and packageName public key
            String pubKey = getPubKey(fragmentActivity.packageName);
            // The key passed here is the empty string when the package lookup failed or the
            // package has no signatures.
            task = new SL2Task1(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, sl2Command, fragmentActivity.slIPCReturnUrl, fragmentActivity.packageName, pubKey);
        } else if(null != fragmentActivity.referrerUri) {
            String referrerStr = fragmentActivity.referrerUri;
            if(fragmentActivity.referrerUri.startsWith("android-app://")) {
                referrerStr = fragmentActivity.referrerUri.replace("android-app://", "");
            }
            //Deep link with referrerStr as appName
            task = new SL2Task1(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, sl2Command, fragmentActivity.slIPCReturnUrl, referrerStr, "");
        }  else {
            // With no caller information, both identity values are empty strings.
            task = new SL2Task1(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, sl2Command, fragmentActivity.slIPCReturnUrl, "", "");
        }
        // The result arrives later through task1finished.
        task.execute();
    }

    /**
     * Returns the toString text of the public key from the package's first signing certificate, or
     * "" on any failure.
     */
    private String getPubKey(String packageName) {
        String pubKey = "";
        PackageManager pm = fragmentActivity.getApplicationContext().getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] sigs = packageInfo.signatures;
            if(sigs.length>0){
                // Each Android signature holds a DER certificate, which the X.509 factory parses
                // to get the key.
                byte[] certb = sigs[0].toByteArray();
                ByteArrayInputStream bin = new ByteArrayInputStream(certb);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate x509cert = (X509Certificate) cf.generateCertificate(bin);
                PublicKey pk = x509cert.getPublicKey();
                LOGGER.debug("pk.toString(): " + pk.toString());
                pubKey = pk.toString();
            }


        } catch (Exception e) {
            LOGGER.error("Exception: ", e);
        }
        return pubKey;
    }

    @Override
    public void task1finished(SL2Response slResponse) {
        LOGGER.debug("Task 1 finished");
        // A successful response carries the session id that the password step needs.
        if (slResponse.wasSuccessful()) {
            SL2PasswordFragment f = new SL2PasswordFragment();
            f.SessionId = slResponse.getSessionId();
            FragmentUtil.replaceFragment(fragmentActivity, f);
        } else {
            // A server-supplied user message is shown as is instead of mapping the status to an
            // error result.
            if (slResponse.getStatus() == Status.ERROR_WITH_USER_MESSAGE) {
                ErrorMsgFragment.showUserMessage(fragmentActivity, slResponse.getErrorMessage());
            } else {
                Integer errCode = slResponse.getErrorCode();
                LOGGER.error("Task 1 erroneous " + slResponse.getStatus() + '/' + errCode.toString());
                // Code 113 maps to CERTIFICATE_EXPIRED and 114 to CERTIFICATE_REVOKED; any other
                // code falls back to the response status.
                if(113 == errCode.intValue()) {
                    fragmentActivity.handleError(ResultCode.CERTIFICATE_EXPIRED, true);
                } else {
                    if (114 == errCode.intValue()) {
                        fragmentActivity.handleError(ResultCode.CERTIFICATE_REVOKED, true);
                    } else {
                        fragmentActivity.handleError(slResponse.getStatus(), true);
                    }
                }
            }
        }
    }
}
