/*
 * Draws one image picked from a list of image names or loaded images, chosen by index plus
 * indexOffset and, while INDEX_IS_STATE is set, by the node's state, with a separate defaults list
 * as fallback. String properties arrive through set, which parses image lists, tiling, padding,
 * scaling, elastic coordinates and i18n keys, and forwards each handled change through
 * UiManager.synch. Changes to the index or the images go through imageChanged, which compares the
 * padded image size with the desired size and either marks the node dirty or asks both parents to
 * redo layout. calcDesiredSize and drawSelf fetch the image through getImageOrDefault. Images not
 * yet cached are requested asynchronously by loadImage, which keeps at most one pending request in
 * loadingImage and loadingImageName; deactivate and releaseResources cancel it.
 */
package com.brilavex.common.ui;

import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.utils.Utils;

import java.util.Vector;

/*
 * Represents a node containing a background image.
 */
public class Img extends Rect {
    
    // PAD_IMAGE INDICATES WHETHER PADDING IS ADDED TO THE IMAGE SIZE
    public static final int PAD_IMAGE = 29;
    // ELASTIC MEANS USE ELASTIC BOX ALGORITHM
    public static final int ELASTIC = 30;
    // INDEX_IS_STATE MEANS USE STATE AS INDEX
    public static final int INDEX_IS_STATE = 28;
    /**
     * While set and i18nKey is non-null, getImage looks the key up and, once a value is found,
     * replaces the image list with it and clears this flag, so the lookup succeeds at most once.
     */
    public static final int I18N = 27;
    /**
     * When set, drawSelf scales the image to the drawn size whenever the two differ, keeping the
     * result in scaledImage.
     */
    public static final int SCALE = 26;

    /**
     * Entries are String names, with "null" marking an empty slot, or GImage instances. The
     * current slot is index + indexOffset.
     */
    protected Vector images;
    /**
     * Fallback list addressed by index alone; indexOffset does not apply to it.
     */
    protected Vector defaults;
    protected int index = 0;
    protected int indexOffset = 0;

    /**
     * Above 1, calcDesiredSize multiplies the image width by this count; 0 lets the width come
     * from children when no width is known.
     */
    protected int tileX = 1; // 0=fill, 1 = actual size, >1 tiled
    protected int tileY = 1;
    
    /**
     * Four integers parsed from the "el"/"elastic" value and passed unchanged to
     * UiUtil.drawElasticImage.
     */
    protected int[] elasticCoords = null;
    /**
     * The one pending asynchronous request. The callback compares itself with this field to drop
     * answers from a request that has since been replaced.
     */
    protected ImageCallback loadingImage = null;
    protected String loadingImageName = null;
    
    protected String i18nKey = null;
    /**
     * Scaled copy reused across draws; imageChanged clears it.
     */
    private GImage scaledImage = null;

    /**
     * Flag 1 is cleared, and state-driven selection and padding of the image size are on by
     * default.
     */
    public Img() {
        useProps = false;
        setFlag(1, false);
        setFlag(INDEX_IS_STATE, true);
        setFlag(PAD_IMAGE, true);
        setFlag(I18N, false);
        setFlag(SCALE, false);
    }

    public Img(Img img) {
        this();
        copy(img);
    }

    /**
     * images and defaults get new Vector instances filled through Utils.addElements, while
     * elasticCoords ends up as the same array as the source's.
     */
    public void copy(Node node) {
        super.copy(node);
        if (node instanceof Img) {
            Img img = (Img) node;
            index = img.index;
            indexOffset = img.indexOffset;
            tileX = img.tileX;
            tileY = img.tileY;
            images = Utils.addElements(new Vector(), img.images);
            defaults = Utils.addElements(new Vector(), img.defaults);
            elasticCoords = img.elasticCoords;
            i18nKey = img.i18nKey;
        }
    }

    /**
     * The pending request is cancelled before the superclass deactivates, so no callback stays
     * registered for this node.
     */
    public void deactivate() {
        if (loadingImage != null) {
            UiFactory.cancelImageRequest(loadingImageName, loadingImage);
            loadingImage = null;
            loadingImageName = null;
        }
        super.deactivate();
    }
    
