/*
 * Holds sample crash stack traces for three client kinds in public static JSON arrays. A static
 * initializer fills them once, when the class is first initialized. Each iOS and Android entry is
 * itself a JSON array of frame strings parsed from a JSON literal, while the single hybrid entry
 * is a plain String, so readers must handle both element types. Nothing here reads the arrays.
 * Callers share them as global state, so any code that adds to or clears one changes what every
 * other caller sees.
 */
package com.ibm.mobile.analytics.server.loadtesting;

import com.ibm.json.java.JSONArray;

import java.io.IOException;

/**
 * Only static members and the implicit public constructor exist, so instances carry no state and
 * all data lives in the three shared fields.
 */
public class Crashes {

	/**
	 * After initialization this holds three JSONArray elements, one per sample trace; the field is
	 * public and not final, so callers can replace the whole array, not just its contents.
	 */
	public static JSONArray iosStackTraces = new JSONArray();
	/**
	 * Holds one JSONArray element, a Java exception trace that includes a Caused by section.
	 */
	public static JSONArray androidStackTraces = new JSONArray();
	/**
	 * Holds one element, and unlike in the other two arrays that element is a String rather than a
	 * nested JSONArray.
	 */
	public static JSONArray hybridStackTraces = new JSONArray();

	static{
		// All parse calls share one try, so an IOException from any literal skips every add after
		// it and leaves the arrays only partly filled, while adds made before the failure are
		// kept.
		try {
			// JSONArray.parse turns the literal into a nested array whose elements are the frame
			// lines, with frame 0 first; adding that result puts the whole trace in as a single
			// element rather than one element per frame.
			iosStackTraces.add(JSONArray.parse("[\"Thread 0 Crashed:\", "+
												"\"0 libsystem_kernel.dylib 0x3466e32c ___pthread_kill + 8\", "+
												"\"1 libsystem_c.dylib 0x3526829f abort + 95\", "+
												"\"2 OurApp 0x0015dfc3 uncaught_exception_handler + 27\", "+
												"\"3 CoreFoundation 0x3601b957 __handleUncaughtException + 75\", "+
												"\"4 libobjc.A.dylib 0x30f91345 __objc_terminate + 129\", "+
												"\"5 libc++abi.dylib 0x34d333c5 __ZL19safe_handler_callerPFvvE + 77\", "+
												"\"6 libc++abi.dylib 0x34d33451 __ZdlPv + 1\", "+
												"\"7 libc++abi.dylib 0x34d34825 ___cxa_current_exception_type + 1\", "+
												"\"8 libobjc.A.dylib 0x30f912a9 _objc_exception_rethrow + 13\", "+
												"\"9 CoreFoundation 0x35f7150d _CFRunLoopRunSpecific + 405\", "+
												"\"10 CoreFoundation 0x35f7136d _CFRunLoopRunInMode + 105\", "+
												"\"11 GraphicsServices 0x31876439 _GSEventRunModal + 137\", "+
												"\"12 UIKit 0x3192ecd5 _UIApplicationMain + 1081\", "+
												"\"13 OurApp 0x000938e7 main (main.m:16)\"]"));

			// The spaces after each closing quote and before the next comma lie outside the JSON
			// strings and the parser drops them, but spaces inside the quotes, such as those after
			// a frame offset, stay part of the values.
			iosStackTraces.add(JSONArray.parse("[\"0   CoreFoundation  -[MKSKProduct verifyReceiptOnComplete:onError:] (in Movies) (MKSKProduct.m:196) + 868307\",     "+
												"\"1   libobjc.A.dylib _mh_execute_header (in Movies) + 15567  \", "+
												"\"2   CoreFoundation  -[MKSKProduct verifyReceiptOnComplete:onError:] (in Movies) (MKSKProduct.m:190) + 868117\",  "+
												"\"3   Foundation  -[CollectionViewController collectionView:didSelectItemAtIndexPath:] (in Movies) (CollectionViewController.m:227) + 154361  \", "+
												"\"4   Movies  -[URLBlackListManager containsURL:] (in Movies) + 129\", "+
												"\"5   Movies  SplunkNSURLConnectionSendSynchronousRequestReturningResponseError (in Movies) + 453 \", "+
												"\"6   Foundation  -[SettingsViewController tableView:didSelectRowAtIndexPath:] (in Movies) (SettingsViewController.m:278) + 292459\",     "+
												"\"7   Foundation  -[SettingsViewController tableView:didSelectRowAtIndexPath:] (in Movies) (SettingsViewController.m:270) + 292251\",   "+
												"\"8   Foundation  +[MKSKProduct connection:didFailWithError:] (in Movies) (MKSKProduct.m:299)\", "+
												"\"9   Movies  -[iPhoneRSS initWithURL:andItemName:] (in Movies) (iPhoneRSS.m:39) + 871897\", "+
												"\"10  Movies  -[CreateUsernameViewController submit:] (in Movies) (CreateUsernameViewController.m:123) + 572531\",   "+
												"\"11  UIKit   -[ImportViewController setUrlTextField:] (in Movies) (ImportViewController.m:34) + 262231\", "+
												"\"12  UIKit   -[ImportViewController setInstructionsLabel:] (in Movies) (ImportViewController.m:32) + 262135\", "+
												"\"13  UIKit   -[ImportViewController instructionsLabel] (in Movies) (ImportViewController.m:32) + 262097\", "+
												"\"14  UIKit   __43-[CollectorsAdViewController openAppStore:]_block_invoke (in Movies) (CollectorsAdViewController.m:279) + 177975\", "+
												"\"15  UIKit   -[ImportViewController ebaySearchWithCountry:andBarcode:] (in Movies) (ImportViewController.m:2464) + 260687\", "+
												"\"16  UIKit   -[ImportViewController ebaySearchWithCountry:andBarcode:] (in Movies) (ImportViewController.m:2427) + 259873\", "+
												"\"17  UIKit   -[ImportViewController importCollectorzData:] (in Movies) (ImportViewController.m:1488) + 239339\", "+
												"\"18  UIKit   -[WishlistViewController tableView:commitEditingStyle:forRowAtIndexPath:] (in Movies) (WishlistViewController.m:1187) + 63725\", "+
												"\"19  UIKit   -[WishlistViewController tableView:cellForRowAtIndexPath:] (in Movies) (WishlistViewController.m:929) + 57239\", "+
												"\"20  CoreFoundation  -[MainViewController optionsTouched:] (in Movies) (MainViewController.m:687) + 651867\", "+
												"\"21  CoreFoundation  -[MainViewController startActivityIndicator] (in Movies) (CGGeometry.h:294) + 649003\", "+
												"\"22  CoreFoundation  -[MainViewController loadUp] (in Movies) (MainViewController.m:405) + 642847\", "+
												"\"23  CoreFoundation  -[WishlistViewController themeSetup] (in Movies) (WishlistViewController.m:224) + 32527\",  "+
												"\"24  CoreFoundation  -[WishlistViewController loadDataOffline] (in Movies) (WishlistViewController.m:214) + 31987\", "+
												"\"25  GraphicsServices    -[WishlistViewController loadUp] (in Movies) (WishlistViewController.m:412) + 38499\", "+
												"\"26  UIKit   -[EditImageViewController viewWillAppear:] (in Movies) (EditImageViewController.m:102) + 450925\", "+
												"\"27  Movies  main (in Movies) (main.m:16) + 891191\", "+
												"\"28  libdyld.dylib   _mh_execute_header (in Movies) + 6839\"]"));
	
			// The indentation between the Java literals sits outside the JSON strings and is
			// ignored, and this list starts at frame 2, so consumers cannot assume that frame
			// numbering begins at 0.
			iosStackTraces.add(JSONArray.parse("[\"2   CoreFoundation                      0x0429c7a3 +[NSObject(NSObject) doesNotRecognizeSelector:] + 275\",  "+
												"         \"3   CoreFoundation                      0x041ef90b ___forwarding___ + 1019\",  "+
												"         \"4   CoreFoundation                      0x041ef4ee _CF_forwarding_prep_0 + 14\",  "+
												"         \"5   Logger                              0x00024bdd -[WLRequest sendRequest:path:withOptions:] + 4605\",  "+
												"         \"6   Logger                              0x0002560e -[WLRequest makeRequest:withOptions:] + 1118\",  "+
												"         \"7   Logger                              0x0002de9d -[WLClient wlConnectWithDelegate:cookieExtractor:] + 445\",  "+
												"         \"8   Logger                              0x0002e00c -[WLClient wlConnectWithDelegate:] + 76\",  "+
												"         \"9   Logger                              0x000025b3 -[MyAppDelegate wlInitDidCompleteWithStatus:] + 211\",  "+
												"         \"10  Logger                              0x000b1279 -[WLImpl _wlInitDidCompleteWithStatus:] + 841\",  "+
												"         \"11  libobjc.A.dylib                     0x037dc81f -[NSObject performSelector:withObject:] + 70\",  "+
												"         \"12  Foundation                          0x00c209d8 __NSThreadPerformPerform + 285\",  "+
												"         \"13  CoreFoundation                      0x0418883f __CFRUNLOOP_IS_CALLING_OUT_TO_A_SOURCE0_PERFORM_FUNCTION__ + 15\",  "+
												"         \"14  CoreFoundation                      0x041881cb __CFRunLoopDoSources0 + 235\",  "+
												"         \"15  CoreFoundation                      0x041a529e __CFRunLoopRun + 910\",  "+
												"         \"16  CoreFoundation                      0x041a4ac3 CFRunLoopRunSpecific + 467\",  "+
												"         \"17  CoreFoundation                      0x041a48db CFRunLoopRunInMode + 123\",  "+
												"         \"18  GraphicsServices                    0x04a189e2 GSEventRunModal + 192\",  "+
												"         \"19  GraphicsServices                    0x04a18809 GSEventRun + 104\",  "+
												"         \"20  UIKit                               0x00fdcd3b UIApplicationMain + 1225\"  "+
												"   ]"));
	
			// Each Java stack line, with its leading indentation and the Caused by line, becomes
			// its own string element, so the message, the cause chain and the frames keep their
			// source order.
			androidStackTraces.add(JSONArray.parse("[\"java.io.IOException: Attempted read from closed stream.\", "+
												"\"com.android.music.sync.common.SoftSyncException: java.io.IOException: Attempted read from closed stream.\", "+
												"\"    at com.android.music.sync.google.MusicSyncAdapter.getChangesFromServerAsDom(MusicSyncAdapter.java:545)\", "+
												"\"    at com.android.music.sync.google.MusicSyncAdapter.fetchDataFromServer(MusicSyncAdapter.java:488)\", "+
												"\"    at com.android.music.sync.common.AbstractSyncAdapter.download(AbstractSyncAdapter.java:417)\", "+
												"\"    at com.android.music.sync.common.AbstractSyncAdapter.innerPerformSync(AbstractSyncAdapter.java:313)\", "+
												"\"    at com.android.music.sync.common.AbstractSyncAdapter.onPerformLoggedSync(AbstractSyncAdapter.java:243)\", "+
												"\"    at com.google.android.common.LoggingThreadedSyncAdapter.onPerformSync(LoggingThreadedSyncAdapter.java:33)\", "+
												"\"    at android.content.AbstractThreadedSyncAdapter$SyncThread.run(AbstractThreadedSyncAdapter.java:164)\", "+
												"\"Caused by: java.io.IOException: Attempted read from closed stream.\", "+
												"\"    at org.apache.http.impl.io.ChunkedInputStream.read(ChunkedInputStream.java:148)\", "+
												"\"    at org.apache.http.conn.EofSensorInputStream.read(EofSensorInputStream.java:159)\", "+
												"\"    at java.util.zip.GZIPInputStream.readFully(GZIPInputStream.java:212)\", "+
												"\"    at java.util.zip.GZIPInputStream.<init>(GZIPInputStream.java:81)\", "+
												"\"    at java.util.zip.GZIPInputStream.<init>(GZIPInputStream.java:64)\", "+
												"\"    at android.net.http.AndroidHttpClient.getUngzippedContent(AndroidHttpClient.java:218)\", "+
												"\"    at com.android.music.sync.api.MusicApiClientImpl.createAndExecuteMethod(MusicApiClientImpl.java:312)\", "+
												"\"    at com.android.music.sync.api.MusicApiClientImpl.getItems(MusicApiClientImpl.java:588)\", "+
												"\"    at com.android.music.sync.api.MusicApiClientImpl.getTracks(MusicApiClientImpl.java:638)\", "+
												"\"    at com.android.music.sync.google.MusicSyncAdapter.getChangesFromServerAsDom(MusicSyncAdapter.java:512)\"]"));
	
			// Added directly rather than parsed: the Java escape makes this one String with a real
			// newline between its two lines, so a reader that splits on line breaks gets two
			// parts.
			hybridStackTraces.add("Cannot call function undefined\nno, really, I can't.");
		} catch (IOException e) {
			// The failure is only printed to standard error and the class still initializes, so
			// callers then see whatever the arrays held before the failing parse.
			e.printStackTrace();
		}
	}

}
