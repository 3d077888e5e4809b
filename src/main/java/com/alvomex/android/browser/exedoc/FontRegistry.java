/*
 * A single process-wide registry of BitmapFonts keyed by font id. loadFonts replaces all entries,
 * reading each "<id>.jmf" from a declared resource when the owner finds a resource id, otherwise
 * from an asset; getFont falls back to some loaded font when the id is absent.
 */
package com.alvomex.android.browser.exedoc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class FontRegistry {
	private static FontRegistry instance = new FontRegistry();
	
	public static FontRegistry getInstance(){
		return instance;
	}
	
	private final Hashtable fonts = new Hashtable(5);
	
	/**
	 * Returns null only when no font is loaded; otherwise a missing id yields whichever font the
	 * table enumerates first.
	 */
	public final BitmapFont getFont(final String id){
		Object font = fonts.get(id);		
		return (BitmapFont)(font == null && fonts.size() > 0?fonts.elements().nextElement():font);
	}
		
	/**
	 * Only the first column of each row is used. A font that fails to load is skipped with a stack
	 * trace.
	 */
	public final void loadFonts(String fontIds[][], ExeDocument owner){
		fonts.clear();
		for (int i=0;i<fontIds.length;i++){
			final int resId = owner.findResId("Res/" + fontIds[i][0] + ".jmf");
			if (resId >= 0) {// load by resource id
				BitmapFont font = new BitmapFont();
				try{
				 font.load(resId);
				 fonts.put(fontIds[i][0], font);
				}catch(IOException e){
					e.printStackTrace();
				}
			} else{
			
			// The asset stream is closed in the finally block whether or not reading succeeded.
			InputStream input = null;
				try{
				 input = owner.openAsset(fontIds[i][0] + ".jmf");
				 if (input != null){
					 BitmapFont font = new BitmapFont();
					 try{					  
						 font.readFrom(new DataInputStream(input));					 
						 fonts.put(fontIds[i][0], font);					 
					 }catch(IOException e){
						 e.printStackTrace();
					 }					  
				 }
				 
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					if (input != null){
						try{
						  input.close();
						}catch(IOException e){
							e.printStackTrace();
						}
					}
				}				  
			}
		}		
	}	
}
