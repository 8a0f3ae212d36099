/*
 * Connects the shared application layer to device APIs: it installs native modules and widgets,
 * records licenses in module groups, reads contacts, launches apps and keeps a last known time.
 * Widget work goes through a widget installer that init loads only when the browser widget module
 * exists. Otherwise getJilInstaller hands out a stub that refuses to install or launch. Installs
 * start in startInstall, which routes widgets to installWidget (download, write, install, confirm,
 * license) and everything else to the native installer. cancelInstall reaches both paths: it calls
 * the native installer directly and sets the installCanceled flag that the widget download loop
 * polls.
 */
package com.brilavex.utils.hornbill;

import com.brilavex.app.hornbill.CHAPIListener;
import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.app.hornbill.Preferences;
import com.brilavex.app.hornbill.PurchaseCache;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.app.hornbill.model.Friend;
import com.brilavex.app.hornbill.model.PurchaseOption;
import com.brilavex.app.hornbill.model.PurchasedContent;
import com.brilavex.common.app.ApplicationDelegate;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.io.HttpConnection;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.microedition.io.HttpConnectionAdapter;
import com.brilavex.common.utils.FileUtils;
import com.brilavex.common.utils.J2MEPlatformAdapter;
import com.brilavex.common.utils.Persistent;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.common.utils.Utils;
import com.brilavex.network.hornbill.ODPClient;
import com.brilavex.network.hornbill.ODPConfirmDownloadListener;
import com.brilavex.rim.JILInstaller;
import com.brilavex.utils.InstallListener;
import com.sun.cds.shopping.comm.CDSProxyListenerClient;
import com.sun.cds.shopping.comm.CancelException;
import com.pelvatix.vcast.apps.DatabaseHelper;
import com.pelvatix.vcast.apps.LicenseManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.content.Invocation;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;
import javax.microedition.rms.RecordStore;

import net.rim.device.api.crypto.AESDecryptorEngine;
import net.rim.device.api.crypto.AESKey;
import net.rim.device.api.crypto.BlockDecryptor;
import net.rim.device.api.system.Alert;
import net.rim.device.api.system.ApplicationDescriptor;
import net.rim.device.api.system.ApplicationManager;
import net.rim.device.api.system.ApplicationManagerException;
import net.rim.device.api.system.Backlight;
import net.rim.device.api.system.CodeModuleGroup;
import net.rim.device.api.system.CodeModuleGroupManager;
import net.rim.device.api.system.CodeModuleManager;
import net.rim.device.api.system.Memory;
import net.rim.device.api.system.PersistentObject;
import net.rim.device.api.system.PersistentStore;
import net.rim.device.api.system.RadioInfo;
import net.rim.device.api.system.WLANInfo;
import net.rim.device.api.ui.component.Dialog;

public class RIMHornbillAdapter extends HornbillPlatformAdapter {

    /**
     * Created in init; startInstall and cancelInstall call it without a null check, so init must
     * run before either.
     */
    private RIMJADInstaller codInstaller;

    /**
     * Stays null unless init finds the browser widget module and loads the implementation class.
     * Most callers go through getJilInstaller, but launchContent and getWidgetVersion read this
     * field directly.
     */
    private JILInstaller jilInstaller;

    /**
     * Replaces any record store named name with a new one holding b as its only record; the old
     * store is deleted first, so a null b just removes it and returns false. Returns true only
     * when the new store was created and the record added; a null name or any exception gives
     * false, with the exception swallowed.
     */
    private static boolean setRmsRecord(String name, byte[]b, boolean anyAccess, boolean writable) {
        boolean rc = false;
        RecordStore rms = null;
        
        if (name != null) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {}
            if(b != null) {
                try {
                    // anyAccess picks AUTHMODE_ANY so other suites can open the store, and
                    // writable decides whether they may also write to it.
                    rms = RecordStore.openRecordStore(name, true, (anyAccess) ? RecordStore.AUTHMODE_ANY : RecordStore.AUTHMODE_PRIVATE, writable);
                    rms.addRecord(b, 0, b.length);
                    rc = true;
                } catch (Exception e) {
                }
            }
            // The store is closed even when addRecord failed after it was opened.
            if(rms != null) {
                try {
                    rms.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return rc;
    }

    /**
     * Vibrates for 2000 ms and turns the backlight on with a 30 second timeout.
     */
    public void alert() {
        Alert.startVibrate(2000);
        Backlight.enable(true, 30);
    }

    /**
     * Stores a LAST_CHAPI record that any suite can read: the current time as a long, followed by
     * the invocation URL in modified UTF-8.
     */
    public void completeRequest(Invocation invocation, int responseCode) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeLong(System.currentTimeMillis());
            out.writeUTF(invocation.getURL());
            // DataOutputStream writes straight through to the byte array, so toByteArray already
            // holds both fields before the streams are closed.
            setRmsRecord("LAST_CHAPI", baos.toByteArray(), true, true);
            out.close();
            baos.close();
        } catch (Exception e) {
            // too bad...no last chapi.
        }
    }

