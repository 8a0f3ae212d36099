/*
 * Fetches images for callers by key, answering from the HornbillCache when it can and otherwise
 * from the network, then telling per-request callbacks and an optional global listener. Callers
 * queue work through requestImage or requestImages, which record each key in the requests table
 * and push an entry onto the waiting vector. A thread running run() pops the newest entry, moves
 * it to working, and hands it to processRequest. That method chooses a path by the key's prefix:
 * "icon=" keys are gathered into a timed batch for ODPClient.getIcons, "id=" keys are parsed into
 * content id, indices, type and size for ODPClient.getPreviews, and "http" keys go through the
 * TransactionPool. Downloaded bytes are decoded, announced and stored in the cache, and destroy
 * stops the loop and the batch timer.
 */
package com.brilavex.app.hornbill;

import com.brilavex.app.hornbill.cache.HornbillCache;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.common.app.AppState;
import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.network.TransactionListener;
import com.brilavex.common.network.TransactionPool;
import com.brilavex.common.ui.ImageCallback;
import com.brilavex.common.ui.ImageProvider;
import com.brilavex.common.ui.UiFactory;
import com.brilavex.common.utils.Persistent;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ODPClient;
import com.brilavex.network.hornbill.ODPGetIconsListener;
import com.brilavex.network.hornbill.ODPPreviewListener;
import com.brilavex.utils.hornbill.IDFactory;
import com.sun.cds.shopping.proxy.data.ContentPreview;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * An ImageDepot takes requests for images and gives them to anyone
 * who is interested.  Requests may either be a url, or a set of information
 * that specifies which image is wanted.  Requests are processed on a thread
 * behind the scenes.
 */
public class ImageDepot implements ImageProvider, Runnable{
    /**
     * Handed to pool.doGet with each http request.
     */
    private static final long[] IMAGE_RETRIES = {2000, 5000, 30000};
    private static final Runtime runtime=Runtime.getRuntime();

    /**
     * Chooses what processRequest does when an icon batch reaches batchSize: RETRIEVE_ALL sends
     * the full batch at once, while RETRIEVE_LATEST fails the oldest queued icon and keeps waiting
     * for the timer.
     */
    public static final int BATCH_POLICY_RETRIEVE_LATEST=1;
    public static final int BATCH_POLICY_RETRIEVE_ALL=2;

    /**
     * Maps each key to its pending ImageFetchData, so repeat requests for the same key share one
     * fetch and only add callbacks to it. Entries are removed once a result or an error has been
     * delivered.
     */
    private Hashtable requests=new Hashtable();
    private TransactionPool pool;
    private HornbillCache cache;
    private ODPClient client;
    /**
     * Requests that run() has not yet picked up. It is also the monitor that run() waits on and
     * that the request methods and destroy notify. run() takes from the end, so the newest request
     * is served first.
     */
    private volatile Vector<ImageFetchData> waiting;
    /**
     * Requests taken by run() and still in flight; each is dropped on completion or failure.
     */
    private volatile Vector working;
    private volatile boolean running;
    private volatile ImageCallback listener;
    /**
     * Content items for icon keys missing from the cache, held until the size limit or the delay
     * timer sends them. All access synchronizes on this vector.
     */
    private Vector activeBatch;
    /**
     * Replaced rather than reused after each cancel, because a cancelled java.util.Timer cannot
     * schedule new tasks.
     */
    private Timer batchTimer;
    /**
     * With these defaults, up to 15 icons are batched and sent 1000 ms after the last one arrives,
     * and the oldest icon is failed once the limit is hit.
     */
    private int batchSize=15;
    private long batchDelay=1000;
    private int batchPolicy=BATCH_POLICY_RETRIEVE_LATEST;

    /**
     * The depot does not start its own worker thread; run() must be executed on a thread the
     * caller supplies before queued requests are processed.
     */
    public ImageDepot(TransactionPool pool, HornbillCache cache, ODPClient client){
        this.pool=pool;
        this.cache=cache;
        this.client=client;
        waiting=new Vector<ImageFetchData>();
        working=new Vector();
        activeBatch=new Vector();
        batchTimer=new Timer();
    }

