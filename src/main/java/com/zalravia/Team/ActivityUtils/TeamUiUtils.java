/*
 * Static helpers that build and show Android UI pieces for the app's activities, and hold no state
 * of their own. Every dialog goes through alertDialogBuilder, which reads its options from a
 * JSONObject made by TeamJsonUtils.makeJSON; alertDialog, alertSingleChoiceDialog, alert and
 * alertRunner build that object and then create or show the dialog. The other methods cover
 * toasts, list footers, push notifications, and intents for the browser, SMS and dialer. They also
 * render HTML whose image names are resolved through getResourceId, turn team news events into
 * display text, and draw a bitmap with a round hole. getLanguage picks "en" or "zh", which
 * isEnglish and getNation use to choose their text.
 */
package com.zalravia.Team.ActivityUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Data.TeamTeamNews;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamJsonUtils;
import com.zalravia.Team.Utils.TeamUtils;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields; every member is static, so callers never need an instance.
 */
public class TeamUiUtils {
	
	/**
	 * Returns an unshown dialog with a spinning progress indicator; the caller must show and later
	 * dismiss it.
	 */
	public static ProgressDialog progressDialog(Context context,int messageId){
		// ProgressDialog class定义一个有进度条的对话框，并可以控制进度条的进度。
		ProgressDialog progressDialog = null;
		// Above SDK 10 the dialog gets the app's TeamDialogTheme; older versions use the default
		// constructor without a theme.
		if(Build.VERSION.SDK_INT > 10){
			
			progressDialog = new ProgressDialog(context,R.style.TeamDialogTheme);
		}else{
			progressDialog = new ProgressDialog(context);
		}
		
		// Not cancelable, so the back key and outside touches leave it open until code dismisses
		// it.
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle("");//对话框显示标题
		progressDialog.setMessage(context.getString(messageId));//对话框显示内容
		return progressDialog;

	}

