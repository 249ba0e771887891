/*
 * Event fixed to auto-reset mode, optionally starting signaled.
 */
package quarato.tm6.mgc.util.event;

public class EventAuto extends Event {
    public EventAuto() { this(false); }
    public EventAuto(boolean signaled) { super(false,signaled); }
}
