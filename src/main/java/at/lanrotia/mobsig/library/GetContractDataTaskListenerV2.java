package at.lanrotia.mobsig.library;

import java.util.Date;

/**
 * The callback function the GetContractDataTask calls when it finished
 */
public interface GetContractDataTaskListenerV2 {

	/**
	 * Like the first listener, plus the upgrade flag; failures show only as default values.
	 */
	public abstract void contractDataReceived(int contractType, String certificate, String givenname, String surname, boolean hasPhoneNumber, Date validto, boolean canUpgradeToIDAustriaFull);

}
