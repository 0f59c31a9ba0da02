/*
 * Composable content lambdas selected by kind, each taking a composer and an integer of change
 * flags. Every branch first checks whether it can skip recomposition. Kind 0 draws scaffold
 * content for a ScaffoldState. Kind 1 opens a layout node with a scrolling box modifier and embeds
 * the captured WebView through a remembered factory and update function. Other kinds draw an image
 * resource, then open a fill-sized layout node holding web content for a WebScreenModel. Each node
 * section must stay balanced: startReusableNode, then create or reuse, then property writes, then
 * children, closed by end(true).
 */
package app.route;

import app.host.DispatchLambda;

import app.callbacks.ComposeHelpers;
import app.callbacks.Composer;
import app.callbacks.ComposerDefaults;
import app.callbacks.CompositionContext;
import app.callbacks.EmptyMarker;

import app.ui.MessageSnapshot;
import app.ui.TextStyle;
import app.ui.TextStyles;

import android.webkit.WebView;

import app.graphics.ScrollDefaults;
import app.graphics.ScrollBehaviors;

import app.startup.WebScreenModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import app.widgets.Alignment;
import app.widgets.Alignments;
import app.widgets.LayoutRenderer;
import app.widgets.ModifierRenderer;

import app.layout.ModifierFactory;
import app.layout.ScaleModes;

import app.node.ComposeSlots;
import app.node.NodeFactory;

import app.common.CommonFunctions;
import app.compose.ComposableUtils;
import app.drawing.DrawingHelpers;
import app.input.EmbeddedViews;
import app.paint.ComposeActionScope;
import app.scaffold.ScaffoldState;
import app.screen.EmbeddedViewUpdate;

public final class ComposeContentRenderer implements Function2 {
   public final int kind;
   /**
    * The target is cast per kind: ScaffoldState for 0, WebView for 1, WebScreenModel otherwise.
    */
   public final Object target;

   public ComposeContentRenderer(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object invoke(Object arg1, Object arg2) {
      switch (this.kind) {
      case 0: {
         Composer composer = (Composer) arg1;
         // When the low two flag bits equal 2 and the composer allows skipping, the whole group is
         // skipped and the previous output stays in place.
         if ((((Number) arg2).intValue() & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
         } else {
            CommonFunctions.scaffoldContent((ScaffoldState) this.target, null, null, null, null, composer, 8);
         }
         return Unit.INSTANCE;
      }
      case 1: {
         Composer composer = (Composer) arg1;
         if ((((Number) arg2).intValue() & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
         } else {
            Alignment fill = Alignments.fill;
            // The box modifier wraps a remembered scroll set up with the fill alignment and the
            // standard scroll defaults and behavior.
            MessageSnapshot boxModifier = LayoutRenderer.box(DrawingHelpers.rememberScroll(fill, ScrollDefaults.standard, ScrollBehaviors.standard), 16, 24);
            TextStyle style = TextStyles.primary;
            WebView webView = (WebView) this.target;
            ModifierFactory policy = ModifierRenderer.createPolicy(style, false);
            // The key hash, current locals and materialized modifier are gathered before the node
            // opens, then written into it through the ComposeSlots setters.
            int keyHash = Long.hashCode(composer.compoundKeyHash);
            CompositionContext locals = composer.currentLocals();
            MessageSnapshot materialized = ComposableUtils.materialize(composer, boxModifier);
            NodeFactory factory = ComposeSlots.factory;
            // On first composition the composer is inserting, so a new node is built from the
            // factory. On later passes the existing node is reused. This node is closed by
            // end(true) after the embedded view is emitted.
            composer.startReusableNode();
            if (composer.inserting) {
               composer.createNode(factory);
            } else {
               composer.useNode();
            }

            ComposeHelpers.setNodeValue(composer, policy, ComposeSlots.setPolicy);
            ComposeHelpers.setNodeValue(composer, locals, ComposeSlots.setLocals);
            ComposeHelpers.setNodeValue(composer, keyHash, ComposeSlots.setKeyHash);
            ComposeHelpers.applyNodeUpdate(composer, ComposeSlots.initNode);
            ComposeHelpers.setNodeValue(composer, materialized, ComposeSlots.setModifier);
            // Each remembered lambda sits inside its own replace group, and each group is closed
            // with end(false) before the next one opens.
            composer.startReplaceGroup(5004770);
            boolean changed = composer.changed(webView);
            Object factoryLambda = composer.rememberedValue();
            EmptyMarker empty = ComposerDefaults.EMPTY;
            // The factory is rebuilt when the WebView instance changes or when nothing has been
            // remembered yet. Otherwise the same factory object is reused, so the embedded view
            // receives a stable factory across recompositions.
            if (changed || factoryLambda == empty) {
               factoryLambda = new DispatchLambda(11, webView);
               composer.updateRememberedValue(factoryLambda);
            }

            Function1 viewFactory = (Function1) factoryLambda;
            composer.end(false);
            composer.startReplaceGroup(1849434622);
            Object updateLambda = composer.rememberedValue();
            // The update function captures nothing, so it is created once and then reused.
            if (updateLambda == empty) {
               updateLambda = new EmbeddedViewUpdate(0);
               composer.updateRememberedValue(updateLambda);
            }

            Function1 viewUpdate = (Function1) updateLambda;
            composer.end(false);
            // The embedded view is emitted inside the node opened by startReusableNode, which
            // makes it that node's child.
            EmbeddedViews.show(viewFactory, fill, viewUpdate, null, composer, 3120, 20);
            composer.end(true);
         }
         return Unit.INSTANCE;
      }
      default: {
         Composer composer = (Composer) arg1;
         if ((((Number) arg2).intValue() & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
         } else {
            // The image is emitted before the layout node opens, so it is a sibling placed ahead
            // of the web content rather than inside it.
            ComposeActionScope painter = CommonFunctions.painterResource(2130968626, composer);
            Alignment fill = Alignments.fill;
            DrawingHelpers.image(painter, null, fill, null, ScaleModes.standard, 0.0F, composer, 25016, 104);
            WebScreenModel model = (WebScreenModel) this.target;
            ModifierFactory policy = ModifierRenderer.createPolicy(TextStyles.secondary, false);
            int keyHash = Long.hashCode(composer.compoundKeyHash);
            CompositionContext locals = composer.currentLocals();
            MessageSnapshot materialized = ComposableUtils.materialize(composer, fill);
            NodeFactory factory = ComposeSlots.factory;
            composer.startReusableNode();
            if (composer.inserting) {
               composer.createNode(factory);
            } else {
               composer.useNode();
            }

            ComposeHelpers.setNodeValue(composer, policy, ComposeSlots.setPolicy);
            ComposeHelpers.setNodeValue(composer, locals, ComposeSlots.setLocals);
            ComposeHelpers.setNodeValue(composer, keyHash, ComposeSlots.setKeyHash);
            ComposeHelpers.applyNodeUpdate(composer, ComposeSlots.initNode);
            ComposeHelpers.setNodeValue(composer, materialized, ComposeSlots.setModifier);
            // The web content is emitted between the node writes and end(true), so it becomes the
            // child of this fill-sized node.
            ComposableUtils.webContent(fill, model, composer, 6);
            composer.end(true);
         }
         return Unit.INSTANCE;
      }
      }
   }
}
