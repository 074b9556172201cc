// Stand-in for the VM host's shared lock: a named lock of a sharing domain that serialises the actions run under it.
package com.sap.vmc.core.sharing;

import java.util.concurrent.locks.ReentrantLock;

public class SharedLock {

  /** An action run under the lock with the arguments given at construction. */
  public abstract static class RunnableWithException {
    private final Object[] arguments;

    protected RunnableWithException(Object[] arguments) {
      this.arguments = arguments;
    }

    public abstract Object run(Object[] args) throws Exception;
  }

  private final ReentrantLock lock = new ReentrantLock();

  SharedLock() {
  }

  public Object executeLockedWithException(RunnableWithException action) throws Exception {
    lock.lock();
    try {
      return action.run(action.arguments);
    } finally {
      lock.unlock();
    }
  }

  public void executeLocked(Runnable action) {
    lock.lock();
    try {
      action.run();
    } finally {
      lock.unlock();
    }
  }
}
