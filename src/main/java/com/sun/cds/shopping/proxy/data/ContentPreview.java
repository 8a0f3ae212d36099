/*
 * Holds a preview's MIME type, target string and raw bytes as plain fields.
 */
package com.sun.cds.shopping.proxy.data;

public class ContentPreview{
    
    private String mimeType;
    private byte[] preview;
    private String target;
    
    public void setMimeType(String mimeType){
        this.mimeType = mimeType;
    }
    public String getMimeType(){
        return mimeType;
    }
    public void setTarget(String target){
        this.target = target;
    }
    public String getTarget(){
        return target;
    }
    /**
     * Stores the array reference itself, so later changes to the caller's array show through
     * getPreview.
     */
    public void setPreview(byte[] preview){
        this.preview = preview;
    }
    public byte[] getPreview(){
        return preview;
    }
}
