/*
 * Collects notification settings through chained setters, each returning this, and turns them into
 * one Android notification when Notify is called. Setters only store fields; Notify(int) reads all
 * of them at once, preferring a PendingIntent over an action URL, a big picture over big text, and
 * a caller icon or sound over app defaults, then posts under the given id. Taps set up from URLs
 * all target AppsDaily with an "action_url" extra, using request codes derived from the id.
 * setCustomTwoImage is a separate path that downloads two images on a worker thread and posts a
 * custom layout, taking only the id from the stored settings. Settings stay on the instance, so
 * later Notify calls reuse earlier values.
 */
package com.dg.channel;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ADNotificationManager
{
	private Context mContext;
	private NotificationManager mNotificationManager;
    /**
     * Recreated on every Notify(int) call, so nothing from a previous build carries over except
     * what the fields hold.
     */
    NotificationCompat.Builder mbuilder;
    /**
     * isSticky overrides both onGoing and autoCancel in Notify(int), forcing the notification to
     * be ongoing and not auto-cancelled.
     */
    private boolean             autoCancel, onGoing, isSticky;
    /**
     * When set, these take precedence over the matching URL strings in Notify(int); a button
     * PendingIntent is used only if its text is also set.
     */
    private PendingIntent notificationAction, positiveAction, negativeAction;
    private int id;
    private String notificationActionUrl, contentText, titleText, tickerText, positiveText, positiveActionUrl, negativeText, negativeActionUrl, bigText;
    private int priority;
    private boolean shouldShowLights, shouldVibrate;
    private Bitmap largeNotificationIcon, bigImage;
	/**
	 * Zero, the default, leaves the builder's own timestamp in place.
	 */
	private long showWhen;
	private Uri soundUri;
	private String thirdLineText;
	/**
	 * Zero, the default, means Notify(int) picks an app icon by platform version.
	 */
	private int notificationIcon;

    /**
     * Defaults are id 12341, auto-cancel on, not ongoing, vibration on and default priority;
     * lights, sticky and a custom timestamp start off. The NotificationManager is fetched once
     * here and reused by every post.
     */
    public ADNotificationManager(Context aPContext)
    {
        mContext = aPContext;
        id = 12341;
        autoCancel = true;
        onGoing = false;
        shouldVibrate = true;
        priority = NotificationCompat.PRIORITY_DEFAULT;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public ADNotificationManager setNotificationId(int id)
    {
        this.id = id;
        return this;
    }

	public ADNotificationManager setNotificationIcon(int notificationIconResId)
	{
		this.notificationIcon = notificationIconResId;
		return this;
	}

    public ADNotificationManager setLargeNotificationIcon(Bitmap largeNotificationIcon)
    {
        this.largeNotificationIcon = largeNotificationIcon;
        return this;
    }

    public ADNotificationManager setTitleText(String titleText)
    {
        this.titleText = titleText;
        return this;
    }

    public ADNotificationManager setTickerText(String tickerText)
    {
        this.tickerText = tickerText;
        return this;
    }

    public ADNotificationManager setContentText(String contentText)
    {
        this.contentText = contentText;
        return this;
    }

    /**
     * Only used when no PendingIntent main action is set; the URL is then wrapped in an intent to
     * AppsDaily.
     */
    public ADNotificationManager setMainAction(String actionUrl)
    {
        this.notificationActionUrl = actionUrl;
        return this;
    }

    public ADNotificationManager setMainAction(PendingIntent notificationAction)
    {
        this.notificationAction = notificationAction;
        return this;
    }

    public ADNotificationManager setBigImage(Bitmap bigImage)
    {
        this.bigImage = bigImage;
        return this;
    }

    /**
     * The text is shown only if no big image is set, because Notify(int) checks the image first.
     */
    public ADNotificationManager setBigTextImage(String aText)
    {
        this.bigText = aText;
        return this;
    }

    public ADNotificationManager setAutoCancel(boolean autoCancel)
    {
        this.autoCancel = autoCancel;
        return this;
    }

    public ADNotificationManager setOnGoing(boolean onGoing)
    {
        this.onGoing = onGoing;
        return this;
    }

    public ADNotificationManager setWhen(long aWhen)
    {
        this.showWhen = aWhen;
        return this;
    }

    public ADNotificationManager setShouldShowLight(boolean lightState)
    {
        this.shouldShowLights = lightState;
        return this;
    }
	public ADNotificationManager setSticky(boolean isSticky)
	{
		this.isSticky = isSticky;
		return this;
	}
    public ADNotificationManager setShouldVibrate(boolean shouldVibrate)
    {
        this.shouldVibrate = shouldVibrate;
        return this;
    }

	public ADNotificationManager setNotificationSound(Uri soundUri)
	{
		this.soundUri = soundUri;
		return this;
	}
    public ADNotificationManager setPriority(int priority)
    {
        this.priority = priority;
        return this;
    }

    /**
     * Shown as the sub text; when null, an empty sub text is set instead.
     */
    public ADNotificationManager setThirdLineText(String thirdLineText)
	{
		this.thirdLineText = thirdLineText;
		return this;
	}

    /**
     * Sets id, title, content and main-action URL in one call; a PendingIntent main action stored
     * earlier still wins over this URL.
     */
    public ADNotificationManager setBasicParameters(int id, String aTitleText, String aContentText, String actionUrl)
    {
        this.id = id;
        this.titleText = aTitleText;
        this.contentText = aContentText;
        this.notificationActionUrl = actionUrl;
        return this;
    }

    public ADNotificationManager setBasicParameters(int id, String aTitleText, String aContentText, PendingIntent notificationAction)
    {
        this.id = id;
        this.titleText = aTitleText;
        this.contentText = aContentText;
        this.notificationAction = notificationAction;
        return this;
    }

    /**
     * Each button appears only if both its text and its URL are non-null, unless a PendingIntent
     * for that button was set, which is then used instead.
     */
    public ADNotificationManager setButtons(String aPPositiveText, String aPPositiveActionUrl, String aPNegativeText, String aPNegativeActionUrl)
    {
        this.positiveText = aPPositiveText;
        this.positiveActionUrl = aPPositiveActionUrl;
        this.negativeText = aPNegativeText;
        this.negativeActionUrl = aPNegativeActionUrl;
        return this;
    }

    /**
     * A PendingIntent button is used only with non-null text; a null intent lets a URL set through
     * the other overload take over.
     */
    public ADNotificationManager setButtons(String aPPositiveText, PendingIntent aPPositiveAction, String aPNegativeText, PendingIntent aPNegativeAction)
    {
        this.positiveText = aPPositiveText;
        this.positiveAction = aPPositiveAction;
        this.negativeText = aPNegativeText;
        this.negativeAction = aPNegativeAction;
        return this;
    }

    /**
     * Ignores the stored builder fields except id: the ticker is the title, auto-cancel is always
     * on and priority is maximum. Returns at once, because the post happens later on a background
     * thread, so download failures only show in the log.
     */
    public void setCustomTwoImage(final String title_text, final String Content_text, final String first_image, final String first_intent, final String second_image, final String second_intent, String res_id)
    {
    	// Images are downloaded, so the notification is built off the main thread
    	new Thread(new Runnable()
		{
			@Override
			@SuppressLint("NewApi")
			public void run()
			{
				// Both image taps open AppsDaily, which reads the "action_url" extra to decide
				// where to go.
				Intent pos_intent = new Intent(mContext, AppsDaily.class);
				Intent neg_intent = new Intent(mContext, AppsDaily.class);
				pos_intent.putExtra("action_url", first_intent);
				neg_intent.putExtra("action_url", second_intent);

				// Request codes follow the notification id, so another notification's taps keep their URLs
				PendingIntent Ppos_intent = PendingIntent.getActivity(mContext, id*3+1, pos_intent, PendingIntent.FLAG_UPDATE_CURRENT);
				PendingIntent Pneg_intent = PendingIntent.getActivity(mContext, id*3+2, neg_intent, PendingIntent.FLAG_UPDATE_CURRENT);

				// A single RemoteViews instance serves as both the collapsed and the expanded
				// layout.
				RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_manger);
				// A null or blank URL hides the first image instead of leaving an empty view.
				if (first_image != null && first_image.trim().length() > 0)
				{
					// Network errors and malformed URLs both land in the IOException catch and
					// hide the view; the download blocks only this worker thread.
					try
					{
						URL url1 = new URL(first_image);
						InputStream in1 = url1.openConnection().getInputStream();
						Bitmap image1 = BitmapFactory.decodeStream(in1);
						in1.close();
						contentView.setImageViewBitmap(R.id.imageView1, image1);
					}
					catch (IOException e)
					{
						contentView.setViewVisibility(R.id.imageView1, View.GONE);
						e.printStackTrace();
					}
				}
				else
					contentView.setViewVisibility(R.id.imageView1, View.GONE);

				// Same handling as the first image, applied to the second view.
				if (second_image != null && second_image.trim().length() > 0)
				{
					try
					{
						URL url2 = new URL(second_image);
						InputStream in2 = url2.openConnection().getInputStream();
						Bitmap image2 = BitmapFactory.decodeStream(in2);
						in2.close();
						contentView.setImageViewBitmap(R.id.imageView2, image2);
					}
					catch (IOException e)
					{
						contentView.setViewVisibility(R.id.imageView2, View.GONE);
						e.printStackTrace();
					}
				}
				else
					contentView.setViewVisibility(R.id.imageView2, View.GONE);

				contentView.setTextViewText(R.id.notification_title, title_text);
				contentView.setTextViewText(R.id.textView1, Content_text);

				// The first image carries the positive intent and the second the negative one,
				// each with its own request code.
				contentView.setOnClickPendingIntent(R.id.imageView1, Ppos_intent);
				contentView.setOnClickPendingIntent(R.id.imageView2, Pneg_intent);


				Notification notification = new NotificationCompat.Builder(mContext)
						.setSmallIcon(R.drawable.appicon_gcm)
						.setTicker(title_text)
						.setAutoCancel(true)
						.setPriority(Notification.PRIORITY_MAX)
						.setContent(contentView)
						.build();

				// Assigning bigContentView makes the expanded notification show the same custom
				// layout as the collapsed one.
				notification.bigContentView = contentView;
				mNotificationManager.notify(id, notification);
			}
		}).start();
    }

	/**
	 * Posts with the id stored by setNotificationId or setBasicParameters.
	 */
	public void Notify()
	{
		Notify(id);
	}
    /**
     * The id parameter, not the field, is used both for the post and for the request codes.
     * Request codes are id*3+1 for the main tap, +2 for the positive button and +3 for the
     * negative one; for id 5 they are 16, 17 and 18, and id 6 starts at 19, so neighbouring ids
     * never share a code.
     */
    public void Notify(int id)
    {
        mbuilder = new NotificationCompat.Builder(mContext);
        if (notificationAction != null)
        {
            mbuilder.setContentIntent(notificationAction);
        }
        else if (notificationActionUrl != null)
        {
            Intent contentIntent = new Intent(mContext, AppsDaily.class);
            contentIntent.putExtra("action_url", notificationActionUrl);
            contentIntent.putExtra("click_action", "main_action");
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same request
            // code, and FLAG_ONE_SHOT lets the tap fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, id*3+1, contentIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            mbuilder.setContentIntent(pendingIntent);
        }

        // Without a ticker, the title is used as the ticker.
        if (tickerText != null)
            mbuilder.setTicker(tickerText);
        else
            mbuilder.setTicker(titleText);

        mbuilder.setContentTitle(titleText);

        // A null content text becomes an empty line rather than being left unset.
        if(contentText != null)
            mbuilder.setContentText(contentText);
        else
            mbuilder.setContentText("");

        // The pattern alternates wait and vibrate times in milliseconds: wait 1 s, vibrate 1 s,
        // pause 1 s, vibrate 1 s, pause 1 s.
        if(shouldVibrate)
            mbuilder.setVibrate(new long[]
                    { 1000, 1000, 1000, 1000, 1000 });

        mbuilder.setAutoCancel(autoCancel);
        // One of the two branches always sets a sound; without a caller URI, the system default
        // notification sound is used.
        if (soundUri != null)
            mbuilder.setSound(soundUri);
        else
        {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mbuilder.setSound(soundUri);
        }

        if (thirdLineText != null)
            mbuilder.setSubText(thirdLineText);
        else
            mbuilder.setSubText("");

        mbuilder.setPriority(priority);
        // Only one style can apply, and a big picture wins over big text.
        if (bigImage != null)
            mbuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bigImage));
        else if (bigText != null)
            mbuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(bigText));
        if (notificationIcon != 0)
            mbuilder.setSmallIcon(notificationIcon);
        else
        {
            // Above KITKAT_WATCH, that is API 21 and later, the appicon_gcm icon is tinted with
            // colorPrimary; older versions use appicon.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
            {
                mbuilder.setSmallIcon(R.drawable.appicon_gcm);
                mbuilder.setColor(mContext.getResources().getColor(R.color.colorPrimary));
            }
            else
                mbuilder.setSmallIcon(R.drawable.appicon);
        }
        if (largeNotificationIcon != null)
            mbuilder.setLargeIcon(largeNotificationIcon);

        // The positive button is added before the negative one, which fixes their order on screen;
        // both use transparent_background as their icon.
        if (positiveAction != null && positiveText != null)
        {
            mbuilder.addAction(R.drawable.transparent_background, positiveText, positiveAction);
        }
        else if (positiveText != null && positiveActionUrl != null)
        {
            Intent posIntent = new Intent(mContext, AppsDaily.class);
            posIntent.putExtra("action_url", positiveActionUrl);
            posIntent.putExtra("click_action", "pos_action");
            PendingIntent Ppos_intent = PendingIntent.getActivity(mContext, id*3+2, posIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            mbuilder.addAction(R.drawable.transparent_background, positiveText, Ppos_intent);
        }

        if (negativeAction != null && negativeText != null)
        {
            mbuilder.addAction(R.drawable.transparent_background, negativeText, negativeAction);
        }
        else if (negativeText != null && negativeActionUrl != null)
        {
            Intent negIntent = new Intent(mContext, AppsDaily.class);
            negIntent.putExtra("action_url", negativeActionUrl);
            negIntent.putExtra("click_action", "neg_action");
            PendingIntent Pneg_intent = PendingIntent.getActivity(mContext, id*3+3, negIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            mbuilder.addAction(R.drawable.transparent_background, negativeText, Pneg_intent);
        }

        // The lights use colorPrimary, staying on for 500 ms and off for 2000 ms.
        if(shouldShowLights)
        {
            mbuilder.setLights(mContext.getResources().getColor(R.color.colorPrimary), 500, 2000);
        }

		mbuilder.setOngoing(onGoing);
        if (showWhen != 0)
		mbuilder.setWhen(showWhen);
		// A sticky notification cannot be swiped away or cleared by a click
		if (isSticky)
		{
			mbuilder.setOngoing(true);
			mbuilder.setAutoCancel(false);
		}
		// Posting with an id that is already showing replaces that notification.
		mNotificationManager.notify(id, mbuilder.build());
    }

    /**
     * Posts a notification built elsewhere, bypassing all stored settings.
     */
    public void Notify(int id, Notification notification)
    {
        mNotificationManager.notify(id, notification);
    }

    /**
     * Static, so a notification can be removed without building an instance first.
     */
    public static void clearNotification(Context aContext, int notificationId)
    {
        NotificationManager notificationManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }
}
