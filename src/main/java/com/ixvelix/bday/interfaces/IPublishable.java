/*
 * Publishes a CardVO with a message under a long id.
 */
package com.ixvelix.bday.interfaces;

import com.ixvelix.bday.vos.CardVO;

public interface IPublishable {

    void publish(long id, CardVO card, String message);
    
}
