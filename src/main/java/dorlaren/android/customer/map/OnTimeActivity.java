/*
 * Shows a transit map: loaders fetch map setup data, route shapes with their stops, and live
 * vehicle positions, which are drawn as polylines and markers. Startup goes onCreate, an optional
 * OAuth dialog, then normalCreate, whose setup loader result reaches postInitializationCreate
 * through MyHandler message 4 and starts the route and vehicle loaders. onLoadFinished applies
 * each result or posts numbered MyHandler messages for dialogs and failures. Two Timer chains
 * re-force the vehicle and route loaders on the UI thread; pausing or stopping cancels them and
 * onResume rebuilds them. Routes live in parallel arrays indexed by route position, and
 * myGeoLocatedStops indexes stop offsets.
 */
package dorlaren.android.customer.map;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import dorlaren.android.customer.map.animation.LatLngInterpolator;
import dorlaren.android.customer.map.animation.MarkerAnimation;
import dorlaren.android.customer.map.animation.RotationInterpolator;
import dorlaren.android.customer.map.art.ColorPicker;
import dorlaren.android.customer.map.fragment.AuthenticationFailureFragment;
import dorlaren.android.customer.map.fragment.NotificationDialogFragment;
import dorlaren.android.customer.map.fragment.NotificationsDialogFragment;
import dorlaren.android.customer.map.fragment.OAuthWebViewDialogFragment;
import dorlaren.android.customer.map.fragment.RouteListDialogFragment;
import dorlaren.android.customer.map.fragment.ServerConnectionFailureDialogFragment;
import dorlaren.android.customer.map.fragment.StopListDialogFragment;
import dorlaren.android.customer.map.fragment.StopTimesDialogFragment;
import dorlaren.android.customer.map.fragment.VehicleInfoDialogFragment;
import dorlaren.android.customer.map.fragment.WalkingOrDrivingDirectionsListDialogFragment;
import dorlaren.android.customer.map.loaders.CustomerMapInitializationAsyncLoader;
import dorlaren.android.customer.map.loaders.ExceptionHandlingAsyncLoader;
import dorlaren.android.customer.map.loaders.ForecastingUpdateRequestInfoAsyncLoader;
import dorlaren.android.customer.map.loaders.GetNotificationsAsyncLoader;
import dorlaren.android.customer.map.loaders.SimpleRoutesDataAsyncLoader;
import dorlaren.android.customer.map.loaders.VehiclePositionAsyncLoader;
import dorlaren.android.customer.map.loaders.VersionCheckAsyncLoader;
import dorlaren.android.customer.map.shared.ClientMap;
import dorlaren.android.customer.map.shared.CustomerMapInitializationData;
import dorlaren.android.customer.map.shared.ForecastingUpdateResponse;
import dorlaren.android.customer.map.shared.FormattedStopSchedule;
import dorlaren.android.customer.map.shared.GeoLocatedNameAndExternalSystemId;
import dorlaren.android.customer.map.shared.GeoLocatedStop;
import dorlaren.android.customer.map.shared.MapDisplayVehicle;
import dorlaren.android.customer.map.shared.RequiredVersion;
import dorlaren.android.customer.map.shared.SimpleRoute;
import dorlaren.android.customer.map.shared.SimpleRouteStop;
import dorlaren.android.customer.map.shared.VehicleOnRoute;

/**
 * OnTime client. Displays the vehicles on a map, along with
 * stops depending on the routes.
 */