    /**
     * Decrypts encodedAuthKey with AES, using a 128-bit key built from the start of symmetricKey,
     * and returns the first 32 plaintext bytes. Any Throwable, such as a short key or null input,
     * is logged and yields null.
     */
    public byte[] decodeAuthKey(byte[] encodedAuthKey, byte[] symmetricKey) {
        byte[] cdsAuthKey = null;
        InputStream dataInput = null;
        try {

            AESKey cdsKey = new AESKey(symmetricKey, 0, 128);
            // Create the cipher
            dataInput = new ByteArrayInputStream(encodedAuthKey, 0, encodedAuthKey.length);
            BlockDecryptor cryptoStream = new BlockDecryptor(new AESDecryptorEngine(cdsKey), dataInput);
            byte[] cdsAuthKeyBuffer = new byte[512];
            // A single read of up to 512 bytes is made, and only the first 32 bytes are copied out
            // below.
            cryptoStream.read(cdsAuthKeyBuffer, 0, 512);
            cdsAuthKey = new byte[32];
            System.arraycopy(cdsAuthKeyBuffer, 0, cdsAuthKey, 0, cdsAuthKey.length);
        } catch (Throwable e) {
            Logger.error("Could not decrypt auth key", e);
            cdsAuthKey = null;
        }
        return cdsAuthKey;
    }

    /**
     * Converts both arguments with bytesFromHexString, then turns the 32 decrypted bytes into a
     * String using the default charset. Returns null when decryption failed.
     */
    public String decodeAuthKey(String encodedAuthKey, String symmetricKey) {
        byte[] symmKeyBytes = bytesFromHexString(symmetricKey);
        byte[] encryptedAuthKeyBytes = bytesFromHexString(encodedAuthKey);
        byte[] authKeyBytes = decodeAuthKey(encryptedAuthKeyBytes, symmKeyBytes);
        return authKeyBytes != null ? new String(authKeyBytes) : null;
    }

    /**
     * The purchase id is the int inside a PersistentInt content id, or 0 for any other id type. A
     * widget is streamed into out and null is returned. Other content goes through
     * purchaseBlackberry, whose byte arrays are returned; a non-numeric pricing id there throws
     * NumberFormatException.
     */
    public Object doPurchaseContent(CDSProxyListenerClient cdsClient, String authenticatedKey, Content content,
            PurchaseOption option, OutputStream out) throws IOException, CancelException {
        int purchID = 0;
        if (content.getId() instanceof PersistentInt) {
            purchID = ((PersistentInt) content.getId()).intValue();
        }
        byte[][] b = null;
        if (content.isWidget()) {
            cdsClient.purchaseSingleBinaryContent(authenticatedKey, purchID, option.getPricingID(), out);
        } else {
            b = cdsClient.purchaseBlackberry(authenticatedKey, purchID,
                    Integer.parseInt(option.getPricingID()));
        }
        return b;
    }

    /**
     * In test mode this defers to the superclass. Otherwise it reports free flash memory as an
     * int, widened to long.
     */
    public long getFreeDisk() {
        if (HornbillDeviceConfiguration.isTestMode()) {
            return super.getFreeDisk();
        } else {
            int freeSpace = Memory.getFlashFree();
            Logger.info("Free flash space: " + freeSpace);
            return freeSpace;
        }
    }

