/*
 * Stateless marker type whose no-argument constructor does nothing; only its type is meaningful.
 */
package com.ixvelix.bday.events;

public class GotKiipRewardEvent {
	public GotKiipRewardEvent(){
		
	}
}
