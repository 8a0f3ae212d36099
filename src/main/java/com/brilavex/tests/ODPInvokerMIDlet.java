package com.brilavex.tests;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/*
* Wrapper MIDlet that illustrates the use of the Content Handler API to start ODP
*/

public class ODPInvokerMIDlet extends MIDlet implements CommandListener {

    /**
     * The MIME type picks which registered content handler receives the invocation.
     */
    private static final String MIME_TYPE_ODP = "text/vnd.vzw.odpinvocation";
    private static final String MIME_TYPE_LICENSE = "text/vnd.vzw.license";

    // Codes to indicate outcome of operation
    public static final int ODP_NOERROR=0; // No Error
    /**
     * Error results are in the 100s, success results in the 200s, and 0 is plain success.
     */
    public static final int ODP_NOMEMORY=100; // Insufficient memory
    public static final int ODP_NONETWORK=101; // Network unavailable
    public static final int ODP_NETWORKBUSY=102; // Network busy
    public static final int ODP_NOSERVER=103; // Unable to locate server
    public static final int ODP_ERRNOTFOUND=104; // Reference not found in catalog
    public static final int ODP_ERRDEVICEFULL=105; // Insufficient memory to install/restore item
    public static final int ODP_ERRNOAUTHENTICATE=106; // Failed to authenticate
    public static final int ODP_ERRSECURITY=107; // Security violation
    public static final int ODP_ERRALREADYINSTALLED=108; // Application already installed
    public static final int ODP_ERRODPBUSY=109; // ODP is busy.  Please try again later

    public static final int ODP_OKUSERQUIT=200; // user quit application as normal
    public static final int ODP_OKUSERPURCHASE=201; // user purchased content
    public static final int ODP_OKUPDATEAVAILABLE=202; // updates available
    public static final int ODP_OKRIGHTSACQUIRED=203; // Rights acquired
    public static final int ODP_OKAPPRESTORED=204; // application restored

    private Displayable screen;

    private Command odpSearch;
    private Command odpPreview;
    private Command odpPreviewSpecific;
    private Command odpItem;
    private Command odpExtendedLocator;
    private Command odpItemCompact;
    private Command odpItemShort;
    private Command odpItemKeyword1;
    private Command odpItemKeyword2;
    private Command odpItemKeyword3;
    private Command odpBrowseCategory;
    private Command odpLaunch;
    private Command exit;
    private Command odpUpdate;
    private Command odpSilentUpdate;
    private Command odpHistory;
    private Command odpRights;
    private Command odpEnable;
    private Command odpLicenseRequest;

    /**
     * The TextBox maximum is 50 characters with constraints 0, meaning any input. The 41-character
     * initial text fits; text over 50 throws IllegalArgumentException.
     */
    public ODPInvokerMIDlet(){
        //Initialize Commands
        screen =  new TextBox("ODP Invoker", "This simple app will launch ODP via CHAPI", 50, 0);
        odpSearch = new Command("Search ODP", Command.SCREEN, 1);
        screen.addCommand(odpSearch);
        odpPreviewSpecific = new Command("Open Specific ODP Item Preview", Command.SCREEN, 1);
        screen.addCommand(odpPreviewSpecific);
        odpPreview = new Command("Open ODP Item Preview", Command.SCREEN, 1);
        screen.addCommand(odpPreview);
        odpExtendedLocator = new Command("Open ODP Item with extended locator parameters", Command.SCREEN, 1);
        screen.addCommand(odpExtendedLocator);
        odpItem = new Command("Open ODP Item", Command.SCREEN, 1);
        screen.addCommand(odpItem);
        odpItemKeyword1 = new Command("Open Item w Keyword: Monopoly", Command.SCREEN, 1);
        screen.addCommand(odpItemKeyword1);
        odpItemKeyword2 = new Command("Open Item w Keyword: Deerhunter", Command.SCREEN, 1);
        screen.addCommand(odpItemKeyword2);
        odpItemKeyword3 = new Command("Open Item w Keyword: odp", Command.SCREEN, 1);
        screen.addCommand(odpItemKeyword3);
        odpBrowseCategory = new Command("Browse ODP Category", Command.SCREEN, 1);
        screen.addCommand(odpBrowseCategory);
        odpLaunch = new Command("Launch ODP", Command.SCREEN, 1);
        screen.addCommand(odpLaunch);
        odpLicenseRequest = new Command("Request License", Command.SCREEN, 1);
        screen.addCommand(odpLicenseRequest);
    }


    /*
    *  (non-Javadoc)
    * @see javax.microedition.midlet.MIDlet#startApp()
    */
    public void startApp() {
        // The listener is attached only once the MIDlet starts.
        screen.setCommandListener(this);
        Display.getDisplay(this).setCurrent(screen);
    }

    /*
    *  (non-Javadoc)
    * @see javax.microedition.midlet.MIDlet#pauseApp()
    */
    public void pauseApp() {

    }