public class OnTimeActivity extends Activity implements LoaderManager.LoaderCallbacks<Object>,
		RouteListDialogFragment.RouteListListener, StopListDialogFragment.StopListListener,
		AuthenticationFailureFragment.AuthenticationFailureOKSelectedListener,
		ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener,
		StopTimesDialogFragment.StopTimesDialogListener,
		WalkingOrDrivingDirectionsListDialogFragment.WalkingOrDrivingDirectionsListener,
		GoogleMap.OnMarkerClickListener,
		VehicleInfoDialogFragment.VehicleInfoDialogListener,
		NotificationsDialogFragment.NotificationsListener
	, OAuthWebViewDialogFragment.OAuthDialogListener
{
	/**
	 * Set in normalCreate by asking the package manager whether any activity handles a
	 * google.navigation: URI, then passed to the stop times dialog.
	 */
	private boolean googleNavigationInstalled = false;
	/**
	 * Stays true until the first onResume that passes the Play Services check, so that resume does
	 * not open notifications that rebuildScreenLayout opens on the first load.
	 */
	private boolean justCreated = true;
	/**
	 * Parsed from a string resource in normalCreate and sent to the vehicle, forecasting and setup
	 * loaders.
	 */
	private Long companyLocationId = 0L;
	private CustomerMapInitializationData customerMapInitializationData;
	private Long appId;
	private String bundleIdentifier;
	private String clientName = null;
	private String tdsUser;
	/**
	 * Static and decoded again in every normalCreate; used as default vehicle icons and as
	 * templates that alterBitmap tints once per route.
	 */
	private static Bitmap DIRECTION_UP;
	private static Bitmap DIRECTION_DOWN;
	private Bitmap STOP_BITMAP;
	private RequiredVersion requiredVersion;
	private int currentVersionCode;
	private SharedPreferences mPrefs;
	/**
	 * Camera state restored from preferences in normalCreate; the string copies of the centre are
	 * kept so buildRouteAndStopOverlays can tell a saved centre from the default one by string
	 * comparison.
	 */
	private int googleMapType;
	private String googleCenterLatString;
	private double googleCenterLat;
	private String googleCenterLonString;
	private double googleCenterLon;
	private float googleZoom;
	private float googleTilt;
	private boolean googleMyLocation;
	/**
	 * routeOverlays[i][j] is polyline j of route i, where i is the same index used by
	 * mySimpleRoutes, routeNames and routeSelections; all lines are drawn once and only their
	 * visibility changes.
	 */
	private Polyline[][] routeOverlays;
	private String[] routeNames;
	private boolean[] routeSelections;
	/**
	 * External ids of the visible routes, read by onCreateLoader when the vehicle loader is
	 * created; starts empty so that loader can be built before any route is known.
	 */
	private long[] selectedRoutes = new long[0];
	private SimpleRoute[] mySimpleRoutes = null;
	/**
	 * Name of the route picked in a selection screen; null means none picked yet, which decides
	 * between opening the route or the stop selection screen.
	 */
	private String selectedRoute;
	/**
	 * True when the loaded routes hold at least one line segment; the vehicle timer is only
	 * started while this is true.
	 */
	private boolean hasRoutes = false;
	/**
	 * Visible stops, sorted whenever a stop is added; the index into this list is the stop offset
	 * handed between dialogs, accessible-mode screens and loaders.
	 */
	private List<GeoLocatedStop> myGeoLocatedStops = new ArrayList<GeoLocatedStop>();
	private List<MapDisplayVehicle> myVehicles = new ArrayList<MapDisplayVehicle>();
	/**
	 * Both timers are null while paused or stopped; the timer callbacks check for null to end
	 * their rescheduling chain.
	 */
	private Timer myTimer;
	private Timer routeTimer;
	/**
	 * Static, so it outlives a single activity instance; null until taken from a resource, a saved
	 * client name or the client location screen.
	 */
	private static Long mapId;
	/**
	 * Current Firebase topic, built as app_id + '_' + mapId; it is unsubscribed before another is
	 * subscribed so only one map's messages arrive.
	 */
	private String topic = null;
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	/**
	 * Activity request codes, loader ids and menu ids; loader ids also travel in the "loader"
	 * extra of failure dialogs so a retry can restart the matching loader.
	 */
	private static final int ROUTE_SELECTION_ACTIVITY = 63;
	private static final int CLIENT_LOCATION_ACTIVITY = 22;
	private static final int VEHICLE_POSITION_DATA_LOADER = 98;
	private static final int ADA_ROUTE_SELECTION_ACTIVITY = 64;
	private static final int ADA_STOP_SELECTION_ACTIVITY = 65;
	private static final int ADA_STOP_TIMES_ACTIVITY = 66;
	private static final int GET_NOTIFICATIONS_LOADER = 48;
	private static final int SIMPLE_ROUTES_DATA_LOADER = 99;
	private static final int MY_PERMISSIONS_REQUEST_LOCATION = 45;
	private static final int REQUIRED_VERSION_LOADER = 47;
	public static final int FORECASTING_UPDATE_REQUEST_LOADER = 77;
	public static final int CUSTOMER_MAP_INITIALIZATION_LOADER = 49;
	private static final int MENU_TRAFFIC = 4;
	private static final int MENU_SATELLITE = 7;
	private static final int MENU_MY_LOCATION = 8;
	private static final int MENU_LOCATION = 6;
	private static final int MENU_ROUTE =5;
	private static final int MENU_NOTIFICATIONS = 2;
	private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 95;
	private static final int MENU_SAMPLES = 2;
	/**
	 * Epoch milliseconds of the last forced load; 0 makes the next check schedule a load after 100
	 * ms.
	 */
	private long lastTimerRun = 0;
	private long lastRouteTimerRun = 0;

	/**
	 * Offset into myGeoLocatedStops kept across accessible-mode screens so refresh, directions and
	 * back navigation reuse the same stop.
	 */
	private int stopOffset;
	/**
	 * currentView is "ada" while accessible-mode screens lead and "map" once the user asked for
	 * the map; prevView names the last accessible-mode screen so cancel and back can reopen it.
	 */
	private String currentView;
	private String prevView;
	public static final String SHOW_NOTIFICATION = "dorlaren.android.customer.map.OnTimeActivity.SHOW_NOTIFICATION";
    // handler for map and other operations
	private MyHandler handler;
    private WebView webView;
    /**
     * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, which still fits in int before widening to long.
     */
    private final long oneWeekinMillis = 1000 * 60 * 60 * 24 * 7;

	public OnTimeActivity() {
		super();
		handler = new MyHandler(this);
	}

	/**
	 * Registered in normalCreate through createAndRegisterIntentReceiver and unregistered in
	 * onDestroy.
	 */
	private MyBroadCastReceiver broadCastReceiver;

	/**
	 *
	 * Takes two colors (base and blend) with the same alpha value and
	 * 	does a color burn on each channel separately.
	 */
	private int channelBlendColorBurn(int base, int blend) {
		// Each channel is 0..255; for base 200 and blend 100: (55 << 8) / 100 = 140, 255 - 140 =
		// 115; results below 0 clamp to 0, and a blend of 0 returns 0.
		return (blend != 0) ? (Math.max(0, 255 - (((255 - base) << 8) / blend))) : blend;
	}

	/**
	 * Takes two colors (base and blend) with the same alpha value and
	 * 	does a color burn on each channel separately.
	 * Then takes the result and blends it with base color based on factor alpha.
	 */
	private int channelBlendAlphaF(int base, int blend, float alpha)
	{
		// Burns the channel first, then mixes the burned value back with the untouched base using
		// the blend colour's alpha as the weight.
		return channelBlendAlpha(channelBlendColorBurn(base, blend), base, alpha);
	}

	/**
	 * @param bitmap original bitmap. Colors are blended with blendedColor
	 * @param blendedColor color to use when altering the bitmap
	 * @return altered bitmap
	 */
	private  Bitmap alterBitmap(Bitmap bitmap, int blendedColor) {
		// Works on a copied pixel array and returns a new bitmap, leaving the input bitmap
		// unchanged so the shared arrow templates can be tinted again for the next route.
		int	h = bitmap.getHeight();
		int	w = bitmap.getWidth();

		// extract blend color channels
		int bR = Color.red(blendedColor);
		int bG = Color.green(blendedColor);
		int bB = Color.blue(blendedColor);

		// extract alpha value from blend color
		float alpha = (float)(Color.alpha(blendedColor)/255.0);

		// get original image pixels
		int[] pixels = new int[w*h];
		int[] newPixels = new int[w*h];

		// Row stride equals the width, so pixel (x, y) sits at y * w + x, the same index used
		// below.
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

		// iterate over the image and apply a blending mode, keeping each pixel's alpha
		for (int y=0 ; y<h ; ++y){
			for (int x=0 ; x<w ; ++x){
				int i = (y * w) + x;
				// extract source color channels
				int sR = Color.red(pixels[i]);
				int sG = Color.green(pixels[i]);
				int sB = Color.blue(pixels[i]);

				// apply color burn blending mode & alpha to each channel to get destination color channels
				int dR = channelBlendAlphaF(sR, bR, alpha);
				int dG = channelBlendAlphaF(sG, bG, alpha);
				int dB = channelBlendAlphaF(sB, bB, alpha);

				// set new color pixel
				newPixels[i] = Color.argb(Color.alpha(pixels[i]), dR, dG, dB);
			}
		}
		// Here's the final image.
		return Bitmap.createBitmap( newPixels, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Linear mix: alpha 1 returns burned, alpha 0 returns original; with burned 115, original 200
	 * and alpha 0.5 it gives 57.5 + 100 = 157.5, truncated to 157.
	 */
	private int channelBlendAlpha(int burned, int original, float alpha)	{
		return (int) ((burned * alpha) + (1 - alpha) * original);
	}

	/*
	 * Setup the map from the dynamically created map fragment, if it exists.
	 */
	private void getMapAsync(OnMapReadyCallback onMapReadyCallback) {
		// Looks the map up by the "MapFragment" tag; with no fragment nothing is configured and
		// the callback is never run.
		MapFragment mapFragment = (MapFragment) this.getFragmentManager().findFragmentByTag("MapFragment");
		if (mapFragment != null) {
			// The synchronous map is cached and set up here as well, so getMap and marker clicks
			// work before the async callback fires.
			map = mapFragment.getMap();
			mapFragment.getMapAsync(onMapReadyCallback);
			// Show my location on the map
			map.setMyLocationEnabled(googleMyLocation);
			// Map UI settings
			UiSettings settings = map.getUiSettings();
			settings.setZoomControlsEnabled(true);
			settings.setCompassEnabled(true);
			settings.setMyLocationButtonEnabled(googleMyLocation);
			// Set Marker Listener
			map.setOnMarkerClickListener(this);
		}
	}

	private GoogleMap map;

	/**
	 * Lazily caches the map on first use; returns null while the map fragment has not been added
	 * yet, so callers that run early can fail on the result.
	 */
	private GoogleMap getMap() {
		if (map == null) {
			MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentByTag("MapFragment");
			if (mapFragment != null) {
				map = mapFragment.getMap();
				map.setMyLocationEnabled(googleMyLocation);
				UiSettings settings = map.getUiSettings();
				settings.setZoomControlsEnabled(true);
				settings.setCompassEnabled(true);
				settings.setMyLocationButtonEnabled(googleMyLocation);
				// Set Marker Listener
				map.setOnMarkerClickListener(this);
			}
		}
		return map;
	}

	private void buildMainScreenLayout()
	{
		// Add the map fragment if it does not already exist
		MapFragment mapFragment = (MapFragment) this.getFragmentManager().findFragmentByTag("MapFragment");
		if (mapFragment == null) {
			// Create the Google Map
			if (googleMapType != -1) {
				// Setup the map
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(googleCenterLat, googleCenterLon)).zoom(googleZoom)
						.tilt(googleTilt).build();
				// Map options
				GoogleMapOptions mapOptions = new GoogleMapOptions();
				mapOptions.camera(cameraPosition);
				mapOptions.mapType(googleMapType);
				mapFragment = MapFragment.newInstance(mapOptions);
			} else {
				mapFragment = new MapFragment();
			}
			final FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.fragmentHolder, mapFragment, "MapFragment");
			// commit schedules the transaction, so lookups by tag right after this call may not
			// see the fragment yet.
			ft.commit();
		}
	}

	private void showRoutes() {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction. We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		if (getRouteNames() != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Remove the prior fragment, if it exists
			Fragment prior = this.getFragmentManager().findFragmentByTag("routeListDialog");
			if (prior != null) {
				ft.remove(prior);
			}
			// Create a new fragment and show it
			Bundle args = new Bundle();
			args.putStringArray("routeNames", getRouteNames());
			args.putBooleanArray("routeSelections", getRouteSelections());
			DialogFragment newFragment = new RouteListDialogFragment();
			newFragment.setArguments(args);
			newFragment.show(ft, "routeListDialog");
		}
	}

	private void showStops() {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction. We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		if (getStopNames() != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentByTag("MapFragment");
			// The stop list is only shown when the map fragment exists; its picks arrive in
			// onStopListStopSelected as an offset into myGeoLocatedStops.
			if (mapFragment != null) {
				// Remove the prior fragment, if it exists
				Fragment prior = this.getFragmentManager().findFragmentByTag("stopListDialog");
				if (prior != null) {
					ft.remove(prior);
				}
				// Create a new fragment and show it
				Bundle args = new Bundle();
				args.putStringArray("stopNames", getStopNames());
				DialogFragment newFragment = new StopListDialogFragment();
				newFragment.setArguments(args);
				newFragment.show(ft, "stopListDialog");
			}
		}
	}

	private void showNotification(String message) {
		NotificationManager nMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears this app's status bar notifications before the same message is shown as an in-app
		// dialog.
		nMgr.cancelAll();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentByTag("MapFragment");
		if (mapFragment != null) {
			// Remove the prior fragment, if it exists
			Fragment prior = this.getFragmentManager().findFragmentByTag("notificationDialog");
			if (prior != null) {
				ft.remove(prior);
			}
			// Create a new fragment and show it
			NotificationDialogFragment newFragment = new NotificationDialogFragment();
			Bundle args = new Bundle();
			args.putString("message", message);
			newFragment.setArguments(args);
			newFragment.show(ft, "notificationDialog");
		}
	}

	private void showNotifications() {
		// Initialize the loader or restart the loader, depending on whether it exists or not
		Loader<Object> loader = getLoaderManager().getLoader(GET_NOTIFICATIONS_LOADER);
		// An existing loader is restarted so every request fetches fresh notifications; the first
		// request creates it. The result arrives in onLoadFinished and becomes message 5.
		if (loader != null) {
			getLoaderManager().restartLoader(GET_NOTIFICATIONS_LOADER, null, this);
		} else {
			getLoaderManager().initLoader(GET_NOTIFICATIONS_LOADER, null, this);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of ClientLocationActivity, which carries the chosen mapId and client name.
		if (requestCode == CLIENT_LOCATION_ACTIVITY) // Get the Selected Clients Maps
		{
			if (resultCode == RESULT_OK) {
				SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				String existingClientName = prefs.getString(getString(R.string.prefs_client_name), "");
				mapId = data.getLongExtra("mapId", 0L);
				String clientName = data.getStringExtra(getString(R.string.prefs_client_name));
				editor.putLong(getString(R.string.prefs_company_location_id), companyLocationId);
				editor.putString(getString(R.string.prefs_client_name), clientName); // For display purposes
				// An empty saved client name means this is the first pick, so there is nothing to
				// reset; otherwise the map changed and old overlays, vehicles and camera must go.
				if (existingClientName.equals("")) {
					// Already have map, just commit, we are ok
					editor.apply();
				} else { // Need to reset everything, we have changed locations (maps)
					this.removeRouteAndStopOverlays();
					this.removeVehicles();
					editor.remove(getString(R.string.prefs_google_center_lat));
					editor.remove(getString(R.string.prefs_google_center_lon));
					// Resetting the centre strings to the default strings makes
					// buildRouteAndStopOverlays zoom to the new map's routes instead of keeping
					// the old camera.
					googleCenterLat = Double.valueOf(getString(R.string.default_lat_string));
					googleCenterLatString = getString(R.string.default_lat_string);
					googleCenterLon = Double.valueOf(getString(R.string.default_lon_string));
					googleCenterLonString = getString(R.string.default_lon_string);
					editor.remove(getString(R.string.prefs_google_zoom_level));
					editor.remove(getString(R.string.prefs_google_tilt));
					editor.apply();
					googleZoom = 10;
					googleTilt = 0;
					// Destroying both loaders makes the initLoader calls in rebuildScreenLayout
					// create fresh loaders for the new mapId instead of reusing the old map's
					// ones.
					this.getLoaderManager().destroyLoader(SIMPLE_ROUTES_DATA_LOADER);
					this.getLoaderManager().destroyLoader(VEHICLE_POSITION_DATA_LOADER);
				}
				rebuildScreenLayout();

				if (getResources().getBoolean(R.bool.enable_push_services)) {
					// Unregister
					if (topic != null) {
						FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
					}
					// Switches the push topic to the new map: the old topic is dropped and app_id
					// + '_' + mapId is subscribed.
					topic = getString(R.string.app_id) + '_' + mapId.toString();
					// Register
					FirebaseMessaging.getInstance().subscribeToTopic(topic);
				}
			} else {
				SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
				// Cancelling with no company location id ever saved leaves the user with no map,
				// so the activity hands over to FinActivity and closes.
				if (prefs.getLong(getString(R.string.prefs_company_location_id), 0) == 0) {
					startActivity(new Intent(this, FinActivity.class).setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
				}
			}
			// The same OK result may also carry a route name and an updated selection array, which
			// are applied after the map reset.
			if (resultCode == RESULT_OK) {
				selectedRoute = data.getStringExtra(getResources().getString(R.string.prefs_route_name));
				getActionBar().setTitle(selectedRoute);
				setRouteSelections(data.getBooleanArrayExtra("updatedRouteSelections"));
			}
		} else if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
			// User did not recover.
			if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(this,
						"Google Play Services must be installed.",
						Toast.LENGTH_SHORT).show();
				finish();
			}
			return;
		} else if (requestCode == ROUTE_SELECTION_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				selectedRoute = data.getStringExtra(getResources().getString(R.string.prefs_route_name));
				getActionBar().setTitle(selectedRoute);
				setRouteSelections(data.getBooleanArrayExtra("updatedRouteSelections"));
			}
		} else if (requestCode == ADA_ROUTE_SELECTION_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				// Accessible route screen results: show the map, open notifications, or apply the
				// chosen route and go on to stop selection.
				Boolean showMap = data.getBooleanExtra("showMap", false);
				Boolean showNotifications = data.getBooleanExtra("showNotifications", false);
				prevView = "adaRouteSelection";
				if (showMap) {
					currentView = "map";
				} else if (showNotifications) {
					showNotifications();
				} else {
					selectedRoute = data.getStringExtra(getResources().getString(R.string.prefs_route_name));
					getActionBar().setTitle(selectedRoute);
					// setRouteSelections returns false when a route slot in mySimpleRoutes is
					// null, in which case the route screen is shown again with no route chosen.
					if (!setRouteSelections(data.getBooleanArrayExtra("updatedRouteSelections"))) {
						selectedRoute = null;
						Intent stopIntent = new Intent(this, ADARouteSelectionActivity.class);
						stopIntent.putExtra("routeNames", routeNames);
						startActivityForResult(stopIntent, ADA_ROUTE_SELECTION_ACTIVITY);
						return;
					}
					// stopNames was rebuilt by setRouteSelections just above, so the stop screen
					// lists only stops of the chosen routes, in myGeoLocatedStops order.
					Intent stopIntent = new Intent(this, ADAStopSelectionActivity.class);
					stopIntent.putExtra("stopNames", stopNames);
					startActivityForResult(stopIntent, ADA_STOP_SELECTION_ACTIVITY);
				}
			}
		} else if (requestCode == ADA_STOP_SELECTION_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				Boolean goBack = data.getBooleanExtra("goBack", false);
				// The offset indexes myGeoLocatedStops and is kept for later refresh, directions
				// and back navigation.
				stopOffset = data.getIntExtra("stopOffset", 0);
				Boolean showMap = data.getBooleanExtra("showMap", false);
				Boolean showNotifications = data.getBooleanExtra("showNotifications", false);
				prevView = "adaStopSelection";
				if (showMap) {
					currentView = "map";
				} else if (showNotifications) {
					showNotifications();
				} else if (goBack) {
					selectedRoute = null;
					Intent stopIntent = new Intent(this, ADARouteSelectionActivity.class);
					stopIntent.putExtra("routeNames", routeNames);
					startActivityForResult(stopIntent, ADA_ROUTE_SELECTION_ACTIVITY);
				} else {
					// Picking a stop starts the forecasting loader for it; its result later opens
					// ADAStopTimesActivity through message 3.
					onStopListStopSelected(stopOffset);
				}
			}
		} else if (requestCode == ADA_STOP_TIMES_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				Boolean goBack = data.getBooleanExtra("goBack", false);
				Boolean showMap = data.getBooleanExtra("showMap", false);
				Boolean showNotifications = data.getBooleanExtra("showNotifications", false);
				Boolean getDirections = data.getBooleanExtra("getDirections", false);
				// Checked in order: map, notifications, back to stop list, directions, refresh;
				// refresh simply re-requests the same stop's times.
				Boolean refresh = data.getBooleanExtra("refresh", false);
				prevView = "adaStopTimes";
				if (showMap) {
					currentView = "map";
				} else if (showNotifications) {
					showNotifications();
				} else if (goBack) {
					getActionBar().setTitle(selectedRoute);
					Intent stopIntent = new Intent(this, ADAStopSelectionActivity.class);
					stopIntent.putExtra("stopNames", stopNames);
					startActivityForResult(stopIntent, ADA_STOP_SELECTION_ACTIVITY);
				} else if (getDirections) {
					onStopTimesNavigationSelected(stopOffset);
				} else if (refresh) {
					onStopListStopSelected(stopOffset);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ontime_menu, menu);

		// Add Notification panel Option - only when push services are enabled
		if (getResources().getBoolean(R.bool.enable_push_services)) {
			menu.add(0,MENU_NOTIFICATIONS, 0, R.string.notification_title);
		}

		// Add Route Selection Option - only when the route selector page is enabled
		if (getResources().getBoolean(R.bool.show_route_selector_page)) {
			menu.add(0, MENU_ROUTE, 0, R.string.change_route);
			// When the route selector page is enabled, a plain menu item replaces the route_menu
			// item from the XML menu.
			menu.removeItem(R.id.route_menu);
		}

		// Add Location Option - Only used if the map is not fixed to a specific map id
		if (getResources().getString(R.string.app_map_id) == null
				|| getResources().getString(R.string.app_map_id).equals("")) {
			menu.add(0, MENU_LOCATION, 0, R.string.change_location).setIcon(android.R.drawable.ic_menu_preferences);
		}

		// Add Traffic Option
		menu.add(0, MENU_TRAFFIC, 0, "Traffic").setCheckable(true);
		
		// Add Satellite Option
		MenuItem satellite = menu.add(0, MENU_SATELLITE, 0, "Satellite").setCheckable(true);
		// The satellite check mark mirrors the restored map type so toggling starts from the right
		// state.
		if (googleMapType == GoogleMap.MAP_TYPE_SATELLITE)
		{
			satellite.setChecked(true);
		}
		
		// Add My Location Option
		MenuItem menuItem = menu.add(0,MENU_MY_LOCATION,0,"My Location").setCheckable(true);
		menuItem.setChecked(googleMyLocation);
		// Kept so onRequestPermissionsResult can tick the item after the user grants location
		// access.
		myLocationMenuItem = menuItem;
		
		// Before this runs refreshMenuItem is null and setRefreshing does nothing.
		refreshMenuItem = menu.findItem(R.id.mail_refresh);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		if (menuId == MENU_TRAFFIC) {
			// Traffic is toggled on the live map only and is not saved to preferences.
			if (item.isChecked())
			{
				item.setChecked(false);
				getMap().setTrafficEnabled(false);
			} else {
				item.setChecked(true);
				getMap().setTrafficEnabled(true);
			}
			return true;
		} else if (menuId == MENU_SATELLITE) {
			
			// The map type is applied at once and saved so the next map fragment is created with
			// it.
			SharedPreferences.Editor editor = mPrefs.edit();
			if (item.isChecked())
			{
				googleMapType = GoogleMap.MAP_TYPE_NORMAL;
				item.setChecked(false);
			} else {
				googleMapType = GoogleMap.MAP_TYPE_SATELLITE;
				item.setChecked(true);
			}
			getMap().setMapType(googleMapType);
			editor.putInt(getString(R.string.prefs_google_map_type), googleMapType);
			editor.apply();
			return true;
		} else if (menuId == MENU_MY_LOCATION) {
			SharedPreferences.Editor editor = mPrefs.edit();
			// The requested state is stored before the permission check; if access is then denied,
			// onRequestPermissionsResult sets it back to false.
			googleMyLocation = !item.isChecked();
			if (googleMyLocation)
			{
				if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			      // You can use the API that requires the permission.
					getMap().setMyLocationEnabled(true);
					item.setChecked(true);
					getMap().getUiSettings().setMyLocationButtonEnabled(true);
					editor.putBoolean(getString(R.string.prefs_google_my_location), true);
					editor.apply();
				} else {
					// The outcome arrives in onRequestPermissionsResult under
					// MY_PERMISSIONS_REQUEST_LOCATION, which finishes enabling the layer.
					ActivityCompat.requestPermissions(this,
           		                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
           		                MY_PERMISSIONS_REQUEST_LOCATION);
				}
			}
			else
			{
				getMap().setMyLocationEnabled(false);
				item.setChecked(false);
				getMap().getUiSettings().setMyLocationButtonEnabled(false);
				editor.putBoolean(getString(R.string.prefs_google_my_location), false);
				editor.apply();
			}
			return true;
		} else if (menuId == MENU_ROUTE) {
			// The route screen reports back under ROUTE_SELECTION_ACTIVITY with a route name and
			// an updated selection array.
			Intent intent = new Intent(this, RouteSelectionActivity.class);
			intent.putExtra("routeNames", routeNames);
			startActivityForResult(intent, ROUTE_SELECTION_ACTIVITY);
			return true;
		} else if (menuId == MENU_LOCATION) {
			// Unregister
			if (getResources().getBoolean(R.bool.enable_push_services)) {
				// The old topic is dropped now; onActivityResult subscribes the new map's topic
				// only on an OK result.
				if (topic != null) {
					FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
				}
			}
			Intent intent = new Intent(this, ClientLocationActivity.class);
			// Requires customerMapInitializationData, which exists once the setup loader has
			// finished or state was restored.
			intent.putParcelableArrayListExtra("clientMaps", customerMapInitializationData.getClientMaps());
			startActivityForResult(intent, CLIENT_LOCATION_ACTIVITY);
			return true;
		} else if (menuId == MENU_NOTIFICATIONS) {
			this.showNotifications();
			return true;
		} else if (menuId == R.id.stop_menu) {
			this.showStops();
			return true;
		} else if (menuId == R.id.mail_refresh) { // Need to change this to refresh, but users were used to the mail icon, so left the same as the menu option
			// Restarts the vehicle timer chain so a forced load happens about 100 ms later.
			this.refreshVehicles();
			return true;
		} else if (menuId == R.id.route_menu) {
			this.showRoutes();
			return true;
		} else {
			return false;
		}
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode,
        @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            		// Granting permission does the same work as the menu path: enable the layer
            		// and button, tick the item and save the choice.
            		SharedPreferences.Editor editor = mPrefs.edit();
        			getMap().setMyLocationEnabled(true);
    				myLocationMenuItem.setChecked(true);
    				getMap().getUiSettings().setMyLocationButtonEnabled(true);
    				editor.putBoolean(getString(R.string.prefs_google_my_location), true);
    				editor.apply();
                } else {
                    googleMyLocation = false;
                }
            }
        }
    }

	@Override
	public void onRouteSelectionOKButtonPressed(boolean[] currentSelections, boolean[] updatedSelections) {
		// The dialog hands over the full selection array; setRouteSelections diffs it against
		// routeSelections.
		setRouteSelections(updatedSelections);
	}

	@Override
	public void onRouteSelectionPressed(int selected) {
		// Single-pick mode: picking index 2 of four routes gives [false, false, true, false],
		// which hides every other route.
		boolean[] updatedSelections = new boolean[routeSelections.length];
		for (int i = 0; i < updatedSelections.length; i++)
		{
			if (i == selected)
				updatedSelections[i] = true;
			else
				updatedSelections[i] = false;
		}
		setRouteSelections(updatedSelections);
	}

	@Override
	public void onRouteSelectionCanceled() {
	}

	/**
	 * Uses the stop's first active route and the first name entry stored for that route; a stop
	 * only becomes visible through addStopsForRoute, which adds at least one active route first.
	 */
	private void commonStopSelectedHandling(int stopOffset, GeoLocatedStop geoLocatedStop) {
		Long routeId = geoLocatedStop.getActiveRoutes().get(0);
		// The per-route list in getGlnsMap is created in buildRouteAndStopOverlays with one entry
		// the first time a route meets that stop.
		GeoLocatedNameAndExternalSystemId geoLocatedNameAndExternalSystemId = geoLocatedStop.getGlnsMap().get(routeId).get(0);
		this.showStopTimes(stopOffset, geoLocatedNameAndExternalSystemId);
	}

	@Override
	public void onStopListStopSelected(int offset) {
		// The offset must index myGeoLocatedStops, which holds the list the stop dialogs and
		// screens were built from.
		commonStopSelectedHandling(offset, myGeoLocatedStops.get(offset));
	}

	@Override
	public void onStopListCanceled() {
		
	}
	
	@Override
	public void onNotificationsCanceled() {
		// Only acts in accessible mode: it reopens the screen named by prevView, or with no
		// history picks route or stop selection depending on whether a route was chosen.
		if (currentView != null) {
			if (currentView.equals("ada")) {
				if (prevView != null) {
					if (prevView.equals("adaRouteSelection")) {
						Intent stopIntent = new Intent(this, ADARouteSelectionActivity.class);
						stopIntent.putExtra("routeNames", routeNames);
						startActivityForResult(stopIntent, ADA_ROUTE_SELECTION_ACTIVITY);
					} else if (prevView.equals("adaStopSelection")) {
						Intent stopIntent = new Intent(this, ADAStopSelectionActivity.class);
						stopIntent.putExtra("stopNames", stopNames);
						startActivityForResult(stopIntent, ADA_STOP_SELECTION_ACTIVITY);
					} else if (prevView.equals("adaStopTimes")) {
						onStopListStopSelected(stopOffset);
					}
				} else {
					if (selectedRoute == null) {
						Intent stopIntent = new Intent(this, ADARouteSelectionActivity.class);
						stopIntent.putExtra("routeNames", routeNames);
						startActivityForResult(stopIntent, ADA_ROUTE_SELECTION_ACTIVITY);
					} else {
						Intent stopIntent = new Intent(this, ADAStopSelectionActivity.class);
						stopIntent.putExtra("stopNames", stopNames);
						startActivityForResult(stopIntent, ADA_STOP_SELECTION_ACTIVITY);
					}
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Sends an analytics screen view named "Home" each time the activity becomes visible.
		trackerScreenHit("Home");
	}

	private void trackerScreenHit(String event) {
		// Relies on the application object being MyApp, which supplies the analytics tracker.
		MyApp application = (MyApp) getApplication();
		Tracker mTracker = application.getTracker();
		// Set screen name.
		// Where path is a String representing the screen name.
		mTracker.setScreenName(event);
		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private void showStopTimes(int stopOffset, GeoLocatedNameAndExternalSystemId geoLocatedNameAndExternalSystemId) {
		GeoLocatedStop geoLocatedStop = myGeoLocatedStops.get(stopOffset);
		LayoutInflater inflater = LayoutInflater.from(OnTimeActivity.this);
		// The loading view is placed into loadingHolder and cleared by onLoadFinished when any
		// loader returns.
		inflater.inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolder), true);
		// Launch a Forecasting Data Update Request Loader
		Bundle forecastingUpdateBundle = new Bundle();
		// Sends every active route of the stop so the server can return one schedule set per
		// route.
		long[] routeIds = new long[geoLocatedStop.getActiveRoutes().size()];
		int i = 0;
		for (Long routeId : geoLocatedStop.getActiveRoutes()) {
			routeIds[i++] = routeId;
		}
		forecastingUpdateBundle.putLongArray("routeId", routeIds);
		forecastingUpdateBundle.putLong("stopId", geoLocatedNameAndExternalSystemId.getExternalSystemId());
		forecastingUpdateBundle.putInt("stopOffset", stopOffset);
		// initLoader keeps an existing loader and ignores new arguments, so the old one is
		// destroyed first to make the new stop's bundle take effect.
		this.getLoaderManager().destroyLoader(FORECASTING_UPDATE_REQUEST_LOADER);
		this.getLoaderManager().initLoader(FORECASTING_UPDATE_REQUEST_LOADER, forecastingUpdateBundle, this);
	}

	@Override
	public Loader<Object> onCreateLoader(int loaderId, Bundle bundle) {
		if (loaderId == REQUIRED_VERSION_LOADER) {
			return new VersionCheckAsyncLoader(OnTimeActivity.this, bundleIdentifier, tdsUser);
		} else if (loaderId == VEHICLE_POSITION_DATA_LOADER) {
			int displayScheduleLength = getResources().getInteger(R.integer.displayScheduleLength);
			boolean displayScheduleAsMinutes = getResources().getBoolean(R.bool.displayScheduleAsMinutes);
			boolean excludeGPSDataOnly = getResources().getBoolean(R.bool.noPredictionsInDisplaySchedule);
			String sortBy = getResources().getString(R.string.preferredStopTime);
			// selectedRoutes is read only here, so after a selection change the loader is
			// destroyed and created again to use the new ids.
			return new VehiclePositionAsyncLoader(this, selectedRoutes, tdsUser, companyLocationId, displayScheduleAsMinutes, excludeGPSDataOnly, displayScheduleLength, sortBy);
		} else if (loaderId == FORECASTING_UPDATE_REQUEST_LOADER) {
			boolean displayScheduleAsMinutes = getResources().getBoolean(R.bool.displayScheduleAsMinutes);
			boolean excludeGPSDataOnly = getResources().getBoolean(R.bool.noPredictionsInDisplaySchedule);
			int displayScheduleLength = getResources().getInteger(R.integer.displayScheduleLength);
			long routeIds[] = null;
			Long stopId = null;
			int stopOffset =  0;
			// Without a bundle the loader gets null route ids, a null stop id and offset 0.
			if (bundle != null) {
				routeIds = bundle.getLongArray("routeId");
				stopId = bundle.getLong("stopId");
				stopOffset = bundle.getInt("stopOffset");
			}
			String sortBy = getResources().getString(R.string.preferredStopTime);
			return new ForecastingUpdateRequestInfoAsyncLoader(OnTimeActivity.this, routeIds, stopId, stopOffset, tdsUser, companyLocationId, displayScheduleAsMinutes, excludeGPSDataOnly, displayScheduleLength, sortBy);
		} else if (loaderId == CUSTOMER_MAP_INITIALIZATION_LOADER) {
			// These locals shadow the fields; without a bundle both ids are sent as 0.
			Long companyLocationId = 0L;
			Long mapId = 0L;
			if (bundle != null) {
				companyLocationId = bundle.getLong("companyLocationId");
				mapId = bundle.getLong("mapId");
			}
			return new CustomerMapInitializationAsyncLoader(OnTimeActivity.this, companyLocationId, mapId);
		} else if(loaderId == SIMPLE_ROUTES_DATA_LOADER) {
			// Launch the SimpleRoutes Data Loader
			return new SimpleRoutesDataAsyncLoader(this, customerMapInitializationData.getPublicKey(), mapId);
		} else if (loaderId == GET_NOTIFICATIONS_LOADER) {
			return new GetNotificationsAsyncLoader(OnTimeActivity.this, appId, tdsUser);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, final Object result) {
		// Get the Loading view holder and remove it (removing loading animation)
		final ViewGroup vg = (ViewGroup) findViewById(R.id.loadingHolder);
		if (vg != null) {
			vg.removeAllViews();
		}
		if (loader instanceof ForecastingUpdateRequestInfoAsyncLoader) {
			ForecastingUpdateRequestInfoAsyncLoader fuiAL = (ForecastingUpdateRequestInfoAsyncLoader) loader;
			if (fuiAL.getError() == null) {
				if (result != null) {
					ForecastingUpdateResponse[] fuResponses = (ForecastingUpdateResponse[]) result;
					// First pass sizes the arrays: one row per schedule whose stop id matches,
					// else one placeholder row per response. Responses with two matches, none
					// matching, and no schedules give 2 + 1 + 1 = 4 rows.
					int schedLength = 0;
					for (ForecastingUpdateResponse fuResponse : fuResponses) {
						if (fuResponse.getStopSchedules() != null && fuResponse.getStopSchedules().length > 0) {
							boolean matchingStopFound = false;
							for (int counter = 0; counter < fuResponse.getStopSchedules().length; counter++) {
								if (fuResponse.getStopSchedules()[counter].getExternalSystemId().equals(fuiAL.getStopId())) {
									matchingStopFound = true;
									++schedLength;
								}
							}
							if (!matchingStopFound) {
								++schedLength;
							}
						} else {
							++schedLength;
						}
					}
					FormattedStopSchedule[] formattedStopSchedules = new FormattedStopSchedule[schedLength];
					String[] stopRouteNames = new String[schedLength];
					int i = 0;
					// Second pass fills rows in the same order as the count, so index i never
					// passes schedLength.
					for (ForecastingUpdateResponse fuResponse : fuResponses) {
						if (fuResponse.getStopSchedules() != null && fuResponse.getStopSchedules().length > 0) {
							boolean matchingStopFound = false;
							for (int counter = 0; counter < fuResponse.getStopSchedules().length; counter++) {
								if (fuResponse.getStopSchedules()[counter].getExternalSystemId().equals(fuiAL.getStopId())) {
									matchingStopFound = true;
									stopRouteNames[i] = this.getRouteNameForRouteId(fuResponse.getRouteId());
									formattedStopSchedules[i] = fuResponse.getStopSchedules()[counter];
									++i;
								}
							}
							if (!matchingStopFound) {
								FormattedStopSchedule formattedStopSchedule = new FormattedStopSchedule();
								// Routes with no matching schedule still get a row so every active
								// route of the stop is listed.
								formattedStopSchedule.setFormattedSchedule("No service currently dispatched for this stop");
								stopRouteNames[i] = this.getRouteNameForRouteId(fuResponse.getRouteId());
								formattedStopSchedules[i] = formattedStopSchedule;
								++i;
							}
						} else {
							FormattedStopSchedule formattedStopSchedule = new FormattedStopSchedule();
							formattedStopSchedule.setFormattedSchedule("No service currently dispatched for this stop");
							stopRouteNames[i] = this.getRouteNameForRouteId(fuResponse.getRouteId());
							formattedStopSchedules[i] = formattedStopSchedule;
							++i;
						}
					}
					// Results are only shown while the map fragment exists; message 3 picks a
					// dialog or the accessible screen.
					MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentByTag("MapFragment");
					if (mapFragment != null) {
						Message message = new Message();
						message.what = 3;
						Bundle bundle = new Bundle();
						bundle.putStringArray("routeNames", stopRouteNames);
						bundle.putParcelableArray("stopSchedules", formattedStopSchedules);
						// The offset travelled through the loader so the stop name and route ids
						// come from the same list entry that was requested.
						GeoLocatedStop geoLocatedStop = myGeoLocatedStops.get(fuiAL.getStopOffset());
						bundle.putString("stopName", geoLocatedStop.getName());
						long[] routeIds = new long[geoLocatedStop.getActiveRoutes().size()];
						int index = 0;
						for (Long routeId : geoLocatedStop.getActiveRoutes()) {
							routeIds[index++] = routeId;
						}
						bundle.putLongArray("routeId", routeIds);
						bundle.putLong("stopId", fuiAL.getStopId());
						bundle.putInt("stopOffset", fuiAL.getStopOffset());
						bundle.putBoolean("googleNavigationInstalled", googleNavigationInstalled);
						bundle.putString("tdsUser", tdsUser);
						bundle.putLong("companyLocationId", companyLocationId);
						message.setData(bundle);
						handler.sendMessage(message);
					}
				}
			} else if (fuiAL.hasFatalException()) {
				// Fatal loader errors are rethrown and end the app; authorization errors go to
				// message 1 and other failures to message 2.
				throw new RuntimeException(fuiAL.getError());
			} else if (fuiAL.hasAuthorizationException()) {
				handler.sendEmptyMessage(1);
			} else {
				Message m = handler.obtainMessage(2);
				// The failure bundle carries the loader id and the original request, so Try Again
				// can restart the loader with the same keys onCreateLoader reads.
				m.getData().putInt("loader", loader.getId());
				m.getData().putLongArray("routeId", fuiAL.getRouteId());
				m.getData().putLong("stopId", fuiAL.getStopId());
				m.getData().putInt("stopOffset", fuiAL.getStopOffset());
				handler.sendMessage(m);
			}
		} else if (loader instanceof VersionCheckAsyncLoader) {
			if (result != null) {
				requiredVersion = (RequiredVersion) result;
				int requiredVersionCode;
				try {
					// The server string must parse as an int; "12" against a current code of 11
					// opens the update dialog, while a missing or non-numeric value counts as 0
					// and never does.
					requiredVersionCode = Integer.parseInt(requiredVersion.getRequiredVersion());
				} catch (NumberFormatException nfe) {
					requiredVersionCode = 0;
				} catch (NullPointerException npe) {
					requiredVersionCode = 0;
				}
				if (requiredVersionCode > currentVersionCode) {
					// Time to upgrade!
					showUpdateDialog();
				}
			}
		} else if (loader instanceof GetNotificationsAsyncLoader) {
			if (result != null) {
				// The list is passed to MyHandler as message 5, which builds the notifications
				// dialog.
				ArrayList notificationMessages = (ArrayList) result;
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("messages",notificationMessages);
				Message message = new Message();
				message.what = 5;
				message.setData(bundle);
				handler.sendMessage(message);
			}
		} else {
			// Every other loader handled here is assumed to extend ExceptionHandlingAsyncLoader.
			ExceptionHandlingAsyncLoader eLoader = (ExceptionHandlingAsyncLoader) loader;
			if (eLoader.getError() == null) {
				if (loader instanceof SimpleRoutesDataAsyncLoader) {
					// Set the route data ready to go.
					// Readjust the routes, if they exist
					if (mySimpleRoutes != null) {
						if (routeOverlays != null) {
							for (Polyline[] pl : routeOverlays) {
								for (Polyline pll : pl) {
									pll.remove();
								}
							}
						}
						routeOverlays = null;
						if (myGeoLocatedStops != null) {
							// Removes markers for every known stop in the stops map, visible or
							// not.
							for (GeoLocatedStop geoLocatedStop : stops.values()) {
								if (geoLocatedStop.getMarker() != null) {
									geoLocatedStop.getMarker().remove();
								}
							}
						}
						myGeoLocatedStops = new ArrayList<GeoLocatedStop>();
						mySimpleRoutes = null;
						routeSelections = null;
						stops.clear();
					}
					mySimpleRoutes = (SimpleRoute[]) result;
					// Setup the routes based on the default settings
					// Build Routes and Stops Overlay
					this.buildRouteAndStopOverlays(mySimpleRoutes);
				} else if (loader instanceof VehiclePositionAsyncLoader) {
					VehicleOnRoute[] vehiclesOnRoute = (VehicleOnRoute[]) result;
					// Updates or adds vehicle markers, then clears the refresh spinner set by
					// timerMethod.
					this.setVehicles(vehiclesOnRoute);
					this.setRefreshing(false);
				} else if (loader instanceof CustomerMapInitializationAsyncLoader) {
					if (result != null) {
						customerMapInitializationData = (CustomerMapInitializationData) result;
						Message m = new Message();
						// Message 4 runs postInitializationCreate on the handler.
						m.what = 4;
						handler.sendMessage(m);
					}
				}
			} else {
				// Route and setup failures follow the same fatal, authorization, connection split;
				// vehicle failures only stop the spinner and wait for the next timer tick.
				if (loader instanceof SimpleRoutesDataAsyncLoader) {
					// Only thrown an exception if we have a fatal error, not a server communication error
					// or an authorization exception
					if (eLoader.hasFatalException()) {
						throw new RuntimeException(eLoader.getError());
					} else if (eLoader.hasAuthorizationException()) {
						handler.sendEmptyMessage(1);
					} else {
						Message m = handler.obtainMessage(2);
						m.getData().putInt("loader", loader.getId());
						handler.sendMessage(m);
					}
				} else if (loader instanceof CustomerMapInitializationAsyncLoader) {
					// Only thrown an exception if we have a fatal error, not a server communication error
					// or an authorization exception
					if (eLoader.hasFatalException()) {
						throw new RuntimeException(eLoader.getError());
					} else if (eLoader.hasAuthorizationException()) {
						handler.sendEmptyMessage(1);
					} else {
						Message m = handler.obtainMessage(2);
						m.getData().putInt("loader", loader.getId());
						handler.sendMessage(m);
					}
				} else if (loader instanceof VehiclePositionAsyncLoader) {
					this.setRefreshing(false);
				}
			}
		}
	}

	private void rebuildScreenLayout() {
		// Ensures the map fragment exists before any overlay work.
		this.buildMainScreenLayout();

		// showNots is set when the launch intent asked for notifications and is cleared once they
		// are shown.
		if (showNots) {
			showNotifications();
			showNots = false;
		}
		// Launch the SimpleRoutes and vehicle position Loaders
		this.getLoaderManager().initLoader(SIMPLE_ROUTES_DATA_LOADER, null, this);
		this.getLoaderManager().initLoader(VEHICLE_POSITION_DATA_LOADER, null, this);
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		// Clearing with an empty array hides every vehicle marker when the vehicle loader is
		// reset.
		if (loader instanceof VehiclePositionAsyncLoader) {
			setVehicles(new VehicleOnRoute[0]);
		}
	}

	@Override
	public void onServerConnectionFailureTryAgainSelected(Bundle bundle) {
		LayoutInflater inflater = LayoutInflater.from(OnTimeActivity.this);
		inflater.inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolder), true);
		// The bundle is the failure data from message 2, holding "loader" and, for forecasting,
		// the original route, stop and offset keys.
		switch (bundle.getInt("loader")) {
			case FORECASTING_UPDATE_REQUEST_LOADER:
				this.getLoaderManager().restartLoader(FORECASTING_UPDATE_REQUEST_LOADER, bundle, this);
				break;
			case CUSTOMER_MAP_INITIALIZATION_LOADER:
				// The setup loader is retried with the current company location and, when known,
				// the map id.
				bundle.putLong("companyLocationId", companyLocationId);
				if (mapId != null) {
					bundle.putLong("mapId", mapId);
				}
				this.getLoaderManager().restartLoader(CUSTOMER_MAP_INITIALIZATION_LOADER, bundle, this);
				break;
			case SIMPLE_ROUTES_DATA_LOADER:
				this.getLoaderManager().restartLoader(SIMPLE_ROUTES_DATA_LOADER, null, this);
				break;
		}
	}

	@Override
	public void onAuthenticationFailureOKSelected() {
		// Clears the stack above FinActivity and closes this activity.
		startActivity(new Intent(this, FinActivity.class).setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}

	@Override
	public void onStopTimesNavigationSelected(int stopOffset) {
		// Only the offset is passed; the chosen mode comes back in
		// onDirectionsListenerTypeSelected.
		Bundle bundle = new Bundle();
		bundle.putInt("stopOffset", stopOffset);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		DialogFragment newFragment = new WalkingOrDrivingDirectionsListDialogFragment();
		newFragment.setArguments(bundle);
		newFragment.show(ft, "directionsListDialogFragment");
	}

	@Override
	public void onStopTimesCanceled() {
		// Cancelling stop times in accessible mode returns to the stop list.
		if (currentView != null) {
			if (currentView.equals("ada")) {
				Intent stopIntent = new Intent(this, ADAStopSelectionActivity.class);
				stopIntent.putExtra("stopNames", stopNames);
				startActivityForResult(stopIntent, ADA_STOP_SELECTION_ACTIVITY);
			}
		}
	}

	private void onVehicleClicked(MapDisplayVehicle mdv) {
		// The dialog shows the vehicle data last copied in by setVehicles.
		Bundle bundle = new Bundle();
		bundle.putString("assetName", mdv.getAssetName());
		bundle.putString("routeName", mdv.getRouteName());
		bundle.putString("tripName", mdv.getTripName());
		bundle.putString("nextStopName", mdv.getNextStopName());
		bundle.putString("nextStopTime", mdv.getNextStopTime());
		bundle.putString("asOfTime", mdv.getAsOfTime());
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		DialogFragment newFragment = new VehicleInfoDialogFragment();
		newFragment.setArguments(bundle);
		newFragment.show(ft, "vehicleInfoDialogFragment");
	}

	private void onStopClicked(int stopOffset, GeoLocatedStop geoLocatedStop) {
		commonStopSelectedHandling(stopOffset, geoLocatedStop);
	}

	@Override
	public void onDirectionsListenerSelectionCanceled() {
	}
	
	@Override
	public void onVehicleInfoCanceled() {
	}

	@Override
	public void onServerConnectionFailureCancelSelected(int loader) {
		// A failed stop-times request is just dismissed; a failure of any other loader leaves
		// through FinActivity.
		switch (loader)
		{
		case FORECASTING_UPDATE_REQUEST_LOADER:
			return;
		default:
			startActivity(new Intent(this, FinActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
		}
	}

	@Override
	public void onDirectionsListenerTypeSelected(int stopOffset, int directionListenerType) {
		GeoLocatedStop geoLocatedStop = myGeoLocatedStops.get(stopOffset);
		// Builds a navigation URI such as google.navigation:ll=40.1,-75.2; type 0 adds &mode=w,
		// other types send no mode.
		String uriString = "google.navigation:ll=" + geoLocatedStop.getLat() + "," + geoLocatedStop.getLon();
		switch (directionListenerType) {
			case 0:  uriString += "&mode=w";
				break;
		}
		Intent navIntent = new Intent("android.intent.action.VIEW", Uri.parse(uriString));
		startActivity(navIntent);
	}

	private String[] getRouteNames() {
		return routeNames;
	}
	private String[] stopNames;
	private String[] getStopNames() {
		return stopNames;
	}

	private List<GeoLocatedStop> getMyGeoLocatedStops() {
		return myGeoLocatedStops;
	}
	
	/**
	 * Linear search that stops at the first route whose external id matches; returns null if none
	 * does, and needs mySimpleRoutes to be loaded.
	 */
	private String getRouteNameForRouteId(Long routeId) {
		String returnStr = null;
		for (int counter = 0; (counter < mySimpleRoutes.length) && (returnStr == null); counter++) {
			if (mySimpleRoutes[counter].getExternalSystemId().equals(routeId)) {
				returnStr = mySimpleRoutes[counter].getName();
			}
		}
		return returnStr;
	}

	// Sets the Route Selections... One at a time, or in a batch
	private boolean setRouteSelections(boolean[] updatedRouteSelections) {
		// Clear Vehicles
		setVehicles(new VehicleOnRoute[0]);
		
		
		// Setup the map and route selections
		SharedPreferences.Editor editor = mPrefs.edit();

		// The current camera is saved with the selections, so a restart restores this view.
		editor.putInt(getString(R.string.prefs_google_map_type), getMap().getMapType());
		editor.putString(getString(R.string.prefs_google_center_lat), Double.toString(getMap().getCameraPosition().target.latitude));
		editor.putString(getString(R.string.prefs_google_center_lon), Double.toString(getMap().getCameraPosition().target.longitude));
		editor.putFloat(getString(R.string.prefs_google_zoom_level), getMap().getCameraPosition().zoom);
		editor.putFloat(getString(R.string.prefs_google_tilt), getMap().getCameraPosition().tilt);


		List<Long> selectedRoutesList = new ArrayList<Long>();
		// Bounds start inverted so the first selected route sets them; routes spanning latitude
		// 40.1–40.3 and 40.2–40.5 give 40.1–40.5.
		double myViewportMaxLat = Double.NEGATIVE_INFINITY;
		double myViewportMaxLon = Double.NEGATIVE_INFINITY;
		double myViewportMinLat = Double.POSITIVE_INFINITY;
		double myViewportMinLon = Double.POSITIVE_INFINITY;

		if (updatedRouteSelections != null) {
			for (int counter = 0; counter < updatedRouteSelections.length; counter++) {
				// The array is walked by position and assumes mySimpleRoutes and routeSelections
				// match updatedRouteSelections in length.
				SimpleRoute simpleRoute = mySimpleRoutes[counter];
				// Make sure we get some data back from the server
				if (simpleRoute == null) {
					return false;
				}

				// Only changed routes touch polylines, stops and preferences; unchanged selected
				// routes still widen the bounds and join the selected list.
				if (updatedRouteSelections[counter] != routeSelections[counter]) {
					if (updatedRouteSelections[counter]) {
						// Make the route polylines visible
						for (int polylineCounter = 0; polylineCounter < routeOverlays[counter].length; polylineCounter++) {
							routeOverlays[counter][polylineCounter].setVisible(true);
						}
						// Make the related stops visible
						addStopsForRoute(counter);
						selectedRoutesList.add(simpleRoute.getExternalSystemId());
						if (getResources().getBoolean(R.bool.single_route_selection)) {
							getActionBar().setTitle(simpleRoute.getName());
						}
						// Stored under "Route_<external id>"; buildRouteAndStopOverlays reads the
						// same key, defaulting to true.
						editor.putBoolean("Route_" + simpleRoute.getExternalSystemId().toString(), true);
						if (simpleRoute.getMinLat() < myViewportMinLat) {
							myViewportMinLat = simpleRoute.getMinLat();
						}
						if (simpleRoute.getMinLon() < myViewportMinLon) {
							myViewportMinLon = simpleRoute.getMinLon();
						}
						if (simpleRoute.getMaxLat() > myViewportMaxLat) {
							myViewportMaxLat = simpleRoute.getMaxLat();
						}
						if (simpleRoute.getMaxLon() > myViewportMaxLon) {
							myViewportMaxLon = simpleRoute.getMaxLon();
						}
					} else {
						for (int polylineCounter = 0; polylineCounter < routeOverlays[counter].length; polylineCounter++) {
							routeOverlays[counter][polylineCounter].setVisible(false);
						}
						// Make the related stops invisible
						removeStopsForRoute(counter);
						editor.putBoolean("Route_" + simpleRoute.getExternalSystemId().toString(), false);
						selectedRoutesList.remove(simpleRoute.getExternalSystemId());
					}
				} else {
					if (updatedRouteSelections[counter]) {
						if (simpleRoute.getMinLat() < myViewportMinLat) {
							myViewportMinLat = simpleRoute.getMinLat();
						}
						if (simpleRoute.getMinLon() < myViewportMinLon) {
							myViewportMinLon = simpleRoute.getMinLon();
						}
						if (simpleRoute.getMaxLat() > myViewportMaxLat) {
							myViewportMaxLat = simpleRoute.getMaxLat();
						}
						if (simpleRoute.getMaxLon() > myViewportMaxLon) {
							myViewportMaxLon = simpleRoute.getMaxLon();
						}
						selectedRoutesList.add(simpleRoute.getExternalSystemId());
						if (getResources().getBoolean(R.bool.single_route_selection)) {
							setTitle(simpleRoute.getName());
						}
					}
				}
			}
		}

		selectedRoutes = new long[selectedRoutesList.size()];
		int counter = 0;
		for (Long entry : selectedRoutesList) {
			selectedRoutes[counter++] = entry;
		}

		// Rebuild Stop Name Listing
		List<String> stopNames = new ArrayList<String>();
		for (GeoLocatedStop gls : myGeoLocatedStops) {
			stopNames.add(gls.getName());
		}
		this.stopNames = stopNames.toArray(new String[stopNames.size()]);

		// Zoom to the region of the selected routes
		if (selectedRoutesList.size() > 0) {
			LatLngBounds latLngBounds = new LatLngBounds(new LatLng(myViewportMinLat, myViewportMinLon), new LatLng(myViewportMaxLat, myViewportMaxLon));
			// Moves the camera to cover all selected routes with 200 pixels of padding.
			getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 200));
		}

		editor.apply();
		routeSelections = updatedRouteSelections;
		// The vehicle loader is recreated so it reads the new selectedRoutes.
		this.getLoaderManager().destroyLoader(VEHICLE_POSITION_DATA_LOADER);
		this.getLoaderManager().initLoader(VEHICLE_POSITION_DATA_LOADER, null, this);
		return true;
	}

	private boolean[] getRouteSelections() {
		return routeSelections;
	}
	
	private void refreshVehicles() {
		// A cancelled Timer cannot schedule again, so a new one is made and lastTimerRun is zeroed
		// to force a load in about 100 ms.
		if (myTimer != null) {
			myTimer.cancel();
		}
		if (myTimer != null) {
			myTimer.purge();
		}
		if (hasRoutes) {
			myTimer = new Timer();
			lastTimerRun = 0;
			checkTimer();
		}
	}

	private void checkTimer() {
		// No loads are scheduled in accessible mode, which also ends the chain until
		// refreshVehicles or onResume starts it again.
		if (!(currentView != null && currentView.equals("ada"))) {
			long currentMillis = System.currentTimeMillis();
			long lastRunVersusCurrent = currentMillis - lastTimerRun;
			// If the refresh period has passed, load in 100 ms; otherwise wait the rest, at least
			// 500 ms: with a 10,000 ms period and a last run 9,700 ms ago, 300 becomes 500.
			if (lastRunVersusCurrent > getResources().getInteger(R.integer.vehicleRefreshMilliseconds)) {
				myTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// TimerTask runs on a background thread, so the work is moved to the UI
						// thread where loaders and markers may be touched.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								timerMethod();
							}
						});
					}
				}, 100);
			} else {
				long timeUntilNextRefresh = getResources().getInteger(R.integer.vehicleRefreshMilliseconds) - lastRunVersusCurrent;
				if (timeUntilNextRefresh < 500) {
					timeUntilNextRefresh = 500;
				}
				myTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								timerMethod();
							}
						});
					}
				}, timeUntilNextRefresh);
			}
		}
	}

	private void timerMethod() {
		// A null timer means the activity paused, so the chain ends here instead of rescheduling.
		if (myTimer != null) {
			lastTimerRun = (new Date()).getTime();
			setRefreshing(true);
			Loader<Object> vehiclePositionLoader = this.getLoaderManager().getLoader(VEHICLE_POSITION_DATA_LOADER);
			if (vehiclePositionLoader != null) {
				// forceLoad refetches with the loader's existing route ids; the result arrives in
				// onLoadFinished.
				vehiclePositionLoader.forceLoad();
			}
			checkTimer();
		}
	}
	
	private void checkRouteTimer() {
		// Same scheduling rule as checkTimer but with routeRefreshMilliseconds, and it also runs
		// in accessible mode.
		long currentMillis = System.currentTimeMillis();
		long lastRunVersusCurrent = currentMillis - lastRouteTimerRun;
		if (lastRunVersusCurrent > getResources().getInteger(R.integer.routeRefreshMilliseconds)) {
			routeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							routeTimerMethod();
						}
					});
				}
			}, 100);
		} else {
			long timeUntilNextRefresh = getResources().getInteger(R.integer.routeRefreshMilliseconds) - lastRunVersusCurrent;
			if (timeUntilNextRefresh < 500) {
				timeUntilNextRefresh = 500;
			}
			routeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							routeTimerMethod();
						}
					});
				}
			}, timeUntilNextRefresh);
		}
	}

	private void routeTimerMethod() {
		// Forcing the route loader makes onLoadFinished clear and redraw every route and stop.
		if (routeTimer != null) {
			lastRouteTimerRun = (new Date()).getTime();
			setRefreshing(true);
			Loader<Object> routesLoader = this.getLoaderManager().getLoader(SIMPLE_ROUTES_DATA_LOADER);
			if (routesLoader != null) {
				routesLoader.forceLoad();
			}
			checkRouteTimer();
		}
	}

	private MenuItem refreshMenuItem;
	private MenuItem myLocationMenuItem;

	private void setRefreshing(boolean refresh) {
		// No-op until the options menu has been created.
		if (refreshMenuItem == null) {
			return;
		}
		if (refresh) {
			// Get our inflater
			LayoutInflater inflater = LayoutInflater.from(this);
			// Swaps the refresh item's icon for a progress view until the next vehicle result or
			// failure.
			refreshMenuItem.setActionView(inflater.inflate(R.layout.actionbar_refresh_progress, null));
		} else {
			refreshMenuItem.setActionView(null);
		}
	}

	private void removeRouteAndStopOverlays() {
		if (routeOverlays != null) {
			for (Polyline[] pl : routeOverlays) {
				for (Polyline pll : pl) {
					pll.remove();
				}
			}
			routeOverlays = null;
		}
		// Removes and forgets every stop marker known to the stops map.
		if (!stops.isEmpty()) {
			for (GeoLocatedStop gls : stops.values()) {
				gls.getMarker().remove();
			}
			stops.clear();
		}
	}

	private void removeVehicles()
	{
		// Each vehicle owns two markers, one per course half, and both are removed.
		if (myVehicles != null) {
			for (MapDisplayVehicle mdv : myVehicles) {
				mdv.getDownMarker().remove();
				mdv.getUpMarker().remove();
			}
			myVehicles = new ArrayList<MapDisplayVehicle>();

		}
	}

	private  void addStopsForRoute(int routeIndex) {
		// Locks the shared stops map while walking it, matching the locked insert in
		// buildRouteAndStopOverlays.
		synchronized (stops) {
			boolean addedFirstStop = false;
			Long routeId = mySimpleRoutes[routeIndex].getExternalSystemId();
			for(GeoLocatedStop gls : stops.values()) {
				// Marks the route active on every stop that serves it; a stop becomes visible and
				// joins the list only the first time.
				if (gls.getRoutes().contains(routeId)) {
					gls.getActiveRoutes().add(routeId);
					if (!myGeoLocatedStops.contains(gls)) {
						myGeoLocatedStops.add(gls);
						gls.getMarker().setVisible(true);
						addedFirstStop = true;
					}
				}
			}
			if (addedFirstStop) {
				// Sorting uses GeoLocatedStop's natural order, so stop offsets change whenever new
				// stops are added.
				Collections.sort(myGeoLocatedStops);
			}
		}
	}
	
	private void removeStopsForRoute(int routeIndex) {
		Long routeId = mySimpleRoutes[routeIndex].getExternalSystemId();
		Iterator<GeoLocatedStop> myLocsI = myGeoLocatedStops.iterator();
		GeoLocatedStop myLoc;
		while (myLocsI.hasNext()) {
			myLoc = myLocsI.next();
			// A stop stays visible while another selected route still serves it; a stop on routes
			// 5 and 7 stays shown when only 5 is hidden.
			if (myLoc.getActiveRoutes().contains(routeId)) {
				myLoc.getActiveRoutes().remove(routeId);
				if (myLoc.getActiveRoutes().size() == 0) {
					myLoc.getMarker().setVisible(false);
					myLocsI.remove();
				}
			}
		}
	}

	/**
	 * Keyed by GeoLocatedStop.getKey of name and position, so one stop shared by several routes
	 * gets one marker.
	 */
	private final Map<String, GeoLocatedStop> stops = new HashMap<String, GeoLocatedStop>();

	private void buildRouteAndStopOverlays(final SimpleRoute[] routeInfo) {
		// With no prior selections, selections come from preferences and names are rebuilt;
		// otherwise current selections and names are kept.
		boolean previousRouteExisted = true;
		// Set up a collection for the Polylines
		List<Long> routesWithVisibleStops = new ArrayList<Long>();
		List<String> visibleStopNames = new ArrayList<String>();
		// Initialize the route selection boolean list to true
		if (routeSelections == null) {
			previousRouteExisted = false;
			routeSelections = new boolean[routeInfo.length];
			routeNames = new String[routeInfo.length];
		}
		//DRAW all the known routes once... then turn them on and off.
		routeOverlays = new Polyline[routeInfo.length][];
		double myViewportMaxLat = Double.NEGATIVE_INFINITY;
		double myViewportMaxLon = Double.NEGATIVE_INFINITY;
		double myViewportMinLat = Double.POSITIVE_INFINITY;
		double myViewportMinLon = Double.POSITIVE_INFINITY;
		int myNumberOfLinks = 0;
		for (int i = 0; i < routeSelections.length; i++) {
			SimpleRoute simpleRoute = routeInfo[i];
			if (!previousRouteExisted) {
				routeSelections[i] = mPrefs.getBoolean("Route_" + simpleRoute.getExternalSystemId().toString(), true);
				// When enabled and present, the route number is prefixed, giving names like "12 -
				// Main Street".
				if (simpleRoute.getRouteNumber() != null && getResources().getBoolean(R.bool.show_route_number)) {
					routeNames[i] = simpleRoute.getRouteNumber() + " - " + simpleRoute.getName();
				} else {
					routeNames[i] = simpleRoute.getName();
				}
			}

			// Get color
			int routeColor;
			// Server colour when red is present; otherwise ColorPicker picks one from the route's
			// index and the route count.
			if (simpleRoute.getRed() != null) {
				routeColor = Color.argb(simpleRoute.getAlpha(), simpleRoute.getRed(), simpleRoute.getGreen(),
						simpleRoute.getBlue());
			} else {
				routeColor = ColorPicker.getColor(i, routeSelections.length);
			}
			// Each route gets its own tinted arrow pair, used later as icons for its vehicles.
			simpleRoute.setDirectionDown(alterBitmap(DIRECTION_DOWN, routeColor));
			simpleRoute.setDirectionUp(alterBitmap(DIRECTION_UP, routeColor));

			// Draw route lines
			int totalLinksForRoute = simpleRoute.getLinksList().size();
			myNumberOfLinks += totalLinksForRoute;
			routeOverlays[i] = new Polyline[totalLinksForRoute];
			for (int j = 0; j < totalLinksForRoute; j++) {
				PolylineOptions polylineOptions = new PolylineOptions();
				polylineOptions.color(routeColor);
				polylineOptions.width(15);
				// Each link is a flat list of latitude, longitude pairs; [40.1, -75.2, 40.2,
				// -75.3] gives two points.
				for (int k = 0; k < simpleRoute.getLinksList().get(j).size(); k = k + 2) {
					polylineOptions.add(new LatLng(simpleRoute.getLinksList().get(j).get(k), simpleRoute.getLinksList().get(j).get(k + 1)));
				}
				routeOverlays[i][j] = this.getMap().addPolyline(polylineOptions);
			}
			// Setup Routes and Stops Mapping
			for (SimpleRouteStop routeStop : simpleRoute.getStops()) {
				GeoLocatedNameAndExternalSystemId geoLocatedNameAndExternalSystemId = new GeoLocatedNameAndExternalSystemId();
				geoLocatedNameAndExternalSystemId.setExternalSystemId(routeStop.getExternalSystemId());
				geoLocatedNameAndExternalSystemId.setName(routeStop.getName());
				// A headsign of "ANY" counts as no headsign.
				if (routeStop.getHeadsign() != null && !routeStop.getHeadsign().equals("ANY")) {
					geoLocatedNameAndExternalSystemId.setHeadsign(routeStop.getHeadsign());
				}
				double stopLatitude = routeStop.getLat();
				double stopLongitude = routeStop.getLon();
				String stringifiedStop = GeoLocatedStop.getKey(geoLocatedNameAndExternalSystemId.getName(), stopLatitude,
						stopLongitude);
				GeoLocatedStop geoLocatedStop = stops.get(stringifiedStop);
				if (geoLocatedStop == null) {
					geoLocatedStop = new GeoLocatedStop();

					geoLocatedStop.setLat(stopLatitude);
					geoLocatedStop.setLon(stopLongitude);
					geoLocatedStop.setName(geoLocatedNameAndExternalSystemId.getName());

					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.title(geoLocatedNameAndExternalSystemId.getName());
					markerOptions.icon(BitmapDescriptorFactory.fromBitmap(STOP_BITMAP));
					markerOptions.position(new LatLng(stopLatitude,stopLongitude));
					// Stop markers start hidden; addStopsForRoute shows them when a route that
					// serves them is visible.
					markerOptions.visible(false);
					markerOptions.flat(false); // We want it always oriented up
					Marker stopMarker = getMap().addMarker(markerOptions);

					geoLocatedStop.setMarker(stopMarker);
					geoLocatedStop.setmLocation(new LatLng(stopLatitude,stopLongitude));
					geoLocatedStop.setScreenCoords(new Point());

					synchronized (stops) {
						stops.put(stringifiedStop, geoLocatedStop);
					}
				}
				geoLocatedNameAndExternalSystemId.setGeoLocatedStop(geoLocatedStop);
				// Only the first name entry per route and stop is kept; a later entry for the same
				// pair is dropped.
				if (!geoLocatedStop.getRoutes().contains(simpleRoute.getExternalSystemId())) {
					geoLocatedStop.getRoutes().add(simpleRoute.getExternalSystemId());
					List<GeoLocatedNameAndExternalSystemId> gLNAESIlist = new ArrayList<GeoLocatedNameAndExternalSystemId>();
					geoLocatedStop.getGlnsMap().put(simpleRoute.getExternalSystemId(), gLNAESIlist);
					gLNAESIlist.add(geoLocatedNameAndExternalSystemId);
				}				
			}

			// Now Show the ones previously selected
			if (routeSelections[i]) {
				for (int j = 0; j < routeOverlays[i].length; j++) {
					routeOverlays[i][j].setVisible(true);
				}
				this.addStopsForRoute(i);
				routesWithVisibleStops.add(mySimpleRoutes[i].getExternalSystemId());
				if (mySimpleRoutes[i].getMinLat() < myViewportMinLat) {
					myViewportMinLat = mySimpleRoutes[i].getMinLat();
				}
				if (mySimpleRoutes[i].getMinLon() < myViewportMinLon) {
					myViewportMinLon = mySimpleRoutes[i].getMinLon();
				}
				if (mySimpleRoutes[i].getMaxLat() > myViewportMaxLat) {
					myViewportMaxLat = mySimpleRoutes[i].getMaxLat();
				}
				if (mySimpleRoutes[i].getMaxLon() > myViewportMaxLon) {
					myViewportMaxLon = mySimpleRoutes[i].getMaxLon();
				}
			} else {
				for (int j = 0; j < routeOverlays[i].length; j++) {
					routeOverlays[i][j].setVisible(false);					
				}
				this.removeStopsForRoute(i);
				routesWithVisibleStops.remove(mySimpleRoutes[i].getExternalSystemId());
			}
		}
		if (myNumberOfLinks > 0) {
			hasRoutes = true;
		} else {
			hasRoutes = false;
		}

		selectedRoutes = new long[routesWithVisibleStops.size()];
		int counter = 0;
		for (Long entry : routesWithVisibleStops) {
			selectedRoutes[counter++] = entry;
		}

		// Zoom to region of all the routes selected, unless a position was saved
		if (googleCenterLatString.equals(getString(R.string.default_lat_string))
				&& googleCenterLonString.equals(getString(R.string.default_lon_string))
				&& (myViewportMinLat < Double.POSITIVE_INFINITY)) {
        	final LatLngBounds latLngBounds = new LatLngBounds(new LatLng(myViewportMinLat, myViewportMinLon), new LatLng(myViewportMaxLat, myViewportMaxLon));
			this.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 200));
				}
			});
		}

		for (GeoLocatedStop gls : myGeoLocatedStops) {
			visibleStopNames.add(gls.getName());
		}
		this.stopNames = visibleStopNames.toArray(new String[visibleStopNames.size()]);

		// Removes the loading view that postInitializationCreate placed in loadingHolderFragment.
		final ViewGroup vg = (ViewGroup) findViewById(R.id.loadingHolderFragment);
		if (vg != null) {
			vg.removeAllViews();
		}
		VehiclePositionAsyncLoader vehiclePositionLoader = (VehiclePositionAsyncLoader) this
				.getLoaderManager().getLoader(VEHICLE_POSITION_DATA_LOADER);
		if (vehiclePositionLoader != null) {
			// The vehicle loader is rebuilt so it picks up the new selectedRoutes.
			this.getLoaderManager().destroyLoader(VEHICLE_POSITION_DATA_LOADER);
		}
		if (hasRoutes) {
			this.getLoaderManager().initLoader(VEHICLE_POSITION_DATA_LOADER, null, this);
			if (myTimer == null) {
				myTimer = new Timer();
				checkTimer();
			}
			// With the route selector page enabled and no route chosen yet, the selector opens
			// straight away.
			if (selectedRoute == null && getResources().getBoolean(R.bool.show_route_selector_page)) {
				Intent stopIntent = new Intent(this, RouteSelectionActivity.class);
				stopIntent.putExtra("routeNames", routeNames);
				startActivityForResult(stopIntent, ROUTE_SELECTION_ACTIVITY);
			}
			if (getResources().getBoolean(R.bool.ada)) {
				// Accessible mode leads unless the user already switched to the map view.
				if (currentView == null || currentView.equals("ada")) {
					currentView = "ada";
					if (selectedRoute == null) {
						Intent stopIntent = new Intent(this, ADARouteSelectionActivity.class);
						stopIntent.putExtra("routeNames", routeNames);
						startActivityForResult(stopIntent, ADA_ROUTE_SELECTION_ACTIVITY);
					} else {
						Intent stopIntent = new Intent(this, ADAStopSelectionActivity.class);
						stopIntent.putExtra("stopNames", stopNames);
						startActivityForResult(stopIntent, ADA_STOP_SELECTION_ACTIVITY);
					}
				}
			}
		} else {
			// With no links at all, names are emptied, a message is shown through message 7 and
			// vehicles are cleared.
			routeNames = new String[0];
			Message message = new Message();
			message.what = 7;
			Bundle bundle = new Bundle();
			bundle.putString("message", "There are currently no routes in service, please check back later.");
			message.setData(bundle);
			handler.sendMessage(message);
			setVehicles(new VehicleOnRoute[0]);
		}
	}
	
	private synchronized void setVehicles(VehicleOnRoute[] vehicles) {
		// activeVehicles runs parallel to the current myVehicles list and starts all false; each
		// matched vehicle flips its slot to true.
		List<MapDisplayVehicle> newMyVehicles = new ArrayList<MapDisplayVehicle>();
		List<Boolean> activeVehicles = new ArrayList<Boolean>(myVehicles.size());
		for (int i = 0; i < myVehicles.size(); i++){
			activeVehicles.add(false);
		}

		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loadingHolder);
		if (viewGroup != null) {
			viewGroup.removeAllViews();
		}

		if (vehicles != null) {
			for (VehicleOnRoute vor : vehicles) {
				Iterator<MapDisplayVehicle> myVehiclesI = myVehicles.iterator();
				int i = 0;
				MapDisplayVehicle mdv;
				boolean locationFound = false;
				while (myVehiclesI.hasNext() && locationFound == false) {
					mdv = myVehiclesI.next();
					// Vehicles are matched by id; a match updates the existing markers in place
					// instead of creating new ones.
					if (mdv.getVehicleId().equals(vor.getVehicleId())) {
						// Vehicle exists already
						activeVehicles.set(i, true);
						mdv.setRouteName(vor.getRouteName());
						mdv.setTripName(vor.getTripName());
						mdv.setNextStopName(vor.getNextStopName());
						mdv.setNextStopTime(vor.getNextStopTime());
						String nextStopMessage = null;
						if (mdv.getNextStopName() != null && !mdv.getNextStopName().equals("")) {
							nextStopMessage = "Next Stop:" + mdv.getNextStopName() + " - " + mdv.getNextStopTime();
						}
						mdv.getUpMarker().setSnippet(nextStopMessage);
						mdv.getDownMarker().setSnippet(nextStopMessage);
						// The animation only runs when position or course changed, over
						// animationDurationMillis.
						if (!(vor.getLat() == mdv.getLat() && vor.getLon() == mdv.getLon() && vor.getCourse() == mdv.getCourse())) {
							MarkerAnimation.animateMarkerToHC(mdv,
									new LatLng(vor.getLat(), vor.getLon()),
									new LatLngInterpolator.Spherical(),
									vor.getCourse(),
									new RotationInterpolator.CourseLinear(),
									getResources().getInteger(R.integer.animationDurationMillis));
						}
						mdv.setCourse(vor.getCourse());
						mdv.setDisplaySignText(vor.getDisplaySignText());
						mdv.setLat(vor.getLat());
						mdv.setLon(vor.getLon());
						if (!vor.getRouteId().equals(mdv.getRouteId())) {
							mdv.setRouteId(vor.getRouteId());
						}
						mdv.setSpeed(vor.getSpeed());
						mdv.setLocTime(System.currentTimeMillis());
						mdv.setAsOfTime(vor.getAsOfTime());
						locationFound = true;
					}
					i++;
				}
				// Unmatched vehicles get new markers and join the list after the hide pass, so
				// they are not hidden by it.
				if (!locationFound) {
					// Need to add a new vehicle to the map
					mdv = new MapDisplayVehicle();
					mdv.setVehicleId(vor.getVehicleId());
					mdv.setAssetName(vor.getName());
					mdv.setCourse(vor.getCourse());
					mdv.setDisplaySignText(vor.getDisplaySignText());
					mdv.setLat(vor.getLat());
					mdv.setLon(vor.getLon());
					mdv.setLocTime(System.currentTimeMillis());
					mdv.setRouteId(vor.getRouteId());
					mdv.setRouteName(vor.getRouteName());
					mdv.setTripName(vor.getTripName());
					mdv.setNextStopName(vor.getNextStopName());
					mdv.setNextStopTime(vor.getNextStopTime());
					mdv.setAsOfTime(vor.getAsOfTime());
					setMarkersOnMapDisplayVehicle(mdv);
					mdv.setSpeed(vor.getSpeed());
					newMyVehicles.add(mdv);
				}
			}
		}
		// Loop through the vehicles, and hide ones that have not reported in
		int i = 0;
		// Only the marker for the current course half is toggled; vehicles missing from this
		// update are hidden but stay in the list.
		for (Boolean active : activeVehicles) {
			MapDisplayVehicle mdv = myVehicles.get(i++);
			Marker vmm = mdv.getUpMarker();
			if (mdv.getCourse() >= 180) {
					vmm = mdv.getDownMarker();
			}
			if (active != vmm.isVisible()) {
				vmm.setVisible(active);
			}
		}
		myVehicles.addAll(newMyVehicles);
	}

	private void setMarkersOnMapDisplayVehicle(MapDisplayVehicle mdv) {
		Bitmap dUp = DIRECTION_UP;
		Bitmap dDown = DIRECTION_DOWN;
		SimpleRoute route = null;
		if (mySimpleRoutes != null) {
			for (int counter = 0; counter < mySimpleRoutes.length && route == null; counter++) {
				// Finds the vehicle's route by comparing ids as strings; with no match the
				// untinted arrows are used.
				if (mySimpleRoutes[counter].getExternalSystemId().toString().equals(mdv.getRouteId().toString())) {
					route = mySimpleRoutes[counter];
				}
			}
		}
		if (route != null) {
			dUp = route.getDirectionUp();
			dDown = route.getDirectionDown();
		}

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(dDown));
		// The down icon is rotated by course minus 180: a course of 270 shows the down marker
		// turned 90 degrees, while a course of 90 shows the up marker turned 90 degrees.
		markerOptions.rotation((float) mdv.getCourse() - 180f);
		markerOptions.anchor(0.5f, 0.5f);
		markerOptions.position(new LatLng(mdv.getLat(), mdv.getLon()));
		markerOptions.visible(mdv.getCourse() >= 180);
		markerOptions.flat(true);
		markerOptions.title(mdv.getAssetName());
		String nextStopMessage = null;
		if (mdv.getNextStopName() != null && !mdv.getNextStopName().equals("")) {
			nextStopMessage = "Next Stop:" + mdv.getNextStopName() + " - " + mdv.getNextStopTime();
			markerOptions.snippet(nextStopMessage);
		}
		mdv.setDownMarker(this.getMap().addMarker(markerOptions));

		markerOptions = new MarkerOptions();
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(dUp));
		markerOptions.rotation((float) mdv.getCourse());
		markerOptions.anchor(0.5f, 0.5f);
		markerOptions.position(new LatLng(mdv.getLat(), mdv.getLon()));
		// Exactly one of the two markers is visible, chosen by whether the course is below 180.
		markerOptions.visible(mdv.getCourse() < 180);
		markerOptions.flat(true);
		markerOptions.title(mdv.getAssetName());
		if (mdv.getNextStopName() != null && !mdv.getNextStopName().equals("")) {
			markerOptions.snippet(nextStopMessage);
		}
		mdv.setUpMarker(this.getMap().addMarker(markerOptions));
	}

	private void showErrorDialog(int code) {
		// The dialog's result comes back under REQUEST_CODE_RECOVER_PLAY_SERVICES, where a cancel
		// ends the activity.
		GooglePlayServicesUtil.getErrorDialog(code, this,
				REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// A recoverable problem shows a fix-up dialog; anything else closes the activity; both
		// return false.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				showErrorDialog(resultCode);
			} else {
				Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
				finish();
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onNewIntent(Intent newIntent) {

		super.onNewIntent(newIntent);
		Bundle extras = newIntent.getExtras();
		if (extras != null) {
			// Opens notifications when a new intent asks for them while the activity is already
			// running.
			if (extras.getBoolean("showNotifications", false)) {
				showNotifications();
			}
		}
	}

	@Override
	public void onResume() {
		// Resume work only runs with Play Services present, but upAndVisible is set true either
		// way.
		if (checkPlayServices()) {
			try {
				String identifier = this.getApplication().getPackageName();
				currentVersionCode = this.getApplication().getPackageManager().getPackageInfo(identifier, 0).versionCode;
				bundleIdentifier = identifier;
				// initLoader reuses an existing version loader, so the version check is made once
				// per loader lifetime.
				getLoaderManager().initLoader(REQUIRED_VERSION_LOADER, null, this);
			} catch (PackageManager.NameNotFoundException nnf) {

			}
			if (getResources().getBoolean(R.bool.enable_push_services)) {
				LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
						new IntentFilter(REGISTRATION_COMPLETE));
			}
			if (this.myVehicles != null) {
				Long lastLocTime = Long.MIN_VALUE;
				for (MapDisplayVehicle mdv : this.myVehicles) {
					if (mdv.getLocTime() != null && mdv.getLocTime() > lastLocTime) {
						lastLocTime = mdv.getLocTime();
					}
				}
				if (lastLocTime > Long.MIN_VALUE) {
					long currentTime = System.currentTimeMillis();
					// Vehicles whose latest update is over 300 × 1000 = 300,000 ms old are dropped
					// from the map.
					if (currentTime - lastLocTime > 300 * 1000) {
						this.removeVehicles();
					}
				}
			}
				// Initialize routeTimer if it is null
			if (routeTimer == null) {
				routeTimer = new Timer();
				checkRouteTimer();
			}
			// Initialize myTimer if it is null
			if (myTimer == null && hasRoutes) {
				myTimer = new Timer();
				checkTimer();
			}
			if (showNots && !justCreated) {
				showNotifications();
				showNots = false;
			}
			justCreated = false;
		}
		upAndVisible = true;
		super.onResume();
	}

	@Override
	public void onStop() {
		// Both timers are cancelled and nulled so any pending task sees null and stops
		// rescheduling.
		if (myTimer != null) {
			myTimer.cancel();
		}
		if (myTimer != null) {
			myTimer.purge();
		}
		myTimer = null;
		if (routeTimer != null) {
			routeTimer.cancel();
		}
		if (routeTimer != null) {
			routeTimer.purge();
		}
		routeTimer = null;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in normalCreate, when one exists.
		if (broadCastReceiver != null) {
			unregisterReceiver(broadCastReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Saves the camera only when a company location id was stored and the map exists, so the
		// next create restores this view.
		if (mPrefs != null && mPrefs.getLong(getString(R.string.prefs_company_location_id), 0) != 0 && getMap() != null) {
				SharedPreferences.Editor editor = mPrefs.edit();

				editor.putInt(getString(R.string.prefs_google_map_type), getMap().getMapType());
				editor.putString(getString(R.string.prefs_google_center_lat), Double.toString(getMap().getCameraPosition().target.latitude));
				editor.putString(getString(R.string.prefs_google_center_lon), Double.toString(getMap().getCameraPosition().target.longitude));
				editor.putFloat(getString(R.string.prefs_google_zoom_level), getMap().getCameraPosition().zoom);
				editor.putFloat(getString(R.string.prefs_google_tilt), getMap().getCameraPosition().tilt);

				editor.apply();
		}
		if (myTimer != null) {
			myTimer.cancel();
		}
		if (myTimer != null) {
			myTimer.purge();
		}
		myTimer = null;
		if (routeTimer != null) {
			routeTimer.cancel();
		}
		if (routeTimer != null) {
			routeTimer.purge();
		}
		routeTimer = null;
		// Matches the registration made in onResume.
		if (getResources().getBoolean(R.bool.enable_push_services)) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		}
		upAndVisible = false;
		super.onPause();
	}

	/**
	 * Static, so it reflects whichever instance last resumed or paused; read through
	 * isUpAndVisible.
	 */
	private static boolean upAndVisible = false;

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// normalCreate reads these keys back; mySimpleRoutes is not saved, so a recreated activity
		// reloads routes through rebuildScreenLayout.
		super.onSaveInstanceState(outState);
		outState.putBoolean("saved", true);
		outState.putLongArray("selectedRoutes", selectedRoutes);
		outState.putBooleanArray("routeSelections", routeSelections);
		outState.putStringArray("routeNames", routeNames);
		outState.putStringArray("stopNames", stopNames);
		outState.putBoolean("justCreated", justCreated);
		outState.putString("currentView", currentView);
		outState.putParcelable("customerMapInitializationData", customerMapInitializationData);
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {
		// Check if it is a vehicle or a stop
		// 1. Is it a stop?
		Iterator<GeoLocatedStop> stopsI = myGeoLocatedStops.iterator();
		GeoLocatedStop foundStop = null;
		MapDisplayVehicle vehicle = null;
		int offset = 0;
		while (stopsI.hasNext() && foundStop == null) {
			GeoLocatedStop geoLocatedStop = stopsI.next();
			if (geoLocatedStop.getMarker().equals(marker)) {
				foundStop = geoLocatedStop;
			} else {
				offset++;
			}
		}
		if (foundStop != null) {
			onStopClicked(offset, foundStop);
		} else {
			// 2. Is it a vehicle?
			Iterator<MapDisplayVehicle> vehiclesI = myVehicles.iterator();
			// A vehicle matches on either of its two markers.
			while (vehiclesI.hasNext() && vehicle == null) {
				MapDisplayVehicle mdv = vehiclesI.next();
				if (mdv.getUpMarker().equals(marker) || mdv.getDownMarker().equals(marker)) {
					vehicle = mdv;
				}
			}
			if (vehicle != null) {
				onVehicleClicked(vehicle);
			}
		}
		// Returning true consumes the click; markers matching neither a stop nor a vehicle keep
		// the map's default click handling.
		return (foundStop != null || vehicle != null);
	}
	
	private void showUpdateDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		// Not cancelable: the user must choose, and both buttons close the activity.
		alertDialog.setCancelable(false);
		alertDialog.setMessage(requiredVersion.getRequiredMessage());
		alertDialog.setPositiveButton("Update",
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
									int which) {
					// Opens the store listing for this package through a market: URI.
					Intent intent = new Intent(
							Intent.ACTION_VIEW, Uri
							.parse("market://details?id="
									+ bundleIdentifier));
					startActivity(intent);
					finish();
				}
			});
		alertDialog.setNegativeButton("Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
							int which) {
					finish();
				}
			});
		alertDialog.create().show();
	}

	/**
	 * REGISTRATION_COMPLETE is the local broadcast action watched in onResume;
	 * SENT_TOKEN_TO_SERVER is a preference key.
	 */
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

	/**
	 * Set in normalCreate when the launch intent asked for notifications; cleared once they are
	 * shown.
	 */
	private boolean showNots = false;

	public static boolean isUpAndVisible() {
		return upAndVisible;
	}

	/**
	 * Turns SHOW_NOTIFICATION broadcasts with a "message" extra into message 7.
	 */
	private class MyBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(SHOW_NOTIFICATION)) {
				Message message = new Message();
				message.what = 7;
				Bundle bundle = new Bundle();
				bundle.putString("message", intent.getStringExtra("message"));
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Runs UI work requested by loaders, receivers and startup, keyed by message.what.
	 */
	private static class MyHandler extends Handler {
		/**
		 * Static nested class holding the activity explicitly; every branch calls back into that
		 * instance.
		 */
		private final OnTimeActivity onTimeActivity;

		public MyHandler(OnTimeActivity onTimeActivity) {
			this.onTimeActivity = onTimeActivity;
		}

		@Override
		public void handleMessage(Message message) {
			// Each dialog checks its tag first so repeated failures show only one copy.
			if (message.what == 1) {
				// Authentication failure
				if (onTimeActivity.getFragmentManager().findFragmentByTag("authenticationFailureFragment") == null) {
					FragmentTransaction ft = onTimeActivity.getFragmentManager().beginTransaction();
					new AuthenticationFailureFragment().show(ft, "authenticationFailureFragment");
				}
			} else if (message.what == 2) {
				// Server connection failure
				if (onTimeActivity.getFragmentManager().findFragmentByTag("serverConnectionFailureFragment") == null) {
					FragmentTransaction ft = onTimeActivity.getFragmentManager().beginTransaction();
					ServerConnectionFailureDialogFragment newFragment = new ServerConnectionFailureDialogFragment();
					// Message data holds the loader id and retry keys for the try-again and cancel
					// callbacks.
					newFragment.setArguments(message.getData());
					newFragment.show(ft, "serverConnectionFailureFragment");
				}
			} else if (message.what == 3) {
				// Stop times
				if (onTimeActivity.getResources().getBoolean(R.bool.ada) && onTimeActivity.currentView.equals("ada")) {
					Intent stopTimesIntent = new Intent(onTimeActivity, ADAStopTimesActivity.class);
					stopTimesIntent.putExtra("args", message.getData());
					onTimeActivity.startActivityForResult(stopTimesIntent, ADA_STOP_TIMES_ACTIVITY);
				} else {
					FragmentTransaction ft = onTimeActivity.getFragmentManager().beginTransaction();
					StopTimesDialogFragment newFragment = new StopTimesDialogFragment();
					newFragment.setArguments(message.getData());
					newFragment.show(ft, "stopTimesDialogFragment");
				}
			} else if (message.what == 4) {
				// Customer map initialization data is ready
				onTimeActivity.postInitializationCreate();
			} else if (message.what == 5) {
				// Notifications list
				NotificationManager nMgr = (NotificationManager) onTimeActivity.getSystemService(Context.NOTIFICATION_SERVICE);
				nMgr.cancelAll();
				FragmentTransaction ft = onTimeActivity.getFragmentManager().beginTransaction();
				MapFragment mapFragment = (MapFragment) onTimeActivity.getFragmentManager().findFragmentByTag("MapFragment");
				if (mapFragment != null) {
					// Remove the prior fragment, if it exists
					Fragment prior = onTimeActivity.getFragmentManager().findFragmentByTag("notificationsDialog");
					if (prior != null) {
						ft.remove(prior);
					}
					NotificationsDialogFragment newFragment = new NotificationsDialogFragment();
					Bundle args = new Bundle();
					args.putAll(message.getData());
					// mapId is static and unboxed here, so this needs a map to have been chosen.
					args.putLong("mapId", mapId);
					newFragment.setArguments(args);
					newFragment.show(ft, "notificationsDialog");
				}
			} else if (message.what == 7) {
				// Single notification message
				onTimeActivity.showNotification(message.getData().getString("message"));
			} else if (message.what == 8) {
				// OAuth login
				FragmentTransaction ft = onTimeActivity.getFragmentManager().beginTransaction();
				OAuthWebViewDialogFragment newFragment = new OAuthWebViewDialogFragment();
				Bundle args = new Bundle();
				// OAuth settings come from string resources; results return through the
				// oAuthAuthentication callbacks.
				args.putString("oAuthRequestURL", onTimeActivity.getString(R.string.oAuthRequestURL));
				args.putString("oAuthRedirectURI", onTimeActivity.getString(R.string.oAuthRedirectURI));
				args.putString("oAuthClientId", onTimeActivity.getString(R.string.oAuthClientId));
				args.putString("oAuthScope", onTimeActivity.getString(R.string.oAuthScope));
				newFragment.setArguments(args);
				newFragment.show(ft, "oAuthWebViewDialogFragment");
			}
		}
	}

	@Override
	public void oAuthDialogWebViewOpen(WebView webView) {
		// Kept so onBackPressed can step back inside the login page.
		this.webView = webView;
	}

	@Override
	public void oAuthAuthenticationFailed() {
		// Failed or cancelled logins leave through FinActivity.
		this.webView = null;
		startActivity(new Intent(this, FinActivity.class).setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}

	@Override
	public void oAuthAuthenticationCancelled() {
		this.webView = null;
		startActivity(new Intent(this, FinActivity.class).setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}

	@Override
	public void oAuthAuthenticationSuccess(String successCode) {
		this.webView = null;
		SharedPreferences.Editor editor = mPrefs.edit();
		// Storing the check time lets onCreate skip the login for the next week; normalCreate then
		// starts without saved state.
		editor.putLong(this.getString(R.string.prefs_oauth_last_checked), System.currentTimeMillis());
		editor.apply();
		normalCreate(null);
	}

	private void createAndRegisterIntentReceiver() {
		IntentFilter intentFilter;

		// The receiver is built once and reused if this runs again.
		if (broadCastReceiver == null) {
			broadCastReceiver = new MyBroadCastReceiver();
		}
		intentFilter = new IntentFilter(SHOW_NOTIFICATION);
		registerReceiver(broadCastReceiver, intentFilter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = this.getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
		// When OAuth is on and the last check is older than a week, message 8 shows the login
		// after onCreate returns, and normalCreate waits for oAuthAuthenticationSuccess.
		if (this.getResources().getBoolean(R.bool.includeOAuthAuthentication)) {
			long oAuthLastChecked = mPrefs.getLong(this.getString(R.string.prefs_oauth_last_checked), 0);
			long currentTimeMillis = System.currentTimeMillis();
			long millisecondsSinceLastCheck = currentTimeMillis - oAuthLastChecked;
			if (millisecondsSinceLastCheck > oneWeekinMillis) {
				Message message = new Message();
				message.what = 8;
				handler.sendMessage(message);
			} else {
				normalCreate(savedInstanceState);
			}
		} else {
			normalCreate(savedInstanceState);
		}
	}


	private void normalCreate(Bundle savedInstanceState) {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Request code 99 has no branch of its own in onActivityResult, so its result goes to the
		// superclass.
		if (status != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(status, this, 99).show();
		} else {
		    createAndRegisterIntentReceiver();
			// The stop icon is per instance, while the arrow templates are static and replaced on
			// each create.
			DIRECTION_UP = BitmapFactory.decodeResource(getResources(), R.drawable.direction_up);
			DIRECTION_DOWN = BitmapFactory.decodeResource(getResources(), R.drawable.direction_down);
			STOP_BITMAP = BitmapFactory.decodeResource(getResources(), R.drawable.busstop);

			setContentView(R.layout.activity_ontime);
			tdsUser = getString(R.string.app_tdsUser);
			try {
				String identifier = this.getApplication().getPackageName();
				currentVersionCode = this.getApplication().getPackageManager().getPackageInfo(identifier, 0).versionCode;
				bundleIdentifier = identifier;
				this.getLoaderManager().initLoader(REQUIRED_VERSION_LOADER, null, this);
			} catch (PackageManager.NameNotFoundException nnf) {

			}
			// Check whether a navigation app can handle google.navigation intents
			Intent testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:ll=0.0,0.0"));
			PackageManager packageManager = getPackageManager();
			List<ResolveInfo> activities = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
			googleNavigationInstalled = activities.size() > 0;
			// Set the centerpoint
			googleMapType = mPrefs.getInt(getString(R.string.prefs_google_map_type), GoogleMap.MAP_TYPE_NORMAL);
			// Missing preferences fall back to the default centre strings, zoom 10 and tilt 0.
			googleCenterLatString = mPrefs.getString(getString(R.string.prefs_google_center_lat), getString(R.string.default_lat_string));
			googleCenterLat = Double.valueOf(googleCenterLatString);
			googleCenterLonString = mPrefs.getString(getString(R.string.prefs_google_center_lon), getString(R.string.default_lon_string));
			googleCenterLon = Double.valueOf(googleCenterLonString);
			googleZoom = mPrefs.getFloat(getString(R.string.prefs_google_zoom_level), 10);
			googleTilt = mPrefs.getFloat(getString(R.string.prefs_google_tilt), 0);
			googleMyLocation = mPrefs.getBoolean(getString(R.string.prefs_google_my_location), false);
			// Company location and app ids must be numeric strings; an empty map id leaves mapId
			// as it was.
			companyLocationId = Long.valueOf(getString(R.string.app_company_location_id));
			if (!getString(R.string.app_map_id).equals("")) {
				mapId = Long.valueOf(getString(R.string.app_map_id));
			}
			appId = Long.valueOf(getString(R.string.app_id));
			clientName = mPrefs.getString(getString(R.string.prefs_client_name), null);

			// Restored state skips the setup loader and goes straight to postInitializationCreate
			// with the saved data.
			if (savedInstanceState != null) {
				customerMapInitializationData = (CustomerMapInitializationData) savedInstanceState.get("customerMapInitializationData");
				selectedRoutes = savedInstanceState.getLongArray("selectedRoutes");
				routeSelections = savedInstanceState.getBooleanArray("routeSelections");
				routeNames = savedInstanceState.getStringArray("routeNames");
				stopNames = savedInstanceState.getStringArray("stopNames");
				justCreated = savedInstanceState.getBoolean("justCreated");
				this.currentView = savedInstanceState.getString("currentView");
				postInitializationCreate();
			} else {
				// The setup result arrives in onLoadFinished, which posts message 4 to run
				// postInitializationCreate.
				Bundle customerMapInitializationBundle = new Bundle();
				customerMapInitializationBundle.putLong("companyLocationId", companyLocationId);
				if (mapId != null) {
					customerMapInitializationBundle.putLong("mapId", mapId);
				}
				getLoaderManager().initLoader(CUSTOMER_MAP_INITIALIZATION_LOADER, customerMapInitializationBundle, this);
			}

			if (getResources().getBoolean(R.bool.enable_push_services)) {
				if (mapId != null) {
					// Register
					topic = getString(R.string.app_id) + '_' + mapId.toString();
					// Push registration only happens when the map id is already known; otherwise
					// postInitializationCreate or the location result subscribes.
					FirebaseMessaging.getInstance().subscribeToTopic(topic);
					mRegistrationBroadcastReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							mPrefs.getBoolean(SENT_TOKEN_TO_SERVER, false);
						}
					};
					Bundle extras = this.getIntent().getExtras();
					if (extras != null) {
						if (extras.getBoolean("showNotifications", false)) {
							showNots = true;
						}
					}
				}
			}
		}
	}

	private void postInitializationCreate() {
		// Without a map id the user picks a client, or the saved client name is matched against
		// the client maps, the last match winning.
		if (mapId == null) {
			String savedClientName = mPrefs.getString(getString(R.string.prefs_client_name), null);
			if (savedClientName == null) {
				// Display the client location list
				Intent i = new Intent(this, ClientLocationActivity.class);
				i.putParcelableArrayListExtra("clientMaps", customerMapInitializationData.getClientMaps());
				startActivityForResult(i, CLIENT_LOCATION_ACTIVITY);
			} else {
				for (ClientMap clientMap : customerMapInitializationData.getClientMaps()) {
					if (clientMap.getName().equals(savedClientName)) {
						mapId = clientMap.getMapId();
					}
				}
				if (getResources().getBoolean(R.bool.enable_push_services)) {
					if (mapId != null) {
						// Unregister
						if (topic != null) {
							FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
						}
						// Register
						topic = getString(R.string.app_id) + '_' + mapId.toString();
						FirebaseMessaging.getInstance().subscribeToTopic(topic);
					}
				}
			}
		}
		// Routes already in memory are redrawn directly; otherwise the map is built and, with a
		// map id, the route and vehicle loaders start.
		if (mySimpleRoutes != null && mySimpleRoutes.length > 0) {
			buildRouteAndStopOverlays(mySimpleRoutes);
		} else {
			if (mapId == null) {
				buildMainScreenLayout();
			} else {
				rebuildScreenLayout();
			}
		}
		// Initialize routeTimer if it is null
		if (routeTimer == null) {
			routeTimer = new Timer();
			checkRouteTimer();
		}
		// Initialize myTimer if it is null
		if (myTimer == null && hasRoutes) {
			myTimer = new Timer();
			checkTimer();
		}
		LayoutInflater inflater = getLayoutInflater();
		// This loading view stays until buildRouteAndStopOverlays clears loadingHolderFragment.
		inflater.inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolderFragment), true);
	}

	@Override
	public void onBackPressed() {
		// Back never reaches the default handler, so it does not close the activity; in accessible
		// mode it reopens the prevView screen, otherwise it steps back inside an open login page.
		if (prevView != null) {
			if (prevView.equals("adaRouteSelection")) {
				currentView = "ada";
				Intent stopIntent = new Intent(this, ADARouteSelectionActivity.class);
				stopIntent.putExtra("routeNames", routeNames);
				startActivityForResult(stopIntent, ADA_ROUTE_SELECTION_ACTIVITY);
			} else if (prevView.equals("adaStopSelection")) {
				currentView = "ada";
				Intent stopIntent = new Intent(this, ADAStopSelectionActivity.class);
				stopIntent.putExtra("stopNames", stopNames);
				startActivityForResult(stopIntent, ADA_STOP_SELECTION_ACTIVITY);
			} else if (prevView.equals("adaStopTimes")) {
				currentView = "ada";
                onStopListStopSelected(stopOffset);
			}
		} else {
			if (webView != null) {
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		}
	}
}
