/*
 * Select-event callback that receives a java.util.EventObject.
 */
package com.ixvelix.bday.interfaces;

import java.util.EventObject;

public interface ISelectListener {

    void handleItemSelectEvent(EventObject eventObject);
    
}
