/*
 * Prefixes each debug-tree log message with the current thread's name in brackets before logcat
 * output.
 */
package cn.valnetra.timbertree

import timber.log.Timber

/**
 * 在logcat日志中加上线程名的树
 */
class DebugTreeWithThreadName : Timber.DebugTree() {

  override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
    super.log(priority, tag, "[${Thread.currentThread().name}] $message", t)
  }
}