    /**
     * Sets the parameters that determine how image fetch requests are batched.
     *
     * @param batchSize the number of image fetch requests to batch.
     * @param delay the maximum amount of time to wait, in milliseconds, for
     * requests to arrive before submitting the batch.
     * @param policy the policy for batching.  If the batching policy is
     * BATCH_POLICY_RETRIEVE_LATEST error responses for old requests will be
     * returned when the batch limit is reached and more requests come in.
     */
    public void configureBatchPolicy(int batchSize, long delay, int policy){
        // Affects only later icon additions; a delayed batch that is already scheduled keeps the
        // delay it was given.
        this.batchSize=batchSize;
        batchDelay=delay;
        batchPolicy=policy;
    }

    /**
     * Sets an ImageCallback instance that will receive notifications about
     * image retrievals.  Note that any image requests callbacks provided to
     * retrieval methods are always notified, even if a listener is not set.
     */
    public void setListener(ImageCallback listener){
        // Unlike per-request callbacks, this listener hears only about successful images, never
        // about failures.
        this.listener=listener;
    }

    /**
     * Removes one callback for the key. The fetch itself leaves the queues and the table only once
     * no callbacks remain.
     */
    public void cancelRequest(String url, ImageCallback response){
        ImageFetchData data=(ImageFetchData)requests.get(url);
        if(data!=null && data.callbacks!=null && data.callbacks.contains(response)){
            data.callbacks.removeElement(response);

            //if there is no one interested, remove from consideration
            if(data.callbacks.size()==0){
                // removeElement relies on ImageFetchData.equals, which compares urls, so the first
                // entry with this key is removed.
                waiting.removeElement(data);
                working.removeElement(data);
                requests.remove(url);
            }
        }
    }

    /**
     * A key that is already pending only gains the callback, and addCallback ignores duplicates. A
     * new key is recorded, queued and the worker is woken.
     */
    public void requestImage(String url, ImageCallback response){
        ImageFetchData data=(ImageFetchData)requests.get(url);
        if(data!=null){
            data.addCallback(response);
        }
        else{
            data=new ImageFetchData(url, response);
            requests.put(url, data);
            waiting.addElement(data);

            synchronized(waiting){
                waiting.notifyAll();
            }
        }
    }

    /**
     * Builds one per-index key for each index. Indices that are already pending only gain the
     * callback, and the rest are merged into one comma-separated id= key that is queued for the
     * worker. For example, indices {0,1,2} with 1 already pending queue
     * "id=<id>&idx=0,2&t=..&w=..&h=..". The per-index entries stay in requests so processRequest
     * can find and notify each one as its preview arrives.
     */
    public void requestImages(Persistent itemID, int[] indices, int baseContentType, int width, int height, ImageCallback response){
        Vector reqIndices=new Vector();

        for(int i=0; i<indices.length; i++){
            int index=indices[i];
            String request=buildImageString(itemID, index, baseContentType, width, height);
            ImageFetchData data=(ImageFetchData)requests.get(request);

            if(data!=null){
                data.addCallback(response);
            }
            else{
                data=new ImageFetchData(request, response);
                requests.put(request, data);
                reqIndices.addElement(new Integer(index));
            }
        }

        if(reqIndices.size()>0){
            String request=buildImagesString(itemID, reqIndices, baseContentType, width, height);
            // The merged entry is not stored in requests; it exists only on the queues and carries
            // the callback that hears about images found in the cache.
            ImageFetchData data=new ImageFetchData(request, response);
            waiting.addElement(data);

            synchronized(waiting){
                waiting.notifyAll();
            }
        }
    }

