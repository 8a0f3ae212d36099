/*
 * Installs an application from bytes already in memory. Element 0 of the byte[][] holds descriptor
 * text, and elements 1 onward hold module images. install stores the array and starts a background
 * thread. That thread finds or creates a code module group keyed by name and vendor, copies the
 * descriptor properties into it, and writes each module in chunks. All modules are saved inside
 * one CodeModuleManager transaction, and after the transaction ends each module name is added to
 * the group. Success calls startNotify, and any exception is logged, cancels the transaction if
 * one was opened, and is passed to listener.installError.
 */
package com.brilavex.utils.hornbill;

import com.brilavex.app.hornbill.model.Content;
import com.brilavex.common.app.AppState;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.utils.Utils;
import com.brilavex.network.hornbill.ODPClient;
import com.brilavex.utils.InstallListener;

import net.rim.device.api.system.CodeModuleGroup;
import net.rim.device.api.system.CodeModuleGroupManager;
import net.rim.device.api.system.CodeModuleManager;

class RIMSiblingCODMemoryInstaller extends RIMInstaller 
{
    private byte[][] codData;
    /**
     * This is the chunk size used to copy each image into its module. The first chunk creates the
     * module and later chunks are written at their offset.
     */
    private static final int BUFFER_SIZE = 12288;
    
    /**
     * The application argument must be a byte[][]. The method returns as soon as the worker thread
     * starts.
     */
    public void install(ODPClient client, Content content, Object application, int type, InstallListener listener) {
        super.install(client, content, listener);
        CodeModuleManager.promptForResetIfRequired();
        codData = (byte[][]) application;
        install();
    }

    /**
     * Parses "key:value" lines and stores each pair on newGroup, which must already be set. Each
     * value ends at the first \r or \n, and pos moves past the later of the two. For "A:1\r\nB:2",
     * the value stops at index 3 and pos becomes 5, which is the start of B.
     */
    private void updateJADProperties(String in) {
        int pos = 0;
        while (pos < in.length()) {
            
            // Get the prop key.
            int colon = in.indexOf(':', pos);
            int lineEnd = in.indexOf('\n', pos);
            // A line is skipped when it has no colon at all, or when its colon lies only on a
            // later line.
            if (colon == -1 || (lineEnd != -1 && lineEnd < colon)) {
                // Line without a key, skip it
                pos = (lineEnd == -1) ? in.length() : lineEnd + 1;
                continue;
            }
            String nameValue = in.substring(pos, colon);
            
            // Get its value.
            int newline = Utils.skipPast(in, pos + nameValue.length());
            String value ="";
            int valueEnd1 = in.indexOf("\r", newline);
            int valueEnd2 = in.indexOf("\n", newline);
            if (valueEnd1 == -1 && valueEnd2 == -1) {
                value = in.substring(newline);
                pos = in.length();
            } else if (valueEnd1 == -1) {
                value = in.substring(newline, valueEnd2);
                pos = valueEnd2 + 1;
            } else if (valueEnd2 == -1) {
                value = in.substring(newline, valueEnd1);
                pos = valueEnd1 + 1;
            } else {
                value = in.substring(newline, valueEnd1 < valueEnd2 ? valueEnd1 : valueEnd2);
                pos = (valueEnd1 < valueEnd2 ? valueEnd2 : valueEnd1) + 1;
            }
            
            newGroup.setProperty(nameValue, value);
        }
    }
    
