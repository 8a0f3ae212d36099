package com.brilavex.app.hornbill.states;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillState;
import com.brilavex.app.hornbill.model.CatalogNode;

import java.util.Hashtable;

/**
 * The base class for all states which operate on a 
 * CatalogNode object. Derived classes provide access
 * to the node, take parameters and clear their cached UI.
 * 
 */
public abstract class CatalogNodeState extends HornbillState {

	/**
	 * Adds no fields of its own. Node access, parameters and cached UI are all left to subclasses.
	 */
	public CatalogNodeState(HornbillApplication application) {
    	super(application);
	}

	public abstract void clearCachedUI();
    
	public abstract CatalogNode getData();
    public abstract void setData(CatalogNode node);
    
    /**
     * Each subclass decides which parameters it accepts and what the returned flag means.
     */
    public abstract boolean setParams(Hashtable params);

}
