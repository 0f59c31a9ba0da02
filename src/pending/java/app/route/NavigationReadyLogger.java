package app.route;

import app.handlers.TaskScope;

import app.bridge.Analytics;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

import app.common.CommonFunctions;
import app.continuation.ContinuationRef;
import app.intrinsics.SuspendState;
import app.navigation.NavScreen;
import app.suspend.SuspendBlock;

/**
 * Suspend block that sends one analytics event about the start screen; kind 0 and any other kind
 * differ only in the event name.
 */
public final class NavigationReadyLogger extends SuspendBlock implements Function2 {
   public final int kind;
   public final String startRoute;
   public final NavScreen screen;

   public NavigationReadyLogger(String startRoute, NavScreen screen, ContinuationRef continuation, int kind) {
      this.kind = kind;
      this.startRoute = startRoute;
      this.screen = screen;
      // The super call comes after the field stores, so fields are set before the base class runs.
      super(2, continuation);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      int kind = this.kind;
      TaskScope taskScope = (TaskScope) scope;
      ContinuationRef ref = (ContinuationRef) continuation;
      switch (kind) {
      case 0:
         // Both branches build a fresh copy bound to the continuation and run it at once, so this
         // instance's own state is never resumed.
         return ((NavigationReadyLogger) this.create(taskScope, ref)).invokeSuspend(Unit.INSTANCE);
      default:
         return ((NavigationReadyLogger) this.create(taskScope, ref)).invokeSuspend(Unit.INSTANCE);
      }
   }

   @Override
   public final ContinuationRef create(Object value, ContinuationRef continuation) {
      // The copy keeps the same route and screen and maps any nonzero kind to 1, keeping the event
      // name the same.
      switch (this.kind) {
      case 0: {
         NavScreen screen = this.screen;
         return new NavigationReadyLogger(this.startRoute, screen, continuation, 0);
      }
      default: {
         NavScreen screen = this.screen;
         return new NavigationReadyLogger(this.startRoute, screen, continuation, 1);
      }
      }
   }

   @Override
   public final Object invokeSuspend(Object result) {
      try {
         int kind = this.kind;
         NavScreen screen = this.screen;
         String startRoute = this.startRoute;
         switch (kind) {
         case 0: {
            SuspendState state = SuspendState.COROUTINE_SUSPENDED;
            // Rethrows a failed prior result before any event is built.
            CommonFunctions.throwOnFailure(result);
            JSONObject details = new JSONObject();
            details.put("start_route", startRoute);
            // A null screen throws here, so no event is sent.
            details.put("screen_key", screen.getKey());
            // Reports the runtime subclass name, not the declared type.
            details.put("screen_class", screen.getClass().getSimpleName());
            Unit unused = Unit.INSTANCE;
            Analytics.track("navigation_start_screen_ready", details);
            return Unit.INSTANCE;
         }
         default: {
            SuspendState state = SuspendState.COROUTINE_SUSPENDED;
            CommonFunctions.throwOnFailure(result);
            JSONObject details = new JSONObject();
            details.put("start_route", startRoute);
            details.put("screen_key", screen.getKey());
            details.put("screen_class", screen.getClass().getSimpleName());
            Unit unused = Unit.INSTANCE;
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
      throw (T) thrown;
   }
}
