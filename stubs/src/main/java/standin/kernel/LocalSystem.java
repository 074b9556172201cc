// Stand-in for the work process around the VM: the in-process stand-in ABAP system registers here (Vmc.register) to serve the VM's local channels.
package standin.kernel;

public interface LocalSystem {

  /** Opens the system's side of a client channel that the VM opens; null refuses the channel. */
  Session open();

  /** The system's side of one client channel from the VM. */
  interface Session {

    /** Serves one complete message of the VM (all packets up to the last) and returns the complete answer. */
    byte[] serve(byte[] message);

    /** The VM closed the channel, or aborted it. */
    void close(boolean abort);
  }
}
