/*
 * Adjusts window insets and inset-animation bounds by the gap between a host view and the area its
 * content occupies, so content only receives the part of the insets that overlaps it. The kind
 * field chooses how the host is read, and it picks the branch in both apply and dispatch. In kind
 * 0 the host is an EmbeddedViewHolder: apply hands the insets to it, and dispatch measures the
 * holder's layout node in window coordinates against the root size. Every other kind treats the
 * host as a ContentHostView and measures its first child's edges against the host's own size.
 */
package app.input;

import app.callbacks.BoundsPair;

import android.view.View;
import android.view.ViewGroup;

import androidx.datastore.preferences.protobuf.SimpleListener;

import app.geometry.EdgeValues;

import app.insets.InsetsAnimation;
import app.insets.WindowInsetsBuilder;

import app.layout.LayoutUtils;
import app.math.MathUtils;
import app.node.NodeCoordinator;
import app.platform.ContentHostView;

import java.util.List;

public final class InsetsPaddingApplier extends SimpleListener {
   /**
    * Kind 0 casts view to EmbeddedViewHolder and any other value casts it to ContentHostView, so
    * the view passed in must match the kind or the cast fails at call time.
    */
   public final int kind;
   public final ViewGroup view;

   public InsetsPaddingApplier(ViewGroup view, int kind) {
      super(1);
      this.kind = kind;
      this.view = view;
   }

   @Override
   public final WindowInsetsBuilder apply(WindowInsetsBuilder insets, List runningAnimations) {
      switch (this.kind) {
      case 0:
         return ((EmbeddedViewHolder) this.view).adjustInsets(insets);
      default: {
         ContentHostView host = (ContentHostView) this.view;
         // Once the host has marked its insets as handled, the incoming insets pass through
         // unchanged.
         if (!host.insetsHandled) {
            // Child 0 must exist, because its edges are read directly.
            View child = host.getChildAt(0);
            // Each gap is clamped at zero. For example, a host 1080 wide whose child ends at right
            // 1040 gives right = 40, and a child overhanging to 1100 gives 0.
            int left = Math.max(0, child.getLeft());
            int top = Math.max(0, child.getTop());
            int right = Math.max(0, host.getWidth() - child.getRight());
            int bottom = Math.max(0, host.getHeight() - child.getBottom());
            // When all four gaps are zero, the original insets object is returned without calling
            // inset.
            if (left != 0 || top != 0 || right != 0 || bottom != 0) {
               insets = insets.impl.inset(left, top, right, bottom);
            }
         }
         return insets;
      }
      }
   }

   @Override
   public final BoundsPair dispatch(InsetsAnimation animation, BoundsPair bounds) {
      switch (this.kind) {
      case 0: {
         NodeCoordinator coordinator = (NodeCoordinator) ((EmbeddedViewHolder) this.view).layoutNode.nodes.outer;
         // A node that isn't attached leaves the bounds as they were given.
         if (coordinator.rootNode.isAttached) {
            // The rounded window offset packs x in the high 32 bits and y in the low 32 bits. A
            // negative coordinate means the node starts off-window, so it is clamped to a zero
            // gap.
            long position = MathUtils.roundOffset(coordinator.toWindowOffset(0L));
            int left = (int) (position >> 32);
            int bottomInset = 0;
            if (left < 0) {
               left = 0;
            }

            int top = (int) (position & 0xffffffffL);
            if (top < 0) {
               top = 0;
            }

            // The root size uses the same packing, with width high and height low.
            long rootSize = LayoutUtils.findRoot(coordinator).getSize();
            int rootHeight = (int) (rootSize & 0xffffffffL);
            long size = coordinator.measuredSize;
            // Window position of the node's far corner, used for the right and bottom insets
            long corner = MathUtils.roundOffset(coordinator.toWindowOffset((long) Float.floatToRawIntBits((int) (size >> 32)) << 32
                  | Float.floatToRawIntBits((int) (size & 0xffffffffL)) & 0xffffffffL));
            // The right gap is the root width minus the corner's x, so a root 1080 wide with the
            // corner at x = 1000 gives 80. Negative values become 0.
            int right = (int) (rootSize >> 32) - (int) (corner >> 32);
            if (right < 0) {
               right = 0;
            }

            // The bottom gap is kept only when it is non-negative. Otherwise bottomInset keeps its
            // initial 0.
            int bottom = rootHeight - (int) (0xffffffffL & corner);
            if (bottom >= 0) {
               bottomInset = bottom;
            }

            if (left != 0 || top != 0 || right != 0 || bottomInset != 0) {
               // The lower and upper animation bounds are both reduced by the same four gaps.
               bounds = new BoundsPair(29, InsetsHelper.inset((EdgeValues) bounds.lower, left, top, right, bottomInset),
                     InsetsHelper.inset((EdgeValues) bounds.upper, left, top, right, bottomInset));
            }
         }
         return bounds;
      }
      default: {
         ContentHostView host = (ContentHostView) this.view;
         if (!host.insetsHandled) {
            View child = host.getChildAt(0);
            int left = Math.max(0, child.getLeft());
            int top = Math.max(0, child.getTop());
            int right = Math.max(0, host.getWidth() - child.getRight());
            int bottom = Math.max(0, host.getHeight() - child.getBottom());
            if (left != 0 || top != 0 || right != 0 || bottom != 0) {
               // The gaps are packed into EdgeValues and read back as fields before both bounds
               // are passed through insetBounds.
               EdgeValues padding = EdgeValues.of(left, top, right, bottom);
               int paddingLeft = padding.left;
               int paddingTop;
               int paddingRight;
               int paddingBottom;
               bounds = new BoundsPair(29, WindowInsetsBuilder.insetBounds((EdgeValues) bounds.lower, paddingLeft, paddingTop = padding.top, paddingRight = padding.right, paddingBottom = padding.bottom),
                     WindowInsetsBuilder.insetBounds((EdgeValues) bounds.upper, paddingLeft, paddingTop, paddingRight, paddingBottom));
            }
         }
         return bounds;
      }
      }
   }
}
