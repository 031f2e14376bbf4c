/*
 * Chooses the thread on which observable callbacks run. The io scheduler hands each action to a
 * shared pool of five threads, and the main scheduler sends actions to the Android main looper.
 * Both are singletons, and their dispatcher is chosen on every read of the property.
 */
package com.heytap.nearx.cloudconfig.observable

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class Scheduler private constructor(private val onMain: Boolean = false) {

    private val mainDispatcher: MainThreadDispatcher by lazy {
        MainThreadDispatcher()
    }

    companion object {

        /**
         * Shared by the io scheduler and executeIo; at most five tasks run at once and the rest
         * wait in a queue.
         */
        private var ioExecutor: ExecutorService =
            Executors.newFixedThreadPool(5)

        private val IO: Scheduler = Scheduler()
        private val MAIN: Scheduler = Scheduler(true)

        /**
         * 在IO线程池中运行
         */
        @JvmStatic
        fun io(): Scheduler {
            return IO
        }

        /**
         * 在主线程运行
         */
        @JvmStatic
        fun main(): Scheduler {
            return MAIN
        }

        fun executeIo(task: Runnable) {
            ioExecutor.execute(task)
        }


    }

    val dispatcher: Dispatcher
        get() {
            // The io branch builds a new ExecutorDispatcher on each read, but all of them submit
            // to the same pool.
            return when (onMain) {
                true -> mainDispatcher
                else -> ExecutorDispatcher(ioExecutor)
            }
        }

    /**
     * 调度中心
     */
    interface Dispatcher {
        fun dispatch(action: Runnable)
    }

    class ExecutorDispatcher(private val executor: Executor) : Dispatcher {

        override fun dispatch(action: Runnable) {
            executor.execute(action)
        }

    }

    /**
     * 将操作发送到主线程
     */
    class MainThreadDispatcher : Dispatcher {

        private val handler = Handler(Looper.getMainLooper())

        override fun dispatch(action: Runnable) {
            // On the main thread the action runs inline and synchronously; from any other thread
            // it is posted to run later.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.run()
            } else {
                handler.post(MainThreadRunnable(action))
            }
        }

        private class MainThreadRunnable(private val action: Runnable) : Runnable {
            override fun run() {
                action.run()
            }
        }
    }

}
