package at.lanrotia.mobsig.library;

import java.util.Date;

/**
 * The callback function the GetContractDataTask calls when it finished
 */
public interface GetContractDataTaskListenerV4 {

	/**
	 * Same values as V3, plus the renewable flag, which is false unless signer data was received.
	 */
	public abstract void contractDataReceived(int state, int contractType, String certificate, String givenname, String surname, boolean hasPhoneNumber, Date validto, boolean canUpgradeToIDAustriaFull, String firstfactorId, String serialDec, String serialHex, boolean bolRenewable);

}
