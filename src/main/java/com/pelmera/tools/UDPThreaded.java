/*
 * Wraps UDPSynchronized so callers never block: sendMessage queues text for a sending thread, and
 * receiveMessage polls a queue filled by a receiving thread. A setup thread creates the connection
 * under this object's lock, starts the receiver and then runs the send loop itself. Both loops
 * stop once shutdown clears m_ThreadsRunning, and an error in either loop calls shutdown.
 */
package com.pelmera.tools;

import android.content.Context;

import com.pelmera.tools.UDPSynchronized.AgedMessage;

import java.util.Vector;
import java.util.concurrent.Semaphore;

public class UDPThreaded
{
	private UDPSynchronized m_Connection = null;
	/**
	 * One permit per queued message plus one from shutdown; the send loop waits on it when idle.
	 */
	private Semaphore m_SendingSemaphore = new Semaphore(0);
	private Vector<String> m_MessagesToBeSended = new Vector<String>();
	private Vector<AgedMessage> m_MessagesReceived = new Vector<AgedMessage>();
	private volatile boolean m_ThreadsRunning = true;
	private LogOutput DebugLogOutput = null;
	
	public UDPThreaded(final LogOutput debugLogOutput, final Context context, final String app_namespace, final String unique_sender_id, final int port)
	{
		DebugLogOutput = debugLogOutput;
		
		(new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Same monitor as shutdown, so shutdown either runs first and is repeated
					// here, or runs later and finds the connection to shut down itself.
					synchronized (UDPThreaded.this)
					{
						m_Connection = new UDPSynchronized(debugLogOutput, context, app_namespace, unique_sender_id, port);
						// shutdown() came first and found no connection to shut down
						if (m_ThreadsRunning == false)
							m_Connection.shutdown();
					}
				}
				catch (Exception e)
				{
					new ErrorOutput("UDPThreaded", "Error while setting up connection", e);
					// If setup fails, no loop starts and queued messages stay unsent.
					return;
				}
				
				(new Thread(new Runnable()
				{
					public void run()
					{
						DebugLogOutput.log(1, "UDPThread for receiving starts...");
						receivingThread();
						DebugLogOutput.log(1, "UDPThread for receiving stopped.");
					}
				})).start();
				
				DebugLogOutput.log(1, "UDPThread for sending starts...");
				sendingThread();
				DebugLogOutput.log(1, "UDPThread for sending stopped.");
			}
		})).start();
	}
	
	public synchronized void shutdown()
	{
		// Once only: a sending or receiving error has shut down already
		if (m_ThreadsRunning == false)
			return;
		m_ThreadsRunning = false;
		m_SendingSemaphore.release();
		if (m_Connection != null)
			m_Connection.shutdown();
	}
	
	public float updateSimulationTime(float delta_t_seconds)
	{
		// Returns 0 and drops the time step while the connection is still being created.
		return (m_Connection != null) ? m_Connection.updateSimulationTime(delta_t_seconds) : 0.0f; 
	}
	
	public void sendMessage(String message) throws Exception
	{
		if (message == null)
			throw new Exception("UDPThreaded.sendMessagE() message is null!");
		m_MessagesToBeSended.add(message);
		// The permit is released after the add, so the send loop finds the message when it wakes.
		m_SendingSemaphore.release();		
	}
	
	public AgedMessage receiveMessage()
	{   	
		AgedMessage new_message = null;
		// Returns null when the queue is empty; messages come out in arrival order.
		if (m_MessagesReceived.size() > 0)
			new_message = m_MessagesReceived.remove(0);
		return new_message;
	}
	
	private void sendingThread()
	{
		try
		{
			while (m_ThreadsRunning == true)
			{
				// At most one message is sent per wake-up; any remaining ones have their own
				// permits, so the loop comes round again without waiting.
				if (m_MessagesToBeSended.size() > 0)
					m_Connection.sendMessage(m_MessagesToBeSended.remove(0));
				try
				{
					// Interrupts are ignored; the loop just re-checks the running flag.
					m_SendingSemaphore.acquire();
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		catch (Exception e)
		{
			new ErrorOutput("UDPClient", "Error while sending", e);
			shutdown();
		}
	}
	
	private void receivingThread()
	{
		try
		{
			while (m_ThreadsRunning == true)
			{
				// Echoes and connection errors come back as null and are skipped.
				AgedMessage new_message = m_Connection.receiveMessage();
				if (new_message != null)
					m_MessagesReceived.add(new_message);
			}
		}
		catch (Exception e)
		{
			new ErrorOutput("UDPThreaded", "Error while receiving", e);
			shutdown();
		}
	}
}
