/*
 * Loads the app's locally stored content through the content resolver into in-memory singletons.
 * Cards, templates, categories, holidays, packs and super categories go to CategoriesManager;
 * birthdays, blocklist and celebrities go to FriendsListManager; the user goes to AppSettings;
 * parsed ads go to AdsManager. initializeData stores the Context in a static field, runs one
 * private loader per numeric type code in list order, then posts DataInitializedEvent on the
 * default EventBus. Loaders read what earlier ones stored, so the order of the type list matters.
 * Most loaders wrap failures in DataInitializationException, which stops the remaining types and
 * the event.
 */
package com.ixvelix.bday.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.util.LongSparseArray;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.DBContract.BirthdayAvatarEntry;
import com.ixvelix.bday.data.DBContract.BirthdayEntry;
import com.ixvelix.bday.data.DBContract.BlocklistEntry;
import com.ixvelix.bday.data.DBContract.CardEntry;
import com.ixvelix.bday.data.DBContract.CardsPackEntry;
import com.ixvelix.bday.data.DBContract.CategoryCardEntry;
import com.ixvelix.bday.data.DBContract.CategoryEntry;
import com.ixvelix.bday.data.DBContract.CelebritiesEntry;
import com.ixvelix.bday.data.DBContract.CelebrityCardEntry;
import com.ixvelix.bday.data.DBContract.HolidayCardEntry;
import com.ixvelix.bday.data.DBContract.HolidayEntry;
import com.ixvelix.bday.data.DBContract.ReceivedCardEntry;
import com.ixvelix.bday.data.DBContract.SentcardEntry;
import com.ixvelix.bday.data.DBContract.SuperCategoryEntry;
import com.ixvelix.bday.data.DBContract.TemplatesEntry;
import com.ixvelix.bday.data.DBContract.UserEntry;
import com.ixvelix.bday.events.DataInitializedEvent;
import com.ixvelix.bday.exceptions.DataInitializationException;
import com.ixvelix.bday.managers.AdsManager;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.BlocklistItemVO;
import com.ixvelix.bday.vos.CardPackVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.CategoryVO;
import com.ixvelix.bday.vos.CelebrityVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.ixvelix.bday.vos.NativeAdVO;
import com.ixvelix.bday.vos.ReceivedCardVO;
import com.ixvelix.bday.vos.SendReceivedCardVO;
import com.ixvelix.bday.vos.SuperCategoryVO;
import com.ixvelix.bday.vos.TemplateVO;
import com.ixvelix.bday.vos.UserVO;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Initializes data in the application
 */
public class DataInitializer {
    //@formatter:off
    public static final String LOG_TAG = "DataInitializer";

    /**
     * Projection for the card query in initializeCards. The COL_CARD_* constants below are
     * positions in this array, so inserting, removing or reordering a name means renumbering those
     * constants too.
     */
    public static final String[] CARD_COLUMNS = {
        "_id",
        "title",
        "is_paid",
        "image",
        "image_square",
        "image_full",
        "image_horizontal",
        "card_pack_id"
    };

    /**
     * Cursor positions into CARD_COLUMNS: 0 is the first entry "_id" and 7 is the last entry
     * "card_pack_id".
     */
    public static final int COL_CARD_ID = 0;
    public static final int COL_CARD_TITLE = 1;
    public static final int COL_CARD_IS_PAID = 2;
    public static final int COL_CARD_IMAGE = 3;
    public static final int COL_CARD_IMAGE_SQUARE = 4;
    public static final int COL_CARD_IMAGE_FULL = 5;
    public static final int COL_CARD_IMAGE_HORIZONTAL = 6;
    public static final int COL_CARD_PACK_ID = 7;

    /**
     * Projection for the holiday query. Each COL_HOLIDAY_* constant below is the index of its
     * column in this array, so both must change together.
     */
    public static final String[] HOLIDAY_COLUMNS = {
        "_id",
        "name",
        "start",
        "end",
        "copy",
        "img",
        "img_icon",
        "bg_color",
        "txt_color",
        "icon_bg_color",
        "outline_color"
    };

    public static final int COL_HOLIDAY_ID = 0;
    public static final int COL_HOLIDAY_NAME = 1;
    public static final int COL_HOLIDAY_START = 2;
    public static final int COL_HOLIDAY_END = 3;
    public static final int COL_HOLIDAY_COPY = 4;
    public static final int COL_HOLIDAY_IMG = 5;
    public static final int COL_HOLIDAY_IMG_ICON = 6;
    public static final int COL_HOLIDAY_BG_COLOR = 7;
    public static final int COL_HOLIDAY_TXT_COLOR = 8;
    public static final int COL_HOLIDAY_ICON_BG_COLOR = 9;
    public static final int COL_HOLIDAY_OUTLINE_COLOR = 10;

    /**
     * Projection for the holiday-to-card link query, filtered by holiday_id. Only the card id is
     * read, at position COL_HOLIDAY_CARD_LNK_CARD_ID.
     */
    public static final String[] HOLIDAY_CARD_LNK_COLUMNS = {
        "card_id"
    };
    public static final int COL_HOLIDAY_CARD_LNK_CARD_ID = 0;

    /**
     * Projection for the celebrity query in initializeCelebrities, read through the
     * COL_CELEBRITY_* positions that follow.
     */
    public static final String[] CELEBRITY_COLUMNS = {
        "_id",
        "name",
        "date",
        "image_square",
        "tags"
    };
    public static final int COL_CELEBRITY_ID = 0;
    public static final int COL_CELEBRITY_NAME = 1;
    public static final int COL_CELEBRITY_DATE = 2;
    public static final int COL_CELEBRITY_IMAGE_SQUARE = 3;
    public static final int COL_CELEBRITY_TAGS = 4;

    /**
     * Projection for the celebrity-to-card link query filtered by celebrity_id. Its single column
     * is read at position 0.
     */
    public static final String[] CELEBRITY_CARD_LINK_COLUMNS = {
        "card_id"
    };
    public static final int COL_CELEBRITY_CARD_LINK_CARD_ID = 0;

    /**
     * Category column names. initializeCategories queries with a null projection and finds each
     * column by name, so this array has no matching COL_ index constants.
     */
    public static final String[] CATEGORY_COLUMNS = {
            "_id",
            "name",
            "image",
            "image_retina",
            "is_default",
            "weight",
            "image_square",
            "is_subcategory"
    };

    /**
     * Projection for the category-to-card link query filtered by category_id. The card id is its
     * only column.
     */
    public static final String[] CATEGORY_CARD_LNK_COLUMNS = {
            "card_id"
    };
    public static final int COL_CATEGORY_CARD_LNK_CARD_ID = 0;

    /**
     * Projection for the user query in initializeUser. The COL_USER_* constants below are
     * positions in this array.
     */
    public static final String[] USER_COLUMNS = {
            "_id",
            "first_name",
            "last_name",
            "gender",
            "birthday",
            "install_date",
            "last_login_date",
            "is_vip",
            "vip_expiration_date",
            "fb_id",
            "email"
    };
    public static final int COL_USER_ID = 0;
    public static final int COL_USER_FIRST_NAME = 1;
    public static final int COL_USER_LAST_NAME = 2;
    public static final int COL_USER_GENDER = 3;
    public static final int COL_USER_BIRTHDAY = 4;
    public static final int COL_USER_INSTALL_DATE = 5;
    public static final int COL_USER_LAST_LOGIN_DATE = 6;
    public static final int COL_USER_IS_VIP = 7;
    public static final int COL_USER_VIP_EXPIRATION_DATE = 8;
    public static final int COL_USER_FB_ID = 9;
    public static final int COL_USER_EMAIL = 10;