    /**
     * Both lists are released after the superclass, then any pending request is cancelled as in
     * deactivate.
     */
    public void releaseResources() {
        super.releaseResources();
        releaseImageSet(images);
        releaseImageSet(defaults);
        if (loadingImage != null) {
            UiFactory.cancelImageRequest(loadingImageName, loadingImage);
            loadingImage = null;
            loadingImageName = null;
        }
    }

    
    /**
     * String entries are released in UiFactory by name but kept in the vector, so they can be
     * loaded again later. GImage entries are replaced by null, after which getImage returns null
     * for that slot.
     */
    private void releaseImageSet(Vector images) {
        if (images == null || images.size() == 0) 
            return;
        
        // clear all images that are actual image instances (non URL strings)
        for (int i = 0; i < images.size(); i++) {
            Object img = images.elementAt(i);
            if (img instanceof String) {
                UiFactory.releaseImage((String) img);
            } else if (img instanceof GImage) {
                images.setElementAt(null, i);
            }
        }
    }



    /**
     * Walks down from the current state to the first slot holding a usable image; a missing entry
     * or a "null" placeholder counts as unusable. From 3 it jumps straight to 0. Example: state 2
     * with images ["a","null","null"] checks 2, then 1, and ends at index 0. setIndex is told not
     * to synch, because the state change itself is already synchronised.
     */
    protected void setImageToState() {
        if (getFlag(INDEX_IS_STATE)) {
            int idx = state;
            while (idx > 0) {
                Object img = getImage(idx);
                if (img != null) {
                    // search through until an image is available
                    if (!(img instanceof String) || !((String) img).equals("null"))
                        break;
                }
                // will end at state 0 if no images are avail
                if (idx == 3)
                    idx = 0;
                else
                    --idx;
            }
            setIndex(idx, false);
        }
    }

    /**
     * Returns false for an unchanged state, so the image is only reselected on a real change.
     */
    public boolean setState(int newState, boolean synchState) {
        if (newState == state) return false;
        
        super.setState(newState, synchState);

        setImageToState();
        
        return true;
    }

    /**
     * Looks in images at indexOffset + i first, then in defaults at i. Example: indexOffset 2, i 1
     * and three images give slot 3, which is out of range, so defaults[1] is used if present. The
     * I18N flag is cleared before set("image", ...) runs, because set calls setImageToState, which
     * calls back into this method.
     */
    public Object getImage(int i) {
        if (i < 0) return null;
        
        if (getFlag(I18N) && i18nKey != null) {
            // grab image from language pack.
            String value = UiFactory.loadKeyString(i18nKey, null, false);
            if (value != null) {
                setFlag(I18N, false);
                set("image", value);
                UiFactory.markI18NImage(this);
            }
        }
        return images != null && (indexOffset + i) < images.size() ? images.elementAt(indexOffset + i) : (defaults != null && i < defaults.size() ? defaults.elementAt(i) : null);
    }

    /**
     * With loadRemoteImage true, as drawSelf passes it, a missing image starts an asynchronous
     * request through loadImage. With false, as layout passes it, only UiFactory.loadImage is
     * consulted.
     */
    public GImage getImageOrDefault(boolean loadRemoteImage) {
        GImage image = null;
        
        Object imgObj = getImage(index);

        // load the image
        if (imgObj != null) {
            if (imgObj instanceof GImage) {
                image = (GImage) imgObj;
            } else if (imgObj instanceof String) {
                if (loadRemoteImage) {
                    image = loadImage((String) imgObj);
                } else {
                    image = UiFactory.loadImage((String) imgObj);
                }
            }
        }

        if (image == null && defaults != null && defaults.size() > 0) {
            // search defaults for image
            int i = index;
            int dSize = defaults.size();
            while (i >= dSize && i > 0) --i;
            image = UiFactory.loadImage((String) defaults.elementAt(i));
        }

        return image;
    }

    public void setIndex(int i) {
        setIndex(i, true);
    }

    /**
     * Negative or unchanged indexes are ignored. The change is forwarded only when both the node's
     * synch field and synchIndex are true.
     */
    public void setIndex(int i, boolean synchIndex) {
        if (i >= 0 && i != index) {
            index = i;
            imageChanged();

            if (synch && synchIndex)
                UiManager.synch(this, "set", "index", "" + i);
        }
    }

