/*
 * Wraps another SSLSocketFactory and forwards every call to it. The two cipher-suite getters also
 * log the delegate's suite list, or note that it is null, at info level and return the array as
 * received. Every createSocket overload is a plain pass-through, so the sockets, their protocols
 * and their certificate checks are exactly those of the wrapped factory.
 */
package at.lanrotia.mobsig.library.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanroTiaSSLSocketFactory extends SSLSocketFactory {

    private final static Logger LOGGER = LoggerFactory.getLogger(LanroTiaSSLSocketFactory.class);
    /**
     * The delegate for all calls; it is stored without a null check, so a null factory fails on
     * the first method call.
     */
    private SSLSocketFactory internalSSLSocketFactory;

    public LanroTiaSSLSocketFactory(SSLSocketFactory internalSSLSocketFactory) {
        this.internalSSLSocketFactory = internalSSLSocketFactory;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        String[] cipherSuites = internalSSLSocketFactory.getDefaultCipherSuites();

        // The catch-all keeps any failure while building the log text from stopping the suites
        // being returned, for example if String.join is unavailable on the running platform.
        try {
            if (cipherSuites == null) {
                LOGGER.info("DefaultCipherSuites is null");
            } else {
                LOGGER.info("DefaultCipherSuites=" + String.join(",", cipherSuites));
            }
        } catch (Exception ex) {
            // nop
        }

        return cipherSuites;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        String[] cipherSuites = internalSSLSocketFactory.getSupportedCipherSuites();

        try {
            if (cipherSuites == null) {
                LOGGER.info("SupportedCipherSuites is null");
            } else {
                LOGGER.info("SupportedCipherSuites=" + String.join(",", cipherSuites));
            }
        } catch (Exception ex) {
            // nop
        }

        return cipherSuites;
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes the underlying one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return internalSSLSocketFactory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return internalSSLSocketFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return internalSSLSocketFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return internalSSLSocketFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return internalSSLSocketFactory.createSocket(address, port, localAddress, localPort);
    }

}
