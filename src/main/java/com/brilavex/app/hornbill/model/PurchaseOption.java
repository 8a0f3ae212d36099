/*
 * Models one way to buy an item: a display price string, a pricing ID, a charge notice, free and
 * trial flags, a label and a suggested flag. setDisplay normalises prices that contain "$" to two
 * decimal places. The encode and decode methods stream the fields in one fixed order. Equality
 * compares the display string, the label and the pricing ID.
 */
package com.brilavex.app.hornbill.model;

import com.brilavex.common.utils.Persistent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A model object which represents a purchase option.
 * 
 * 
 */
public class PurchaseOption implements Persistent {
    /**
     * Holds the price text after setDisplay has normalised it.
     */
    private String display = "";
    private boolean isFree;
    private boolean isTrial;
    private String pricingID = "";
    private String adviceOfCharge = "";

    // whether the purchase option is suggested
    private boolean isSuggested;

    // what label this purchase hint should have
    private String label;

    /**
     * Strings without "$" are kept as they are. Otherwise the text is cut to two digits after the
     * first "." and any text from the next space onward is kept. For example, "$1.999 each" gives
     * left "$1.99" and right " each", so the result is "$1.99 each".
     */
    public void setDisplay(String display) {
        String left = "";
        String right = "";

        // Check if the display string has a "$" in it...
        if (display.indexOf("$") == -1) {
            this.display = display;
        } else {
            // If there is no ".", decimal is -1 and the cut falls after the first two characters.
            int decimal = display.indexOf(".");
            int i = decimal + 3;
            try {
                left = display.substring(0, i);

                // A space in the second decimal place becomes "0", so "$1.5 " turns into "$1.50".
                if (left.endsWith(" "))
                    left = left.substring(0, left.length() - 1) + "0";

                // Cheap way to find out if we have a decimal value in the
                // string
                if (display.charAt(decimal + 3) == ' ') {
                    // The price already has exactly two decimals, for example "$1.99 each", so the
                    // original string is kept.
                    this.display = display;
                    return;
                }

                while (display.charAt(i) != ' ')
                    i++;

                right = display.substring(i, display.length());
            } catch (StringIndexOutOfBoundsException sioobe) {
                // ignore exception
            }

            // If an index ran past the end, the exception was ignored, and whatever parts had been
            // set before it are joined here.
            this.display = left + right;
        }
    }

    public String getDisplay() {
        return display;
    }

    public boolean isSuggested() {
        return isSuggested;
    }

    public void setSuggested(boolean isSuggested) {
        this.isSuggested = isSuggested;
    }

    public String getPricingID() {
        return pricingID;
    }

    public void setPricingID(String pricingID) {
        this.pricingID = pricingID;
    }

    public String getAdviceOfCharge() {
        return adviceOfCharge;
    }

    public void setAdviceOfCharge(String adviceOfCharge) {
        this.adviceOfCharge = adviceOfCharge;
    }

    public void encode(DataOutputStream dos) throws IOException {
        dos.writeUTF(display);
        dos.writeUTF(pricingID);
        dos.writeUTF(adviceOfCharge);
        dos.writeBoolean(isTrial);
        dos.writeBoolean(isFree);
        // The order of fields here must match decode exactly.
        dos.writeUTF(label);
        dos.writeBoolean(isSuggested);
    }

    public void decode(DataInputStream dis) throws IOException {
        display = dis.readUTF();
        pricingID = dis.readUTF();
        adviceOfCharge = dis.readUTF();
        isTrial = dis.readBoolean();
        isFree = dis.readBoolean();
        label = dis.readUTF();
        isSuggested = dis.readBoolean();
    }

    public int getDataVersion() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        PurchaseOption that = (PurchaseOption) o;

        // pricingID takes part in equals but not in hashCode. Equal objects still get equal
        // hashes, because the hash uses only display and label.
        if (display != null ? !display.equals(that.display) : that.display != null)
            return false;
        if (label != null ? !label.equals(that.label) : that.label != null)
            return false;
        if (pricingID != null ? !pricingID.equals(that.pricingID) : that.pricingID != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = display != null ? display.hashCode() : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }

    public boolean isFree() {
        return isFree;
    }

    public boolean isTrial() {
        return isTrial;
    }

    public void setFree(boolean free) {
        isFree = free;
    }

    public void setTrial(boolean trial) {
        isTrial = trial;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
