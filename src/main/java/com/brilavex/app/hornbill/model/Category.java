/*
 * A catalog category that owns an ordered list of child nodes, plus a thumbnail URL, optional
 * virtual-child and alternate IDs, an image string, and paired lists of featured IDs and
 * destination strings. Children are added with duplicate checks and looked up by index or by the
 * string form of their ID. encode writes the base node fields, then each child prefixed by its
 * type code, so decode can rebuild Category, Content or LocalNode objects recursively. The cached
 * menu state is never persisted and is cleared when children are reset or reported changed.
 */
package com.brilavex.app.hornbill.model;

import com.brilavex.common.ui.Menu;
import com.brilavex.common.utils.Persistent;
import com.brilavex.common.utils.Utils;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.utils.hornbill.IDFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Category extends CatalogNode
{
    /**
     * These describe a category's kind and are separate from CatalogNode's node type codes:
     * Category.TYPE_CONTENT is 1 while CatalogNode.TYPE_CONTENT is 2.
     */
    public final static int TYPE_CONTENT        = 1;
    public final static int TYPE_SUBCATEGORIES  = 2;
    public final static int TYPE_MIXED          = 3;

    private final static int VERSION = 11;

    private String      thumbnailURL;
    private Vector      children;

    private Menu.MenuState menuState;

    /**
     * Public and not written by encode, so it does not survive a save and load.
     */
    public int categoryType;

    /**
     * Stored and persisted apart from children, so it can differ from getChildCount.
     */
    private int totalChildren;

    private Persistent  virtualChildCategory;
    private Persistent  alternateID;
    private String      categoryImage;
    private Vector      specialPromos;
    private Vector      specialPromoDestinations;


    public Category()
    {
        super();

        thumbnailURL = "";
        categoryType = 0;
        categoryImage = "";

        children = new Vector();

        specialPromos = new Vector();
        specialPromoDestinations = new Vector();

    }

    public void addChild(CatalogNode child)
    {
        if (child != null) {
            // Rejects a child that equals one already present or whose ID has the same string
            // form; because "" + null gives "null", two children with null IDs count as
            // duplicates.
            if (!children.contains(child) && getChildById("" + child.getId()) == null) {
                children.addElement(child);
            }
        }
        else {
            HLogger.warn("Attempting to add null child to category!");
        }
    }

    public void notifyChildrenChanged()
    {
        menuState = null;
    }

    public int getChildCount()
    {
        return children.size();
    }

    public Vector getChildren()
    {
        return children;
    }

    public CatalogNode getChild(int index)
    {
        return (children == null || index < 0 || index >= children.size()) ? null : (CatalogNode)children.elementAt(index);
    }

    public CatalogNode getChildById(String id)
    {
        if (children == null || id == null) {
            return null;
        }

        for (int i = 0; i < children.size(); i++) {
            CatalogNode cn = (CatalogNode)children.elementAt(i);
            if (cn != null && id.equals("" + cn.getId())) {
                return cn;
            }
        }

        return null;
    }

    public void removeChildById(String id){
        CatalogNode cn = getChildById(id);
        // When no child matches, cn is null, and Vector.removeElement(null) removes the first null
        // slot if one exists, otherwise nothing.
        children.removeElement(cn);
    }


    public int getType()
    {
        // Root-ID categories report TYPE_ROOT, and that is the code encode writes for such a
        // child.
        return (id != null && IDFactory.isRoot(id)) ? TYPE_ROOT : TYPE_CATEGORY;
    }

    public Menu.MenuState getMenuState()
    {
        return menuState;
    }

    public void setMenuState(Menu.MenuState state)
    {
        this.menuState = state;
    }

    public void reset()
    {
        children.removeAllElements();
        this.menuState = null;
    }

    public String getThumbnailURL()
    {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL)
    {
        this.thumbnailURL = thumbnailURL;
    }

    public int getTotalChildren()
    {
        return totalChildren;
    }

    public void setTotalChildren(int totalChildren)
    {
        this.totalChildren = totalChildren;
    }

    public Persistent getVirtualChildCategory()
    {
        return this.virtualChildCategory;
    }

    public void setVirtualChildCategory(Persistent vcc)
    {
        this.virtualChildCategory = vcc;
    }

    public Persistent getAlternateID()
    {
        return alternateID;
    }

    public void setAlternateID(Persistent altid)
    {
        this.alternateID = altid;
    }

    public String getCategoryImage()
    {
        return categoryImage;
    }

    public void setCategoryImage(String categoryImage)
    {
        this.categoryImage = categoryImage;
    }

    public void encode(DataOutputStream dos) throws IOException
    {
        Utils.writeVersion(this, dos);

        super.encode(dos);

        dos.writeUTF(thumbnailURL);

        // Non-null children are counted first so the count written matches the records that
        // follow; for children [A, null, B] it writes 2, then A and B.
        int size = children.size();
        int count = 0;

        for (int i = 0; i < size; i++) {
            if (children.elementAt(i) != null) {
                count++;
            }
        }

        dos.writeInt(count);

        for (int i = 0; i < size; i++) {
            CatalogNode cn = (CatalogNode)children.elementAt(i);
            if (cn == null) {
                continue;
            }
            dos.writeInt(cn.getType());
            cn.encode(dos);
        }

        dos.writeInt(totalChildren);

        // A boolean flag precedes each optional ID so decode knows whether an ID record follows.
        if (virtualChildCategory == null) {
            dos.writeBoolean(false);
        }
        else {
            dos.writeBoolean(true);
            IDFactory.encode(virtualChildCategory, dos);
        }

        if (alternateID == null) {
            dos.writeBoolean(false);
        }
        else {
            dos.writeBoolean(true);
            IDFactory.encode(alternateID, dos);
        }

        dos.writeUTF(categoryImage);

        // Promo IDs and destinations are written as two separately counted lists; they stay
        // index-aligned because addFeaturedContent and resetFeaturedContent change both together.
        size = specialPromos.size();
        dos.writeInt(size);

        for (int i = 0; i < size; i++) {
            IDFactory.encode((Persistent)specialPromos.elementAt(i), dos);
        }

        size = specialPromoDestinations.size();
        dos.writeInt(size);

        for (int i = 0; i < size; i++) {
            dos.writeUTF((String)specialPromoDestinations.elementAt(i));
        }
    }

    public void decode(DataInputStream dis) throws IOException
    {
        Utils.verifyVersion(this, dis);

        super.decode(dis);

        thumbnailURL = dis.readUTF();

        int size = dis.readInt();
        // setSize pre-fills the vector with nulls so each decoded child lands at its original
        // index through setElementAt.
        children.removeAllElements();
        children.setSize(size);

        for (int i = 0; i < size; i++) {
            int id = dis.readInt();
            CatalogNode cn = null;

            // TYPE_CATEGORY resolves to CatalogNode's 1, and the next check names CatalogNode
            // explicitly to get 2, since Category.TYPE_CONTENT would also be 1.
            if (id == TYPE_CATEGORY) {
                cn = new Category();
            }
            else if (id == CatalogNode.TYPE_CONTENT) {
                cn = new Content();
            }
            else if (id == TYPE_TESTING) {
                cn = new LocalNode(TYPE_TESTING);
            }
            else {
                // The slot stays null and the loop moves on without reading that child's bytes.
                HLogger.error("Unrecognized node ID " + id + ".  The rest of the load will likely be invalid.");

                continue;
            }

            cn.decode(dis);
            children.setElementAt(cn, i);
        }

        totalChildren = dis.readInt();

        boolean hasVirtualChild = dis.readBoolean();

        // When the flag is false the field keeps whatever value it held before decode.
        if (hasVirtualChild) {
            virtualChildCategory = IDFactory.decodeID(dis);
        }

        boolean hasAlternateID = dis.readBoolean();

        if (hasAlternateID) {
            alternateID = IDFactory.decodeID(dis);
        }

        categoryImage = dis.readUTF();

        size = dis.readInt();
        specialPromos.removeAllElements();
        specialPromos.setSize(size);

        for (int i = 0; i < size; i++) {
            specialPromos.setElementAt(IDFactory.decodeID(dis), i);
        }

        size = dis.readInt();
        specialPromoDestinations.removeAllElements();
        specialPromoDestinations.setSize(size);

        for (int i = 0; i < size; i++) {
            String the_url = dis.readUTF();
            specialPromoDestinations.setElementAt(the_url, i);
        }
    }

    public int getDataVersion()
    {
        return VERSION;
    }

    public void resetFeaturedContent()
    {
        specialPromos.removeAllElements();
        specialPromoDestinations.removeAllElements();
    }

    /**
     * Appends to both lists together, so index i of the promo IDs pairs with index i of the
     * destinations.
     */
    public void addFeaturedContent(Persistent id, String dest_url)
    {
        specialPromos.addElement(id);
        specialPromoDestinations.addElement(dest_url);
    }

    public Vector getFeaturedContent()
    {
        return this.specialPromos;
    }

    public Vector getFeaturedDestinations()
    {
        return this.specialPromoDestinations;
    }
}
