/*
 * Gives typed access to a dialog layout whose root is a LinearLayout with eight TextView children.
 * inflate loads the layout and hands its root to bind. bind resolves each child by id in a fixed
 * order and builds the binding only when all eight are found. The first child that is not found
 * ends the search, and its resource name goes into a NullPointerException message, so a caller
 * never gets a binding with a null view.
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

public final class DialogNetworkLogFullBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView endpoint;

  @NonNull
  public final TextView method;

  @NonNull
  public final TextView okButton;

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

  /**
   * The constructor is private, so bind, which null-checks every view, is the only way to build an
   * instance; the argument order at the return in bind must match this parameter list.
   */
  private DialogNetworkLogFullBinding(@NonNull LinearLayout rootView, @NonNull TextView endpoint,
      @NonNull TextView method, @NonNull TextView okButton, @NonNull TextView requestBody,
      @NonNull TextView requestHeaders, @NonNull TextView response,
      @NonNull TextView responseCode, @NonNull TextView responseHeaders) {
    this.rootView = rootView;
    this.endpoint = endpoint;
    this.method = method;
    this.okButton = okButton;
    this.requestBody = requestBody;
    this.requestHeaders = requestHeaders;
    this.response = response;
    this.responseCode = responseCode;
    this.responseHeaders = responseHeaders;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNetworkLogFullBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, so the root's
    // layout_* attributes are not applied until something attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNetworkLogFullBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and adding the view by hand keeps the parent's layout params on the
    // root while still returning the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.dialog_network_log_full, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNetworkLogFullBinding bind(@NonNull View rootView) {
    // A missing child breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Ids are tried in this order, so when several children are absent only the first one is
      // reported. For example, if endpoint is found and method is not, id still holds R.id.method
      // at the break.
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

      id = R.id.okButton;
      TextView okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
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

      // The cast requires the dialog layout's root to be a LinearLayout; any other root type
      // throws ClassCastException instead of the missing-view error.
      return new DialogNetworkLogFullBinding((LinearLayout) rootView, endpoint, method, okButton,
          requestBody, requestHeaders, response, responseCode, responseHeaders);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // This is reached only by a break, so id names the one child that was not found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
