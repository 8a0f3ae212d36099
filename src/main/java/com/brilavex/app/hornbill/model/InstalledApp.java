/*
 * Holds the name, display name, locator, version, size and deletable flag of an installed
 * application, with value equality on size, display name, name and locator.
 */
package com.brilavex.app.hornbill.model;

/**
 * Represents an installed application.
 */
public class InstalledApp
{
    private boolean deletable; // Whether we can delete or not
    private long size;      
    private String displayName; 
    private String name; 
    private String locator; 
    private String version;
    
    public InstalledApp(String name, String displayName, String locator, String version, long size, boolean deletable) {
        this.deletable = deletable;
        this.size = size;
        this.displayName = displayName;
        this.name = name;
        this.version = version;
        this.locator = locator;
    }
    
    /**
     * Leaves locator and version null.
     */
    public InstalledApp(String name, String displayName, long size, boolean deletable)
    {
        this.deletable = deletable;
        this.size = size;
        this.displayName = displayName;
        this.name = name;
    }

    public final boolean isDeletable()
    {
        return deletable;
    }

    public final void setDeletable(boolean deletable)
    {
        this.deletable = deletable;
    }

    public final String getDisplayName()
    {
        return displayName;
    }

    public final void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final long getSize()
    {
        return size;
    }

    public final void setSize(long size)
    {
        this.size = size;
    }

    public final void setLocator(String locator)
    {
        this.locator = locator;
    }

    public final String getLocator()
    {
        return locator;
    }
    
    public final void setVersion(String version)
    {
        this.version = version;
    }
    
    public final String getVersion()
    {
        return version;
    }

    /**
     * Two apps are equal when they are the same class and match on size, display name, name and
     * locator; version and the deletable flag are ignored. Each string test passes when both hold
     * the same reference, including both null, or are equal by equals; null against non-null
     * fails. The getClass check means a subclass instance never equals a base instance.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final InstalledApp other = (InstalledApp) obj;
        if (this.size != other.size)
        {
            return false;
        }
        if (this.displayName != other.displayName && (this.displayName == null || !this.displayName.equals(other.displayName)))
        {
            return false;
        }
        if (this.name != other.name && (this.name == null || !this.name.equals(other.name)))
        {
            return false;
        }
        if (this.locator != other.locator && (this.locator == null || !this.locator.equals(other.locator)))
        {
            return false;
        }
        return true;
    }

    /**
     * Combines the same four fields as equals, so equal apps get equal hashes; the long size is
     * folded by XOR of its two halves. With size 5 and all strings null, the steps give 53*5+5 =
     * 270, then 14310, 758430 and 40196790.
     */
    @Override
    public int hashCode()
    {
        int hash = 5;
        hash = 53 * hash + (int) (this.size ^ (this.size >>> 32));
        hash = 53 * hash + (this.displayName != null ? this.displayName.hashCode() : 0);
        hash = 53 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash = 53 * hash + (this.locator != null ? this.locator.hashCode() : 0);
        return hash;
    }
    
    
}
