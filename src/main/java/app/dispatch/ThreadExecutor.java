/*
 * Executor whose id picks the strategy: 0 starts a new Thread for each runnable, and any other id
 * hands it to the TaskExecutor singleton's dispatch.
 */
package app.dispatch;

import java.util.concurrent.Executor;

import executor.TaskExecutor;

public final class ThreadExecutor implements Executor {
  public final int id;

  @Override
  public void execute(final Runnable runnable) {
    final int selector = this.id;
    switch (selector) {
      case 0:
        (new Thread(runnable)).start();
        break;
      default:
        TaskExecutor.getInstance().dispatch(runnable);
        break;
    }
  }

  public ThreadExecutor(final int id) {
    this.id = id;
  }
}
