/*
 * SSL socket factory that delegates socket creation to the default TLS context and, on each socket
 * it returns, enables only the supported protocols whose names do not start with SSL. Each
 * createSocket overload calls the matching delegate method, casts the result to SSLSocket and
 * passes it through configure; cipher suite queries go straight to the delegate.
 */
package com.solsalor.csg.mobilereader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory
{
	public static final String ENCODED_CODE = "B4C17F3B";
	
	private SSLContext sslContext;
	private SSLSocketFactory delegate;
	
	public TlsSocketFactory()
	{
		try
		{
			sslContext = SSLContext.getInstance("TLS");
			// Null key managers, trust managers and random source make the context use the
			// platform defaults.
			sslContext.init(null, null, null);
			delegate = sslContext.getSocketFactory();
		}
		catch (NoSuchAlgorithmException e) { /* ignore */ }
		catch (KeyManagementException e) { /* ignore */ }
	}

	/**
	 * Builds the enabled list from getSupportedProtocols, so every TLS version the platform
	 * supports is switched on, even ones off by default, while names such as SSLv3 are dropped.
	 */
	private static void configure(SSLSocket s)
	{
		List<String> protocols = new ArrayList<>();
		for (String p : s.getSupportedProtocols())
		{
			if (!p.startsWith("SSL"))
			{
				protocols.add(p);
			}
		}
		s.setEnabledProtocols(protocols.toArray(new String[0]));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException 
	{
		SSLSocket s = (SSLSocket)delegate.createSocket(host, port);
		configure(s);
		
		return s;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) 
			throws IOException 
	{
		SSLSocket s = (SSLSocket)delegate.createSocket(host, port, localHost, localPort);
		configure(s);
		
		return s;
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException 
	{
		SSLSocket s = (SSLSocket)delegate.createSocket(host, port);
		configure(s);
		
		return s;
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) 
			throws IOException 
	{
		SSLSocket s = (SSLSocket)delegate.createSocket(address, port, localAddress, localPort);
		configure(s);
		
		return s;
	}

	/**
	 * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
	 * socket also closes s.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException 
	{
		SSLSocket sock = (SSLSocket)delegate.createSocket(s, host, port, autoClose);
		configure(sock);
		
		return sock;
	}

	@Override
	public String[] getDefaultCipherSuites() 
	{
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() 
	{
		return delegate.getSupportedCipherSuites();
	}
}
