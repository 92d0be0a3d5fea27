/*
 * Logs the calling method's name at INFO level, tagged with the receiver's class name or the
 * caller's class name.
 */
package cn.valnetra.timbertree

import timber.log.Timber

object TimberUtil {
  fun logMethodName() {
    logMethodNameWithObj(null)
  }

  fun Any.logMethodName() {
    logMethodNameWithObj(this)
  }

  // 打印调用者（TimberUtil之外的第一个栈帧）的方法名
  private fun logMethodNameWithObj(obj: Any?) {
    val stacks: Array<out StackTraceElement> = Throwable().stackTrace
    // Skips frames inside TimberUtil; for example, a caller in "a.b.Foo" with no receiver is
    // tagged "Foo".
    stacks.first { stackTraceElement -> stackTraceElement.className != TimberUtil::class.java.name }.also { stackTraceElement ->
      Timber.tag(obj?.javaClass?.simpleName ?: stackTraceElement.className.substringAfterLast(".")).i("${stackTraceElement.methodName}()")
    }
  }
}
