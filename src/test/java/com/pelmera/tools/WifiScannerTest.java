/*
 * Checks the Wi-Fi scanner against Robolectric's WifiManager shadow. Before each test the scanner
 * is built with a callback that records status messages and "total/new" result pairs. scanFinds
 * sets the networks the shadow returns, asks for scanning, and runs the main looper so the scan
 * result is delivered. The scanner appends each network to files named wifiNetworks_ in external
 * storage, and networkLog reads them back in order. The tests cover new versus known networks,
 * open networks, locations, and a scan that fails to start.
 */
package com.pelmera.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiScannerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	private final List<String> messages = new ArrayList<String>();
	private final List<String> results = new ArrayList<String>();
	private WifiScanner scanner;

	@Before
	public void host() {
		// External storage must report as mounted for the scanner to write its network files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The results callback records total networks and newly added ones as "total/new", so the
		// tests can compare the lists.
		scanner = new WifiScanner(new LogOutput("com.pelmera.explore"), context, new WifiScanner.WifiScanMessageCallbackInterface() {
			public void newWifiScannerStatusMessage(String message) {
				messages.add(message);
			}

			public void newWifiScannerResults(int total_ssids, int newly_added) {
				results.add(total_ssids + "/" + newly_added);
			}
		});
	}

	private void scanFinds(ScanResult... networks) {
		shadowOf(wifi).setScanResults(Arrays.asList(networks));
		scanner.setScanningFrequency(4); // the next scan would follow in 30 s
		// Idling the main looper runs the tasks the scanner has posted, which delivers the
		// shadow's scan result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ScanResult network(String ssid, String bssid, int level, String capabilities) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = bssid;
		result.level = level;
		// Every test network uses 2412 MHz, which is why 2412 shows in the log and status lines.
		result.frequency = 2412;
		result.capabilities = capabilities;
		return result;
	}

	private static String networkLog() throws Exception {
		String lines = "";
		File[] files = Environment.getExternalStorageDirectory().listFiles();
		// Sorting the names puts files from earlier scanners first.
		Arrays.sort(files); // named by the time each scanner was made
		for (File file : files)
			if (file.getName().startsWith("wifiNetworks_"))
				lines += new String(Files.readAllBytes(file.toPath()));
		return lines;
	}

	@Test
	public void aScanReportsAndLogsTheNetworksItFound() throws Exception {
		scanFinds(network("Home", "aa:aa", -40, "[WPA2-PSK-CCMP][ESS]"), network("Cafe", "bb:bb", -70, ""));
		scanner.shutdownScanning(context);

		assertEquals(Arrays.asList("2/2"), results);
		String status = messages.get(messages.size() - 1);
		// Cafe has empty capabilities, so it is the one open network.
		assertTrue(status, status.startsWith("Visible: 2, New: 2, Open: 1, Total: 2\n"));
		// The status ends with the SSIDs in lower case, each followed by ", ".
		assertTrue(status, status.endsWith("\nhome, cafe, "));
		String log = networkLog();
		// Each log line holds a running number, a field, then BSSID, frequency, level, SSID and
		// capabilities, separated by " \t".
		assertTrue(log, log.matches("(?s)#1 \t[^\n]* \taa:aa \t2412 \t-40 \tHome \\[WPA2-PSK-CCMP\\]\\[ESS\\]\n.*"));
		assertTrue(log, log.contains(" \tbb:bb \t2412 \t-70 \tCafe \n"));
	}

	@Test
	public void aKnownNetworkKeepsOneRecordAndAScanThatCannotStartIsReported() throws Exception {
		scanFinds(network("Home", "aa:aa", -40, "[ESS]"));
		android.location.Location location = new android.location.Location("gps");
		location.setLatitude(48.5);
		location.setLongitude(9.25);
		scanner.onLocationChanged(location);
		// Both new BSSIDs share the known SSID "Home", so no new network is added.
		scanFinds(network("Home", "cc:cc", -20, "[ESS]"), network("Home", "dd:dd", -90, "[ESS]"));

		// The second scan added nothing, so no second result is recorded.
		assertEquals(Arrays.asList("1/1"), results);
		// The single record widens its level range over all the sightings: low -90 and high -20,
		// where -40 falls between them.
		assertEquals("wifi ssid:Home, low:-90, high:-20, freq:2412, caps:[ESS]", scanner.m_FoundSSIDs.get(0).toString());
		String status = messages.get(messages.size() - 1);
		assertTrue(status, status.startsWith("Visible: 2, New: 0, Open: 0, Total: 1\n"));
		// The last reported location appears in the status and in the network file.
		assertTrue(status, status.contains(" Location  Latitude:48.5 Longitude:9.25.\n"));
		assertTrue(networkLog().contains("Location  Latitude:48.5"));

		scanner.shutdownScanning(context);
		shadowOf(wifi).setStartScanSucceeds(false);
		scanner.setScanningFrequency(1);
		// With startScan failing, asking for scanning reports at once that no scan began.
		assertEquals("Wifi running: true, but no scan initiated!", messages.get(messages.size() - 1));
		scanner.setScanningFrequency(0); // rescans still waiting find nothing to do
	}
}
