/*
 * Binds ExploreFragment's view fields. The constructor looks up each view by id in the given root,
 * assigns it to the target and fails if a required view is missing; it also loads the basemap
 * style values array from resources. unbind clears every view reference and drops the target, and
 * it can run only once per binding.
 */
package app.brisaria.android.tabs;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.brisaria.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mapbox.mapboxsdk.maps.MapView;

public class ExploreFragment_ViewBinding implements Unbinder {
  private ExploreFragment target;

  public ExploreFragment_ViewBinding(ExploreFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException, naming the quoted field, when the id is
    // missing from source or the view has a different type. A layout that lacks any of these ids
    // therefore fails at bind time rather than later.
    target.mapView = Utils.findRequiredViewAsType(source, R.id.mapboxMap, "field 'mapView'", MapView.class);
    target.mapjsWrapper = Utils.findRequiredView(source, R.id.mapjsWrapper, "field 'mapjsWrapper'");
    target.mapjs = Utils.findRequiredViewAsType(source, R.id.mapjs, "field 'mapjs'", WebView.class);
    target.mCommentCount = Utils.findRequiredViewAsType(source, R.id.comment_count, "field 'mCommentCount'", TextView.class);
    target.commentView = Utils.findRequiredViewAsType(source, R.id.comment, "field 'commentView'", EditText.class);
    target.openComments = Utils.findRequiredView(source, R.id.openComments, "field 'openComments'");
    target.commentWrapper = Utils.findRequiredView(source, R.id.commentWrapper, "field 'commentWrapper'");
    target.submit_comment = Utils.findRequiredView(source, R.id.submit_comment, "field 'submit_comment'");
    target.commentListView = Utils.findRequiredViewAsType(source, R.id.comment_List, "field 'commentListView'", ListView.class);
    target.attributionView = Utils.findRequiredView(source, R.id.attributionView, "field 'attributionView'");
    target.logoView = Utils.findRequiredView(source, R.id.logoView, "field 'logoView'");
    target.lowerPartWrapper = Utils.findRequiredView(source, R.id.lowerPartWrapper, "field 'lowerPartWrapper'");
    target.openFullscreenMJS = Utils.findRequiredView(source, R.id.openFullscreenMJS, "field 'openFullscreenMJS'");
    target.closeFullScreenMJS = Utils.findRequiredView(source, R.id.closeFullScreenMJS, "field 'closeFullScreenMJS'");
    target.openfullscreenMap = Utils.findRequiredView(source, R.id.openfullscreenMap, "field 'openfullscreenMap'");
    target.closeFullScreenMap = Utils.findRequiredView(source, R.id.closeFullScreenMap, "field 'closeFullScreenMap'");

    Context context = source.getContext();
    Resources res = context.getResources();
    // This is a resource lookup, not a view, so unbind leaves map_base_style_values in place.
    target.map_base_style_values = res.getStringArray(R.array.pref_key_basemap_style_values);
  }

  @Override
  public void unbind() {
    ExploreFragment target = this.target;
    // A second unbind throws because the first call already cleared the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The binding drops its fragment reference first, then the lines below null each view field on
    // the fragment so the views can be collected while the fragment lives on.
    this.target = null;

    target.mapView = null;
    target.mapjsWrapper = null;
    target.mapjs = null;
    target.mCommentCount = null;
    target.commentView = null;
    target.openComments = null;
    target.commentWrapper = null;
    target.submit_comment = null;
    target.commentListView = null;
    target.attributionView = null;
    target.logoView = null;
    target.lowerPartWrapper = null;
    target.openFullscreenMJS = null;
    target.closeFullScreenMJS = null;
    target.openfullscreenMap = null;
    target.closeFullScreenMap = null;
  }
}
