/*
 * Defines the SQLite schema for the app's local database file "friends" and the SQLiteOpenHelper
 * callbacks that build it. It holds column and table name constants and one CREATE statement per
 * table. onCreate runs every CREATE statement when the file is first opened. onUpgrade drops the
 * tables and calls onCreate again, so any change of DATABASE_VERSION rebuilds the schema from
 * empty. A weak reference to the Context is kept only so isExist can check whether the database
 * file is already on disk.
 */
package com.ixvelix.bday.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.ref.WeakReference;

	public class DBHelper extends SQLiteOpenHelper {
		/**
		 * Column names for the friends, holidays and contacts_sync tables; ID and NAME begin with
		 * an underscore and serve as the key and name columns of both friends and holidays.
		 */
		public static final String ID = "_id";
		public static final String NAME = "_name";
		public static final String START = "holiday_start";
		public static final String END = "holiday_end";
		public static final String HOLIDAY_ID = "holiday_id";
		public static final String AVATAR = "avatar";
		public static final String BIRTHDAY = "birthday";
		public static final String APP_ID = "app_id";
		public static final String USER_ID = "user_id";

		/**
		 * Changing this number makes SQLiteOpenHelper call onUpgrade on the next open of an
		 * existing file. For example, a device holding version 40 gets onUpgrade(db, 40, 41),
		 * which discards every stored row.
		 */
		private static final int DATABASE_VERSION = 41;
		/**
		 * Also the file name that isExist looks up in the app's database directory.
		 */
		private static final String DATABASE_NAME = "friends";

		public static final String FRIENDS_TABLE = "friends";
		/**
		 * AUTOINCREMENT keeps _id values growing and never reuses the id of a deleted friend.
		 * SOURCE is declared further down, but as a compile-time constant it is already inlined
		 * here.
		 */
		private static final String CREATE_FRIENDS_TABLE = "CREATE TABLE " + FRIENDS_TABLE + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NAME + " TEXT, " + AVATAR + " TEXT, " + BIRTHDAY + " TEXT, " + USER_ID + " TEXT, " + APP_ID + " TEXT, " + DBHelper.SOURCE + " TEXT);";

		public static final String HOLIDAYS_TABLE = "holidays";
		public static final String HASH = "hash";
		public static final String SOURCE = "source";
		public static final String CONTACTS_SYNC_TABLE = "contacts_sync";
		public static final String CONTACT_ID = "contact_id";

		/**
		 * A separate table from the "holiday" table built by CREATE_HOLIDAY_TABLE; onUpgrade drops
		 * both.
		 */
		private static final String CREATE_HOLIDAYS_TABLE = "CREATE TABLE " + HOLIDAYS_TABLE + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NAME + " TEXT, " + START + " TEXT, " + END + " TEXT, " + HOLIDAY_ID + " TEXT);";
		/**
		 * Here user_id and contact_id are INTEGER columns, whereas friends stores user_id as TEXT.
		 */
		private static final String CREATE_CONTACTS_SYNC_TABLE = "CREATE TABLE " + CONTACTS_SYNC_TABLE + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + USER_ID + " INTEGER, " + HASH + " TEXT, " + CONTACT_ID + " INTEGER);";

		/**
		 * Weak so the helper does not keep the Context alive.
		 */
		private WeakReference<Context> _ctx;

		/**
		 * The database is not opened here; SQLiteOpenHelper creates or upgrades it on the first
		 * getReadableDatabase or getWritableDatabase call.
		 */
		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			_ctx = new WeakReference<Context>(context);
		}

		@Override
		public void close() {
			super.close();
		}

		/**
		 * Checks for the database file on disk without opening it, so the result stays false until
		 * the first open that triggers onCreate. Also returns false once the Context has been
		 * garbage-collected.
		 */
		public boolean isExist() {
			if(_ctx != null && _ctx.get() != null && _ctx.get().getDatabasePath(DATABASE_NAME).exists()) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the file has no schema yet. The 19 statements run in order inside the
			// transaction that SQLiteOpenHelper opens, so a failing statement leaves no partial
			// schema.
			db.execSQL(CREATE_FRIENDS_TABLE);
			db.execSQL(CREATE_HOLIDAYS_TABLE);
			db.execSQL(CREATE_CONTACTS_SYNC_TABLE);
			db.execSQL(CREATE_CARD_TABLE);
			db.execSQL(CREATE_HOLIDAY_TABLE);
			db.execSQL(CREATE_HOLIDAY_CARD_TABLE);
			db.execSQL(CREATE_CATEGORY_TABLE);
			db.execSQL(CREATE_CATEGORY_CARD_TABLE);
			db.execSQL(CREATE_USER_TABLE);
			db.execSQL(CREATE_BIRTHDAY_TABLE);
			db.execSQL(CREATE_BIRTHDAY_AVATAR_TABLE);
			db.execSQL(CREATE_SENTCARD_TABLE);
			db.execSQL(CREATE_RECEIVEDCARD_TABLE);
			db.execSQL(CREATE_CELEBRITIES_TABLE);
			db.execSQL(CREATE_CELEBRITY_CARD_TABLE);
			db.execSQL(CREATE_BLOCKLIST_TABLE);
			db.execSQL(CREATE_SUPERCATEGORIES_TABLE);
			db.execSQL(CREATE_TEMPLATES_TABLE);
			db.execSQL(CREATE_CARDS_PACK_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops 18 tables whatever oldVersion and newVersion are, so no rows carry over an
			// upgrade. birthday_avatar is not dropped; because its CREATE uses IF NOT EXISTS, the
			// onCreate call below does not fail on it and its rows survive.
			db.execSQL("DROP TABLE IF EXISTS " + FRIENDS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + HOLIDAYS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_SYNC_TABLE);
			db.execSQL("DROP TABLE IF EXISTS holiday_card");
			db.execSQL("DROP TABLE IF EXISTS holiday");
			db.execSQL("DROP TABLE IF EXISTS category_card");
			db.execSQL("DROP TABLE IF EXISTS category");
			db.execSQL("DROP TABLE IF EXISTS card");
			db.execSQL("DROP TABLE IF EXISTS user");
			db.execSQL("DROP TABLE IF EXISTS birthday");
			db.execSQL("DROP TABLE IF EXISTS sentcard");
			db.execSQL("DROP TABLE IF EXISTS receivedcard");
			db.execSQL("DROP TABLE IF EXISTS celebrities");
			db.execSQL("DROP TABLE IF EXISTS celebrity_card");
			db.execSQL("DROP TABLE IF EXISTS blocklist");
			db.execSQL("DROP TABLE IF EXISTS supercategories");
			db.execSQL("DROP TABLE IF EXISTS templates");
			db.execSQL("DROP TABLE IF EXISTS cards_pack");
			// Rebuilds every table from the current CREATE strings; without this call the upgraded
			// database would have no tables.
			onCreate(db);
		}

		/**
		 * ON CONFLICT REPLACE on the primary key makes an insert with an existing _id delete the
		 * old row and store the new one, so writing the same record again overwrites it instead of
		 * failing. Here _id is TEXT, unlike the INTEGER keys of card, holiday, user and several
		 * other tables.
		 */
		private static final String CREATE_BIRTHDAY_TABLE = "CREATE TABLE birthday(_id TEXT PRIMARY KEY ON CONFLICT REPLACE, first_name TEXT, last_name TEXT, gender TEXT NOT NULL, birthday TEXT, object_id TEXT NOT NULL, email TEXT, phone TEXT, source TEXT NOT NULL );";
		private static final String CREATE_BIRTHDAY_AVATAR_TABLE = "CREATE TABLE IF NOT EXISTS birthday_avatar(_id TEXT PRIMARY KEY ON CONFLICT REPLACE, avatar TEXT NOT NULL );";
		private static final String CREATE_CARD_TABLE = "CREATE TABLE card(_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, title TEXT NOT NULL, is_paid INTEGER NOT NULL, image TEXT NOT NULL, image_square TEXT NOT NULL, image_full TEXT NOT NULL, image_horizontal TEXT NOT NULL, added_at TEXT, card_pack_id INTEGER );";
		private static final String CREATE_HOLIDAY_TABLE = "CREATE TABLE holiday(_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, name TEXT NOT NULL, start TEXT NOT NULL, end TEXT NOT NULL, copy TEXT NOT NULL, img TEXT NOT NULL, img_icon TEXT NOT NULL, bg_color TEXT NOT NULL, txt_color TEXT NOT NULL, icon_bg_color TEXT NOT NULL, outline_color TEXT NOT NULL );";
		/**
		 * Link table between holiday and card. The UNIQUE pair with ON CONFLICT REPLACE turns a
		 * repeated (holiday_id, card_id) insert into a replace, so each pair is stored at most
		 * once. SQLite applies the ON DELETE CASCADE clauses only while foreign-key enforcement is
		 * on for the connection.
		 */
		private static final String CREATE_HOLIDAY_CARD_TABLE = "CREATE TABLE holiday_card(holiday_id INTEGER NOT NULL, card_id INTEGER NOT NULL,  FOREIGN KEY (holiday_id) REFERENCES holiday (_id) ON DELETE CASCADE,  FOREIGN KEY (card_id) REFERENCES card (_id) ON DELETE CASCADE,  UNIQUE (holiday_id, card_id) ON CONFLICT REPLACE);";
		private static final String CREATE_CATEGORY_TABLE = "CREATE TABLE category(_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, name TEXT NOT NULL, image TEXT NOT NULL, image_retina TEXT NOT NULL, is_default INTEGER NOT NULL, weight INTEGER NOT NULL, image_square TEXT NOT NULL, is_subcategory INTEGER,templates TEXT NOT NULL);";
		/**
		 * Same link pattern as holiday_card, pairing category rows with card rows.
		 */
		private static final String CREATE_CATEGORY_CARD_TABLE = "CREATE TABLE category_card(category_id INTEGER NOT NULL, card_id INTEGER NOT NULL,  FOREIGN KEY (category_id) REFERENCES category (_id) ON DELETE CASCADE,  FOREIGN KEY (card_id) REFERENCES card (_id) ON DELETE CASCADE,  UNIQUE (category_id, card_id) ON CONFLICT REPLACE);";
		private static final String CREATE_USER_TABLE = "CREATE TABLE user(_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, first_name TEXT, last_name TEXT, gender TEXT NOT NULL, birthday TEXT, install_date TEXT NOT NULL, last_login_date TEXT NOT NULL, fb_id INTEGER, is_vip INTEGER, vip_expiration_date TEXT, email TEXT );";
		private static final String CREATE_SENTCARD_TABLE = "CREATE TABLE sentcard(_id TEXT PRIMARY KEY ON CONFLICT REPLACE, birthday_id TEXT NOT NULL, card_id INTEGER NOT NULL, sent_time TEXT NOT NULL, delivery TEXT NOT NULL, recipient_source TEXT NOT NULL, recipient_ids TEXT NOT NULL, recipient_first_name TEXT NOT NULL, recipient_last_name TEXT NOT NULL, recipient_gender TEXT NOT NULL );";
		private static final String CREATE_RECEIVEDCARD_TABLE = "CREATE TABLE receivedcard(_id TEXT PRIMARY KEY ON CONFLICT REPLACE, card_id INTEGER NOT NULL, received_time TEXT NOT NULL, sender_fb_uid TEXT NOT NULL, sender_first_name TEXT NOT NULL, sender_last_name TEXT NOT NULL, user_created_card_id INTEGER NOT NULL );";
		private static final String CREATE_CELEBRITIES_TABLE = "CREATE TABLE celebrities(_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, name TEXT NOT NULL, tags TEXT NOT NULL, date TEXT NOT NULL, image_square TEXT NOT NULL);";
		private static final String CREATE_CELEBRITY_CARD_TABLE = "CREATE TABLE celebrity_card(celebrity_id INTEGER NOT NULL, card_id INTEGER NOT NULL,  FOREIGN KEY (celebrity_id) REFERENCES holiday (_id) ON DELETE CASCADE,  FOREIGN KEY (card_id) REFERENCES card (_id) ON DELETE CASCADE,  UNIQUE (celebrity_id, card_id) ON CONFLICT REPLACE);";
		private static final String CREATE_BLOCKLIST_TABLE = "CREATE TABLE blocklist(_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, first_name TEXT NOT NULL, last_name TEXT NOT NULL, birthday TEXT NOT NULL );";
		/**
		 * subcategories and cards are held as TEXT columns of the row itself, not in a link table
		 * like category_card.
		 */
		private static final String CREATE_SUPERCATEGORIES_TABLE = "CREATE TABLE supercategories(_id TEXT PRIMARY KEY ON CONFLICT REPLACE, name TEXT NOT NULL, subcategories TEXT NOT NULL, cards TEXT NOT NULL, order_count INTEGER);";
		private static final String CREATE_TEMPLATES_TABLE = "CREATE TABLE templates(_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, image TEXT NOT NULL, title TEXT NOT NULL, is_paid INTEGER NOT NULL, is_vip INTEGER NOT NULL, sign_colors TEXT NOT NULL, sign_fonts TEXT NOT NULL, sign_height INTEGER, sign_width INTEGER, sign_font_size INTEGER, sign_length INTEGER, sign_x INTEGER, sign_y INTEGER, text_colors TEXT NOT NULL, text_fonts TEXT NOT NULL, text_height INTEGER, text_width INTEGER, text_font_size INTEGER, text_length INTEGER, text_x INTEGER, text_y INTEGER, sign_stroke_width INTEGER, sign_stroke_color TEXT NOT NULL, sign_align TEXT NOT NULL, text_stroke_width INTEGER, text_stroke_color TEXT NOT NULL, text_align TEXT NOT NULL,card_id INTEGER, image_preview TEXT, card_pack_id INTEGER );";
		/**
		 * cards and tpls are likewise stored as TEXT in the row; on_sale and purchased are the
		 * only columns here that may be null.
		 */
		private static final String CREATE_CARDS_PACK_TABLE = "CREATE TABLE cards_pack(_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, desc TEXT NOT NULL, title TEXT NOT NULL, active_since TEXT NOT NULL, active_till TEXT NOT NULL, full_price TEXT NOT NULL, sale_price TEXT NOT NULL, vip_full_price TEXT NOT NULL, vip_sale_price TEXT NOT NULL, image_list TEXT NOT NULL, image_top TEXT NOT NULL, image_user_list TEXT NOT NULL, cards TEXT NOT NULL, tpls TEXT NOT NULL, on_sale INTEGER, purchased INTEGER, image_interstitial TEXT NOT NULL);";
	}