	/**
	 * Reads CONTEXT, TITLE, MESSAGE, VIEW, and for each button its label key (POS_BTN, NEU_BTN,
	 * NEG_BTN) and listener key (the label key plus _CLICK); any key left out simply leaves that
	 * part unset. CONTEXT is required, since the builder is made from it.
	 */
	public static AlertDialog.Builder alertDialogBuilder(JSONObject aJson) {
        Context context = (Context)TeamJsonUtils.getFromJSON(aJson, "CONTEXT");
		Object title = TeamJsonUtils.getFromJSON(aJson, "TITLE");
		Object msg = TeamJsonUtils.getFromJSON(aJson, "MESSAGE");
		
		AlertDialog.Builder builder = null;
		// The same version split as progressDialog, so themed and unthemed dialogs match across
		// versions.
		if(Build.VERSION.SDK_INT > 10){
			
			builder = new AlertDialog.Builder(context,R.style.TeamDialogTheme);
		}else{
			builder = new AlertDialog.Builder(context);
		}
		
		// A String is used as the text and an Integer as a string resource id; any other type, or
		// no TITLE, leaves the dialog without a title.
		if (String.class.isInstance(title)) {
			builder.setTitle((String) title);
		} else if (Integer.class.isInstance(title)) {
			builder.setTitle((Integer) title);
		}

		// MESSAGE takes the same two forms as TITLE.
		if (msg != null) {
			if (String.class.isInstance(msg)) {
				builder.setMessage((String) msg);
			} else if (Integer.class.isInstance(msg)) {
				builder.setMessage((Integer) msg);
			}
		}
		
		// On SDK 10 and below the custom view is painted white, because those dialogs get no
		// theme.
		Object view = TeamJsonUtils.getFromJSON(aJson, "VIEW");
		if (view != null && View.class.isInstance(view)) {
			builder.setView((View) view);
			// Runs after setView, so the view passed in is the one given the white background.
			if(Build.VERSION.SDK_INT <= 10){
				((View) view).setBackgroundColor(Color.WHITE);
			}
		}

		// A listener alone adds no button: the button appears only when POS_BTN is an Integer
		// resource id or a CharSequence. A null listener still gives a button that just closes the
		// dialog.
		DialogInterface.OnClickListener posButton = (OnClickListener) TeamJsonUtils.getFromJSON(aJson, "POS_BTN_CLICK");
		// The Integer check comes first, so a resource id is never treated as text.
		if (Integer.class.isInstance(TeamJsonUtils.getFromJSON(aJson, "POS_BTN"))) {
			int strid = (Integer) TeamJsonUtils.getFromJSON(aJson, "POS_BTN");
			builder.setPositiveButton(strid, posButton);
		} else if (CharSequence.class.isInstance(TeamJsonUtils.getFromJSON(aJson, "POS_BTN"))) {
			CharSequence str = (CharSequence) TeamJsonUtils.getFromJSON(aJson, "POS_BTN");
			builder.setPositiveButton(str, posButton);
		}

    	DialogInterface.OnClickListener neuButton = (OnClickListener) TeamJsonUtils.getFromJSON(aJson, "NEU_BTN_CLICK");
		if (Integer.class.isInstance(TeamJsonUtils.getFromJSON(aJson, "NEU_BTN"))) {
			int strid = (Integer) TeamJsonUtils.getFromJSON(aJson, "NEU_BTN");
			builder.setNeutralButton(strid, neuButton);
		} else if (CharSequence.class.isInstance(TeamJsonUtils.getFromJSON(aJson, "NEU_BTN"))) {
			CharSequence str = (CharSequence) TeamJsonUtils.getFromJSON(aJson, "NEU_BTN");
			builder.setNeutralButton(str, neuButton);
		}
		
		// With no NEG_BTN_CLICK given, a default listener is used; it sets the mShowing field on
		// the dialog's superclass to true.
		DialogInterface.OnClickListener negButton = (OnClickListener) TeamJsonUtils.getFromJSON(aJson, "NEG_BTN_CLICK");
		// The default is set before checking NEG_BTN, so it is used only if a negative label is
		// also given.
		if(negButton == null){
			negButton = new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
		            try{  
		                // Looks up mShowing by name on the dialog class's direct superclass; if
		                // the field is missing or access fails, the exception is printed and the
		                // click goes on.
		                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
		                field.setAccessible(true);  
		                //将mShowing变量设为true，使对话框可以正常关闭  
		                field.set(dialog, true);   
		            }catch(Exception e){  
		                e.printStackTrace();  
		            }
				}};
		}
		if (Integer.class.isInstance(TeamJsonUtils.getFromJSON(aJson, "NEG_BTN"))) {
			int strid = (Integer) TeamJsonUtils.getFromJSON(aJson, "NEG_BTN");
			builder.setNegativeButton(strid, negButton);
		} else if (CharSequence.class.isInstance(TeamJsonUtils.getFromJSON(aJson, "NEG_BTN"))) {
			CharSequence str = (CharSequence) TeamJsonUtils.getFromJSON(aJson, "NEG_BTN");
			builder.setNegativeButton(str, negButton);
		}

		// Runs on every key event the dialog gets, doing the same mShowing write as the default
		// negative listener.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	            try{  
	                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
	                field.setAccessible(true);  
	                //将mShowing变量设为true，使对话框可以正常关闭  
	                field.set(dialog, true);   
	            }catch(Exception e){  
	                e.printStackTrace();  
	            } 
				// Returning false leaves the key unconsumed, so the dialog's normal key handling,
				// such as the back key, still runs.
				return false;
			}});
		
		return builder;
	}

	/**
	 * Creates but does not show the dialog; the caller decides when to call show().
	 */
	public static AlertDialog alertDialog(JSONObject aJson) {
		return alertDialogBuilder(aJson).create();
	}

	/**
	 * Adds a radio-button list to the usual builder options: ITEMS must be a String[], and
	 * CHECKED_ITEM gives the preselected index.
	 */
	public static AlertDialog alertSingleChoiceDialog(JSONObject aJson) {
		AlertDialog.Builder builder = alertDialogBuilder(aJson);

		String[] s = (String[]) TeamJsonUtils.getFromJSON(aJson, "ITEMS");
		// CHECKED_ITEM must be present, as unboxing a missing value throws a NullPointerException.
		int checkedItem = (Integer) TeamJsonUtils.getFromJSON(aJson, "CHECKED_ITEM");
		OnClickListener listener = (OnClickListener) TeamJsonUtils.getFromJSON(aJson, "ITEM_CLICK");
		builder.setSingleChoiceItems(s, checkedItem, listener);

		return builder.create();
	}

	/**
	 * The context must be an Activity, since it is cast for the isFinishing check; str may be a
	 * String or a string resource id.
	 */
	public static void alert(final Context context, Object str) {
		// Skips the dialog when the activity is finishing, so nothing is shown over a closing
		// screen.
		if (((Activity) context).isFinishing() == false) {
			JSONObject jsonData = TeamJsonUtils.makeJSON("CONTEXT", context, "MESSAGE", str, "POS_BTN", R.string.alert_OK);
			alertDialog(jsonData).show();
		}
	}

	public static void alert(final Context context, Object title, Object str) {
		if (((Activity) context).isFinishing() == false) {
			JSONObject jsonData = TeamJsonUtils.makeJSON("CONTEXT", context, "TITLE", title, "MESSAGE", str, "POS_BTN", R.string.alert_OK);
			alertDialog(jsonData).show();
		}
	}

	/**
	 * Shows a one-button message whose OK button runs callback on click. A null callback just
	 * closes the dialog.
	 */
	public static void alertRunner(final Context context, Object str,
			final TNAction.TNRunner callback) {
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null)
					callback.run();
			}
		};

		JSONObject jsonData = TeamJsonUtils.makeJSON("CONTEXT", context, "MESSAGE", str, "POS_BTN_CLICK", clickListener, "POS_BTN", R.string.alert_OK);
		alertDialog(jsonData).show();
	}

	/**
	 * An Integer is read as a string resource id; any other non-null value must be a String, or
	 * the cast throws ClassCastException.
	 */
	public static void showToast(Context context, Object str) {
		if (Integer.class.isInstance(str))
			Toast.makeText(context, (Integer)str, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(context, (String)str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same as showToast but with the long display duration.
	 */
	public static void showLongToast(Context context, Object str) {
		if (Integer.class.isInstance(str))
			Toast.makeText(context, (Integer)str, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(context, (String)str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Inflates the help-info layout, fills its title and info text, and adds it as a footer to lv.
	 * Each of title and info may be a resource id or a String.
	 */
	public static View addListHelpInfoFootView(Activity activity, ListView lv , Object title, Object info) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.listfootview_helpinfo, null);
        if(Integer.class.isInstance(title))
        	((TextView)v.findViewById(R.id.listfootview_title)).setText((Integer)title);
        else
        	((TextView)v.findViewById(R.id.listfootview_title)).setText((String)title);
        if(Integer.class.isInstance(info))
        	((TextView)v.findViewById(R.id.listfootview_info)).setText((Integer)info);
        else
        	((TextView)v.findViewById(R.id.listfootview_info)).setText((String)info);

        // The footer is added as not selectable, so tapping it never fires the list's item click
        // listener.
        lv.addFooterView(v, null, false);    
	
        return v;
	}

	/**
	 * Fills the same two help-info text views that addListHelpInfoFootView creates.
	 */
	public static void setHelpInfo(Activity act, View root, String title, String info) {
		// A null root searches the activity's whole layout; otherwise only the given view's
		// subtree is searched.
		if(root == null){
			((TextView)act.findViewById(R.id.listfootview_title)).setText(title);
			((TextView)act.findViewById(R.id.listfootview_info)).setText(info);
		}else{
			((TextView)root.findViewById(R.id.listfootview_title)).setText(title);
			((TextView)root.findViewById(R.id.listfootview_info)).setText(info);
		}
	}

	/**
	 * Adds a "more" row after the list's data rows.
	 */
	public static void addListMoreItem(Activity activity, ListView lv) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.listview_moreitem, null);
        // Unlike the help footer, this one is selectable, so the list's item click listener gets
        // its clicks at the position after the last data row.
        lv.addFooterView(v, null, true);    
	}

	/**
	 * Posts a notification that auto-cancels when tapped, flashes a blue LED, and opens intent
	 * once when tapped.
	 */
	public static void showPushNotification(Context context, Intent intent, 
			String tickerText, String title, String msg) {
		  
        NotificationManager notificationMgr = (NotificationManager)context.getSystemService( android.content.Context.NOTIFICATION_SERVICE);
		  
        Notification notification = new Notification(R.drawable.logo, tickerText, System .currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Calendar.getInstance uses the device's default time zone; the locale only affects week
		// rules, so hour is local wall-clock time.
		Calendar now = Calendar.getInstance(Locale.CHINA);
		now.setTimeInMillis(System.currentTimeMillis());
		int hour = now.get(Calendar.HOUR_OF_DAY);
		Log.d("showPushNotification", "current hour:"+hour);
		// Sound is played only from 07:00 to 21:59; for example 21:30 gives hour 21 and sounds,
		// while 22:05 gives 22 and stays silent.
		if(hour >= 7 && hour < 22)
			notification.defaults = Notification.DEFAULT_SOUND;

		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 800; 
		notification.ledOffMS = 3000; 
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		// -1 for audioStreamType leaves the default stream in use for the notification's sound.
		notification.audioStreamType = -1;

		// The id is whole seconds since the epoch, so two notifications posted within one second
		// share an id and the later replaces the earlier. For example, 5,200 ms and 5,900 ms both
		// give 5. The same value is the PendingIntent request code, so notifications from
		// different seconds keep separate intents, and within one second the later intent
		// replaces the earlier one (FLAG_UPDATE_CURRENT).
		int notid = (int)(System.currentTimeMillis()/1000);
		PendingIntent contentIntent = PendingIntent.getActivity(context, notid, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		// recoverBuilder rebuilds a builder from the fields set above, so the icon, ticker, flags,
		// LED and sound settings carry over into the built notification.
		notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(title)
				.setContentText(msg).setContentIntent(contentIntent).build();
		notificationMgr.notify(notid, notification);
	}

	/**
	 * Builds a VIEW intent for url and passes it to TeamUtilsDialog.startIntent, along with a
	 * string resource id for the case where no web page can be opened.
	 */
	public static void browserOpenUrl(Activity act, String url) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri uri = Uri.parse(url);
		intent.setData(uri);
		TeamUtilsDialog.startIntent(act, intent, R.string.alert_About_CantOpenWeb);
	}
	
	/**
	 * Opens the messaging app with mobile as the recipient and smsBody prefilled; the user still
	 * has to send it.
	 */
	public static void sendSMSToMobile(Activity act, String mobile, String smsBody){
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		intent.setType("vnd.android-dir/mms-sms"); 
		intent.setData(Uri.parse("smsto:" + mobile)); 
		intent.putExtra("sms_body", smsBody);
		act.startActivity(intent); 
	}
	
	/**
	 * Joins the numbers with commas into one smsto: recipient list, so ["a","b","c"] becomes
	 * "a,b,c". An empty vector gives an empty recipient.
	 */
	public static void massSMS(Activity act, Vector<String> mobiles, String smsBody){
		String s = "";
		// The first number is taken as is, so the result never starts with a comma.
		for(int i=0; i<mobiles.size(); ++i){
			if(i == 0)
				s = mobiles.get(i);
			else
				s += ","+mobiles.get(i);
		}
		sendSMSToMobile(act, s, smsBody);
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
	 */
	public static void callToMobile(Activity act, String mobile){
		Uri uri = Uri.parse("tel:"+mobile);
		Intent it = new Intent(Intent.ACTION_DIAL, uri);
		act.startActivity(it);  	
	}
	
	/**
	 * Parses htmlString, turning each <img src="name"> into the drawable resource with that field
	 * name, scaled by density.
	 */
	public static CharSequence formatImageString(final Activity act, String htmlString, final float density) {
		Html.ImageGetter ig = new Html.ImageGetter() { 
			public Drawable getDrawable(String source) { 
				Drawable drawable = null; 
				int id = getResourceId(source); 
				// A name with no drawable gives no image; Html then shows its placeholder.
				if (id == 0)
					return null;
				drawable = act.getResources().getDrawable(id); 
				// Bounds are the intrinsic size times density, truncated toward zero; a 20x20
				// drawable at density 1.5 becomes 30x30.
				drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*density), (int)(drawable.getIntrinsicHeight()*density));  
				return drawable; 
			} 
		}; 
		return Html.fromHtml(htmlString, ig, null);
	}
	
	/**
	 * Reads the static int field called name from R.drawable by reflection, so "logo" gives the
	 * same id as R.drawable.logo. Any failure, such as an unknown name, returns 0.
	 */
	public static int getResourceId(String name) {
		int i = 0;
		try{
			// Reading a static field by reflection needs no instance, so get is passed null.
			Field field = R.drawable.class.getField(name);
			i = Integer.parseInt(field.get(null).toString());
		}catch(Exception e){		
		}
		return i;
	}
	
	/**
	 * Maps each known event name to its localized text, filling in target and, for some events,
	 * userName or the task status from extra2. An unknown event gives the event name joined
	 * directly to target.
	 */
	public static String eventToEventMsg(Context context, TeamTeamNews teamNews){
		String s = "";
		if (teamNews.event.equals("createTeam"))
			s = context.getString(R.string.eventmsg_CreateTeam);
	    else if (teamNews.event.equals("invite")) 
			s = context.getString(R.string.eventmsg_Invite, teamNews.target);
		else if (teamNews.event.equals("join")) 
			s = context.getString(R.string.eventmsg_Join);
		else if (teamNews.event.equals("refuse")) 
			s = context.getString(R.string.eventmsg_Refuse);
		else if (teamNews.event.equals("remove")) 
			s = context.getString(R.string.eventmsg_Remove,teamNews.target,teamNews.userName);
		else if (teamNews.event.equals("createNote")) 
			s = context.getString(R.string.eventmsg_CreateNote_Target,teamNews.target);
		else if (teamNews.event.equals("updateNote")) 
			s = context.getString(R.string.eventmsg_UpdateNote_Target,teamNews.target);
		else if (teamNews.event.equals("reply")) 
			s = context.getString(R.string.eventmsg_Reply_Target,teamNews.target);
		else if (teamNews.event.equals("deleteNote")) 
			s = context.getString(R.string.eventmsg_DeleteNote_Target,teamNews.target);
		else if (teamNews.event.equals("createTask")) 
			s = context.getString(R.string.eventmsg_CreateTask_Target,teamNews.target);
		else if (teamNews.event.equals("updateTask")) 
			s = context.getString(R.string.eventmsg_UpdateTask_Target,teamNews.target);
		else if (teamNews.event.equals("replyTask")) 
			s = context.getString(R.string.eventmsg_ReplyTask_Target,teamNews.target);
		else if (teamNews.event.equals("deleteTask")) 
			s = context.getString(R.string.eventmsg_DeleteTask_Target,teamNews.target);
		else if (teamNews.event.equals("updateTaskStatus")) 
			s = context.getString(R.string.eventmsg_UpdateTaskStatus_Target,teamNews.target,getTaskStatusText(context,teamNews.extra2));
		else if (teamNews.event.equals("updateTaskMemberStatus")) 
			s = context.getString(R.string.eventmsg_UpdateTaskMemberStatus_Target,teamNews.target,getTaskStatusText(context,teamNews.extra2));
		else 
			s = teamNews.event + teamNews.target;
		return s;
	}
	
	/**
	 * Returns the localized text for the three known status codes, or an empty string for any
	 * other code; status must not be null.
	 */
	public static String getTaskStatusText(Context context, String status){
		return status.equals("notStarted") ? context.getString(R.string.task_status_notStarted) :
  		 status.equals("unFinished") ? context.getString(R.string.task_status_unFinished) :
  		 status.equals("finished") ? context.getString(R.string.task_status_finished) : "";
	}
	
	/**
	 * Inserts a 【date】 stamp at the cursor and moves the cursor just past it. With text "ab", the
	 * cursor at 1 and a stamp of length n, the result is "a" + stamp + "b" and the cursor ends at
	 * 1 + n.
	 */
	public static void insertCurrentTime(EditText et){
		// index must lie between 0 and the text length, as StringBuffer.insert throws outside that
		// range.
		int index = et.getSelectionStart();
		String date = "【" + TeamUtils.formatTimeToDate(System.currentTimeMillis()) + "】"; 
		StringBuffer sb = new StringBuffer(et.getText().toString());
		sb.insert(index, date);
		et.setText(sb.toString());
		// setText replaces the text and resets the cursor, so the selection is set again on the
		// new content.
		Selection.setSelection(et.getText(), index+date.length());
	}
	
	/**
	 * Makes a width by height bitmap filled with bg_color except for a transparent circle of the
	 * given radius centred at (x, y).
	 */
	public static Bitmap getGuideBitmap(int bg_color,int radius,int width, int height, int x, int y) {
		Bitmap b = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		// Alpha 0 makes the whole bitmap transparent before any drawing.
		canvas.drawARGB(0, 255, 255, 255); // 填充背景色
		// 在画布上画一个圆
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(bg_color);
		canvas.drawCircle(x, y, radius, paint);
		// 在画布上画一个矩形
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		canvas.drawRect(new Rect(0, 0, width, height), paint);
		return b;
	}
	
	/**
	 * Returns "en" when the current locale's language code contains "en", and "zh" for every other
	 * language; "fr", for example, gives "zh".
	 */
	public static String getLanguage(Context context){
		final Resources res = context.getResources();
		final Locale locale = res.getConfiguration().locale;
		// Uses indexOf rather than equals, so any language code that contains "en" counts as
		// English.
		return locale.getLanguage().indexOf("en") >= 0 ? "en":"zh";
	}
	
	public static boolean isEnglish(Context context){
		String language = getLanguage(context);
		return (language.equals("en"));
	}
		
	/**
	 * Returns the country or region name for a dialing code, or null when no entry matches. The
	 * English table is used for "en" and the Chinese table otherwise.
	 */
	public static String getNation(Context context, String code){
		String v = null;
		JSONArray array = null;
		// Both tables list the same codes in the same order, so a code finds the same entry in
		// either language.
		if(getLanguage(context).equals("en"))
			array = TeamJsonUtils.stringToJsonArray("[{\"NAME\":\"China\",\"VALUE\":\"86\"},{\"NAME\":\"Hong Kong\",\"VALUE\":\"852\"},{\"NAME\":\"Macao\",\"VALUE\":\"853\"},{\"NAME\":\"Taiwan\",\"VALUE\":\"886\"},{\"NAME\":\"Malaysia\",\"VALUE\":\"60\"},{\"NAME\":\"Indonesia\",\"VALUE\":\"62\"},{\"NAME\":\"Philippines\",\"VALUE\":\"63\"},{\"NAME\":\"Singapore\",\"VALUE\":\"65\"},{\"NAME\":\"Japan\",\"VALUE\":\"81\"},{\"NAME\":\"Korea\",\"VALUE\":\"82\"},{\"NAME\":\"Vietnam\",\"VALUE\":\"84\"},{\"NAME\":\"India\",\"VALUE\":\"91\"},{\"NAME\":\"Pakistan\",\"VALUE\":\"92\"},{\"NAME\":\"America\",\"VALUE\":\"1\"},{\"NAME\":\"Hawaii\",\"VALUE\":\"1808\"},{\"NAME\":\"Alaska\",\"VALUE\":\"1907\"},{\"NAME\":\"Canada\",\"VALUE\":\"1\"},{\"NAME\":\"Russia\",\"VALUE\":\"7\"},{\"NAME\":\"England\",\"VALUE\":\"44\"},{\"NAME\":\"Germany\",\"VALUE\":\"49\"},{\"NAME\":\"Italy\",\"VALUE\":\"39\"},{\"NAME\":\"France\",\"VALUE\":\"33\"},{\"NAME\":\"Greece\",\"VALUE\":\"30\"},{\"NAME\":\"Netherlands\",\"VALUE\":\"31\"},{\"NAME\":\"Belgium\",\"VALUE\":\"32\"},{\"NAME\":\"Spain\",\"VALUE\":\"34\"},{\"NAME\":\"Hungary\",\"VALUE\":\"36\"},{\"NAME\":\"Switzerland\",\"VALUE\":\"41\"},{\"NAME\":\"Austria\",\"VALUE\":\"43\"},{\"NAME\":\"Denmark\",\"VALUE\":\"45\"},{\"NAME\":\"Sweden\",\"VALUE\":\"46\"},{\"NAME\":\"Norway\",\"VALUE\":\"47\"},{\"NAME\":\"Poland\",\"VALUE\":\"48\"},{\"NAME\":\"Peru\",\"VALUE\":\"51\"},{\"NAME\":\"Mexico\",\"VALUE\":\"52\"},{\"NAME\":\"Cuba\",\"VALUE\":\"53\"},{\"NAME\":\"Argentina\",\"VALUE\":\"54\"},{\"NAME\":\"Brazil\",\"VALUE\":\"55\"},{\"NAME\":\"Chile\",\"VALUE\":\"56\"},{\"NAME\":\"Columbia\",\"VALUE\":\"57\"},{\"NAME\":\"Venezuela\",\"VALUE\":\"58\"},{\"NAME\":\"Australian\",\"VALUE\":\"61\"},{\"NAME\":\"New Zealand\",\"VALUE\":\"64\"},{\"NAME\":\"Uruguay\",\"VALUE\":\"598\"},{\"NAME\":\"Portugal\",\"VALUE\":\"351\"},{\"NAME\":\"Bulgaria\",\"VALUE\":\"359\"},{\"NAME\":\"Croatia\",\"VALUE\":\"385\"},{\"NAME\":\"Egypt\",\"VALUE\":\"20\"},{\"NAME\":\"South Africa\",\"VALUE\":\"27\"},{\"NAME\":\"Morocco\",\"VALUE\":\"212\"},{\"NAME\":\"Algeria\",\"VALUE\":\"213\"},{\"NAME\":\"Tunisia\",\"VALUE\":\"216\"},{\"NAME\":\"Guinea\",\"VALUE\":\"224\"},{\"NAME\":\"Cote d'Ivoire\",\"VALUE\":\"225\"},{\"NAME\":\"Mauritius\",\"VALUE\":\"230\"},{\"NAME\":\"Cameroon\",\"VALUE\":\"237\"},{\"NAME\":\"Congo\",\"VALUE\":\"242\"},{\"NAME\":\"Zaire\",\"VALUE\":\"243\"},{\"NAME\":\"Angola\",\"VALUE\":\"244\"},{\"NAME\":\"Seychelles\",\"VALUE\":\"248\"},{\"NAME\":\"Sultan\",\"VALUE\":\"249\"},{\"NAME\":\"Rwanda\",\"VALUE\":\"250\"},{\"NAME\":\"Ethiopia\",\"VALUE\":\"251\"},{\"NAME\":\"Somalia\",\"VALUE\":\"252\"},{\"NAME\":\"Djibouti\",\"VALUE\":\"253\"},{\"NAME\":\"Kenya\",\"VALUE\":\"254\"},{\"NAME\":\"Tanzania\",\"VALUE\":\"255\"},{\"NAME\":\"Uganda\",\"VALUE\":\"256\"},{\"NAME\":\"Burundi\",\"VALUE\":\"257\"},{\"NAME\":\"Mozambique\",\"VALUE\":\"258\"},{\"NAME\":\"Zambia\",\"VALUE\":\"260\"},{\"NAME\":\"Madagascar\",\"VALUE\":\"261\"},{\"NAME\":\"Zimbabwe\",\"VALUE\":\"263\"},{\"NAME\":\"Namibia\",\"VALUE\":\"264\"}]".replace("\\", ""));
		else
			array = TeamJsonUtils.stringToJsonArray("[{\"NAME\":\"中国\",\"VALUE\":\"86\"},{\"NAME\":\"中国香港\",\"VALUE\":\"852\"},{\"NAME\":\"中国澳门\",\"VALUE\":\"853\"},{\"NAME\":\"中国台湾\",\"VALUE\":\"886\"},{\"NAME\":\"马来西亚\",\"VALUE\":\"60\"},{\"NAME\":\"印度尼西亚\",\"VALUE\":\"62\"},{\"NAME\":\"菲律宾\",\"VALUE\":\"63\"},{\"NAME\":\"新加坡\",\"VALUE\":\"65\"},{\"NAME\":\"日本\",\"VALUE\":\"81\"},{\"NAME\":\"韩国\",\"VALUE\":\"82\"},{\"NAME\":\"越南\",\"VALUE\":\"84\"},{\"NAME\":\"印度\",\"VALUE\":\"91\"},{\"NAME\":\"巴基斯坦\",\"VALUE\":\"92\"},{\"NAME\":\"美国\",\"VALUE\":\"1\"},{\"NAME\":\"夏威夷\",\"VALUE\":\"1808\"},{\"NAME\":\"阿拉斯加\",\"VALUE\":\"1907\"},{\"NAME\":\"加拿大\",\"VALUE\":\"1\"},{\"NAME\":\"俄罗斯\",\"VALUE\":\"7\"},{\"NAME\":\"英国\",\"VALUE\":\"44\"},{\"NAME\":\"德国\",\"VALUE\":\"49\"},{\"NAME\":\"意大利\",\"VALUE\":\"39\"},{\"NAME\":\"法国\",\"VALUE\":\"33\"},{\"NAME\":\"希腊\",\"VALUE\":\"30\"},{\"NAME\":\"荷兰\",\"VALUE\":\"31\"},{\"NAME\":\"比利时\",\"VALUE\":\"32\"},{\"NAME\":\"西班牙\",\"VALUE\":\"34\"},{\"NAME\":\"匈牙利\",\"VALUE\":\"36\"},{\"NAME\":\"瑞士\",\"VALUE\":\"41\"},{\"NAME\":\"奥地利\",\"VALUE\":\"43\"},{\"NAME\":\"丹麦\",\"VALUE\":\"45\"},{\"NAME\":\"瑞典\",\"VALUE\":\"46\"},{\"NAME\":\"挪威\",\"VALUE\":\"47\"},{\"NAME\":\"波兰\",\"VALUE\":\"48\"},{\"NAME\":\"秘鲁\",\"VALUE\":\"51\"},{\"NAME\":\"墨西哥\",\"VALUE\":\"52\"},{\"NAME\":\"古巴\",\"VALUE\":\"53\"},{\"NAME\":\"阿根廷\",\"VALUE\":\"54\"},{\"NAME\":\"巴西\",\"VALUE\":\"55\"},{\"NAME\":\"智利\",\"VALUE\":\"56\"},{\"NAME\":\"哥伦比亚\",\"VALUE\":\"57\"},{\"NAME\":\"委内瑞拉\",\"VALUE\":\"58\"},{\"NAME\":\"澳大利亚\",\"VALUE\":\"61\"},{\"NAME\":\"新西兰\",\"VALUE\":\"64\"},{\"NAME\":\"乌拉圭\",\"VALUE\":\"598\"},{\"NAME\":\"葡萄牙\",\"VALUE\":\"351\"},{\"NAME\":\"保加利亚\",\"VALUE\":\"359\"},{\"NAME\":\"克罗地亚\",\"VALUE\":\"385\"},{\"NAME\":\"埃及\",\"VALUE\":\"20\"},{\"NAME\":\"南非\",\"VALUE\":\"27\"},{\"NAME\":\"摩洛哥\",\"VALUE\":\"212\"},{\"NAME\":\"阿尔及利亚\",\"VALUE\":\"213\"},{\"NAME\":\"突尼斯\",\"VALUE\":\"216\"},{\"NAME\":\"几内亚\",\"VALUE\":\"224\"},{\"NAME\":\"科特迪瓦\",\"VALUE\":\"225\"},{\"NAME\":\"毛里求斯\",\"VALUE\":\"230\"},{\"NAME\":\"喀麦隆\",\"VALUE\":\"237\"},{\"NAME\":\"刚果\",\"VALUE\":\"242\"},{\"NAME\":\"扎伊尔\",\"VALUE\":\"243\"},{\"NAME\":\"安哥拉\",\"VALUE\":\"244\"},{\"NAME\":\"塞舌尔\",\"VALUE\":\"248\"},{\"NAME\":\"苏丹\",\"VALUE\":\"249\"},{\"NAME\":\"卢旺达\",\"VALUE\":\"250\"},{\"NAME\":\"埃塞俄比亚\",\"VALUE\":\"251\"},{\"NAME\":\"索马里\",\"VALUE\":\"252\"},{\"NAME\":\"吉布提\",\"VALUE\":\"253\"},{\"NAME\":\"肯尼亚\",\"VALUE\":\"254\"},{\"NAME\":\"坦桑尼亚\",\"VALUE\":\"255\"},{\"NAME\":\"乌干达\",\"VALUE\":\"256\"},{\"NAME\":\"布隆迪\",\"VALUE\":\"257\"},{\"NAME\":\"莫桑比克\",\"VALUE\":\"258\"},{\"NAME\":\"赞比亚\",\"VALUE\":\"260\"},{\"NAME\":\"马达加斯加\",\"VALUE\":\"261\"},{\"NAME\":\"津巴布韦\",\"VALUE\":\"263\"},{\"NAME\":\"纳米比亚\",\"VALUE\":\"264\"}]".replace("\\", ""));
		// The first matching entry wins, so code "1" returns America and never Canada; codes are
		// compared as exact strings.
		for(int i=0; i<array.length(); ++i){
			String value = TeamJsonUtils.getFromJSON(array, i, "VALUE").toString();
			if(value.equals(code)){
				v = TeamJsonUtils.getFromJSON(array, i, "NAME").toString();
				break;
			}
		}
		// v stays null when the loop finds no match.
		return v;
	}

}
