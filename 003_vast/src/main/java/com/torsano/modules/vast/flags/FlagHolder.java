/*
 * Holds one process-wide flag, false until set; volatile makes writes visible across threads.
 */
package com.torsano.modules.vast.flags;

public abstract class FlagHolder {
    public static volatile boolean enabled;
}
