/*
 * Base share template parsed from a JSON object, plus a factory that picks a subclass by share
 * channel name. Each template holds a message, the key it came from, a link and a name, and offers
 * placeholder substitution for the link and the name. Subclasses call this constructor first and
 * then read their own keys or overwrite the message and field name.
 */
package com.ixvelix.bday.vos.share;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareTemplateVO  
{
	public static final String CHANGE_TEMPLATE_LINK = "##GOOGL_LINK##";
	public static final String CHANGE_TEMPLATE_NAME = "##USER_FIRST_NAME##";
	public static final String CHANGE_TEMPLATE_CARD_ID = "##CARD_ID##";

    public String _message;
    public String _messageFieldName;
	public String _name;
	public String _link;

	public ShareTemplateVO(JSONObject json) throws JSONException
	{
		// The message comes from whichever key json.names() lists first, so the chosen key depends
		// on that ordering. "link" is required; a missing one throws JSONException.
		setMessageFieldName(json.names().get(0).toString());
		setMessage(json.getString(_messageFieldName));
		setLink(json.getString("link"));
	}
	
	public static ShareTemplateVO createTemplate(String source, JSONObject json) throws JSONException 
	{
		ShareTemplateVO result = null;
		
		// Unknown channel names fall through and return null. A null source throws
		// NullPointerException from equals.
		if(source.equals("feed"))
		{
			result = new FeedShareVO(json);
		}
		else if(source.equals("email"))
		{
			result = new EmailShareVO(json);
		}
		else if(source.equals("sms"))
		{
			result = new SmsShareVO(json);
		} 
		else if(source.equals("twitter"))
		{
			result = new TwitterShareVO(json);
		}
		else if(source.equals("pinterest"))
		{
			result = new PinterestShareVO(json);
		}
		
		return result;
	}

    public String getLink(String postfix)
    {
        String result = _link;

        if(result.indexOf(CHANGE_TEMPLATE_LINK) != -1 || result.indexOf(CHANGE_TEMPLATE_CARD_ID) != -1)
        {
        	String str;
        	// If both placeholders are present, only CHANGE_TEMPLATE_LINK is replaced. For
        	// example, _link "a/##CARD_ID##" with postfix "42" gives "a/42".
        	str = result.indexOf(CHANGE_TEMPLATE_LINK) != -1 ? CHANGE_TEMPLATE_LINK : CHANGE_TEMPLATE_CARD_ID;
            result = result.replace(str, postfix);
        }

        return result; 
    }
 
    public String getMessage()
    {
        return _message;
    }
    
    public String getMessageFieldName()
    {
        return _messageFieldName;
    }     
 
    public String getName(String firstName)
    {
        String result = _name;
        
        if(result.indexOf(CHANGE_TEMPLATE_CARD_ID) != -1 || result.indexOf(CHANGE_TEMPLATE_NAME) != -1)
        {
        	String str;
        	// The card id placeholder takes precedence over the first-name placeholder, and either
        	// way the firstName argument is what goes in.
        	str = result.indexOf(CHANGE_TEMPLATE_CARD_ID) != -1 ? CHANGE_TEMPLATE_CARD_ID : CHANGE_TEMPLATE_NAME;        	
            result = result.replace(str, firstName);
        }

        return result; 
    }

    public void setLink(String value)
    {
        _link = value;
    }
   
    public void setMessage(String value)
    {
        _message = value;
    }
    
    public void setMessageFieldName(String fieldName)
    {
        _messageFieldName = fieldName;
    }    

    public void setName(String value)
    {
        _name = value;
    }
}
