package com.ixvelix.bday.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Every member is a static constant or a static method, so nothing here changes at run time and
 * the class is only ever used by name.
 */
public class DBContract {

    /**
     * Host part of every URI below; changing it changes all sixteen content URIs at once.
     */
    public static final String CONTENT_AUTHORITY = "com.ixvelix.bday";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + DBContract.CONTENT_AUTHORITY);
    /**
     * Each path segment here is used by exactly one entry below and equals that entry's
     * TABLE_NAME; keep the pair in step when renaming either one.
     */
    public static final String PATH_USER = "user";
    public static final String PATH_BIRTHDAY = "birthday";
    public static final String PATH_BIRTHDAY_AVATAR = "birthday_avatar";
    public static final String PATH_CARD = "card";
    public static final String PATH_HOLIDAY = "holiday";
    public static final String PATH_CATEGORY_CARD = "category_card";
    public static final String PATH_HOLIDAY_CARD = "holiday_card";
    /**
     * No underscore between the two words here, unlike category_card or holiday_card; the matching
     * table name is spelled the same way.
     */
    public static final String PATH_RECEIVED_CARD = "receivedcard";
    public static final String PATH_SENTCARD = "sentcard";
    public static final String PATH_CATEGORY = "category";
    public static final String PATH_SUPERCATEGORIES = "supercategories";
    public static final String PATH_TEMPLATES = "templates";
    public static final String PATH_CELEBRITIES = "celebrities";
    public static final String PATH_CELEBRITY_CARD = "celebrity_card";
    public static final String PATH_BLOCKLIST = "blocklist";
    public static final String PATH_CARDS_PACK = "cards_pack";

    /**
     * Inherits _ID ("_id") and _COUNT ("_count") from BaseColumns, as every entry below does, so
     * no entry declares its row id column itself.
     */
    public static final class UserEntry implements BaseColumns {

        public static final String TABLE_NAME = "user";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER).build();

        /**
         * CURSOR_DIR_BASE_TYPE is "vnd.android.cursor.dir", so this yields
         * "vnd.android.cursor.dir/com.ixvelix.bday/user". Only a directory type is declared
         * here, even for the Entries that offer a single-row URI builder.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_USER;

        /**
         * fb_id is a column separate from the inherited _id, so a user row has both.
         */
        public static final String COLUMN_FB_ID = "fb_id";
        public static final String COLUMN_FIRST_NAME = "first_name";
        public static final String COLUMN_LAST_NAME = "last_name";
        public static final String COLUMN_GENDER = "gender";
        public static final String COLUMN_BIRTHDAY = "birthday";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_IS_VIP = "is_vip";
        public static final String COLUMN_VIP_EXPIRATION = "vip_expiration_date";
        public static final String COLUMN_INSTALL_DATE = "install_date";
        public static final String COLUMN_LAST_LOGIN_DATE = "last_login_date";

        public static Uri buildUserUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    /**
     * Unlike UserEntry, this entry has no single-row builder; a row URI has to be made from
     * CONTENT_URI directly, for instance with ContentUris.withAppendedId.
     */
    public static final class BirthdayEntry implements BaseColumns {

        public static final String TABLE_NAME = "birthday";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_BIRTHDAY).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_BIRTHDAY;

        /**
         * Sits beside the inherited _id, so each row carries two identifiers, _id and object_id.
         */
        public static final String COLUMN_OBJECT_ID = "object_id";
        public static final String COLUMN_FIRST_NAME = "first_name";
        public static final String COLUMN_LAST_NAME = "last_name";
        public static final String COLUMN_GENDER = "gender";
        public static final String COLUMN_BIRTHDAY = "birthday";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_PHONE = "phone";
        public static final String COLUMN_SOURCE = "source";
    }

    public static final class BirthdayAvatarEntry implements BaseColumns {

        public static final String TABLE_NAME = "birthday_avatar";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_BIRTHDAY_AVATAR).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_BIRTHDAY_AVATAR;

        /**
         * The stored column is "avatar", not "avatar_path"; raw SQL has to use that literal or
         * this constant.
         */
        public static final String COLUMN_AVATAR_PATH = "avatar";

        public static Uri buildBirthdayAvatarUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

    }

    public static final class CardEntry implements BaseColumns {

        public static final String TABLE_NAME = "card";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CARD).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CARD;

        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_IMAGE_SQUARE = "image_square";
        public static final String COLUMN_IMAGE_HORIZONTAL = "image_horizontal";
        public static final String COLUMN_IMAGE = "image";
        /**
         * The same "card_pack_id" string is declared in TemplatesEntry, so both tables carry a
         * column of that name.
         */
        public static final String COLUMN_CARD_PACK_ID = "card_pack_id";
        public static final String COLUMN_IS_PAID = "is_paid";
        public static final String COLUMN_ADDED_AT = "added_at";
        public static final String COLUMN_IMAGE_FULL = "image_full";

    }

    public static final class HolidayEntry implements BaseColumns {

        public static final String TABLE_NAME = "holiday";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_HOLIDAY).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_HOLIDAY;

        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_COPY = "copy";
        public static final String COLUMN_BG_COLOR = "bg_color";
        public static final String COLUMN_TXT_COLOR = "txt_color";
        public static final String COLUMN_OUTLINE_COLOR = "outline_color";
        public static final String COLUMN_IMG_ICON = "img_icon";
        public static final String COLUMN_ICON_BG_COLOR = "icon_bg_color";
        public static final String COLUMN_START = "start";
        /**
         * start and end both name columns here; END is an SQL keyword, so hand-written SQL naming
         * this column may need it quoted.
         */
        public static final String COLUMN_END = "end";
        public static final String COLUMN_IMG = "img";
    }

    /**
     * Two reference columns, card_id and category_id, beside the inherited _id; HolidayCardEntry
     * and CelebrityCardEntry repeat this two-column shape.
     */
    public static final class CategoryCardEntry implements BaseColumns {

        public static final String TABLE_NAME = "category_card";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CATEGORY_CARD).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CATEGORY_CARD;

        public static final String COLUMN_CARD_ID = "card_id";
        public static final String COLUMN_CATEGORY_ID = "category_id";
    }

    /**
     * Declares holiday_id before card_id, the reverse of CategoryCardEntry's order; only the
     * string values matter, not the declaration order.
     */
    public static final class HolidayCardEntry implements BaseColumns {

        public static final String TABLE_NAME = "holiday_card";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_HOLIDAY_CARD).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_HOLIDAY_CARD;

        public static final String COLUMN_HOLIDAY_ID = "holiday_id";
        public static final String COLUMN_CARD_ID = "card_id";
    }

    public static final class ReceivedCardEntry implements BaseColumns {

        public static final String TABLE_NAME = "receivedcard";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_RECEIVED_CARD).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_RECEIVED_CARD;

        /**
         * A row holds two card references, user_created_card_id and card_id, as separate columns.
         */
        public static final String COLUMN_USER_CREATED_CARD_ID = "user_created_card_id";
        public static final String COLUMN_CARD_ID = "card_id";
        public static final String COLUMN_RECEIVED_TIME= "received_time";
        public static final String COLUMN_SENDER_FB_UID = "sender_fb_uid";
        public static final String COLUMN_SENDER_FIRST_NAME = "sender_first_name";
        public static final String COLUMN_SENDER_LAST_NAME = "sender_last_name";
    }

    public static final class SentcardEntry implements BaseColumns {

        public static final String TABLE_NAME = "sentcard";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SENTCARD).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_SENTCARD;

        public static final String COLUMN_SENT_TIME = "sent_time";
        public static final String COLUMN_CARD_ID = "card_id";
        public static final String COLUMN_RECIPIENT_FIRST_NAME = "recipient_first_name";
        public static final String COLUMN_RECIPIENT_LAST_NAME = "recipient_last_name";
        public static final String COLUMN_RECIPIENT_GENDER = "recipient_gender";
        /**
         * recipient_ids is plural while the other recipient columns are singular; this class fixes
         * no format for the stored value.
         */
        public static final String COLUMN_RECIPIENT_IDS = "recipient_ids";
        public static final String COLUMN_RECIPIENT_SOURCE = "recipient_source";
        public static final String COLUMN_DELIVERY = "delivery";
        public static final String COLUMN_BIRTHDAY_ID = "birthday_id";
    }

    /**
     * Besides column names, this entry carries fixed category identifiers in two forms, integers
     * and strings.
     */
    public static final class CategoryEntry implements BaseColumns {

        public static final String TABLE_NAME = "category";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CATEGORY).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CATEGORY;

        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_IMAGE = "image";
        public static final String COLUMN_IMAGE_RETINA = "image_retina";
        public static final String COLUMN_IS_DEFAULT = "is_default";
        public static final String COLUMN_IMAGE_SQUARE = "image_square";
        public static final String COLUMN_IS_SUBCATEGORY = "is_subcategory";
        public static final String COLUMN_TEMPLATES = "templates";
        public static final String COLUMN_WEIGHT = "weight";

        /**
         * Three fixed integers declared in the order premium, VIP, packs. They are not a
         * consecutive run: 999 is followed by 1001 and then 1002. Only the names tie each one to
         * its string counterpart below.
         */
        public static final int PREMIUM_CATEGORY_INNER_ID = 999;
        public static final int VIP_CATEGORY_INNER_ID = 1001;
        public static final int PACKS_CATEGORY_INNER_ID = 1002;

        /**
         * String ids whose names match the integers above; PACKS_CATEGORY_ID's value "card_packs"
         * is worded differently from its constant name.
         */
        public static final String VIP_CATEGORY_ID = "vip";
        public static final String PREMIUM_CATEGORY_ID = "premium";
        public static final String PACKS_CATEGORY_ID = "card_packs";

    }

    /**
     * The table name and path are plural, "supercategories", while the class name is singular.
     */
    public static final class SuperCategoryEntry implements BaseColumns {

        public static final String TABLE_NAME = "supercategories";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SUPERCATEGORIES).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_SUPERCATEGORIES;

        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_SUBCATEGORIES = "subcategories";
        /**
         * The stored name is "order_count", not "order"; a bare order would be an SQL keyword.
         */
        public static final String COLUMN_ORDER = "order_count";
        /**
         * CardsPackEntry declares a column with the same "cards" string; the two belong to
         * different tables.
         */
        public static final String COLUMN_CARDS = "cards";

        public static Uri buildSuperCategoriesUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    /**
     * Besides card and image columns, this entry holds two parallel groups of eleven layout
     * columns, one prefixed text_ and one prefixed sign_.
     */
    public static final class TemplatesEntry implements BaseColumns {

        public static final String TABLE_NAME = "templates";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_TEMPLATES).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_TEMPLATES;

        public static final String COLUMN_CARD_ID = "card_id";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_IMAGE = "image";
        /**
         * Stored as "image_preview", though the constant is named COLUMN_PREVIEW.
         */
        public static final String COLUMN_PREVIEW = "image_preview";

        /**
         * Start of the text_ group; each of its eleven columns has a sign_ twin below with the
         * same suffix. Keep the suffixes aligned when adding a column to one group.
         */
        public static final String COLUMN_TEXT_X = "text_x";
        public static final String COLUMN_TEXT_Y = "text_y";
        public static final String COLUMN_TEXT_WIDTH = "text_width";
        public static final String COLUMN_TEXT_HEIGHT = "text_height";
        public static final String COLUMN_TEXT_ALIGN = "text_align";
        public static final String COLUMN_TEXT_LENGTH = "text_length";
        public static final String COLUMN_TEXT_FONTS = "text_fonts";
        public static final String COLUMN_TEXT_COLORS = "text_colors";
        public static final String COLUMN_TEXT_FONT_SIZE = "text_font_size";
        public static final String COLUMN_TEXT_STROKE_COLOR = "text_stroke_color";
        public static final String COLUMN_TEXT_STROKE_WIDTH = "text_stroke_width";
        /**
         * is_paid repeats CardEntry's column name and is_vip repeats UserEntry's, each in this
         * separate table.
         */
        public static final String COLUMN_IS_PAID = "is_paid";
        public static final String COLUMN_IS_VIP= "is_vip";

        public static final String COLUMN_SIGN_X = "sign_x";
        public static final String COLUMN_SIGN_Y = "sign_y";
        public static final String COLUMN_SIGN_WIDTH = "sign_width";
        public static final String COLUMN_SIGN_HEIGHT = "sign_height";
        public static final String COLUMN_SIGN_ALIGN = "sign_align";
        public static final String COLUMN_SIGN_LENGTH = "sign_length";
        public static final String COLUMN_SIGN_FONTS = "sign_fonts";
        public static final String COLUMN_SIGN_COLORS = "sign_colors";
        public static final String COLUMN_SIGN_FONT_SIZE = "sign_font_size";
        public static final String COLUMN_SIGN_STROKE_COLOR = "sign_stroke_color";
        public static final String COLUMN_SIGN_STROKE_WIDTH = "sign_stroke_width";

        public static final String COLUMN_CARD_PACK_ID = "card_pack_id";

        public static Uri buildTemplatesUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class CelebritiesEntry implements BaseColumns {

        public static final String TABLE_NAME = "celebrities";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CELEBRITIES).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CELEBRITIES;

        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_IMAGE_SQUARE = "image_square";
        public static final String COLUMN_TAGS = "tags";
    }

    /**
     * Uses the same two-column reference shape as CategoryCardEntry, here pairing celebrity_id
     * with card_id.
     */
    public static final class CelebrityCardEntry implements BaseColumns {

        public static final String TABLE_NAME = "celebrity_card";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CELEBRITY_CARD).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CELEBRITY_CARD;

        public static final String COLUMN_CELEBRITY_ID = "celebrity_id";
        public static final String COLUMN_CARD_ID = "card_id";
    }

    /**
     * Shares the first_name, last_name and birthday column names with BirthdayEntry, but is a
     * separate table with its own URI.
     */
    public static final class BlocklistEntry implements BaseColumns {

        public static final String TABLE_NAME = "blocklist";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_BLOCKLIST).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_BLOCKLIST;

        public static final String COLUMN_FIRST_NAME = "first_name";
        public static final String COLUMN_LAST_NAME = "last_name";
        public static final String COLUMN_BIRTHDAY = "birthday";

        public static Uri buildBlocklistUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    /**
     * Prices come as full and sale pairs, each with a VIP counterpart, next to active_since and
     * active_till columns; this class sets no units or formats for them.
     */
    public static final class CardsPackEntry implements BaseColumns {

        public static final String TABLE_NAME = "cards_pack";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CARDS_PACK).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CARDS_PACK;

        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_FULL_PRICE = "full_price";
        public static final String COLUMN_SALE_PRICE = "sale_price";
        public static final String COLUMN_ON_SALE = "on_sale";
        public static final String COLUMN_VIP_FULL_PRICE = "vip_full_price";
        public static final String COLUMN_VIP_SALE_PRICE = "vip_sale_price";
        public static final String COLUMN_PURCHASED = "purchased";
        public static final String COLUMN_ACTIVE_SINCE = "active_since";
        public static final String COLUMN_ACTIVE_TILL = "active_till";
        public static final String COLUMN_IMAGE_LIST = "image_list";
        public static final String COLUMN_IMAGE_USER_LIST = "image_user_list";
        public static final String COLUMN_IMAGE_INTERSTITIAL = "image_interstitial";
        public static final String COLUMN_IMAGE_TOP = "image_top";
        public static final String COLUMN_CARDS = "cards";
        /**
         * Stored as "tpls", not "templates", so it shares no name with TemplatesEntry's table or
         * CategoryEntry's templates column.
         */
        public static final String COLUMN_TEMPLATES = "tpls";
        /**
         * desc is an SQL keyword, as in ORDER BY ... DESC, so hand-written SQL naming this column
         * may need it quoted.
         */
        public static final String COLUMN_DESC = "desc";
    }

}
