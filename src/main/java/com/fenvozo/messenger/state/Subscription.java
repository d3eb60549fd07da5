/*
 * Names subscription kinds only, with no integer codes or lookup method.
 */
package com.fenvozo.messenger.state;

public enum Subscription {
	unknown, 
	
    none, 
    
    to, 
    
    from, 
    
    both,
        
    remove;
    
   	
}
