package at.lanrotia.mobsig.library;

import java.util.Date;

/**
 * The callback function the GetContractDataTask calls when it finished
 */
public interface GetContractDataTaskListenerV3 {

	/**
	 * state is -1 on success, 1 when unknown, 19 or 20 for server errors 113 or 114.
	 */
	public abstract void contractDataReceived(int state, int contractType, String certificate, String givenname, String surname, boolean hasPhoneNumber, Date validto, boolean canUpgradeToIDAustriaFull, String firstfactorId, String serialDec, String serialHex);

}
