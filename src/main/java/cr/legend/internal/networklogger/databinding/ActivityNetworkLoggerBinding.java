/*
 * Gives typed access to a screen layout whose root is a LinearLayout holding a RecyclerView and a
 * Toolbar. A caller either inflates the layout through this class or passes an already inflated
 * root to bind. Both paths end in bind, which looks up each required child by id. It returns a
 * binding only when both children exist and otherwise throws with the resource name of the child
 * that is missing.
 */
package cr.legend.internal.networklogger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cr.legend.internal.networklogger.R;

/**
 * The constructor is private, so instances come only from bind, and every field has already passed
 * its null check.
 */
public final class ActivityNetworkLoggerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView logsList;

  @NonNull
  public final Toolbar toolbar;

  private ActivityNetworkLoggerBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView logsList, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.logsList = logsList;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNetworkLoggerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNetworkLoggerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so that the root's layout_* attributes can be turned into layout
    // params, but attaching is left to the addView below, so bind always receives the layout's own
    // root.
    View root = inflater.inflate(R.layout.activity_network_logger, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNetworkLoggerBinding bind(@NonNull View rootView) {
    // A missing child breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.logsList;
      RecyclerView logsList = ViewBindings.findChildViewById(rootView, id);
      if (logsList == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // with a ClassCastException.
      return new ActivityNetworkLoggerBinding((LinearLayout) rootView, logsList, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