    /**
     * The state-based choice is redone first, since the offset shifts which entries the slots
     * refer to.
     */
    public void setIndexOffset(int io) {
        if (io >= 0 && io != indexOffset) {
            indexOffset = io;
            setImageToState();
            imageChanged();

            if (synch)
                UiManager.synch(this, "set", "io", "" + io);
        }
    }

    /**
     * Only replaces an existing slot or appends exactly at the end. Example: with two entries, i 2
     * appends and i 3 is dropped. A relayout check runs only when the slot changed is the one
     * shown.
     */
    public void setImage(Object img, int i) {
        if (img == null || i < 0)
            return;
        
        if (images == null)
            images = new Vector();
        
        if (i <= images.size()) {
            if (i == images.size())
                images.addElement(img);
            else
                images.setElementAt(img, i);
            
            if (i == (index + indexOffset))
                imageChanged();
            
            // The image and its slot go out as a Vector in this order; execute("setImage") unpacks
            // the same order on the receiving side.
            if (synch && UiManager.synch()) {
                Vector args = new Vector();
                args.addElement(img);
                args.addElement(new Integer(i));
                UiManager.synch(this, "setImage", args);
            }
        }
    }

    /**
     * Skipped while loading or while dirty bit 0x20 is already pending. With no desired size yet,
     * both parents are asked to lay out again. Otherwise the padded image size is compared with
     * the desired size. Example: desired 40x20, an image 30x20 and horizontal padding 5+5 give
     * newW 40, so nothing changed and only setDirty runs.
     */
    protected void imageChanged() {
        if (isLoading) return;
        
        scaledImage = null;
        
        int dW = desiredW;
        int dH = desiredH;
        int newW = 0;
        int newH = 0;

        // skip while a layout is already pending
        if ((dirtyFlags & 0x20) > 0) return;
        
        if (dW == 0 || dH == 0) {
            setDirty(32);
            if (parent != null) {
                parent.childrenChanged(this);
            }
            if (rParent != null) {
                rParent.childrenChanged(this);
            }
            
            desiredW = 0;
            desiredH = 0;
            return;
        } else if (rect != null && rect.w != dW && rect.h != dH) {
            setDirty();
            return;
        }
        
        // recalculate layout if desired size has changed
        GImage image = getImageOrDefault(false);
        boolean padImage = getFlag(PAD_IMAGE);
        if (image != null) {
            newW = image.getWidth() + (padImage ? paddingL + paddingR : 0);
            newH = image.getHeight() + (padImage ? paddingT + paddingB : 0);
        }

        // A newW of 0, meaning no image, never counts as a change.
        boolean wChanged = (dW != newW && newW != 0);
        boolean hChanged = (dH != newH && newH != 0);

        // A width change is ignored while flag 2 or 4 is set, and a height change below while flag
        // 3 or 5 is set.
        if (wChanged && (getFlag(2) || getFlag(4))) {
            wChanged = false;
        }
        
        if (hChanged && (getFlag(3) || getFlag(5))) {
            hChanged = false;
        }
        
        if (wChanged || hChanged) {
            setDirty(32);
            if (parent != null) {
                parent.childrenChanged(this);
            }
            if (rParent != null) {
                rParent.childrenChanged(this);
            }
            
            // Zeroed so that layoutSelf calls calcDesiredSize again.
            desiredW = 0;
            desiredH = 0;
        } else {
            setDirty();
        }
    }

