/*
 * Packs many small deferred actions into one Runnable type: kind picks a branch, and target and
 * payload are cast to the types that branch expects. Nothing checks the casts when an instance is
 * built, so a mismatched pair fails with a ClassCastException only when run executes. Each branch
 * does its whole job on the calling thread, except the WebView branches, whose script results
 * arrive later through callbacks.
 */
package app.task

import android.app.job.JobParameters
import android.os.StrictMode
import android.util.LongSparseArray
import android.webkit.WebView
import android.content.Intent
import app.capture.ResponseReceiver
import app.completion.ResultCallback
import app.compose.ComposeViewHolder
import app.deviceauth.IntentHandler
import R.CallbackDispatcher
import app.events.EventWrapper
import app.executors.TaskCompleterImpl
import app.executors.ThreadPolicyRunner
import app.futures.FutureResults
import app.futures.FutureTask
import app.handlers.EventSink
import com.google.firebase.inject.Provider
import app.providers.ProviderHolder
import app.providers.ProviderRegistry
import app.recovery.SilentRebuildController
import app.startup.JsResultListener
import app.tasks.TaskCompleter
import app.values.PendingValue
import androidx.lifecycle.x_2
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.a
import com.google.firebase.messaging.p_2
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException

/**
 * kind values 0 through 15 select a branch; every other value, including negatives, falls to the
 * else branch.
 */
class TaskRunnable(@JvmField val kind: Int, @JvmField val target: Any, @JvmField val payload: Any) : Runnable {

  // Always runs the future-completion branch; the flag value is ignored.
  constructor(task: FutureTask, future: ListenableFuture<*>, flag: Int) : this(4, task, future)

