package com.pelmera.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Receives scan-complete broadcasts and location updates. Keeps one record per SSID across scans
 * and appends each new one to a file on external storage.
 */
public
class WifiScanner extends BroadcastReceiver implements LocationListener
{
	private WifiManager m_WifiManager                   = null;    
	private boolean     m_WifiIsEnabled                 = false;
	List<ScanResult>    m_Results                       = null;
	private boolean     m_WaitingForScanResults         = false;
	public int          m_ActiveWifiScanningFrequency   = 0;      // 0 = off, then 1 to 4


	private String      m_LatestLocation = "Waiting for Location Update.";
	
	
	public Vector<WifiInfo> m_FoundSSIDs   = new Vector<WifiInfo>();
	private int             m_OpenCount    = 0;
	// One log per scanner, named by the time it was made
	private String          m_LogFileName  = "wifiNetworks_" + System.currentTimeMillis() + ".txt";
	
	
	private WifiScanMessageCallbackInterface m_pMessageCallback = null;    // where to pass strings about state and activity



	
	private LogOutput DebugLogOutput = null;
	
	
	// Constructor
	public
	WifiScanner(LogOutput debugLogOutput,
			    Context context,
				WifiScanMessageCallbackInterface callback )
	{
		try
		{
			DebugLogOutput = debugLogOutput;
			m_pMessageCallback = callback;
			
			DebugLogOutput.log(1, "Telling WifiScanner to register receiver on wifi SCAN_RESULTS ...");
			
			// Wifi
			m_WifiManager = ( WifiManager )context.getSystemService( Context.WIFI_SERVICE );
			
			
			// Wifi Scan Result receiver handler
			context.registerReceiver( this, new IntentFilter( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION ) );
			// Wifi state is read once here; later changes do not update m_WifiIsEnabled.
			m_WifiIsEnabled = m_WifiManager.isWifiEnabled();
		}
		catch(Exception e)
		{
			m_pMessageCallback.newWifiScannerStatusMessage("WifiScanner Exception: " + e);
		}
	}
	
	
	// copy received network info to continuously
	// work on one big collection, e.g. accross activity switches.
	public void transferOldSSIDs(Vector<WifiInfo> oldIDs)   { m_FoundSSIDs = oldIDs; }
	
	public boolean  isWifiEnabled()                         { return m_WifiIsEnabled; }
	public int      getActiveWifiScanningFrequency()        { return m_ActiveWifiScanningFrequency; }

    public
    void
    shutdownScanning(Context context)
    {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so call
		// this once per constructed scanner.
		DebugLogOutput.log(1, "Telling WifiScanner to stop scanning actively, unregistering receiver ...");
    	// Zeroing first means a pending rescan thread starts no new scan, since initiateNextScan()
    	// requires a frequency above zero.
    	m_ActiveWifiScanningFrequency = 0;
        context.unregisterReceiver( this ); // Forget about wifi when leaving the activity
    }
    
	
    
    
	
	
	public void
	setScanningFrequency( int frequency )
	{
		// Keeps non-negative input in 0..4: 7 becomes 2.
		m_ActiveWifiScanningFrequency = frequency % 5; 
		if( m_ActiveWifiScanningFrequency > 0 ) {
			initiateNextScan();
		}
	}
	
	
	
	public int
	toggleScanningFrequency()
	{
		// Cycles 0 to 4 and back to 0. Leaving 0 starts a scan right away.
		m_ActiveWifiScanningFrequency = ( m_ActiveWifiScanningFrequency + 1 ) % 5;
		if( m_ActiveWifiScanningFrequency > 0 ) {
			initiateNextScan();
		}

		return m_ActiveWifiScanningFrequency;
	}
	

	
	
	
	
	
	
