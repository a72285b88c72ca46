/*
 * shutdown posts the first ShutdownHandler message one second later, and from then on the handler
 * reschedules itself.
 */
package org.synebex;

class ShutdownSchedulerImpl implements ShutdownScheduler {

    final ShutdownBundle owner;
    ShutdownSchedulerImpl(ShutdownBundle owner) {
        this.owner = owner;
    }

    @Override
    public void shutdown() {
        // The handler binds to the calling thread's Looper, so shutdown must be called on a thread
        // that has one.
        ShutdownHandler handler = new ShutdownHandler(this);
        handler.sendEmptyMessageDelayed(0, 1000);
    }
}
