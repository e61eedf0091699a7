/*
 * Keeps one lazily created shared instance that runs Runnables on a common thread pool, or on a
 * fresh Thread when the pool is missing or shut down. getInstance creates the instance and the
 * static executor together inside one locked block, so callers get an instance through getInstance
 * before calling execute. The pool's threads are made by NamedThreadFactory.
 */
package com.fast.android.dns.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 全局默认的线程池，以及线程工作队列的管理
 */
public class ThreadPoolManager {

    private static ThreadPoolManager instance = null;
    private static ExecutorService executor = null;
    private static final Object lock = new Object();

    /**
     * 获取类实例
     */
    public static ThreadPoolManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ThreadPoolManager();
                    // The pool keeps 5 core threads, grows to at most 100, and ends idle extra
                    // threads after 120 seconds. A SynchronousQueue stores no tasks, so each task
                    // needs an idle or new thread. Once 100 threads are busy, DiscardPolicy drops
                    // further tasks silently, with no exception and no run.
                    executor = new ThreadPoolExecutor(5, 100, 120, TimeUnit.SECONDS,
                            new SynchronousQueue<Runnable>(), new NamedThreadFactory(), new ThreadPoolExecutor.DiscardPolicy());

                }
            }
        }
        return instance;
    }

    /**
     * 执行一个异步线程操作
     */
    public void execute(Runnable command) {
        if (executor != null && !executor.isShutdown()) {
            executor.execute(command);
        } else {
            // 线程池不可用时直接新开线程
            new Thread(command).start();
        }
    }


    // 线程工厂
    static class NamedThreadFactory implements ThreadFactory {
        /**
         * Static, so every factory takes the next number: the first factory names threads
         * "pool-1-thread-N", the second "pool-2-thread-N".
         */
        private final static AtomicInteger poolNumber = new AtomicInteger(1);
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final String namePrefix;

        NamedThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = "pool-" + poolNumber.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 means the platform default, and names count up per factory, e.g.
            // "pool-1-thread-3".
            Thread t = new Thread(group, r,
                    namePrefix + threadNumber.getAndIncrement(),
                    0);
            // New threads inherit daemon status and priority from the thread that creates them, so
            // both are reset to non-daemon and normal priority whoever triggers creation.
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }
}
