/*
 * Turns server JSON into local data: each required method queues one server path on a shared
 * batch, with a listener that parses that path's JSON and writes the rows through the
 * ContentResolver or hands value objects to app singletons. The order is: construct the loader,
 * which opens a batch, then call one or more required methods (or loadByType), then loadData,
 * which sends the whole batch under a lock shared by every instance. The get...FromJson helpers
 * map each JSON record to a ContentValues row whose keys are the column names. requiredDataTypes
 * collects the numeric codes of the queued kinds so callers can read them back through
 * getLoadedDataTypes.
 */
package com.ixvelix.bday.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.exceptions.FetchDataException;
import com.ixvelix.bday.exceptions.InvalidAccessTokenException;
import com.ixvelix.bday.interfaces.IFetchDataListener;
import com.ixvelix.bday.managers.BCLoginManager;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.vos.AlertVO;
import com.ixvelix.bday.vos.CardPackVO;
import com.ixvelix.bday.vos.ReceivedCardVO;
import com.ixvelix.bday.vos.TrendingVO;
import com.ixvelix.bday.vos.UserVO;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataLoader {

    /**
     * Static, so one lock is shared by every DataLoader instance: two loaders on different threads
     * can never send their batches at the same time.
     */
    public static final Object syncLock = new Object();

    /**
     * Holds the batch that the required methods append to and that loadData sends; each loader
     * owns its own communicator and batch.
     */
    public ServerCommunicator mCommunicator;
    /**
     * Used for the ContentResolver in every listener, for the logout path in loadData and for
     * saving the email in getUserInfoFromJson.
     */
    public Context mContext;

    /**
     * Each required method that appends here adds its code once per call, so calling the same
     * method twice leaves the code in the list twice; requiredAppAlert and requiredTrendings add
     * nothing.
     */
    public ArrayList<Integer> requiredDataTypes = new ArrayList<>();//data types the loader should download

    /**
     * The batch is opened here, before any required method runs, because every required method
     * appends to it.
     */
    public DataLoader(Context context) {
        mContext = context;
        mCommunicator = new ServerCommunicator();
        mCommunicator.initBatch();
    }

    //------------------------

    private ArrayList<ContentValues> getPacksFromJson(JSONObject packs) throws JSONException {
        // Every field except image_interstitial is read with a getter that throws JSONException
        // when the key is missing, so one incomplete pack makes the whole parse fail and no list
        // is returned.
        ArrayList<ContentValues> packsList = new ArrayList<>();

        JSONArray packsArray = packs.getJSONArray("card_packs");
        // Read once before the loop; the purchased column reflects whatever packs this user object
        // holds at parse time.
        UserVO user = AppSettings.getInstance().getUser();
        for (int i = 0, n = packsArray.length(); i < n; i++) {

            JSONObject pack = packsArray.getJSONObject(i);

            ContentValues values = new ContentValues();
            values.put("_id", pack.getLong("id"));
            values.put("active_since", pack.getString("active_since"));
            values.put("active_till", pack.getString("active_till"));
            values.put("title", pack.getString("title"));
            values.put("cards", pack.getString("cards"));
            values.put("tpls", pack.getString("tpls"));
            values.put("desc", pack.getString("desc"));
            values.put("full_price", pack.getString("full_price"));
            values.put("sale_price", pack.getString("sale_price"));
            values.put("vip_full_price", pack.getString("vip_full_price"));
            values.put("vip_sale_price", pack.getString("vip_sale_price"));
            values.put("image_list", pack.getString("image_list"));
            // Stored as an integer flag, unlike the price fields, which are stored as strings.
            values.put("on_sale", pack.getInt("is_on_sale"));
            values.put("image_top", pack.getString("image_top"));

            // With no user set the purchased key is left out of the row entirely rather than
            // written as 0, so the insert gets no value for that column.
            if(user != null) {
                long packId = pack.getLong("id");
                boolean isPackPurchased = user.isPackPurchased(packId);
                values.put("purchased", isPackPurchased ? 1 : 0);
            }
            // optString keeps a pack without this key from failing the parse; the missing value is
            // stored as an empty string.
            values.put("image_interstitial", pack.optString("image_interstitial"));
            values.put("image_user_list", pack.getString("image_user_list"));

            packsList.add(values);
        }
        return packsList;
    }

    /**
     * Joins the array's elements with commas. Example: ["a","b","c"] gives "a,b" after two passes
     * and "a,b,c," after three, and the substring then trims the trailing comma to "a,b,c". An
     * empty array skips the loop and returns an empty string.
     */
    private String getStringFromJsonArray(JSONArray jsonArray) throws JSONException {
        String textArrayString = "";
        if (jsonArray.length() > 0) {
            for (int ti = 0; ti < jsonArray.length(); ti++) {
                textArrayString += jsonArray.getString(ti) + ",";
            }
            // Only reached when at least one element was added, so the string always ends with a
            // comma that this drops.
            textArrayString = textArrayString.substring(0, textArrayString.length() - 1);
        }
        return textArrayString;
    }

    /**
     * Maps each entry of the data array to one row; every field is required, so a missing key
     * aborts the whole list with JSONException.
     */
    public ArrayList<ContentValues> getBirthdaysFromJson(JSONObject birthdays) throws JSONException {
        ArrayList<ContentValues> birthdaysList = new ArrayList<>();
        JSONArray birthdaysArray = birthdays.getJSONArray("data");
        for (int i = 0, n = birthdaysArray.length(); i < n; i++) {
            JSONObject birthday = birthdaysArray.getJSONObject(i);

            ContentValues values = new ContentValues();
            // The id is stored as a string here, while cards, blocklist entries and categories
            // store numeric ids.
            values.put("_id", birthday.getString("id"));
            values.put("first_name", birthday.getString("first_name"));
            values.put("last_name", birthday.getString("last_name"));
            values.put("gender", birthday.getString("gender"));
            values.put("birthday", birthday.getString("birthday"));
            values.put("object_id", birthday.getString("object_id"));
            values.put("source", birthday.getString("source"));

            birthdaysList.add(values);
        }
        return birthdaysList;
    }

    /**
     * Appends to the caller's list instead of returning one, so the listener in requiredBlocklist
     * can fill a list it created when the request was queued.
     */
    public void getBlocklistFromJson(JSONObject blocklist, ArrayList<ContentValues> contactsList) throws JSONException {
        JSONArray contactsArray = blocklist.getJSONArray("blocks");
        for (int i = 0, n = contactsArray.length(); i < n; i++) {
            JSONObject contact = contactsArray.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("_id", contact.getInt("id"));
            values.put("first_name", contact.getString("first_name"));
            values.put("last_name", contact.getString("last_name"));
            values.put("birthday", contact.getString("birthday"));
            contactsList.add(values);
        }
    }

    /**
     * Maps each entry of the data array to a card row; card_pack_id is the only field allowed to
     * be JSON null.
     */
    public ArrayList<ContentValues> getCardsFromJson(JSONObject cards) throws JSONException {
        ArrayList<ContentValues> cardsList = new ArrayList<>();
        JSONArray cardsArray = cards.getJSONArray("data");
        for (int i = 0, n = cardsArray.length(); i < n; i++) {
            JSONObject card = cardsArray.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("_id", card.getInt("id"));
            values.put("title", card.getString("title"));
            values.put("is_paid", card.getInt("is_paid"));
            values.put("image", card.getString("image"));
            values.put("image_square", card.getString("image_square"));
            values.put("image_full", card.getString("image_full"));
            values.put("image_horizontal", card.getString("image_horizontal"));
            values.put("added_at", card.getString("added_at"));
            // The ternary has type Integer, so a JSON null stores a null column value instead of
            // throwing; a missing key still throws in isNull's partner getInt only when the key is
            // absent and not null.
            values.put("card_pack_id", card.isNull("card_pack_id") ? null : card.getInt("card_pack_id"));

            cardsList.add(values);
        }
        return cardsList;
    }

    /**
     * Fills two caller lists at once: one row per category, plus one link row per card id in that
     * category's cards array. A category whose id is skipped below gets neither a category row nor
     * any link rows.
     */
    public void getCategoriesAndLinksToCardsFromJson(JSONObject categories, ArrayList<ContentValues> categoriesList, ArrayList<ContentValues> catRefsList) throws JSONException {

        //getting categories and cards
        JSONArray categoriesArray = categories.getJSONArray("data");
        // The same variable is reassigned with a fresh ContentValues at the top of each pass, so
        // no row shares state with an earlier one.
        ContentValues values = null;

        for (int i = 0, n = categoriesArray.length(); i < n; i++) {
            JSONObject category = categoriesArray.getJSONObject(i);
            values = new ContentValues();

            // Three named ids map to the fixed codes shown and all-digit ids are parsed; any other
            // id skips the record. Example: "premium" gives 999, "42" gives 42, "42a" fails the
            // regex and is skipped.
            int catId = -1;
            String catIdStr = category.getString("id");
            if (catIdStr.equals("premium")) {
                catId = 999;
            } else if (catIdStr.equals("vip")){
                catId = 1001;
            } else if (catIdStr.equals("card_packs")) {
                catId = 1002;
            } else if (catIdStr.matches("^\\d+$")) {
                catId = Integer.parseInt(catIdStr);
            } else {
                continue;
            }

            values.put("_id", catId);
            values.put("name", category.getString("name"));
            values.put("image", category.getString("image"));
            values.put("image_retina", category.getString("image_retina"));
            values.put("is_default", category.getInt("is_default"));
            values.put("weight", category.getInt("weight"));
            values.put("image_square", category.getString("image_square"));
            values.put("is_subcategory", category.getInt("is_subcategory"));
            // optString lets a category without tpls still parse; it then stores an empty string.
            values.put("templates", category.optString("tpls"));
            categoriesList.add(values);

            //create a refs list linking categories to cards
            JSONArray cards = category.getJSONArray("cards");
            // Each card id becomes its own link row. Example: a category 7 with cards [3,5] adds
            // two rows, (7,3) and (7,5).
            for (int j = 0, l = cards.length(); j < l; j++) {
                ContentValues cv = new ContentValues();
                cv.put("category_id", catId);

                cv.put("card_id", cards.getInt(j));
                catRefsList.add(cv);
            }
        }
    }

    /**
     * Same two-list shape as the category parser, but every id is taken as an int and no record is
     * skipped.
     */
    public void getCelebritiesAndLinksToCardsFromJson(JSONObject celebs, ArrayList<ContentValues> celebritiesList, ArrayList<ContentValues> celebRefsList) throws JSONException {
        //getting celebrities and cards
        JSONArray celebritiesArray = celebs.getJSONArray("celebrities");
        ContentValues values = null;

        for (int i = 0, n = celebritiesArray.length(); i < n; i++) {
            JSONObject celes = celebritiesArray.getJSONObject(i);
            values = new ContentValues();

            int celId = celes.getInt("id");
            values.put("_id", celId);
            values.put("name", celes.getString("name"));
            values.put("date", celes.getString("date"));
            values.put("image_square", celes.getString("image_square"));
            values.put("tags", celes.getString("tags"));
            celebritiesList.add(values);

            //create a refs list linking celebrities to cards
            JSONArray cards = celes.getJSONArray("cards");
            for (int j = 0, l = cards.length(); j < l; j++) {
                ContentValues cv = new ContentValues();
                // Each link row pairs this celebrity id with one card id from the cards array.
                cv.put("celebrity_id", celId);

                cv.put("card_id", cards.getInt(j));
                celebRefsList.add(cv);
            }
        }
    }

    /**
     * Same two-list shape as the other link parsers; the camel-case color keys in the JSON are
     * written to snake-case columns.
     */
    public void getHolidaysAndLinksToCardsFromJson(JSONObject holidays, ArrayList<ContentValues> holidaysList, ArrayList<ContentValues> holidaysRefsList) throws JSONException {
        //getting holidays and cards
        JSONArray holidaysArray = holidays.getJSONArray("holidays");
        ContentValues values = null;

        for (int i = 0, n = holidaysArray.length(); i < n; i++) {
            JSONObject holiday = holidaysArray.getJSONObject(i);
            values = new ContentValues();

            int holidayId = holiday.getInt("id");
            values.put("_id", holidayId);
            values.put("name", holiday.getString("name"));
            values.put("start", holiday.getString("start"));
            values.put("end", holiday.getString("end"));
            values.put("copy", holiday.getString("copy"));
            values.put("img", holiday.getString("img"));
            values.put("img_icon", holiday.getString("img_icon"));
            // JSON key and column name differ from here on, so renaming a column means changing
            // only the first argument.
            values.put("bg_color", holiday.getString("bgColor"));
            values.put("txt_color", holiday.getString("txtColor"));
            values.put("icon_bg_color", holiday.getString("iconBgColor"));
            values.put("outline_color", holiday.getString("outlineColor"));
            holidaysList.add(values);

            //create a refs list linking holidays to cards
            JSONArray cards = holiday.getJSONArray("cards");
            for (int j = 0, l = cards.length(); j < l; j++) {
                ContentValues cv = new ContentValues();
                // Each link row pairs this holiday id with one card id from the cards array.
                cv.put("holiday_id", holidayId);

                cv.put("card_id", cards.getInt(j));
                holidaysRefsList.add(cv);
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so later required calls on this loader show up in
     * the list the caller already holds.
     */
    public ArrayList<Integer> getLoadedDataTypes() {
        return requiredDataTypes;
    }

    /**
     * Received-card rows; the sender name columns are filled only when a sender object is present,
     * and left out otherwise.
     */
    public ArrayList<ContentValues> getReceivedCardsFromJson(JSONObject cards) throws JSONException {
        ArrayList<ContentValues> cardsList = new ArrayList<>();
        JSONArray cardsArray = cards.getJSONArray("data");
        for (int i = 0, n = cardsArray.length(); i < n; i++) {
            JSONObject card = cardsArray.getJSONObject(i);
            ContentValues values = new ContentValues();

            values.put("_id", card.getString("id"));
            // optLong returns 0 when card_id is missing or not a number, so such a row is stored
            // with card id 0 instead of failing.
            values.put("card_id", card.optLong("card_id"));

            values.put("received_time", card.getString("received_time"));
            values.put("sender_fb_uid", card.getString("sender_fb_uid"));
            values.put("user_created_card_id", card.getString("user_created_card_id"));

            if (card.has("sender")) {
                JSONObject sender = card.getJSONObject("sender");
                values.put("sender_first_name", sender.getString("first_name"));
                values.put("sender_last_name", sender.getString("last_name"));
            }
            cardsList.add(values);
        }
        return cardsList;
    }

    /**
     * Builds a one-row list from a single card object rather than an array; the one image URL is
     * reused for all four image columns and is_paid is fixed at 0.
     */
    public ArrayList<ContentValues> getReceivedTemplateFromJson(JSONObject templateJson) throws JSONException {
        ArrayList<ContentValues> cardsList = new ArrayList<>();
        JSONObject card = templateJson;
        ContentValues values = new ContentValues();
        values.put("_id", card.getLong("card_id"));
        values.put("title", card.getString("title"));
        values.put("is_paid", 0);
        values.put("image", card.getString("image"));
        values.put("image_square", card.getString("image"));
        values.put("image_full", card.getString("image"));
        values.put("image_horizontal", card.getString("image"));

        cardsList.add(values);
        return cardsList;
    }

    /**
     * Sent-card rows; recipient columns are filled only when a recipient object is present.
     */
    public ArrayList<ContentValues> getSentcardsFromJson(JSONObject sentcards) throws JSONException {
        ArrayList<ContentValues> cardsList = new ArrayList<>();
        JSONArray cardsArray = sentcards.getJSONArray("data");
        for (int i = 0, n = cardsArray.length(); i < n; i++) {
            JSONObject card = cardsArray.getJSONObject(i);
            ContentValues values = new ContentValues();

            values.put("_id", card.getString("id"));
            values.put("birthday_id", card.getString("birthday_id"));
            // optLong gives 0 for a missing card_id, as in the received-card parser.
            values.put("card_id", card.optLong("card_id"));
            values.put("sent_time", card.getString("sent_time"));
            values.put("delivery", card.getString("delivery"));
            if (card.has("recipient")) {
                JSONObject recipient = card.getJSONObject("recipient");
                values.put("recipient_source", recipient.getString("source"));
                // The recipient's id array is kept as its JSON text, for example [1,2], in a
                // single column.
                values.put("recipient_ids", recipient.getJSONArray("id").toString());
                values.put("recipient_first_name", recipient.getString("first_name"));
                values.put("recipient_last_name", recipient.getString("last_name"));
                values.put("recipient_gender", recipient.getString("gender"));
            }

            cardsList.add(values);
        }
        return cardsList;
    }

    /**
     * One row per super category; the subcategories and cards arrays are stored as their JSON
     * text, and a missing order key stores 0 via optInt.
     */
    public ArrayList<ContentValues> getSuperCategoriesFromJson(JSONObject categories) throws JSONException {
        ArrayList<ContentValues> categoriesList = new ArrayList<>();
        JSONArray categoriesArray = categories.getJSONArray("categories");
        for (int i = 0, n = categoriesArray.length(); i < n; i++) {
            JSONObject category = categoriesArray.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("_id", category.getString("id"));
            values.put("name", category.getString("name"));
            values.put("subcategories", category.getJSONArray("subcategories").toString());
            values.put("cards", category.getJSONArray("cards").toString());
            values.put("order_count", category.optInt("order"));

            categoriesList.add(values);
        }
        return categoriesList;
    }

    /**
     * Each template row flattens three JSON levels: the template itself, texts.text into the text_
     * columns and texts.sign into the sign_ columns. Any missing required key in any level aborts
     * the whole list.
     */
    public ArrayList<ContentValues> getTemplatesFromJson(JSONObject templates) throws JSONException {
        ArrayList<ContentValues> templatesList = new ArrayList<>();
        JSONArray templatesArray = templates.getJSONArray("tpls");
        for (int i = 0, n = templatesArray.length(); i < n; i++) {
            JSONObject template = templatesArray.getJSONObject(i);
            JSONObject textParams = templatesArray.getJSONObject(i).getJSONObject("texts").getJSONObject("text");
            JSONObject signParams = templatesArray.getJSONObject(i).getJSONObject("texts").getJSONObject("sign");
            ContentValues values = new ContentValues();
            values.put("_id", template.getString("id"));
            String image = template.getString("image");
            values.put("image", image);
            values.put("title", template.getString("title"));
            values.put("is_paid", template.getString("is_paid"));
            values.put("is_vip", template.getString("is_vip"));
            values.put("card_id", template.getLong("card_id"));
            String image_preview = template.optString("image_preview");
            // optString yields the text "null" for a JSON null, and that case falls back to the
            // main image; a missing key yields an empty string, which is stored as is.
            values.put("image_preview", image_preview.equals("null") ? image : image_preview);

            // Sign geometry is read as ints here, while the matching text geometry below is read
            // with getString, so the two groups reach the row with different value types.
            values.put("sign_width", signParams.getInt("w"));
            values.put("sign_height", signParams.getInt("h"));
            values.put("sign_x", signParams.getInt("x"));
            values.put("sign_y", signParams.getInt("y"));
            values.put("sign_stroke_width", signParams.getInt("stroke_width"));
            values.put("sign_stroke_color", signParams.getString("stroke_color"));
            values.put("sign_align", signParams.getString("align"));
            values.put("sign_length", signParams.getInt("length"));
            // Colors and fonts arrays are joined into one comma-separated string each by
            // getStringFromJsonArray.
            values.put("sign_colors", getStringFromJsonArray(signParams.getJSONArray("colors")));
            values.put("sign_fonts", getStringFromJsonArray(signParams.getJSONArray("fonts")));
            values.put("sign_font_size", signParams.getString("size"));

            values.put("text_width", textParams.getString("w"));
            values.put("text_height", textParams.getString("h"));
            values.put("text_x", textParams.getString("x"));
            values.put("text_y", textParams.getString("y"));
            values.put("text_stroke_width", textParams.getInt("stroke_width"));
            values.put("text_stroke_color", textParams.getString("stroke_color"));
            values.put("text_align", textParams.getString("align"));
            values.put("text_length", textParams.getString("length"));
            values.put("text_colors", getStringFromJsonArray(textParams.getJSONArray("colors")));
            values.put("text_fonts", getStringFromJsonArray(textParams.getJSONArray("fonts")));
            values.put("text_font_size", textParams.getString("size"));
            // Read from the text parameters object, with a JSON null stored as a null column
            // value.
            values.put("card_pack_id", textParams.isNull("card_pack_id") ? null : textParams.getInt("card_pack_id"));

            templatesList.add(values);
        }
        return templatesList;
    }

    /**
     * Builds the user's row; is_vip and vip_expiration_date are written only when the keys exist,
     * while email is always written, possibly as null.
     */
    public ContentValues getUserInfoFromJson(JSONObject user) throws JSONException {

        ContentValues values = new ContentValues();
        //user details

        values.put("_id", user.getLong("id"));
        values.put("first_name", user.getString("first_name"));

        //TODO check what's up with firstName, lastName, are these fields still needed

        values.put("last_name", user.getString("last_name"));
        values.put("gender", user.getString("gender"));
        values.put("birthday", user.getString("birthday"));
        values.put("install_date", user.getString("install_date"));
        values.put("last_login_date", user.getString("last_login_date"));
        if (user.has("is_vip")) {
            values.put("is_vip", user.getString("is_vip"));
        }
        if (user.has("vip_expiration_date")) {
            String vipExpirationDate = user.getString("vip_expiration_date");
            // The text "null" that getString returns for a JSON null is replaced with "0".
            values.put("vip_expiration_date", vipExpirationDate.equals("null") ? "0" : vipExpirationDate);
        }

        String email = null;
        // isNull is true both for a missing key and for JSON null, so in either case email stays
        // null and a null email column is written.
        if(!user.isNull("email")) {
            email = user.getString("email");
            // Only a non-empty email is saved to preferences; an empty one is still written to the
            // row.
            if(!email.equals("")) {
                PreferencesHelper.saveEmailForOffering(mContext, email);
            }
        }
        values.put("email", email);

        return values;
    }

    /**
     * Maps one numeric code to its required method and then sends at once. An unsupported code
     * throws before anything is queued. Because loadData sends the whole batch, any requests
     * queued earlier on this loader go out in the same send.
     */
    public boolean loadByType(int type) {
        switch (type) {
            case 400:
                requiredCategories();
                break;

            case 700:
                requiredBirthdays();
                break;

            case 600:
                requiredUser();
                break;

            case 1300:
                requiredSuperCategories();
                break;

            case 1500:
                requiredReceivedCards();
                break;

            case 800:
                requiredSentcards();
                break;

            case 1200:
                requiredBlocklist();
                break;

            case 1400:
                requiredTemplates();
                break;

            default:
                throw new IllegalArgumentException("Unsupported data type " + type);
        }

        return loadData();
    }

    /**
     * Sends every request queued on this loader and returns the communicator's result. Any other
     * exception is logged and reported as false.
     */
    public boolean loadData() {
        // Held across the whole send, so concurrent callers on any loader wait here instead of
        // running batches side by side.
        synchronized (syncLock) {
            boolean result = false;
            try {
                // result keeps its false default if this throws, so both catch branches return
                // false.
                result = mCommunicator.sendBatch(mContext);
            } catch (InvalidAccessTokenException e) {
                // A 401 part: the session is over, so the user and the user's tables go too.
                BCLoginManager.logOutUser(mContext);
            } catch (Exception e) {
                // Only the message is logged here; the listeners' own catch blocks log their
                // exceptions with context before throwing FetchDataException.
                Logger.log(e.getMessage());
                result = false;
            }
            return result;
        }
    }

    /**
     * Queues the alert request without touching requiredDataTypes. Nothing is stored unless the
     * response has an alert key holding an object; any other shape is ignored silently.
     */
    public void requiredAppAlert() {
        mCommunicator.addToBatch("app/alert", new IFetchDataListener() {
            @Override
            public void onLoadComplete(Object response) throws FetchDataException {
                try {
                    JSONObject serverResponse = (JSONObject)response;
                    // The instanceof check lets the server send a non-object alert value such as
                    // JSON null without it counting as a failure.
                    if(serverResponse.has("alert") && serverResponse.get("alert") instanceof JSONObject) {

                        JSONObject alert = serverResponse.getJSONObject("alert");
                        AlertVO alertVO = new AlertVO();
                        alertVO.setAlertType(alert.getString("alert_type"));
                        alertVO.setBody(alert.getString("body"));
                        alertVO.setTitle(alert.getString("title"));
                        alertVO.setId(alert.getString("id"));

                        // The three optional button fields are set only when present, so their
                        // absence leaves the AlertVO's own defaults.
                        if(alert.has("yes_text")) {
                            alertVO.setYesText(alert.getString("yes_text"));
                        }

                        if(alert.has("no_text")) {
                            alertVO.setNoText(alert.getString("no_text"));
                        }

                        if(alert.has("yes_link")) {
                            alertVO.setYesLink(alert.getString("yes_link"));
                        }

                        AppSettings.getInstance().setAlert(alertVO);
                        alertVO.setVersions(alert.getString("vers"));
                    }
                } catch (Exception e) {
                    Logger.log("Fetching app alert exception", e);
                    // Any parse failure, including a missing required alert field, is rethrown as
                    // FetchDataException after logging.
                    throw new FetchDataException("Fetching app alert exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Replaces the birthday table with the server's list.
     */
    public void requiredBirthdays() {
        requiredDataTypes.add(700);
        mCommunicator.addToBatch("users/me/birthdays", new IFetchDataListener() {
            @Override
            public void onLoadComplete(Object response) throws FetchDataException {
                try {
                    ContentResolver resolver = mContext.getContentResolver();
                    // Deletes before parsing, so an empty data array leaves the table empty, and a
                    // parse failure after this point also leaves it empty.
                    resolver.delete(DBContract.BirthdayEntry.CONTENT_URI, null, null);
                    JSONObject serverResponse = (JSONObject)response;
                    ArrayList<ContentValues> birthdays = getBirthdaysFromJson(serverResponse);
                    // bulkInsert is skipped for an empty list; the table has already been cleared
                    // either way.
                    if (birthdays.size() > 0) {
                        resolver.bulkInsert(DBContract.BirthdayEntry.CONTENT_URI, birthdays.toArray(new ContentValues[birthdays.size()]));
                    }
                    Logger.debug("Get #" + birthdays.size() + " birthdays from the platform");
                } catch (Exception e) {
                    Logger.log("Fetching birthdays exception", e);
                    throw new FetchDataException("Fetching birthdays exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Replaces the blocklist table; the list is created when the request is queued and filled when
     * the response arrives.
     */
    public void requiredBlocklist() {
        requiredDataTypes.add(1200);
        // Created outside the listener and captured by it, so each call to this method gets its
        // own list.
        final ArrayList<ContentValues> blocklist = new ArrayList<>();
        mCommunicator.addToBatch("users/me/blocklist", new IFetchDataListener() {
            @Override
            public void onLoadComplete(Object response) throws FetchDataException {
                try {
                    JSONObject serverResponse = (JSONObject)response;
                    getBlocklistFromJson(serverResponse, blocklist);
                    ContentResolver resolver = mContext.getContentResolver();
                    // Runs after parsing succeeds, so a malformed response leaves the stored
                    // blocklist untouched; an empty blocks array clears it.
                    resolver.delete(DBContract.BlocklistEntry.CONTENT_URI, null, null);
                    if (blocklist.size() > 0) {
                        resolver.bulkInsert(DBContract.BlocklistEntry.CONTENT_URI, blocklist.toArray(new ContentValues[blocklist.size()]));
                    }
                } catch (Exception e) {
                    Logger.log("Fetching blocklist exception", e);
                    throw new FetchDataException("Fetching blocklist exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Replaces the card table, but only when the response holds at least one card; an empty data
     * array keeps the stored cards.
     */
    public void requiredCards() {
        requiredDataTypes.add(100);
        mCommunicator.addToBatch("v1.4.1/app/cards", new IFetchDataListener() {
            @Override
            public void onLoadComplete(Object response) throws FetchDataException {
                try {
                    JSONObject serverResponse = (JSONObject)response;
                    ArrayList<ContentValues> cards = getCardsFromJson(serverResponse);
                    if (cards.size() > 0) {
                        ContentResolver resolver = mContext.getContentResolver();
                        // Delete and insert both sit inside the size check, so a failed parse
                        // never reaches either.
                        resolver.delete(DBContract.CardEntry.CONTENT_URI, null, null);
                        resolver.bulkInsert(DBContract.CardEntry.CONTENT_URI, cards.toArray(new ContentValues[cards.size()]));
                    }
                } catch (Exception e) {
                    Logger.log("Fetching cards exception", e);
                    throw new FetchDataException("Fetching cards exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Replaces the card pack table when the response holds at least one pack; an empty list keeps
     * the stored packs.
     */
    public void requiredCardsPacks() {
        requiredDataTypes.add(1600);
        mCommunicator.addToBatch("v1.4.1/app/card_packs", new IFetchDataListener() {
            @Override
            public void onLoadComplete(Object response) throws FetchDataException {
                try {
                    JSONObject serverResponse = (JSONObject)response;
                    ArrayList<ContentValues> packs = getPacksFromJson(serverResponse);
                    if (packs.size() > 0) {
                        ContentResolver resolver = mContext.getContentResolver();
                        resolver.delete(DBContract.CardsPackEntry.CONTENT_URI, null, null);
                        ContentValues[] cvArray = packs.toArray(new ContentValues[packs.size()]);
                        int inserted = resolver.bulkInsert(DBContract.CardsPackEntry.CONTENT_URI, cvArray);

                        // Logs the parsed count next to the count bulkInsert reports, so a
                        // difference shows rows the provider did not insert.
                        Logger.log(new String[]{"parsed " + cvArray.length, "inserted " + inserted});
                    }
                } catch (Exception e) {
                    Logger.log("Fetching packs exception", e);
                    throw new FetchDataException("Fetching packs exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Replaces the category table and adds category-to-card link rows from one response.
     */
    public void requiredCategories() {
        requiredDataTypes.add(400);
        //temp containers for categories data
        final ArrayList<ContentValues> categories = new ArrayList<>();
        final ArrayList<ContentValues> categoryCardLnks = new ArrayList<>();

        mCommunicator.addToBatch("v1.4/users/me/categories", new IFetchDataListener() {
            @Override
            public void onLoadComplete(Object response) throws FetchDataException {
                try {
                    JSONObject serverResponse = (JSONObject)response;
                    getCategoriesAndLinksToCardsFromJson(serverResponse, categories, categoryCardLnks);
                    ContentResolver resolver = mContext.getContentResolver();
                    if (categories.size() > 0) {
                        // The category table is cleared only when at least one category parsed; an
                        // empty or fully skipped list keeps the old categories.
                        resolver.delete(DBContract.CategoryEntry.CONTENT_URI, null, null);
                        resolver.bulkInsert(DBContract.CategoryEntry.CONTENT_URI, categories.toArray(new ContentValues[categories.size()]));
                    }

                    if (categoryCardLnks.size() > 0) {
                        // Link rows are inserted without clearing the link table here, and even
                        // when no categories were inserted.
                        resolver.bulkInsert(DBContract.CategoryCardEntry.CONTENT_URI, categoryCardLnks.toArray(new ContentValues[categoryCardLnks.size()]));
                    }
                } catch (Exception e) {
                    Logger.log("Fetching cateogries exception", e);
                    throw new FetchDataException("Fetching cateogries exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Replaces the celebrity table and adds celebrity-to-card link rows, following the same
     * pattern as requiredCategories.
     */
    public void requiredCelebrities() {
        requiredDataTypes.add(900);
        //temp containers for celebrities data
        final ArrayList<ContentValues> celebrities = new ArrayList<>();
        final ArrayList<ContentValues> celebrityCardLinks = new ArrayList<>();

        mCommunicator.addToBatch("app/celebrities", new IFetchDataListener() {
            @Override
            public void onLoadComplete(Object response) throws FetchDataException {
                try {
                    JSONObject serverResponse = (JSONObject)response;
                    getCelebritiesAndLinksToCardsFromJson(serverResponse, celebrities, celebrityCardLinks);
                    ContentResolver resolver = mContext.getContentResolver();
                    if (celebrities.size() > 0) {
                        // Cleared only when at least one celebrity parsed; an empty response keeps
                        // the stored ones.
                        resolver.delete(DBContract.CelebritiesEntry.CONTENT_URI, null, null);
                        resolver.bulkInsert(DBContract.CelebritiesEntry.CONTENT_URI, celebrities.toArray(new ContentValues[celebrities.size()]));
                    }

                    if (celebrityCardLinks.size() > 0) {
                        // Link rows are inserted without clearing that table here.
                        resolver.bulkInsert(DBContract.CelebrityCardEntry.CONTENT_URI, celebrityCardLinks.toArray(new ContentValues[celebrityCardLinks.size()]));
                    }
                } catch (Exception e) {
                    Logger.log("Fetching celebrities exception", e);
                    throw new FetchDataException("Fetching celebrities exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Replaces the holiday table and adds holiday-to-card link rows, following the same pattern as
     * requiredCategories.
     */
    public void requiredHolidays() {
        requiredDataTypes.add(200);
        //temp containers for holidays data
        final ArrayList<ContentValues> holidays = new ArrayList<>();
        final ArrayList<ContentValues> holidayCardLnks = new ArrayList<>();

        mCommunicator.addToBatch("app/holidays", new IFetchDataListener() {
            @Override
            public void onLoadComplete(Object response) throws FetchDataException {
                try {
                    JSONObject serverResponse = (JSONObject)response;
                    getHolidaysAndLinksToCardsFromJson(serverResponse, holidays, holidayCardLnks);
                    ContentResolver resolver = mContext.getContentResolver();
                    if (holidays.size() > 0) {
                        // Cleared only when at least one holiday parsed; an empty response keeps
                        // the stored ones.
                        resolver.delete(DBContract.HolidayEntry.CONTENT_URI, null, null);
                        resolver.bulkInsert(DBContract.HolidayEntry.CONTENT_URI, holidays.toArray(new ContentValues[holidays.size()]));
                    }

                    if (holidayCardLnks.size() > 0) {
                        // Link rows are inserted without clearing that table here.
                        resolver.bulkInsert(DBContract.HolidayCardEntry.CONTENT_URI, holidayCardLnks.toArray(new ContentValues[holidayCardLnks.size()]));
                    }
                } catch (Exception e) {
                    Logger.log("Fetching holidays exception", e);
                    throw new FetchDataException("Fetching holidays exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Replaces the received-card table when the response holds at least one card; an empty list
     * keeps the stored rows.
     */
    public void requiredReceivedCards() {
        requiredDataTypes.add(1500);

        mCommunicator.addToBatch("users/me/receivedcards", new IFetchDataListener() {
            @Override
            public void onLoadComplete(Object response) throws FetchDataException {
                try {
                    JSONObject serverResponse = (JSONObject)response;
                    ArrayList<ContentValues> cards = getReceivedCardsFromJson(serverResponse);
                    if (cards.size() > 0) {
                        ContentResolver resolver = mContext.getContentResolver();
                        resolver.delete(DBContract.ReceivedCardEntry.CONTENT_URI, null, null);
                        resolver.bulkInsert(DBContract.ReceivedCardEntry.CONTENT_URI, cards.toArray(new ContentValues[cards.size()]));
                    }
                } catch (Exception e) {
                    Logger.log("Fetching receivedCards exception", e);
                    throw new FetchDataException("Fetching receivedCards exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Queues one request per map entry, with the key appended to the path, and adds code 100 once
     * however many entries there are. An empty map queues nothing but still adds the code.
     */
    public void requiredReceivedTemplates(HashMap<Long, ReceivedCardVO> ids) {
        requiredDataTypes.add(100);

        // Raw Iterator and Map.Entry types, so the cast on each entry is unchecked.
        Iterator it = ids.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, ReceivedCardVO> pair = (Map.Entry)it.next();
        // Final so the anonymous listener created in this pass captures this entry's value; each
        // listener updates its own ReceivedCardVO.
        final ReceivedCardVO receivedCardVO = pair.getValue();

            mCommunicator.addToBatch("user/cards/" + pair.getKey(), new IFetchDataListener() {
                @Override
                public void onLoadComplete(Object response) throws FetchDataException {
                try {
                    JSONObject serverResponse = (JSONObject) response;
                    ArrayList<ContentValues> cards = getReceivedTemplateFromJson(serverResponse);
                    if (cards.size() > 0) {
                        // The VO's id is set from the response's card_id before the row is stored,
                        // so the VO and the inserted card row share the same id.
                        receivedCardVO.setId(((JSONObject)response).getLong("card_id"));
                        ContentResolver resolver = mContext.getContentResolver();
                        // Inserts without deleting, adding to the card table rather than replacing
                        // it.
                        resolver.bulkInsert(DBContract.CardEntry.CONTENT_URI, cards.toArray(new ContentValues[cards.size()]));
                    }
                } catch (Exception e) {
                    Logger.log("Fetching receivedTemplates exception", e);
                    throw new FetchDataException("Fetching receivedTemplates exception: " + e.getMessage());
                }
                }
            });
        }
    }

    /**
     * Replaces the sent-card table when the response holds at least one card; an empty list keeps
     * the stored rows.
     */
    public void requiredSentcards() {
        requiredDataTypes.add(800);
        mCommunicator.addToBatch("users/me/sentcards", new IFetchDataListener() {
            @Override
            public void onLoadComplete(Object response) throws FetchDataException {
                try {
                    JSONObject serverResponse = (JSONObject)response;
                    ArrayList<ContentValues> cards = getSentcardsFromJson(serverResponse);
                    if (cards.size() > 0) {
                        ContentResolver resolver = mContext.getContentResolver();
                        resolver.delete(DBContract.SentcardEntry.CONTENT_URI, null, null);
                        resolver.bulkInsert(DBContract.SentcardEntry.CONTENT_URI, cards.toArray(new ContentValues[cards.size()]));
                    }
                } catch (Exception e) {
                    Logger.log("Fetching sentcards exception", e);
                    throw new FetchDataException("Fetching sentcards exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Replaces the super category table; as with birthdays, the delete comes first, so an empty or
     * failing response leaves it empty.
     */
    public void requiredSuperCategories() {
        requiredDataTypes.add(1300);
        mCommunicator.addToBatch("v1.4/users/me/supercategories", new IFetchDataListener() {
            @Override
            public void onLoadComplete(Object response) throws FetchDataException {
                try {
                    ContentResolver resolver = mContext.getContentResolver();
                    resolver.delete(DBContract.SuperCategoryEntry.CONTENT_URI, null, null);
                    JSONObject serverResponse = (JSONObject)response;
                    ArrayList<ContentValues> categories = getSuperCategoriesFromJson(serverResponse);
                    if (categories.size() > 0) {
                        resolver.bulkInsert(DBContract.SuperCategoryEntry.CONTENT_URI, categories.toArray(new ContentValues[categories.size()]));
                    }
                    Logger.debug("Get #" + categories.size() + " superCategories from the platform");
                } catch (Exception e) {
                    Logger.log("Fetching birthdays exception", e);
                    throw new FetchDataException("Fetching super categories exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Replaces the template table; the delete comes before parsing, so an empty or failing
     * response leaves it empty.
     */
    public void requiredTemplates() {
        requiredDataTypes.add(1400);
        mCommunicator.addToBatch("v1.4.1/app/cards/tpls", new IFetchDataListener() {
            @Override
            public void onLoadComplete(Object response) throws FetchDataException {
                try {
                    ContentResolver resolver = mContext.getContentResolver();
                    resolver.delete(DBContract.TemplatesEntry.CONTENT_URI, null, null);
                    JSONObject serverResponse = (JSONObject)response;
                    ArrayList<ContentValues> templates = getTemplatesFromJson(serverResponse);
                    if (templates.size() > 0) {
                        resolver.bulkInsert(DBContract.TemplatesEntry.CONTENT_URI, templates.toArray(new ContentValues[templates.size()]));
                    }
                    Logger.debug("Get #" + templates.size() + " templates from the platform");
                } catch (Exception e) {
                    Logger.log("Fetching templates exception", e);
                    throw new FetchDataException("Fetching templates exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Builds TrendingVO objects in memory and hands the list to CategoriesManager; no table is
     * written and requiredDataTypes is not changed.
     */
    public void requiredTrendings() {
        mCommunicator.addToBatch("app/trends", new IFetchDataListener() {
            @Override
            public void onLoadComplete(Object response) throws FetchDataException {
                try {
                    JSONObject serverResponse = (JSONObject)response;
                    ArrayList<TrendingVO> trendings = new ArrayList<>();
                    JSONArray trendingsArray = serverResponse.getJSONArray("trends");
                    for (int i = 0, n = trendingsArray.length(); i < n; i++) {
                        JSONObject trending = trendingsArray.getJSONObject(i);
                        TrendingVO trendingVO = new TrendingVO();
                        trendingVO.setId(trending.getInt("id"));
                        trendingVO.setName(trending.getString("name"));
                        trendingVO.setImageURL(trending.getString("image_square"));
                        trendingVO.setTags(trending.getString("tags"));
                        JSONArray cardsIdsJson = trending.getJSONArray("cards");
                        long[] cardsIds = new long[cardsIdsJson.length()];
                        // Fills the id array from the last element to the first; the result is in
                        // the same order as the JSON array.
                        for(int j = cardsIds.length;--j >= 0;) {
                            // Going through toString lets each id arrive either as a JSON number
                            // or as a numeric string; anything else throws NumberFormatException,
                            // which the catch below turns into FetchDataException.
                            cardsIds[j] = Long.parseLong(cardsIdsJson.get(j).toString());
                        }
                        trendingVO.setCardsIds(cardsIds);
                        trendings.add(trendingVO);
                    }

                    // The list replaces the manager's trendings only after every entry parsed, so
                    // a failure part way leaves the earlier list in place.
                    CategoriesManager.getInstance().setTrandings(trendings);
                } catch (Exception e) {
                    Logger.log("Fetching cards exception", e);
                    throw new FetchDataException("Fetching cards exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Stores the user row, then, when the preferred account type is 2 and a current Facebook
     * access token exists, fetches the Graph "me" object and inserts the row again with fb_id
     * added.
     */
    public void requiredUser() {
        requiredDataTypes.add(600);
        mCommunicator.addToBatch("v1.1/users/me", new IFetchDataListener() {
            @Override
            public void onLoadComplete(Object response) throws FetchDataException {
                try {
                    JSONObject serverResponse = (JSONObject)response;
                    // Final because the Graph callback below adds fb_id to this same ContentValues
                    // and inserts it again.
                    final ContentValues user = getUserInfoFromJson(serverResponse);

                    if (user != null) {
                        final ContentResolver resolver = mContext.getContentResolver();
                        resolver.insert(DBContract.UserEntry.CONTENT_URI, user);

                        // With any other account type, or with no current token, only the first
                        // insert happens and no fb_id is written.
                        if(AppSettings.getInstance().getPreferredAccountType() == 2) {
                            AccessToken accessToken = AccessToken.getCurrentAccessToken();

                            GraphRequest graphRequest;
                            if (accessToken != null) {
                                graphRequest = GraphRequest.newMeRequest(
                                        accessToken,
                                        new GraphRequest.GraphJSONObjectCallback() {
                                            @Override
                                            public void onCompleted(JSONObject object, GraphResponse response) {
                                                try {
                                                    // Changes the row object already inserted above; the
                                                    // second insert sends the full row again with fb_id
                                                    // added.
                                                    user.put("fb_id", object.getString("id"));
                                                    resolver.insert(DBContract.UserEntry.CONTENT_URI, user);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });

                                // executeAndWait blocks the calling thread until the Graph request
                                // finishes, so the callback's insert has run before onLoadComplete
                                // returns.
                                graphRequest.executeAndWait();
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.log("Fetching user exception", e);
                    throw new FetchDataException("Fetching user exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Marks each returned pack id as purchased on the current user and on the cached CardPackVO,
     * when one is cached. Nothing is written to a table here.
     */
    public void requiredUserPacks() {
        requiredDataTypes.add(1700);
        mCommunicator.addToBatch("users/me/card_packs", new IFetchDataListener() {

            @Override
            public void onLoadComplete(Object response) throws FetchDataException {
                // The cast sits outside the try, so only JSONException from reading the array and
                // its ids is turned into FetchDataException.
                JSONObject serverResponse = (JSONObject)response;
                try {
                    JSONArray result = serverResponse.getJSONArray("card_pack_ids");
                    int length = result.length();
                    UserVO user = AppSettings.getInstance().getUser();
                    for (int i = 0; i < length; i++) {
                        long packId = result.getLong(i);
                        user.addPurchasedPack(packId);

                        // Packs not in the manager's map are skipped, but the id is still added to
                        // the user's purchased set above.
                        CardPackVO packVO = CategoriesManager.getInstance().getPacks().get(packId);
                        if(packVO != null) {
                            packVO.setPurchased(true);
                        }
                    }
                } catch (JSONException e) {
                    Logger.log("Failed to parse user packs", e);
                    throw new FetchDataException("Failed to parse user packs");
                }


            }
        });
    }
}