    // set desired w
    // set desired h
    protected void calcDesiredSize(int maxW, int maxH) {
        if (getFlag(11)) {
        }
        
        if (isLoading) return;
        
        // Uses <=, so an index equal to the list size still counts as valid.
        final boolean validImage = images != null && index <= images.size();
        final boolean validDefault = defaults != null;
        
        // need at least one image for this to work right
        if (index < 0 || (!validImage && !validDefault && !getFlag(I18N))) return;

        if (tileX == 1 && tileY != 1) {
        }
        
        boolean elastic = getFlag(ELASTIC);
        boolean unknownW = !getLayoutFlag(2) && !getLayoutFlag(4) && w == 0;
        boolean unknownH = !getLayoutFlag(3) && !getLayoutFlag(5) && h == 0;
        // if filling or stretching over an unknown space, size from children
        boolean widthFromChildren = (elastic || tileX == 0) && unknownW;
        boolean heightFromChildren = (elastic || tileY == 0) && unknownH;

        if (widthFromChildren || heightFromChildren) {
            super.calcDesiredSize(maxW, maxH);
        }

        GImage image = getImageOrDefault(false);
        // then use desired size information to resize image
        int tx = (!elastic && !unknownW && tileX > 0 ? tileX : 1);
        int ty = (!elastic && !unknownH && tileY > 0 ? tileY : 1);

        // if not sized from children and no image, just use 0,0
        if (!widthFromChildren && !heightFromChildren && image == null) {
            desiredW = 0;
            desiredH = 0;
            return;
        }
        
        boolean padImage = getFlag(PAD_IMAGE);
        if (image != null) {
            if (!widthFromChildren) 
                desiredW = image.getWidth() * tx + (padImage ? paddingL + paddingR : 0);
            
            if (!heightFromChildren)
                desiredH = image.getHeight() * ty + (padImage ? paddingT + paddingB : 0);
        }
    }

    /**
     * Names the superclass answers take precedence. Unknown names give null, while a null i18nKey
     * gives the text "null" through string concatenation.
     */
    public String get(String aName) {
        if (aName == null) return null;
        String ret = "";
        String superGet = super.get(aName);
        if (superGet != null) {
            return superGet;
        } else if (aName.equals("i") || aName.equals("index")) {
            ret += index;
        } else if (aName.equals("io") || aName.equals("indexoffset")) {
            ret += indexOffset;
        } else if (aName.equals("iis") || aName.equals("indexisstate")) {
            ret += getFlag(INDEX_IS_STATE);
        } else if (aName.equals("i18n")) {
            ret += i18nKey;
        } else if (aName.equals("tx") || aName.equals("tilex")) {
            ret += tileX;
        } else if (aName.equals("ty") || aName.equals("tiley")) {
            ret += tileY;
        } else if (aName.equals("ec") || aName.equals("elasticcoords")) {
            if (elasticCoords != null)
                ret += elasticCoords[0] + "," + elasticCoords[1] + "," + elasticCoords[2] + "," + elasticCoords[3];
        } else {
            return null;
        }
        return ret;
    }
            
    /**
     * Receiving side of the synch call in setImage; position 1 must hold an Integer.
     */
    public Object execute(String method, Vector args) {
        if (method == null) {
            return null;
        } else if (method.equals("setImage")) {
            if (args != null && args.size() >= 2) {
                Object img = args.elementAt(0);
                Integer index = (Integer) args.elementAt(1);
                
                setImage(img, index.intValue());
            }
        } else {
            return super.execute(method, args);
        }
        return null;
    }
            