    /*
    *  (non-Javadoc)
    * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
    */
    public void destroyApp(boolean unconditional) {

    }

    /**
    * Updates the status of this operation
    * @param status 
    */
    private void updateStatus(String status){
        // Each call replaces the ticker, so only the latest status is shown.
        screen.setTicker(new Ticker(status));
    }

    /**
     * Launch Content Handler API (CHAPI) invocation request with parameters passed in
     * @param clu locator URI to invoke
     * @param odpMimeType
     */
    private void launchCHAPI(String clu, String odpMimeType){
        // Get the registry for this application to receive the handler's response
        final Registry registry = Registry.getRegistry(this.getClass().getName());
        // Construct CHAPI invocation request
        final Invocation invoc = new Invocation(clu);
        // Action=open to launch ODP using the Content Handler invocation
        invoc.setAction("open");
        // MIME type selects the handler for the request
        invoc.setType(odpMimeType);

        // Only the invoke and response handling are inside the try, on a thread of their own.
        // The registry lookup and Invocation setup above are not.
        new Thread() {
            public void run() {
                try{
                    // With null as the previous invocation, this starts a fresh request. True means this
                    // MIDlet must exit before the handler can run.
                    boolean handled = registry.invoke(invoc, null);
                    if (handled){// Must exit to allow ODP to proceed
                        updateStatus("Must exit to proceed.");
                        ODPInvokerMIDlet.this.notifyDestroyed();
                    }
                    else { // Wait for the response from ODP.
                        updateStatus("Launching.");
                        // Passing true blocks until the handler returns a response. This runs on its
                        // own thread, so the event thread that calls commandAction goes on.
                        Invocation response = registry.getResponse(true);
                        // These lines print the Invocation status constants, for reading the numeric
                        // status below.
                        System.out.println("Init: 1");
                        System.out.println("WAITING: 3");
                        System.out.println("HOLD: 4");
                        System.out.println("ACTIVE: 2");
                        System.out.println("OK: 5");
                        System.out.println("CANCELLED: 6");
                        System.out.println("INITIATED: 8");
                        System.out.println("ERROR: 7");
                        // 5 is Invocation.OK. Any other status goes to the failure branch with its number
                        // shown.
                        if (response.getStatus() == 5){
                            byte[] responseData = response.getData();

                            // A null or zero-length payload cannot hold the 4-byte result code.
                            if (responseData != null && responseData.length > 0){
                                ByteArrayInputStream bais = new ByteArrayInputStream(responseData);
                                DataInputStream dis = new DataInputStream(bais);
                                // readInt takes the first 4 bytes as a big-endian int. A payload of 1 to 3
                                // bytes throws EOFException, which the catch below handles.
                                int responseCode = dis.readInt();
                                // Process the response code
                                switch(responseCode){
                                //Results code conditions
                                case ODP_NOERROR:
                                    updateStatus("ODP operation successful.");
                                    break;
                                //Error conditions
                                case ODP_NOMEMORY:
                                    updateStatus("Insufficient memory.");
                                    break;
                                // "No network" and "network busy" get the same message.
                                case ODP_NONETWORK:
                                case ODP_NETWORKBUSY:
                                    updateStatus("Network unavailable.");
                                    break;
                                case ODP_NOSERVER:
                                    updateStatus("Server unavailable.");
                                    break;
                                case ODP_ERRNOTFOUND:
                                    updateStatus("Reference not found in catalog.");
                                    break;
                                case ODP_ERRDEVICEFULL:
                                    updateStatus("Device full.");
                                    break;
                                case ODP_ERRNOAUTHENTICATE:
                                    updateStatus("Unable to authenticate.");
                                    break;
                                case ODP_ERRSECURITY:
                                    updateStatus("Security violation.");
                                    break;
                                case ODP_ERRALREADYINSTALLED:
                                    updateStatus("Item already installed.");
                                    break;
                                case ODP_ERRODPBUSY:
                                    updateStatus("ODP busy, please try again later.");
                                    break;
                                //Success conditions
                                //Exit without performing action
                                case ODP_OKUSERQUIT:
                                    updateStatus("User quit.");
                                    break;
                                case ODP_OKUSERPURCHASE:
                                    // Only a purchase carries a second field, a readUTF string of content
                                    // IDs. It is read with a 2-byte length prefix and must follow the int.
                                    updateStatus("User purchased, content IDs: " + dis.readUTF());
                                    break;
                                case ODP_OKUPDATEAVAILABLE:
                                    updateStatus("Update available.");
                                    break;
                                case ODP_OKRIGHTSACQUIRED:
                                    updateStatus("Rights acquired.");
                                    break;
                                case ODP_OKAPPRESTORED:
                                    updateStatus("App restored.");
                                    break;
                                // Any code not listed above, including negative values, lands here.
                                default: //Unrecognized error code
                                    updateStatus("Operation failed with response code " + responseCode);
                                }
                                dis.close();
                                bais.close();
                            }
                            else {
                                //Response data empty
                                updateStatus("Invocation did not return a proper response code.");
                            }
                        }
                        else {
                            // Either the invoked application has canceled the invocation, or an error occurred.
                            updateStatus("Invocation failed with status code " + response.getStatus());
                        }
                    }
                }
                catch(Throwable ioe){
                    //Exception occurred
                    ioe.printStackTrace();
                    // Throwable is caught, so runtime errors from invoke and the parse are also reported
                    // as a failed request.
                    System.err.println("Failure: " + ioe.getMessage() + ": " + ioe);
                    screen.setTicker(new Ticker("Unable to make request.  Is ODP installed?"));
                }
            }
        }.start();
    }

