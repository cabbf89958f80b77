/*
 * A continuation step in a task chain. It receives the finished task whose result is the React
 * instance and runs the step on it.
 */
package unnamed;

import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.runtime.ReactInstance;

import java.util.function.Function;

/** Runs a step with the host's instance once the instance task is done. */
public final class HostTask implements Function<TaskChain, TaskChain> {
   public final ReactHostImpl host;
   public final String method;
   public final Function<ReactInstance, TaskChain> step;
   public final int kind;

   public HostTask(ReactHostImpl host, String method, Function<ReactInstance, TaskChain> step, int kind) {
      this.host = host;
      this.method = method;
      this.step = step;
      this.kind = kind;
   }

   @Override
   public final TaskChain apply(TaskChain task) {
      ReactInstance instance = (ReactInstance) task.getResult();
      // With no instance the work is dropped. host.f is called with the method name and a message,
      // and an already finished task with null is returned, so the chain continues.
      if (instance == null) {
         host.f(method, "Execute: reactInstance is null. Dropping work.", null);
         return TaskChain.forResult(null);
      }
      // The step's own task becomes the result, so later links wait for it; kind is not consulted.
      return step.apply(instance);
   }
}