    /**
     * For native content, the locator is looked up as a module name, and a found handle with a
     * version returns that version; every other native path falls back to 0.0.0. For a widget, the
     * installer is asked with the IDPair id; when no widget installer is loaded, the stub answers
     * 0.0 rather than 0.0.0. The finally block logs the result even on the early return.
     */
    public String getInstalledVersionNumber(PurchasedContent content) {
        String appversion = null;
        try {
            if (!content.isWidget()) {
                String localizedName = content.getLocator();
                if (localizedName != null && localizedName.length() > 0) {
                    int moduleHandle = CodeModuleManager.getModuleHandle(localizedName);
                    if (moduleHandle != 0) {
                        appversion = CodeModuleManager.getModuleVersion(moduleHandle);
                        if (appversion != null) {
                            return appversion;
                        }
                    }
                }
                appversion = "0.0.0";

            } else {
                if (getJilInstaller() != null) {
                    try {
                        appversion = getJilInstaller().getVersion("" + ((IDPair)content.getId()).getID());
                    } catch (ClassNotFoundException e) {
                        Logger.warn("Couldn't get widget version!", e);
                        if (appversion == null) {
                            appversion = "0.0.0";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        appversion = "0.0.0";
                    }
                } else {
                    appversion = "0.0.0";
                }
            }
        } finally {
            Logger.info(content.getId() + " has version " + appversion);
        }
        return appversion;
    }

    /**
     * A name beginning with wgt: is treated as a widget id for the widget installer. Any other
     * name is treated as a module name whose application descriptors are scanned. A null name is
     * only logged.
     */
    public void launchApplication(String localizedName) {
        if (localizedName == null) {
            Logger.error("No name was provided, cannot launch.");
        } else if (localizedName.startsWith("wgt:")) {
            String id = localizedName.substring("wgt:".length());
            try {
                getJilInstaller().launch(id);
            } catch (ClassNotFoundException e) {
                Logger.error("Couldn't launch widget: " + id, e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ApplicationDescriptor[] handle = null;
            int moduleHandle = CodeModuleManager.getModuleHandle(localizedName);
            if (moduleHandle == 0) {
                Logger.error("Could not find handle for " + localizedName);
            } else {
                handle = CodeModuleManager.getApplicationDescriptors(moduleHandle);
                if (handle == null || handle.length == 0) {
                    Logger.error("No descriptors found for app, name = " + localizedName + ", handle = " + moduleHandle);
                } else {
                    // The same export string can contain multiple
                    // entry points.  including handlers and invisible programs.
                    // This code tries to find the first entry point that isn't
                    // just a background service.
                    Logger.info("About to launch " + localizedName);
                    for (int i = 0; i < handle.length; i++) {
                        ApplicationDescriptor desc = handle[i];
                        System.out.println("For app " + desc.getName() + ", flags = " + desc.getFlags() + ", icon = "
                                + desc.getIcon());
                        // Descriptors with flags above 1 are skipped. The first descriptor with
                        // flags 0 or 1 is run, and the method returns after that attempt whether
                        // it succeeded or failed, without trying later entries.
                        if (desc.getFlags() > 1) {
                            Logger.warn("Entry point " + i + ": " + desc.getName() + " has flags " + desc.getFlags()
                                    + ", skipping.");
                            continue;
                        }
                        try {
                            ApplicationManager.getApplicationManager().runApplication(handle[i]);
                            Logger.info("Launched.");
                            return;
                        } catch (ApplicationManagerException ame) {
                            Logger.error("Failed to launch", ame);
                            return;
                        }
                    }
                    Logger.error("Could not find any visible entry points to launch.");
                }
            }
        }
    }

    /**
     * Sets the file storage root and creates the native installer. Only when the browser widget
     * module is present does it go on to ensure the bundled Jil.cod module is installed and load
     * the widget installer by class name. Any Throwable in that part is logged, which leaves
     * jilInstaller null so that getJilInstaller serves the stub.
     */
    public void init() {
        FileUtils.setStorageDirectory("file:///store/home/user/_applications/vzw/");
        DeviceConfiguration.setFileStorageRoot("file:///store/home/user/_applications/vzw/");
        codInstaller = new RIMJADInstaller();

        try {
            int jilModuleHandle = CodeModuleManager.getModuleHandle("net_rim_bb_browser_widget_jil");
            Logger.info("jilModuleHandle = " + jilModuleHandle);
            if (jilModuleHandle > 0) {
                Logger.info("Checking for JIL support on device.");
                // The bundled image is read before the installed module is examined, so its length
                // is ready for the size comparison below.
                byte[] jilCod = loadJilCod();

                // it's enabled
                int jilHandle = CodeModuleManager.getModuleHandle("Jil");
                if (jilHandle > 0) {
                    Logger.info("Got dependency handle: " + jilHandle);
                    int len = CodeModuleManager.getModuleCodeSize(jilHandle);
                    Logger.info("Got dependency size: " + len);
                    if (jilHandle > 0) {
                        Logger.info("Found jil dependency module.");

                        // The installed and bundled copies are compared only by code size. Equal
                        // sizes skip the install. A different size deletes the old module and
                        // resets jilHandle to 0, so the install branch runs.
                        if (len != jilCod.length) {
                            Logger.info("Deleting old jil dependency module.");
                            int transid = CodeModuleManager.beginTransaction();
                            CodeModuleManager.deleteNewModule(jilHandle);
                            CodeModuleManager.endTransaction(transid);
                            jilHandle = 0;
                        } else {
                            Logger.info("Old jil dependency module found with same size. Skipping install.");
                        }
                    }
                }

                if (jilHandle == 0) {
                    Logger.info("Trying to install JIL dependency.");
                    int transId = CodeModuleManager.beginTransaction();
                    // The whole image is passed as both the total length and the first chunk, so
                    // the module is created in one call and saved inside the same transaction.
                    int handle = CodeModuleManager.createNewModule(jilCod.length, jilCod, jilCod.length);
                    CodeModuleManager.saveNewModule(handle);

                    // The new module is added to the named group only if that group loads; when
                    // the group is missing, the module stays ungrouped.
                    CodeModuleGroup grp = CodeModuleGroupManager.load("VCASTApps:Verizon Wireless");
                    if (grp != null) {
                        grp.addModule(CodeModuleManager.getModuleName(handle));
                    }
                    CodeModuleManager.endTransaction(transId);

                    // Asks the user to reset the device if the platform reports that the new
                    // module needs it.
                    CodeModuleManager.promptForResetIfRequired();
                    Logger.info("CodeModuleManager transaction complete.");
                } else {
                    Logger.info("JIL support already installed");
                }

                // load the installer implementation by name.
                JILInstaller jilInstall = (JILInstaller) Class.forName("com.brilavex.rim.JilInstallerImpl")
                        .newInstance();
                // init runs before the assignment, so an exception from it leaves the field null.
                jilInstall.init();
                this.jilInstaller = jilInstall;
                
                Logger.info("Done initializing JIL");

            }
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.warn("Couldn't instantiate JIL Installer interface impl: "
                    + e.getClass() + ": " + e.getMessage());
        }

    }

    /**
     * Reads the whole /Jil.cod resource into memory in 1024-byte chunks until read returns -1, and
     * closes the stream in every case. If the resource is missing, the stream is null and the
     * first read throws, which init catches.
     */
    private byte[] loadJilCod() throws IOException {
        Logger.info("Trying to read Jil.cod as resource.");

        InputStream is = getClass().getResourceAsStream("/Jil.cod");

        Logger.info("Opened Jil.cod InputStream.");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Logger.info("Opened Jil.cod InputStream.");
        byte[] buffer = new byte[1024];
        int read = 0;
        try {
            while (read >= 0) {
                read = is.read(buffer);
                Logger.info("Read " + read + " bytes.");
                if (read > 0) {
                    baos.write(buffer, 0, read);
                }
            }
        } finally {
            Utils.close(is);
        }
        Logger.info("Finished loop.");
        buffer = baos.toByteArray();

        Logger.info("Read jil.cod of length " + buffer.length);
        return buffer;
    }

    /**
     * Keeps a clock in the lastKnownTime RMS object that only moves forward: the current time is
     * used only if it is later than the stored one, otherwise the stored value is used, so setting
     * the device clock back does not extend a subscription. The license is then written into the
     * module group named name:publisher. Without that group nothing is written and false is
     * returned.
     */
    public boolean installLicense(Content content, byte[] licenseData) {

        LastKnownTime obj = new LastKnownTime();

        FileUtils.loadRmsObject("lastKnownTime", obj);

        long currentTime = System.currentTimeMillis();

        if (currentTime > obj.getLastKnownTime()) {
            // update it.
            obj.setLastKnownTime(currentTime);
        } else {
            // use it.
            currentTime = obj.getLastKnownTime();
        }

        FileUtils.setRmsObject("lastKnownTime", obj);

        String encodedLicenseData = new String(licenseData);
        Logger.info("Installing license data " + encodedLicenseData);

        String groupName = content.getName() + ":" + content.getPublisher();

        CodeModuleGroup group = CodeModuleGroupManager.load(groupName);

        boolean rc = false;
        if (group != null) {
            rc = true;

            group.setProperty("lastKnownTime", Long.toString(currentTime));

            Logger.info("Assigning to group " + groupName);

            String license = new String(licenseData);
            // Credit licenses add up. For example, a stored creditsPurchased of 10 plus a license
            // Credits5 gives 15. An empty count after the prefix changes nothing, and a
            // non-numeric count throws NumberFormatException.
            if (license.startsWith("Credits")) {

                // it's credits
                Logger.info("Assigning credits");
                int creditsPurchased = 0;
                String oldCreditsPurchasedString = group.getProperty("creditsPurchased");

                Logger.info("Old credits: " + oldCreditsPurchasedString);
                if (oldCreditsPurchasedString != null && oldCreditsPurchasedString.length() > 0) {
                    creditsPurchased = Integer.parseInt(oldCreditsPurchasedString);
                }
                String purchasedCreditsString = license.substring("Credits".length());
                if (purchasedCreditsString.length() > 0) {
                    int purchasedCredits = Integer.parseInt(purchasedCreditsString);
                    group.setProperty("creditsPurchased", Integer.toString(creditsPurchased + purchasedCredits));
                    Logger.info("Set new credits: " + creditsPurchased + purchasedCredits);
                }
            } else {
                // Any other license replaces the stored license text completely.
                group.setProperty("license", encodedLicenseData);
                Logger.info("Installed license.");

                group.setProperty("lastKnownTime", Long.toString(currentTime));
                // Subscription licenses carry a duration in minutes. For example, Subscription60
                // received at time T sets expiryTime to 60 * 60 * 1000 + T, which is one hour
                // later in milliseconds.
                if (license.startsWith("Subscription")) {
                    group.setProperty("expiryTime", Long.toString(Integer.parseInt(license.substring("Subscription"
                            .length()))
                            * 60L * 1000 + currentTime));
                }
            }
        } else {
            Logger.info("Could not find group " + groupName);
        }

        return rc;
    }

    /**
     * Widgets are checked through isInstalledWidget. Other content counts as installed when its
     * locator names an existing module, and a null or empty locator gives false.
     */
    public boolean isInstalled(Content content) {
        boolean rc = false;
        if (content.isWidget()) {
            // see if we can really launch it.
            rc = isInstalledWidget(content);
        } else {
            String localizedName = content.getLocator();
            if (localizedName != null && localizedName.length() != 0) {
                int moduleHandle = CodeModuleManager.getModuleHandle(localizedName);
                rc = moduleHandle != 0;
            }
        }
        return rc;
    }

    public boolean isInstalledWidget(Content content) {
        boolean rc;
        // The id is the string form of the IDPair id, so a content id of another type throws
        // ClassCastException. An empty id is logged and gives false without asking the installer.
        String id = "" + ((IDPair)content.getId()).getID();
        if (id.length() == 0) {
            Logger.warn("PurchasedContent has no id: " + content.getName());
        }
        rc = id.length() != 0 && getJilInstaller().isInstalled(id);
        return rc;
    }

    /**
     * Only Exceptions are considered. If any of the three tested network service bits is set, the
     * error is not attributed to Wi-Fi. Otherwise it is attributed to Wi-Fi only when the WLAN
     * state equals the one value checked. Errors and all other cases give false.
     */
    public boolean isWiFiAccessError(Throwable e) {
        if (e instanceof Exception) {
            int network = RadioInfo.getNetworkService();
            if (0 != (network & 4) || 0 != (network & 0x400)
                    || 0 != (network & 0x2000)) {
                return false;
            }
            int wifiState = WLANInfo.getWLANState();
            if (wifiState == 4620) {
                return true;
            }
        }
        return false;
    }

    public void displayPermissionDialog(String message) {
        Dialog.alert(message);
    }

    /**
     * Set by cancelInstall and cleared at the start of installWidget. downloadWidget checks it
     * after each read.
     */
    boolean installCanceled;
    /**
     * Fills a buffer sized from the content's declared size, so a size of 0 or less, or one above
     * Integer.MAX_VALUE, is refused with null. Reading stops at end of stream or when the buffer
     * is full; a stream shorter than the declared size leaves the tail of the buffer as zeros. A
     * cancel or an IOException yields null, and the connection and stream are closed in every
     * case.
     */
    private byte[] downloadWidget(Content c, String dataId, InstallListener listener) {
        byte[] b = null;
        long contentSize = c.getSize();
        if (contentSize <= 0 || contentSize > Integer.MAX_VALUE) {
            Logger.error("Unable to download widget: invalid size " + contentSize);
            return null;
        }
        int size = (int) contentSize;
        HttpConnection widgetConn = null;
        InputStream installIs = null;
        try {

            int bufferRead = 0;
            int totalLength = 0;
            widgetConn = J2MEPlatformAdapter.getInstance().open(dataId);
            b = new byte[size];
            installIs = widgetConn.openInputStream();

            installLoop: do {
                if (bufferRead == -1 || totalLength >= size) {
                    break;
                }
                bufferRead = installIs.read(b, totalLength, size - totalLength);
                if (bufferRead > 0) {
                    totalLength += bufferRead;
                }
                // Progress is computed in int arithmetic after each read. For example, 3000 of
                // 12000 bytes read reports 25.
                listener.installProgress(totalLength * 100 / size);
                if (installCanceled) {
                    // kill the install.
                    b = null;
                    break installLoop;
                }
            } while (true);
        } catch (IOException ioe) {
            Logger.error("Unable to download widget: " + ioe);
            return null;
        } finally {
            Utils.close(installIs);
            Utils.close(widgetConn);
        }
        
        return b;
    }

    /**
     * Downloads the widget, writes it to install.wgt in the storage directory, installs it under
     * the content id, then asks the server to confirm the download. The listener is told stage 4
     * after the download and stage 5 before confirmation. Completion is reported only from the
     * confirmation callback, after the license fetch, purchase recording and result code.
     */
    private void installWidget(final ODPClient client, final Content purchase, Object dataId, int type,
            final InstallListener listener) {
        installCanceled = false;

        byte[] b = downloadWidget(purchase, (String) dataId, listener);
        listener.installStarting(4);
        if (installCanceled || b == null || b.length == 0) {
            Logger.warn("Aborting widget install.");
            // A cancel aborts without any report; only a failed or empty download reports an error
            // to the listener.
            if (!installCanceled) {
                listener.installError(new IOException("Unable to download widget."));
            }
            return;
        }

        // The same file name is used for every widget, so each install overwrites the previous
        // file.
        String filename = FileUtils.storageDirectory + "install.wgt";
        FileUtils.writeToFile(filename, b, false);

        String id = "" + ((IDPair) purchase.getId()).getID();

        try {
            getJilInstaller().install(filename, id);
        } catch (Throwable e) {
            Logger.error("Unable to install widget: " + e.getMessage(), e);
            listener.installError(e);
            return;
        }

        listener.installStarting(5);
        client.confirmDownload(purchase, new ODPConfirmDownloadListener() {
            public void confirmationComplete() {
                byte[] license;
                PlatformAdapter adapter = ClockworkApplication.getPlatformAdapter();
                try {
                    // A failed license fetch is only logged. The purchase is still recorded and
                    // the install is still reported complete.
                    license = client.getLicense(adapter.getMSISDN(), adapter.getESN(), purchase.getKeyword());
                    LicenseManager.saveLicense(purchase.getKeyword(), license);
                } catch (Exception e) {
                    System.err.println("Exception getting license: " + e);
                    license = null;
                }

                if (license == null) {
                    Logger.error("Couldn't get license.");
                }

                CHAPIListener.getInstance().recordPurchase(purchase);
                CHAPIListener.getInstance().setCHAPIResult(5, 201);
                
                listener.installComplete();

                // The purchase leaves the cache only after the listener has been told the install
                // is complete.
                PurchaseCache.getInstance().remove(purchase);
            }

            public void error(Throwable t) {
                listener.installError(t);
            }
        });
    }

    /**
     * Widgets go to installWidget. Everything else, including a null purchase, goes to the native
     * installer. outerDone is set true before the synchronized block is entered, so the wait loop
     * does not block.
     */
    public void startInstall(ODPClient client, final Content purchase, Object dataId, int type,
            final InstallListener listener) {
		
		final Object sem = new Object();
        boolean outerDone = false;
                
		if (purchase != null && purchase.isWidget()) {
            installWidget(client, purchase, dataId, type, listener);
        } else {
            codInstaller.install(client, purchase, dataId, type, listener);
        }
        
        outerDone = true;
        synchronized (sem) {
            while (!outerDone) {
                try {
                    sem.wait();
                } catch (InterruptedException e) {}
            }
        }
        
        Logger.info("Done with install.");
    }

    /**
     * Stops the native install directly and flags the widget download loop so it drops its buffer.
     */
    public void cancelInstall() {
        codInstaller.cancel();
        installCanceled = true;
    }

    public boolean supportsWidgets() {
        // With no widget installer loaded, the stub reports false.
        return getJilInstaller().isEnabled();
    }

    public String getWidgetVersion() {
        // Reads the field directly, so the result is an empty string when no widget installer was
        // loaded.
        return jilInstaller != null ? jilInstaller.getWidgetVersion() : "";
    }

    /**
     * Deletes the module named by the locator, with the force flag set. The user is prompted for a
     * reset only when the platform says one is needed.
     */
    public void deleteApp(PurchasedContent app) {
        CodeModuleManager.deleteModuleEx(CodeModuleManager.getModuleHandle(app.getLocator()), true);
        if (CodeModuleManager.isResetRequired()) {
            CodeModuleManager.promptForResetIfRequired();
        }
    }

    /**
     * Outside test mode, opens the device contact list read-only and adds one Friend per contact,
     * named by given name then family name joined with a space. contactType 1 picks the first
     * phone number that has the mobile attribute or attribute bit 0x100; contactType 2 picks the
     * first email. Any other type, or no match, leaves the number null.
     */
    public Vector getContacts(int contactType) {
        if (HornbillDeviceConfiguration.isTestMode()) {
            return super.getContacts(contactType);
        } else {
            Vector v = new Vector();
            ContactList contacts = null;
            Enumeration e = null;
            try {
                contacts = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
                Contact template = contacts.createContact();
                // The template fills only the family and given name slots that the list supports,
                // with empty strings. items(template) then enumerates contacts against it.
                String[] data = new String[((PIMList) contacts).stringArraySize(Contact.NAME)];

                // only go for the stuff we want to match on.
                if (((PIMList) contacts).isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY)) {
                    data[Contact.NAME_FAMILY] = "";
                }
                if (((PIMList) contacts).isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN)) {
                    data[Contact.NAME_GIVEN] = "";
                }

                template.addStringArray(Contact.NAME, Contact.ATTR_NONE, data);

                e = ((PIMList) contacts).items(template);
                
                while (e.hasMoreElements()) {
                    Contact contact = (Contact) e.nextElement();
                    data = contact.getStringArray(Contact.NAME, Contact.ATTR_NONE);
                    // A contact with neither name part becomes an empty name and is still added to
                    // the result.
                    String name = "";
                    if (data[Contact.NAME_GIVEN] != null && data[Contact.NAME_GIVEN].length() > 0) {
                        name = data[Contact.NAME_GIVEN] + " ";
                    }
                    if (data[Contact.NAME_FAMILY] != null && data[Contact.NAME_FAMILY].length() > 0) {
                        name += data[Contact.NAME_FAMILY];
                    }

                    String number = null;
                    if (contactType == 1) {
                        int cnt = contact.countValues(Contact.TEL);

                        for (int i = 0; i < cnt; i++) {
                            int d = contact.getAttributes(Contact.TEL, i);
                            if ((d & Contact.ATTR_MOBILE) != 0) {
                                number = contact.getString(Contact.TEL, i);
                                break;
                            } else if ((d & 0x100) != 0) {
                                number = contact.getString(Contact.TEL, i);
                                break;
                            }
                        }
                    } else if (contactType == 2) {
                        int cnt = contact.countValues(Contact.EMAIL);
                        if (cnt > 0) {
                            number = contact.getString(Contact.EMAIL, 0);
                        }
                    }

                    if (name != null) {
                        v.addElement(new Friend(name, number));
                    }
                }
            } catch (PIMException pe) {
                // On a PIM failure, the contacts gathered so far are still returned, and the list
                // is closed in the finally block.
                Logger.error("Failed to retrieve contacts", pe);
            } finally {
                if (contacts != null) {
                    try {
                        contacts.close();
                    } catch (Exception e1) {
                    }
                }
            }

            return v;
        }
    }

    /**
     * Widgets are launched by id through the field directly. With no widget installer loaded, the
     * resulting NullPointerException is caught and false is returned. Native content is launched
     * by locator through the application manager.
     */
    public boolean launchContent(Content content) {
        try {
            if (content.isWidget()) {
                jilInstaller.launch("" + ((IDPair) content.getId()).getID());
            } else {
                ApplicationManager.getApplicationManager().launch(content.getLocator());
            }
            return true;
        } catch (Exception e) {
            Logger.error("Failed to launch " + content.getLocator(), e);
            return false;
        }
    }

    /**
     * Same test as isInstalled, except that the locator is looked up without first checking for
     * null or empty.
     */
    public boolean isLaunchable(Content content) {
        boolean rc;
        if (content.isWidget()) {
            rc = getJilInstaller().isInstalled("" + ((IDPair) content.getId()).getID());
        } else {
            int moduleHandle = CodeModuleManager.getModuleHandle(content.getLocator());
            rc = moduleHandle != 0;
        }

        return rc;
    }

    public DatabaseHelper createDBHelper(ApplicationDelegate delegate) {
        // delegate is not used. Each call returns a new helper, but all helpers share the same
        // static persistent object.
        return new RIMDatabaseHelper();
    }

    /**
     * Returns the loaded installer, or a new stub on each call. The stub throws on init, install
     * and launch, reports that nothing is installed or enabled, and answers 0.0 and an empty
     * widget version.
     */
    private JILInstaller getJilInstaller() {
        return jilInstaller != null ? jilInstaller : new JILInstaller() {
            public void init() throws Exception {
                throw new Exception("No JIL support enabled.");
            }

            public boolean isEnabled() {
                return false;
            }

            public void install(String filename, String id) throws Exception {
                throw new Exception("No JIL support enabled.");
            }

            public boolean isInstalled(String id) {
                return false;
            }

            public String getVersion(String id) throws Exception {
                return "0.0";
            }

            public void launch(String id) throws Exception {
                throw new Exception("No JIL support enabled.");
            }

            public String getWidgetVersion() {
                return "";
            }
        };

    }

    /**
     * Keeps a single last known device time as a Long in a platform persistent object found under
     * a fixed long key.
     */
    private static class RIMDatabaseHelper implements DatabaseHelper {
        static PersistentObject store;

        static final private long TIME_CHECK_KEY = 2386465705321945395L;

        static {
            try {
                // If the lookup fails, store stays null. selectAll and insert catch the resulting
                // failure, but deleteAll does not.
                store = PersistentStore.getPersistentObject(TIME_CHECK_KEY);
            } catch (Exception e) {
                Logger.error("Caught exception getting persistent store: " + e);
            }
        }

        /**
         * Yields one element: the stored time as a decimal string, or 0 when nothing is stored. If
         * reading the store throws, the enumeration is empty.
         */
        public Enumeration selectAll() {
            Vector v = new Vector();

            long lastKnownDeviceTime = 0;

            try {
                Long time = (Long) store.getContents();
                if (time != null) {
                    lastKnownDeviceTime = time.longValue();

                }
                v.addElement(Long.toString(lastKnownDeviceTime));
            } catch (Throwable t) {
                System.err.print(t);
                t.printStackTrace();

            }

            return v.elements();
        }

        /**
         * Parses the decimal string, stores it and commits under the store's lock, then returns
         * the value. A non-numeric string is printed, 0 is returned, and the store is left
         * unchanged.
         */
        public long insert(String lastDeviceTime) {
            long val = 0;
            try {
                val = Long.parseLong(lastDeviceTime);
                Long time = new Long(val);
                synchronized (store) {
                    store.setContents(time);
                    store.commit();
                }
            } catch (Throwable t) {
                System.err.print(t);
                t.printStackTrace();

            }
            return val;
        }

        /**
         * Clears the stored value and commits, so later selectAll calls report 0.
         */
        public void deleteAll() {
            store.setContents(null);
            store.commit();
        }

        public void cleanup() {
        }
    }

    /**
     * Runs the superclass handling first, then applies the user agent override from preferences to
     * HTTP connections.
     */
    public void onPreferencesLoaded() {
        super.onPreferencesLoaded();
        HttpConnectionAdapter.setUserAgentOverride(Preferences.getInstance().getUserAgentOverride());
    }

    public void start(ClockworkApplication app, PlatformAdapter adapter) {
        super.start(app, adapter);
        // Appends /WRT- and the widget version to the device info string only when a widget
        // installer is loaded. The indexOf check keeps a repeated start from appending the suffix
        // twice.
        if (jilInstaller != null && platformAdapter.getDeviceInfoString().indexOf("/WRT-") == -1) {
            J2MEPlatformAdapter.setDeviceInfoString(platformAdapter.getDeviceInfoString() + "/WRT-"
                    + getWidgetVersion());
        }

    }

    public long getNetworkTime() {
        // Asks the radio for network time, passing the local clock as the default value.
        long networkTime = RadioInfo.getNetworkTime(System.currentTimeMillis());
        return networkTime;
    }

    /**
     * Overwrites a fixed file under the storage root with the URL bytes in the default encoding.
     */
    public void setActiveURL(String url) {
        String filename = "file:///store/home/user/_applications/vzw/su";
        FileUtils.writeToFile(filename, url.getBytes(), false);
    }
    
    /**
     * Holds the forward-only clock used by installLicense, stored in RMS as a single long under
     * data version 1.
     */
    private class LastKnownTime implements Persistent
    {

        private long lastKnownTime;

        public LastKnownTime() {

        }

        public long getLastKnownTime() {
            return lastKnownTime;
        }

        public void setLastKnownTime(long lastKnownTime) {
            this.lastKnownTime = lastKnownTime;
        }

        public void decode(DataInputStream in) throws IOException {
            lastKnownTime = in.readLong();
        }

        public void encode(DataOutputStream out) throws IOException {
            out.writeLong(lastKnownTime);
        }

        public int getDataVersion() {
            return 1;
        }
    }
}