    /**
     * Sends the given Content items to ODPClient.getIcons in one call. The success handler matches
     * each returned item back to its pending request by thumbnail URL, which is the icon= key,
     * then decodes and caches the bytes. The error handler reports a null image to every request
     * that was in the batch.
     */
    private void requestIconsBatch(Vector contents){
        //copy the contents vector, so we don't run into synchronization problems
        int size=contents.size();
        // Both callers clear activeBatch right after this returns, but the error handler later
        // needs the items that were sent, so they are copied first.
        Vector localCopy=new Vector(size);
        localCopy.setSize(size);

        for(int i=0; i<size; i++){
            Content content=(Content)contents.elementAt(i);
            localCopy.setElementAt(content, i);
        }

        client.getIcons(new ODPGetIconsListener(){
                public void iconsReceived(Vector requestIDs,
                                          byte[][] iconData){
                    for(int i=0; i<requestIDs.size(); i++){
                        // iconData[i] is taken to belong to requestIDs[i]. Items no longer in
                        // requests, because they were cancelled or already answered, are skipped.
                        ImageFetchData data=(ImageFetchData)requests.remove(((Content)requestIDs.elementAt(i)).getThumbnailURL());
                        if(data!=null){
                            processSuccess(data, iconData[i]);
                            working.removeElement(data);
                        }
                    }
                }

                public void error(Throwable t){
                    HLogger.error("Could not retrieve icons.");
                    for(int i=0; i<localCopy.size(); i++){
                        ImageFetchData data=(ImageFetchData)requests.remove(((Content)localCopy.elementAt(i)).getThumbnailURL());
                        if(data!=null){
                            // A null image tells each callback that the fetch failed; the global
                            // listener is not told.
                            notifyListeners(data, null, 0);
                            working.removeElement(data);
                        }
                    }
                }
            }, localCopy, (short)0);
    }

    /**
     * Worker loop. It blocks on waiting while the queue is empty; otherwise it takes the most
     * recently queued request and moves it to working while holding the waiting lock.
     * processRequest runs outside the lock, so new requests can be queued while it works.
     */
    public void run(){
        running=true;

        while(running){
            ImageFetchData toGet=null;

            synchronized(waiting){
                if(waiting.isEmpty()){
                    try{
                        // Woken by new requests or by destroy; after waking, the loop re-tests
                        // running before looking at the queue again.
                        waiting.wait();
                    }
                    catch(InterruptedException ie){}
                }
                else{
                    int top=waiting.size()-1;
                    toGet=waiting.elementAt(top);
                    waiting.removeElementAt(top);
                    working.addElement(toGet);
                }
            }

            if(toGet!=null){
                processRequest(toGet);
            }
        }
    }

