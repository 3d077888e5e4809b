/*
 * A style context that registers itself under its "name" attribute in the owner's attributes table
 * and restarts every subscribed Playable whenever its index changes.
 */
package com.alvomex.android.browser.exedoc;

import java.util.Hashtable;
import java.util.Vector;

public final class DynamicMenu extends StyleContext {
		
		private Vector subscribers;
		
		public DynamicMenu(ExeDocument owner){
			super(owner, "DynamicMenu");
		}
		
		/**
		 * The index attribute is set before notifying, so it already holds the new value when each
		 * subscriber's tryStart runs; releaseStatic runs only when subscribers exist.
		 */
		public final void updateIndex(int value){
			setAttribute("index", String.valueOf(value));
			if (subscribers != null){
				int length = subscribers.size();
				for (int c=0;c<length;c++){
					((Playable)subscribers.elementAt(c)).tryStart();
				}
				ExeCanvas.releaseStatic();
			}				
		}
		
		/**
		 * Duplicates are ignored, and each new subscriber receives the shared list through
		 * setItems.
		 */
		public final void setupContext(Playable subscriber){
			if (subscribers == null) subscribers = new Vector(2);
			if (!subscribers.contains(subscriber)){
				subscribers.addElement(subscriber);
				subscriber.setItems(subscribers);
			}
		}
		
		protected final void parseStyleString(String data){
			super.parseStyleString(data);
			if (owner.attributes == null){
				owner.attributes = new Hashtable(1);
			}
			owner.attributes.put(getAttribute("name"), this);
		}
		
		public void release(){
			if (subscribers != null){
				subscribers.removeAllElements();
				subscribers = null;
			}
		}		
	}