    //Command Listener
    public void commandAction(Command c, Displayable d) {
        if (c == exit){
            // notifyDestroyed does not call destroyApp, so it is invoked explicitly after.
            ODPInvokerMIDlet.this.notifyDestroyed();
            destroyApp(true);
        }
        else if (c == odpLaunch){
            // The URI after the scheme is passed to the handler unchanged. "ca/" with no further
            // path opens the catalog root.
            launchCHAPI("vzw://ca/", MIME_TYPE_ODP);
        }
        else if (c == odpBrowseCategory){
            //Calls Browse Category Catalog API command
            launchCHAPI("vzw://ca/2/5/1", MIME_TYPE_ODP);
        }
        else if (c == odpItem){
            //Calls Open Item Catalog API command with specific ID 2428718
            launchCHAPI("vzw://id/2428718", MIME_TYPE_ODP);
        }
        else if (c == odpItemCompact){
            //Calls Open Item Catalog API command with specific compact ID a_7G
            launchCHAPI("vzw://id/a_7G", MIME_TYPE_ODP);
        }
        else if (c == odpItemShort){
            //Calls Open Item Catalog API command with specific short ID 12345
            launchCHAPI("vzw://id/12345", MIME_TYPE_ODP);
        }
        else if (c == odpItemKeyword1){
            //Calls Open Item Catalog API command using keyword search command
            // to obtain content that matches the keyword "Monopoly"
            launchCHAPI("vzw://ky/Monopoly", MIME_TYPE_ODP);

        }
        else if (c == odpItemKeyword2){
            //Calls Open Item Catalog API command using keyword search command
            // to obtain content that matches the keyword "Deerhunter"
            launchCHAPI("vzw://ky/Deerhunter", MIME_TYPE_ODP);
        }
        else if (c == odpItemKeyword3){
            //Calls Open Item Catalog API command using keyword search command
            // to obtain content that matches the keyword "odp"
            launchCHAPI("vzw://ky/odp", MIME_TYPE_ODP);
        }
        else if (c == odpExtendedLocator){
            //Calls Open Item Catalog API command using extended parameters
            launchCHAPI("vzw://id/2428718?t=42115&s=b&s=t&ss=0", MIME_TYPE_ODP);
        }
        else if (c == odpPreview){
            //Calls Preview Item Catalog API command by passing the "dm" parameter
            launchCHAPI("vzw://id/2428718?dm=1", MIME_TYPE_ODP);
        }
        else if (c == odpPreviewSpecific){
            //Calls Preview Item Catalog API command by passing the "dm" and "pi" parameters
            launchCHAPI("vzw://id/5?dm=1&pi=3", MIME_TYPE_ODP);
        }
        else if (c == odpSearch){
            //Calls Search Item Catalog API command with regular keyword search command
            //It searches for keywords games, my little pony
            //Note the "+" used to ensure search of multi-word phrase as is if it is one keyword. 
            launchCHAPI("vzw://sr/games/my+little+pony", MIME_TYPE_ODP);
        }
        else if (c == odpUpdate){
            //Update content with ID and version tag
            launchCHAPI("vzw://ud/1507/1.0.0", MIME_TYPE_ODP);
        }
        else if (c == odpSilentUpdate){
            //Calls Update Item Catalog API command 
            // with ss parameter (silent update)
            launchCHAPI("vzw://ud/1507/1.0.0&ss=0", MIME_TYPE_ODP);
        }
        else if (c == odpHistory){
            //Calls Open History Catalog API command 
            // with basic request to bring up ODP history
            launchCHAPI("vzw://dh/", MIME_TYPE_ODP);
        }
        else if (c == odpRights){
            //Calls Acquire Rights Catalog API command 
            // with basic request to acquire rights of content 2428718
            launchCHAPI("vzw://ar/2428718", MIME_TYPE_ODP);
        }
        else if (c == odpEnable){
            //Calls Remove Age Block (Enable) Catalog API command 
            launchCHAPI("vzw://ra/2428718", MIME_TYPE_ODP);
        }
        else if (c == odpLicenseRequest){
            //Calls Request License Catalog API command
            launchCHAPI("vzw://10271", MIME_TYPE_LICENSE);
        }
    }
}