    /**
     * A value starting with '$' is replaced by the property of that name when one exists;
     * otherwise the literal is kept. Non-numeric tile or index values leave the field unchanged
     * but still count as handled.
     */
    public boolean set(String aName, String aValue) {
        if (aName == null || aValue == null) return false;

        // potentially replace aValue with a property if the value is a property
        if (aValue.length() > 0 && aValue.charAt(0) == '$') {
            String propVal = UiManager.getProperty(aValue);
            if (propVal != null) {
                aValue = propVal;
            }
        }
        
        boolean handled = false;
        switch (aName.charAt(0)) {
            default: break;
            case 's': // scale
                if (aName.equals("scale")) {
                    setFlag(SCALE, aValue.equals("true"));
                    handled = true;
                }
            case 't': // tx/ty || tilex/tiley
                if (aName.equals("tx") || aName.equals("tilex")) {
                    // "true" and "fill" both select fill mode, stored as 0.
                    if (aValue.equals("true") || aValue.equals("fill")) {
                        tileX = 0;
                    } else {
                        try {
                            tileX = Integer.parseInt(aValue);
                        } catch (Exception e) {
                        }
                    }
                    handled = true;
                }
                
                if (aName.equals("ty") || aName.equals("tiley")) {
                    if (aValue.equals("true") || aValue.equals("fill")) {
                        tileY = 0;
                    } else {
                        try {
                            tileY = Integer.parseInt(aValue);
                        } catch (Exception e) {
                        }
                    }
                    handled = true;
                }
                
                break;
            case 'p': // padimage || pi
                if (aName.equals("pi") || aName.equals("padimage")) {
                    setFlag(PAD_IMAGE, aValue.equals("true"));
                    handled = true;
                }
                break;
            case 'i': // index || i || indexisstate || iis || indexoffset || io
                if (aName.equals("i") || aName.equals("index")) {
                    try {
                        setIndex(Integer.parseInt(aValue));
                    } catch (Exception e) {
                    }
                    handled = true;
                } else if (aName.equals("io") || aName.equals("indexoffset")) {
                    try {
                        setIndexOffset(Integer.parseInt(aValue));
                    } catch (Exception e) {
                    }
                    handled = true;
                } else if (aName.equals("iis") || aName.equals("indexisstate")) {
                    boolean indexIsState = aValue.equals("true");
                    setFlag(INDEX_IS_STATE, indexIsState);
                    if (indexIsState)
                        setImageToState();
                    handled = true;
                } else if (aName.equals("i18n")) {
                    setFlag(I18N, aValue != null && aValue.length() > 0);
                    i18nKey = aValue;
                    handled = true;
                } else if (aName.startsWith("image") || aName.startsWith("im")) {
                    Vector imgs = new Vector();
                    String[] names = Utils.tokenize(aValue, ';');
                    if (names == null) return false;
                    
                    for (int j = 0; j < names.length; j++) {
                        if (names[j] == null || names[j].equals(""))
                            names[j] = "null";
                        imgs.addElement(names[j]);
                    }
                    if (names.length > 1) {
                        setInputFlag(25, true);
                    }

                    images = imgs;
                    desiredW = 0;
                    desiredH = 0;
                    setImageToState();
                    setDirty();
                    if (!isLoading) {
                    }
                    handled = true;
                }
                break;
            case 'e':
                // Any value other than "false" turns elastic on. Coordinates are taken only when
                // the value splits into exactly four comma-separated parts, and a part that does
                // not parse stays 0.
                if (aName.equals("el") || aName.equals("elastic")) {
                    setFlag(ELASTIC, !aValue.equals("false"));
                    int comma = aValue.indexOf(',');
                    if (comma != -1) {
                        String[] coords = Utils.tokenize(aValue, ',');
                        if (coords.length == 4) {
                            elasticCoords = new int[4];
                            for (int i = 0; i < 4; i++) {
                                try {
                                    elasticCoords[i] = Integer.parseInt(coords[i]);
                                } catch (Exception e) {}
                            }
                        }
                    }
                    handled = true;
                }
                break;
            case 'd': // default && de
                // Unlike the image list, setting defaults neither resets the desired size nor
                // reselects the index.
                if (aName.equals("de") || aName.startsWith("default")) {
                    Vector imgs = new Vector();
                    String[] names = Utils.tokenize(aValue, ';');
                    if (names == null) return false;
                    
                    for (int j = 0; j < names.length; j++) {
                        if (names[j] == null || names[j].equals(""))
                            names[j] = "null";
                        imgs.addElement(names[j]);
                    }
                    if (names.length > 1) {
                        setInputFlag(25, true);
                    }

                    defaults = imgs;
                    handled = true;
                }
                break;
        }
        // Forwards the value after '$' substitution, so receivers get the resolved value.
        if (handled) {
            if (synch)
                UiManager.synch(this, "set", aName, aValue);
            return true;
        } else return super.set(aName, aValue);
    }

    public void layoutSelf() {
        super.layoutSelf();

        // The desired size is recomputed only when both dimensions were reset.
        if (desiredW == 0 && desiredH == 0) {
            calcDesiredSize(0, 0);
        }
    }
    
