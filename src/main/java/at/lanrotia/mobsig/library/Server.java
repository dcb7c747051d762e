/*
 * Server names accepted by the library; RegistrationActivity accepts exactly these four strings
 * from the intent.
 */
package at.lanrotia.mobsig.library;

/**
 * Available servers to connect to.
 * 
 */
public final class Server {

	public static final String AUTOMATIC = "automatic";

	public static final String TEST = "test1.a-trust.at";

	public static final String ACCEPTANCE = "hs-abnahme.a-trust.at";

	public static final String PRODUCTION = "handy-signatur.at";
}