  override fun run() {
    when (kind) {

      0 -> (target as EventSink).emit(payload as HandlerContext, Unit)

      1 -> {
        val receiver = target as ResponseReceiver
        val responses = payload as LongSparseArray<*>
        ResponseReceiver.applyResponses(receiver, responses)
      }
      2 -> {
        val holder = target as app.bridge.MediaPlayerHolder
        val surface = payload as android.view.Surface
        val mp = holder.mediaPlayer
        val tag = holder.tag
        // A released holder gets no surface, so the surface is released instead of being attached.
        if (holder.released) {
          surface.release()
        } else {
          android.util.Log.d(tag, "attachSurface")
          mp.setSurface(surface)
          // The prepared flag lets prepareAsync be issued once per holder, even if a surface is
          // attached again.
          if (!holder.prepared) {
            holder.prepared = true
            android.util.Log.d(tag, "prepareAsync")
            mp.prepareAsync()
          }
        }
      }
      3 -> {
        val host = target as app.result.ResultHost
        val delivery = payload as app.result.ActivityResultOwner
        // The result is not delivered here; a ResultDelivery pairing owner and host is queued
        // instead.
        host.queue.enqueue(app.result.ResultDelivery(delivery, host))
      }

      4 -> {
        val task = target as FutureTask
        val future = payload as ListenableFuture<*>
        try {
          // A cancelled source cancels the task without interruption, after clearing its delegate.
          if (future.isCancelled) {
            task.delegate = null
            task.cancel(false)
          } else {
            try {
              // The value from getDone is discarded; only failures are passed on, with an
              // ExecutionException unwrapped to its cause.
              FutureResults.getDone(future)
            } catch (e: ExecutionException) {
              task.fail(e.cause)
            } catch (e: Throwable) {
              task.fail(e)
            }
          }
        } finally {
          // Runs on every path, including after cancel or fail, so the task receives
          // complete(null) whenever this branch runs.
          task.complete(null)
        }
      }

      5 -> (target as FutureTask).complete(payload as PendingValue)

      6 -> (target as IntentHandler).handleIntent(payload as Intent)
      7 -> {
        val messaging = target as FirebaseMessaging
        val callback = payload as ResultCallback
        try {
          // An Exception from a() goes to the callback's task rather than up the calling thread;
          // Errors still propagate.
          callback.resolve(messaging.a())
        } catch (e: Exception) {
          callback.task.setException(e)
        }
      }
      8 -> {
        val messaging = target as p_2
        val callback = payload as ResultCallback
        try {
          callback.resolve(messaging.a())
        } catch (e: Exception) {
          // Same handling as kind 7, for a p_2 target.
          callback.task.setException(e)
        }
      }
      9 -> {
        val webView = target as WebView
        val failedUrl = payload as String
        val onResult: (String) -> Unit = JsResultListener(failedUrl, 1)
        // The script returns location, ready state, body child count (-1 when there is no body)
        // and title as JSON, or the error text if reading them throws.
        val diagScript =
          """
                    |(function() {
                    |    try {
                    |        return JSON.stringify({
                    |            href: String(window.location.href),
                    |            readyState: String(document.readyState),
                    |            bodyChildren: document.body ? document.body.childElementCount : -1,
                    |            title: document.title || ''
                    |        });
                    |    } catch (e) {
                    |        return JSON.stringify({ error: String(e) });
                    |    }
                    |})();""".trimMargin()
        // evaluateJavascript delivers the result asynchronously, so this branch returns before the
        // listener runs.
        webView.evaluateJavascript(diagScript) { jsResult -> onResult(jsResult) }
      }
      10 -> {
        val controller = target as SilentRebuildController
        val failedUrl = payload as String
        // The WebView is fetched at run time, so the snapshot and the script both use the view
        // current at that moment.
        val webView = controller.currentWebView.invoke()
        controller.logSnapshot.invoke("confirmWhiteScreen", webView, "failedUrl=$failedUrl")
        val onResult: (String) -> Any? = CallbackDispatcher(controller, failedUrl, webView, 1)
        val diagScript =
          """
                    |(function() {
                    |    try {
                    |        return JSON.stringify({
                    |            href: String(window.location.href),
                    |            readyState: String(document.readyState),
                    |            bodyChildren: document.body ? document.body.childElementCount : -1,
                    |            title: document.title || ''
                    |        });
                    |    } catch (e) {
                    |        return JSON.stringify({ error: String(e) });
                    |    }
                    |})();""".trimMargin()
        // Same script as kind 9, but its result goes to a CallbackDispatcher holding the
        // controller, the failed URL and this view.
        webView.evaluateJavascript(diagScript) { jsResult -> onResult(jsResult) }
      }

      11 -> {
        val holder = target as ProviderHolder
        val provider = payload as Provider<*>
        // Any delegate other than EMPTY means a provider was already installed.
        if (holder.delegate !== ProviderHolder.EMPTY) {
          throw IllegalStateException("provide() can be called only once.")
        }
        // Under the lock the waiting handler is taken and cleared and the provider installed
        // together.
        val handler = synchronized(holder) {
          val pending = holder.handler
          holder.handler = null
          holder.delegate = provider
          pending
        }
        // The pending handler is told of the provider outside the lock.
        handler!!(provider)
      }

      12 -> {
        val registry = target as ProviderRegistry
        val provider = payload as Provider<*>
        synchronized(registry) {
          // While instances is null the provider is kept for later; once instances exists, get()
          // is called at once and its value stored.
          if (registry.instances == null) {
            registry.providers.add(provider)
          } else {
            registry.instances!!.add(provider.get())
          }
        }
      }
      13 -> {
        val runner = target as ThreadPolicyRunner
        val task = payload as Runnable
        // Priority and StrictMode policy are applied to the current thread before the task, so the
        // task runs under them; a null policy leaves the existing policy in place.
        android.os.Process.setThreadPriority(runner.priority)
        val policy = runner.threadPolicy
        if (policy != null) {
          StrictMode.setThreadPolicy(policy)
        }
        task.run()
      }

      14 -> {
        val callable = target as Callable<*>
        val wrapper = payload as EventWrapper
        // The wrapper's value must be a TaskCompleterImpl.
        val taskCompleter: TaskCompleter = wrapper.value as TaskCompleterImpl
        try {
          // The return value of call completes the task; an Exception it throws is recorded
          // instead.
          taskCompleter.setResult(callable.call())
        } catch (e: Exception) {
          taskCompleter.setException(e)
        }
      }

      15 -> {
        val service = target as JobInfoSchedulerService
        val jobParameters = payload as JobParameters
        // false tells JobScheduler that the job need not be rescheduled.
        service.jobFinished(jobParameters, false)
      }

      else -> {
        val h = target as ComposeViewHolder
        val obs = payload as x_2
        // A disposed holder ignores the observer; otherwise the observer is stored before obs.a(h)
        // is called.
        if (!h.disposed) {
          h.observer = obs
          obs.a(h)
        }
      }
    }
  }
}
