/*
 * Keeps home-screen widgets showing a teletext page image. The provider sends update requests, for
 * all widgets or for a single id, to UpdateService, which runs in the foreground. For each widget
 * with a saved page number, the service fetches that page for the saved channel through
 * RemoteCallTaskWidget, resolves the last result against the channel host and downloads it through
 * RemoteCallTaskImageWidget. The image or a status text is then pushed to the widget, with a click
 * handler that opens dr1 on the same page. The service's static AppWidgetManager is shared with
 * these asynchronous callbacks, which publish the updates.
 */
package belvedex.tekst.tv.widget;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import belvedex.tekst.tv.R;
import belvedex.tekst.tv.RemoteCallTaskImageWidget;
import belvedex.tekst.tv.RemoteCallTaskWidget;
import belvedex.tekst.tv.dr1;

/**
 * Implementation of App Widget functionality.
 */
public class MyWidgetProvider extends AppWidgetProvider {
    private static final String ACTION_CLICK = "ACTION_CLICK";
    /**
     * Holds whichever provider instance last ran onUpdate; a manifest receiver can get a new
     * instance for each broadcast.
     */
    public static MyWidgetProvider myapp;
	/**
	 * Custom action for refreshing one widget: onReceive treats it like an update that carries a
	 * single EXTRA_APPWIDGET_ID, and cancelAlarmManager rebuilds an intent with it to find that
	 * widget's alarm.
	 */
	static public final String UPDATE_ONE = "belvedex.tekst.tv.widget.UPDATE_ONE_WIDGET";

    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		myapp = this;
			if (appWidgetIds != null) {
				int[] allWidgetIds = appWidgetIds.clone();
				// Build the intent to call the service
				Intent intent = new Intent(context, UpdateService.class);
				// Update the widgets via the service
				intent.putExtra("widgetids", allWidgetIds);
				// From Android O on, a background start must use startForegroundService, and the
				// service must then call startForeground soon, which UpdateService.onStart does
				// first.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(intent);
				} else {
					context.startService(intent);
				}

			}

	}


    /**
     * Refreshes one widget by sending only its id to UpdateService; the service reloads page
     * number and channel from saved preferences.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
								int appWidgetId,String widgetText) {
		int[] allWidgetIds = new int[1];
		allWidgetIds[0] = appWidgetId;
		// Build the intent to call the service
		Intent intent = new Intent(context, UpdateService.class);
		// Update the widgets via the service
		intent.putExtra("widgetids", allWidgetIds);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
    }


	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// Stop the service when all Widgets are disabled
		context.stopService( new Intent( context, UpdateService.class ));
	}



	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Each removed widget's refresh alarm is cancelled so it stops firing for an id that no
		// longer exists.
		for (int appWidgetId : appWidgetIds) {
			cancelAlarmManager(context, appWidgetId);
		}
	}

	/**
	 * AlarmManager.cancel matches on action, data, component and request code but not extras, so
	 * the action, the id-based data URI and request code 0 here must equal those used when the
	 * alarm was set.
	 */
	protected void cancelAlarmManager(Context context, int appWidgetId) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);


		Intent intent = new Intent(context, MyWidgetProvider.class);
		intent.setAction(UPDATE_ONE);
		Uri.Builder builder = new Uri.Builder();
		// Putting the id in the URI path gives each widget a distinct intent, since extras are
		// ignored in matching; id 42 yields path "42".
		builder.appendPath(appWidgetId+"");
		intent.setData(builder.build());
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pi);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

	
		// A system update carries EXTRA_APPWIDGET_IDS rather than the single-id extra, so it
		// reaches super.onReceive, which calls onUpdate with that list; the single-id branch
		// serves UPDATE_ONE.
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || action.equals(UPDATE_ONE)) {
			// get the widget id out of the intent
			int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			// if we have a valid widget id, update that specific widget
			if (id != AppWidgetManager.INVALID_APPWIDGET_ID && id != 0) {
				// Use the onUpdate() method to do the actual update
				// Just pack the single id into an array before calling
				int[] appWidgetIds = { id };
				onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
			} else {

				// AppWidgetProvider dispatches the standard actions and does nothing with unknown
				// ones such as an UPDATE_ONE without an id.
				super.onReceive(context, intent);
			}
		} else {
			super.onReceive(context, intent);
		}
	}

	public static void addUri(int widgetId, Uri uri) {
	}

	public static class UpdateService extends Service {
        /**
         * Static, so every callback publishes through the manager fetched in the latest onStart.
         */
        private static AppWidgetManager manager;

		/**
		 * A silent, lowest-importance channel hidden from the lock screen keeps the required
		 * foreground notification unobtrusive; recreating an existing channel keeps its settings,
		 * so this can run on every start.
		 */
		private String createNotificationChannel(NotificationManager mNotificationManager) {
			// NotificationChannel exists only on API 26+
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channelId = "updatesservices_alert";
				String channelName = "Tekst Tv";
				NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
				chan.setSound(null, null);
				chan.setImportance(NotificationManager.IMPORTANCE_NONE);
				chan.setDescription("Tekst Tv");
				chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
				mNotificationManager.createNotificationChannel(chan);

				return channelId;
			} else {
				return "";
			}
		}

		/**
		 * Must follow each startForegroundService call promptly, or the system raises an error on
		 * Android O and later.
		 */
		private void startMyForeground() {


			//create notification
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createNotificationChannel(mNotificationManager) : "";

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
			Notification notification = notificationBuilder.setOngoing(false)
					.setPriority(Notification.PRIORITY_DEFAULT)
					.setCategory(Notification.CATEGORY_SERVICE)
					.build();

			// The same id on every start makes repeated starts replace one notification instead of
			// adding more.
			int NOTIFICATION_ID = 1220;
			startForeground(NOTIFICATION_ID, notification);
		}






		// Binding is not supported
		@Override
		public IBinder onBind(Intent intent) { return null; }
		/**
		 * Latest downloaded image, shared by every widget's image callback in this service
		 * instance.
		 */
		protected Bitmap[] bmImage;
		protected int retriesimage;
		protected String tempurl;
		private Bitmap[] mBitmapByVejrs = null;
		private String url = "https://www.dr.dk/cgi-bin/fttv1.exe/";


		/**
		 * Page bases take the page number appended; the host-only constants resolve the relative
		 * image path a page returns.
		 */
		public static final String urlTv2 = "http://ttv.tv2.dk/index.php?side=";
		public static final String url2Tv2 = "http://ttv.tv2.dk";
		public static final String urlDr1 = "https://www.dr.dk/cgi-bin/fttv1.exe/";
		public static final String url2Dr1 = "https://www.dr.dk";




		private void getPrefs() {


		}





		/**
		 * The default onStartCommand calls this for each start request, so every onUpdate reruns
		 * the loop on the running instance.
		 */
		@Override
		public void onStart(Intent intent, int startId) {
			int[] allWidgetIds = null;
			manager = AppWidgetManager.getInstance(this);
			// Runs before the null checks so the foreground requirement is met even when no ids
			// arrive.
			startMyForeground();
			if (manager != null && intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					allWidgetIds = extras.getIntArray("widgetids");
					if (allWidgetIds != null) {


							// Perform this loop procedure for each App Widget that belongs to this provider
							for (int appWidgetId : allWidgetIds) {


								String channame = "Dr";
								String sidenr = MyWidgetConfigure.loadEnterNumberPref(UpdateService.this, appWidgetId);
								// True selects DR and false TV2; buildUpdate reads the same flag
								// again itself.
								boolean kanal = MyWidgetConfigure.loadKanalPref(UpdateService.this, appWidgetId);
								if (!kanal) {
									channame = "Tv2";
								}
								// skip widgets without a configured page number
								if (sidenr != null) {
									// Returns at once; the views are published later from the task
									// callbacks.
									buildUpdate(this, appWidgetId, sidenr, channame);
								}
							}
					}
				}
			}
		}
		// Fetches the configured page and updates the widget asynchronously
		private RemoteViews buildUpdate(Context context, int appWidgetId, String sidenr, String kanal) {

			// Local to this call, so each widget's callbacks keep their own views and host.
			final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			// Only three-character page numbers start a fetch; otherwise the widget keeps what it
			// last showed.
			if(sidenr.length()==3) {

				String urltemp = "";
				final String url2;
				if (!MyWidgetConfigure.loadKanalPref(context, appWidgetId)) {
					urltemp = urlTv2;
					url2 = url2Tv2;
				} else {
					urltemp = urlDr1;
					url2 = url2Dr1;
				}
				String pageurl = urltemp + MyWidgetConfigure.loadEnterNumberPref(context, appWidgetId);
				new RemoteCallTaskWidget(new RemoteCallTaskWidget.RemoteCallListenerWidget() {
					@Override
					public void onRemoteCallComplete(String[] result2, int widgetID, Context context) {

							String[] imageUrls = null;
							int digitsFound = 0;
							//  stationen er midlertididg utilgængelig
							if (result2.length == 0) {
								updateViews.setTextViewText(R.id.title_article, dr1.MISSING_TEXT);
							} else {
								imageUrls = new String[result2.length];
							}

							String linkenumberstring = new String();



								// collect the first three-digit number in the first result
								for (int jj = 0; jj < result2[0].length(); jj++) {

									// A digit is kept only when the next character is a digit or
									// two are already kept: in "side 123 x" the scan takes 1, 2,
									// then 3, giving "123".
									if (result2[0].charAt(jj) >= '0' && result2[0].charAt(jj) <= '9' && ((jj + 1 < result2[0].length() && result2[0].charAt(jj + 1) >= '0' && result2[0].charAt(jj + 1) <= '9') || digitsFound == 2)) {
										linkenumberstring = linkenumberstring + result2[0].charAt(jj);
										digitsFound++;
									}
									if (digitsFound ==3) {

										break;
									}

								}
								if (digitsFound == 3) {

									Integer.parseInt(linkenumberstring);

								}




							boolean invalidsidenr = false;
							for (int cc = 0; result2.length>cc ; cc++) {
								//timeout
								if (result2[cc].contentEquals("Timeout")) {
									updateViews.setTextViewText(R.id.title_article, dr1.TIMEOUT_TEXT);
									invalidsidenr = true;
								}
								else if (result2[cc].contentEquals("Findes ikke")) {
									updateViews.setTextViewText(R.id.title_article, dr1.MISSING_TEXT);
									invalidsidenr = true;
								}
								else if (result2[cc].contentEquals("stream")) {
									updateViews.setTextViewText(R.id.title_article, dr1.MISSING_TEXT);
									invalidsidenr = true;
								}
								else if(result2.length == cc + 1) {
									// Only the last slot of imageUrls is filled, and it holds a path
									// resolved against the channel's host. The other slots stay
									// null.
									imageUrls[cc] = url2 + result2[cc];

									// Downloads the whole array, e.g. {null, host + path} for two
									// results; the callback shows the image or an error text and
									// then publishes.
									new RemoteCallTaskImageWidget(new RemoteCallTaskImageWidget.RemoteCallImageListenerWidget() {
										@Override
										public void onRemoteCallImageComplete(Bitmap[] result, int widgetID, Context context) {
											if (bmImage == null) bmImage = new Bitmap[result.length];
											// Only one non-null bitmap counts as success; scaling
											// to a fixed 1000 by 1000 ignores the source aspect
											// ratio.
											if (result.length == 1 && result[0] != null) {
												retriesimage = 0;
												Log.d("Dr1", "catch6");
												bmImage[0] = result[0];
												Bitmap mymap = Bitmap.createScaledBitmap(bmImage[0],1000,1000, true);
												updateViews.setImageViewBitmap(R.id.belvedex_widget, mymap);
												updateViews.setViewVisibility(R.id.belvedex_widget, View.VISIBLE);

												// Hiding the title lets the image fill the widget;
												// on failure the title stays visible with the
												// no-image text.
												updateViews.setViewVisibility(R.id.title_article, View.GONE);

											}
											else {
												Log.d("Dr1", "catch8");
												updateViews.setTextViewText(R.id.title_article, dr1.NO_IMAGE_TEXT);
											}

											Intent intent = new Intent(context, dr1.class);
											// A per-widget action plus request code widgetID gives
											// each widget its own PendingIntent, and
											// FLAG_UPDATE_CURRENT refreshes its extras with the
											// current page and channel.
											intent.setAction("some" + widgetID);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


											String sidenummer = MyWidgetConfigure.loadEnterNumberPref(context, widgetID);
											intent.putExtra("sidenummer", sidenummer);
											intent.putExtra("id", widgetID);
											intent.putExtra("kanal", MyWidgetConfigure.loadKanalPref(context, widgetID));


											PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

											// Widgets allow click handlers to only launch pending intents
											updateViews.setOnClickPendingIntent(R.id.belvedex_widget, pendingIntent);
											updateViews.setOnClickPendingIntent(R.id.title_article, pendingIntent);

											// Update the App Widget
											try {
												// A failed push is only logged, leaving the widget
												// as it was.
												manager.updateAppWidget(widgetID, updateViews);

											} catch (Exception e) {
												Log.d("Dr1", "catch7");
												e.printStackTrace();
											}

										}
									}, widgetID, context).execute(imageUrls);

								}
								// Inside the loop, so once a marker is seen the text views are
								// republished on this pass and on each later one.
								if(invalidsidenr)
								{Log.d("Dr1", "catch7");

									Intent intent = new Intent(context, dr1.class);
									intent.setAction("some" + widgetID);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

									String sidenummer = MyWidgetConfigure.loadEnterNumberPref(context, widgetID);
									intent.putExtra("sidenummer", sidenummer);
									intent.putExtra("id", widgetID);
									intent.putExtra("kanal", MyWidgetConfigure.loadKanalPref(context, widgetID));

									PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

									// Widgets allow click handlers to only launch pending intents
									updateViews.setOnClickPendingIntent(R.id.belvedex_widget, pendingIntent);
									updateViews.setOnClickPendingIntent(R.id.title_article, pendingIntent);

									// Update the App Widget
									try {
										manager.updateAppWidget(widgetID, updateViews);

									} catch (Exception e) {
										e.printStackTrace();
									}

								}

							}




					}

				}, appWidgetId, UpdateService.this, MyWidgetConfigure.loadKanalPref(context, appWidgetId)).execute(pageurl);


			}

			return updateViews;
		}


		/**
		 * True only when an active network exists and is connected or connecting; with no active
		 * network it returns false.
		 */
		public static boolean isOnline(Context context) {

			ConnectivityManager connectivityManager
					= (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
		}
    }
}
