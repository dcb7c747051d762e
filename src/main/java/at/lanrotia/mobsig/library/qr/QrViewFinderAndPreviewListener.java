/*
 * Callbacks a QR view uses to hand back a decoded result or an exception.
 */
package at.lanrotia.mobsig.library.qr;

public interface QrViewFinderAndPreviewListener
{
	void onQrViewResult(String result);
	void onQrViewException(Exception e);
	void onQrViewRuntimeException(RuntimeException e);
}
