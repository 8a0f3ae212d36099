package com.brilavex.app.hornbill.model;

import com.brilavex.common.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * A Hornbill {@link CatalogNode} implementation meant for local resources which
 * we want to display on the client.
 */
public class LocalNode extends CatalogNode {

    // The version of data we're reading and writing.
    private static final int VERSION = 1;

    private int type;

    /**
     * Sets the inherited loaded flag at construction, so a local node counts as loaded without any
     * decode.
     */
    public LocalNode(int type) {
        this.type = type;
        loaded = true;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void encode(DataOutputStream dos) throws IOException {
        // The version goes first and the type last; decode must read them in the same order:
        // version, parent fields, then type.
        Utils.writeVersion(this, dos);
        super.encode(dos);
        dos.writeInt(type);
    }

    @Override
    public void decode(DataInputStream dis) throws IOException {
        Utils.verifyVersion(this, dis);
        super.decode(dis);
        type = dis.readInt();
    }

    @Override
    public int getDataVersion() {
        return VERSION;
    }
}
