package unnamed;

import java.util.concurrent.Executor;

public final class TaskExecutors {
   /** Runs a continuation on the thread that finished the task. */
   public static final Executor immediate = Runnable::run;
}
