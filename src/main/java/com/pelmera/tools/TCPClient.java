package com.pelmera.tools;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Vector;

/**
 * Each message is sent as one length byte followed by up to 255 bytes. A background
 * thread can read incoming messages and queue them for polling.
 */
public class TCPClient
{
	public static final int ASYNC_THREAD_UPDATES_PER_SECOND = 20;

	// settings
	private String m_ServerIp = "192.168.178.22";
	private int m_ServerPort = 16001;
	// connection
	private Socket m_Socket = null;
	private OutputStream m_SocketOutputStream = null;
	private PrintWriter m_SocketOutputPrintWriter = null;
	private InputStream m_SocketInputStream = null;
	// debuglog handling
	private int m_LogLevel = 2;
	private LogOutputInterface DebugLog = null;
	// handling parameters
	private boolean m_DisconnectIsInProgress = false;
	private volatile boolean m_AsyncReceiveMessageThread_stopNow = false;
	private volatile boolean m_AsyncReceiveMessageThread_running = false;
	// temporary buffer for quickly receiving messages from the thread, not blocking the main loop etc
	private Vector<String> m_AsyncMessages = new Vector<String>();

	public TCPClient(LogOutputInterface debugLog, int loglevel)
	{
		DebugLog = debugLog;
		m_LogLevel = loglevel;
	}

	/**
	 * TCP Ping Client
	 * 
	 * @param server_ip
	 * @param server_port
	 * @return -1 for error, ms for ping OK
	 */
	public static long SimpleSocketPing(String server_ip, int server_port)
	{
		// The measured time covers name lookup, connect and close.
		Socket socket = null;
		long ms = -1;
		try
		{
			ms = System.currentTimeMillis();
			socket = simpleSocketConnect(server_ip, server_port);
			socket.close();
			ms = System.currentTimeMillis() - ms;
		}
		catch (Exception e)
		{
			ms = -1;
		}
		return ms;
	}

	/**
	 * For a null ip this returns null without connecting. Otherwise the connect waits at most 2500
	 * ms.
	 */
	private static Socket simpleSocketConnect(String server_ip, int server_port) throws Exception
	{
		Socket new_socket = null;
		if (server_ip != null)
		{
			InetAddress serverAddr = InetAddress.getByName(server_ip);
			new_socket = new Socket();
			new_socket.connect(new InetSocketAddress(serverAddr, server_port), 2500);
		}
		return new_socket;
	}

	/**
	 * Connect to Server and return output stream
	 * 
	 * @return Outputstream to Client
	 * @throws Exception
	 */
	public OutputStream connect(String server_ip, int server_port) throws Exception
	{
		// overwrite IP/Port if new
		try
		{
			// A null ip keeps the previous server ip, while the port is always overwritten. On
			// failure, the fields are cleared and the exception is rethrown.
			if (server_ip != null)
				m_ServerIp = server_ip;
			m_ServerPort = server_port;
			// connecting
			DebugLog.log(m_LogLevel, "TCPclient.connect(): getting Adress to ServerIP:" + m_ServerIp);
			DebugLog.log(m_LogLevel, "TCPclient.connect(): creating new socket on port:" + m_ServerPort);
			m_Socket = simpleSocketConnect(m_ServerIp, m_ServerPort);

			connect(m_Socket);
		}
		catch (Exception e)
		{
			m_SocketOutputStream = null;
			m_SocketInputStream = null;
			m_Socket = null;
			throw e;
		}
		// ...and return outputstream
		return m_SocketOutputStream;
	}

	/**
	 * Connect to Server and return output stream
	 * 
	 * @return Outputstream to Client
	 * @throws Exception
	 */
	public OutputStream connect(Socket socket) throws Exception
	{
		// Takes an already connected socket and applies a 5000 ms read timeout.
		try
		{
			m_Socket = socket;
			// getting streams
			DebugLog.log(m_LogLevel, "TCPclient.connect():  retrieving streams");
			m_SocketOutputStream = m_Socket.getOutputStream();
			m_SocketInputStream = m_Socket.getInputStream();
			m_SocketOutputPrintWriter = new PrintWriter(m_SocketOutputStream);

			setTimeouts(5000, 5000);
		}

		catch (Exception e)
		{
			m_SocketOutputStream = null;
			m_SocketInputStream = null;
			m_SocketOutputPrintWriter = null;
			m_Socket = null;
			throw e;
		}

		// ...and return outputstream
		return m_SocketOutputStream;
	}

