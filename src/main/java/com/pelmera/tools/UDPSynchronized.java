/*
 * Sends application messages over a UDP connection with a header that lets peers estimate each
 * other's simulation clocks, and hands out incoming peer messages together with their age. Each
 * sent message is kept in a 120-slot ring history. A peer that receives it stamps its own
 * simulation time into a copy and sends it straight back. When that echo returns, the round-trip
 * latency is measured against the stored slot, and echoes whose latency is at most twice the
 * median are used to pull the local simulation clock forward toward the peer's.
 */
package com.pelmera.tools;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;

public class UDPSynchronized
{
	/**
	 * Size of the ring history; an echo can only be matched while its slot has not been reused,
	 * that is, within the next 120 sends.
	 */
	private static final int SYNCEDMESSAGES_HISTORY_SIZE = 120;
	
	private UDPClient m_Connection = null;
	private LogOutput DebugLogOutput = null;
	private String m_SenderUID = "0";
	/**
	 * Increases by one per send and becomes the message's count_id, which identifies a slot's
	 * current occupant and orders one sender's messages.
	 */
	private long m_MessageIdCounter = 0;
	/**
	 * Next history slot to fill; wraps from 119 back to 0.
	 */
	private int m_NextMessagePointer = 0;
	private SyncedMessage m_SyncedMessages[] = new SyncedMessage[SYNCEDMESSAGES_HISTORY_SIZE];
	/**
	 * Single scratch object reused for every peer message that is echoed back; its contents are
	 * overwritten on each such receive.
	 */
	private SyncedMessage m_ReceivedMessage = new SyncedMessage();
	/**
	 * Per sender id: latency samples indexed by history slot, and the highest count_id seen, used
	 * for out-of-order detection.
	 */
	private HashMap<String, ClientLatencies> m_Latencies = new HashMap<String, ClientLatencies>();
	/**
	 * Scratch buffer for sorting latencies; it holds at most one entry per slot, so 120 entries
	 * always suffice.
	 */
	private int[] m_TempSortingTable = new int[SYNCEDMESSAGES_HISTORY_SIZE];
	private long m_MessagesArrivedWayToLate = 0;
	private long m_MessagesSyncAccepeted = 0;
	private long m_MessagesSyncDiscarded = 0;
	private float m_SimulationTime = 0.0f;
	/**
	 * Set before the connection is closed, so that receive errors caused by the shutdown itself
	 * are not reported.
	 */
	private boolean m_ShutDown = false;
	
	public class AgedMessage
	{
		public float message_age_seconds;
		public String sender_id;
		public String message_data;
		public boolean out_of_order = false;
	}
	
	/**
	 * The id is trimmed and must not contain the ° separator, because receivers take everything
	 * before the first ° as the sender id; it is later compared with incoming ids to tell echoes
	 * of own messages from peer messages.
	 */
	public UDPSynchronized(LogOutput debugLogOutput, Context context, String app_namespace, String unique_sender_id, int port) throws Exception
	{
		DebugLogOutput = debugLogOutput;
		
		m_SenderUID = unique_sender_id.trim();
		DebugLogOutput.log(1, "UDPSync starting Connection, sender_id:" + m_SenderUID);
		
		m_Connection = new UDPClient(context, app_namespace, port);
		// All slots are filled up front, so sendMessage and the echo check never meet a null slot.
		for (int i = 0; i < SYNCEDMESSAGES_HISTORY_SIZE; ++i)
			m_SyncedMessages[i] = new SyncedMessage();
	}
	
	public void shutdown()
	{
		DebugLogOutput.log(1, "UDPSync shutdown Connection...");
		m_ShutDown = true;
		m_Connection.shutdown();
	}
	
	/**
	 * Accumulates elapsed time into the local simulation clock; calculateAndSyncTime may also move
	 * this clock forward between calls.
	 */
	public float updateSimulationTime(float delta_t_seconds)
	{
		m_SimulationTime += delta_t_seconds;
		return m_SimulationTime;
	}
	
	public void sendMessage(String message_data) throws Exception
	{
		// setup sets receiver_sim_time to 0, which marks an original message rather than an echo;
		// send_time is this device's wall clock in ms, so the later round trip is measured on one
		// clock only.
		m_SyncedMessages[m_NextMessagePointer].setup(m_SenderUID, m_SimulationTime, m_NextMessagePointer, m_MessageIdCounter, System.currentTimeMillis(), message_data);
		m_Connection.sendMessage(m_SyncedMessages[m_NextMessagePointer].toSendableMessageString());
		// Example: with the pointer at 119 the next message goes to slot 0, overwriting the
		// message sent 120 sends earlier.
		m_NextMessagePointer = (m_NextMessagePointer + 1) % SYNCEDMESSAGES_HISTORY_SIZE;
		++m_MessageIdCounter;
	}
	
