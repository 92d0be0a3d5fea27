/*
 * Robolectric tests plant trees into Timber's global forest, log something, then read the result
 * back from ShadowLog or from files under external storage. The application test and the
 * startup-initializer test share startAndCrash. It sets a default uncaught-exception handler
 * before start, so whatever start installs wraps it. It then raises a crash and expects an ERROR
 * log before the exception is handed on.
 */
package cn.valnetra.timbertree

import android.os.Environment
import android.text.format.DateFormat
import android.util.Log
import androidx.startup.InitializationProvider
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.*
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class TimberUtilTest {
  @Test
  fun logsTheCallersMethodName() {
    Timber.plant(DebugTreeWithThreadName())

    TimberUtil.logMethodName()
    with(TimberUtil) { StringBuilder().logMethodName() }

    // Only the last two records are compared, and the thread prefix is cut at the first "] ".
    val logged = ShadowLog.getLogs().takeLast(2).map { "${it.type} ${it.tag} ${it.msg.substringAfter("] ")}" }
    // The plain call tags with the caller's class, while the extension call tags with the
    // receiver's class.
    assertEquals(listOf("TimberUtilTest", "StringBuilder").map { "${Log.INFO} $it logsTheCallersMethodName()" }, logged)
  }
}

@RunWith(RobolectricTestRunner::class)
class DebugTreeWithThreadNameTest {
  @Test
  fun logsToLogcatWithTheThreadName() {
    Timber.plant(DebugTreeWithThreadName())

    Timber.tag("Tag").w("hello")

    val log = ShadowLog.getLogsForTag("Tag").single()
    assertEquals(listOf(Log.WARN, "[${Thread.currentThread().name}] hello"), listOf(log.type, log.msg))
  }
}

/** Sets a handler, starts the library and crashes. */
fun startAndCrash(start: () -> Unit) {
  ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
  val crash = IllegalStateException("crash")
  var handedOn: Throwable? = null
  // When this handler runs, an ERROR record for the crash must already exist, so logging precedes
  // handing on.
  Thread.setDefaultUncaughtExceptionHandler { _, e ->
    assertTrue(ShadowLog.getLogs().any { it.type == Log.ERROR && "IllegalStateException: crash" in it.msg })
    handedOn = e
  }

  start()
  // Order matters: the initializer test reads index 1 as the FileTree.
  assertEquals(listOf(DebugTreeWithThreadName::class, FileTree::class), Timber.forest().map { it::class })

  // The installed handler is invoked directly rather than by throwing, so the test thread
  // survives.
  Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
  assertEquals(crash, handedOn)
}

/**
 * Lazy loading delays creating the application until getApplication runs inside start, after the
 * handler is set.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TimberApplication::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TimberApplicationTest {
  @Test
  fun plantsBothTreesAndLogsUncaughtExceptionsBeforeHandingThemOn() = startAndCrash { RuntimeEnvironment.getApplication() }
}

@RunWith(RobolectricTestRunner::class)
class TimberInitializerTest {
  @Test
  fun startupPlantsBothTreesAndLogsUncaughtExceptionsToTheBugFile() {
    startAndCrash { Robolectric.setupContentProvider(InitializationProvider::class.java) }

    val bugLog = File((Timber.forest()[1] as FileTree).bugFilesDir, "bug.log").readText()
    // The exception's text must follow the ERROR line on the next line.
    assertTrue(bugLog.contains(Regex("ERROR .*\njava.lang.IllegalStateException: crash")))
  }
}

@RunWith(RobolectricTestRunner::class)
class FileTreeTest {
  @Test
  fun writesInfoAndUpToTheDaysLogAndErrorsToTheBugLog() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    val tree = FileTree(RuntimeEnvironment.getApplication())
    Timber.plant(tree)

    Timber.i("info")
    Timber.w("warn")
    Timber.d("debug")
    Timber.e("error")

    // "<date> <time> <level> <message>"
    fun lines(file: File) = file.readLines().map { it.split(" ", limit = 3)[2] }
    val thread = Thread.currentThread().name
    val day = DateFormat.format("yyyy_MM_dd", System.currentTimeMillis())
    val error = "ERROR FileTreeTest：[$thread] error"
    // DEBUG is absent: the day log takes INFO and above, while bug.log takes only ERROR.
    assertEquals(listOf("INFO FileTreeTest：[$thread] info", "WARN FileTreeTest：[$thread] warn", error), lines(File(tree.logFilesDir, "log_$day.log")))
    assertEquals(listOf(error), lines(File(tree.bugFilesDir, "bug.log")))
  }
}

@RunWith(RobolectricTestRunner::class)
class BugFileRotationTest {
  @Test
  fun renamesAnEarlierDaysBugFileDeletesAnEmptyOneAndKeepsTodays() {
    val context = RuntimeEnvironment.getApplication()
    val bugFile = File(context.getExternalFilesDir("bugs"), "bug.log")
    val earlierDay = 1_700_000_000_000L
    // Each FileTree construction handles any existing bug.log according to its content and
    // modification time.
    fun start(text: String, lastModified: Long) {
      bugFile.writeText(text)
      bugFile.setLastModified(lastModified)
      FileTree(context)
    }

    start("earlier", earlierDay)
    assertEquals("earlier", File(bugFile.parentFile, "bug_${DateFormat.format("yyyy_MM_dd", earlierDay)}.log").readText())
    // An empty bug file from an earlier day is deleted rather than renamed.
    start("", earlierDay)
    assertFalse(bugFile.exists())
    start("today", System.currentTimeMillis())
    assertEquals("today", bugFile.readText())
  }
}