    private void install()
    {
        listener.installStarting(4);
        // The work runs on a new thread, so install() returns before any module is written.
        new Thread() {
            public void run() {
                int groupTranx = -1;
                try {
                    int handles[] = new int[codData.length];
                    
                    // At least two elements are required: the descriptor and one module image.
                    if (codData==null || codData.length < 2)
                    {
                        throw new IllegalStateException("Did not receive a byte[][] with at least 2 sections.");
                    }
                    
                    String baseJAD = new String(codData[0]);
                    
                    // This is the handle of the module holding this installer's own code. It is
                    // used later by deleteModuleEx.
                    int code = CodeModuleManager.getModuleHandleForClass(getClass());
                    
                    String vendor = null;
                    String name = Utils.loadString(baseJAD, "MIDlet-Name", null);
                    vendor = Utils.loadString(baseJAD, "MIDlet-Vendor", null);
                    // Name and vendor fall back to the content's name and publisher when the
                    // descriptor omits them or leaves them empty.
                    if (name==null || name.length() == 0) {
                        name = content.getName();
                    }
                    if (vendor==null || vendor.length() == 0) {
                        vendor = content.getPublisher();
                    }
                    
                    String temp = name + ":" + vendor;
                    // The group is keyed by "name:vendor". An existing group is reused, and its
                    // fields are overwritten below.
                    newGroup = CodeModuleGroupManager.load(temp);
                    // groupTranx stays -1 until this call succeeds, so the catch block cancels
                    // only a transaction that was actually begun.
                    groupTranx = CodeModuleManager.beginTransaction();
                    if (newGroup!=null)
                    {
                        Logger.info("Found existing group for "+temp);
                    }
                    else
                    {
                        Logger.info("Creating fresh group for "+temp);
                        newGroup = new CodeModuleGroup(name + ":" + vendor);
                    }
                    newGroup.setDescription(content.getDescription());
                    newGroup.setFriendlyName(name);
                    newGroup.setVendor(vendor);
                    newGroup.setProperty("VZW-Content-ID",""+content.getId());
                    // Descriptor properties are copied in after the fixed fields. The version and
                    // vendor are then read back, so descriptor values override the fallbacks set
                    // above.
                    updateJADProperties(new String(codData[0]));
                    String jadValue = newGroup.getProperty("MIDlet-Version" );
                    if (jadValue!=null && jadValue.length() > 0)
                    {
                        newGroup.setVersion(jadValue);
                    }
                    jadValue = newGroup.getProperty("MIDlet-Vendor");
                    if (jadValue!=null && jadValue.length() > 0)
                    {
                        newGroup.setVendor(jadValue);    
                    }
                    
                    int fileSizeTotal = -1;
                    // Modules are processed from the last element down to index 1, because index 0
                    // is the descriptor.
                    for (int j = codData.length - 1; j > 0; j--) {
                        byte[] codBytes = codData[j];
                        fileSizeTotal = codBytes.length;
                        byte[] data = new byte[BUFFER_SIZE];
                        int fileSizeCurrent = 0;
                        int handle = 0;
                        
                        if (fileSizeTotal==0)
                            throw new IllegalStateException("Sibling COD file was empty.");
                        
                        // For a 30000-byte image, the first chunk of 12288 bytes creates the
                        // module. Then 12288 bytes are written at offset 12288 and 5424 bytes at
                        // offset 24576, and fileSizeCurrent ends at 30000.
                        while (fileSizeCurrent < fileSizeTotal) {
                            int bytesToRead = Math.min(fileSizeTotal - fileSizeCurrent, BUFFER_SIZE);
                            System.arraycopy(codBytes,fileSizeCurrent,data,0,bytesToRead);
                            if (handle == 0) {
                                // The module is created with the full image size plus the first
                                // chunk. A returned handle of 0 means creation failed.
                                handle = CodeModuleManager.createNewModule(fileSizeTotal, data, bytesToRead);
                                if (handle == 0)
                                    throw new IllegalStateException("Could not create new module of total size "+fileSizeTotal+" and initial size "+bytesToRead);
                                handles[j] = handle;
                            } else {
                                //Write the data to module
                                if (!CodeModuleManager.writeNewModule(handle, fileSizeCurrent, data, 0, bytesToRead))
                                    throw new IllegalStateException("Could not write "+bytesToRead+" bytes into module at offset "+fileSizeCurrent);
                            }
                            fileSizeCurrent += bytesToRead;
                        }
                        if (fileSizeCurrent != fileSizeTotal)
                            throw new IllegalStateException("Could not read in the entire downloaded file.");

                        //Save the module within the group transaction
                        int errorCode = CodeModuleManager.saveNewModule(handle, true, groupTranx);
                        // Only codes 0, 6 and 1 from saveNewModule are accepted. Any other code
                        // aborts the whole install.
                        if (errorCode != 0 && errorCode != 6 && errorCode != 1)
                            throw new IllegalStateException("Could not save new module, error code: "+errorCode);
                        
                        // After each module the current screen state, if there is one, is redrawn.
                        AppState state = ClockworkApplication.getInstance().getCurrentState();
                        if (state != null) {
                            state.setDrawAll();
                            AppState.repaint();
                        }
                    }
                    
                    int result = CodeModuleManager.endTransaction(groupTranx);
                    Logger.info( "Transaction result "+result);
                    // endTransaction must return 14 or 15, otherwise the install fails through the
                    // catch block.
                    if ( !(result == 14 || 
                           result == 15) ) {
                        throw new IllegalStateException("Transaction failed for COD "+ content.getLocator());
                    }

                    // Module names are read from the saved handles only after the transaction, in
                    // the same reverse order.
                    for (int j = codData.length - 1; j > 0; j--) {
                        
                        String path = CodeModuleManager.getModuleName(handles[j]);
                        newGroup.addModule(path);
                        
                        // Deleting this installer's own module forces a reboot prompt for V CAST Apps.
                        if (path.startsWith("VCASTApps") && j == 1)
                        {
                            // If deletion returns a code other than 0, 6 or 1, a warning is logged
                            // and the install still continues.
                            int errorCode = CodeModuleManager.deleteModuleEx(code,true);
                            
                            if (errorCode != 0 && errorCode != 6 && errorCode != 1) {
                                Logger.warn("Could not delete module "+code+" when trying to force a reboot prompt for V CAST Apps");
                            }
                        }
                        
                        AppState state = ClockworkApplication.getInstance().getCurrentState();
                        if (state != null) {
                            state.setDrawAll();
                            AppState.repaint();
                        }
                    }
                    // startNotify is reached only after every module has been added to the group.
                    startNotify();
                } catch (Exception e) {
                    Logger.error("Failed to install",e);
                    if (groupTranx!=-1)
                    {
                        // A failure from any step inside the try, including a rejected result
                        // after endTransaction, reaches this cancel whenever a transaction was
                        // begun.
                        CodeModuleManager.cancelTransaction(groupTranx);
                    }
                    listener.installError(e);
                }
            }
        }.start();
    }
    
	
}