	/**
	 * Returns an AgedMessage only for a peer's original message; echoes, short lines and
	 * connection errors all yield null, while a malformed number in the header throws out of this
	 * method.
	 */
	public AgedMessage receiveMessage() throws Exception 
	{
		String message_string;
		try
		{
			message_string = m_Connection.receiveMessage();
			if (message_string == null)
				return null;
		}
		catch(Exception e)
		{
			if (m_ShutDown == false)
				new ErrorOutput("UDPSync", "receiveMessage: Error on Connection", e);
			return null;
		}
		
		// At most 7 parts, so the user data keeps any separator and may be empty
		String[] message_parts = message_string.split("°", 7);
		// Fewer than seven fields means a line not in this format; it is dropped without notice.
		if (message_parts.length < 7)
			return null;
		String sender_id = message_parts[0];
		boolean own_message = (m_SenderUID.compareTo(sender_id) == 0);
		float sender_sim_time = Float.parseFloat(message_parts[1]);
		float receiver_sim_time = Float.parseFloat(message_parts[2]);
		int array_id = Integer.parseInt(message_parts[3]);
		long count_id = Long.parseLong(message_parts[4]);
		
		if (own_message == false)
		{
			// A peer message with a non-zero receiver time is an echo meant for its own sender, so
			// it is ignored here.
			if (receiver_sim_time != 0.0f)
				return null;
			
			m_ReceivedMessage.setupFromReceivedMessage(sender_id, sender_sim_time, receiver_sim_time, array_id, count_id, message_parts);		
			// Stamping the local clock turns the copy into an echo; the sender's fields, including
			// its send_time, go back unchanged.
			m_ReceivedMessage.receiver_sim_time_sec = m_SimulationTime;
			m_Connection.sendMessage(m_ReceivedMessage.toSendableMessageString());
			
			AgedMessage message = new AgedMessage();
			// Example: local clock 12.5 s and sender clock 12.2 s give an age of 0.3 s.
			message.message_age_seconds = m_SimulationTime - sender_sim_time;
			message.message_data = m_ReceivedMessage.user_data;
			message.sender_id = sender_id;
			ClientLatencies client = getClientEntry(sender_id);
			// The comparison is strict, so a repeated count_id is not flagged; out-of-order
			// messages are still returned but do not lower the stored maximum.
			message.out_of_order = (client.highest_received_message_counter_id > count_id);
			if (message.out_of_order == false)
				client.highest_received_message_counter_id = count_id;			
			return message;
		}
		
		// An own message with receiver time 0 is an unanswered original coming back, not an echo,
		// and carries no timing.
		if (receiver_sim_time == 0.0f)
			return null;
		
		if ((array_id < 0) || (array_id >= SYNCEDMESSAGES_HISTORY_SIZE))
			return null;
		
		// The history slot has been reused by a newer message since this one was sent
		if (m_SyncedMessages[array_id].count_id != count_id)
		{
			// Example: count 5 was sent from slot 5; after 120 more sends slot 5 holds count 125,
			// so a late echo with count 5 ends here.
			m_MessagesArrivedWayToLate += 1;
			DebugLogOutput.log(1, "WAYTOLATE array_id:" + array_id + ", count_id:" + count_id + ", expected:" + m_SyncedMessages[array_id].count_id + ", MessageId:" + m_MessageIdCounter + ", WayToLate: " + m_MessagesArrivedWayToLate);
			return null;	// message already dropped from cache
		}
	
		// Fill up the message
		m_SyncedMessages[array_id].setupFromReceivedMessage(sender_id, sender_sim_time, receiver_sim_time, array_id, count_id, message_parts);
		
		// Adjust the simulation time, unless the latency is far above the median
		calculateAndSyncTime(sender_id, array_id);
		
		// Echoes only update the clock; nothing is handed to the caller.
		return null;
	}
	

	
	/**
	 * A latency of 0 means no sample for that slot; a slot's sample is replaced whenever a newer
	 * echo for that slot returns.
	 */
	private class ClientLatencies
	{
		int[] latencies;
		long highest_received_message_counter_id = 0;
		
		ClientLatencies()
		{
			latencies = new int[SYNCEDMESSAGES_HISTORY_SIZE];
			for (int i = 0; i < SYNCEDMESSAGES_HISTORY_SIZE; ++i)
				latencies[i] = 0;
		}
	}
	
	/**
	 * Creates an entry on the first message from an id, so the map gains one entry per distinct id
	 * seen.
	 */
	private ClientLatencies getClientEntry(String client_sender_id)
	{
		ClientLatencies client;
		if (m_Latencies.containsKey(client_sender_id))
			client = m_Latencies.get(client_sender_id);
		else
		{
			client = new ClientLatencies();
			m_Latencies.put(client_sender_id, client);
		}
		return client;
	}
	
