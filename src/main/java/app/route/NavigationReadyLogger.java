/*
 * A coroutine body that records one analytics event when navigation is ready; the kind decides the
 * event name. Kind 0 sends navigation_start_screen_ready and any other kind sends navigator_ready.
 * Both events carry the start route, the screen key and the screen's simple class name. invoke
 * builds a copy bound to the given continuation through create, then runs invokeSuspend on that
 * copy. The body has no suspension point, so it finishes in that single call.
 */
package app.route;

import kotlinx.coroutines.CoroutineScope;

import app.bridge.Analytics;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import cafe.adriel.voyager.core.screen.Screen;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class NavigationReadyLogger extends SuspendLambda implements Function2<Object, Object, Object> {
   public final int kind;
   public final String startRoute;
   public final Screen screen;

   public NavigationReadyLogger(String startRoute, Screen screen, Continuation continuation, int kind) {
      // Java 17 wants the super call first; the base class reads none of these fields.
      super(2, continuation);
      this.kind = kind;
      this.startRoute = startRoute;
      this.screen = screen;
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      int kind = this.kind;
      CoroutineScope taskScope = (CoroutineScope) scope;
      Continuation ref = (Continuation) continuation;
      switch (kind) {
      case 0:
         // Both branches do the same thing, because create keeps the start route and screen and
         // only the kind differs.
         return ((NavigationReadyLogger) this.create(taskScope, ref)).invokeSuspend(Unit.INSTANCE);
      default:
         return ((NavigationReadyLogger) this.create(taskScope, ref)).invokeSuspend(Unit.INSTANCE);
      }
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      switch (this.kind) {
      case 0: {
         return new NavigationReadyLogger(this.startRoute, this.screen, continuation, 0);
      }
      default: {
         // Any non-zero kind is normalized to 1 in the copy, and 1 still selects the same default
         // branch.
         return new NavigationReadyLogger(this.startRoute, this.screen, continuation, 1);
      }
      }
   }

   @Override
   public final Object invokeSuspend(Object result) {
      try {
         int kind = this.kind;
         Screen screen = this.screen;
         String startRoute = this.startRoute;
         switch (kind) {
         case 0: {
            // throwOnFailure rethrows if the result carries a failure. In the normal path invoke
            // passes Unit, so execution continues.
            ResultKt.throwOnFailure(result);
            JSONObject details = new JSONObject();
            details.put("start_route", startRoute);
            // JSONObject.put may throw JSONException, which escapes through the catch block and
            // sneakyThrow without being wrapped.
            details.put("screen_key", screen.getKey());
            details.put("screen_class", screen.getClass().getSimpleName());
            Analytics.track("navigation_start_screen_ready", details);
            return Unit.INSTANCE;
         }
         default: {
            ResultKt.throwOnFailure(result);
            JSONObject details = new JSONObject();
            details.put("start_route", startRoute);
            details.put("screen_key", screen.getKey());
            details.put("screen_class", screen.getClass().getSimpleName());
            Analytics.track("navigator_ready", details);
            return Unit.INSTANCE;
         }
         }
      } catch (Throwable error) {
         throw sneakyThrow(error);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the caught throwable is rethrown as the same
      // object.
      throw (T) thrown;
   }
}