	private boolean
	initiateNextScan()
	{
		// Try to start new scan only if none ongoing and
		// collecting frequency above zero
		if( m_WaitingForScanResults == false &&
			m_ActiveWifiScanningFrequency > 0 )
		{
			// The wait flag is only cleared in onReceive(), so a started scan blocks new ones
			// until its results arrive.
			m_WaitingForScanResults = m_WifiManager.startScan();
			
			if( m_WaitingForScanResults == false ) {
				m_pMessageCallback.newWifiScannerStatusMessage("Wifi running: " + m_WifiIsEnabled + ", but no scan initiated!");
			}
			else {
				DebugLogOutput.log(2, "WifiScanner.initiateNextScan() Wifi running: " + m_WifiIsEnabled + ", and scan initiated...");
			}
		}
		
		return m_WaitingForScanResults;
	}
	
	
	
	
	
	
	
	
	
	
    @Override
    public 
    void onReceive(Context context, Intent intent)
	{		
    	try
    	{
    		// Only the SSID identifies a network. Access points sharing an SSID merge into one
    		// record, which keeps the first one's BSSID, frequency and capabilities.
    		m_Results = m_WifiManager.getScanResults();
			String time = getTimeString(System.currentTimeMillis());

    			int newCount = 0;  // This run
    			
				// Iterate all SSIDs found in this scan run
				for( int i = 0; i < m_Results.size(); i++ )
                {
					// Find this SSID in our records and remember it when appropriate
					String ssid = m_Results.get(i).SSID;
					boolean found = false;
					
					for( int s = 0; s < m_FoundSSIDs.size(); s++ )
					{
						if( m_FoundSSIDs.elementAt(s).SSID.equals(ssid) ) {
							found = true;
							
							// Update levels in record of known wifi
							m_FoundSSIDs.elementAt(s).update(m_Results.get(i));
							break;
						}
					}
					
					if( !found )
					{
						// Wifi Info is reduced to min and max level for now
						WifiInfo info = new WifiInfo(m_Results.get(i));
						// Added before the file write, so the number passed is the 1-based
						// position of this record.
						m_FoundSSIDs.add(info);
						
						// Append array entry string to File
						appendNewInfoToFile(m_FoundSSIDs.size(), info, time);
						newCount++;
						
						// Capabilities shorter than 3 characters count as open. Each record is
						// counted once, when first seen.
						if(info.capabilities.length() < 3) {
							m_OpenCount++;
						}
					}			
                }

				// Last entries for user to see
				String latestSSIDs = "";
				// The index runs from size-21 to size-1: with 30 records this lists 9 through 29.
				// Negative indices are skipped when there are fewer records.
				for(int i = 0; i < 21; i++) {
					// Just one line, full of suspense, make all lower case
					int index = m_FoundSSIDs.size()-21+i;
					if(index >= 0) {
						latestSSIDs += m_FoundSSIDs.elementAt(index).SSID.toLowerCase() + ", ";
					}
				}
				
				if( m_ActiveWifiScanningFrequency == 0 ) {
					latestSSIDs += "\n(Currently not in active collect mode)";
				}

				// Send status info string to UI
				m_pMessageCallback.newWifiScannerStatusMessage( "Visible: " + m_Results.size()
						+ ", New: " + newCount + ", Open: " + m_OpenCount
						+ ", Total: " + m_FoundSSIDs.size()+ "\n"+time+" (" + m_LatestLocation + ")\n"+latestSSIDs);
				
				if( newCount > 0 ) {
					m_pMessageCallback.newWifiScannerResults(m_FoundSSIDs.size(), newCount);
				} 
				
				// Cleared before the rescan thread starts, so that thread's initiateNextScan() is
				// not blocked.
				m_WaitingForScanResults = false;
			
			// To avoid hammering the android device too much, wait a bit for rescanning
			// depending on the active wifi scaninng frequency
			if( m_ActiveWifiScanningFrequency > 0 ) {
				new Thread() { 
					@Override
					public 
					void run() 
					{
						try 
						{ 
							// The frequency is read when the thread runs, after onReceive() has
							// returned. 1 rescans at once, while 2 to 4 wait 5, 15 or 30 seconds.
							// initiateNextScan() then runs on this background thread.
							switch( m_ActiveWifiScanningFrequency ) {
							case 1: break;
							case 2: Thread.sleep( 5 * 1000 ); break;
							case 3: Thread.sleep( 15 * 1000 ); break;
							case 4: Thread.sleep( 30 * 1000 ); break;
							}
							
							initiateNextScan();
						}
						catch( Exception e ) {}
					}
				}.start();
			}
		}
		catch(Exception e)
		{
			m_pMessageCallback.newWifiScannerStatusMessage("WifiScanner Exception on receivedScanResult: " + e);
		}
	}
    
    


    private
    String getTimeString( long SystemTime_milliSeconds )
    {
    	Calendar c = Calendar.getInstance();
    	c.setTime( new Date( SystemTime_milliSeconds ) );
    	// Fields are not zero padded: 9:05:03 prints as 9:5:3.
    	return  c.get(Calendar.YEAR)      + "-" +
	    		(c.get(Calendar.MONTH) + 1) + "-" +   // Calendar months are zero based
	    		c.get(Calendar.DAY_OF_MONTH) + " " +
	    		c.get(Calendar.HOUR_OF_DAY)  + ":" +
	    		c.get(Calendar.MINUTE)    + ":" +
	    		c.get(Calendar.SECOND);
    }



    
	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// LocationListener
	//
	//////////////////////////////////////////////////////////////////////////////////////////
    public void onStatusChanged(String provider, int status, Bundle extras) { }
    public void onProviderEnabled(String provider) { }
    public void onProviderDisabled(String provider) { }
    
