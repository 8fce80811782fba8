/*
 * A screen that shows an image viewer page in a WebView above a map, with a comment panel for the
 * image being shown. onCreateView builds and wires the view tree once, loads the local page and
 * reuses the cached tree on later calls. moveTo waits for the page to load, then moveMJSToImage
 * records targetImageKey, passes the auth token to the page, moves the viewer and fetches comments
 * on a background task that hands them to the UI-thread list refresh. The last map centre is
 * stored as JSON in shared preferences and restored when the map is set up. maximiseMap,
 * maximiseMJS and equalMJSandMap switch between the three layouts; maximiseMJS and equalMJSandMap
 * also set the requested orientation and the app bar and nav bar visibility.
 */
package app.brisaria.android.tabs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.brisaria.R;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.account.BrisariaServerFacade;
import app.brisaria.android.activity.BrisariaApplication;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.analytics.BusinessEvent;
import app.brisaria.android.analytics.LoggingKt;
import app.brisaria.android.browser.GeocoderAutoCompleteViewBrisaria;
import app.brisaria.android.browser.BrisariaWebCallback;
import app.brisaria.android.feed.CommentResponse;

import butterknife.BindArray;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.models.Position;
import com.mapzen.android.lost.internal.FusionEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotate;

/**
 * The Explore tab shows the Brisaria JS viewer in a WebView above a Mapbox map, plus a comment
 * panel for the shown image. There are three layouts: split view, maximised map, and maximised
 * viewer in landscape.
 */
public class ExploreFragment extends BaseFragment {

   /**
    * Log tag for every BrisariaLogger call in this class.
    */
   private static final String TAG = ExploreFragment.class.getCanonicalName();

   /**
    * Bundle key: onSaveInstanceState stores targetImageKey under it, and onCreateView reads it
    * back to reopen that image once the page has loaded.
    */
   public static final String CURRENT_IMAGE_KEY = "targetImageKey";
   /**
    * Substring tested in shouldOverrideUrlLoading; a link whose URL contains it opens the profile
    * of the user whose image is shown.
    */
   public static final String PHOTO = "photo";
   /**
    * Name of the arrow bitmap in the map style. addIconAsSourceToMap registers it and
    * drawImagePositionLayer's symbol layer refers to it, so both must use this same string.
    */
   static final String CURRENT_POSITION_ICON = "current_position_icon";
   /**
    * Id of the GeoJSON source holding the shown image's position; it is removed and added again on
    * each draw.
    */
   static final String CURRENT_POS = "current_pos";
   /**
    * Id of the symbol layer that draws CURRENT_POS; it must be removed before its source can be
    * replaced.
    */
   static final String CURRENT_POS_LAYER = "current_pos_layer";

   public static final String STYLE_BRISARIA = "asset://mapbox_styles/homebrew-streets.json";

   // Local page that hosts Brisaria JS
   public static final String BROWSE_HTML = "file:///android_asset/www/browse.html";
   /**
    * Base of profile links; currentImageUsername is appended to it when the page asks for a
    * profile.
    */
   public static final String HTTPS_WWW_BRISARIA_COM_APP_USER = "https://www.brisaria.com/app/user/";

   // -------------------------------------
   // boolean states
   private boolean isMapDisplayedFullScreen;

   // -------------------------------------
   // Images, navigation handling

   // The key of the image to view in the MJS
   private String targetImageKey = null;

   // Username of the image currently shown, used to open the user's profile
   private String currentImageUsername;

   // Location the map should move to when the view is created
   private LatLng targetLocation;

   // First time ExploreFragment is shown to the user
   private boolean isFirstTimeOpened = true;

   // true once the mjs page is loaded
   private boolean mjsLoaded = false;
   // true once the auth token was passed to MJS
   private boolean mjsAuth;

   /**
    * Both animations are loaded again on every onCreateView. slideUp plays when the comment panel
    * opens; slideDown plays when it closes, and its listener hides the panel only once the
    * animation ends.
    */
   private Animation slideDown;
   private Animation slideUp;

   /**
    * The adapter is rebuilt on each onCreateView. commentList holds the comments currently shown;
    * loadComments(list) clears and refills it, and submitComment copies it to append a new
    * comment.
    */
   private ArrayAdapter<CommentResponse.Comment> commentArrayAdapter;
   private ArrayList<CommentResponse.Comment> commentList = new ArrayList<>();

   /**
    * Value returned by getScreenOrientation. maximiseMJS sets it to landscape and equalMJSandMap
    * to portrait; maximiseMap leaves it unchanged.
    */
   private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
   /**
    * Remembers whether the comment panel was left open, so onResume can reopen it.
    */
   private boolean openCommentsView = false;

   // Stores GSON to avoid creating a new GSON object every time we
   // want to read/write GSON from/to the SharedPrefs
   private Gson gson = new Gson();

   /**
    * Returned by getTitle and getAppBarTag; appBarTag starts as the EXPLORE enum name.
    */
   private String title = "", appBarTag = NavBarFragments.EXPLORE.name();

   /**
    * Set in initMapView's onMapReady and null until then, which is why the location button checks
    * it first.
    */
   private MapboxMap mapboxMap;
   /**
    * Loaded style, set in onStyleLoaded; drawImagePositionLayer does nothing while it is still
    * null.
    */
   private Style mapStyle;

