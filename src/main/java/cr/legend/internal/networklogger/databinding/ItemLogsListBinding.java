/*
 * Gives typed access to a list row layout whose root is a LinearLayout with eight TextView
 * children, one of them with the id share. A caller either inflates a row through this class,
 * optionally against a parent, or binds a view that is already inflated. Either way, bind looks up
 * every child by id in a fixed order. The first child that is absent ends the lookup with a
 * NullPointerException that names its resource.
 */
package cr.legend.internal.networklogger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cr.legend.internal.networklogger.R;

public final class ItemLogsListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView endpoint;

  @NonNull
  public final TextView method;

  @NonNull
  public final TextView requestBody;

  @NonNull
  public final TextView requestHeaders;

  @NonNull
  public final TextView response;

  @NonNull
  public final TextView responseCode;

  @NonNull
  public final TextView responseHeaders;

  @NonNull
  public final TextView share;

  /**
   * The constructor is private, so only bind creates instances, after checking that every view is
   * present; the argument order at the return must follow this parameter list.
   */
  private ItemLogsListBinding(@NonNull LinearLayout rootView, @NonNull TextView endpoint,
      @NonNull TextView method, @NonNull TextView requestBody, @NonNull TextView requestHeaders,
      @NonNull TextView response, @NonNull TextView responseCode,
      @NonNull TextView responseHeaders, @NonNull TextView share) {
    this.rootView = rootView;
    this.endpoint = endpoint;
    this.method = method;
    this.requestBody = requestBody;
    this.requestHeaders = requestHeaders;
    this.response = response;
    this.responseCode = responseCode;
    this.responseHeaders = responseHeaders;
    this.share = share;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLogsListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_* attributes get no container to produce layout params, so
    // a list adapter would normally call the three-argument form.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLogsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params while false keeps the inflater from attaching, so bind
    // receives the row's own root and attaching happens only on request.
    View root = inflater.inflate(R.layout.item_logs_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLogsListBinding bind(@NonNull View rootView) {
    // A missing child breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in this order. For example, with every child present except share, id ends as
      // R.id.share, the last lookup, and that name is what the exception reports.
      id = R.id.endpoint;
      TextView endpoint = ViewBindings.findChildViewById(rootView, id);
      if (endpoint == null) {
        break missingId;
      }

      id = R.id.method;
      TextView method = ViewBindings.findChildViewById(rootView, id);
      if (method == null) {
        break missingId;
      }

      id = R.id.requestBody;
      TextView requestBody = ViewBindings.findChildViewById(rootView, id);
      if (requestBody == null) {
        break missingId;
      }

      id = R.id.requestHeaders;
      TextView requestHeaders = ViewBindings.findChildViewById(rootView, id);
      if (requestHeaders == null) {
        break missingId;
      }

      id = R.id.response;
      TextView response = ViewBindings.findChildViewById(rootView, id);
      if (response == null) {
        break missingId;
      }

      id = R.id.responseCode;
      TextView responseCode = ViewBindings.findChildViewById(rootView, id);
      if (responseCode == null) {
        break missingId;
      }

      id = R.id.responseHeaders;
      TextView responseHeaders = ViewBindings.findChildViewById(rootView, id);
      if (responseHeaders == null) {
        break missingId;
      }

      id = R.id.share;
      TextView share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      // The cast requires the row layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ItemLogsListBinding((LinearLayout) rootView, endpoint, method, requestBody,
          requestHeaders, response, responseCode, responseHeaders, share);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // This is reached only by a break, so id holds the child that was not found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
