/*
 * Gathers cell, wifi and GPS observations into a binary request, encrypts it, hex-encodes it, and
 * either reports it or posts it to a location server whose reply becomes an android Location.
 * getInstance wires the shared CellTracker, WifiScanner and GpsLocator singletons, and it must run
 * before locate because the static trackers are null until then. scheduleLocate drives onTimer
 * through an UpdateTask. onTimer calls locate, which builds the request, reports it to
 * LocationBackend and clears the trackers, then starts PrimaryLocationThread or LocateThread to
 * query the server. Listeners, config and trackers are static and shared by every thread.
 */
package com.quarivio.lbs;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.telephony.PhoneStateListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

final class  LocationClient {

	private static LocationClient instance;
	
	static LocationSettings 	config;
	static LocationCallback 	listener;
	/**
	 * Receives the results of timer-driven lookups through LocateThread; set by
	 * setFallbackListener.
	 */
	static LocationCallback 	fallbackListener;
	static CellTracker 		cellTracker;
	static WifiScanner 		wifiScanner;
	private static GpsLocator gpsLocator;
	
	/**
	 * True until the first timer-driven locate, which onTimer performs without checking intervals
	 * or change levels.
	 */
	boolean firstRun = true;
	private static UpdateTask scanTask;
	private static Timer timer ;
	int ticks = 0;
	/**
	 * protocolVersion and clientType are the first and fourth bytes of every request header.
	 */
	private static int protocolVersion = 1;
	
	private static int clientType = 7;
	private static String versionString = "ver:2.0.0build:20101111";
	private static String modelString = ":model:" + Build.MODEL;
	/**
	 * wifiList, cellList and cellRecords are filled by the known-list sections of buildRequest and
	 * then reused by its later sections to turn an access point or cell into its index byte, so
	 * those later sections must run after the lists are loaded.
	 */
	private ArrayList wifiList;
	private ArrayList cellList;
	private ArrayList cellRecords;
	/**
	 * Fifteen characters by default, so the IMEI section of buildRequest always has the fifteen
	 * chars it writes; locate replaces it only with a device ID of at least that length.
	 */
	private String imei = "000000000000000";
	private Encryptor cipher = new Encryptor();
	public static long lastLocateTime;
	
	private static String apiKey = null;
	/**
	 * Sent as the second header byte and raised after each built request, so only its low 8 bits
	 * reach the server and it wraps from 255 to 0.
	 */
	private int requestCount = 0;

	private LocationClient() {
	}

	/**
	 * The first call creates the instance, fetches the trackers and stores the key; later calls
	 * return that instance and ignore both arguments.
	 */
	protected static LocationClient getInstance(Context context, final String key) {
		if (instance == null) {
			instance = new LocationClient();
			cellTracker = CellTracker.getInstance(context, key);
			// Subscribe the cell tracker to cell-location changes only.
			cellTracker.setListenEvents(PhoneStateListener.LISTEN_CELL_LOCATION);
			wifiScanner = WifiScanner.getInstance(context);		
			gpsLocator = GpsLocator.getInstance(context);
			apiKey = key;
		}
		return instance;
	}

	/**
	 * Stores config and listener even when listener is null, but starts the ProviderEnabledThread
	 * only for a non-null listener.
	 */
	protected static void startLocating(final LocationSettings config,
			final LocationCallback listener) {
		LocationClient.config = config;
		LocationClient.listener = listener;
		if (listener != null) {
			final ProviderEnabledThread t = new ProviderEnabledThread();
			t.start();
		}
	}
	
	/**
	 * An existing config wins: the given one is kept only if no config is set yet, while the
	 * fallback listener is always replaced.
	 */
	protected static void setFallbackListener( final LocationSettings config, final LocationCallback listener) {
		if (LocationClient.config==null) {
			LocationClient.config = config;
		}
		LocationClient.fallbackListener = listener;
		
	}

	/**
	 * Starts a ProviderDisabledThread and waits 2000 ms before clearing the primary listener, so
	 * the listener is still set while that thread starts; an interrupt cuts the wait short, but
	 * the listener is still cleared.
	 */
	protected static void clearListenerDelayed() {
		try {
			final ProviderDisabledThread t = new ProviderDisabledThread();
			t.start();
			Thread.sleep(2000);
		} catch (final InterruptedException e) {
		}
		LocationClient.listener = null;
	}
	
