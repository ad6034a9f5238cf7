/*
 * Routes one ILoadListener result to one of two targets chosen by the constructor: kind 1 passes
 * it to FacebookProvider.completeInnerLogin after account joining, and kind 0 filters friends
 * through forwardExtraFriends before the wrapped listener gets them.
 */
package com.ixvelix.bday.providers.social;

import com.ixvelix.bday.interfaces.ILoadListener;

final class ListenerDispatcher implements ILoadListener {
    
    private final int      kind;
    private final Object   target;
    
    ListenerDispatcher( FacebookProvider provider ) {
        
        kind    = 1;
        target  = provider;
    }
    
    ListenerDispatcher( ILoadListener listener ) {
        
        kind        = 0;
        target      = listener;
    }
    
    @Override
    public final void onLoadComplete( Object arg0 ) {
        
        switch( kind ) {
            case 0:
            default:
                FacebookProvider.forwardExtraFriends( (ILoadListener) target, arg0 );
                return;

            case 1:
                ((FacebookProvider) target).completeInnerLogin( arg0 );
        }
    }
}
