/*
 * Holds an XML DOM document loaded lazily from the source named by the "FileName" attribute,
 * registered in the owner's documents table under its id. getDocument tries, in order, a declared
 * value, a bundled asset, resource bytes by id, a class resource, and finally queues a remote
 * fetch through the owner's helper. modifyNodes edits the text of XPath-matched nodes and re-runs
 * the subscribers. tryStart drops the cached document so the next getDocument reloads it.
 * Subscribers and the owners lists link both ways through setItems, which lets release unlink this
 * object.
 */
package com.alvomex.android.browser.exedoc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.alvomex.android.browser.players.Player;

public final class XmlData extends StyleContext implements Playable {
	
	Document document;
	private Vector owners;
	private Vector subscribers;

	
	/**
	 * The first XmlData created for a document becomes its defaultDocument; a later one with the
	 * same id replaces the earlier table entry.
	 */
	public XmlData(ExeDocument d, String id) {
		super(d, "XmlData");
		setAttribute("ID", id);
		if (d.documents == null) {
			d.documents = new Hashtable(1);
			d.defaultDocument = this;
		}
		d.documents.put(id, this);
		subscribers = new Vector(2);
	}
	
	/**
	 * Walks backwards so removeElementAt does not shift entries not yet visited; subscribers whose
	 * tryStart returns false, or that are null, are dropped.
	 */
	private void pruneSubscribers() {
		int count = subscribers.size();
		for (int z= count-1;z>=0;z--){
			try{
				Playable p = (Playable)subscribers.elementAt(z);
				// Subscribers whose tryStart returns true are kept.
				if (p != null && p.tryStart()){
					
				}else{
					subscribers.removeElementAt(z);
				}
			}catch(NullPointerException ne){
				ne.printStackTrace();
				subscribers.removeElementAt(z);
			}catch(Exception e){
				e.printStackTrace();
			}
		}		
		ExeCanvas.releaseStatic();
	}
	
	public final boolean tryStart() {
		// Clearing the document forces the next getDocument to load it again.
		document = null;
		if (subscribers.size() > 0) {
			pruneSubscribers();
		}
		return true;
	}
	
	public final void cancel(){
	}
	
