/*
 * Declares thirteen String constants whose values are "on" followed by a capitalised phrase. No
 * two values are equal, so all of them can be case labels in one switch on a String. As static
 * final literals they are inlined into callers at compile time.
 */
package com.ixvelix.bday;

public class EventsConstants {
    public static final String ON_ALL_REQUESTS_COMPLETE = "onAllRequestsComplete";
    public static final String START_REQUEST = "onStartRequest";
    public static final String LOAD_COMPLETE = "onLoadComplete";
    public static final String CARD_SELECTED = "onCardSelected";
    public static final String CONFIRM = "onConfirm";
    public static final String CANCEL = "onCancel";
    public static final String TIME_SET = "onTimeSet";
    public static final String GIFT_SELECTED = "onGiftSelected";
    public static final String OPEN_BIRTHDAY = "onOpenBirthday";
    public static final String FEEDBACK_WAS_SENT = "onFeedBackWasSent";
    public static final String CLOSE_BANNER = "onCloseFbBanner";
    public static final String UPDATE_APPLICATION_LANGUAGE = "onUpdateApplicationLanguage";
    public static final String LANGUAGE_SELECTED = "onLanguageSelected";
}
