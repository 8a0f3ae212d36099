/*
 * Marker interface with no members.
 */
package com.brilavex.common.io;

public interface Invocation
{
}