	/**
	 * The subscriber gets this list back through setItems so that its release can remove itself
	 * from it.
	 */
	public final void setupContext(Playable p) {
		if (p != null) {
			if (!subscribers.contains(p)) {
				subscribers.addElement(p);
				p.setItems(subscribers);
			}
		}
	}
	
	
	/**
	 * On a parse failure the document field keeps its previous value, which is null when called
	 * from getDocument. A factory that rejects the entity features is used as it is.
	 */
	protected final void parse(InputStream input) {
		if (input != null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// do not resolve external entities
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception fe) {
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				document = builder.parse(input);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * action is 0 append, 1 replace, 2 drop the last character; any other value changes nothing
	 * but still re-runs the subscribers.
	 */
	protected final void modifyNodes(String pathExpr, String value, final int action) {
		// Variables are resolved before index placeholders. Every ".[" in the path, not only a
		// leading one, becomes "self::node()[".
		pathExpr = resolveIndex((resolveVariables(pathExpr, null)), null);
		value = resolveExpression(value, null, null);
		Node n = null;
		// Passing a null caller means no remote fetch is queued from here.
		Document d = getDocument(null);
		// Create XPathFactory object
		XPathFactory xpathFactory = XPathFactory.newInstance();
		// Create XPath object
		XPath xpath = xpathFactory.newXPath();
		try {
			if (pathExpr.startsWith(".[")){
				pathExpr = pathExpr.replace(".[", "self::node()[");
			}
				NodeList nodeList = (NodeList) xpath.evaluate(pathExpr, d,
						XPathConstants.NODESET);

				if (nodeList != null) {
					int count = nodeList.getLength();
					if (count > 0) {						
						for (int i = 0; i < count; i++) {
							n = nodeList.item(i);
							String nodeValue = n.getTextContent();
			    			switch(action){
			    			 case 1: // replace
			    				 n.setTextContent(value);
			    				 break;
			    			 case 0: // append
								StringBuilder temp = new StringBuilder(String.valueOf(nodeValue));
								temp.append(value);
								n.setTextContent(temp.toString());
							     break;
			    			 case 2: // remove last character
						          // Text "abc" becomes "ab"; empty text is left unchanged.
						          int index = nodeValue.length();
						          if (index > 0) n.setTextContent(nodeValue.substring(0, index-1));
							 }
						}
						// Subscribers are re-run once per call, after all matched nodes are changed.
						pruneSubscribers();
					}
				}
			
		} catch (final XPathExpressionException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Records each subscriber list this object joins, so release can remove itself from all of
	 * them.
	 */
	public final void setItems(Vector items){
		if (owners == null) owners = new Vector();
		 owners.addElement(items);
	}
	
	public final Document getDocument(Playable caller){
		if (document == null){
			InputStream input = null;
			String inputName = getAttribute("FileName");
			
				inputName = inputName.trim();
				
				// The name after the "$" prefix is looked up as an owner value holding the XML
				// text: "resource:/$" is 11 characters and "Res/$" is 5, so "Res/$menu" looks up
				// "menu". getBytes uses the platform default charset.
				if (inputName.startsWith("resource:/$") || inputName.startsWith("Res/$")){// use declared resource
					int prefixLength = inputName.startsWith("resource:/$") ? 11 : 5;
					String value = owner.getValue(inputName.substring(prefixLength), this);
					if (value != null && !value.equals("")){						
						try{
							input = new ByteArrayInputStream(value.getBytes());
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}else if (inputName.startsWith("resource:/") || inputName.startsWith("Res/")) {
					inputName = resolveExpression(inputName, this, null);
					// The asset name is the text after the first slash, e.g. "Res/data.xml" opens
					// "data.xml".
					input = owner.openAsset(inputName.substring(inputName.indexOf('/') + 1));//bundled in apk
				}
			
			
			if (Player.useDocResources) {
				if (input == null) {
					// The name is evaluated as a resource id, and -1 means there is none.
					int resId = evaluateInt(inputName, this);
					if (resId != -1) {
						byte[] rawBytes = owner.loadBytes(resId);
						if (rawBytes != null) {
							try {
								input = new ByteArrayInputStream(rawBytes);
							} catch (Exception zipe) {
							}
						}
					}
				}
			}
			if (input == null){				
				inputName = resolveExpression(inputName, this, null);				

				if (inputName.startsWith("resource:")) {// class library resource
					// Strips the 9-character "resource:" prefix, so "resource:/a.xml" loads
					// "/a.xml" from the class path.
					input = getClass().getResourceAsStream(inputName.substring(9));
				} else {
					if (inputName.startsWith("Res/")){
						inputName = owner.resolvePath(inputName);
					}					
					// Remote sources are not read here: the caller is cancelled and the request is
					// queued, so document stays null for this call. With a null caller nothing is
					// queued.
					if (inputName.startsWith("http://") || inputName.startsWith("https://") || inputName.startsWith("btspp://")){						
						try{							
							if (owner.helper == null) owner.createHelper();
							if (caller != null){
							    caller.cancel();
								owner.helper.enqueue(this, caller, inputName);
							}
						}catch (Exception ne){
							ne.printStackTrace();
						}
					}
				}
			}
			// With no input, parse does nothing and null is returned.
			parse(input);
			if (input != null) {
				try {
					input.close();
				} catch (IOException e1) {
				}
			}
		}
		return document;
	}
	
	/**
	 * Removes this object from every subscriber list it joined before the base release.
	 */
	public void release(){
	if (owners != null){
		for (int a=0;a<owners.size();a++){
			((Vector)owners.elementAt(a)).removeElement(this);
		}
		owners.removeAllElements();
		owners = null;
	}
	super.release();	
	}
}
