package at.lanrotia.mobsig.library;

import java.util.Date;

/**
 * The callback function the GetContractDataTask calls when it finished
 */
public interface GetContractDataTaskListener {

	/**
	 * Receives -1 and empty values on any failure, with no separate error indicator.
	 */
	public abstract void contractDataReceived(int contractType, String certificate, String givenname, String surname, boolean hasPhoneNumber, Date validto);
}
