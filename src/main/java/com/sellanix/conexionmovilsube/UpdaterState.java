/*
 * Holds a menu, a protocol server thread and a port as public mutable fields, with no behaviour of
 * its own.
 */
package com.sellanix.conexionmovilsube;

public final class UpdaterState {
    public MainMenu menu;
    public ProtocolServerThread receiver;
    public int port;
}
