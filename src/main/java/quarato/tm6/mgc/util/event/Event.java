/*
 * Thread wakeup event built on this object's monitor. If the event is already signaled, waitEvent
 * returns true at once. Otherwise it blocks until signal, pulse, a timeout or an interruption,
 * then reports the shared wakeup flag. In auto mode a wait that finds the event set clears it;
 * manual mode keeps it set until reset. A waiter count decides whether signal stores the signal or
 * wakes the waiters, and the last waiter to leave clears the wakeup flag.
 */
package quarato.tm6.mgc.util.event;

public class Event {
    public Event() { this(false,false); }
    public Event(boolean manual) { this(manual,false); }
    public Event(boolean manual, boolean signaled) {
        manual_ = manual;
        signaled_ = signaled;
        wakeup_state_ = false;
        wait_queue_len_ = 0;
    }
    public synchronized boolean waitEvent() {
        if(signaled_) {
            // event is signaled
            if(!manual_) signaled_ = false;
            return true;
        } else {
            // event is not signaled - waiting for signal
            synchronized(wait_queue_len_lock) { wait_queue_len_++; }
            // wait() releases this monitor so signal and pulse can run meanwhile; an interruption
            // is swallowed and the result then rests on wakeup_state_ alone.
            try { wait(); } catch(InterruptedException e) { }
            synchronized(wait_queue_len_lock) {
                // Only the last waiter out clears the flag, so each waiter woken by one notifyAll
                // still reads true.
                if(--wait_queue_len_ == 0) {
                    if(wakeup_state_) {
                        wakeup_state_ = false;
                        return true;
                    }
                    return false;
                }
                return wakeup_state_;
            }
        }
    }
    public synchronized boolean waitEvent(int timeout) {
        if(signaled_) {
            if(!manual_) signaled_ = false;
            return true;
        } else {
            synchronized(wait_queue_len_lock) { wait_queue_len_++; }
            // A timeout leaves through the same path and returns wakeup_state_ as it stands.
            try { wait(timeout); } catch(InterruptedException e) { }
            synchronized(wait_queue_len_lock) {
                if(--wait_queue_len_ == 0) {
                    if(wakeup_state_) {
                        wakeup_state_ = false;
                        return true;
                    }
                    return false;
                }
                return wakeup_state_;
            }
        }
    }
    public synchronized boolean isSignaled() {
        return signaled_;
    }
    public synchronized void signal() {
        // With waiters present all of them are woken; an auto event then stays unset, a manual one
        // stays set for later waits.
        if(wait_queue_len_ != 0) {
            if(manual_) signaled_ = true;
            wakeup_state_ = true;
            notifyAll();
        } else {
            // Nobody is waiting, so the signal is stored for the next waitEvent.
            signaled_ = true;
        }
    }
    /**
     * Wakes at most one waiter and leaves the event unset either way. With no waiter it does
     * nothing more, so no later wait takes the wakeup flag for a signal.
     */
    public synchronized void pulse() {
        signaled_ = false;
        if(wait_queue_len_ == 0) return;
        wakeup_state_ = true;
        notify();
    }
    public synchronized void reset() {
        signaled_ = false;
    }
    private boolean signaled_;
    private boolean wakeup_state_;
    private boolean manual_;
    /**
     * Threads blocked in waitEvent, also guarded by wait_queue_len_lock.
     */
    private int wait_queue_len_;
    private Object wait_queue_len_lock = new Object(); 
}