    /**
     * Birthday column order. parseFriendListJsonResponse queries the birthday table with a null
     * projection yet reads by these COL_BIRTHDAY_* positions. The positions therefore hold only
     * while the table's own column order matches this list.
     */
    public static final String[] BIRTHDAY_COLUMNS = {
            "_id",
            "first_name",
            "last_name",
            "gender",
            "birthday",
            "object_id",
            "email",
            "phone",
            "source"
    };
    public static final int COL_BIRTHDAY_ID = 0;
    public static final int COL_BIRTHDAY_FIRST_NAME = 1;
    public static final int COL_BIRTHDAY_LAST_NAME = 2;
    public static final int COL_BIRTHDAY_GENDER = 3;
    public static final int COL_BIRTHDAY_BIRTHDAY = 4;
    public static final int COL_BIRTHDAY_OBJECT_ID = 5; // FB_ID / CONTACT_ID
    public static final int COL_BIRTHDAY_EMAIL = 6;
    public static final int COL_BIRTHDAY_PHONE = 7;
    public static final int COL_BIRTHDAY_SOURCE = 8;

    /**
     * Positions in the avatar table rows, which parseFriendListJsonResponse reads with a null
     * projection: the birthday id comes first, then the avatar path.
     */
    public static final int COL_BIRTHDAY_AVATAR_ID = 0;
    public static final int COL_BIRTHDAY_AVATAR_PATH = 1;

    /**
     * Projection for the pack query in initializeCardsPack. That method looks each column up by
     * name with getColumnIndex, so the order here does not matter.
     */
    public static final String[] PACKS_COLUMNS = {
            "_id",
            "tpls",
            "image_user_list",
            "image_top",
            "active_since",
            "active_till",
            "cards",
            "desc",
            "full_price",
            "sale_price",
            "vip_full_price",
            "vip_sale_price",
            "image_interstitial",
            "image_list",
            "title",
            "on_sale",
            "purchased"
    };

    /**
     * Projection for the template query. initializeTemplates resolves each column by name, so
     * adding a column here also needs a getColumnIndex lookup and a setter call there.
     */
    public static final String[] TEMPLATE_COLUMNS = {
            "_id",
            "title",
            "is_paid",
            "is_vip",
            "image",
            "text_x",
            "text_y",
            "text_stroke_width",
            "text_stroke_color",
            "text_align",
            "text_width",
            "text_height",
            "text_length",
            "text_font_size",
            "text_colors",
            "text_fonts",
            "sign_x",
            "sign_y",
            "sign_stroke_width",
            "sign_stroke_color",
            "sign_align",
            "sign_width",
            "sign_height",
            "sign_length",
            "sign_font_size",
            "sign_colors",
            "sign_fonts",
            "card_id",
            "image_preview",
            "card_pack_id"
    };

    /**
     * Projection for received cards, read by column name in initializeReceivedCards.
     */
    public static final String[] RECEIVEDCARD_COLUMNS = {
            "_id",
            "card_id",
            "received_time",
            "sender_fb_uid",
            "sender_first_name",
            "sender_last_name",
            "user_created_card_id"
    };
    /**
     * Projection for sent cards. The COL_SENTCARD_* positions that follow index into this array
     * and must stay in step with it.
     */
    public static final String[] SENTCARD_COLUMNS = {
            "_id",
            "birthday_id",
            "card_id",
            "sent_time",
            "delivery",
            "recipient_source",
            "recipient_ids",
            "recipient_first_name",
            "recipient_last_name",
            "recipient_gender"
    };
    public static final int COL_SENTCARD_ID = 0;
    public static final int COL_SENTCARD_BIRTHDAY_ID = 1;
    public static final int COL_SENTCARD_CARD_ID = 2;
    public static final int COL_SENTCARD_SENT_TIME = 3;
    public static final int COL_SENTCARD_DELIVERY = 4;
    public static final int COL_SENTCARD_RECIPIENT_SOURCE = 5;
    public static final int COL_SENTCARD_RECIPIENT_IDS = 6;
    public static final int COL_SENTCARD_RECIPIENT_FIRST_NAME = 7;
    public static final int COL_SENTCARD_RECIPIENT_LAST_NAME = 8;
    public static final int COL_SENTCARD_RECIPIENT_GENDER = 9;

    /**
     * Projection for the blocklist query, read through the four COL_BLOCKLIST_* positions below.
     */
    public static final String[] BLOCKLIST_COLUMNS = {
            "_id",
            "first_name",
            "last_name",
            "birthday"
    };
    public static final int COL_BLOCKLIST_ID = 0;
    public static final int COL_BLOCKLIST_FIRST_NAME = 1;
    public static final int COL_BLOCKLIST_LAST_NAME = 2;
    public static final int COL_BLOCKLIST_BIRTHDAY = 3;

    /**
     * Projection for super categories, read by column name in initializeSuperCategories.
     */
    public static final String[] SUPERCATEGORIES_COLUMNS = {
            "_id",
            "name",
            "subcategories",
            "cards",
            "order_count"
    };
    //@formatter:on

    private static Context context;

    /**
     * Only initializeData creates an instance. The private loaders therefore run on a fresh object
     * each call while sharing the static context.
     */
    private DataInitializer() {}

    /**
     * Assigns recipient data from the friends list to sent cards. Must be executed after birthdays initialization
     */
    private static void assignSentReceivedUsers(List<BirthdayVO> birthdays) {
        // Walks every sent card held by CategoriesManager and looks its recipient up in the
        // friends list by the card's user uid. When a friend is found, the card takes that
        // friend's name, origin source and origin id. Cards with no matching friend are left
        // unchanged. parseFriendListJsonResponse calls this right after setSortedFriends.
        CategoriesManager CM = CategoriesManager.getInstance();
        FriendsListManager FM = FriendsListManager.getInstance();
        List<SendReceivedCardVO> sentCards = CM.getSentCards();
        BirthdayVO user;

        for (SendReceivedCardVO card : sentCards) {
            user = FM.findFriendById(card.getUserUid());
            if (null == user) {
                continue;
            }
            card.setName(user.getName());
            card.setOriginSource(user.getOriginSource());
            card.setSenderOriginId(user.getOriginId());
        }
    }

    /**
     * Parses string representation of JSON array to the array of strings
     */
    private String[] getArrayFromString(String str) {
        // Turns text such as ["12","34"] into {"12","34"} by deleting every '[', ']' and '"' and
        // splitting the rest on commas. "[]" or "" gives an empty array. Spaces are kept, so "[1,
        // 2]" gives "1" and " 2", and Long.parseLong(" 2") in the callers then throws
        // NumberFormatException. A comma inside a quoted value also splits it, and a null argument
        // throws NullPointerException.
        String[] res = {};
        str = str.replace("[", "").replace("]", "").replace("\"", "");
        if (str.length() == 0) {
            return res;
        }
        res = str.split(",");
        return res;
    }

    /**
     * Array list of data types that should be loaded before content initialization
     */
    public static ArrayList<Integer> getDataTypes() {
        // initializeData handles these codes in this order, and the order carries dependencies.
        // The user comes before categories, which throw without it. Holidays come before cards, so
        // while no cards are loaded holidays record only card ids, and initializeCards then calls
        // applyCardsToHolidays. Birthdays come before sent cards, which look recipients up in the
        // friends list. Cards and templates come before categories, which look both up by id.
        // Packs (1600) are not in this list.
        ArrayList<Integer> res = new ArrayList<>();

        res.add(600); // user
        res.add(200); // holidays
        res.add(700); // birthdays
        res.add(100); // cards
        res.add(1400); // templates
        res.add(400); // categories
        res.add(800); // sent cards
        res.add(1500); // received cards
        res.add(1200); // blocklist
        res.add(1300); // super categories
        res.add(1700);
        return res;
    }

    /**
     * Array list of data types that should be loaded for notifications
     */
    public static ArrayList<Integer> getNotificationDataTypes() {
        // Loads no cards. While CategoriesManager holds none, holidays and celebrities only record
        // their linked card ids instead of attaching card objects.
        ArrayList<Integer> res = new ArrayList<>();

        res.add(200); // holidays
        res.add(700); // birthdays
        res.add(900); // celebrities
        return res;
    }

    /**
     * Array list of data types that should be loaded to show the trends section
     */
    public static ArrayList<Integer> getTrendsDataTypes() {
        // Cards alone. initializeCards ends by calling applyCardsToHolidays on whatever holidays
        // CategoriesManager already holds.
        ArrayList<Integer> res = new ArrayList<>();

        res.add(100); // cards
        return res;
    }

