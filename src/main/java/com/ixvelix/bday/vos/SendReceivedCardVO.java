/*
 * Holds one sent or received card entry: card and sender ids, name, delivery method, user uid,
 * flags for deletion and premium, and a date split into month, day and year ints that the IDate
 * getters return. Those date parts are filled only by setDate, which parses a timestamp string.
 */
package com.ixvelix.bday.vos;

import com.ixvelix.bday.interfaces.IDate;

public class SendReceivedCardVO implements IDate {
    private long _cardId;
    private String _id;
    private long _originId;
    private String _name;
    private String _date;
    private int _month;
    private int _day;
    private int _year;
    private int _originSource;
    private String _deliveryMethod;
    private String _userUid;
    private boolean _canBeDeleted;

    private boolean _isPremium = false;


    public boolean canBeDeleted() {
        return _canBeDeleted;
    }

    public long getCardId() {
        return _cardId;
    }

    public String getDate() {
        return _date;
    }


    @Override
    public int getDay() {
        return _day;
    }

    public String getDeliveryMethod() {
        return _deliveryMethod;
    }

    public String getId() {
        return _id;
    }

    @Override
    public int getMonth() {
        return _month;
    }

    public String getName() {
        return _name;
    }

    public int getOriginSource() {
        return _originSource;
    }

    public long getSenderOriginId() {
        return _originId;
    }

    public String getUserUid() {
        return _userUid;
    }

    @Override
    public int getYear() {
        return _year;
    }

    public boolean isPremium() {
        return _isPremium;
    }

    public void setCanBeDeleted(boolean val) {
        _canBeDeleted = val;
    }

    public void setCardId(long cardId) {
        this._cardId = cardId;
    }

    /**
     * Expects text like "2015-03-07 10:20:00". The part before the first space is split on '-'
     * into year, month and day, giving 2015, 3 and 7, with leading zeros dropped by
     * Integer.valueOf. Input without a space makes indexOf return -1 and substring throw, and
     * fewer than three parts throws on the array index.
     */
    public void setDate(String date) {
        date = date.substring(0, date.indexOf(" "));
        String[] dateArr = date.split("-");
        _month = Integer.valueOf(dateArr[1]);
        _day = Integer.valueOf(dateArr[2]);
        _year = Integer.valueOf(dateArr[0]);
    }

    public void setDeliveryMethod(String deliveryMethod) {
        _deliveryMethod = deliveryMethod;
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setOriginSource(int originSource) {
        _originSource = originSource;
    }

    public void setPremium(boolean val) {
        _isPremium = val;
    }

    public void setSenderOriginId(long senderOriginId) {
        _originId = senderOriginId;
    }

    public void setUserUid(String uid) {
        _userUid = uid;
    }
}