    /**
     * Tries the cache for the whole key first and, on a hit, notifies and finishes at once. On a
     * miss it takes a path by prefix; keys starting with none of icon=, id= or http get no further
     * handling here.
     */
    private void processRequest(ImageFetchData request){
        GImage image=null;
        long imgSize=0;

        if(cache.hasImage(request.url)){
            try{

                image=cache.getImage(request.url);
                // This estimated size is what the callbacks receive along with the image.
                imgSize = UiFactory.estimateImageSize(image);
            } catch (Exception e){
                HLogger.error("ImageDepot.processRequest", e);
            }
        }

        if(image!=null){
            notifyListeners(request, image, imgSize);

            working.removeElement(request);
            requests.remove(request.url);
            // Asks the UI to redraw so the newly available image can be shown.
            AppState.repaint();
        }
        else{
            if(request.url.startsWith("icon=")){
                //add the content to the batch
                Content c=new Content();
                // The id is the text after "icon=", so "icon=abc" gives IDFactory.getID("abc").
                // The full key is kept as the thumbnail URL so that responses can be matched back
                // to their requests.
                c.setId(IDFactory.getID(request.url.substring("icon=".length())));
                c.setThumbnailURL(request.url);

                synchronized(activeBatch){
                    activeBatch.addElement(c);

                    //if the max batch size has been reached, and the policy
                    //is retrieve all, submit the batch immediately
                    if(activeBatch.size()>=batchSize && batchPolicy==BATCH_POLICY_RETRIEVE_ALL){
                        requestIconsBatch(activeBatch);
                        activeBatch.removeAllElements();
                    }
                    else{
                        //if the max batch size has been reached, and the policy
                        //is retrieve latest, return an error for the least
                        //recent request on the active batch.
                        if(activeBatch.size()>=batchSize && batchPolicy==BATCH_POLICY_RETRIEVE_LATEST){
                            // Example with batchSize 15: adding the 15th icon fails the oldest one
                            // with a null image, which leaves 14 queued.
                            ImageFetchData data=(ImageFetchData)requests.remove(((Content)activeBatch.elementAt(0)).getThumbnailURL());
                            if(data!=null){
                                notifyListeners(data, null, 0);
                                working.removeElement(data);
                            }
                            activeBatch.removeElementAt(0);
                        }

                        //reset the batch timer for delayed batch retrieval
                        batchTimer.cancel();
                        batchTimer=new Timer();
                        batchTimer.schedule(new DelayedRequest(), batchDelay);
                    }
                }
            }
            else if(request.url.startsWith("id=")){
                // Parses keys laid out as "id=<id>&idx=<i[,j...]>&t=<type>&w=<w>&h=<h>", finding
                // each field by its name and ampersand in that fixed order. For example,
                // "id=42&idx=0,3&t=1&w=80&h=60" gives id "42", indexString "0,3", type 1, width 80
                // and height 60.
                int firstAmpersand=request.url.indexOf('&');
                int secondAmpersand=request.url.indexOf('&', firstAmpersand+1);
                int thirdAmpersand=request.url.indexOf('&', secondAmpersand+1);
                int fourthAmpersand=request.url.indexOf('&', thirdAmpersand+1);
                int idBegin=request.url.indexOf("id=")+"id=".length();
                int indexBegins=request.url.indexOf("idx=", idBegin)+"idx=".length();
                int typeBegins=request.url.indexOf("t=", indexBegins)+"t=".length();
                int widthBegins=request.url.indexOf("w=", typeBegins)+"w=".length();
                int heightBegins=request.url.indexOf("h=", widthBegins)+"h=".length();

                if(firstAmpersand!=-1 && secondAmpersand!=-1 &&
                   idBegin!=-1 && indexBegins!=-1 && typeBegins!=-1 &&
                   widthBegins!=-1 && heightBegins!=-1){
                    Persistent id=IDFactory.getID(request.url.substring(idBegin, firstAmpersand));
                    String indexString=request.url.substring(indexBegins, secondAmpersand);
                    int type=Integer.parseInt(request.url.substring(typeBegins, thirdAmpersand));
                    int width=Integer.parseInt(request.url.substring(widthBegins, fourthAmpersand));
                    int height=Integer.parseInt(request.url.substring(heightBegins));
                    Vector ids=new Vector();
                    boolean more=true;

                    //load in the indexes that we haven't already loaded
                    int commaPos=indexString.indexOf(',');

                    // Walks indexString one index at a time. For "0,3" it handles 0, shortens the
                    // string to "3", handles 3, and stops when no comma remains. Cached images are
                    // delivered at once, and missing indices are gathered into ids for a single
                    // network call.
                    do{
                        int index=Integer.parseInt(indexString.substring(0, commaPos==-1?indexString.length():commaPos));
                        String url=buildImageString(id, index, type, width, height);
                        image=cache.getImage(url);
                        long size = UiFactory.estimateImageSize(image);

                        if(image==null){
                            ids.addElement(new Integer(index));
                        }
                        else{
                            notifyListeners(request, image, size);
                            // The per-index entry made by requestImages is removed, and its other
                            // callbacks are told directly. Callbacks already told through the
                            // merged request are skipped so none hears twice.
                            ImageFetchData pending=(ImageFetchData)requests.remove(url);
                            if(pending!=null){
                                for(int j=0; j<pending.callbacks.size(); j++){
                                    ImageCallback cb=pending.callbacks.elementAt(j);
                                    if(!request.callbacks.contains(cb)){
                                        cb.imageAvailable(url, image, size);
                                    }
                                }
                            }
                            AppState.repaint();
                        }

                        //advance to the next index
                        if(commaPos==-1){
                            more=false;
                        }
                        else{
                            indexString=indexString.substring(commaPos+1);
                            commaPos=indexString.indexOf(',');
                        }
                    } while(more);

                    int count=ids.size();

                    // Every index was cached, so nothing is fetched and the merged request is
                    // finished.
                    if(count==0){
                        working.removeElement(request);
                    }
                    else{
                        int[] requestedIndices=new int[count];

                        for(int i=0; i<count; i++){
                            requestedIndices[i]=((Integer)ids.elementAt(i)).intValue();
                        }

                        client.getPreviews(new ODPPreviewListener(){
                                public void previewsReceived(ContentPreview[] previews){
                                    for(int i=0; i<previews.length; i++){
                                        // previews[i] is taken to answer requestedIndices[i]; the
                                        // per-index key is rebuilt to find its pending entry.
                                        ImageFetchData data=(ImageFetchData)requests.remove(buildImageString(id, requestedIndices[i], type, width, height));
                                        if(data!=null){
                                            processSuccess(data, previews[i].getPreview());
                                        }
                                    }
                                    // The merged request leaves working only after all previews
                                    // have been handled.
                                    working.removeElement(request);
                                }

                                public void error(Throwable t){
                                    HLogger.error("Could not retrieve previews.");
                                    for(int i=0; i<requestedIndices.length; i++){
                                        ImageFetchData data=(ImageFetchData)requests.remove(buildImageString(id, requestedIndices[i], type, width, height));
                                        if(data!=null){
                                            notifyListeners(data, null, 0);
                                        }
                                    }
                                    working.removeElement(request);
                                }
                            }, id, requestedIndices, width, height);
                    }
                }
                else{
                    HLogger.warn("Request for image "+request.url+" looks like a ContentPreview, but is not formatted correctly.");
                }
            }
            else if(request.url.startsWith("http")){
                // The ImageFetchData itself serves as the transaction's requestID, so each
                // listener method gets it back to locate the request.
                pool.doGet(request.url, new TransactionListener(){
                        public void statusReceived(Object requestID, int status){
                        }

                        public void downloadProgress(long bytes, long total){}

                        public void transactionFailed(Object requestID, Throwable cause){
                            cancel(requestID);

                            working.removeElement(requestID);
                        }

                        // Drops the request from the queue and from the key table; callers clear
                        // working themselves.
                        private void cancel(Object requestID){
                            waiting.removeElement(requestID);

                            if (requestID!=null && requestID instanceof ImageFetchData){
                                ImageFetchData data = (ImageFetchData)requestID;
                                requests.remove(data.url);
                            }
                        }

                        public void transactionSucceeded(Object requestID, byte[] response){
                            ImageFetchData callbackData=(ImageFetchData)requestID;

                            // When the bytes do not decode to an image, the key is dropped from
                            // the tables. processSuccess has already told the callbacks, passing a
                            // null image.
                            if(!processSuccess(callbackData, response)){
                                cancel(callbackData);
                            }

                            working.removeElement(requestID);
                            requests.remove(callbackData.url);
                        }
                    }, request, IMAGE_RETRIES);
            }
        }
    }