    /**
     * Initializes BDC native ads
     * 
     * @param response
     */
    public static void initBdcNativeAds(JSONObject response) {
        // Builds one NativeAdVO per element of the response's "data" array and hands each to
        // AdsManager at once. Every listed key is required: a missing key throws JSONException,
        // and Color.parseColor throws IllegalArgumentException on a malformed color. The first bad
        // element therefore ends the loop. Ads added before it stay, later ones are skipped, and
        // the error is only logged, never thrown to the caller.
        try {
            int l;
            JSONObject item;
            NativeAdVO ad;
            JSONArray ads = response.getJSONArray("data");

            l = ads.length();
            for (int i = 0; i < l; i++) {
                item = ads.getJSONObject(i);
                ad = new NativeAdVO();
                ad.setBg(Color.parseColor(item.getString("bg")));
                ad.setTagLineColor(Color.parseColor(item.getString("tagline_color")));
                ad.setTextColor(Color.parseColor(item.getString("text_color")));
                ad.setCallToActionColor(Color.parseColor(item.getString("cta_color")));
                ad.setCallToAction(item.getString("cta"));
                ad.setId(item.getInt("id"));
                ad.setImageUrl(item.getString("image"));
                ad.setStoreUrl(item.getString("store_url"));
                ad.setTagLine(item.getString("tagline"));
                ad.setTitle(item.getString("title"));
                ad.setTrackingLink(item.getString("tracking_link"));
                AdsManager.getInstance().addAd(ad);
            }

        } catch (Exception e) {
            Logger.log("Error in parse native ad", e);
        }
    }

    /**
     * Gets all birthdays from the DB
     */
    private void initializeBirthdays() throws DataInitializationException {
        // Passes the cached contacts from FriendsListManager to parseFriendListJsonResponse, which
        // builds and stores the friends list itself; its returned copy is not used here. Any
        // failure, including a null contacts array, is wrapped in DataInitializationException.
        Log.d(LOG_TAG, "_requestForFriendsListener  -  onLoadComplete");
        LongSparseArray<BirthdayVO> pickerBirthdays;

        try {
            pickerBirthdays = FriendsListManager.getInstance().getContacts();
            parseFriendListJsonResponse(pickerBirthdays);

        } catch (Exception e) {
            Logger.log("Error getting birthdays", e);
            throw new DataInitializationException(e);
        }
    }

    /**
     * Initializes blocklist from local DB
     */
    private void initializeBlocklist() throws DataInitializationException {
        try {
            Cursor cursor;
            CopyOnWriteArrayList<BlocklistItemVO> blist;
            BlocklistItemVO item;
            FriendsListManager FM = FriendsListManager.getInstance();

            // clearBlocklist runs before the query. If reading then fails, setBlocklist is never
            // reached and the manager stays as clearBlocklist left it. On success the whole list
            // is installed in one setBlocklist call.
            FM.clearBlocklist();
            blist = new CopyOnWriteArrayList<>();
            // ContentResolver.query can return null. moveToNext on it then throws
            // NullPointerException, which the catch wraps like any other failure.
            cursor = context.getContentResolver().query(BlocklistEntry.CONTENT_URI, BLOCKLIST_COLUMNS, null, null, null);

            while (cursor.moveToNext()) {
                item = new BlocklistItemVO();
                item.setId(cursor.getInt(COL_BLOCKLIST_ID));
                item.setFirstName(cursor.getString(COL_BLOCKLIST_FIRST_NAME));
                item.setLastName(cursor.getString(COL_BLOCKLIST_LAST_NAME));
                item.setBirthday(cursor.getString(COL_BLOCKLIST_BIRTHDAY));
                blist.add(item);
            }
            cursor.close();
            FM.setBlocklist(blist);

        } catch (Exception e) {
            Logger.log("Error in getting blocklist", e);
            throw new DataInitializationException(e);
        }
    }

    /**
     * Initializes cards from the local DB
     * 
     * @throws DataInitializationException
     */
    private void initializeCards() throws DataInitializationException {
        CategoriesManager CM = CategoriesManager.getInstance();
        CardVO card;
        Cursor cursor;

        try {
            // Cards are added to the manager row by row, so on a failing row the cards already
            // passed to addCard stay there.
            CM.clearCards();
            cursor = context.getContentResolver().query(CardEntry.CONTENT_URI, CARD_COLUMNS, null, null, null);

            while (cursor.moveToNext()) {
                card = new CardVO();
                card.setId(cursor.getLong(COL_CARD_ID));
                card.setTitle(cursor.getString(COL_CARD_TITLE));
                // The plain image column is stored as read. The three variants below get
                // ServerCommunicator.IMAGES_SERVER_URL plus "cards/" in front, so a square image
                // "a.jpg" becomes that server URL followed by "cards/a.jpg". A NULL column becomes
                // the text "null" after the prefix, through Java string concatenation.
                card.setImage(cursor.getString(COL_CARD_IMAGE));
                card.setImageHorizontal(ServerCommunicator.IMAGES_SERVER_URL + "cards/"
                        + cursor.getString(COL_CARD_IMAGE_HORIZONTAL));
                card.setImageSquare(ServerCommunicator.IMAGES_SERVER_URL + "cards/"
                        + cursor.getString(COL_CARD_IMAGE_SQUARE));
                card.setImageFull(ServerCommunicator.IMAGES_SERVER_URL + "cards/"
                        + cursor.getString(COL_CARD_IMAGE_FULL));
                card.setIsPaid(cursor.getInt(COL_CARD_IS_PAID));
                card.setTitle(cursor.getString(COL_CARD_TITLE));
                card.setCardPackId(cursor.getInt(COL_CARD_PACK_ID));
                CM.addCard(card.getId(), card);
            }
            cursor.close();
            // An empty card table counts as a failure and is reported through
            // DataInitializationException, so applyCardsToHolidays below runs only when at least
            // one card was loaded.
            if (!CM.isAnyCardExists()) {
                throw new Exception("No cards found in the DB");
            }
            // Called only after the full card load. Holidays loaded while no cards existed kept
            // only their card ids (see initializeHolidays).
            CM.applyCardsToHolidays();

        } catch (Exception e) {
            Logger.log("Error in getting cards", e);
            throw new DataInitializationException(e);
        }
    }

