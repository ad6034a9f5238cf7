/*
 * Pinterest share template carrying four optional texts (birthday, holiday, celebrity and trend),
 * each read from the JSON key of the same name and left empty when that key is absent. Each getter
 * fills its own placeholder with the supplied value and returns the text unchanged when the
 * placeholder is missing.
 */
package com.ixvelix.bday.vos.share;

import org.json.JSONException;
import org.json.JSONObject;

public class PinterestShareVO extends ShareTemplateVO 
{
	/**
	 * These placeholder tokens are matched literally by String.replace, so every occurrence in a
	 * text is replaced.
	 */
	public static final String CHANGE_TEMPLATE_CELEBRITY_NAME = "##NAME##";
	public static final String CHANGE_TEMPLATE_HOLIDAY_COPY = "##HOLIDAY_COPY##";
	public static final String CHANGE_TEMPLATE_TREND_NAME = "##TREND_NAME##";
	public static final String CHANGE_TEMPLATE_RECEPIENT_FIRST_NAME = "##RECEPIENT_FIRST_NAME##";
	
	public String birthdayText = "";
	public String holidayText = "";
	public String celebrityText = "";
	public String trendText = "";

	public PinterestShareVO(JSONObject json) throws JSONException
	{
		super(json);
		
		// has() guards each optional key, so a missing key never throws and the field keeps its
		// empty default.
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
    		// For example, "Happy birthday ##RECEPIENT_FIRST_NAME##!" with firstName "Ann" gives
    		// "Happy birthday Ann!".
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
   	
    	return result;
    }
   
    public String getHolidayText(String holidayCopy)
    {
    	String result;
    	
    	// Follows the same pattern as the birthday text, using the holiday copy placeholder.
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
    
    public String getTrendText(String trendName, String trendTags)
    {
    	String result;

    	result = trendText;
    	
    	if(result.indexOf(CHANGE_TEMPLATE_TREND_NAME) != -1)
    	{
    		result = result.replace(CHANGE_TEMPLATE_TREND_NAME, trendName);
    	}    		
    	
    	return result;
    }
}
