// Stand-in for the host's InvokeState: the request a service runs for, set by the host per thread.
package com.wm.app.b2b.server;

public class InvokeState {
    private static final ThreadLocal<InvokeState> current = new ThreadLocal<InvokeState>();
    private final ProtocolInfoIf protocolInfo;
    private final HTTPState httpState;

    public InvokeState(ProtocolInfoIf protocolInfo, HTTPState httpState) {
        this.protocolInfo = protocolInfo;
        this.httpState = httpState;
    }

    /** The state of this thread's request; one with no request outside of one. */
    public static InvokeState getCurrentState() {
        InvokeState state = current.get();
        return state == null ? new InvokeState(null, null) : state;
    }

    public static void setCurrentState(InvokeState state) {
        current.set(state);
    }

    /** Slot 6 holds the HTTPState of the request. */
    public Object get(int slot) {
        return slot == 6 ? httpState : null;
    }

    public ProtocolInfoIf getProtocolInfoIf() {
        return protocolInfo;
    }

    /** The user named by the setting wm.host.user, default Administrator. */
    public static User getCurrentUser() {
        return new User(System.getProperty("wm.host.user", "Administrator"));
    }
}
