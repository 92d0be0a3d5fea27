/*
 * Plants a thread-named debug tree and a file tree at startup, then logs uncaught exceptions
 * before passing them on.
 */
package cn.valnetra.timbertree

import android.content.Context
import androidx.startup.Initializer
import timber.log.Timber

class TimberInitializer : Initializer<Unit> {
    override fun create(context: Context) {

        Timber.plant(
            DebugTreeWithThreadName(),
            FileTree(context)
        )

        // 保留原默认处理器
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Timber.e(throwable, "未捕获的异常")
            // Forwarding keeps earlier crash handling running; null means none was installed.
            defaultHandler?.uncaughtException(thread, throwable)
        }
        Timber.d("Timber initialized by Startup from Lib")
    }

    /**
     * No other initializer must run first.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