    /**
     * Per-request callbacks hear every outcome, with a null image meaning failure, while the
     * global listener hears only successes.
     */
    private void notifyListeners(ImageFetchData callbackData, GImage image, long imageSize){
        if(callbackData.callbacks!=null){
            for(int i=0; i<callbackData.callbacks.size(); i++){
                ImageCallback cb=callbackData.callbacks.elementAt(i);
                cb.imageAvailable(callbackData.url, image, imageSize);
            }
        }

        if (image!=null && listener!=null){
            listener.imageAvailable(callbackData.url, image, imageSize);
        }
    }

    /**
     * Decodes the bytes into a GImage and notifies with the byte count as the size. The raw bytes
     * are stored in the cache under the key whenever response is non-null. Returns true only when
     * an image was produced; a null response notifies no one and returns false.
     */
    private boolean processSuccess(ImageFetchData callbackData, byte[] response){
        GImage image = null;

        if (response!=null){
            try{
                image=GFactory.createImage(response, 0, response.length);
            } catch (Exception e) {
                HLogger.error("ImageDepot.processSuccess()",e);
            }
            notifyListeners(callbackData, image, response.length);
            cache.storeImage(callbackData.url, response);
        }

        boolean success;

        if(image!=null){
            AppState.repaint();
            success=true;
        }
        else{
            success=false;
        }

        return success;
    }