    /**
     * Initializes cards Packs
     * 
     * @throws DataInitializationException
     */
    private void initializeCardsPack() throws DataInitializationException {
        CategoriesManager CM = CategoriesManager.getInstance();
        CardPackVO pack;
        CardVO card;
        TemplateVO template;
        Cursor cursor;

        try {
            CM.getPacks().clear();
            cursor = context.getContentResolver().query(CardsPackEntry.CONTENT_URI, PACKS_COLUMNS, null, null, null);

            UserVO userVO;
            String ids[];
            // Column positions are looked up once by name before the row loop. getColumnIndex
            // returns -1 for a name that is not in the result.
            int titleIndex = cursor.getColumnIndex("title");
            int full_price_tag = cursor.getColumnIndex("full_price");
            int vip_full_price_tag = cursor.getColumnIndex("vip_full_price");
            int sale_price_tag = cursor.getColumnIndex("sale_price");
            int vip_sale_price_tag = cursor.getColumnIndex("vip_sale_price");
            int description_tag = cursor.getColumnIndex("desc");
            int active_since_tag = cursor.getColumnIndex("active_since");
            int active_till_tag = cursor.getColumnIndex("active_till");
            int cards_tag = cursor.getColumnIndex("cards");
            int tpls_tag = cursor.getColumnIndex("tpls");
            int image_interstitial_tag = cursor.getColumnIndex("image_interstitial");
            int image_list_tag = cursor.getColumnIndex("image_list");
            int image_top_tag = cursor.getColumnIndex("image_top");
            int image_user_list_tag = cursor.getColumnIndex("image_user_list");
            int id_tag = cursor.getColumnIndex("_id");
            int on_sale_tag = cursor.getColumnIndex("on_sale");
            int is_purchased_tag = cursor.getColumnIndex("purchased");

            // The user is fetched once. It is null when no user has been set, for example when the
            // user type was not loaded before packs.
            userVO = AppSettings.getInstance().getUser();

            while (cursor.moveToNext()) {
                pack = new CardPackVO();

                pack.setTitle(cursor.getString(titleIndex));
                pack.setId(cursor.getInt(id_tag));

                pack.setFullPriceKey(cursor.getString(full_price_tag));
                pack.setVipFullPriceKey(cursor.getString(vip_full_price_tag));
                pack.setSalePriceKey(cursor.getString(sale_price_tag));
                pack.setVipSalePriceKey(cursor.getString(vip_sale_price_tag));

                pack.setDescription(cursor.getString(description_tag));
                pack.setActivationDate(cursor.getString(active_since_tag));
                pack.setDeactivationDate(cursor.getString(active_till_tag));
                pack.setOnSale(cursor.getInt(on_sale_tag) == 1);
                // Purchase state with a user: a pack the user already owns is purchased regardless
                // of the DB flag. A pack flagged 1 in the DB is also marked purchased and recorded
                // on the user through addPurchasedPack. Without a user, only the DB flag counts,
                // with 1 meaning purchased.
                if (userVO != null) {
                    Log.d("bDayLog. DI.User:", userVO.toString());
                    if (userVO.isPackPurchased(pack.getId())) {
                        pack.setPurchased(true);
                        userVO.addPurchasedPack(pack.getId());
                        AppSettings.getInstance().getUser().addPurchasedPack(pack.getId());
                    } else {
                        boolean purchased = cursor.getInt(is_purchased_tag) == 1;
                        pack.setPurchased(purchased);
                        if (purchased) {
                            userVO.addPurchasedPack(pack.getId());
                            AppSettings.getInstance().getUser().addPurchasedPack(pack.getId());
                        }
                    }
                } else {
                    pack.setPurchased(cursor.getInt(is_purchased_tag) == 1 ? true : false);
                }

                // The cards and tpls columns hold id lists in the form getArrayFromString accepts.
                // Ids with no loaded card or template are skipped, so cards and templates must be
                // initialized before packs for these lists to fill.
                ids = getArrayFromString(cursor.getString(cards_tag));
                for (String id : ids) {
                    card = CM.getCardById(Long.parseLong(id));
                    if (card != null)
                        pack.addCard(card);

                }

                ids = getArrayFromString(cursor.getString(tpls_tag));
                for (String id : ids) {
                    template = CM.getTemplateById(Long.parseLong(id));
                    if (template != null)
                        pack.addTemplate(template);
                }

                pack.setImageTop(cursor.getString(image_top_tag));
                pack.setImageUserList(cursor.getString(image_user_list_tag));
                pack.setImageInterstitial(cursor.getString(image_interstitial_tag));
                pack.setImageList(cursor.getString(image_list_tag));
                CM.addCardPack(pack);
            }
            cursor.close();

        } catch (Exception e) {
            Logger.log("Error in getting celebrities", e);
            throw new DataInitializationException(e);
        }
    }

    /**
     * Initializes categories from local DB
     * 
     * @throws DataInitializationException
     */
    private void initializeCategories() throws DataInitializationException {
        CategoriesManager CM = CategoriesManager.getInstance();
        UserVO userVO;
        CategoryVO category;
        CardVO card;
        TemplateVO template;
        Cursor cursor, linkCursor;
        String templates[];

        // clearCategories runs outside the try, so it happens even when the user check below
        // fails.
        CM.clearCategories();

        try {
            userVO = AppSettings.getInstance().getUser();
            // Categories need the user because cards linked to category 999 are recorded as
            // purchased on it. A missing user aborts with DataInitializationException.
            if (userVO == null) {
                throw new Exception("User was not found during categories initialization");
            }
            // A null projection returns every column of the table. Each column is then found by
            // name, including "templates", which CATEGORY_COLUMNS does not list.
            cursor = context.getContentResolver().query(CategoryEntry.CONTENT_URI, null, null, null, null);
            int id_tag = cursor.getColumnIndex("_id");
            int name_tag = cursor.getColumnIndex("name");
            int image_square_tag = cursor.getColumnIndex("image_square");
            int image_retina_tag = cursor.getColumnIndex("image_retina");
            int is_default_tag = cursor.getColumnIndex("is_default");
            int is_subcategory_tag = cursor.getColumnIndex("is_subcategory");
            int templates_tag = cursor.getColumnIndex("templates");

            while (cursor.moveToNext()) {
                category = new CategoryVO();
                category.setId(cursor.getInt(id_tag));
                category.setName(cursor.getString(name_tag));
                category.setImage(cursor.getString(image_square_tag));
                category.setBigImage(cursor.getString(image_retina_tag));
                category.setDefault(cursor.getInt(is_default_tag) == 1);
                category.setSubCategory(cursor.getInt(is_subcategory_tag) == 1);

                // Template ids come as a list string. Each looked-up template is added to the
                // category and, when a holiday has the same name as the category, to that holiday
                // too. Templates must be loaded first for these lookups to find them.
                templates = getArrayFromString(cursor.getString(templates_tag));
                HolidayVO holiday = CM.findHolidayByName(category.getName());
                for (String id : templates) {
                    template = CM.getTemplateById(Long.parseLong(id));
                    category.addTemplates(template);
                    if (holiday != null) {
                        holiday.addTemplate(template);
                    }
                }

                // The link table is queried once per category, with the category id as the
                // selection argument.
                linkCursor = context.getContentResolver().query(CategoryCardEntry.CONTENT_URI,
                        CATEGORY_CARD_LNK_COLUMNS, "category_id = ? ", new String[] { Integer.toString(category.getId()) }, null);
                // Category 0 and any id without its own case add their linked cards and register
                // through addCategory. Category 999 also marks its cards purchased, and 1001
                // registers through addToStartCategory instead of addCategory.
                switch (category.getId()) {
                case 0:
                    while (linkCursor.moveToNext()) {
                        card = CM.getCardById(linkCursor.getLong(0));
                        category.addCard(card);
                    }
                    CM.addCategory(category);
                    break;
                // Each linked card id is recorded as a purchased card on the user, and the card
                // itself is marked purchased. Its preview URL is dropped from Picasso's memory
                // cache, so the next load of that image fetches it again. If getCardById returns
                // null here, a NullPointerException aborts the whole categories load.
                case 999:
                    long id;
                    while (linkCursor.moveToNext()) {
                        id = linkCursor.getLong(0);
                        userVO.addPurchasedCard(id);
                        card = CM.getCardById(id);
                        card.setPurchased(true);
                        category.addCard(card);
                        String url = card.getPreview();
                        Picasso.get().invalidate(url);
                    }
                    CM.addCategory(category);
                    break;
                case 1001:
                    while (linkCursor.moveToNext()) {
                        card = CM.getCardById(linkCursor.getLong(0));
                        category.addCard(card);
                    }
                    CM.addToStartCategory(category);

                    break;
                // Case 1002 has no break and continues into default. There the link cursor is
                // already past its last row, so no card is added twice, and the category is then
                // registered through addCategory like the default case.
                case 1002:
                    while (linkCursor.moveToNext()) {
                        card = CM.getCardById(linkCursor.getLong(0));
                        category.addCard(card);
                    }
                default:
                    while (linkCursor.moveToNext()) {
                        card = CM.getCardById(linkCursor.getLong(0));
                        category.addCard(card);
                    }
                    CM.addCategory(category);
                    break;
                }

                // Each per-category link cursor is closed before the next category row opens a new
                // one.
                linkCursor.close();
            }
            cursor.close();
            // An empty category result counts as a failure and is reported through
            // DataInitializationException.
            if (!CM.isAnyCategoryExists()) {
                throw new Exception("No categories found in the DB");
            }

        } catch (Exception e) {
            Logger.log("Error in getting categories", e);
            throw new DataInitializationException(e);
        }
    }