	/**
	 * Returns false when getInstance has not yet created the GPS helper; otherwise it requests GPS
	 * updates and returns true.
	 */
	protected static boolean startGps(){
		
		if (gpsLocator == null)
			return false;
			 
		if( gpsLocator != null) {
			gpsLocator.requestGpsUpdates();
			
		}
		return true;
	}

	/**
	 * Takes one snapshot of the trackers, builds the encrypted request, reports it and resets the
	 * trackers, returning the hex string for the caller to send to the server.
	 */
	final String locate() {

		ArrayList cellEntries ;
		ArrayList cellRecords ;
        
        cellEntries = cellTracker.getCellEntries();
		cellRecords= cellTracker.getCellRecords();

		// Longer IDs are kept whole here; buildRequest writes only their first fifteen characters.
		String imei = CellTracker.getDeviceId();
		if (imei!=null && imei.length()>=15) {
			this.imei = imei;
		}
		
		final ArrayList wifiBatches = wifiScanner.getBatches();
		final GeoPoint gpsLocation = GpsLocator.getLastLocation();

		
		// The request must be built before the clears below, because buildRequest reads the
		// trackers' known lists as well as these snapshots.
		String hexStr = buildRequest(cellRecords, cellEntries, wifiBatches,
				 gpsLocation);
		if (hexStr!=null) {
			LocationBackend.report(hexStr);
		}
		ticks = 1;
		
		// Clearing after the report means the next request carries only observations collected
		// after this one.
		cellTracker.clearEntries();
		cellTracker.clearRecords();
		wifiScanner.clear();		
		
		if( cellTracker != null)
			cellTracker.reset(-1);
		if( wifiScanner != null)
			wifiScanner.reset(-1);
		
		return hexStr;
		
	}

	protected final void locateOnce() {
		locate();
	}

	/**
	 * Runs the UpdateTask at once and then every 30000 ms on a new Timer thread.
	 */
	protected final void scheduleLocate() {
		scanTask = new UpdateTask(this);		
		timer = new Timer();
		timer.schedule(scanTask, 0, 30000);
	}

	// Decides on each timer tick whether to locate and which listeners get the result.
	final void onTimer(int elapsedSeconds) {
		// With no listener at all, locate on every tick so observations are still reported, and
		// return before consulting config.
		if (listener == null && fallbackListener == null) {
			locate();
			return;
		}
		// With listeners set but no config, the tick does nothing.
		if (config != null) {
			// After the first run and within maxInterval, a locate needs both the minimum interval
			// and enough change; past maxInterval, or on the first run, the else branch locates
			// unconditionally.
			if (elapsedSeconds <= config.getMaxInterval() && !firstRun) {
				// Sensitivity 0 accepts change level 0, 1 or 2 from either tracker, 1 accepts 1 or
				// 2, and 2 accepts only 2. For example, sensitivity 1 with minInterval 60, elapsed
				// 90, cell level 0 and wifi level 1 locates.
				if (config.getSensitivity() == 0) {
					if (elapsedSeconds >= config.getMinInterval()
							&& (cellTracker.getChangeLevel() == 0 || cellTracker.getChangeLevel() == 1
									|| cellTracker.getChangeLevel() == 2 || wifiScanner.getChangeLevel() == 0
									|| wifiScanner.getChangeLevel() == 1 || wifiScanner.getChangeLevel() == 2)) {
						// One request feeds both listeners: the primary gets it through
						// PrimaryLocationThread and the fallback through LocateThread, each on its
						// own thread.
						String hexStr = locate();
						if (listener != null) {
							new PrimaryLocationThread(this, hexStr).start();
						}
						if (fallbackListener != null) {
							new LocateThread(this, hexStr).start();
						}
					}
				} else if (config.getSensitivity() == 1) {
					if (elapsedSeconds >= config.getMinInterval()
							&& (cellTracker.getChangeLevel() == 1 || cellTracker.getChangeLevel() == 2
									|| wifiScanner.getChangeLevel() == 1 || wifiScanner.getChangeLevel() == 2)) {
						String hexStr = locate();
						if (listener != null) {
							new PrimaryLocationThread(this, hexStr).start();
						}
						if (fallbackListener != null) {
							new LocateThread(this, hexStr).start();
						}
					}
				} else if (config.getSensitivity() == 2 && elapsedSeconds >= config.getMinInterval()
						&& (cellTracker.getChangeLevel() == 2 || wifiScanner.getChangeLevel() == 2)) {
					String hexStr = locate();
					if (listener != null) {
						new PrimaryLocationThread(this, hexStr).start();
					}
					if (fallbackListener != null) {
						new LocateThread(this, hexStr).start();
					}
				}
			} else {
				// Cleared here so later ticks go through the interval and sensitivity checks.
				firstRun = false;
				String hexStr = locate();
				if (listener != null) {
					new PrimaryLocationThread(this, hexStr).start();
				}
				if (fallbackListener != null) {
					new LocateThread(this, hexStr).start();
				}
			}
		}
	}

