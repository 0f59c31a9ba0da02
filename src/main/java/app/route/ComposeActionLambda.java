/*
 * A two-argument function whose behavior depends on kind; the three captured objects are cast to
 * concrete types only when it is invoked. Kind 0 renders ViewHost for a route, resolver and screen
 * class. Kind 1 handles a splash video playback error: it logs the error, tracks an analytics
 * event with the player's what and extra codes, and reports an "error" load state. Any other kind
 * renders a layout from a message snapshot, a text style and a modifier chain. Any throwable
 * raised inside is rethrown unchanged through sneakyThrow.
 */
package app.route;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;

import app.ui.MessageSnapshot;
import app.ui.TextStyle;

import app.bridge.Analytics;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

import app.backhandler.LoadState;

import app.modifier.ModifierChain;

import app.deviceinfo.ViewHostKt;

import app.screen.ErrorAction;

import app.widgets.LayoutRenderer;

public final class ComposeActionLambda implements Function2 {
   /**
    * The captures have no checked types, so a capture that doesn't match what its kind expects
    * fails with ClassCastException inside invoke.
    */
   public final int kind;
   public final Object first;
   public final Object second;
   public final Object third;

   /**
    * Always builds kind 1, the splash video error handler, whose three captures are all MutableState.
    */
   public ComposeActionLambda(MutableState first, MutableState second, MutableState third) {
      this.kind = 1;
      this.first = first;
      this.second = second;
      this.third = third;
   }

   @Override
   public final Object invoke(Object arg1, Object arg2) {
      try {
         int kind = this.kind;
         Object third = this.third;
         Object second = this.second;
         Object first = this.first;
         switch (kind) {
         case 0: {
            String route = (String) first;
            RouteResolver resolver = (RouteResolver) second;
            Class screenClass = (Class) third;
            Composer composer = (Composer) arg1;
            ViewHostKt.ViewHost(route, resolver, screenClass, composer, RecomposeScopeImplKt.updateChangedFlags(1));
            return Unit.INSTANCE;
         }
         case 1: {
            MutableState firstEntry = (MutableState) first;
            MutableState secondEntry = (MutableState) second;
            MutableState thirdEntry = (MutableState) third;
            // Both arguments are unboxed to int, so a null argument throws NullPointerException.
            int what = (Integer) arg1;
            int extra = (Integer) arg2;
            Log.e("SplashScreen", "video playback error");
            JSONObject details = new JSONObject();
            // JSONObject.put can throw the checked JSONException. The surrounding try and
            // sneakyThrow let it escape even though Function2.invoke declares no checked
            // exceptions.
            details.put("what", what);
            details.put("extra", extra);
            Analytics.track("splash_video_error", details);
            // The first two states receive the "error" state, and the third state is wrapped in an
            // ErrorAction.
            LoadState.reportState(firstEntry, secondEntry, "error", new ErrorAction(thirdEntry, 2));
            return Unit.INSTANCE;
         }
         default: {
            MessageSnapshot modifier = (MessageSnapshot) first;
            TextStyle style = (TextStyle) second;
            ModifierChain chain = (ModifierChain) third;
            Composer composer = (Composer) arg1;
            LayoutRenderer.render(modifier, style, chain, composer, RecomposeScopeImplKt.updateChangedFlags(3127));
            return Unit.INSTANCE;
         }
         }
      } catch (Throwable error) {
         // sneakyThrow never returns normally. The throw keyword only gives this path an ending
         // that Java accepts.
         throw sneakyThrow(error);
      }
   }

   /**
    * This general constructor serves kind 0 and the default kind; the kind value is stored as
    * given.
    */
   public ComposeActionLambda(Object first, Object second, Object third, int flags, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is erased at runtime, so this cast checks nothing and the original throwable, checked or
      // not, propagates as-is.
      throw (T) thrown;
   }
}
