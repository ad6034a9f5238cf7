/*
 * Feed share template that also reads a required "name" and an "actions" object mapping action
 * names to links. The actions are kept twice, as a String map and as the raw JSONObject.
 * getActionsJSON works only from the JSONObject, filling a card id into its "link" entry.
 */
package com.ixvelix.bday.vos.share;

import com.ixvelix.bday.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedShareVO extends ShareTemplateVO 
{
	private Map<String, String> _actions;
	private JSONObject _actionsJSON; 

	public FeedShareVO(JSONObject json) throws JSONException
	{
		super(json);
		
		_actions = new HashMap<String, String>();
		
		JSONObject actionsJSON = json.getJSONObject("actions");		
		int actionsCount = actionsJSON.names().length();
		for(int i = 0; i < actionsCount; i++)
		{
			String name = actionsJSON.names().get(i).toString(); 
			String link = actionsJSON.getString(name);
			
			addAction(name, link);
		}		

        setName(json.getString("name"));		
		setActionsJSON(actionsJSON);
 	}
	
	public void addAction(String name, String link)
	{
		// A repeated name replaces the earlier link, as with any HashMap put.
		_actions.put(name, link);
	}
 
    public JSONObject getActionsJSON(String cardId)
    {
    	if(_actionsJSON.has("link"))
    	{    		
    		try
			{
				// Replaces the placeholder in a copy, so the stored object keeps it for later calls.
				return new JSONObject(_actionsJSON.toString()).put("link", _actionsJSON.getString("link").replace(CHANGE_TEMPLATE_CARD_ID, cardId));
			} 
    		catch (JSONException e)
			{
    			Logger.log("Cannot change actions json", e);
			}
    	}
    	
        // Reached when there is no "link" key or building the copy fails. The stored instance is
        // returned with its placeholders untouched.
        return _actionsJSON;
    }
   
    public void setActionsJSON(JSONObject json)
    {
        _actionsJSON = json;
    }
}