	// True when the wifi batch count no longer fits into the single count byte of the request.
	final boolean hasTooManyBatches() {
		ArrayList batches = wifiScanner.getBatches();
		int batchesCount = 0;
		// Same rule buildRequest uses for its wifi count byte: a batch with both added and removed
		// entries counts twice, otherwise once. For example, batches of (2 added, 1 removed), (0,
		// 0) and (1, 0) count 2+1+1 = 4.
		for (int i = 0; i < batches.size(); i++) {
			if (((ScanBatch) batches.get(i)).getAddedEntries().size() > 0) {
				batchesCount++;
			}
			if (((ScanBatch) batches.get(i)).getRemovedEntries().size() > 0) {
				batchesCount++;
			}
			if (((ScanBatch) batches.get(i)).getAddedEntries().size() == 0
					&& ((ScanBatch) batches.get(i)).getRemovedEntries().size() == 0) {
				batchesCount++;
			}
		}
		if (batchesCount > 255) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike locate, this clears only the wifi batches and leaves collected cell entries and
	 * records in place before resetting both trackers.
	 */
	final void resetScan() {
		ticks = 1;
		wifiScanner.clear();
		if (cellTracker != null) {
			cellTracker.reset(-1);
		}
		if (wifiScanner != null) {
			wifiScanner.reset(-1);
		}
	}

	/**
	 * Writes a six-byte header, then tagged sections: known cells (1), known cell records (2),
	 * known access points (3), the tag-4 histories for cells, records and wifi batches, the GPS
	 * fix, local MAC, IMEI, version, model and a fixed trailer. It then pads, encrypts and
	 * hex-encodes the result. List sections write their count as size minus one, so three items
	 * give the byte 2. Synchronized, so concurrent calls do not interleave the shared list fields
	 * or requestCount.
	 */
	private synchronized String buildRequest(ArrayList cr, ArrayList ce,
			ArrayList wifiBatches, GeoPoint gpsLocation) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(protocolVersion);
		baos.write((byte) requestCount);
		baos.write(0);
		baos.write(clientType);
		baos.write(0xca); // Client Flags: 1100 1010
		baos.write(0);
		
		//提交已经扫描到的工作基站
		if (ce.size() > 0) {
			// Section 1 lists every known cell, not only the snapshot; the snapshot only decides
			// whether the section is present.
			baos.write(1);
			cellList = cellTracker.getKnownCellEntries();
			baos.write((byte)(cellList.size()-1));
						
			for (int i = 0; i < cellList.size(); i++) {
				CellEntry tempEntry = (CellEntry)cellList.get(i);
				int mcc = Integer.parseInt(tempEntry.getMcc());
				int mnc = Integer.parseInt(tempEntry.getMnc());
				
				// MCC and MNC are packed as 10 bits each into three bytes: MCC's high 8 bits, then
				// its low 2 bits above MNC's high 6 bits, then MNC's low 4 bits above 4 zero bits.
				// MCC 460 with MNC 1 gives 73 00 10.
				baos.write((byte)(mcc>>2));
				baos.write((byte)(mcc<<6)^(mnc>>4));
				baos.write((byte)(mnc<<4));	
				
				int lac = Integer.parseInt(tempEntry.getLac());
				// LAC and cell ID follow as four big-endian bytes; write keeps only the low 8 bits
				// of its int, so lac>>24 yields the top byte.
				baos.write(lac>>24);
				baos.write((byte)(lac>>16));
				baos.write((byte)(lac>>8));
				baos.write((byte)(lac));
				int cellId = Integer.parseInt(tempEntry.getCellId());
				
				baos.write(cellId>>24);
				baos.write((byte)(cellId>>16));
				baos.write((byte)(cellId>>8));
				baos.write((byte)(cellId));
			}
		}
		
		//提交已经扫描到的非工作基站
		if (cr.size() > 0) {
			baos.write(2);
			cellRecords = cellTracker.getKnownCellRecords();
			baos.write((byte)(cellRecords.size()-1));
			
			for (int i = 0; i < cellRecords.size(); i++) {
				CellRecord tempRecord = (CellRecord)cellRecords.get(i);
				// Each record contributes its label, MCC, MNC and accuracy as four big-endian
				// ints, 16 bytes in all.
				int id = Integer.parseInt(tempRecord.getLabel());
				baos.write(id>>24);
				baos.write((byte)(id>>16));
				baos.write((byte)(id>>8));
				baos.write((byte)(id));
				
				int mcc = tempRecord.getMcc();
				baos.write(mcc>>24);
				baos.write((byte)(mcc>>16));
				baos.write((byte)(mcc>>8));
				baos.write((byte)(mcc));
				int mnc = tempRecord.getMnc();
				baos.write(mnc>>24);
				baos.write((byte)(mnc>>16));
				baos.write((byte)(mnc>>8));
				baos.write((byte)(mnc));
				int accuracy = tempRecord.getAccuracy();
				baos.write(accuracy>>24);
				baos.write((byte)(accuracy>>16));
				baos.write((byte)(accuracy>>8));
				baos.write((byte)(accuracy));
			}
		}
		
		//创建已知AP列表
		if (wifiBatches.size() > 0) {
			baos.write(3);

			wifiList = wifiScanner.getKnownAps();
			int wifilength = wifiList.size()-1;
			baos.write((byte)wifilength);
			
			for (int i = 0; i < wifiList.size(); i++) {
				AccessPoint tempAp = (AccessPoint)wifiList.get(i);
				String macStr = tempAp.getBssid();
				String ssidStr = tempAp.getSsid();
				// Each colon-separated pair of hex digits in a BSSID becomes one byte, so "a1"
				// gives 0xa1; at most six pairs are read.
				String[] str = macStr.split(":");
				for (int j = 0; j < 6 && j < str.length; j++) {
					String hexPair = str[j];
					String highStr = hexPair.substring(0, 1);
					String lowStr = hexPair.substring(1);
					int a = Integer.parseInt(highStr, 16);
					int b = Integer.parseInt(lowStr, 16);
					baos.write((byte)(a<<4)^b);
				}
				//求取ssidStr字符串一系列字符的和
				if (!"".equals(ssidStr)){
					char [] ssidChar = ssidStr.toCharArray();
					int sum=0;
					for (int j = 0; j < ssidChar.length; j++)
						sum = sum + ssidChar[j];
					// The char codes are summed modulo 256, so "ab" gives 97+98 = 195; an empty
					// SSID writes 0 instead.
					int ssidSum = sum % 256;
					baos.write((byte)ssidSum);
				}
				else {
					baos.write(0);
				}
				
			}
			
		}
		//在list中 ce在前 cr在后
		if (ce.size() > 0) {
			int ceLength = ce.size();
			// Cell history walks the snapshot from its last entry back to its first. It writes 0
			// before the first item and 0x1e before each later one, then the index of the matching
			// known cell; an entry whose LAC and cell ID match no known cell gets no index byte.
			baos.write(4);
			baos.write((byte)(ceLength-1));
			for (int i = 0; i < ceLength; i++) {
				if (i == 0)
					baos.write(0);
				else 
					baos.write(0x1e);
				
				baos.write(2);
				baos.write(0);
				String currentLacStr = ((CellEntry)ce.get(ce.size()-i-1)).getLac();
				String currentCellIdStr = ((CellEntry)ce.get(ce.size()-i-1)).getCellId();
				for (int j = 0; j < cellList.size(); j++ ) {
					String tempLacStr = ((CellEntry)cellList.get(j)).getLac();
					String tempCellIdStr = ((CellEntry)cellList.get(j)).getCellId();
					if (currentLacStr.equals(tempLacStr) && currentCellIdStr.equals(tempCellIdStr)) {
						baos.write((byte)j);
						break;
					}
				}
				
			}
		}
		
		if (cr.size() > 0) {
			int crLength = cr.size();
			baos.write(4);
			baos.write((byte)(crLength-1));
			for (int i = 0; i < crLength; i++) {
				if (i == 0)
					baos.write(0);
				else 
					baos.write(0x1e);
				
				// Records are matched to the known list by MCC, MNC and accuracy; the first match
				// supplies the LAC, the cell ID, a zero byte and its index.
				baos.write(6);
				int currentMcc = ((CellRecord)cr.get(cr.size()-i-1)).getMcc();
				int currentMnc = ((CellRecord)cr.get(cr.size()-i-1)).getMnc();
				int currentAcc = ((CellRecord)cr.get(cr.size()-i-1)).getAccuracy();
				for (int j = 0; j < cellRecords.size(); j++ ) {
					int tempMcc = ((CellRecord)cellRecords.get(j)).getMcc();
					int tempMnc = ((CellRecord)cellRecords.get(j)).getMnc();
					int tempAcc = ((CellRecord)cellRecords.get(j)).getAccuracy();
					
					if (currentMcc == tempMcc && currentMnc == tempMnc && currentAcc==tempAcc) {
						int tempLac = ((CellRecord)cellRecords.get(j)).getLac();
						
						baos.write(tempLac>>24);
						baos.write((byte)(tempLac>>16));
						baos.write((byte)(tempLac>>8));
						baos.write((byte)(tempLac));
						
						int tempCellId = ((CellRecord)cellRecords.get(j)).getCellId();
						baos.write(tempCellId>>24);
						baos.write((byte)(tempCellId>>16));
						baos.write((byte)(tempCellId>>8));
						baos.write((byte)(tempCellId));
						
						baos.write(0);
						baos.write((byte)j);
						break;
					}
				}
				
			}
		}
		// wifi
		if (wifiBatches.size() > 0) {
			//判断有多少个batches需要特殊处理
			int batchesCount = 0;
			// A batch with both added and removed entries is written as two parts, so it counts
			// twice here.
			for (int i = 0; i < wifiBatches.size(); i++) {
				ScanBatch temp =  (ScanBatch)wifiBatches.get(i);
				if(temp.getAddedEntries().size()>0) {
					batchesCount++;
				}
				if (temp.getRemovedEntries().size()>0) {
					batchesCount++;
				}
				if (temp.getAddedEntries().size()==0 && temp.getRemovedEntries().size()==0) {
					batchesCount++;
				}
			}
			
			baos.write(4);
			baos.write((byte)(batchesCount-1));
			
			// Batches are written newest first. i = 0 writes the last batch in full; the middle
			// values of i use the stored removed and added lists of batches size-1 down to 2; the
			// last i compares batches 0 and 1 by BSSID instead.
			for (int i = 0; i < wifiBatches.size(); i++) {
				if (i == 0) {
					baos.write(0x0);
				} else {
					baos.write(0x1e);
				}

				if (i==0){
					ArrayList tempList = ((ScanBatch)wifiBatches.get(wifiBatches.size()-1-i)).getEntries();
					if(tempList.size() > 0) {
						baos.write(4);
						baos.write(tempList.size());
						for (int j = 0; j < tempList.size(); j++){
							AccessPoint apEntry = (AccessPoint)tempList.get(j);
							int rssiAbs = apEntry.getSignalStrength();
							int mask = apEntry.getSecurity();
							String _macStr = apEntry.getBssid();
							// Secured access points set the top bit of the signal byte, so
							// strength 65 with security 1 gives 0xc1; the index of the access
							// point in wifiList follows.
							if (mask == 1)
								baos.write((byte)((mask<<7)^rssiAbs));
							else baos.write((byte)(rssiAbs));
							for (int m = 0; m < wifiList.size(); m++) {
								if (_macStr.equals(((AccessPoint)wifiList.get(m)).getBssid())) {
									baos.write(m);
								}
								
							} 
						}
					}
				}
				else if (i == wifiBatches.size()-1) {
					ArrayList tempList1 = ((ScanBatch)wifiBatches.get(wifiBatches.size()-1-i)).getEntries();
					ArrayList tempList2 = ((ScanBatch)wifiBatches.get(wifiBatches.size()-i)).getEntries();
					ArrayList removedList = new ArrayList();
					ArrayList addedList = new ArrayList();
					// Removed means present in batch 0 but absent from batch 1, and added means
					// the reverse; each check scans the other list by BSSID.
					for (int j = 0; j < tempList1.size(); j++) {
						boolean flag = false;
						for (int t = 0; t < tempList2.size(); t++) {
							String _macStr1 =  ((AccessPoint)tempList1.get(j)).getBssid();
							String _macStr2 = ((AccessPoint)tempList2.get(t)).getBssid();
							if (_macStr1.equals(_macStr2)){
								flag = true;
								break;
							}
						}
						if (flag == false)
							removedList.add(tempList1.get(j));
					}
					
					for (int j = 0; j < tempList2.size(); j++) {
						boolean flag = false;
						for (int t = 0; t < tempList1.size(); t++) {
							String _macStr1 =  ((AccessPoint)tempList2.get(j)).getBssid();
							String _macStr2 = ((AccessPoint)tempList1.get(t)).getBssid();
							if (_macStr1.equals(_macStr2)){
								flag = true;
								break;
							}
						}
						if (flag == false)
							addedList.add(tempList2.get(j));
					}
					//两次连续中，前一次有失去的节点，param_flag =1;
					int param_flag = 0;
					// Removed points are tagged 4 with strength and index, added ones are tagged 5
					// with only the index, and a 0 byte separates the two when both are present.
					if(removedList.size()>0) {
						param_flag =1;
						baos.write(4);
						baos.write(removedList.size());
						for (int j = 0; j < removedList.size(); j++){
							AccessPoint apEntry = (AccessPoint)removedList.get(j);
							int rssiAbs = apEntry.getSignalStrength();
							int mask = apEntry.getSecurity();
							String _macStr = apEntry.getBssid();
							if (mask == 1)
								baos.write((byte)((mask<<7)^rssiAbs));
							else baos.write((byte)(rssiAbs));
							for (int m = 0; m < wifiList.size(); m++) {
								if (_macStr.equals(((AccessPoint)wifiList.get(m)).getBssid()))
									baos.write(m);
							}
						}
					}
					
					if(addedList.size()>0) {
						if(param_flag==1)
							baos.write(0);
						baos.write(5);
						baos.write(addedList.size());
						for (int j = 0; j < addedList.size(); j++){
							AccessPoint apEntry = (AccessPoint)addedList.get(j);
							String _macStr = apEntry.getBssid();
							for (int m = 0; m < wifiList.size(); m++) {
								if (_macStr.equals(((AccessPoint)wifiList.get(m)).getBssid()))
									baos.write(m);
							}
						}
					}
					// A batch with no change still writes tag 4 with count 0, matching the one
					// part it was counted as.
					if (addedList.size()==0 && removedList.size()==0) {
						baos.write(4);
						baos.write(0);
					}
				} else { //中间的单独一次批量的处理
					boolean param_flag1 = false;
					//list 1为removed， list2为added
					ArrayList tempList = ((ScanBatch)wifiBatches.get(wifiBatches.size()-i)).getRemovedEntries();
					if(tempList.size() > 0) {
						param_flag1 = true;
						baos.write(4);
						baos.write(tempList.size());
						for (int j = 0; j < tempList.size(); j++){
							AccessPoint apEntry = (AccessPoint)tempList.get(j);
							int rssiAbs = apEntry.getSignalStrength();
							int mask = apEntry.getSecurity();
							String _macStr = apEntry.getBssid();
							if (mask == 1)
								baos.write((byte)((mask<<7)^rssiAbs));
							else baos.write((byte)(rssiAbs));
							for (int m = 0; m < wifiList.size(); m++) {
								if (_macStr.equals(((AccessPoint)wifiList.get(m)).getBssid())) {
									baos.write(m);
								}
									
							}
						}
					}
					
					ArrayList tempList2 = ((ScanBatch)wifiBatches.get(wifiBatches.size()-i)).getAddedEntries();
					if(tempList2.size() > 0) {
						if(param_flag1==true)
							baos.write(0);
						baos.write(5);
						baos.write(tempList2.size());
						for (int j = 0; j < tempList2.size(); j++){
							AccessPoint apEntry = (AccessPoint)tempList2.get(j);
							String _macStr = apEntry.getBssid();
							for (int m = 0; m < wifiList.size(); m++) {
								if (_macStr.equals(((AccessPoint)wifiList.get(m)).getBssid()))
									baos.write(m);
							}
						}
					}
					if (tempList2.size()==0 && tempList.size()==0) {
						baos.write(4);
						baos.write(0);
					}
					
				}			
			}
			
		}
		
		if (gpsLocation != null) {
			baos.write(4);
			baos.write(0);
			baos.write(0);
			baos.write(1);
			baos.write(0);
			double longitude = gpsLocation.getLongitude();
			double latitude = gpsLocation.getLatitude();
			// Coordinates become integer millionths of a degree, truncated toward zero: longitude
			// 116.5 gives 116500000, which is written as four big-endian bytes.
			int intLongitude = (int) (longitude*Math.pow(10,6));
			int intLatitude = (int) (latitude*Math.pow(10,6));
			
			baos.write(intLongitude>>24);
			baos.write((byte)(intLongitude>>16));
			baos.write((byte)(intLongitude>>8));
			baos.write((byte)(intLongitude));
			
			baos.write(intLatitude>>24);
			baos.write((byte)(intLatitude>>16));
			baos.write((byte)(intLatitude>>8));
			baos.write((byte)(intLatitude));
			
		}

		//WIFI MAC
		baos.write(5);
		// Tag 5 is always written. A MAC of six hex pairs with any one-character separator writes
		// 4, 1, 6 and the six bytes; anything else writes 3.
		if (!"".equals(WifiScanner.localMac) && WifiScanner.localMac != null) {
			String _macStr = WifiScanner.localMac.trim();
			Pattern _macPattern = Pattern.compile("([0-9a-fA-F]{2}.){5}[0-9a-fA-F]{2}");
			if (_macPattern.matcher(_macStr).matches()) {
				// The separator is taken from the third character and escaped for split, so
				// "00:1a:2b:3c:4d:5e" splits on the colon into six pairs.
				String[] str = _macStr.split("\\" + _macStr.substring(2, 3));
				if(str.length ==6) {
					baos.write(4);
					baos.write(1);
					baos.write(6);
					for (int i = 0; i < str.length; i++) {        
						String hexPair = str[i];
						String highStr = hexPair.substring(0, 1);
						String lowStr = hexPair.substring(1);
						int a = Integer.parseInt(highStr, 16);
						int b = Integer.parseInt(lowStr, 16);
						baos.write((byte)(a<<4)^b);
					}
				}
				else {
					baos.write(3);
				}
						
			}
			else {
				baos.write(3);
			}
		}
		else {
			baos.write(3);
		}	
			
		//IMEI
		baos.write(2);
		// Fixed length 15, and each IMEI char is written as its low byte.
		baos.write(15);

		baos.write(imei.charAt(0));
		baos.write(imei.charAt(1));
		baos.write(imei.charAt(2));
		baos.write(imei.charAt(3));
		baos.write(imei.charAt(4));
		baos.write(imei.charAt(5));
		baos.write(imei.charAt(6));
		baos.write(imei.charAt(7));
		baos.write(imei.charAt(8));
		baos.write(imei.charAt(9));
		baos.write(imei.charAt(10));
		baos.write(imei.charAt(11));
		baos.write(imei.charAt(12));
		baos.write(imei.charAt(13));
		baos.write(imei.charAt(14));	
		
		
		//版本信息
		baos.write(4);
		// getBytes uses the platform default charset, so the length byte counts encoded bytes
		// rather than chars.
		byte [] versionStrByte = versionString.getBytes();
		baos.write(versionStrByte.length);
		baos.write(versionStrByte,0,versionStrByte.length);
		
		//model
		baos.write(5);
		// The model string joins CellTracker.deviceInfo with the model suffix built from
		// Build.MODEL.
		String modelStr = CellTracker.deviceInfo + modelString;
		byte [] modelStrByte = modelStr.getBytes();
		baos.write(modelStrByte.length);
		baos.write(modelStrByte ,0, modelStrByte .length);
		
		
		// The trailer is tag 0x17 followed by the length and bytes of a fixed string.
		baos.write(0x17);
		String checksumStr = "LBS32";
		byte [] checksumStrByte = checksumStr.getBytes();
		baos.write(checksumStrByte.length);
		baos.write(checksumStrByte,0,checksumStrByte.length);

		byte[] outArray = baos.toByteArray();
		
		int length = outArray.length;
		byte[] encArray = null;
		// The cipher is given a multiple of 16 bytes, so the body is zero-padded up to the next
		// multiple: 37 bytes gain 11 to make 48.
		if (length%16==0) {
			 encArray = new byte[length];
			 cipher.encrypt(outArray, encArray); 
		}
		else {
			int temp = 16 - length%16;
			byte[] inArray = new byte[length+temp];
			System.arraycopy(outArray, 0, inArray, 0, outArray.length);
			encArray = new byte[inArray.length];
			cipher.encrypt(inArray, encArray); 
		}
		String hexStr = null;
		StringBuffer hexString = new StringBuffer("");
		for (int i=0;i<encArray.length;i++) { 
			// Each byte becomes two lowercase hex digits, with a leading 0 for values below 16, so
			// 0x0a gives "0a" and the string is twice the padded length.
			int v =  encArray[i] & 0xFF;   
			String hv = Integer.toHexString(v);   
			if (hv.length()<2) { 
				hexString.append(0); 
			}   
			hexString.append(hv); 
		} 
		hexStr =  hexString.toString();  
		
		requestCount++;
		return hexStr;
	}

