/*
 * Opens plain TCP sockets for the http scheme, with connect and read timeouts taken from the
 * HttpParams passed to connectSocket. If name resolution fails for a host made of an IPv4 address
 * plus a trailing suffix, it reconnects to the bare address.
 */
package com.cytavex.tools.requests.handlers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LgyPlainSocketFactory implements SocketFactory {
	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
		// Both values are in milliseconds. The first bounds sock.connect; the second becomes the
		// read timeout once the socket is connected.
		int connectionTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int socketTimeout = HttpConnectionParams.getSoTimeout(params);
		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		if (sock == null) {
			sock = createSocket();
		}
		// Binds only when a local address or a positive port is given; a negative port becomes 0,
		// so the system picks one.
		if ((localAddress != null) || (localPort > 0)) {
			if (localPort < 0) {
				localPort = 0;
			}
			InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
			sock.bind(isa);
		}

		try {
			// NOTE: remote address is never null
			sock.connect(remoteAddress, connectionTimeout);
		} catch (UnknownHostException e1) {
			// if the host is an IPv4 address followed by an extra suffix,
			// retry with the bare IPv4 address
			if (host.matches("\\d+\\.\\d+\\.\\d+\\.\\d+\\..*")) {
				String pre = host.replaceAll("(\\d+\\.\\d+\\.\\d+\\.\\d+)\\..*", "$1");
				remoteAddress = new InetSocketAddress(pre, port);
				sock.connect(remoteAddress, connectionTimeout);
			} else {
				throw e1;
			}
		}

		// Set only after the connection succeeds, so it bounds reads and not the connect.
		sock.setSoTimeout(socketTimeout);

		return sock;
	}

	@Override
	public Socket createSocket() throws IOException {
		return PlainSocketFactory.getSocketFactory().createSocket();
	}

	@Override
	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		return false;
	}

}