    /**
     * Draws nothing without an image or with a zero-sized rect, for example while a remote image
     * is still pending.
     */
    public void drawSelf(int myX, int myY, int myW, int myH, GGraphics g) {
        if (getFlag(11)) {
        }
        
        GImage image = getImageOrDefault(true);
        if (image == null || rect.w == 0 || rect.h == 0) return;

        int iH = image.getHeight();
        int iW = image.getWidth();
        // The scaled copy is kept until imageChanged clears it or the drawn size changes.
        if (getFlag(SCALE) && (myW != iW || myH != iH)) {
            if (scaledImage == null || scaledImage.getWidth() != myW || scaledImage.getHeight() != myH)
                scaledImage = UiUtil.scaleImage(image, myW, myH);
            
            image = scaledImage;
        }
        
        if (tileX == 1 && tileY == 1) {
            if (getFlag(ELASTIC)) {
                if (tileX != 1) {
                    myX -= paddingL;
                    myW += paddingL + paddingR;                    
                }
                if (tileY != 1) {
                    myY -= paddingT;
                    myH += paddingT + paddingB;
                }
                
                UiUtil.drawElasticImage(image, myX, myY, myW, myH, elasticCoords, g);
            } else {
                // Without PAD_IMAGE the drawing area is widened over the padding.
                if (!getFlag(PAD_IMAGE)) {
                    myX -= paddingL;
                    myY -= paddingT;
                    myW += paddingL + paddingR;
                    myH += paddingT + paddingB;
                }
                // xOff and yOff start as the space left over. justifyX 0 sets xOff to 0 and 2
                // halves it; any other value keeps the full amount. Example: myW 100 and a 40-wide
                // image with justifyX 2 give xOff 30. For justifyY, 2 halves it, 3 sets it to 0,
                // and 0, 1 and any other value keep the full amount.
                int xOff = myW - image.getWidth();
                int yOff = myH - image.getHeight();
                switch (justifyX) {
                    case 0:
                        xOff = 0;
                        break;
                    case 2:
                        xOff /= 2;
                        break;
                    default: 
                        break;
                }
                
                switch (justifyY) {
                    default: 
                    case 0:
                    case 1:
                        break;
                    case 2:
                        yOff /= 2;
                        break;
                    case 3:
                        yOff = 0;
                        break;
                }
                g.drawImage(image, myX + xOff, myY + yOff);
            }
        } else {
            // Tiled and fill modes always draw over the padded area.
            myX -= paddingL;
            myW += paddingL + paddingR;
            myY -= paddingT;
            myH += paddingT + paddingB;
            UiUtil.drawTiledImage(image, myX, myY, myW, myH, tileX, tileY, g);
        }
    }
    /**
     * A cached image is returned at once. Otherwise a callback is registered unless a request for
     * the same name is already pending, and any request for a different name is cancelled first.
     * The cache is checked again right after the request; if the image is now present, the request
     * is cancelled and the fields are cleared.
     */
    private GImage loadImage(String imgName) {
        GImage image = null;
        if (imgName == null || imgName.equals("null")) {
            return null;
        } else {
            image = UiFactory.loadImage(imgName);
            if (image == null) {
                if (loadingImage != null) {
                    if (imgName.equals(loadingImageName)) return null;
                    
                    UiFactory.cancelImageRequest(loadingImageName, loadingImage);
                }
                loadingImageName = imgName;
                loadingImage = new ImageCallback() {
                    // Runs under UiManager.renderLock. Answers for another name or from a
                    // superseded callback return without touching the fields; a matching answer is
                    // cached and passed to imageChanged.
                    public void imageAvailable(String id, GImage img, long imgSize) {
                        synchronized (UiManager.renderLock) {
                            if (loadingImageName != null) {
                                if (!id.equals(loadingImageName) || this != loadingImage) return;

                                UiFactory.cacheImage(id, img, imgSize);
                                imageChanged();
                            }
                            
                            loadingImage = null;
                            loadingImageName = null;
                        }
                    }
                };
                UiFactory.requestImage(imgName, loadingImage);
                image = UiFactory.loadImage(imgName);
                if (image != null && loadingImage != null) {
                    UiFactory.cancelImageRequest(loadingImageName, loadingImage);
                    loadingImage = null;
                    loadingImageName = null;
                }
            }
        }
        return image;
    }

}
