package com.alvomex.android.browser.exedoc;

import java.util.Hashtable;
import java.util.Vector;

public final class DynamicMenu extends StyleContext {
		
		private Vector children3;
		
		public DynamicMenu(ExeDocument owner){
			super(owner, "DynamicMenu");
		}
		
		/**
		 * Changing the index re-runs every registered child so they pick up the new value.
		 */
		public final void updateIndex(int value){
			setAttribute("index", String.valueOf(value));
			if (children3 != null){
				int length = children3.size();
				for (int c=0;c<length;c++){
					((Playable)children3.elementAt(c)).tryStart();
				}
				ExeCanvas.releaseStatic();
			}				
		}
		
		public final void setupContext(Playable p){
			if (children3 == null) children3 = new Vector(2);
			if (!children3.contains(p)){
				children3.addElement(p);
				p.setItems(children3);
			}
		}
		
		protected final void parseStyleString(String data){
			super.parseStyleString(data);
			if (owner.attributes == null){
				owner.attributes = new Hashtable(1);
			}
			// Registers this menu in the owner under its name, replacing any earlier one of the
			// same name.
			owner.attributes.put(getAttribute("name"), this);
		}
		
		/**
		 * Only the child list is cleared; super.release is not called.
		 */
		public void release(){
			if (children3 != null){
				children3.removeAllElements();
				children3 = null;
			}
		}		
	}
