/*
 * A small stand-in for AndroidX WorkManager, written for this app, with only the members the app
 * calls. Work runs in this process on two daemon threads: unique names, KEEP/REPLACE, initial
 * delays, periodic repeats and retry backoff behave as the app expects, but nothing is persisted.
 * Constraints are accepted and ignored: work runs whether or not a network is available.
 */
package androidx.work

import android.content.Context
import kotlinx.coroutines.runBlocking
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

enum class BackoffPolicy { EXPONENTIAL, LINEAR }

enum class NetworkType { CONNECTED, NOT_REQUIRED }

enum class ExistingWorkPolicy { KEEP, REPLACE }

/** UPDATE is treated like a replace: the old schedule is cancelled and the new one starts. */
enum class ExistingPeriodicWorkPolicy { KEEP, UPDATE }

class Constraints private constructor() {
    class Builder {
        @Suppress("UNUSED_PARAMETER")
        fun setRequiredNetworkType(networkType: NetworkType): Builder = this

        fun build(): Constraints = Constraints()
    }
}

class Data internal constructor(private val values: Map<String, Any?>) {
    fun getString(key: String): String? = values[key] as? String
}

fun workDataOf(vararg pairs: Pair<String, Any?>): Data = Data(pairs.toMap())

class WorkerParameters(val inputData: Data)

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) {
    val applicationContext: Context = appContext
    val inputData: Data = params.inputData

    abstract suspend fun doWork(): Result

    sealed class Result {
        internal object Success : Result()
        internal object Retry : Result()
        internal object Failure : Result()

        companion object {
            fun success(): Result = Success
            fun retry(): Result = Retry
            fun failure(): Result = Failure
        }
    }
}

/** What the manager needs to run a request; an interval of 0 means one-off work. */
@PublishedApi
internal class WorkSpec(
    val workerClass: Class<out CoroutineWorker>,
    val intervalMillis: Long,
    val initialDelayMillis: Long,
    val backoffPolicy: BackoffPolicy,
    val backoffMillis: Long,
    val inputData: Data,
)

class OneTimeWorkRequest @PublishedApi internal constructor(internal val spec: WorkSpec)

class PeriodicWorkRequest @PublishedApi internal constructor(internal val spec: WorkSpec)

class WorkRequestBuilder<R> @PublishedApi internal constructor(
    private val workerClass: Class<out CoroutineWorker>,
    private val intervalMillis: Long,
    private val make: (WorkSpec) -> R,
) {
    private var initialDelayMillis = 0L
    private var backoffPolicy = BackoffPolicy.EXPONENTIAL
    private var backoffMillis = TimeUnit.SECONDS.toMillis(30)
    private var inputData = Data(emptyMap())

    fun setInitialDelay(duration: Long, timeUnit: TimeUnit): WorkRequestBuilder<R> =
        apply { initialDelayMillis = timeUnit.toMillis(duration) }

    @Suppress("UNUSED_PARAMETER")
    fun setConstraints(constraints: Constraints): WorkRequestBuilder<R> = this

    fun setBackoffCriteria(policy: BackoffPolicy, backoffDelay: Long, timeUnit: TimeUnit): WorkRequestBuilder<R> =
        apply { backoffPolicy = policy; backoffMillis = timeUnit.toMillis(backoffDelay) }

    fun setInputData(data: Data): WorkRequestBuilder<R> = apply { inputData = data }

    fun build(): R =
        make(WorkSpec(workerClass, intervalMillis, initialDelayMillis, backoffPolicy, backoffMillis, inputData))
}

inline fun <reified W : CoroutineWorker> OneTimeWorkRequestBuilder(): WorkRequestBuilder<OneTimeWorkRequest> =
    WorkRequestBuilder(W::class.java, 0L) { OneTimeWorkRequest(it) }

inline fun <reified W : CoroutineWorker> PeriodicWorkRequestBuilder(
    repeatInterval: Long,
    repeatIntervalTimeUnit: TimeUnit,
): WorkRequestBuilder<PeriodicWorkRequest> =
    WorkRequestBuilder(W::class.java, repeatIntervalTimeUnit.toMillis(repeatInterval).coerceAtLeast(1L)) { PeriodicWorkRequest(it) }

class WorkManager private constructor(private val appContext: Context) {
    private val executor = Executors.newScheduledThreadPool(2) { task ->
        Thread(task, "WorkManager-stand-in").apply { isDaemon = true }
    }

    // Unfinished work by unique name. All changes happen while holding this manager's lock.
    private val works = HashMap<String, Work>()

    /**
     * Returns Unit here, while WorkManager's enqueue and cancel calls return an Operation.
     */
    fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, request: OneTimeWorkRequest) =
        enqueue(uniqueWorkName, existingWorkPolicy == ExistingWorkPolicy.KEEP, request.spec)

    fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy,
        request: PeriodicWorkRequest,
    ) = enqueue(uniqueWorkName, existingPeriodicWorkPolicy == ExistingPeriodicWorkPolicy.KEEP, request.spec)

    @Synchronized
    fun cancelUniqueWork(uniqueWorkName: String) {
        works.remove(uniqueWorkName)?.cancel()
    }

    @Synchronized
    private fun enqueue(name: String, keep: Boolean, spec: WorkSpec) {
        if (keep && name in works) return
        works.remove(name)?.cancel()
        Work(name, spec).also { works[name] = it }.schedule(spec.initialDelayMillis)
    }

    @Synchronized
    private fun shutdown() {
        works.values.forEach { it.cancel() }
        works.clear()
        executor.shutdownNow()
    }

    private inner class Work(val name: String, val spec: WorkSpec) {
        @Volatile private var cancelled = false
        private var future: ScheduledFuture<*>? = null
        private var attempt = 0 // retries in a row so far

        fun schedule(delayMillis: Long) {
            future = executor.schedule(Runnable { execute() }, delayMillis, TimeUnit.MILLISECONDS)
        }

        fun cancel() {
            cancelled = true
            future?.cancel(true) // interrupts a running doWork, which cancels its coroutine
        }

        private fun execute() {
            if (cancelled) return
            val result = try {
                val worker = spec.workerClass
                    .getDeclaredConstructor(Context::class.java, WorkerParameters::class.java)
                    .apply { isAccessible = true }
                    .newInstance(appContext, WorkerParameters(spec.inputData))
                runBlocking { worker.doWork() }
            } catch (e: Throwable) {
                CoroutineWorker.Result.failure() // a worker that throws has failed
            }
            synchronized(this@WorkManager) {
                if (cancelled) return
                when {
                    result == CoroutineWorker.Result.retry() -> schedule(backoffMillis(++attempt))
                    spec.intervalMillis > 0 -> { attempt = 0; schedule(spec.intervalMillis) }
                    else -> works.remove(name) // finished, so the name is free again
                }
            }
        }

        private fun backoffMillis(attempt: Int): Long {
            val delay = when (spec.backoffPolicy) {
                BackoffPolicy.EXPONENTIAL -> spec.backoffMillis * (1L shl (attempt - 1).coerceAtMost(30))
                BackoffPolicy.LINEAR -> spec.backoffMillis * attempt
            }
            return delay.coerceAtMost(MAX_BACKOFF_MILLIS)
        }
    }

    companion object {
        private val MAX_BACKOFF_MILLIS = TimeUnit.HOURS.toMillis(5)
        private var instance: WorkManager? = null

        /** One manager per application context; a new application context replaces the old one. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext ?: context
            instance?.let { if (it.appContext === app) return it else it.shutdown() }
            return WorkManager(app).also { instance = it }
        }
    }
}
