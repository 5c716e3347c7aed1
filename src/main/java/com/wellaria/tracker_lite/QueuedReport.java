/*
 * Plain holder for one queued report: its row id, destination, formatted payload bytes and the id
 * as text bytes.
 */
package com.wellaria.tracker_lite;

class QueuedReport {
    public long id;
    public int dest;
    public byte[] data;
    public byte[] formattedId;

    QueuedReport(long id, int dest, byte[] data, byte[] formattedId) {
        this.id = id;
        this.dest = dest;
        this.data = data;
        this.formattedId = formattedId;
    }

    public boolean hasLocation() {
        return true; // convenience method
    }
}