	/**
	 * Returns null for a null request, a non-200 status, an empty body or an IOException;
	 * otherwise the body goes to parseLocation, which may also return null.
	 */
	protected final Location queryServer(final String hexStr) {
			if (hexStr==null) {
				return null;
			}
			// The hex string and the API key stored by getInstance are embedded as attributes of a
			// small XML document sent as the POST body.
			String xml = "<starter ver='2.0' key='" + apiKey + "' >" +
			"<locate hex='";
			
			xml+= hexStr;
			xml+="'/></starter>";
			// The endpoint comes from the lbs.url system property, with a built-in default. When
			// Android reports a default proxy host, a fixed endpoint is used instead and the
			// X-Online-Host header carries the usual host.
			String location_url = System.getProperty("lbs.url", "http://lbs.example/location_thirdparty_service.php");
			if (android.net.Proxy.getDefaultHost() != null) {
				location_url = "http://10.0.0.172/location_thirdparty_service.php";
			}
			HttpPost httpRequest = new HttpPost(location_url);

			if (android.net.Proxy.getDefaultHost() != null) {
				httpRequest.setHeader("X-Online-Host", "lbs.example:80");
			}
			HttpEntity httpEntity = new ByteArrayEntity(xml.getBytes());
			httpRequest.setEntity(httpEntity);
			HttpResponse httpResponse = null;
			InputStream is = null;
			try {
				final DefaultHttpClient httpClient = new DefaultHttpClient();
				httpResponse = httpClient.execute(httpRequest);
				final int statusCode = httpResponse.getStatusLine()
						.getStatusCode();
				String returnValue = null;
				if (statusCode == 200) {
					final HttpEntity entity = httpResponse.getEntity();

					if (httpResponse.getEntity() != null) {
						// The whole entity is read into memory and copied byte by byte. It is then
						// decoded with the platform default charset, re-encoded, and decoded again
						// as UTF-8.
						final byte[] dataBytes = EntityUtils.toByteArray(entity);
						is = new ByteArrayInputStream(dataBytes);
						if (dataBytes.length > 0) {
							final ByteArrayOutputStream baos = new ByteArrayOutputStream();
							for (int i = 0; i < dataBytes.length; i++) {
								baos.write(is.read());
							}
							String tempStr = baos.toString();
							returnValue = new String (tempStr.getBytes(),  "UTF-8");
						}
					}

					if (returnValue == null || "".equals(returnValue)) {
						return null;
					}

					// 按照<h1>你的位置，%f,%f,%f,%f</h1>
					// 拿到%f并且分割成四个值
					return parseLocation(returnValue);
				} else {
					return null;
				}

			} catch (final IOException e) {
				return null;
			} finally {
				// Closes the in-memory stream on every exit path; close errors are ignored.
				try {
					if (is != null) {
						is.close();
					}
				} catch (final IOException e) {
				}
			}
	}

