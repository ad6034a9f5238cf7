/*
 * Twitter share template reading four optional texts (birthday, holiday, celebrity and trend),
 * each left empty when its JSON key is absent. It also defines a tags placeholder, which the
 * celebrity and trend getters fill in after the name. Each substitution replaces every occurrence
 * and leaves the text unchanged when its token is absent.
 */
package com.ixvelix.bday.vos.share;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterShareVO extends ShareTemplateVO 
{
	public String birthdayText = "";
	public String holidayText = "";
	public String celebrityText = "";
	public String trendText = "";
	
	public static final String CHANGE_TEMPLATE_CELEBRITY_NAME = "##NAME##";
	public static final String CHANGE_TEMPLATE_HOLIDAY_COPY = "##HOLIDAY_COPY##";
	public static final String CHANGE_TEMPLATE_TREND_NAME = "##TREND_NAME##";
	public static final String CHANGE_TEMPLATE_RECEPIENT_FIRST_NAME = "##RECEPIENT_FIRST_NAME##";
	public static final String CHANGE_TEMPLATE_TAGS = "##TAGS##";

	public TwitterShareVO(JSONObject json) throws JSONException
	{
		super(json);
		
		// has() guards each optional key, so only "link" and the base message key are required.
		if(json.has("birthday"))
		{
			birthdayText = json.getString("birthday");			
		}
		
		if(json.has("holiday"))
		{
			holidayText = json.getString("holiday");			
		}
		
		if(json.has("celebrity"))
		{
			celebrityText = json.getString("celebrity");			
		}
		
		if(json.has("trend"))
		{
			trendText = json.getString("trend");
		}
	}
    
    public String getBirthdayText(String firstName)
    {
    	String result;
    	
    	if(birthdayText.indexOf(CHANGE_TEMPLATE_RECEPIENT_FIRST_NAME) != -1)
    	{
    		result = birthdayText.replace(CHANGE_TEMPLATE_RECEPIENT_FIRST_NAME, firstName);
    	}
    	else
    	{
    		result = birthdayText;
    	}
    	
    	return result;
    }
    
    public String getCelebrityText(String name, String tags)
    {
    	String result = celebrityText;    	   	
    	
    	if(result.indexOf(CHANGE_TEMPLATE_CELEBRITY_NAME) != -1)
    	{
    		result = result.replace(CHANGE_TEMPLATE_CELEBRITY_NAME, name);
    	}
    	
    	// This runs after the name replacement, so a name that itself contains "##TAGS##" is also
    	// replaced by the tags. For example, "##NAME## ##TAGS##" with "Ann" and "#bday" gives "Ann
    	// #bday".
    	if(result.indexOf(CHANGE_TEMPLATE_TAGS) != -1)
    	{    		
    		result = result.replace(CHANGE_TEMPLATE_TAGS, tags);    		
    	}    	

    	return result;
    }
    
    public String getHolidayText(String holidayCopy)
    {
    	String result; 
 
    	// For example, "Happy ##HOLIDAY_COPY##" with "New Year" gives "Happy New Year".
    	if(holidayText.indexOf(CHANGE_TEMPLATE_HOLIDAY_COPY) != -1)
    	{
    		result = holidayText.replace(CHANGE_TEMPLATE_HOLIDAY_COPY, holidayCopy);
    	}
    	else
    	{
    		result = holidayText;
    	}
    	
        return result; 
    }

    public String getTrendText(String name, String tags)
    {
    	String result = trendText;    	   	
    	
    	if(result.indexOf(CHANGE_TEMPLATE_TREND_NAME) != -1)
    	{
    		result = result.replace(CHANGE_TEMPLATE_TREND_NAME, name);
    	}
    	
    	// Uses the same order as getCelebrityText: trend name first, then tags.
    	if(result.indexOf(CHANGE_TEMPLATE_TAGS) != -1)
    	{    		
    		result = result.replace(CHANGE_TEMPLATE_TAGS, tags);    		
    	}    	
    	
    	return result;
    }
}
