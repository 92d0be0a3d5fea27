/*
 * Sends Timber logs of INFO and above to an SLF4J logger, prefixing each message with the tag and
 * the current thread name. When the tree is created, it first handles a bug.log file left from an
 * earlier day: it renames the file to carry that day's date, or deletes it if it is empty.
 * Properties and the init block run in declaration order, so the directories exist before that
 * step and the logger is made only after it.
 */
package cn.valnetra.timbertree

import android.annotation.SuppressLint
import android.content.Context
import android.text.format.DateFormat
import android.util.Log
import java.io.File
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import timber.log.Timber

/**
 * Timber日志记录到文件中的树
 */
class FileTree(context: Context) : Timber.DebugTree() {

  val logFilesDir: File = context.getExternalFilesDir("logs")!!
  /**
   * Must be assigned above the init block because fixBugFileProblem reads it during construction.
   */
  val bugFilesDir: File = context.getExternalFilesDir("bugs")!!


  // 必须在创建logback之前处理bug文件
  init {
    fixBugFileProblem()
  }

  val logback: Logger = LoggerFactory.getLogger(FileTree::class.java)

  /**
   * DEBUG and VERBOSE calls are filtered out here, so log only ever sees INFO, WARN, ERROR or
   * ASSERT.
   */
  override fun isLoggable(tag: String?, priority: Int): Boolean = (priority >= Log.INFO)

  override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
    // For example, tag "Main", thread "main" and message "hi" give "Main：[main] hi".
    val finalMessage = "$tag：[${Thread.currentThread().name}] $message"
    when (priority) {
      Log.INFO -> logback.info(finalMessage)
      Log.WARN -> logback.warn(finalMessage)
      Log.ERROR, Log.ASSERT -> logback.error(finalMessage)
    }
  }

  /**
   * 修复错误日志文件的问题
   *
   * 将上一天的日志文件保留，点开后知道是哪一天的日志
   * 如果大小为0直接删除，不需要保留
   */
  @SuppressLint("LogNotTimber")
  private fun fixBugFileProblem() {
    val bugFile = File(bugFilesDir, "/bug.log")
    val dateFormat = "yyyy_MM_dd"

    val currentDate = DateFormat.format(dateFormat, System.currentTimeMillis())
    val fileLastModifiedDate = DateFormat.format(dateFormat, bugFile.lastModified())
    // Dates are compared as day strings, so a file last written today is left in place for today's
    // logging.
    if (!bugFile.exists() || currentDate == fileLastModifiedDate) {
      return
    }

    if (bugFile.length() == 0L) {
      bugFile.delete()
    } else {
      val tag = FileTree::class.java.simpleName
      // The name carries the day the file was last modified, not the day it is renamed.
      val renameFile = File(bugFile.parentFile, "bug_${fileLastModifiedDate}.log")
      var renameResult = false
      try {
        renameResult = bugFile.renameTo(renameFile)
      } catch (e: Exception) {
        Log.i(tag, "重命名Bug文件时出现异常", e)
      }
      // A thrown exception leaves renameResult false, so it is reported as a failure too.
      if (renameResult) {
        Log.i(tag, "重命名Bug文件成功：${bugFile.name} -> ${renameFile.name}")
      } else {
        Log.i(tag, "重命名Bug文件失败")
      }
    }
  }
}
