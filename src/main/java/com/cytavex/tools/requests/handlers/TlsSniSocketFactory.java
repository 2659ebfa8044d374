/*
 * Opens TLS sockets for the https scheme, using key and trust managers built in the constructor
 * from the given key store and reused for every socket. connectSocket ignores the plain socket and
 * local binding and hands off to the layered createSocket. That method resolves the host,
 * connects, enables every supported protocol and sets the SNI hostname, so a server hosting
 * several names can send the right certificate. It then forces the handshake and checks the
 * certificate against the host with a strict verifier.
 */
package com.cytavex.tools.requests.handlers;

import android.annotation.TargetApi;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import com.cytavex.hss.HSSLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.params.HttpParams;

/**
 * The Class TlsSniSocketFactory.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class TlsSniSocketFactory implements LayeredSocketFactory {

    /** The hostname verifier. */
    final HostnameVerifier hostnameVerifier = new StrictHostnameVerifier();
    
    private KeyStore keyStore = null;
    /** The SSL socket factory. */
    private SSLSocketFactory sslSocketFactory = null;
    /**
     * Both factories come from the same key store. If the constructor fails to build them,
     * createSocket throws when it asks them for managers.
     */
    private KeyManagerFactory keyManagerFactory = null;
    private TrustManagerFactory trustManagerFactory = null;
    /**
     * Instantiates a new TLS sni socket factory.
     */
    public TlsSniSocketFactory(KeyStore keyStore) {
        this.keyStore = keyStore;
        try {
        	// The key managers and the trust managers both come from the one key store, opened
        	// with the same password.
        	keyManagerFactory  = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        	keyManagerFactory.init(keyStore,  "idviu2015".toCharArray());
        	
        	trustManagerFactory  = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        	trustManagerFactory.init(keyStore);
        } catch (Exception exc) {
            // Failures are logged and swallowed, so the constructor itself never throws.
            exc.printStackTrace();
            HSSLog.e("httpclient", "could not create SSLSocketFactory");
        }
    }

    /* (non-Javadoc)
     * @see org.apache.http.conn.scheme.SocketFactory#connectSocket(java.net.Socket, java.lang.String, int, java.net.InetAddress, int, org.apache.http.params.HttpParams)
     */
    @Override
    public Socket connectSocket(final Socket socket, final String host,
            final int port, final InetAddress localAddress, int localPort,
            HttpParams params) throws IOException {
        // autoClose is true, so any socket passed in is closed. The local address, local port and
        // params, including their timeouts, are not used.
        return createSocket(socket, host, port, true);
    }

    /* (non-Javadoc)
     * @see org.apache.http.conn.scheme.SocketFactory#createSocket()
     */
    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket; if the connection layer passes it back to connectSocket,
        // it is closed and replaced.
        return SSLSocketFactory.getSocketFactory().createSocket();
    }

    /* (non-Javadoc)
     * @see org.apache.http.conn.scheme.SocketFactory#isSecure(java.net.Socket)
     */
    @Override
    public boolean isSecure(final Socket socket)
            throws IllegalArgumentException {
        // Counts as secure only when the socket is an SSLSocket that is connected.
        if (socket instanceof SSLSocket) {
            return ((SSLSocket) socket).isConnected();
        } else {
            return false;
        }
    }

    /* (non-Javadoc)
     * @see org.apache.http.conn.scheme.LayeredSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
     */
    @Override
    public Socket createSocket(final Socket socket, final String host,
            final int port, final boolean autoClose) throws IOException,
            UnknownHostException {
        HSSLog.d("TlsSniSocketFactory", "create socket to host: "+host);
        
        // Closes the given socket, because the TLS connection below is opened on a new socket
        // rather than layered over the existing one.
        if (autoClose && socket != null) { socket.close(); }

        // The argument is the handshake timeout, 4000 ms; a factory obtained from getDefault does
        // not cache SSL sessions.
        final SSLCertificateSocketFactory sslSocketFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(4000);
        sslSocketFactory.setKeyManagers(keyManagerFactory.getKeyManagers());
        sslSocketFactory.setTrustManagers(trustManagerFactory.getTrustManagers());
        // Resolves the host and connects in one call, without any connect timeout from the params.
        SSLSocket sock = (SSLSocket)sslSocketFactory.createSocket(InetAddress.getByName(host), port);
       
        // Every protocol the socket supports is enabled, not just its defaults.
        sock.setEnabledProtocols(sock.getSupportedProtocols());

        // enable SNI: directly on newer platforms, through reflection otherwise
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	sslSocketFactory.setHostname(sock, host);
        } else {
        	try {
        		// If the reflective call fails, the error is ignored and the socket proceeds
        		// without SNI.
        		sock.getClass().getMethod("setHostname", String.class).invoke(sock, host);
        	} catch (Exception e) {
        	}
        }

        // Reading the session runs the handshake if it has not run yet. The strict verifier then
        // matches the host against the certificate's names, and a mismatch throws
        // SSLPeerUnverifiedException.
        final SSLSession session = sock.getSession();
        if (!this.hostnameVerifier.verify(host, session))
            throw new SSLPeerUnverifiedException("Cannot verify hostname: "
                    + host);
        return sock;
    }

}
