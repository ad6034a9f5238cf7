/*
 * Stateless marker type whose constructor only calls Object's; only its type carries meaning.
 */
package com.ixvelix.bday.events;

public class OpenTimelineEvent {

	public OpenTimelineEvent() {
		super();
	}
}
