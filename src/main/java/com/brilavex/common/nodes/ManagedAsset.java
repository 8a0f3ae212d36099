package com.brilavex.common.nodes;

/**
 * A disposable and/or reloadable asset, such as an image etc, which needs to
 * be loaded into and released from memory when the application moves in and
 * out of the viewport.
 */
public interface ManagedAsset {
    /**
     * Loads all platform resources required for this asset.
     * Implementations of this class should throw an
     * <code>OutOfMemoryError</code> if this method cannot be executed.
     */
    public void loadResources();

    /**
     * Dereferences platform resources used by this asset. Implementations
     * should throw an <code>OutOfMemoryError</code> if this method cannot be
     * executed.
     */
    public void releaseResources();
}