    /**
     * Builds the single-index key; for example, index 2, type 1 and size 80x60 give
     * "id=<id>&idx=2&t=1&w=80&h=60". processRequest parses this same layout, so the field order
     * must stay as it is.
     */
    public static String buildImageString(Persistent contentID, int index, int type, int w, int h){
        return "id="+IDFactory.getIDString(contentID)+"&idx="+index+"&t="+type+"&w="+w+"&h="+h;
    }

    /**
     * Uses the same layout as buildImageString but joins the indices with commas, so [0,3] gives
     * "idx=0,3". The id is written with the Persistent's toString rather than
     * IDFactory.getIDString.
     */
    public static String buildImagesString(Persistent contentID, Vector indices, int type, int w, int h){
        StringBuffer requestBuffer=new StringBuffer("id=");
        requestBuffer.append(contentID);
        requestBuffer.append("&idx=");
        int size=indices.size();

        for(int i=0; i<size; i++){
            int idx=((Integer)indices.elementAt(i)).intValue();

            if(i!=0){
                requestBuffer.append(",");
            }

            requestBuffer.append(idx);
        }

        requestBuffer.append("&t=");
        requestBuffer.append(type);
        requestBuffer.append("&w=");
        requestBuffer.append(w);
        requestBuffer.append("&h=");
        requestBuffer.append(h);

        return requestBuffer.toString();
    }

    //if there are any threads waiting for more information, we notify them
    //to allow them to quit.
    public void destroy(){
        // Clearing running before the notify makes a woken run() exit instead of waiting again.
        running=false;

        if(waiting!=null){
            synchronized(waiting){
                waiting.notifyAll();
            }
        }

        if(batchTimer!=null){
            // Cancelling the timer discards any delayed icon batch that is still pending.
            batchTimer.cancel();
            batchTimer=null;
        }
    }

    /**
     * One pending fetch: a key and the callbacks waiting on it. Equality and hash depend only on
     * url, so Vector contains and removeElement treat two entries with the same key as the same
     * request.
     */
    private class ImageFetchData{
        public String url;
        public Vector<ImageCallback> callbacks;

        public ImageFetchData(String url, ImageCallback response){
            this.url=url;
            callbacks=new Vector<ImageCallback>();
            callbacks.addElement(response);
        }

        /**
         * Recreates the vector if it is missing and ignores a callback that is already registered.
         */
        public void addCallback(ImageCallback cb){
            if(callbacks==null){
                callbacks=new Vector<ImageCallback>();
            }

            if(!callbacks.contains(cb)){
                callbacks.addElement(cb);
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ImageFetchData other = (ImageFetchData) obj;
            // Two entries are equal when both urls are null or the urls are equal strings.
            if (this.url == other.url || (this.url != null && this.url.equals(other.url))) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // Depends only on url, which keeps it consistent with equals.
            hash = 97 * hash + (this.url != null ? this.url.hashCode() : 0);
            return hash;
        }
    }

    /**
     * Runs on the Timer's thread once batchDelay passes without a new icon. It sends whatever has
     * gathered and empties the batch while holding its lock.
     */
    private class DelayedRequest extends TimerTask{
        public void run(){
            synchronized(activeBatch){
                requestIconsBatch(activeBatch);
                activeBatch.removeAllElements();
            }
        }
    }
}
