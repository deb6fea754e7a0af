// Stand-in for the host platform's thread pool: tasks run with the given context as the worker's.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task, RequestContext context) {
        ThreadPools.submitted(executor.submit(() -> {
            RequestContext.set(context);
            task.run();
        }));
    }
}