	/**
	 * Records this echo's round-trip latency and uses it for clock sync only if it is at most
	 * twice the median of the positive samples stored under sender_id; for an echo that id is this
	 * instance's own, so all echoes share one table.
	 */
	private void calculateAndSyncTime(String sender_id, int array_id)
	{
		ClientLatencies client = getClientEntry(sender_id);
		client.latencies[array_id] = m_SyncedMessages[array_id].latency_ms;
		
		int temp_size = 0;
		for (int i = 0; i < SYNCEDMESSAGES_HISTORY_SIZE; ++i)
			if (client.latencies[i] > 0)
			{
				m_TempSortingTable[temp_size] = client.latencies[i];
				++temp_size;
			}

		Arrays.sort(m_TempSortingTable, 0, temp_size);
		
		// Example: sorted samples 40, 50, 60, 300 give temp_size 4, index 2, median 60 and a limit
		// of 120, so the 300 ms echo is rejected.
		int double_median = m_TempSortingTable[temp_size / 2] * 2;
		if (m_SyncedMessages[array_id].latency_ms <= double_median)
		{
			// Half the round trip in seconds is added to the peer's stamped time to estimate its
			// clock now: 80 ms of latency adds 0.04 s.
			m_SyncedMessages[array_id].receiver_sim_time_sec += (float)m_SyncedMessages[array_id].latency_ms / 2000.0f;
			if (m_SyncedMessages[array_id].receiver_sim_time_sec > m_SimulationTime)	// the clock is only moved forward, towards the estimated remote time
				m_SimulationTime = m_SimulationTime * 0.7f + m_SyncedMessages[array_id].receiver_sim_time_sec * 0.3f;
			++m_MessagesSyncAccepeted;
		}
		else
		{
			DebugLogOutput.log(1, "WAYTOHIGH. temp_size:" + temp_size + ", double_median:" + double_median + ", rejected latency:" + m_SyncedMessages[array_id].latency_ms + ", accepted:" + m_MessagesSyncAccepeted + ", discarded:" + m_MessagesSyncDiscarded);
			++m_MessagesSyncDiscarded;
		}
	}
	
	/**
	 * Serves both as a history slot for own messages and as the scratch copy of a received peer
	 * message.
	 */
	private class SyncedMessage
	{
		String sender_id;
		float sender_sim_time_sec;
		float receiver_sim_time_sec;
		long array_id;
		long count_id;
		long send_time;
		long receive_time;
		int latency_ms;
		/**
		 * Counts setupFromReceivedMessage calls since the last setup.
		 */
		int response_receive_count;
		String user_data;

		@Override
		public String toString()
		{
			return "sender:" + sender_id + ", ssim:" + sender_sim_time_sec + ", rsim:" + receiver_sim_time_sec + ", array:" + array_id + ", id:" + count_id + ", send:" + send_time + ", rcv:" + receive_time + ", lat:" + latency_ms + ", len:" + user_data.length() + " data:" + user_data;
		}

		public void setup(String sender_uid, float sender_sim_time_seconds, int array_entry_id, long message_id_counter, long sending_time, String user_message_data)
		{
			this.sender_id = sender_uid;
			this.sender_sim_time_sec = sender_sim_time_seconds;
			this.receiver_sim_time_sec = 0.0f;
			this.array_id = array_entry_id;
			this.count_id = message_id_counter;
			this.send_time = sending_time;
			this.receive_time = 0;
			this.latency_ms = 0;
			this.response_receive_count = 0;
			this.user_data = user_message_data;
		}
		
		public String toSendableMessageString()
		{
			// Field order must match the indexes read in receiveMessage and
			// setupFromReceivedMessage; user data comes last so that it may itself contain °.
			return sender_id + "°" + sender_sim_time_sec + "°" + receiver_sim_time_sec + "°" + array_id + "°" + count_id + "°" + send_time + "°" + user_data;
		}

		public void setupFromReceivedMessage(String sender_uid, float sender_sim_time_seconds, float receiver_sim_time_seconds, int array_pointer_id, long message_id_counter, String[] message_parts)
		{
			this.sender_id = sender_uid;
			this.sender_sim_time_sec = sender_sim_time_seconds;
			this.receiver_sim_time_sec = receiver_sim_time_seconds;
			this.array_id = array_pointer_id;
			this.count_id = message_id_counter;
			send_time = Long.parseLong(message_parts[5]);
			this.user_data = message_parts[6];
			
			++response_receive_count;
			receive_time = System.currentTimeMillis();
			// On an own echo, send_time is this device's original send stamp, so this is the full
			// round trip in ms; for a peer message it mixes two clocks and is never used for sync.
			latency_ms = (int)(receive_time - send_time);
		}
	}
}