    /**
     * Initializes celebrities from local DB
     */
    private void initializeCelebrities() throws DataInitializationException {
        FriendsListManager FM;
        CategoriesManager CM;
        ArrayList<CelebrityVO> celebrities;
        CelebrityVO celebrity;
        Cursor cursor, cur;
        boolean needIds;
        long ids[];
        int i;

        try {
            FM = FriendsListManager.getInstance();
            CM = CategoriesManager.getInstance();
            // clearCelebrities runs first. The rebuilt list is installed only when celebrities are
            // enabled in the settings, so with them disabled the manager stays as clearCelebrities
            // left it.
            FM.clearCelebrities();

            celebrities = new ArrayList<CelebrityVO>();
            cursor = context.getContentResolver().query(CelebritiesEntry.CONTENT_URI, CELEBRITY_COLUMNS, null, null, null);

            while (cursor.moveToNext()) {
                celebrity = new CelebrityVO();
                celebrity.setName(cursor.getString(COL_CELEBRITY_NAME));
                celebrity.setId(cursor.getInt(COL_CELEBRITY_ID));
                celebrity.setDate(cursor.getString(COL_CELEBRITY_DATE));
                celebrity.setTags(cursor.getString(COL_CELEBRITY_TAGS));
                celebrity.setImageURL(cursor.getString(COL_CELEBRITY_IMAGE_SQUARE));

                cur = context.getContentResolver().query(CelebrityCardEntry.CONTENT_URI, CELEBRITY_CARD_LINK_COLUMNS,
                        "celebrity_id = ? ", new String[] { Integer.toString(celebrity.getId()) }, null);

                // needIds is true while CategoriesManager holds no cards. The ids array always
                // receives every linked card id, but card objects are attached only when cards are
                // loaded. The notification type list loads celebrities without cards, so it takes
                // the ids-only path unless an earlier call loaded cards.
                needIds = !CM.isAnyCardExists();
                // The array is sized from the link row count, so each row fills exactly one slot
                // through the running index i.
                ids = new long[cur.getCount()];
                i = 0;

                while (cur.moveToNext()) {
                    ids[i] = cur.getLong(COL_CELEBRITY_CARD_LINK_CARD_ID);
                    if (!needIds) {
                        celebrity.addCard(CM.getCardById(ids[i]));
                    }
                    i++;
                }
                cur.close();
                celebrity.setCardsIds(ids);
                celebrities.add(celebrity);
            }
            cursor.close();
            if (AppSettings.getInstance().getSettings().isCelebritiesEnabled()) {
                FM.setCelebrities(celebrities);
            }

        } catch (Exception e) {
            Logger.log("Error in getting celebrities", e);
            throw new DataInitializationException(e);
        }
    }

    /**
     * Initializes the given data types from local DB and posts DataInitializedEvent
     */
    public static boolean initializeData(Context context, ArrayList<Integer> types) throws DataInitializationException {
        // The context is stored in a static field for the private loaders and for the static
        // parseFriendListJsonResponse, which reads it later. Each call replaces it.
        DataInitializer.context = context;
        DataInitializer DI = new DataInitializer();
        boolean success = true;

        // Types run in list order. A repeated code runs its loader again, and a code with no case
        // below is ignored. A DataInitializationException leaves this loop, so later types are not
        // loaded, the event is not posted and nothing is returned; otherwise success stays true.
        // initializeSuperCategories can also throw unchecked exceptions unwrapped.
        for (Integer type : types) {
            switch (type) {
            case 700: {
                DI.initializeBirthdays();
                break;
            }
            case 600: {
                DI.initializeUser();
                break;
            }
            case 200: {
                DI.initializeHolidays();
                break;
            }
            case 800: {
                DI.initializeSentcards();
                break;
            }
            case 1500: {
                DI.initializeReceivedCards();
                break;
            }
            case 400: {
                DI.initializeCategories();
                break;
            }
            case 900: {
                DI.initializeCelebrities();
                break;
            }
            case 1400: {
                DI.initializeTemplates();
                break;
            }
            case 100: {
                DI.initializeCards();
                break;
            }
            case 1200: {
                DI.initializeBlocklist();
                break;
            }
            case 1300: {
                DI.initializeSuperCategories();
                break;
            }
            case 1600: {
                DI.initializeCardsPack();
                break;
            }
            }
        }

        // Posted only after every listed type loads. The event carries the context and the same
        // types list.
        EventBus.getDefault().post(new DataInitializedEvent(context, types));
        Logger.debug("Data " + types.toString() + " inited");

        return success;
    }

    /**
     * Initializes holidays from local DB
     */
    private void initializeHolidays() throws DataInitializationException {
        ArrayList<BirthdayVO> res;
        CategoriesManager CM;
        HolidayVO holiday;
        Cursor cursor;

        // HolidayVO objects go into this BirthdayVO list, so HolidayVO is a BirthdayVO subtype.
        // The list is handed to FriendsListManager and the DB after the loop.
        res = new ArrayList<BirthdayVO>();
        CM = CategoriesManager.getInstance();

        try {
            Cursor cur;
            boolean needIds;
            Long[] ids;

            cursor = context.getContentResolver().query(HolidayEntry.CONTENT_URI, HOLIDAY_COLUMNS, null, null, null);

            while (cursor.moveToNext()) {
                holiday = new HolidayVO();
                holiday.setName(cursor.getString(COL_HOLIDAY_NAME));
                // Start and end keep only the text before the first space, so "YYYY-MM-DD
                // hh:mm:ss" becomes "YYYY-MM-DD". A value without a space makes indexOf return -1.
                // substring then throws StringIndexOutOfBoundsException, and the whole holiday
                // load fails.
                String temp = cursor.getString(COL_HOLIDAY_START);
                temp = temp.substring(0, temp.indexOf(" "));
                holiday.setBirthDate(temp);
                temp = cursor.getString(COL_HOLIDAY_END);
                temp = temp.substring(0, temp.indexOf(" "));
                holiday.setEndDate(temp);
                holiday.setUserPicURL(cursor.getString(COL_HOLIDAY_IMG));
                holiday.setPreviewURL(cursor.getString(COL_HOLIDAY_IMG_ICON));
                holiday.setCopyText(cursor.getString(COL_HOLIDAY_COPY));
                holiday.setTextColor(cursor.getString(COL_HOLIDAY_TXT_COLOR));
                holiday.setColor(cursor.getString(COL_HOLIDAY_BG_COLOR));
                holiday.setArrowColor(cursor.getString(COL_HOLIDAY_ICON_BG_COLOR));
                holiday.setArrowLineColor(cursor.getString(COL_HOLIDAY_OUTLINE_COLOR));
                holiday.setId(cursor.getInt(COL_HOLIDAY_ID));

                cur = context.getContentResolver().query(HolidayCardEntry.CONTENT_URI, HOLIDAY_CARD_LNK_COLUMNS,
                        "holiday_id = ? ", new String[] { Integer.toString(holiday.getId()) }, null);

                // Holidays loaded while no cards are in CategoriesManager keep just the ids; with
                // cards present, each linked card is also attached. The ids go into an ArrayList
                // first because the row count is not read up front, then into the Long array that
                // setCardsIds takes.
                needIds = !CM.isAnyCardExists();
                ArrayList<Long> al = new ArrayList<Long>();

                while (cur.moveToNext()) {
                    long val = cur.getLong(COL_HOLIDAY_CARD_LNK_CARD_ID);
                    al.add(val);

                    if (!needIds) {
                        holiday.addCard(CM.getCardById(val));
                    }
                }
                cur.close();
                ids = new Long[al.size()];
                ids = al.toArray(ids);
                holiday.setCardsIds(ids);
                res.add(holiday);
                // Each holiday is also registered as a category in CategoriesManager.
                CM.addCategory(holiday);
            }
            cursor.close();
            // An empty holiday table counts as a failure.
            if (res.size() == 0) {
                throw new Exception("No holidays found in the DB");
            }

        } catch (Exception e) {
            Logger.log("Error in getting holidays", e);
            throw new DataInitializationException(e);
        }

        // These two calls sit after the try, so they run only when every row was read. A failure
        // rethrows from the catch and skips them.
        FriendsListManager.getInstance().setHolidays(res);
        new DBCommunicator(context).addHolidays(res);
    }