   private Marker marker;

   private SharedPreferences sharedPreferences;

   private Unbinder unbinder;
   /**
    * Created with a null callback; this class only reads getLastLocation from it.
    */
   private FusionEngine locationServices;
   /**
    * Inflated once and kept. Its non-null check in onCreateView gates all one-time setup, so the
    * WebView page and the map survive later onCreateView calls.
    */
   private View browserRootView;

   /**
    * These views are filled in by ButterKnife.bind against browserRootView; they are null until
    * that call.
    */
   @BindView(R.id.mapjsWrapper)
   View mapjsWrapper;
   @BindView(R.id.lowerPartWrapper)
   View lowerPartWrapper;
   @BindView(R.id.mapboxMap)
   MapView mapView;
   /**
    * Accepted basemap style values; the first entry is the default when the preference is unset.
    */
   @BindArray(R.array.pref_key_basemap_style_values)
   String[] map_base_style_values;
   @BindView(R.id.openfullscreenMap)
   View openfullscreenMap;
   @BindView(R.id.closeFullScreenMap)
   View closeFullScreenMap;
   @BindView(R.id.attributionView)
   View attributionView;
   @BindView(R.id.openFullscreenMJS)
   View openFullscreenMJS;
   @BindView(R.id.closeFullScreenMJS)
   View closeFullScreenMJS;

   @BindView(R.id.mapjs)
   WebView mapjs;
   @BindView(R.id.comment_List)
   ListView commentListView;
   @BindView(R.id.comment)
   EditText commentView;
   @BindView(R.id.commentWrapper)
   View commentWrapper;
   @BindView(R.id.submit_comment)
   View submit_comment;

   @BindView(R.id.openComments)
   View openComments;
   @BindView(R.id.logoView)
   View logoView;
   @BindView(R.id.comment_count)
   TextView mCommentCount;

   @Override
   @SuppressLint("ClickableViewAccessibility")
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Loaded lazily once; saveLatLon writes through this instance.
      if (sharedPreferences == null) {
         sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
      }

