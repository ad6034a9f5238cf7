/*
 * Email share template that adds a subject and reads its message from the "body" key;
 * getMessage(shortLink) puts the given short link in place of every link placeholder.
 */
package com.ixvelix.bday.vos.share;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailShareVO extends ShareTemplateVO 
{
	private String _subject;	

	public EmailShareVO(JSONObject json) throws JSONException
	{
		super(json);
		
		// Both "subject" and "body" are required, because getString throws JSONException on a
		// missing key. The next lines overwrite the message and field name chosen by the base
		// constructor.
		setSubject(json.getString("subject"));

		setMessage(json.getString("body"));
		setMessageFieldName("body");
	}
 
    public String getMessage(String shortLink)
    {
        if(_message.indexOf(CHANGE_TEMPLATE_LINK) != -1)
        {
        	return _message.replace(CHANGE_TEMPLATE_LINK, shortLink);
        }

        return _message;
    }
    
    public String getSubject()
    {
        return _subject;
    }   
    
    public void setSubject(String subject)
    {
    	_subject = subject;
    }
}