	/**
	 * Takes the text between the first <h1> and the first </h1>, requires the four-character
	 * prefix, skips it plus one separator char, and splits the rest on commas. Exactly four fields
	 * are needed: longitude, latitude and accuracy, with the fourth ignored. For example, the
	 * remainder "116.5,39.9,30,0" yields longitude 116.5, latitude 39.9 and accuracy 30.
	 */
	private static Location parseLocation(final String returnValue) {
		if (returnValue.indexOf("<h1>") != -1
				&& returnValue.indexOf("</h1>") != -1) {
			String locationStr = returnValue.substring(returnValue.indexOf("<h1>") + 4,
					returnValue.indexOf("</h1>"));
			if (locationStr.length() > 4 && "你的位置".equals(locationStr.substring(0, 4))) {
				locationStr = locationStr.substring(5, locationStr.length());
				final String str[] = locationStr.split(",");
				if (str != null && str.length == 4) {
					
					try {
						final Location location = new Location(LocationBackend.PROVIDER);
						location.setLatitude(Double.valueOf(str[1]));
						location.setLongitude(Double.valueOf(str[0]));
						location.setAccuracy(Float.valueOf(str[2]));

						return location;
					} catch (final NumberFormatException e) {
						// A non-numeric field yields null rather than a partial Location.
						return null;
					}
				}
			}
			return null;

		}
		return null;
	}
}
