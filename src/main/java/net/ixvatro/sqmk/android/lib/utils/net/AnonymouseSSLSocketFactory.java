package net.ixvatro.sqmk.android.lib.utils.net;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * create Custom SSLSocketFactory
 */
public class AnonymouseSSLSocketFactory extends SSLSocketFactory {
    /**
     * Every socket made by this factory comes from this context, so certificate checks on those
     * sockets follow its trust managers, not the truststore passed to super.
     */
    private SSLContext mSSLContext;

    public AnonymouseSSLSocketFactory(KeyStore truststore)
            throws KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException {
        super(truststore);

        // The TLS context is built here, so a missing TLS provider fails in the constructor rather
        // than on the first connect.
        mSSLContext = SSLContext.getInstance("TLS");
        // null trust managers select the platform's default certificate validation
        mSSLContext.init(null, null, null);
    }

    /**
     * Creates.
     * 
     * @return the socket
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket; connecting it is left to the caller.
        Socket s = mSSLContext.getSocketFactory().createSocket();
        return s;
    }

    /**
     * Creates.
     * 
     * @param socket the socket
     * @param host the host
     * @param port the port
     * @param autoClose the auto close
     * @return the socket
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; with autoClose set, closing the TLS socket
        // also closes the underlying one.
        SSLSocket sslSocket = (SSLSocket) mSSLContext.getSocketFactory().createSocket(socket,
                host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