    public 
    void onLocationChanged( Location loc )
    {
		// Update latest location string which will be shown on next
		// wifi scan report
		m_LatestLocation = getTimeString( System.currentTimeMillis() ) + " Location ";
		// A null location still records the time, with no coordinates.
		if( loc != null ) {
			double latitude  = loc.getLatitude();
			double longitude = loc.getLongitude();
			// FORMAT_DEGREES gives decimal degrees as a string.
			m_LatestLocation += " Latitude:"  + Location.convert(latitude, Location.FORMAT_DEGREES);
			m_LatestLocation += " Longitude:" + Location.convert(longitude, Location.FORMAT_DEGREES);
			if( loc.hasAltitude() ) {
				double altitude = loc.getAltitude();
				m_LatestLocation += " Altitude:" + altitude;
			}
			 
			if( loc.hasBearing() ) {
				float bearing = loc.getBearing();
				m_LatestLocation += " Bearing:" + bearing;
			}
		}
		m_LatestLocation += ".\n";
		
		// Append to file
		appendStringLinesToFile(m_LogFileName, m_LatestLocation);
    }





	
	
	
	

	
	
	
	
	

//////////////////////////////////////////////////////////////////////////////////////////
//
// Inner Class: WifiInfo describing what the according interface exposes
// from an observed wifi network.
//
//////////////////////////////////////////////////////////////////////////////////////////

	public
	class WifiInfo
	{
		public	String	SSID;
		String	BSSID;

		String	capabilities;
		int		frequency;
		int		lowest_level;
		int		highest_level;

		
		WifiInfo (ScanResult result)
		{
			SSID       = result.SSID;
			BSSID      = result.BSSID;
			capabilities = result.capabilities;

			lowest_level = result.level;
			highest_level= result.level;

			frequency  = result.frequency;
		}
		
		
		/**
		 * Only the level range changes. Since low starts equal to high, one branch per reading
		 * keeps both bounds right.
		 */
		void update (ScanResult result)
		{
			// Update levels
			if( result.level < lowest_level )
				lowest_level = result.level;
			else if( result.level > highest_level )
				highest_level= result.level;
		}
		
		
		// This makes this class writable directly with stream writers, etc.
		public
		String toString()
		{			
			return "wifi ssid:" + SSID + ", low:" + lowest_level + ", high:" + highest_level + ", freq:" + frequency +  ", caps:" + capabilities;
		}
	}


	
	
	
	
	
	



	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// Data Logging
	//
	//////////////////////////////////////////////////////////////////////////////////////////

	private
	void appendNewInfoToFile( int number, WifiInfo info, String time )
	{
		// Number of SSID in report
		String infoLine = "#" + Integer.toString(number);
		// Tab-separated line: number, time, BSSID, frequency, highest level, then SSID and
		// capabilities.
		infoLine += " \t" + time;
		infoLine += " \t" + info.BSSID;
		infoLine += " \t" + Integer.toString(info.frequency);
		infoLine += " \t" + Integer.toString(info.highest_level);
		infoLine += " \t" + info.SSID + " " + info.capabilities;
		infoLine += "\n";
				
		appendStringLinesToFile(m_LogFileName, infoLine);
	}
	
	
	
	
	public static
	void appendStringLinesToFile(String filename, String lines)
	{
		// Check if file is useable for writng
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED allows writing. Read-only or any other state logs an error and writes
		// nothing.
		if( Environment.MEDIA_MOUNTED.equals( state ) ) {
		    // We can read and write the media
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		
		} else if( Environment.MEDIA_MOUNTED_READ_ONLY.equals( state ) ) {
		    // We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		
		
		// Append string to file
		if( mExternalStorageAvailable == true &&
			mExternalStorageWriteable == true )
		{
			// Write data
			try {
		        // Path on external storage
		        File file = new File( Environment.getExternalStorageDirectory(), filename );
		        
		        // Create file if not already exists
		        file.createNewFile();
		        
		        // Open to append string line
		        FileWriter fw = new FileWriter( file, true );            // true: append
		        
		        try {
		            fw.append( lines );
		            fw.flush();
		        } finally {
		            fw.close();
		        }
		    }	
			catch( Exception exception )
			{
				new ErrorOutput("appendStringLinesToFile()",
							"ExternalStorage: Error writing to file: " + filename, exception);
			}
		}
		else
		{
			new ErrorOutput("appendStringLinesToFile()",
						"Error writing file, " +
						"ExternalStorageAvailable: " + mExternalStorageAvailable + ", " +
						"mExternalStorageWriteable: " + mExternalStorageWriteable + "." );
		}
	}
	
	
	
	
	
/**
 * newWifiScannerResults is called only when a scan added at least one record. Status messages
 * follow every scan and every caught exception.
 */
public
interface WifiScanMessageCallbackInterface {	
	public void newWifiScannerStatusMessage( String message );
	public void newWifiScannerResults( int total_ssids, int newly_added );
};
	
	
	

}
