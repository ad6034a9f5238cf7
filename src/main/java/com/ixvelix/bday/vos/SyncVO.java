/*
 * Carries one contact record for syncing as public fields for name, date, emails, address parts,
 * phones, social profiles and messenger handles, plus a hash that is either set explicitly or
 * built from a subset of those fields.
 */
package com.ixvelix.bday.vos;

public class SyncVO {
    public int id = -1;
    public String name = null;
    public String date = null;
    public String emailWork = null;
    public String emailICloud = null;
    public String emailOther = null;
    public String homeAddress = null;
    public String street = null;
    public String city = null;
    public String state = null;
    public String zip = null;
    public String country = null;

    public String phoneWork = null;
    public String phoneMobile = null;
    public String phoneOther = null;

    public String profileFacebook;
    public String profileTwitter;
    public String profileLinkedIn;
    public String profileFlickr;
    public String profileGoogle;

    public String messengerFacebook;
    public String messengerGoogle;
    public String messengerMsn;
    public String messengerSkype;
    public String messengerYahoo;
    public String messengerJabber;
    public String messengerIcq;

    public String anniversaryDates;

    public String appId;
    public String countryCode;
    private String _hash = null;

    /**
     * Returns the stored hash when one was set; otherwise it concatenates name, date, the three
     * emails, city, home address and the three phones. Null fields appear as the text "null", so
     * name "Ann" with everything else null gives "Ann" followed by nine "null"s. Street, state,
     * zip, country, profiles and messengers do not affect it.
     */
    public String getHash() {
        if (_hash != null) {
            return _hash;
        }

        return name + date + emailICloud + city + emailOther + emailWork + homeAddress + phoneMobile + phoneOther + phoneWork;
    }

    public void setHash(String hash) {
        _hash = hash;
    }
}