      // comment panel animations
      slideDown = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.slide_down);
      // Both use the application context from the Facebook SDK rather than the fragment's context.
      slideUp = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.slide_up);


      // inflate a view only when the view was not loaded yet
      if (browserRootView == null) {
         super.onCreate(savedInstanceState);

         // show app bar and nav bar in portrait mode
         showAppAndNavbar(true);

         // Queried by the location button and by initMap for the last known device location.
         locationServices = new FusionEngine(getContext(), null);
         browserRootView = inflater.inflate(R.layout.fragment_explore, container, false);
         browserRootView.setBackgroundColor(getResources().getColor(R.color.transparent));
         // Binding must precede every use of the @BindView fields below; unbinder is kept for a
         // later unbind.
         unbinder = ButterKnife.bind(this, browserRootView);

         // The MapView needs its lifecycle forwarded. onCreate and onStart are sent here;
         // onResume, onPause, onLowMemory and onSaveInstanceState are sent from the matching
         // overrides in this class.
         mapView.onCreate(savedInstanceState);
         mapView.onStart();
         mapView.setBackgroundColor(getResources().getColor(R.color.transparent));

         // onResume calls this again, so map and style setup can run several times for one view.
         initMapView(savedInstanceState);

         openFullscreenMJS.setOnClickListener(view -> {
            maximiseMJS();
         });

         openfullscreenMap.setOnClickListener(view -> {
            maximiseMap();
         });

         // Both close buttons return to the split layout.
         closeFullScreenMap.setOnClickListener(view -> {
            equalMJSandMap();
         });

         closeFullScreenMJS.setOnClickListener(view -> {
            equalMJSandMap();
         });

         // Hides the soft keyboard when the comment field loses focus.
         commentView.setOnFocusChangeListener((view, b) -> {
            // remove keyboard when done editing comment section
            if (view.getId() == R.id.comment && !view.hasFocus()) {
               InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
         });

         // The comment panel starts hidden; toggleCommentView is the only way it is shown.
         commentWrapper.setVisibility(View.GONE);
         browserRootView.findViewById(R.id.close_comments).setOnClickListener(view -> toggleCommentView());

         // Load the current user's avatar in the comment edittext view.
         Glide.with(getContext())
               .load(Utils.getAvatarUrlForUserKey(BrisariaAccountManager.
                     getInstance().
                     getUserUUID(getContext())))
               .into((ImageView) browserRootView.findViewById(R.id.user_photo));

         // submit the comment
         submit_comment.setOnClickListener(view -> {
            submitComment();
         });

         openComments.setOnClickListener(view -> {
            toggleCommentView();
         });

         // enable and configure
         mapjs.getSettings().setJavaScriptEnabled(true);

         // The page sees this callback as a JavaScript global named after the class's simple name.
         mapjs.addJavascriptInterface(new BrisariaWebCallback(this), BrisariaWebCallback.class.getSimpleName());

         // Routes the page's console output, with source and line, into the app log; returning
         // true marks the message as handled.
         mapjs.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
               BrisariaLogger.d(TAG, cm.message() + " -- From line "
                     + cm.lineNumber() + " of "
                     + cm.sourceId());
               return true;
            }
         });

         // Exposes this fragment to the page as UsernameCallback. Only its @JavascriptInterface
         // method, setCurrentImageUsername, can be called from JavaScript.
         mapjs.addJavascriptInterface(this, "UsernameCallback");

         String jwt = BrisariaAccountManager.getInstance().getParameter(BrisariaApplication.getAppContext(), "PARAM_JWT_TOKEN");
         Map<String, String> headers = new HashMap<>();
         if (jwt != null && jwt.length() > 0) {
            headers.put("Authorization", "Bearer " + jwt);
         }
         // the page asks the servers it is given here (the API and the images host)
         mapjs.loadUrl(BROWSE_HTML + "?api=" + Uri.encode(Utils.HTTPS_A_BRISARIA_COM_V3) + "&images=" + Uri.encode(BrisariaApplication.IMAGES_DOMAIN));

         // NoSuchMethodError is an Error, not an Exception, so it is caught by name; it is logged
         // and setup goes on.
         try {

            browserRootView.findViewById(R.id.compassView).setBackgroundColor(getResources()
                  .getColor(R.color.transparent));

         } catch (NoSuchMethodError e) {
            BrisariaLogger.e(TAG, "no such method", new Exception(e)); }

         ImageView mapbox_logo =
               (ImageView) browserRootView.findViewById(R.id.logoView);

         mapbox_logo.setBackgroundColor(getResources().getColor(R.color.transparent));

         // Centres the map on the last known location, but only once the map is ready and a fix
         // exists; rotation gestures are then turned off.
         browserRootView.findViewById(R.id.location_toggle_fab).setOnClickListener((view) -> {
            if (mapboxMap != null) {
               Location lastLocation = locationServices.getLastLocation();

               if (lastLocation != null) {
                  mapboxMap.setCameraPosition(new CameraPosition.Builder()
                        .target(new LatLng(lastLocation)).build());
                  mapboxMap.getUiSettings().setRotateGesturesEnabled(false);
               }
            }
         });
      }

      // The app bar's search box is shared: the fragment whose view is shown gets its places.
      GeocoderAutoCompleteViewBrisaria gec = (GeocoderAutoCompleteViewBrisaria)
            getActivity().findViewById(R.id.app_bar_search);

      gec.setAccessToken(getString(R.string.mapbox_access_token));
      // A chosen place moves the viewer to the nearest image and centres the map there. The empty
      // key passed to setLocation leaves targetImageKey unchanged.
      gec.setOnFeatureListener(feature -> {
         Position position = feature.asPosition();
         moveCloseTo(position.getLatitude(), position.getLongitude());
         setLocation( new LatLng(position.getLatitude(), position.getLongitude()), "" );
      });

      // If an image key is given, show that image. Else, if a target location is
      // given, center the map there. On first opening, show the map maximised.
      if (targetImageKey != null && targetImageKey.length() > 0) {
         moveTo(targetImageKey);
      } else if (targetLocation != null) {

         // Runs the click listener, which calls maximiseMap.
         openfullscreenMap.callOnClick(); // Hide the mjs
         moveMapToLocation(targetLocation);
         // Copied to a final local because targetLocation is cleared below, before the page has
         // finished loading.
         final LatLng location = targetLocation;
         // A WebView has a single client, so this replaces any client set earlier, and only the
         // client set last receives onPageFinished.
         mapjs.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
               // wait until the page is loaded
               moveCloseTo(location.getLatitude(), location.getLongitude());
            }
         });
         // Cleared so that a later onCreateView does not move the map to it again.
         targetLocation = null; // Reset after showing map

      } else if (isFirstTimeOpened) {
         // show the map fullscreen
         maximiseMap();
         isFirstTimeOpened = false;
      }

      // This client replaces any client that moveTo installed above, so after recreation the saved
      // key is the one opened when the page finishes.
      if (savedInstanceState != null && savedInstanceState.getString(CURRENT_IMAGE_KEY) != null) {
         final String key = savedInstanceState.getString(CURRENT_IMAGE_KEY);
         mapjs.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
               //restore saved brisaria object
               moveTo(key);
            }
         });

      }

      // Each row is inflated fresh from R.layout.comment, and its fields are filled from the
      // comment at that position.
      commentArrayAdapter = new ArrayAdapter<CommentResponse.Comment>(getContext(), R.layout.comment) {
         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
            View commentItemView = inflater.inflate(R.layout.comment, parent, false);
            CommentResponse.Comment comment = getItem(position);
            TextView usernameView = (TextView) commentItemView.findViewById(R.id.username);
            String username = comment.getUsername();
            String userKey = comment.getUser_key();

            // open the profile of the comment's author
            View.OnClickListener openProfile = view -> getMainActivity().openProfileView(username, userKey);
            usernameView.setOnClickListener(openProfile);
            commentItemView.findViewById(R.id.avatar_image_wrapper).setOnClickListener(openProfile);

            Glide.with(getMainActivity()).load(Utils.getAvatarUrlForUserKey(userKey))
                  .into((ImageView) commentItemView.findViewById(R.id.profile_avatar));
            usernameView.setText(username);
            ((TextView) commentItemView.findViewById(R.id.comment)).setText(Utils.getTextForMarkdown(comment.getComment()));
            // The date is parsed with the same commentDateFormat used for sorting; if parsing
            // fails, the date view keeps its layout default.
            try {
               String date = TabbedMainActivity.dateToString(CommentResponse.commentDateFormat.parse(comment.getCreated_at()).getTime());
               ((TextView) commentItemView.findViewById(R.id.date)).setText(date);
            } catch (ParseException e) {
               // leave the date empty
            }
            return commentItemView;
         }
      };
      commentListView.setAdapter(commentArrayAdapter);

      // Sharing works only when an image key is set. It sends a web link built from the key
      // through the system chooser and logs an ImageShared event.
      browserRootView.findViewById(R.id.share).setOnClickListener(view -> {

         if (targetImageKey != null) {
            String url = String.format("https://www.brisaria.com/map/im/%s", targetImageKey);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.share_image_caption));

            getContext().startActivity(Intent.createChooser(shareIntent, getContext().getResources().getText(R.string.send_to)));
            LoggingKt.logBusinessEvent(getActivity(), new BusinessEvent.ImageShared(true));
         }

      });

      return browserRootView;
   }

   /**
    * Turns the map's attribution on or off and shows the logo only with it. The margins are
    * converted from dp, so at density 2.0, 70dp and 4dp become 140px and 8px.
    */
   private void showAttribution(boolean attribution) {
      mapboxMap.getUiSettings().setAttributionEnabled(attribution);

      if (attribution) {
         attributionView.setPadding(0, 0, 0, 0);

         // attribution icon
         ViewGroup.MarginLayoutParams attParams =  (ViewGroup.MarginLayoutParams) attributionView.getLayoutParams();
         attParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics()), 0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
         attributionView.setLayoutParams(attParams);

         TabbedMainActivity.setViewVisibility(getMainActivity(), logoView, true);
      }

      else {
         // hide the logo
         TabbedMainActivity.setViewVisibility(getMainActivity(), logoView, false);
      }
   }

   /**
    * Asynchronous. When the map is ready, it stores the map and applies the style from
    * preferences, falling back to the first listed value. When the style has loaded, it stores it,
    * activates the location component and calls initMap, but only if coarse location permission is
    * granted.
    */
   public void initMapView(final Bundle savedInstanceState) {

      mapView.getMapAsync(new OnMapReadyCallback() {

         @Override
         public void onMapReady(@NonNull MapboxMap mapboxMap) {

            ExploreFragment.this.mapboxMap = mapboxMap;

            // This local String shadows the mapStyle field, which is assigned the loaded Style
            // object later.
            String mapStyle = getMainActivity().preferences.getString("pref_key_basemap_style", map_base_style_values[0]);
            ExploreFragment.this.mapboxMap.setStyle(mapStyle, new Style.OnStyleLoaded() {
               @Override
               public void onStyleLoaded(@NonNull Style style) {

                  // keep the loaded style for drawing the image position
                  ExploreFragment.this.mapStyle = style;

                  // Display location for current device
                  LocationComponent locationComponent = ExploreFragment.this.mapboxMap.getLocationComponent();
                  locationComponent.activateLocationComponent(
                        LocationComponentActivationOptions.builder(
                              BrisariaApplication.getAppContext(),
                              style
                        ).build());
                  // Enable to make component visible
                  locationComponent.setLocationComponentEnabled(true);

                  // make sure we have permission
                  if (ContextCompat.checkSelfPermission(FacebookSdk.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                     initMap(mapboxMap, mapStyle);
                  }

               }
            });
         }
      });

   }

   /**
    * Runs on the UI thread. It hides attribution for any style string containing "esri", restores
    * the camera, shows the location button and adds the map-tap handler.
    */
   private void initMap(final MapboxMap mapboxMap, String mapStyle) {
      getMainActivity().runOnUiThread(() -> {

         // first some app-specific config
         try {
            boolean showAttribution = true;

            // no attribution for esri styles
            if (mapStyle.contains("esri")) {
               showAttribution = false;
            }

            showAttribution(showAttribution);
         } catch (IllegalStateException e) {
            BrisariaLogger.e(TAG, "Map attribution could not be displayed", e);
         }

         // restore location
         Location lastKnownLocation = locationServices.getLastLocation();
         SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
         String prefLocUrl = sharedPreferences.getString("key_last_map_location", null);
         // A saved centre, written by saveLatLon or moveMapToLocation, wins over the device's last
         // known location; with neither, the camera is left as it is.
         if (prefLocUrl != null) {
            LatLng latLng = gson.fromJson(prefLocUrl, LatLng.class);
            mapboxMap.setCameraPosition(new CameraPosition.Builder()
                  .target(new LatLng(latLng.getLatitude(), latLng.getLongitude())).build());
         } else if (lastKnownLocation != null) {
            mapboxMap.setCameraPosition(new CameraPosition.Builder()
                  .target(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude())).build());
         }
         browserRootView.findViewById(R.id.location_toggle_fab).setVisibility(View.VISIBLE);
         // When the viewer is hidden, a tap first returns to the split layout and then asks the
         // viewer for the image nearest the tapped point. Returning true consumes the click.
         ExploreFragment.this.mapboxMap.addOnMapClickListener((latLng) -> {
            if (mapjsWrapper.getVisibility() != View.VISIBLE) {
               closeFullScreenMap.callOnClick();
            }
            moveCloseTo(latLng.getLatitude(), latLng.getLongitude());
            return true;
         });
      });
   }

   public void saveLatLon(LatLng latLng) {

      // Stored as Gson JSON so that initMap can read it back as a LatLng; commit writes it
      // synchronously.
      String prefLocValue = gson.toJson(latLng);

      // Write to shared prefs
      sharedPreferences.edit().putString("key_last_map_location", prefLocValue).commit();
   }

   /**
    * Opens or closes the comment view
    */
   private void toggleCommentView() {
      // The state is read from the panel's visibility. On close, the panel stays visible until
      // slideDown ends, so its content does not vanish before the animation plays.
      if (commentWrapper.getVisibility() != View.VISIBLE) {
            commentWrapper.setVisibility(View.VISIBLE);
            commentWrapper.startAnimation(slideUp);
            setOpenCommentsView(true);
      } else {
            // A new listener is set on every close and replaces the previous one.
            slideDown.setAnimationListener(new Animation.AnimationListener() {
               @Override
               public void onAnimationStart(Animation animation) {
               }
               @Override
               public void onAnimationEnd(Animation animation) {

                  commentWrapper.setVisibility(View.GONE);
               }

               @Override
               public void onAnimationRepeat(Animation animation) {

               }
            });
            commentWrapper.startAnimation(slideDown);
            setOpenCommentsView(false);
      }
   }

   /**
    * Shows or hides the appbar and navbar; portrait when shown, landscape when hidden.
    * @param isVisible
    */
   private void showAppAndNavbar(boolean isVisible) {
      getMainActivity().setAppBarVisibility(isVisible);
      getMainActivity().setNavBarVisibility(isVisible);

      if (isVisible) {
         getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else {
         getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }

   }

   /**
    * Hides the viewer and shows only the map. The close button is offered only when an image key
    * exists, so with no image this layout has no button that leads back to the split view.
    * isMapDisplayedFullScreen is not changed here.
    */
   private void maximiseMap() {
      mapjsWrapper.setVisibility(View.GONE);
      lowerPartWrapper.setVisibility(View.VISIBLE);

      openFullscreenMJS.setVisibility(View.GONE);
      closeFullScreenMJS.setVisibility(View.GONE);
      openfullscreenMap.setVisibility(View.GONE);

      if (targetImageKey != null) {
         closeFullScreenMap.setVisibility(View.VISIBLE);
      } else {
         closeFullScreenMap.setVisibility(View.GONE);
      }

      showAppAndNavbar(true);
   }

   /**
    * Moves the marker and displays the image with the given key.
    *
    * @param key The key of the image to display
    */
   public void moveTo(final String key) {
      BrisariaLogger.d(TAG, "moving to image " + key);

      if (key == null) {
         return;
      }

      // Set true either by onPageFinished below or by setCurrentImageUsername when the page calls
      // it.
      if (mjsLoaded) {
         // The page is already loaded, so we can immediately start moving
         moveMJSToImage(key);
      } else {
         // we need to finish loading MJS before we can move to the image
         WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
               mjsLoaded = true;
               moveMJSToImage(key);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

               // open the link that leads to the profile of the user
              if (url.contains(PHOTO)) {
                  getMainActivity().openUri(Uri.parse(HTTPS_WWW_BRISARIA_COM_APP_USER + currentImageUsername));
              }

              return true;
            }
         };

         mapjs.setWebViewClient(webViewClient);
      }

      // maximiseMap makes this button visible only when a key exists, so clicking it leaves the
      // maximised map for the split layout.
      if (closeFullScreenMap.getVisibility() == View.VISIBLE) {
         // We only need to click the minimize button if it's visible to hide the miniMap
         closeFullScreenMap.callOnClick();
      }
   }

   /**
    * Authenticate a user in MJS
    */
   private void authenthicateUserInMJS() {
      //Authenticate user
      if (!mjsAuth) {
         String jwt = BrisariaAccountManager.getInstance().getParameter(BrisariaApplication.getAppContext(), "PARAM_JWT_TOKEN");
         mapjs.loadUrl("javascript:mly.setAuthToken('" + (jwt == null ? null : escapeJsString(jwt)) + "');");
         mjsAuth = true;
      }
   }

   /**
    * Move the current MJS image to an image with the given key.
    *
    * @param key The key of the image to move to
    */
   private void moveMJSToImage(final String key) {

      this.targetImageKey = key;

      authenthicateUserInMJS();

      // The promise's result or error goes to the page console, which the WebChromeClient forwards
      // to the app log.
      final String code = "javascript:mly.moveToKey('" + escapeJsString(key) + "').then(\n" +
            "                function(node) { console.log(node.key); },\n" +
            "                function(error) { console.error(error); });";

      mapjs.loadUrl(code);

      // logging
      LoggingKt.logBusinessEvent(getActivity(), new BusinessEvent.ImageSelected(true, key, isMapDisplayedFullScreen));

      loadComments(key);
   }

   /**
    * Doubles are formatted with %s, that is Double.toString, so 48.1 and 11.5 give
    * mly.moveCloseTo(48.1, 11.5). A failure is only logged to the page console.
    */
   public void moveCloseTo(double lat, double lon) {
      authenthicateUserInMJS();
      mapjs.loadUrl(String.format("javascript:mly.moveCloseTo(%s, %s).catch(function(e) { console.error(\"Failed to CloseTo to key\", e); });", lat, lon));
   }

   @Override
   public void onResume() {
      // It rebinds when the views are null, forwards resume to the MapView, runs map setup again
      // and adds a resize listener. It then reopens the comment panel if it was open before.
      super.onResume();

      if (mapView == null) {
         unbinder = ButterKnife.bind(this, browserRootView);
      }
      mapView.onResume();
      // this will take care of adding location component and loading last known location
      initMapView(null);
      brisariaResize();

      // reopen the comments if they were open before
      if (commentWrapper.getVisibility() != View.VISIBLE && getOpenComments()) {
         toggleCommentView();
      }
   }

   /**
    * On every layout pass of the viewer wrapper, this tells the page to resize. Each call adds one
    * more listener, and none is removed here.
    */
   public void brisariaResize() {
      mapjsWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @Override
         public void onGlobalLayout() {
            if (mapjs != null) {
               mapjs.loadUrl("javascript:mly.resize()");
            }
         }
      });
   }

   @Override
   public String getTitle() {
      return title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   /**
    * This screen starts with the search bar hidden and the search icon and title shown.
    */
   @Override
   public void adjustComponentVisibility() {
      getMainActivity().setSearchBarVisible(false);
      getMainActivity().setSearchIconVisible(true);
      getMainActivity().setAppBarTitleVisible(true);
   }

   @Override
   public String getAppBarTag() {
      return appBarTag;
   }

   public void setAppBarTag(String appBarTag) {
      this.appBarTag = appBarTag;
   }

   @Override
   public void onButtonPressed(View view) {
      BrisariaLogger.d(TAG, "onButtonPressed()");
   }

   @Override
   public int getScreenOrientation() {
       // The last value set by maximiseMJS or equalMJSandMap.
       return orientation;
   }

   @Override
   public boolean onBackPressed() {

      // When MJS is shown fullscreen, go back to MJS and map side by side
      if (closeFullScreenMJS != null && closeFullScreenMJS.getVisibility() == View.VISIBLE) {
         closeFullScreenMJS.callOnClick();
         return true;
      }

      // close the search bar if it is open
      if (getMainActivity().findViewById(R.id.app_bar_search).getVisibility() == View.VISIBLE) {
         getMainActivity().setSearchBarVisible(false);
         getMainActivity().setSearchIconVisible(true);
         getMainActivity().setAppBarTitleVisible(true);
         getMainActivity().setAppBarBackIcon(false);
         return true;
      }
      return false;
   }

   /**
    * Shows the image view and the map together.
    */
   private void equalMJSandMap() {
      if (mapjsWrapper != null) mapjsWrapper.setVisibility(View.VISIBLE);
      if (lowerPartWrapper != null) lowerPartWrapper.setVisibility(View.VISIBLE);

      if (openFullscreenMJS != null) openFullscreenMJS.setVisibility(View.VISIBLE);
      if (closeFullScreenMJS != null) closeFullScreenMJS.setVisibility(View.GONE);

      if (openfullscreenMap != null) openfullscreenMap.setVisibility(View.VISIBLE);
      if (closeFullScreenMap != null) closeFullScreenMap.setVisibility(View.GONE);

      // The comments button is shown only in the split layout; maximiseMJS hides it.
      if (browserRootView != null) browserRootView.findViewById(R.id.openComments).setVisibility(View.VISIBLE);

      orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      showAppAndNavbar(true);
      isMapDisplayedFullScreen = false;

   }

   /**
    * Maximises the MJS view
    */
   private void maximiseMJS() {

      if (mapjsWrapper != null) mapjsWrapper.setVisibility(View.VISIBLE);
      if (lowerPartWrapper != null) lowerPartWrapper.setVisibility(View.GONE);

      if (openFullscreenMJS != null) openFullscreenMJS.setVisibility(View.GONE);
      if (closeFullScreenMJS != null) closeFullScreenMJS.setVisibility(View.VISIBLE);

      if (openfullscreenMap != null) openfullscreenMap.setVisibility(View.GONE);
      if (closeFullScreenMap != null) closeFullScreenMap.setVisibility(View.GONE);

      if (browserRootView != null) browserRootView.findViewById(R.id.openComments).setVisibility(View.GONE);
      orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

      showAppAndNavbar(false);
      isMapDisplayedFullScreen = true;
   }

   /**
    * Allows a user to submit a comment for a particular image
    */
   private void submitComment() {
      new AsyncTask<Void,Void,String>() {
         @Override
         protected void onPreExecute()
         {

         }

         @Override
         protected String doInBackground(Void... params) {


            String urlStr = Utils.HTTPS_A_BRISARIA_COM_V3+ "/images/" + targetImageKey + "/comments?client_id=" + BrisariaApplication.ANDROID_CLIENT_ID;
            HttpClient httpClient = new DefaultHttpClient();
            String jsonSTR = "";
            try {

               String comment = new String(commentView.getText().toString().getBytes(), "UTF-8");

               // An empty comment returns null before any request is made; onPostExecute still
               // runs.
               if (comment.isEmpty())
                  return null;

               HttpPost httppost = new HttpPost(urlStr);
               List<NameValuePair> postParams = new ArrayList<>();
               postParams.add(new BasicNameValuePair("comment", comment));
               UrlEncodedFormEntity ent = new UrlEncodedFormEntity(postParams, HTTP.UTF_8);
               httppost.setEntity(ent);
               httppost.setHeader("Authorization", "Bearer " + BrisariaServerFacade.getJwt(getContext()));
               HttpResponse response = httpClient.execute(httppost);
               StatusLine statusLine = response.getStatusLine();

               // Both 200 OK and 201 Created count as success.
               if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_CREATED) {
                  ByteArrayOutputStream out = new ByteArrayOutputStream();
                  response.getEntity().writeTo(out);
                  jsonSTR = out.toString();
                  out.close();
                  toast(getString(R.string.comment_posted));

                  getMainActivity().runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        getMainActivity();
                        TabbedMainActivity.setText(commentView, "");
                     }
                  });

                  // Add comment to list immediately without doing another server call
                  List<CommentResponse.Comment> cl = (List)commentList.clone();
                  CommentResponse.Comment newComment = new CommentResponse.Comment();
                  newComment.setComment(comment);
                  newComment.setUsername(BrisariaAccountManager.getInstance().getUsername(getContext()));
                  // Formatted with the same commentDateFormat that the adapter and the sort parse,
                  // so the new comment shows a date and sorts correctly.
                  newComment.setCreated_at(CommentResponse.commentDateFormat.format(new Date(System.currentTimeMillis())));
                  cl.add(newComment);
                  loadComments(cl);
               }
               else {
                  // It closes the response stream, toasts the reason and throws, so control
                  // reaches the shared catch and jsonSTR stays "".
                  response.getEntity().getContent().close();
                  String reason = statusLine.getReasonPhrase();
                  toast(String.format(getString(R.string.error_posting_comment), reason));

                  throw new IOException(reason);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
            // Returns the response body on success and "" on a failed request.
            return jsonSTR;
         }
         protected void onPostExecute(String response)
         {
            onBackPressed();
         }
      }.execute();
   }

   /**
    * Posts to the UI thread, so it can be called from doInBackground.
    */
   private void toast(final String message) {
      getMainActivity().runOnUiThread(new Runnable() {
         @Override
         public void run() {
            Toast.makeText(getMainActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
         }
      });
   }

   @Override
   public void onPause() {
      super.onPause();

      mapView.onPause();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // save the key of the image that is shown
      mapView.onSaveInstanceState(outState);
      // onCreateView reads this key to reopen the image once the page has loaded.
      outState.putString(CURRENT_IMAGE_KEY, targetImageKey);
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();

      mapView.onLowMemory();
   }

   /**
    * key must not be null; an empty key keeps the current targetImageKey.
    */
   public void setLocation(LatLng loc, String key) {
      if(!key.isEmpty())
         targetImageKey=key;

      moveMapToLocation(loc);
   }

   /**
    * Called by the page's JavaScript, which runs on a WebView thread rather than the UI thread. It
    * also marks the page as loaded for moveTo.
    */
   @JavascriptInterface
   public void setCurrentImageUsername(String username) {
      this.currentImageUsername = username;
      mjsLoaded = true;
   }

   /**
    * Based on passed value (LatLng), moves the camera of the map to the LatLng location.
    *
    * @param loc
    */
   public void moveMapToLocation(final LatLng loc) {
      mapView.getMapAsync(new OnMapReadyCallback() {
         @Override
         public void onMapReady(@NonNull MapboxMap mapboxMap) {
            getMainActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  ExploreFragment.this.mapboxMap.setCameraPosition(new CameraPosition.Builder()
                        .target(new LatLng(loc)).build());
               }
            });
         }
      });

      String latLngString = gson.toJson(loc);
      PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("key_last_map_location", latLngString).commit();
   }

   public void setTargetLocation(LatLng loc) {
      this.targetLocation = loc;
   }

   public void setTargetImageKey(String targetImageKey) {
      BrisariaLogger.d(TAG, "setting targetImageKey to " + targetImageKey);
      this.targetImageKey = targetImageKey;
   }

   /**
    * When the map is ready, it registers the icon and draws the position, unless the latitude or
    * longitude is exactly 0.0; for example, (0.0, 12.3) draws nothing.
    */
   public void setMapMarker(final LatLng latLng, final float dir) {

      mapView.getMapAsync(mapboxMap -> {
         getMainActivity().runOnUiThread(() -> {
            addIconAsSourceToMap();
            // draw the image position if the location is set
            if (latLng != null && latLng.getLatitude() != 0.0d && latLng.getLongitude() != 0.0d) {
               drawImagePositionLayer(mapStyle, latLng, dir);
            }
         });
      });
   }

   /**
    * Removes the old layer before its source, because a source cannot be removed while a layer
    * uses it. It then adds a point source and a symbol layer rotated by dir degrees.
    */
   private void drawImagePositionLayer(Style loadedMapStyle, LatLng latLng, float dir) {
      if (loadedMapStyle != null) {
         // remove current layer and ID
         if (loadedMapStyle.getLayer(CURRENT_POS_LAYER) != null) {
            loadedMapStyle.removeLayer(CURRENT_POS_LAYER);
         }
         if (loadedMapStyle.getSource(CURRENT_POS) != null) {
            loadedMapStyle.removeSource(CURRENT_POS);
         }
         loadedMapStyle.addSource(new GeoJsonSource(CURRENT_POS,
               Feature.fromGeometry(Point.fromLngLat(latLng.getLongitude(),latLng.getLatitude()))));

         SymbolLayer currentPositionSymbolLayer = new SymbolLayer(CURRENT_POS_LAYER, CURRENT_POS);
         currentPositionSymbolLayer.withProperties(iconImage(CURRENT_POSITION_ICON), iconRotate(dir));

         loadedMapStyle.addLayer(currentPositionSymbolLayer);
      }
   }

   /**
    * An IllegalStateException from getStyle or addImage is ignored, and drawing goes on.
    */
   private void addIconAsSourceToMap() {
      try {
         Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_current_position);
         mapboxMap.getStyle().addImage(CURRENT_POSITION_ICON, bm);
      } catch (IllegalStateException e) {
      }
   }

   /**
    * When a user presses the search icon in the appbar, show the search bar
    */
   public void onSearchIconClicked(View view) {
      // Only shows the search bar; onBackPressed hides it again.
      getMainActivity().setSearchBarVisible(true);
   }

   /**
    * Based on the passed value, it loads all comments linked with an image identified by a
    * Brisaria key.
    */
   private void loadComments(String imageKey) {

      new AsyncTask<String,Void,Void>() {

         @Override
         protected Void doInBackground(String... params) {
            try {
               String jsonStr = BrisariaServerFacade.getCommentsForImage(imageKey, getContext());
               List<CommentResponse.Comment> comments = new Gson().fromJson(jsonStr, new TypeToken<List<CommentResponse.Comment>>() {}.getType());

               // Oldest first, so that scrolling to the last row shows the newest comment. A pair
               // containing an unparseable date compares as equal.
               Collections.sort(comments, (o1, o2) -> {

                  try {
                     long o1Time = CommentResponse.commentDateFormat.parse(o1.getCreated_at()).getTime();
                     long o2Time = CommentResponse.commentDateFormat.parse(o2.getCreated_at()).getTime();

                     return Long.compare(o1Time, o2Time);

                  } catch (ParseException e) {
                     BrisariaLogger.d(TAG,"Comment string parse error");
                  }
                  return 0;
               });

               loadComments(comments);
            } catch (Exception e) {
               e.printStackTrace();
            }
            return null;
         }
      }.execute(imageKey);
   }

   /**
    * Shows the given comments in the list
    *
    * @param comments All comments for this image
    */
   private void loadComments(List<CommentResponse.Comment> comments) {
      // Runs on the UI thread. The count and the list are shown only when there are comments; the
      // adapter is then refilled from commentList.
      getMainActivity().runOnUiThread(() -> {
         commentList.clear();
         commentList.addAll(comments);
         if (commentList.size() > 0) {
            mCommentCount.setText((  commentList.size() > 0) ? commentList.size() + "" : "");
            browserRootView.findViewById(R.id.comment_List).setVisibility(View.VISIBLE);
            browserRootView.findViewById(R.id.comment_count_wrapper).setVisibility(View.VISIBLE);
         } else {
            browserRootView.findViewById(R.id.comment_count_wrapper).setVisibility(View.GONE);
            browserRootView.findViewById(R.id.comment_List).setVisibility(View.GONE);
         }

         commentArrayAdapter.clear();
         commentArrayAdapter.addAll(commentList);
         commentArrayAdapter.notifyDataSetChanged();
         // Posted so that the selection applies after the list has taken the new data; with no
         // comments the index is -1.
         commentListView.post(() -> commentListView.setSelection(commentArrayAdapter.getCount() - 1));
      });
   }


   /**
    * Updates the key and reloads comments without moving the viewer.
    */
   public void imageLoaded(String imageKey) {
      targetImageKey = imageKey;
      loadComments(imageKey);
   }

   public void onPageLoaded() {
      BrisariaLogger.d(TAG, "page loaded");
      // String.format turns a null key into the text null, so the call becomes loadMJS('null').
      mapjs.loadUrl(String.format("javascript:loadMJS('%s');", targetImageKey == null ? null : escapeJsString(targetImageKey)));
   }

   /**
    * Escapes a value for use inside a quoted JavaScript string literal in a javascript: URL.
    */
   private static String escapeJsString(String value) {
      StringBuilder sb = new StringBuilder(value.length());
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         if (Character.isLetterOrDigit(c) && c < 0x80 || c == '-' || c == '_' || c == '.') {
            sb.append(c);
         } else {
            sb.append(String.format("\\u%04x", (int) c));
         }
      }
      return sb.toString();
   }


   public boolean getOpenComments() {
      // onResume reads this to decide whether to reopen the panel.
      return openCommentsView;
   }

   public void setOpenCommentsView(boolean openCommentsView) {
      this.openCommentsView = openCommentsView;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
   }
}
