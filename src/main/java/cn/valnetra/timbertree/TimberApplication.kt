/*
 * Plants a logcat tree and a file tree at startup, then wraps the uncaught-exception handler so
 * crashes are logged first.
 */
package cn.valnetra.timbertree

import android.app.Application
import timber.log.Timber

class TimberApplication : Application() {
  override fun onCreate() {
    super.onCreate()

    Timber.plant(DebugTreeWithThreadName(), FileTree(this))

    // 记录未能被捕获的异常到日志文件里
    val defaultExceptionHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
    // Hands on to the earlier handler after logging, so the usual crash handling still happens.
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
      Timber.e(e, "未捕获的异常")
      defaultExceptionHandler?.uncaughtException(t, e)
    }
  }
}
