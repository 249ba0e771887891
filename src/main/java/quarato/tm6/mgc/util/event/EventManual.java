/*
 * Event fixed to manual-reset mode, optionally starting signaled.
 */
package quarato.tm6.mgc.util.event;

public class EventManual extends Event {
    public EventManual() { this(false); }
    public EventManual(boolean signaled) { super(true,signaled); }
}
