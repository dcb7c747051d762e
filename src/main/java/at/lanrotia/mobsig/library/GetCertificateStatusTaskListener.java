package at.lanrotia.mobsig.library;

/**
 * The callback function the getCertificateStatusTask calls when it finished
 */
public interface GetCertificateStatusTaskListener {

	/**
	 * @param statusCode the certificate status
	 */
	public abstract void certStatusReceived(int statusCode);
}
