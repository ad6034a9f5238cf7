/*
 * Static helpers for a birthday and holiday app. They turn a month and day into a day-of-year
 * number through a table of month offsets, and build age or countdown text for a BirthdayVO. They
 * also schedule the two daily notification alarms, load avatars into widget RemoteViews, and
 * handle small device, locale, view-teardown and link-shortening tasks. The offset table,
 * IS_LEAP_YEAR and DAY_OF_YEAR are computed once when the class loads, so those results follow the
 * year and day current at that moment. initNotificationsTimer always schedules the trends alarm
 * one hour after the main one.
 */
package com.ixvelix.bday.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.services.LaunchNotificationReceiver;
import com.ixvelix.bday.services.LaunchTrendsNotificationReceiver;
import com.ixvelix.bday.ui.LoaderImageView;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.facebook.AccessToken;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.swisstech.bitly.BitlyClient;
import net.swisstech.bitly.model.Response;
import net.swisstech.bitly.model.v3.ShortenResponse;

public class Utils {

    /**
     * Milliseconds in a minute; HOUR and DAY build on it, and DAY (86,400,000 ms) is the repeat
     * interval of both notification alarms.
     */
    private static final int MINUTE = 60000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    /**
     * DAY is a long, so 30 * DAY is computed in long arithmetic; the result, 2,592,000,000 ms,
     * would not fit in an int.
     */
    public static final long MONTH_LENGTH = 30 * DAY;
    /**
     * Window in days used by the belated-birthday helpers below.
     */
    public static final int MAX_BELATED_DAYS = 31;
    public static final int CURRENT_YEAR = 1;
    /**
     * Snapshot taken at class load; DAY_OF_YEAR and MAX_DAYS_IN_YEAR are read from it once and not
     * refreshed, unlike the methods below that call Calendar.getInstance themselves.
     */
    private static Calendar calendar = Calendar.getInstance();
    /**
     * 1-based day of the year at class load, e.g. 32 for the first day of month 2;
     * getDayDifference and getOldestBelatedDayOfTheYear measure against it.
     */
    public static int DAY_OF_YEAR = calendar.get(Calendar.DAY_OF_YEAR);
    /**
     * 366 when the class loads in a leap year, otherwise 365.
     */
    public static final int MAX_DAYS_IN_YEAR = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);

    /**
     * Days before each month, so a month's constant plus the day of month gives the day of the
     * year; e.g. APRIL_DAYS is 31 + 28 + 31 = 90, or 91 in a leap year.
     */
    private static final int JANUARY_DAYS = 0;
    private static final int FEBRUARY_DAYS = JANUARY_DAYS + 31;
    /**
     * Must stay declared above MARCH_DAYS, which reads it, since static fields initialize in
     * source order; it tests the year current at class load.
     */
    private static final boolean IS_LEAP_YEAR = wasLeapPreviousYear(Calendar.getInstance().get(Calendar.YEAR));
    private static final int MARCH_DAYS = FEBRUARY_DAYS +28 + (IS_LEAP_YEAR ? 1 : 0);
    private static final int APRIL_DAYS = MARCH_DAYS + 31;
    private static final int MAY_DAYS = APRIL_DAYS + 30;
    private static final int JUNE_DAYS = MAY_DAYS + 31;
    private static final int JULY_DAYS = JUNE_DAYS + 30;
    private static final int AUGUST_DAYS = JULY_DAYS + 31;
    private static final int SEPTEMBER_DAYS = AUGUST_DAYS + 31;
    private static final int OCTOBER_DAYS = SEPTEMBER_DAYS + 30;
    private static final int NOVEMBER_DAYS = OCTOBER_DAYS + 31;
    /**
     * 334 in a common year, 335 in a leap year.
     */
    private static final int DECEMBER_DAYS = NOVEMBER_DAYS + 30;

    /**
     * The broadcast carries no component and no EXTRA_APPWIDGET_IDS, so each receiver that gets it
     * decides which widgets to refresh.
     */
    public static void updateAllWidgets(Context context) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(intent);
    }

    /**
     * Shows today's text when the stored day of year equals Calendar's current DAY_OF_YEAR,
     * otherwise the upcoming text from getAgeInSomeDays.
     */
    public static String getBirthdayFieldText(Context ctx, BirthdayVO data) {
        String birthdayText;
        Calendar calendar = Calendar.getInstance();
        int dayOfTheYear = calendar.get(Calendar.DAY_OF_YEAR);
        boolean isBirthday = data.dayOfTheYear == dayOfTheYear;

        if (isBirthday) {
            // Yey, it's birthday today!!
            if (data.getYear() < 1900) {
                // No info about year number in birthday
                birthdayText = (ctx.getString(R.string.today_));
            } else {
                // We know the year, calculate age
                int age = calendar.get(Calendar.YEAR) - data.getYear();
                // Age is a plain year difference, e.g. a birth year 30 below the current year
                // gives "30 today!"; this text is not taken from resources.
                birthdayText = age + " today!";
            }
        } else {
            // Not today - calculate how many days left
            birthdayText = getAgeInSomeDays(ctx, data, dayOfTheYear, calendar);
        }
        return birthdayText;
    }

    /**
     * Builds the upcoming text from plural resources, where the quantity argument picks the plural
     * form and also fills the format argument.
     */
    private static String getAgeInSomeDays(Context ctx, BirthdayVO data, int dayOfTheYear, Calendar calendar) {
        // Calculate how old this birthday guy will turn
        int currentYear = calendar.get(Calendar.YEAR);
        int birthYear = data.getYear();
        // An unknown birth year (below 1900) yields age 0, and so does a birth year equal to the
        // current year; both fall to the birthday_in branch below.
        int age = currentYear - (birthYear < 1900 ? currentYear : birthYear);

        // Calculate how many days left till birthday
        int days = data.dayOfTheYear - dayOfTheYear;
        // Wraps a date that has passed into next year: today 360 and birthday 5 in a 365-day year
        // gives 5 - 360 + 365 = 10 days.
        if (days < 0) {
            // The birthday date in this year passed, count days to the same date next year
            int totalDaysInYear = currentYear % 4 == 0 ? 366 : 365;
            days += totalDaysInYear;
        }

        String birthdayText;
        Resources res = ctx.getResources();
        // Holidays are checked first, so a HolidayVO always shows the day count whatever its year.
        if(data instanceof HolidayVO) {
            // the holiday is about to come out!
            birthdayText = res.getQuantityString(R.plurals.holiday_in, days, days);
        } else if (age == 0) {
            // Unknown how many years he will turn
            birthdayText = res.getQuantityString(R.plurals.birthday_in, days, days);
        } else {
            // With a known age the text carries only the age; the day count computed above is not
            // used in this case.
            birthdayText = res.getQuantityString(R.plurals.will_turn, age, age);
        }
        return birthdayText;
    }

    /**
     * Returns the 1-based day of the current year for month 1-12; e.g. month 3, day 1 gives 60 in
     * a common year and 61 in a leap year. Any other month leaves 0, and the day is not
     * range-checked.
     */
    public static int calculateDayOfTheYear(int month, int day) {
        int dayOfTheYear = 0;
        switch (month) {
            case 1:
                dayOfTheYear = JANUARY_DAYS + day;
                break;
            case 2:
                dayOfTheYear = FEBRUARY_DAYS + day;
                break;
            case 3:
                dayOfTheYear = MARCH_DAYS + day;
                break;
            case 4:
                dayOfTheYear = APRIL_DAYS + day;
                break;
            case 5:
                dayOfTheYear = MAY_DAYS + day;
                break;
            case 6:
                dayOfTheYear = JUNE_DAYS + day;
                break;
            case 7:
                dayOfTheYear = JULY_DAYS + day;
                break;
            case 8:
                dayOfTheYear = AUGUST_DAYS + day;
                break;
            case 9:
                dayOfTheYear = SEPTEMBER_DAYS + day;
                break;
            case 10:
                dayOfTheYear = OCTOBER_DAYS + day;
                break;
            case 11:
                dayOfTheYear = NOVEMBER_DAYS + day;
                break;
            case 12:
                dayOfTheYear = DECEMBER_DAYS + day;
                break;
        }
        return dayOfTheYear;
    }

    public static int calculateSortIndex(int month, int day) {
        int sortIndex = 0;
        // Adds one day from month 3 on in common years, so indexes always follow leap-year
        // numbering: month 3, day 1 is 61 in every year, and month 2, day 29 keeps 60 without
        // colliding with it.
        int leapYear = IS_LEAP_YEAR ? 0 : 1;
        switch (month) {
            case 1:
                sortIndex = JANUARY_DAYS + day;
                break;
            case 2:
                sortIndex = FEBRUARY_DAYS + day;
                break;
            case 3:
                sortIndex = MARCH_DAYS + day + leapYear;
                break;
            case 4:
                sortIndex = APRIL_DAYS + day + leapYear;
                break;
            case 5:
                sortIndex = MAY_DAYS + day + leapYear;
                break;
            case 6:
                sortIndex = JUNE_DAYS + day + leapYear;
                break;
            case 7:
                sortIndex = JULY_DAYS + day + leapYear;
                break;
            case 8:
                sortIndex = AUGUST_DAYS + day + leapYear;
                break;
            case 9:
                sortIndex = SEPTEMBER_DAYS + day + leapYear;
                break;
            case 10:
                sortIndex = OCTOBER_DAYS + day + leapYear;
                break;
            case 11:
                sortIndex = NOVEMBER_DAYS + day + leapYear;
                break;
            case 12:
                sortIndex = DECEMBER_DAYS + day + leapYear;
                break;
        }
        return sortIndex;
    }

    /**
     * Gregorian leap test on the given year itself: divisible by 400, or by 4 but not by 100; e.g.
     * 400 passes, 100 fails, 8 passes.
     */
    public static boolean wasLeapPreviousYear(int year) {
        return (year % 400 == 0 || (year % 4 == 0 && !(year % 100 == 0)));
    }

    /**
     * Positive when the birthday is later this year, zero on the day, negative once it has passed,
     * measured against DAY_OF_YEAR from class load.
     */
    public static int getDayDifference(BirthdayVO birthday) {
        return (birthday.dayOfTheYear - DAY_OF_YEAR);
    }

    public static int getTotalDaysInTheYear(int year) {
        return wasLeapPreviousYear(year) ? 366 : 365;
    }

    /**
     * First day number of the last 31 days of the given year, e.g. 365 - 31 = 334 for a common
     * year.
     */
    public static int getMaxBelatedLatYearDayNumber(int pastYear) {
        return Utils.getTotalDaysInTheYear(pastYear) - MAX_BELATED_DAYS;
    }

    /**
     * Day of the year 31 days before today. Early in the year it wraps into the previous year;
     * year 0 passes the leap test, so the total is 366 and day 10 gives 366 - 31 + 10 = 345.
     */
    public static int getOldestBelatedDayOfTheYear() {
        if (Utils.DAY_OF_YEAR >= MAX_BELATED_DAYS) {
            return Utils.DAY_OF_YEAR - MAX_BELATED_DAYS;
        } else {
            return (Utils.getTotalDaysInTheYear(0) - MAX_BELATED_DAYS + Utils.DAY_OF_YEAR);
        }
    }

    public static boolean checkEmailForValid(String editText) {
        // Pattern.matches needs the whole string to match. That means a local part of letters,
        // digits, underscore, hyphen or plus with optional dotted segments, then @, then a domain
        // with optional dotted labels ending in a label of at least two letters.
        String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        return Pattern.matches(emailPattern, editText);
    }

    /**
     * Schedules the daily notification alarm at hours:minutes local time, stores that time in
     * preferences, then schedules the trends alarm; calling it again replaces both earlier alarms.
     */
    public static void initNotificationsTimer(Context context, int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();

        // If that time has already come today (same minute included), the first run moves to
        // tomorrow so a past time does not fire at once.
        if (calendar.get(Calendar.HOUR_OF_DAY) > hours
                || (calendar.get(Calendar.HOUR_OF_DAY) == hours
                    && calendar.get(Calendar.MINUTE) >= minutes)) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        Logger.log(context.toString(), hours + "", minutes + "");

        // Only hour and minute are set; seconds and milliseconds keep their current values.
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        Intent alarmIntent = new Intent(context, LaunchNotificationReceiver.class);
        int NOTIF_ID = 1986;

        // Request code 1986 with this Intent yields the same PendingIntent on every call, which
        // lets the cancel below remove the earlier alarm; newer Android releases require the
        // mutability flag.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                NOTIF_ID, alarmIntent, PendingIntent.FLAG_IMMUTABLE |
                        PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        try {
            alarmManager.cancel(alarmPendingIntent);
        }
        catch (Exception e) {
            Logger.log("LaunchActivity cancel alarm failed", e);
        }

        PreferencesHelper.saveNotifyTime(context, hours, minutes);

        // Repeats daily at the chosen wall-clock time
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), DAY, alarmPendingIntent);

        // The trends alarm is always one hour after the main one; the hour wraps inside
        // initTrendsNotificationsTimer.
        initTrendsNotificationsTimer(context, hours + 1, minutes);
    }

    private static void initTrendsNotificationsTimer(Context context, int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();

        // Wraps hour 24, which comes from a main alarm at 23, back to 0: a main time of 23:30
        // gives a trends time of 0:30.
        hours = hours % 24;

        // Same rule as the main alarm: at 23:45, hour 23 is past 0, so the trends alarm first
        // fires at 0:30 the next day, 45 minutes later.
        if (calendar.get(Calendar.HOUR_OF_DAY) > hours
                || (calendar.get(Calendar.HOUR_OF_DAY) == hours
                && calendar.get(Calendar.MINUTE) >= minutes)) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        Logger.log("initTrendsNotificationsTimer", hours + "", minutes + "");

        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        // This Intent names a different receiver than the main alarm, so despite the shared
        // request code 1986 the two PendingIntents differ and neither cancel removes the other
        // alarm.
        Intent alarmIntent = new Intent(context, LaunchTrendsNotificationReceiver.class);
        int NOTIF_ID = 1986;

        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                NOTIF_ID, alarmIntent, PendingIntent.FLAG_IMMUTABLE |
                        PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        try {
            alarmManager.cancel(alarmPendingIntent);
        }
        catch (Exception e) {
            Logger.log("LaunchActivity cancel alarm failed", e);
        }

        // Repeats daily at the chosen wall-clock time
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), DAY, alarmPendingIntent);
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, hence that check before the
     * other two calls.
     */
    public static boolean isConnectionExist(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable();
    }

    /**
     * Looks for an app that handles ACTION_SEND with the tweet URL and whose package name starts
     * with com.twitter.android; no matching activity gives false.
     */
    public static boolean isTwitterAppExists(Context context) {
        final Intent intent =
                new Intent(android.content.Intent.ACTION_SEND, Uri.parse("https://twitter.com/intent/tweet"));
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : list) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (packageName.startsWith("com.twitter.android"))
                return true;
        }
        return false;
    }

    public static boolean isCurrentVersionM() {
            // M is API level 23.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean doWeHavePermission(Activity context, String permission) {
        return ContextCompat.checkSelfPermission(context,
                permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * setLayerType dates from API 11, which the lint suppression covers.
     */
    @SuppressLint("NewApi")
    public static void disableHardwareRendering(View v) {
        // Only leaf views get a software layer; each ViewGroup is just walked, and its own layer
        // type is left as it was.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            int len = vg.getChildCount();
            for (int i = 0; i < len; i++)
                disableHardwareRendering(vg.getChildAt(i));
        } else {
            v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Maps 0 to US English, 1 to Russian, 2 to Spanish and 3 to Ukrainian; any other value returns
     * without changes.
     */
    public static void changeLanguage(Activity context, int language) {
        Locale locale = null;
        switch (language) {
            case 0:
                locale =  Locale.US;
                break;
            case 1:
                locale =  new Locale("ru");
                break;
            case 2:
                locale =  new Locale("es");
                break;
            case 3:
                locale =  new Locale("uk");
                break;
            default:
                return;
        }

        // Only language codes are compared, so with a default of English (UK) choice 0 changes
        // nothing.
        if (!Locale.getDefault().getLanguage().equals(locale.getLanguage())) {
            Locale.setDefault(locale);
            // A fresh Configuration holds only the new locale; updateConfiguration applies it to
            // the base context's resources, and text already on screen is not reloaded by this
            // call.
            Configuration config = new Configuration();
            config.locale = locale;
            Resources resources = context.getBaseContext().getResources();
            resources.updateConfiguration(config,
                    resources.getDisplayMetrics());
        }
    }

    public static void loadUserPicIntoWidgetBackgroundThread(final Context context,
                                                    final BirthdayVO item,
                                                    final RemoteViews views) {
        loadUserPicIntoWidgetBackgroundThread(context, item, views, R.id.img_icon);
    }

    /**
     * Picasso's get() blocks and refuses to run on the main thread, so this variant needs a worker
     * thread. Sources are tried in this order: Facebook origin, stored avatar URL, holiday
     * artwork, contact photo, and last the placeholder.
     */
    public static void loadUserPicIntoWidgetBackgroundThread(final Context context,
                                                    final BirthdayVO item,
                                                    final RemoteViews views, int imageId) {
        String userPicURL = item.getAvatar();
        // Any gender value other than "male" picks the female blank; rounded with a white border,
        // it is the fallback on every failure path.
        Bitmap iconBlankMale = BitmapFactory.decodeResource(context.getResources(),
                item.getGender().equals("male") ? R.drawable.bg_avatar_blank : R.drawable.bg_avatar_female_blank);
        Bitmap icon = BitmapProcessingUtil.getRoundedCornerBitmap(iconBlankMale, AppSettings.AVATAR_BORDER , Color.WHITE);

        // Origin sources 0 and 3 load their picture through the Facebook picture URL
        if(item.getOriginSource() == 0 ||
                item.getOriginSource() == 3) {
            // Any exception, such as a null current access token when no one is logged in, leaves
            // the placeholder.
            try {
                Bitmap fbPicture = Picasso.get().load(ServerCommunicator.getFBUserPictureUrl(item.getOriginId(), "normal",
                        AccessToken.getCurrentAccessToken().getToken())).get();
                Bitmap iconBitmap = BitmapProcessingUtil.cropPhotoWidget(fbPicture);
                views.setImageViewBitmap(imageId, iconBitmap);

            } catch (Exception ex) {
                Logger.log("Failed to load facebook avatar via Picasso", ex);
                views.setImageViewBitmap(imageId, icon);
            }
        } else if(userPicURL != null){
            // Only IOException is caught here; other exceptions from this load reach the caller.
            try {
                Bitmap userPic = Picasso.get().load(Uri.parse(userPicURL)).get();
                Bitmap iconBitmap = BitmapProcessingUtil.cropPhotoWidget(userPic);
                views.setImageViewBitmap(imageId, iconBitmap);
            } catch (IOException ex) {
                Logger.log("Failed to load self image via Picasso", ex);
                views.setImageViewBitmap(imageId, icon);
            }
        } else if(item instanceof HolidayVO) {
            try {
                PreferencesHelper helper = new PreferencesHelper(context);
                // Holiday artwork sits under the holidays path of the CDN root from app settings
                // and is drawn as a circle in the holiday's color.
                String url = helper.getCdnWebRootFromAppSettings() + "holidays/" + item.getUserPicURL();
                Bitmap userPic = Picasso.get().load(url).get();
                Bitmap iconBitmap = BitmapProcessingUtil.getCircleBitmap(userPic, ((HolidayVO)item).getColor());
                views.setImageViewBitmap(imageId, iconBitmap);
            } catch (Exception e) {
                Logger.log("Failed to load holiday via Picasso", e);
                views.setImageViewBitmap(imageId, icon);
            }
        } else if(item.getOriginSource() == 1) {
            // Origin source 1 is a phone contact
            BirthdayVO person = FriendsListManager.getInstance().getContacts().get(item.getOriginId());
            // For the name "Name Surname" and origin id 42, the text compared below is "Name42".
            String name = item.getName();

            // A contact entry with this id that belongs to someone else gets the placeholder. The
            // check compares the text before the first space of the name, plus the origin id, with
            // the stored hash. A name without a space is used whole.
            if(person != null && !person.getNameOriginIdHash().equals(
                    name.substring(0, name.indexOf(" ") < 0 ? name.length() : name.indexOf(" ")) + item.getOriginId())) {
                views.setImageViewBitmap(imageId, icon);
                return;
            }

            // Photo sub-directory of the contact with the origin id; when no cached contact exists
            // for that id, the name check is skipped and this load runs directly.
            Uri uri = Uri.withAppendedPath(
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, (long)item.getOriginId()),
                    ContactsContract.Contacts.Photo.CONTENT_DIRECTORY
            );
            try {
                // The placeholder is set first so it stays if decodeUri throws.
                views.setImageViewBitmap(imageId, icon);
                Bitmap iconBitmap = BitmapProcessingUtil.decodeUri(uri, context.getContentResolver());
                views.setImageViewBitmap(imageId, iconBitmap);
            } catch (IOException ex) {
                Logger.log("Failed to load contact photo via Picasso " + name, ex);
            }
        } else {
            views.setImageViewBitmap(imageId, icon);
        }
    }

    public static void loadUserPicIntoWidgetMainThread(final Context context, int widgetId,
                                                       final BirthdayVO item,
                                                       final RemoteViews views) {
        loadUserPicIntoWidgetMainThread(context, widgetId, item, views, R.id.img_icon);
    }

    /**
     * Picasso loads asynchronously and pushes the result into the widget with this id, so the call
     * can run on the main thread. Here a stored avatar URL wins over the Facebook origin, the
     * reverse of the blocking variant.
     */
    public static void loadUserPicIntoWidgetMainThread(final Context context, int widgetId,
                                                       final BirthdayVO item,
                                                       final RemoteViews views, int imageId) {
        String userPicURL = item.getAvatar();
        Bitmap iconBlankMale = BitmapFactory.decodeResource(context.getResources(),
                item.getGender().equals("male") ? R.drawable.bg_avatar_blank : R.drawable.bg_avatar_female_blank);
        Bitmap icon = BitmapProcessingUtil.getRoundedCornerBitmap(iconBlankMale, AppSettings.AVATAR_BORDER , Color.WHITE);

        if(userPicURL != null) {
            // The tag lets callers pause or cancel this request by context; the other requests
            // here carry no tag.
            Picasso.get()
                    .load(Uri.parse(userPicURL))
                    .transform(new CircleTransformation())
                    .tag(context)
                    .into(views, imageId, new int[] {widgetId});
            return;
        }

        // Only exceptions thrown while building or starting a request, such as from a null access
        // token, land in the catch below; load failures happen later and never reach it.
        try {
            // Origin sources 0 and 3 load their picture through the Facebook picture URL
            if(item.getOriginSource() == 0 ||
                    item.getOriginSource() == 3) {
                Picasso.get().load(ServerCommunicator.getFBUserPictureUrl(item.getOriginId(), "normal",
                                AccessToken.getCurrentAccessToken().getToken()))
                        .transform(new CircleTransformation())
                        .into(views, imageId, new int[]{widgetId});
            } else if(item instanceof HolidayVO) {
                PreferencesHelper helper = new PreferencesHelper(context);
                String url = helper.getCdnWebRootFromAppSettings() + "holidays/" + item.getUserPicURL();
                Picasso.get().load(url)
                        .transform(new CircleTransformation(((HolidayVO)item).getColor()))
                        .into(views, imageId, new int[]{widgetId});
            } else {
                // Set first so a contact whose photo never loads keeps the placeholder; unlike the
                // blocking variant, no name check is made here.
                views.setImageViewBitmap(imageId, icon);

                // Origin source 1 is a phone contact
                if(item.getOriginSource() == 1) {
                    Uri uri = Uri.withAppendedPath(
                            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, (long)item.getOriginId()),
                            ContactsContract.Contacts.Photo.CONTENT_DIRECTORY
                    );
                    Picasso.get().load(uri)
                            .transform(new CircleTransformation())
                            .into(views, imageId, new int[] {widgetId});
                }
            }

        } catch (Exception ex) {
            views.setImageViewBitmap(imageId, icon);
        }
    }

    /**
     * Detaches drawable callbacks, clears bitmaps and removes child views recursively.
     * */

    public static void unbindDrawables(View view) {
        // A null view is ignored, so the recursion below can pass children without checks.
        if(view == null)
            return;
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // LoaderImageView keeps its drawable; any other ImageView loses its image only when it is
        // a BitmapDrawable.
        if (!(view instanceof LoaderImageView)) {
            if(view instanceof ImageView) {
                ImageView imageView = ((ImageView)view);
                if(imageView.getDrawable() instanceof BitmapDrawable) {
                    ((BitmapDrawable) imageView.getDrawable()).setCallback(null);
                    imageView.setImageBitmap(null);
                }
            }
        }


        // Each child is cleared before the children are detached, so the walk still reaches them
        // all.
        if (view instanceof ViewGroup ) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            // AdapterView throws UnsupportedOperationException from removeAllViews, so its
            // children go through removeViews; an ArrayAdapter is also emptied and the adapter
            // dropped so no rows come back.
            if(!(view instanceof AdapterView)) {
                ((ViewGroup) view).removeAllViews();
            } else {
                ((AdapterView)view).removeViews(0, ((AdapterView)view).getChildCount());
                if(((AdapterView)view).getAdapter() instanceof ArrayAdapter<?>) {
                    ((ArrayAdapter) ((AdapterView)view).getAdapter()).clear();
                }
                ((AdapterView)view).setAdapter(null);
            }
        }
    }

    /**
     * Makes a blocking bitly shorten request and returns the short link only for status 200; any
     * other status yields an empty string, which callers must handle.
     */
    public static String getShortUrl(String url) {

        final BitlyClient c = new BitlyClient("YOUR_BITLY_ACCESS_TOKEN");
        final Response<ShortenResponse> resp = c.shorten()
                .setLongUrl(url)
                .call();

        if(resp.status_code == 200) {
            return resp.data.url.toString();
        }

       return "";
    }

    /**
     * The friend's name as the widgets draw it, without surrounding blanks.
     */
    public static String trimNameOfFriend(BirthdayVO vo) {
        // String.trim drops characters up to U+0020 at both ends only, so "  Name Surname "
        // becomes "Name Surname" with the inner space kept.
        return vo.getName().trim();
    }
}