	/**
	 * The read timeout makes a blocked read throw SocketTimeoutException, which the receive thread
	 * treats as no message yet.
	 */
	private void setTimeouts(int timeout_ms, int linger_ms) throws SocketException
	{
		if (m_Socket != null)
		{
			DebugLog.log(m_LogLevel, "TCPclient.setTimeouts(): setting timeout to " + timeout_ms + " ms. disconnect timeout to " + linger_ms + "ms.");
			// read timeout
			m_Socket.setSoTimeout(timeout_ms);
			// disconnect timeout
			m_Socket.setSoLinger(true, linger_ms);
		}
	}

	/**
	 * Only checks that the fields are set, not the socket's actual state.
	 */
	public boolean isConnected()
	{
		// is it really connected? :) there a better way I guess...
		return (m_Socket != null && m_SocketOutputStream != null && m_SocketInputStream != null && m_SocketOutputPrintWriter != null);
	}

	public synchronized void disconnect() throws Exception
	{
		int waits = 0;
		while (m_DisconnectIsInProgress)
		{
			DebugLog.log(m_LogLevel, "TCPclient.disconnect(): disconnect is already in progress. Waiting since " + waits + " seconds...");
			Thread.sleep(1000L);
			waits++;
		}
		m_DisconnectIsInProgress = true;
		// When called from the receive thread's own finally block, the thread is still alive. The
		// running flag is already false by then, so the wait below ends at once.
		if (async_receiveMessage_thread.isAlive())
		{
			DebugLog.log(m_LogLevel, "TCPclient.disconnect(): telling async receive message thread to stop.");
			m_AsyncReceiveMessageThread_stopNow = true;
			try
			{
				// The thread may be blocked in a read for up to the read timeout before it sees
				// the stop flag.
				while (m_AsyncReceiveMessageThread_running)
				{
					DebugLog.log(m_LogLevel, "TCPclient.disconnect(): waiting for async receive message thread to stop...");
					Thread.sleep(1000L);
				}
				DebugLog.log(m_LogLevel, "TCPclient.disconnect(): async receive message thread stopped.");
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		if (m_Socket != null)
		{
			DebugLog.log(m_LogLevel, "TCPclient.disconnect(): flushing and closing streams...");
	        // disconnect routine - close streams in order and sockets
			if (m_SocketInputStream != null)
				m_SocketInputStream.close();
			if (m_SocketOutputPrintWriter != null)
			{
				m_SocketOutputPrintWriter.flush();
				m_SocketOutputPrintWriter.close();
			}
			if (m_SocketOutputStream != null)
			{
				m_SocketOutputStream.flush();
				m_SocketOutputStream.close();
			}
			m_Socket.close();
			m_Socket = null;
			DebugLog.log(m_LogLevel, "TCPclient.disconnect(): disconnected.");
		}
		m_DisconnectIsInProgress = false;
	}

	public void sendMessage(String message) throws Exception
	{
		if (m_Socket == null)
			throw new Exception("Can't send message: socket not connected!");
		if (m_Socket.isConnected() == false)
			throw new Exception("Socket isConnected returns false!");
		// The length goes out as a single byte, e.g. a 12-byte message is prefixed by byte 12. The
		// body is encoded with the platform default charset, as the receiver decodes it.
		byte[] data = message.getBytes();
		int length = data.length;
		if (length > 255)
			throw new Exception("Can't send message: length must be less than 256 bytes! is: " + length);
		DebugLog.log(m_LogLevel, "TCPclient.sendMessage(): sending message with length: " + length + " content:" + message);
		// 1 byte as length
		m_SocketOutputStream.write(length);
		// sending message
		m_SocketOutputStream.write(data);
		m_SocketOutputStream.flush();
	}

	public String receiveMessage_waiting() throws Exception
	{
		if (m_Socket == null)
			throw new Exception("Can't receive message: socket not connected!");
		if (m_Socket.isConnected() == false)
			throw new Exception("Socket isConnected returns false!");
		DebugLog.log(m_LogLevel + 1, "TCPclient.receiveMessage_waiting(): waiting for message length ...");
		// read() returns -1 at end of stream. That and a zero length both yield "", which the
		// receive thread treats as the end of the connection.
		int messagelength = m_SocketInputStream.read();

		if (messagelength > 0)
		{
			byte[] message = new byte[messagelength];// max 255 chars/bytes
			int message_offset = 0;
			while (message_offset < messagelength)
			{
				// returns -1 at end of stream. but doesn't return 0.
				int read_length = m_SocketInputStream.read(message, message_offset, messagelength - message_offset);
				if (read_length > 0)
				{
					message_offset += read_length;
				}
				else
				{
					throw new Exception("Error on receiving message: no further data / end of stream before end of message!");
				}
			}
			// Decoded with the platform default charset.
			String s = new String(message);
			DebugLog.log(m_LogLevel + 1, "TCPclient.receiveMessage_waiting(): received length: " + messagelength + " message:" + s);
			return s;
		}
		else
		{
			DebugLog.log(m_LogLevel, "TCPclient.receiveMessage_waiting(): received length: " + messagelength + " no message!");
			return "";
		}
	}

	// just waiting between receive messages
	private Thread async_receiveMessage_thread = new Thread()
	{
		// Loops until stopped or until an empty message arrives, queueing every non-empty message.
		// Read timeouts just go round again. Any other exception ends the loop, and the finally
		// block disconnects.
		@Override
		public void run()
		{
			DebugLog.log(m_LogLevel, "TCPclient async_receiveMessage_thread: starting...");
			try
			{
				m_AsyncReceiveMessageThread_stopNow = false;
				m_AsyncReceiveMessageThread_running = true;
				while (!m_AsyncReceiveMessageThread_stopNow)
				{
					String received_message = null;
					try
					{
						received_message = receiveMessage_waiting();
					}
					catch (SocketTimeoutException e)
					{
						DebugLog.log(m_LogLevel + 1, "TCPclient async_receiveMessage_thread: received timeout from receiveMessage_waiting().");
					}
					if (received_message != null)
					{
						if (received_message.length() > 0)
						{
							m_AsyncMessages.add(received_message);
						}
						else
						{
							// terminating "connection" condition
							break;
						}
					}
					// 1000 / 20 gives a 50 ms pause between reads.
					Thread.sleep((long) (1000L / ((float) (ASYNC_THREAD_UPDATES_PER_SECOND))));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				DebugLog.log(m_LogLevel, "TCPclient async_receiveMessage_thread: stopped.");
				// Cleared before calling disconnect so its wait for this thread does not block.
				m_AsyncReceiveMessageThread_running = false;
				try
				{
					disconnect();
				}
				catch (Exception e)
				{
					DebugLog.error("TCPClient.async_receiveMessage_thread", "Exception while trying to disconnect", e);
				}
			}
		}
	};

	// to collect the messages asynchronous from the thread and return them
	public String receiveMessage_ifAvailable()
	{
		// The first call while connected starts the receive thread, and the first call after a
		// reconnect starts it again. Messages come out oldest first, and the result is null when
		// the queue is empty.
		if (!async_receiveMessage_thread.isAlive() && !m_AsyncReceiveMessageThread_running && isConnected())
		{
			// A finished thread cannot start again, so a new thread runs the same loop.
			if (async_receiveMessage_thread.getState() == Thread.State.TERMINATED)
				async_receiveMessage_thread = new Thread(async_receiveMessage_thread);
			async_receiveMessage_thread.start();
		}
		// returns null only if no data
		return (m_AsyncMessages.size() > 0) ? (m_AsyncMessages.remove(0)) : null;
	}

}
