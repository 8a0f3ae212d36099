/*
 * Platform hook that resolves a path to a File, optionally creating a file or directory there.
 */
package com.brilavex.common.io;

public interface FileProvider
{
    File getFile(String path);
    File createFile(String path);
    File mkdir(String path);
}
