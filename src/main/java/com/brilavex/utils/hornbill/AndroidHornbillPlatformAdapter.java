/*
 * Adapts the shared Hornbill content workflow to Android. It decrypts auth keys with AES, caches
 * installed packages in a table keyed by package name, and maps content locators, which may carry
 * a WGT:/ or APK:/ prefix, to package names for launching, install checks, version lookups and
 * uninstalls. Cloud installs run in two steps: startInstall saves the pending request in the cloud
 * fields and opens CloudDownloadActivity, then finishCloudInstall takes the activity's result
 * code, passes the downloaded file to AndroidInstaller and clears that saved state. start should
 * run first, because it sets the context and begins the background package scan. Contacts, disk
 * figures, the wake lock and the launcher shortcut are read or driven directly through Android
 * services.
 */
package com.brilavex.utils.hornbill;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.ContactsContract;

import com.brilavex.app.hornbill.HornbillActivity;
import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.app.hornbill.R;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.app.hornbill.model.Friend;
import com.brilavex.app.hornbill.model.InstalledApp;
import com.brilavex.common.app.ApplicationDelegate;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.utils.Persistent;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.microedition.content.Invocation;
import com.brilavex.network.hornbill.ODPClient;
import com.brilavex.platform.android.AndroidInstaller;
import com.brilavex.platform.android.cloud.CloudDownloadActivity;
import com.brilavex.utils.InstallListener;
import com.pelvatix.vcast.apps.AndroidDatabaseHelper;
import com.pelvatix.vcast.apps.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.Key;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AndroidHornbillPlatformAdapter extends HornbillPlatformAdapter {

	public static final String LOCATOR_PREFIX_WIDGET = "WGT:/";
	public static final String LOCATOR_PREFIX_APK = "APK:/";
	/**
	 * Created when the class loads; because the constructor also assigns the inherited instance
	 * field, constructing another adapter later replaces that base reference, while
	 * getAndroidInstance keeps returning this first object.
	 */
	protected static AndroidHornbillPlatformAdapter androidInstance = new AndroidHornbillPlatformAdapter();
	/**
	 * Set by start from the application delegate, by setContext, or lazily in startInstall; the
	 * cloud download screen is launched only when this is an Activity.
	 */
	private Context context;
	private AndroidInstaller installer = new AndroidInstaller();
	/**
	 * Pending cloud install, held from startInstall until finishCloudInstall clears it; only one
	 * can be pending, and a second cloud startInstall overwrites the first.
	 */
	private Content cloudContent;
	private InstallListener cloudListener;
	private ODPClient cloudClient;
	/**
	 * Zero whenever no cloud install is pending, because finishCloudInstall resets it to zero.
	 */
	private int cloudType = 0;
	/**
	 * Null whenever this adapter holds no wake lock; volatile so acquire and release called from
	 * different threads see the latest value.
	 */
	protected volatile PowerManager.WakeLock mWakeLock;
	/**
	 * Path of the last cloud download given to the installer, recorded by finishCloudInstall and
	 * consumed by the no-argument deleteTempInstallFile.
	 */
	private String tempFileName;
	
	public AndroidHornbillPlatformAdapter() {
		instance = this;
	}
	
	public static AndroidHornbillPlatformAdapter getAndroidInstance() {
		return androidInstance;
	}
	
	/**
	 * Decodes an auth key from its hex-encoded representation using the given
	 * symmetric key
	 * 
	 * @param authKey
	 *            The hex-encoded authorization Key
	 * @param symmetricKey
	 *            A hex-encoded symmetric key
	 * @return the decoded Key else null if error
	 */
	@Override
	public String decodeAuthKey(String authKey, String symmetricKey) {
		// Hex-decodes both strings, decrypts with the provider's default "AES" transformation into
		// a 512-byte buffer, keeps the first 32 bytes and builds a String from them with the
		// platform default charset. If the plaintext is shorter than 32 bytes, the tail stays
		// zero-filled, so the string ends in NUL characters. Any failure is logged and null is
		// returned.
		String retString;
		try {
			// Decode symmetric key from hex string then set in secretKeySpec
			byte[] skeyBytes = bytesFromHexString(symmetricKey);
			// AES accepts only 16, 24 or 32 key bytes; any other length makes cipher.init throw,
			// which the catch below turns into a null result.
			Key skeySpec = new SecretKeySpec(skeyBytes, 0, skeyBytes.length,
					"AES");

			// Set the Cipher class to use the AES decryption algorithm with the
			// shared symmetric key
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			// Decrypt the hex-encoded authKey into a buffer
			byte[] authKeyBytes = bytesFromHexString(authKey);
			// If the plaintext would exceed 512 bytes, doFinal throws ShortBufferException, which
			// is caught and yields null.
			byte[] bBuf = new byte[512];
			cipher.doFinal(authKeyBytes, 0, authKeyBytes.length, bBuf, 0);

			// Only the first 32 bytes are significant
			byte[] bufSig = new byte[32];
			System.arraycopy(bBuf, 0, bufSig, 0, bufSig.length);
			retString = new String(bufSig);
		} catch (Throwable t) {
			Logger.error("Unable to decode auth key", t);
			retString = null;
		}
		return retString;
	}

	@Override
	public byte[] decodeAuthKey(byte[] authKeyBytes, byte[] skeyBytes) {
		// Performs the same decryption as the String overload, but the inputs are raw bytes, so no
		// hex decoding is done; the result is exactly 32 bytes or null on any failure.
		byte[] ret;
		try {
			// Set the symmetric key in secretKeySpec
			Key skeySpec = new SecretKeySpec(skeyBytes, 0, skeyBytes.length,
					"AES");

			// Set the Cipher class to use the AES decryption algorithm with the
			// shared symmetric key
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			
			// Decrypt the authKey into a buffer
			byte[] bBuf = new byte[512];
			cipher.doFinal(authKeyBytes, 0, authKeyBytes.length, bBuf, 0);

			// Only the first 32 bytes are significant
			ret = new byte[32];
			System.arraycopy(bBuf, 0, ret, 0, ret.length);
		} catch (Throwable t) {
			Logger.error("Unable to decode auth key", t);
			ret = null;
		}
		return ret;
	}

	// *******************************************************************//
	/**
	 * Needs to be run once the application has started
	 * @see com.brilavex.utils.hornbill.HornbillPlatformAdapter#start()
	 */
	public void start(ClockworkApplication app, PlatformAdapter platformAdapter) {
		// The base start runs before the Android context is assigned and before the package scan
		// is queued.
		super.start(app, platformAdapter);
	   	if (app != null) {
	    	// The delegate must be an Activity, or this cast throws ClassCastException out of
	    	// start.
	    	context = (Activity)ClockworkApplication.getApplicationDelegate();
			
			// Get the installed app list on a background thread
			Thread t = new Thread()
			{
				@Override
				public void run()
				{
					getInstalledApps();
				}
			};
			t.start();
		}
	}
	
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	// *******************************************************************//
	
	/**
	 * Builds the list of installed apps on this device, keyed by package name.
	 * System packages starting with "android." or "blur." and packages without
	 * a version name are skipped.
	 */
	@Override
	public Hashtable getInstalledApps()
	{
		// Lazy cache: the table is built only while installedApps is null, and later calls return
		// the same table without rescanning.
		synchronized (this) {
			if (installedApps == null) {
				// Without an application or delegate, nothing is built and null is returned, so
				// the next call tries again.
				if (application != null && ClockworkApplication.getApplicationDelegate() != null) {
					try {
						PackageManager pkgMgr = ((Activity)ClockworkApplication.getApplicationDelegate()).getPackageManager();
						// The table is assigned before the loop, so if an exception stops the scan
						// partway, the partial table stays cached and is not rebuilt.
						installedApps = new Hashtable();
						
						// Get all installed apps on the phone
						int getFlags = PackageManager.GET_META_DATA;
						List<ApplicationInfo> packages = pkgMgr.getInstalledApplications(getFlags); 
				        for (ApplicationInfo packageInfo : packages) {
				            String applicationPackageName = packageInfo.packageName;
				            String activityClassName = packageInfo.className;
				        	
				        	// Packages whose names start with "android." or "blur." are left out,
				        	// so isInstalled reports them as not installed.
				        	if (!applicationPackageName.startsWith("android.") && !applicationPackageName.startsWith("blur.")) {
					        	if (activityClassName == null) {
					        		activityClassName = ".NOCLASS";
					        	}
					            PackageInfo pkgInfo;
					            try {
					            	// A package can disappear between listing and lookup;
					            	// NameNotFoundException then just skips it.
					            	pkgInfo = pkgMgr.getPackageInfo(applicationPackageName, getFlags);
					            } catch (PackageManager.NameNotFoundException nnfe) {
					            	continue;
					            }
					        	String label = String.valueOf(pkgMgr.getApplicationLabel(packageInfo));
					            String version = pkgInfo.versionName;
					            
					            // Packages without a versionName are excluded from the table, so
					            // the cached fallback in getInstalledVersionNumber cannot report
					            // them.
					            if (version == null) {
					            	String printStr = "SKIPPING: package=" + applicationPackageName + ", class=" + activityClassName + ", name=" + label + ", version=" + version;
					            	continue;
					            }
					                  
					            String printStr = "package=" + applicationPackageName + ", class=" + activityClassName + ", name=" + label + ", version=" + version;
					            
					            if (activityClassName.startsWith(".")) {	       
					            	String packageID = applicationPackageName + activityClassName;
					        	}
					            
					            InstalledApp app = new InstalledApp(label, label, applicationPackageName, version, -1L, true);  
					            // Keyed by bare package name, which is the form parseUniqueLocator
					            // produces, so prefixed content locators find their entries after
					            // stripping.
					            installedApps.put(applicationPackageName, app);
				        	} 
				        } // end for each
					} catch(Exception e) {
						HLogger.error("AndroidHornbillPlatformAdapter.getInstalledApps(): failed: " + e);
					}
				}
			}
		} // synchronized (this)
					
		return installedApps; // null if the application is not available yet
	}
	

	// *******************************************************************//
	
	/**
	 * Launches the content by its package name.
	 * @param content
	 * @return
	 */
	@Override
	public boolean launchContent(Content content) {
		// Strips the locator prefix and hands the package name to the shared platform adapter;
		// true means only that a locator existed and the launch call returned. Example:
		// "APK:/com.example.game" launches "com.example.game".
		boolean launched = false;
		if (content != null && content.getLocator() != null)
		{
			String locatorStr = parseUniqueLocator(content.getLocator());
		    HLogger.info("Launching content with locator: " + content.getLocator());
	        HLogger.info("Launching APK with package: " + locatorStr);
	        
			platformAdapter.launchApplication(locatorStr);
			launched = true;
		}
		
		return launched;
	}

	// *******************************************************************//
	
	/**
	 * Any content with a locator is launchable.
	 * @param content
	 * @return
	 */
	@Override
	public boolean isLaunchable(Content content) {
		// Any non-null content with a non-null locator counts as launchable; no check is made that
		// the package is installed.
		boolean launchable = false;
		if (content != null && content.getLocator() != null) {
			launchable = true;
		}
		
		return launchable;
	}
	
	@Override
	public boolean isContentWidget(Content content) {
		// Classifies with no install data and type -1; the overload below ignores both arguments.
		return isContentWidget(content, null, -1);
	}
	
	/**
	 * If we cannot tell if this content is a widget or not, we will return false.
	 * Returning false means that when the application is installed, will assume it is an APK
	 * as opposed to using the widget installer.
	 */
	@Override
	protected boolean isContentWidget(Content content, Object installData, int type)
	{
		// With no locator, the name decides: "wrt" or "widget" anywhere, ignoring case, means
		// widget (e.g. "Weather Widget"). With a locator, only the WGT:/ prefix counts, so
		// "APK:/x" named "My Widget" is not a widget. content must be non-null.
		boolean isWidget = false;
		String locator = content.getLocator();
		String name = content.getName();
		
		if (locator == null) {
			if (name == null) {
				name = "";
			}
			
			// Look for wrt or widget in the name
			if (name.toLowerCase().contains("wrt") || name.toLowerCase().contains("widget")) {
				isWidget = true;
			} else {
				isWidget = false;
			}
		} else {
			if (locator.startsWith(LOCATOR_PREFIX_WIDGET)) {
				isWidget = true;
			}			
		}
		return isWidget;
	}
	
	@Override
	protected String parseUniqueLocator(String locator) {
		// Removes at most one known prefix, matched case-sensitively: "WGT:/abc" and "APK:/abc"
		// both give "abc", while "com.example" and "apk:/x" come back unchanged; null gives null.
		String uniqueLocator = null;
		if (locator == null) {
			return null;
		}
		
		if (locator.startsWith(LOCATOR_PREFIX_WIDGET))
		{
			uniqueLocator = locator.substring(LOCATOR_PREFIX_WIDGET.length());
		}
		else if (locator.startsWith(LOCATOR_PREFIX_APK))
		{
			uniqueLocator = locator.substring(LOCATOR_PREFIX_APK.length());
		} else {
			uniqueLocator = locator;
		}
		
		return uniqueLocator;
	}
	
    /**
     * Starts installation. Cloud content is downloaded through CloudDownloadActivity first;
     * other non-widget content is handed to the installer. The listener will be notified after
     * install success or failure.
     *
     * @param client      network client
     * @param content     content to install
     * @param installData install data (typically path to downloaded file or bytearray)
     * @param type        content type
     * @param listener    listener of install response success - failure etc..
     */
    @Override
    public void startInstall(ODPClient client, Content content, Object installData, int type, InstallListener listener)
    {
    	// Widget content is neither installed nor reported to the listener. Cloud content proceeds
    	// only when installData is a ByteArrayOutputStream, which holds the bytes passed to the
    	// download screen. Everything else, including null content, goes straight to
    	// AndroidInstaller.
    	if (content != null && isContentWidget(content, installData, type)) {
	    	// Widgets are not installed here
    	} else if (content != null && content.isCloud()){
			Logger.info("It is a cloud file" + content.isCloud());
			
			if (installData instanceof ByteArrayOutputStream) {
				if (context == null) {
					// Falls back to the application delegate when neither start nor setContext
					// provided a context.
					context = (Context)ClockworkApplication.getApplicationDelegate();
				}
				Intent intent = new Intent(context, CloudDownloadActivity.class);
				Persistent persistent = content.getId();
				// Only a PersistentInt id supplies a contentID extra. The IDPair branch sends just
				// the bytes, and finishCloudInstall later assumes the download used id 0.
				if (persistent instanceof PersistentInt) {
					intent.putExtra("contentID", ((PersistentInt)persistent).intValue());					
					intent.putExtra("vcm", ((ByteArrayOutputStream) installData).toByteArray());
					
					// The result comes back later through finishCloudInstall, which reads these
					// fields, so they must be saved before the download activity starts.
					cloudContent = content;
					cloudType = type;
					cloudListener = listener;
					cloudClient = client;
			
					// If the context is not an Activity, the request stays saved but no download
					// starts and the listener hears nothing.
					if (context != null && context instanceof Activity) {
						((Activity) context).startActivityForResult(intent, 1);
					}
				} else if (persistent instanceof IDPair) {
					intent.putExtra("vcm", ((ByteArrayOutputStream) installData).toByteArray());
					
					cloudContent = content;
					cloudType = type;
					cloudListener = listener;
					cloudClient = client;

					if (context != null && context instanceof Activity) {
						((Activity) context).startActivityForResult(intent, 1);
					}
				}
			}

    	} else {
    		// Do the standard install. 
			Logger.info("It is not a cloud file installing..");
    		installer.startInstall(client, content, installData, type, listener);
    	}
    }
    
   /**
    * Result -1 is Activity.RESULT_OK and installs the downloaded file; 0 is RESULT_CANCELED and
    * does nothing, so the listener is not told; any other code reports installError. Must follow a
    * cloud startInstall, because cloudContent and cloudListener are used without null checks. The
    * saved state is cleared in every case.
    */
   public void finishCloudInstall(int resultCode) {
	   if (resultCode != 0) {
		   if (resultCode == -1) {
			   String tempInstallDir = Environment.getExternalStorageDirectory().getAbsolutePath();
				Persistent persistent = cloudContent.getId();
				
				if (persistent instanceof PersistentInt) {
					String cloudLocalName = CloudDownloadActivity.getCloudLocalName(((PersistentInt)persistent).intValue());
					// Example: with an external storage root of "/sdcard" and content id 42, the
					// path is "/sdcard/" followed by CloudDownloadActivity.getCloudLocalName(42).
					// The path is kept so deleteTempInstallFile can remove it later.
					tempFileName = tempInstallDir + "/" + cloudLocalName;
					installer.startInstall(cloudClient, cloudContent, tempFileName, cloudType, cloudListener);
				} else if (persistent instanceof IDPair) {
					// The download screen got no content id for an IDPair, so it wrote under id 0.
					tempFileName = tempInstallDir + "/" + CloudDownloadActivity.getCloudLocalName(0);
					installer.startInstall(cloudClient, cloudContent, tempFileName, cloudType, cloudListener);
				}
		   } else {
			   cloudListener.installError(new Exception("Cloud download error: " + resultCode));
		   }
	   }
	   
	   // Cleared only after the installer has received the client, content, type and listener, so
	   // the next cloud install starts from an empty state.
	   cloudContent = null;
	   cloudListener = null;
	   cloudClient = null;
	   cloudType = 0;
   }
   
	@Override
	public String getTempInstallFilename(Content content) {
		// Starts from "temp_" plus the id's string form plus ".apk". For a PersistentInt id, the
		// cloud local name replaces it, which matches the path finishCloudInstall builds for that
		// content.
		String tempInstallDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		Persistent persistent = content.getId();
		String cloudLocalName = "temp_" + content.getId() + ".apk";
		
		if (persistent instanceof PersistentInt) {
			cloudLocalName = CloudDownloadActivity.getCloudLocalName(((PersistentInt)persistent).intValue());
		}
		
		return tempInstallDir + "/" + cloudLocalName;
	}

	@Override
	public void deleteTempInstallFile() {
		// Deletes the file recorded by finishCloudInstall, then forgets it; when nothing was
		// recorded, the String overload defers to the base handling.
		deleteTempInstallFile(tempFileName);
		tempFileName = null;
	}
	
	@Override
	public void deleteTempInstallFile(Content content) {
		deleteTempInstallFile(getTempInstallFilename(content));
	}
	
	/**
	 * Deletes a temp file.
	 */
	@Override
	public void deleteTempInstallFile(String tempFileName) {
		// super.deleteTempInstallFile() calls the base no-argument method, not this class's
		// override, so a null name cannot recurse back into here.
		if (tempFileName == null || tempFileName.length() <= 0) {
			// No temp file name given -- fall back to the default handling
			super.deleteTempInstallFile();
			return;
		}
		
		HLogger.info("Attempting to delete temp file: " + tempFileName);
		File tempFile = new File(tempFileName);
		// A missing file is skipped silently, and the result of delete is not checked.
		if (tempFile != null && tempFile.exists()) {
			tempFile.delete();
		}
	}
	
    //////////// UTILITIES ////////////
	
	/**
	 * Gets all phone numbers in my contact list, and allows the choice
	 * of any number assigned to any contact.
	 */
	@Override
	public Vector getContacts(int type) {
		// In test mode the base list is returned. Otherwise every contact with a phone number is
		// read, each valid number becomes a Friend whose name is suffixed with its phone type,
		// duplicates are skipped, and the rest are inserted in sorted order. type affects only the
		// test-mode path.
		Vector availableFriends = null;
		
		if (!HornbillDeviceConfiguration.isTestMode()) {
			ClockworkApplication app = application;
			ContentResolver cr = ((Activity)ClockworkApplication.getApplicationDelegate()).getContentResolver();
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			// Only the initial capacity: one contact may add several numbers, so the Vector can
			// grow beyond the contact count.
			int contactsCount = cur.getCount();
			availableFriends = new Vector(contactsCount);
			
			HLogger.info("HornbillPlatformAdapter.getContacts().  Count = " + contactsCount);
			
			cur.moveToFirst();
			while (!cur.isAfterLast())
	        {
	            String contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
	            String hasPhone = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
	            
	            // HAS_PHONE_NUMBER comes back as the string "1" when the contact has numbers;
	            // other contacts are never queried for phone rows.
	            if (hasPhone.equals("1"))
	            {
		            // Find Phone Number -- remembering that each contactID can have multiple numbers
	                Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
	                phones.moveToFirst();
	                while(!phones.isAfterLast())
	                {
	                	String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
	                	String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	                    int phoneType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
	                    
	                	// Skip invalid phone numbers
	            		if (!isValidPhoneNumber(phoneNumber)) {
	            			phones.moveToNext();
	            			continue;
	            		}
	            		
	                	// Example: a contact "Ann" with a mobile and a home number yields "Ann
	                	// (mobile)" and "Ann (home)", two separate Friends.
	                	switch (phoneType)
	                    {
	                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
	                            name += " (mobile)";
	                            break;
	                            
	                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
	                            name += " (work)";
	                            break;
	                            
	                        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
	                            name += " (other)";
	                            break;
	                            
	                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
	                            name += " (home)";
	                            break;
	                            
	                        case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
	                        	name += " (main)";
	                        	break;
	                        	
	                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
	                        	name += " (work mobile)";
	                        	break;
	                    }
	                	
	        			Friend friend = new Friend(name, phoneNumber);
	        			
	        			// Add inline so as not to change the base phone number collection logic
	        			if (trueDuplicateContactExists(availableFriends, friend)) {
	        				// Skip to next phone
	                		phones.moveToNext();
	                		continue;
	        			} else {
	                    	// Only the six labeled types are added; a valid number of any other
	                    	// type, such as a work fax, is dropped even though it passed
	                    	// validation.
	                    	switch (phoneType)
		                    {
		                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
		                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
		                        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
		                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
		                        case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
		                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
									insertFriendIntoContactsInSortedOrder(availableFriends, friend);
		                    		break;
		                       	default:
		                       		break;
		                    }
	        			}
	        			
	            		phones.moveToNext();
	                }
	                phones.close();
	            }
	            cur.moveToNext();
	        }
			cur.close();
			
		} else {
			availableFriends = super.getContacts(type);
		}
			
		return availableFriends;
		
	}
	
	/**
	 * Requires twice the package size
	 */
	@Override
	public long requiredSpace(long packageSize) {
		// Example: a 10,000,000-byte package requires 20,000,000 bytes free.
		return packageSize * 2;
	}	
	
	@Override
	public boolean deleteApp(InstalledApp app)
	{
		// Strips only the APK:/ prefix, so a WGT:/ locator passes through unchanged. ACTION_DELETE
		// with a package: URI opens the system uninstall prompt; true means the prompt was
		// started, not that the user confirmed. The locator must be non-null.
		String locator = app.getLocator();
		if (locator.startsWith(AndroidHornbillPlatformAdapter.LOCATOR_PREFIX_APK)) {
			locator = locator.substring(AndroidHornbillPlatformAdapter.LOCATOR_PREFIX_APK.length());
		}
		
		Uri packageURI = Uri.fromParts("package", locator, null);
		Intent deleteApp = new Intent(Intent.ACTION_DELETE, packageURI);
		ClockworkApplication app_2 = application;
		((Activity)ClockworkApplication.getApplicationDelegate()).startActivity(deleteApp);
		return true;
	}
	
	@Override
	public boolean deleteApp(Content content) {
		// Same uninstall flow as the InstalledApp overload, driven by the content's locator.
		String locator = content.getLocator();
		if (locator.startsWith(AndroidHornbillPlatformAdapter.LOCATOR_PREFIX_APK)) {
			locator = locator.substring(AndroidHornbillPlatformAdapter.LOCATOR_PREFIX_APK.length());
		}
		
		Uri packageURI = Uri.fromParts("package", locator, null);
		Intent deleteApp = new Intent(Intent.ACTION_DELETE, packageURI);
		ClockworkApplication app = application;
		((Activity)ClockworkApplication.getApplicationDelegate()).startActivity(deleteApp);
		return true;
	}
	
	@Override
	public boolean isInstalled(Content content) {
		boolean installed = false;
		
		if (content == null) {
			return false;
		}
		
		String locatorStr = content.getLocator();
		if (locatorStr == null) {
			return false;
		}
		
		// Also try the locator without its last dotted segment
		String locatorStrToParse = locatorStr;
		// Also tries the locator with its last dot segment removed: "APK:/com.example.game" checks
		// both "com.example.game" and "com.example". The prefix has no dot, so trimming before
		// stripping gives the same result.
		int index = locatorStrToParse.lastIndexOf(".");
		if (index != -1) {
			locatorStrToParse = locatorStr.substring(0, index);
		}		

		// Now we are down to a unique ID for the package to search the list of packages
		locatorStr = parseUniqueLocator(locatorStr);
		locatorStrToParse = parseUniqueLocator(locatorStrToParse);
		
		Hashtable apks = getInstalledApps();
		// An empty table, or one not yet built because the application is unavailable, makes the
		// result false.
		if (apks != null && apks.size() > 0) {
			InstalledApp installedApp = (InstalledApp)(apks.get(locatorStr));
			if (installedApp != null) {
				return true;
			}

			installedApp = (InstalledApp)(apks.get(locatorStrToParse));
			if (installedApp != null) {
				return true;
			}

		}

		return installed;
	}
	
	@Override
	public String getInstalledVersionNumber(Content content) {
		String versionString = null;
		
		if (content == null) {
			HLogger.warn("HornbillPlatformAdapter.getInstalledVersionNumber: NULL content!");
			return versionString;
		}
		
		// Null content gives null and a missing or empty locator gives "0.0". Then the live
		// package manager is asked for the exact name and the trimmed name, and finally the cached
		// table, so apps installed after the cache was built are still found.
		String contentLocatorStr = parseUniqueLocator(content.getLocator());
		
		if (contentLocatorStr == null || contentLocatorStr.equals("")) {
			return "0.0";
		}
		
		String contentLocatorStrToParse = contentLocatorStr;
		// Same trimming as isInstalled: "com.example.game.Main" also tries "com.example.game".
		int index = contentLocatorStrToParse.lastIndexOf(".");
		if (index != -1) {
			contentLocatorStrToParse = contentLocatorStr.substring(0, index);
		}
		
		// FIRST, check the package manager:
	    if (application != null && ClockworkApplication.getApplicationDelegate() != null) {
			PackageManager pm = ((Activity)ClockworkApplication.getApplicationDelegate()).getPackageManager();
			try {
				PackageInfo info = pm.getPackageInfo(contentLocatorStr, PackageManager.GET_META_DATA);
				versionString = info.versionName;
				return versionString;
			} catch (PackageManager.NameNotFoundException e) {
				try {
					PackageInfo info = pm.getPackageInfo(contentLocatorStrToParse, PackageManager.GET_META_DATA);
					versionString = info.versionName;
					return versionString;
				} catch (PackageManager.NameNotFoundException e2) {
				}
			}
	    }
	    
		// SECOND, check the installed apps list
		Hashtable apps = getInstalledApps();
		
		// Reached when the package manager found neither name or the application was unavailable;
		// if the table also lacks both names, the result stays null.
		if (apps != null && apps.size() > 0) {
			if (apps.get(contentLocatorStr) != null) {
				versionString = ((InstalledApp)apps.get(contentLocatorStr)).getVersion();
			} else if (apps.get(contentLocatorStrToParse) != null) {
				versionString = ((InstalledApp)apps.get(contentLocatorStrToParse)).getVersion();
			} 
		}
		
		return versionString;
	}	
	
	@Override
	public long getFreeDisk() {
		long freeDiskBytes = -1;
		if (HornbillDeviceConfiguration.isTestMode()) {
			// In test mode the inherited freeDisk figure is returned instead of reading storage.
			freeDiskBytes = freeDisk;
		} else {
			try 
			{
				File sdCard = Environment.getExternalStorageDirectory();
				
				StatFs stat = new StatFs(sdCard.getPath());
				// Both factors are widened to long before multiplying, so 4096-byte blocks times
				// 1,000,000 available blocks gives 4,096,000,000 without int overflow.
				long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
				
				freeDiskBytes = bytesAvailable;
			} catch (Exception e) {
				HLogger.warn("AndroidHornbillPlatformAdapter.getFreeDisk(): Tried to check SD card but failed.");
				// -1 signals that the external storage figures could not be read.
				freeDiskBytes = -1;
			}
		}
		
		return freeDiskBytes;		
	}
	
	@Override
	public long getTotalDisk() {
		long totalDiskBytes = -1;
		if (HornbillDeviceConfiguration.isTestMode()) {
			totalDiskBytes = totalDisk;
		} else {
			try 
			{
				File sdCard = Environment.getExternalStorageDirectory();
				
				StatFs stat = new StatFs(sdCard.getPath());
				long totalBlocks = (long)stat.getBlockCount();
				long blockSize = (long)stat.getBlockSize();
				
				// Uses total block count rather than available blocks, with the same long widening
				// as getFreeDisk; -1 on failure.
				long totalBytes = totalBlocks * blockSize;
				totalDiskBytes = totalBytes;
			} catch (Exception e) {
				HLogger.warn("AndroidHornbillPlatformAdapter.getTotalDisk(): Tried to check SD card but failed.");
				totalDiskBytes = -1;
			}
		}
		
		return totalDiskBytes;		
	}
	
	/**
	 * Installs a license
	 * @param data - content data needed to store the license
	 */
	@Override
	public boolean installLicense (Content content, byte[] data)
	{
		// No license storage on this platform: always returns false and ignores data.
		return false;
	}

	public void completeRequest(Invocation invocation, int result)
	{
		// Intentionally empty
	}

	@Override
	public boolean isWiFiAccessError(Throwable t) {
		// Always false, so no failure is classified as a Wi-Fi access error.
		return false;
	}	
	
	@Override
	public void showLogger()
	{
		// Launch the log reader through an explicit component intent
		Intent logReaderIntent=new Intent();
		// An explicit component in this app's package; REORDER_TO_FRONT brings an existing log
		// reader instance forward instead of stacking a new one.
		ComponentName cn = new ComponentName("com.brilavex.app.hornbill","com.brilavex.platform.android.logreader.LogReaderActivity");
		logReaderIntent.setComponent(cn);
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK |
				  Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
				  Intent.FLAG_ACTIVITY_REORDER_TO_FRONT; 
		logReaderIntent.addFlags(flags);
		
		((Activity)ClockworkApplication.getApplicationDelegate()).startActivity(logReaderIntent);
	}

	// Keeps the screen on
	@Override
	public boolean acquireWakeLock() {
		// Creates and acquires a lock only when none is held, so a second call returns false while
		// the first lock stays held. SCREEN_DIM keeps the screen on but dimmed; ON_AFTER_RELEASE
		// resets the user activity timer at release.
		boolean acquired = false;
		
		if (mWakeLock == null) {
			try {
				PowerManager pm = (PowerManager)((Activity)ClockworkApplication.getApplicationDelegate()).getSystemService(Context.POWER_SERVICE);
				
				mWakeLock = pm.newWakeLock(
								PowerManager.SCREEN_DIM_WAKE_LOCK |
								PowerManager.ON_AFTER_RELEASE		// Keeps the screen on a little longer after release
								, "Hornbill");
			
				mWakeLock.acquire();
				acquired = true;
				
			} catch (Exception e) {
				HLogger.error("AndroidHornbillPlatformAdapter.acquireWakeLock(): failed to acquire wake lock", e);
			}
		}
		
		return acquired;
	}
	
	@Override
	public boolean releaseWakeLock() {
		// true only when a held lock was actually released. The field is nulled in every case, so
		// a lock that exists but is no longer held is dropped, and the next acquireWakeLock
		// creates a fresh one.
		boolean released = false;
		
		if(mWakeLock != null && mWakeLock.isHeld()) {
			try
			{
				  mWakeLock.release();
				  mWakeLock = null;
				  released = true;
			} catch (Exception ex)
			{
				HLogger.error("AndroidHornbillPlatformAdapter.releaseWakeLock(): failed to acquire wake lock", ex);
			}
		}
		
		mWakeLock = null;
		return released;
	}
	
	@Override
	public boolean supportsShortcut() {
		return true;
	}
		
	private Intent makeShortcutIntent ( HornbillActivity context )
	{
        // The outer intent carries the launcher shortcut extras; the inner one opens
        // HornbillActivity as MAIN/LAUNCHER with SINGLE_TOP and CLEAR_TOP, so tapping the shortcut
        // returns to an existing instance rather than stacking another.
        Intent intent = new Intent();
        Intent shortcutsIntent = new Intent();
        // Set the HornbillActivity class name for the opener
        shortcutsIntent.setClassName("com.brilavex.app.hornbill", "com.brilavex.app.hornbill.HornbillActivity");
        shortcutsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shortcutsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutsIntent.setAction(Intent.ACTION_MAIN);
        shortcutsIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        
        // Note the INTENT for Shortcut should be an Intent and not a string.
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutsIntent);

        // Note that the name for shortcut should be title and not name.
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
        
        Intent.ShortcutIconResource iconResId = Intent.ShortcutIconResource.fromContext(context, R.drawable.icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResId);
        
        // Users can create multiple shortcuts to an app but we will not allow this
        intent.putExtra("duplicate", false);
		return intent;
	}

	@Override
	public void addShortcut ( ApplicationDelegate app )
	{
		// app must be a HornbillActivity, or the cast throws. The broadcast returns without any
		// confirmation that a launcher created the shortcut.
		HornbillActivity context = (HornbillActivity)app;
        Intent intent = makeShortcutIntent(context);
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(intent);
	}
	
	@Override
	public DatabaseHelper createDBHelper ( ApplicationDelegate app )
	{
		// The delegate must also be a Context, since the database helper is built from it.
		return new AndroidDatabaseHelper((Context)app);
	}

	@Override
	public long getNetworkTime() {
		// Returns the device clock in epoch milliseconds; no network source is consulted.
		return System.currentTimeMillis();
	}
}
