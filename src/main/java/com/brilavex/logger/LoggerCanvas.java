package com.brilavex.logger;

/**
 * Base class for logging debugging information to the screen.
 */
public abstract class LoggerCanvas {
}
