/*
 * Sends a scanned QR code with its TAN and session ID through ComUtil.sendQrCode on a background
 * thread, then gives the QRStatus to the listener on the main thread. Unlike the SL2 tasks, it
 * does not check for a stored AES key first.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.QRStatus;
import at.lanrotia.mobsig.library.util.ComUtil;

public class SendQrCodeTask extends AsyncTask<Void, Void, Void> {
    private QRStatus qrResponse;
    private String server;
    private String apiKey;
    private String qrCode;
    private String tan;
    private String sessionId;
    private final Context context;
    private final SendQrCodeTaskListener listener;

    public SendQrCodeTask(String server, String apiKey, Context context,SendQrCodeTaskListener listener, String tan, String qrCode, String sessionId) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
        this.tan = tan;
        this.qrCode = qrCode;
        this.sessionId = sessionId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        qrResponse = ComUtil.sendQrCode(server, apiKey, context, tan, qrCode, sessionId);
        return null;
    }

    @Override
    protected void onPostExecute(final Void v) {
        // qrResponse is whatever sendQrCode returned; no fallback value is set here.
        this.listener.handleQrResponse(this.qrResponse);
    }
}
