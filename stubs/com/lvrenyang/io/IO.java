// Stand-in for the printer SDK (com.lvrenyang.io), which no registry serves: a link to a printer
// that Pos writes its commands over and reads the printer's replies from.
package com.lvrenyang.io;

public abstract class IO {
    public abstract boolean IsOpened();

    /** Returns the count written, or -1 when the link failed. */
    public abstract int Write(byte[] buffer, int offset, int count);

    /** Waits up to timeout ms for the first byte; returns the count read, 0 on timeout, -1 on error. */
    public abstract int Read(byte[] buffer, int offset, int count, int timeout);
}
