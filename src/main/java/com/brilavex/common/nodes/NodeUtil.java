package com.brilavex.common.nodes;

import com.brilavex.common.utils.Utils;

import java.util.Vector;

/**
 * This class provides static methods for working with the nodes in the tree. These methods tend to
 * be helper functions when doing larger-scale manipulation of nodes (and subnodes).
 *
 *
 * @see NodeManager
 * @see Node
 */
public class NodeUtil
{
    //******************************************************************************
    //**  getFullPath
    //******************************************************************************
    /**
     * Generates a string representation of the node's path, with node names joined by periods.
     */
    public static String getFullPath(Node node)
    {
        // Returns the path from the root down to this node. An unnamed node shows as "*", so a
        // root "app", an unnamed child and "title" give "app.*.title".
        if (node==null) return null;

        //Create stack (vector) to store node path
        Vector v = new Vector();
        Node curNode = node;
        while (curNode!=null) {
            v.insertElementAt(curNode, 0);
            curNode = curNode.parent;
        }

        StringBuffer buf = new StringBuffer();
        for (int i=0; i<v.size(); i++)
        {
            String name = ((Node)v.elementAt(i)).name;
            if (name==null) name = "*";
            buf.append(name);
            if (i<v.size()-1)
            {
                buf.append('.');
            }
        }


        return buf.toString();
    }


    //******************************************************************************
    //**  getFullPathArr
    //******************************************************************************
    /**
     * Generates a series of strings representing the node's path.
     */
    public static String[] getFullPathArr(Node node)
    {
        if (node==null) return null;

        //Create stack (vector) to store node path
        Vector v = new Vector();
        Node curNode = node;
        // Each parent is inserted at the front, so index 0 is the root.
        while (curNode!=null) {
            v.insertElementAt(curNode, 0);
            curNode = curNode.parent;
        }

        String[] arr = null;
        // The array is never empty for a non-null node, since the node itself is always in the
        // list.
        if (v.size()>0) arr = new String[v.size()];
        for (int i=0; i<v.size(); i++)
        {
            String name = ((Node)v.elementAt(i)).name;
            if (name==null) name = "*";
            arr[i]=name;
        }


        return arr;
    }


    //******************************************************************************
    //**  buildNodeList
    //******************************************************************************
    /**
    *  Takes a semi-colon delimited string and turns into into a node list.
    */
    public static Vector buildNodeList(String listStr, Node curNode) {
        // Returns an empty list for null input. Names that cannot be found are skipped.
        Vector list = new Vector();
        if (listStr!=null) {
            //parse the semi-colon delimited list
            String[] nodes = Utils.tokenize(listStr, ';');
            //try to find each node via NodeManager.find() searches
            for (int i=0; i<nodes.length; i++) {

                // A "null" entry discards everything gathered so far, so "a;null;b" yields only b.
                if (nodes[i].equals("null")) {
                    list.removeAllElements();
                }
                else {
                    Node node = NodeManager.find(nodes[i], curNode);
                    if (node!=null) list.addElement(node);
                }
            }
        }

        return list;
    }

}
