/*
 * Keeps a map from caller-chosen integer handles to WSSocket connections opened over TLS, and
 * offers connect, send, recv and close, which report results as int codes instead of throwing.
 * connect must run first for a handle, because the other calls look the handle up and return -21
 * when it is absent. Each negative code marks where a call failed: -11 factory setup, -12 socket
 * creation, -13 WSSocket init, -22 write, -23 close or interrupted read, -33 a buffer too small.
 */
package com.velnovo.apollo;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class WSSocketPool
{
	private static String LOGTAG = "WSSocketPool";

	/**
	 * Keyed by the sock handle given to connect; connecting again with the same handle replaces
	 * and closes the earlier entry, and a successful close removes the handle.
	 */
	private HashMap<Integer, WSSocket> mSockets;

	public WSSocketPool()
	{
		this.mSockets = new HashMap<>();
	}

	public int close(int sock)
	{
		WSSocket target = this.mSockets.get(sock);
		if (target == null) {
			return -21;
		}
		try
		{
			target.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -23;
		}
		this.mSockets.remove(sock);
		return 0;
	}

	public int connect(int sock, String addr, int port)
	{
		addr.toString();
		SocketFactory socketFactory;
		try
		{
			socketFactory = getSocketFactory();
		}
		catch (CertificateException e)
		{
			e.printStackTrace();
			return -11;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -11;
		}
		SSLSocket socket;
		try
		{
			socket = (SSLSocket)socketFactory.createSocket(addr, port);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -12;
		}
		WSSocket wsSocket = new WSSocket();
		try
		{
			wsSocket.init(socket);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -13;
		}
		// Stored only after init succeeds, so a failed connect adds no entry.
		WSSocket previous = this.mSockets.put(sock, wsSocket);
		if (previous != null) {
			try
			{
				previous.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Builds a new TLS context on every call; if TLS is unavailable or init fails, the exception
	 * is only printed and null is returned.
	 */
	public SSLSocketFactory getSocketFactory() throws CertificateException, IOException
	{
		SSLContext sslContext = null;
		try
		{
			sslContext = SSLContext.getInstance("TLS");
			// default trust managers, so server certificates are verified
			sslContext.init(null, null, new SecureRandom());
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (KeyManagementException e)
		{
			e.printStackTrace();
		}
		if (null != sslContext) {
			return sslContext.getSocketFactory();
		}
		return null;
	}

	public int recv(int sock, byte[] data)
	{
		WSSocket target = this.mSockets.get(sock);
		if (target == null) {
			return -21;
		}
		try
		{
			byte[] res = target.read();
			if (res != null)
			{
				// A message longer than the buffer, e.g. 100 bytes into a 64-byte array, returns
				// -33 and copies nothing into data.
				if (data.length < res.length) {
					return -33;
				}
				System.arraycopy(res, 0, data, 0, res.length);

				return res.length;
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			return -23;
		}
		// Reached when read yields null, which callers see as 0 bytes received.
		return 0;
	}

	public int send(int sock, byte[] data)
	{
		WSSocket target = this.mSockets.get(sock);
		if (target == null) {
			return -21;
		}
		try
		{
			target.writeBytes(data);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -22;
		}
		// On success the full array length is reported as sent.
		return data.length;
	}
}
