/*
 * Keeps the user's profile and purchase state in memory: identity strings, a VIP flag and
 * expiration time, install and data-grab flags, and lists of purchased card and pack ids.
 * Purchases can only be added, and the isCardPurchased and isPackPurchased checks scan those
 * lists.
 */
package com.ixvelix.bday.vos;

import java.util.ArrayList;
import java.util.List;

public class UserVO
{
    private String _uid;
    private String _name = "";
    private String _birthday = "";
    private String _sex;
    private String _userPicURL = null;
    /**
     * Ids are stored as boxed Longs. The list accepts duplicates, so adding the same id twice
     * stores it twice without changing what the lookups return.
     */
    private List<Long> _purchasedCards = new ArrayList<Long>();
    private List<Long> _purchasedPacks = new ArrayList<Long>();
    /**
     * Starts at 15 and has no setter in this class, so getAge returns that value.
     */
    private int _age = 15; 
    private long _originUid = 0;
    private long _expirationDate;
    private boolean _isVip = false;
    private boolean _isJustInstalled;
    private boolean _canGrabData = true;
    private String _email = null;
    
    public UserVO()
    {
        
    }

    public void addPurchasedCard(long cardId)
    {
        _purchasedCards.add(cardId);
    }
  
    public void addPurchasedPack(long uid)
    {
        _purchasedPacks.add(uid);
    }
    
    public boolean canGrabData()
    {
        return _canGrabData;
    }

    public int getAge()
    {
        return _age;
    }

    /**
     * Returns the string stored by setAppId, which is kept apart from the numeric origin id.
     */
    public String getAppId()
    {
        return _uid;
    }
  
    public String getBirthday()
    {
        return _birthday;
    }
    
    public String getEmail()
    {
    	return _email;
    }
  
    public long getExpirationDate()
    {
        return _expirationDate;
    }
 
    public String getName()
    {
        return _name;
    }

    public long getOriginId()
    {
        return _originUid;
    }
 
    public String getSex()
    {
        return _sex;
    }
  
    public String getUserPicURL()
    {
        return _userPicURL;
    }
  
    public boolean isCardPurchased(long uid)
    {
        // indexOf boxes the long and compares with Long.equals, so 5L matches a stored 5. The scan
        // is linear in the number of purchases.
        return (_purchasedCards.indexOf(uid) != -1);
    }

    public boolean isJustInstalled()
    {
        return _isJustInstalled;
    }
   
    public boolean isPackPurchased(long uid)
    {
        return (_purchasedPacks.indexOf(uid) != -1);
    }
   
    public boolean isVip()
    {
        return _isVip;
    }
   
    public void setAppId(String value)
    {
        _uid = value;
    }
 
    /**
     * Because nothing is stored, getBirthday keeps returning the initial empty string.
     */
    public void setBirthday(String birthday)
    {
        // ignore birthday field
    }
    
    public void setEmail(String email)
    {
    	_email = email;
    }
 
    public void setExpirationDate(long value)
    {
        _expirationDate = value;
    }
  
    public void setGrabData(boolean canGrabData)
    {
        _canGrabData = canGrabData;
    }
  
    public void setIsVip(boolean value)
    {
        _isVip = value;
    }

    public void setJustInstalled(boolean value)
    {
        _isJustInstalled = value;
    }
   
    public void setName(String name)
    {
        // A null argument throws NullPointerException from equals. The exact string "null null"
        // leaves the previous name, empty by default, in place.
        if(!name.equals("null null"))
        {
            _name = name;
        }
    }
   
    public void setOriginId(long uid)
    {
        _originUid = uid;  
    }
  
    public void setSex(String value)
    {
        _sex = value;
    }
   
    public void setUserPicURL(String value)
    {
        _userPicURL = value;
    }
}
