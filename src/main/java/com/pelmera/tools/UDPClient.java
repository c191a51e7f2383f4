/*
 * Sends and receives UDP text broadcasts on the local WiFi subnet. The constructor derives the
 * broadcast address from DHCP info, takes a multicast lock and binds a broadcast-enabled socket on
 * the given port, which is also the port messages are sent to. sendMessage and receiveMessage use
 * that socket, and shutdown releases the lock and closes it.
 */
package com.pelmera.tools;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPClient {
	private DatagramSocket m_UdpSocket = null;
	private InetAddress m_BroadcastAddress = null;
	private int m_BroadcastPort = 34567;
	private WifiManager.MulticastLock m_MulticastLock = null;
	
    UDPClient(Context context, String app_namespace, int port) throws Exception {
		try {
			WifiManager wifi = (WifiManager)context.getSystemService( Context.WIFI_SERVICE);
			DhcpInfo dhcp = wifi.getDhcpInfo();
			if(dhcp == null)
				throw new Exception("getBroadcastAddress() for WiFi failed, dhcp is null.");
	
		    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		    // DhcpInfo stores the first octet in the low byte, so the loop reads bytes from low to
		    // high.
		    byte[] quads = new byte[4];
		    for (int k = 0; k < 4; k++)
		      quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		    
		    m_BroadcastAddress = InetAddress.getByAddress(quads);
			m_MulticastLock = wifi.createMulticastLock(app_namespace);
			m_MulticastLock.acquire();
			m_BroadcastPort = port;
			m_UdpSocket = new DatagramSocket(m_BroadcastPort);
			m_UdpSocket.setBroadcast(true);
		}catch( Exception e ) {
			// Failures are reported and passed on, after releasing the lock if it was taken.
			new ErrorOutput("UDPClient", "Error while setting up Socket", e);
			if (m_MulticastLock != null && m_MulticastLock.isHeld())
				m_MulticastLock.release();
			throw e;
		}
    }
	
	public void shutdown() {
		m_MulticastLock.release();
		m_UdpSocket.close();
	}
    
    public void sendMessage( String message ) throws Exception{
   	 byte[] data = message.getBytes();
   	 DatagramPacket packet = new DatagramPacket(data, data.length, m_BroadcastAddress, m_BroadcastPort);
   	 m_UdpSocket.send(packet);
   	
    }
    
    public String receiveMessage() throws Exception{
	    byte[] buf = new byte[1024];
	    DatagramPacket packet = new DatagramPacket(buf, buf.length);
		// Blocks until a datagram arrives; anything past 1024 bytes is dropped.
		m_UdpSocket.receive(packet);			
		
	    return new String(packet.getData(), 0, packet.getLength());
   }
}