    /**
     * Initializes received cards from local DB
     */
    private void initializeReceivedCards() throws DataInitializationException {
        try {
            ReceivedCardVO cardVO;
            Cursor cursor;
            // Received cards are cleared before reading, and rows go to the manager one at a time,
            // so a failing row leaves the earlier rows added.
            CategoriesManager.getInstance().clearReceivedCards();
            cursor = context.getContentResolver().query(ReceivedCardEntry.CONTENT_URI, RECEIVEDCARD_COLUMNS, null, null, null);

            final int colCardId = cursor.getColumnIndex("card_id");
            final int colReceivedTime = cursor.getColumnIndex("received_time");
            final int colSenderFBUID = cursor.getColumnIndex("sender_fb_uid");
            final int colSenderFirstName = cursor.getColumnIndex("sender_first_name");
            final int colSenderLastName = cursor.getColumnIndex("sender_last_name");
            final int colUserCreatedCardId = cursor.getColumnIndex("user_created_card_id");
            final int colId = cursor.getColumnIndex("_id");

            String mId;
            long cardId, userCreatedCardId;
            String receivedTime;
            String senderFBUID;
            String senderFirstName;
            String senderLastName;

            // moveToFirst returns false on an empty table, so no cards are added and no error is
            // raised.
            if (cursor.moveToFirst()) {
                do {
                    mId = cursor.getString(colId);
                    cardId = cursor.getLong(colCardId);
                    receivedTime = cursor.getString(colReceivedTime);
                    senderFBUID = cursor.getString(colSenderFBUID);
                    senderFirstName = cursor.getString(colSenderFirstName);
                    senderLastName = cursor.getString(colSenderLastName);
                    userCreatedCardId = cursor.getLong(colUserCreatedCardId);

                    Log.d("cardID: ", String.valueOf(cardId));
                    cardVO = new ReceivedCardVO();
                    // The VO id comes from the card_id column, not from the row's own _id.
                    cardVO.setId(cardId);
                    cardVO.setDate(receivedTime);
                    cardVO.setSenderFbId(senderFBUID);
                    cardVO.setSenderFirstName(senderFirstName);
                    cardVO.setSenderLastName(senderLastName);
                    cardVO.setUserCreatedCardId(userCreatedCardId);
                    CategoriesManager.getInstance().addReceivedCard(cardVO);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Logger.log("initializeReceivedCards error", e);
            throw new DataInitializationException(e);
        }
    }

    /**
     * Initializes sent cards from local DB
     */
    private void initializeSentcards() throws DataInitializationException {
        ArrayList<SendReceivedCardVO> res;
        SendReceivedCardVO card;
        Cursor cursor;
        Calendar cal;
        long now, got, diff;
        BirthdayVO bday;
        res = new ArrayList<SendReceivedCardVO>();
        try {
            // diff is the offset from now back 31 days, a negative millisecond count. Setting
            // DAY_OF_MONTH to the day minus 31 relies on the lenient default Calendar rolling back
            // into earlier months: on the 5th the field becomes -26, which normalizes to a day in
            // an earlier month. Without a daylight-saving change, diff is -31 × 86,400,000 =
            // -2,678,400,000. setupSentMark later moves cal for each card.
            cal = Calendar.getInstance();
            now = cal.getTimeInMillis();
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 31);
            got = cal.getTimeInMillis();
            diff = got - now;

            cursor = context.getContentResolver().query(SentcardEntry.CONTENT_URI, SENTCARD_COLUMNS, null, null, null);

            while (cursor.moveToNext()) {
                card = new SendReceivedCardVO();
                card.setCanBeDeleted(false);
                card.setCardId(cursor.getLong(COL_SENTCARD_CARD_ID));
                card.setDate(cursor.getString(COL_SENTCARD_SENT_TIME));
                card.setId(cursor.getString(COL_SENTCARD_ID));
                String birthdayId = cursor.getString(COL_SENTCARD_BIRTHDAY_ID);
                card.setUserUid(birthdayId);
                card.setDeliveryMethod(cursor.getString(COL_SENTCARD_DELIVERY));

                // Looks the recipient up among the friends, so birthdays must be loaded before
                // sent cards for this to find anyone.
                bday = FriendsListManager.getInstance().findFriendById(birthdayId);

                // A recipient last name stored as the text "null" means the recipient details come
                // from the friends list entry; rows with a stored name use that name and source
                // instead. A SQL NULL here makes getString return null, equals throws
                // NullPointerException, and the whole load fails.
                if (cursor.getString(COL_SENTCARD_RECIPIENT_LAST_NAME).equals("null")) {
                    if (bday != null) {
                        card.setOriginSource(bday.getOriginSource());
                        card.setName(bday.getName());
                        setupSentMark(cal, now, diff, card, bday);
                    }
                } else {
                    card.setName(cursor.getString(COL_SENTCARD_RECIPIENT_FIRST_NAME) + " "
                            + cursor.getString(COL_SENTCARD_RECIPIENT_LAST_NAME));
                    String source = cursor.getString(COL_SENTCARD_RECIPIENT_SOURCE);
                    // Source mapping: "facebook" gives 0, "manual" gives 2, and any other text
                    // gives 1. A NULL source throws NullPointerException.
                    card.setOriginSource(source.equals("facebook") ? 0
                            : source.equals("manual") ? 2
                                    : 1);
                    // bday can be null on this branch, and setupSentMark then does nothing.
                    setupSentMark(cal, now, diff, card, bday);
                }
                res.add(card);
            }

            cursor.close();

        } catch (Exception e) {
            Logger.log("Error getting sent cards", e);
            throw new DataInitializationException(e);
        }
        // The list replaces the manager's sent cards only after every row was read. A failure
        // rethrows first and skips this.
        CategoriesManager.getInstance().setSentCards(res);
    }

    /**
     * Initializes super categories from local DB
     */
    private void initializeSuperCategories() {
        CategoriesManager CM = CategoriesManager.getInstance();
        SuperCategoryVO superCategory;
        Cursor cursor;

        // This method has no try/catch and no throws clause. A failing query or row surfaces from
        // initializeData as an unchecked exception rather than DataInitializationException, and
        // super categories added before the failure stay in the manager.
        CM.clearSuperCategories();

        cursor = context.getContentResolver().query(SuperCategoryEntry.CONTENT_URI, SUPERCATEGORIES_COLUMNS, null, null, null);
        final int name_tag = cursor.getColumnIndex("name");
        final int id_tag = cursor.getColumnIndex("_id");
        final int cards_tag = cursor.getColumnIndex("cards");
        final int order_tag = cursor.getColumnIndex("order_count");
        final int subcategories_tag = cursor.getColumnIndex("subcategories");

        while (cursor.moveToNext()) {
            superCategory = new SuperCategoryVO();
            superCategory.setId(cursor.getString(id_tag));
            // The cards and subcategories columns are passed to the setters as the stored strings.
            superCategory.setCards(cursor.getString(cards_tag));
            superCategory.setSubCategories(cursor.getString(subcategories_tag));
            superCategory.setName(cursor.getString(name_tag));
            superCategory.setOrder(cursor.getInt(order_tag));
            CM.addSuperCategory(superCategory);
        }
        cursor.close();
    }

    /**
     * Initializes templates from local DB
     */
    private void initializeTemplates() throws DataInitializationException {
        TemplateVO template;
        Cursor cursor;
        String fonts[], colors[];
        try {
            cursor = context.getContentResolver().query(TemplatesEntry.CONTENT_URI, TEMPLATE_COLUMNS, null, null, null);

            // A null cursor and an empty table both count as failure. Column positions are
            // resolved once, inside this branch, before the row loop.
            if (cursor != null && cursor.moveToFirst()) {
                int id_tag = cursor.getColumnIndex("_id");
                int title_tag = cursor.getColumnIndex("title");
                int is_paid_tag = cursor.getColumnIndex("is_paid");
                int is_vip_tag = cursor.getColumnIndex("is_vip");
                int image_tag = cursor.getColumnIndex("image");
                int text_x_tag = cursor.getColumnIndex("text_x");
                int text_y_tag = cursor.getColumnIndex("text_y");
                int text_stroke_width_tag = cursor.getColumnIndex("text_stroke_width");
                int text_stroke_color_tag = cursor.getColumnIndex("text_stroke_color");
                int text_align_tag = cursor.getColumnIndex("text_align");
                int text_width_tag = cursor.getColumnIndex("text_width");
                int text_height_tag = cursor.getColumnIndex("text_height");
                int text_length_tag = cursor.getColumnIndex("text_length");
                int text_size_tag = cursor.getColumnIndex("text_font_size");
                int text_fonts_tag = cursor.getColumnIndex("text_fonts");
                int text_colors_tag = cursor.getColumnIndex("text_colors");
                int sign_x_tag = cursor.getColumnIndex("sign_x");
                int sign_y_tag = cursor.getColumnIndex("sign_y");
                int sign_stroke_width_tag = cursor.getColumnIndex("sign_stroke_width");
                int sign_stroke_color_tag = cursor.getColumnIndex("sign_stroke_color");
                int sign_align_tag = cursor.getColumnIndex("sign_align");
                int sign_width_tag = cursor.getColumnIndex("sign_width");
                int sign_height_tag = cursor.getColumnIndex("sign_height");
                int sign_length_tag = cursor.getColumnIndex("sign_length");
                int sign_size_tag = cursor.getColumnIndex("sign_font_size");
                int sign_fonts_tag = cursor.getColumnIndex("sign_fonts");
                int sign_colors_tag = cursor.getColumnIndex("sign_colors");
                int card_id_tag = cursor.getColumnIndex("card_id");
                int preview_tag = cursor.getColumnIndex("image_preview");
                int card_pack_id_tag = cursor.getColumnIndex("card_pack_id");

                do {
                    int id = cursor.getInt(id_tag);
                    String title = cursor.getString(title_tag);
                    String img = cursor.getString(image_tag);
                    int is_paid = cursor.getInt(is_paid_tag);
                    int is_vip = cursor.getInt(is_vip_tag);
                    int text_x = cursor.getInt(text_x_tag);
                    int text_y = cursor.getInt(text_y_tag);
                    int text_stroke_width = cursor.getInt(text_stroke_width_tag);
                    String text_stroke_color = cursor.getString(text_stroke_color_tag);
                    String text_align = cursor.getString(text_align_tag);
                    int text_width = cursor.getInt(text_width_tag);
                    int text_height = cursor.getInt(text_height_tag);
                    int text_length = cursor.getInt(text_length_tag);
                    int text_size = cursor.getInt(text_size_tag);
                    int sign_x = cursor.getInt(sign_x_tag);
                    int sign_y = cursor.getInt(sign_y_tag);
                    int sign_stroke_width = cursor.getInt(sign_stroke_width_tag);
                    String sign_stroke_color = cursor.getString(sign_stroke_color_tag);
                    String sign_align = cursor.getString(sign_align_tag);
                    int sign_width = cursor.getInt(sign_width_tag);
                    int sign_height = cursor.getInt(sign_height_tag);
                    int sign_length = cursor.getInt(sign_length_tag);
                    int sign_size = cursor.getInt(sign_size_tag);

                    String text_fonts = cursor.getString(text_fonts_tag);
                    String sign_fonts = cursor.getString(sign_fonts_tag);
                    String text_colors = cursor.getString(text_colors_tag);
                    String sign_colors = cursor.getString(sign_colors_tag);
                    String image_preview = cursor.getString(preview_tag);
                    long card_id = cursor.getLong(card_id_tag);
                    int card_pack_id = cursor.getInt(card_pack_id_tag);

                    template = new TemplateVO();
                    template.setId(id);
                    template.setTitle(title);
                    template.setIsPaid(is_paid);
                    template.setIsVip(is_vip);
                    template.setSignHeight(sign_height);
                    template.setSignLength(sign_length);
                    template.setSignSize(sign_size);
                    template.setSignWidth(sign_width);
                    template.setTextHeight(text_height);
                    template.setTextWidth(text_width);
                    template.setTextSize(text_size);
                    template.setTextX(text_x);
                    template.setTextY(text_y);

                    template.setTextStrokeWidth(text_stroke_width);
                    template.setTextStrokeColor(text_stroke_color);
                    template.setTextAlign(text_align);
                    template.setTextLength(text_length);
                    template.setSignX(sign_x);
                    template.setSignY(sign_y);
                    template.setSignStrokeWidth(sign_stroke_width);
                    template.setSignStrokeColor(sign_stroke_color);
                    template.setSignAlign(sign_align);

                    template.setUrl(img);
                    template.setCardId(card_id);
                    template.setPreview(image_preview);
                    template.setCardPackId(card_pack_id);

                    // Font and color lists are stored as list strings and split by
                    // getArrayFromString, so an empty list adds nothing.
                    fonts = getArrayFromString(text_fonts);
                    for (String font : fonts) {
                        template.addTextTypeface(font);
                    }

                    fonts = getArrayFromString(sign_fonts);
                    for (String font : fonts) {
                        template.addSignTypeface(font);
                    }

                    colors = getArrayFromString(text_colors);
                    for (String color : colors) {
                        template.addTextColor(color);
                    }

                    colors = getArrayFromString(sign_colors);
                    for (String color : colors) {
                        template.addSignColor(color);
                    }

                    CategoriesManager.getInstance().addTemplate(template);

                } while (cursor.moveToNext());

                cursor.close();
            } else {
                throw new Exception("No templates data found in th DB");
            }
        } catch (Exception e) {
            Logger.log("initializeTemplates error", e);
            throw new DataInitializationException(e);
        }
    }

    /**
     * Initializes user from local DB
     * 
     * @throws DataInitializationException
     */
    private void initializeUser() throws DataInitializationException {
        UserVO userVO;
        Cursor cursor;
        String exp;

        try {
            String[] expire;
            Calendar cal;
            int hourdiff = 0;

            cursor = context.getContentResolver().query(UserEntry.CONTENT_URI, USER_COLUMNS, null, null, null);

            // Only the first user row is read. An existing user object from AppSettings is updated
            // in place, so fields not set below keep their earlier values; a new UserVO is made
            // only when none exists.
            if (cursor.moveToFirst()) {
                userVO = AppSettings.getInstance().getUser();
                if (userVO == null) {
                    userVO = new UserVO();
                }
                userVO.setOriginId(cursor.getLong(COL_USER_FB_ID));
                userVO.setAppId(cursor.getString(COL_USER_ID));
                userVO.setBirthday(cursor.getString(COL_USER_BIRTHDAY));
                userVO.setSex(cursor.getString(COL_USER_GENDER));
                // justInstalled is true when the last login and install date hold the same text. A
                // NULL last login date throws NullPointerException and fails the load.
                userVO.setJustInstalled(cursor.getString(COL_USER_LAST_LOGIN_DATE).equals(cursor.getString(COL_USER_INSTALL_DATE)));
                userVO.setName(cursor.getString(COL_USER_FIRST_NAME) + " " + cursor.getString(COL_USER_LAST_NAME));
                userVO.setIsVip(cursor.getInt(COL_USER_IS_VIP) == 1);
                userVO.setEmail(cursor.getString(COL_USER_EMAIL));

                exp = cursor.getString(COL_USER_VIP_EXPIRATION_DATE);
                // Expiration is parsed only when present and not "0" or "null". The expected form
                // is a date, a space, a time, and optionally a space and an offset. For
                // "YYYY-MM-DD 10:00:00 +03:00", the offset text minus its last three characters is
                // "+03", so hourdiff is -3 and the hour becomes 10 + (-3) = 7 in the device time
                // zone. Without an offset, hourdiff stays 0.
                if (exp != null && !exp.equals("0") && !exp.equals("null")) {
                    String str = exp.substring(0, exp.indexOf(" "));
                    String str2;
                    if (exp.lastIndexOf(" ") == exp.indexOf(" ")) {
                        str2 = exp.substring(exp.indexOf(" ") + 1);
                    } else {
                        str2 = exp.substring(exp.indexOf(" ") + 1, exp.lastIndexOf(" "));
                        hourdiff = Integer.parseInt(exp.substring(exp.lastIndexOf(" ") + 1, exp.length() - 3));
                        hourdiff = -hourdiff;
                    }

                    expire = str.split("-");
                    String[] time = str2.split(":");
                    cal = Calendar.getInstance();

                    cal.set(Calendar.YEAR, Integer.parseInt(expire[0]));
                    // Calendar months are zero-based
                    cal.set(Calendar.MONTH, Integer.parseInt(expire[1]) - 1);
                    cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(expire[2]));

                    // A negative hour, or one of 24 or more, is normalized by the lenient Calendar
                    // into the previous or next day. MILLISECOND is never set, so the result keeps
                    // the current millisecond from Calendar.getInstance().
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]) + hourdiff);
                    cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));
                    cal.set(Calendar.SECOND, Integer.parseInt(time[2]));

                    userVO.setExpirationDate(cal.getTimeInMillis());
                }
                // The user is stored only when a row exists. An empty user table throws instead
                // and leaves AppSettings as it was.
                AppSettings.getInstance().setUser(userVO);
            } else {
                throw new Exception("No user data found in th DB");
            }
            cursor.close();

        } catch (Exception e) {
            Logger.log("initializeUser error", e);
            throw new DataInitializationException(e);
        }
    }

    /**
     * Builds the friends list from the birthdays stored in the DB and the cached contacts, stores it in the DB and
     * returns a copy of the sorted list.
     * 
     * @param pickerBirthdays cached contacts by origin id
     */
    public static ArrayList<BirthdayVO> parseFriendListJsonResponse(final LongSparseArray<BirthdayVO> pickerBirthdays) {
        // Reads the static context, so initializeData must have run at least once before a direct
        // call. A null contacts array throws here on size().
        Logger.debug("Count on cached contacs #" + pickerBirthdays.size());
        final ArrayList<BirthdayVO> res = new ArrayList<BirthdayVO>();
        CategoriesManager CM = CategoriesManager.getInstance();
        BirthdayVO bday, pickerBirthday;
        Cursor cursor;
        Calendar cal;
        long now, originId;
        boolean wasSent, isSixMonthes;
        long monthsAgoMilliseconds, got;
        HashMap<String, String> avatarsMap = new HashMap<>();

        // monthsAgoMilliseconds is (now minus 31 days) minus now, a negative value of about
        // -2,678,400,000 ms without a daylight-saving change. daysInYear is read from cal after
        // the 31-day step back, so it is the length of the year 31 days ago.
        cal = Calendar.getInstance();
        now = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_YEAR, -31);
        got = cal.getTimeInMillis();
        monthsAgoMilliseconds = got - now;

        int days = Utils.DAY_OF_YEAR;
        int daysInYear = cal.getActualMaximum(Calendar.DAY_OF_YEAR);

        // Avatar paths are gathered first into a map keyed by birthday id text, so each birthday
        // row below gets its path with one map lookup. A birthday with no avatar row gets null.
        cursor = context.getContentResolver().query(BirthdayAvatarEntry.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            avatarsMap.put(cursor.getString(COL_BIRTHDAY_AVATAR_ID), cursor.getString(COL_BIRTHDAY_AVATAR_PATH));
        }
        cursor.close();

        cursor = context.getContentResolver().query(BirthdayEntry.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            bday = new BirthdayVO();
            bday.setAppId(cursor.getString(COL_BIRTHDAY_ID));
            bday.setName(cursor.getString(COL_BIRTHDAY_FIRST_NAME) + " " + cursor.getString(COL_BIRTHDAY_LAST_NAME));
            bday.setGender(cursor.getString(COL_BIRTHDAY_GENDER));
            bday.setBirthDate(cursor.getString(COL_BIRTHDAY_BIRTHDAY));
            bday.setSource(cursor.getString(COL_BIRTHDAY_SOURCE));
            // Origin source 1 reads object_id as a number. When the cached contacts hold an entry
            // with that same origin id, its picture URL is copied, and that cached entry's date is
            // parsed if it has an unparseable date.
            if (bday.getOriginSource() == 1) {
                originId = cursor.getLong(COL_BIRTHDAY_OBJECT_ID);
                pickerBirthday = pickerBirthdays.get(originId);
                if (pickerBirthday != null && pickerBirthday.getOriginId() == originId) {
                    bday.setUserPicURL(pickerBirthday.getUserPicURL());
                    if (null != pickerBirthday.getUnparseableDate()) {
                        pickerBirthday.parseDate();
                    }
                }
            } else {
                // For other sources, the object_id text "null" gives a random id from -999 to 0: a
                // Math.random() value of 0.4567 gives 456.7, floored to 456 and negated to -456.
                // Such ids can repeat, and 0 is possible. Any other non-numeric text throws
                // NumberFormatException and a SQL NULL throws NullPointerException; this method
                // has no catch, so the caller sees them.
                String objectId = cursor.getString(COL_BIRTHDAY_OBJECT_ID);
                if (objectId.equals("null")) {
                    originId = (long) (-Math.floor(Math.random() * 1000));
                } else {
                    originId = Long.parseLong(objectId);
                }
            }
            bday.setOriginId(originId);
            // The bound -monthsAgoMilliseconds is positive, 31 days. A card time from
            // getTimeWhenCardSent of 10 days ago gives a difference of 10 days, which is within
            // 31, so wasSent is true.
            wasSent = now - CM.getTimeWhenCardSent(bday.getAppId()) <= -monthsAgoMilliseconds;
            // check birthday diff
            int diff = days - bday.dayOfTheYear;
            // The window covers birthdays from 31 days before days through days itself. The second
            // test handles the year boundary: with days 10 and a 365-day year the bound is 10 +
            // 365 - 31 = 344, so a birthday on day 350 counts. The flag is set only inside the
            // window; outside it the BirthdayVO keeps its default.
            isSixMonthes = (diff <= 31 && diff >= 0) || days + daysInYear - 31 <= bday.dayOfTheYear;

            if (isSixMonthes) {
                bday.setWasSentInSixMonthes(wasSent);
            }
            String avatarPath = avatarsMap.get(bday.getAppId());
            bday.setAvatar(avatarPath);
            res.add(bday);
        }
        cursor.close();

        Logger.debug("Init #" + res.size() + " birthdays from the DB");
        // The DB write runs on a new thread, so the method returns without waiting for it. The
        // same list is also handed to setSortedFriends on the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new DBCommunicator(context).addFriends(res);
            }
        }).start();
        // assignSentReceivedUsers runs after setSortedFriends, so its friend lookups go through
        // FriendsListManager once the new list is set. The returned value is getCopySortedFriends,
        // not res.
        FriendsListManager.getInstance().setSortedFriends(res);
        assignSentReceivedUsers(res);
        return FriendsListManager.getInstance().getCopySortedFriends();
    }

    /**
     * Marks the birthday as sent within the period when the card's sent date is inside it and the birthday was
     * during the last 31 days.
     **/
    private void setupSentMark(final Calendar cal, final long now, final long diff, final SendReceivedCardVO card,
            final BirthdayVO bday) {
        // Does nothing for a null birthday. Otherwise cal moves to the card's sent date, keeping
        // the time of day cal already had. When the birthday falls 0 to 31 days before
        // Utils.DAY_OF_YEAR, the flag becomes whether that date is within 31 days of now. With
        // Utils.DAY_OF_YEAR 40 and a birthday on day 20, diffInDay is 20, inside the window.
        // Unlike parseFriendListJsonResponse, there is no year-boundary case. Each call overwrites
        // the flag, so with several sent cards to one friend the last row read decides it.
        if (bday != null) {
            cal.set(Calendar.DAY_OF_MONTH, card.getDay());
            cal.set(Calendar.MONTH, card.getMonth() - 1);
            cal.set(Calendar.YEAR, card.getYear());
            long got = cal.getTimeInMillis();
            int diffInDay = Utils.DAY_OF_YEAR - bday.dayOfTheYear;
            boolean isSixMonthes = diffInDay <= 31 && diffInDay >= 0;

            if (isSixMonthes) {
                bday.setWasSentInSixMonthes(now - got <= -diff);
            }
        }
    }
}
