/*
 * SMS share template that uses the base parsing unchanged; getMessage(shortLink) puts the short
 * link in place of every link placeholder in the message.
 */
package com.ixvelix.bday.vos.share;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsShareVO extends ShareTemplateVO 
{
	public SmsShareVO(JSONObject json) throws JSONException
	{
		super(json);
	}
 
    public String getMessage(String shortLink)
    {
        String result = _message;
        
        if(result.indexOf(CHANGE_TEMPLATE_LINK) != -1)
        {
        	result = result.replace(CHANGE_TEMPLATE_LINK, shortLink);
        }
        
        return result;
    }
}
