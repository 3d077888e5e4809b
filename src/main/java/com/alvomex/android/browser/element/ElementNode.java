/*
 * Models one element of a document tree owned by an ExeDocument, with keyed attributes, ordered
 * children, a parent link and a text expansion engine. Attribute text can hold index(name), $name,
 * {$name}, count(xpath) and sub-string(begin,length,expr) markers. resolveExpression expands them
 * through the owner's value lookup, the owner's tools for system variables, and XPath queries that
 * selectNodes runs against the owner's XML documents. Trees are searched by ID and walked through
 * siblings, and release tears a subtree down recursively.
 */
package com.alvomex.android.browser.element;

import com.alvomex.android.browser.exedoc.ExeDocument;
import com.alvomex.android.browser.exedoc.Playable;
import com.alvomex.android.browser.exedoc.SystemVariables;
import com.alvomex.android.browser.exedoc.XmlData;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ElementNode extends TreeNode {

	public ElementNode(final ExeDocument pOwner, String pName) {
		super();
		owner = pOwner;
		attributes = new NodeList2();
		key = pName;
	}
	


	/**
	 * Characters that end a $name in resolveVariables, so "$a+1" yields the name a; space is one
	 * of them.
	 */
	static final private String VARIABLE_DELIMITERS = "+-*/)([]=! ><'{}";
	public ExeDocument owner;
	public ElementNode parent;

	public NodeList2 children;


	protected NodeList2 attributes;

	


	 /**
	  * Returns the index of the first delimiter at or after start, or str.length() when there is
	  * none.
	  */
	 private static int skipToDelimiter(String str, int start) {
		while (start < str.length()
				&& VARIABLE_DELIMITERS.indexOf(str.charAt(start)) == -1)
			++start;
		return start;
	}

	/**
	 * Keeps ASCII letters and digits and writes each UTF-8 byte of anything else as % plus hex
	 * padded to two digits, e.g. space gives %20, newline gives %0a and the euro sign %e2%82%ac.
	 */
	private static String urlEncode(String tokenName) {
		int i;
		StringBuffer sbuffer = new StringBuffer();
		try {
			// one char below 256 for each UTF-8 byte
			tokenName = new String(tokenName.getBytes("UTF-8"), "ISO-8859-1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (i = 0; i < tokenName.length(); i++) {
			if ((tokenName.charAt(i) >= '0' && tokenName.charAt(i) <= '9')
					|| (tokenName.charAt(i) >= 'A' && tokenName.charAt(i) <= 'Z')
					|| (tokenName.charAt(i) >= 'a' && tokenName.charAt(i) <= 'z'))
				sbuffer.append(tokenName.charAt(i));
			else
				sbuffer.append("%").append(
						(tokenName.charAt(i) < 16 ? "0" : "") + Integer.toHexString(tokenName.charAt(i)));
		}
		return sbuffer.toString();
	}

	/**
	 * A missing attribute gives "", so it cannot be told apart from an empty value.
	 */
	public final String getAttribute(String key) {
		String ret;
		TreeNode attr = attributes.findByKey(key);
		if (attr != null) {
			ret = attr.getText();
		} else {
			ret = "";
		}
		return ret;
	}

	/**
	 * Replaces each index(name) with the index attribute of the ElementNode stored under the
	 * resolved name in the owner's attributes, and calls setupContext on it. E.g. "a index(x) b",
	 * where x maps to an element with index="3", gives "a 3 b"; an unknown name gives "".
	 */
	protected final String resolveIndex(final String pValue,
			final Playable pContext) {
		String strBaseIndex;
		StringBuffer strResolved = new StringBuffer("");
		int indexC;
		int indexO;
		String index;
		String varName;
		String strToResolve = pValue;
		ElementNode elem = null;
		while ((indexO = strToResolve.indexOf("index(")) != -1) {
			indexC = strToResolve.indexOf(")", indexO + 6);
			if (indexC == -1 || indexO + 1 >= strToResolve.length())
				return strResolved.append(strToResolve).toString();
			strBaseIndex = strToResolve.substring(indexO + 6, indexC);
			varName = resolveVariables(strBaseIndex, pContext);
			if (owner.attributes != null) {
				elem = (ElementNode) owner.attributes.get(varName);
			} else {
				elem = null;
			}

			index = "";
			if (elem != null) {
				index = elem.getAttribute("index");
				if (pContext != null) {
					elem.setupContext(pContext);
				}
			} else {
				System.out
						.println(" ******* BaseElem.resoluteXIndex ATTENTION var name = "
								+ varName + " not exsite");
			}
			strResolved.append(strToResolve.substring(0, indexO)).append(index);
			if (indexC < strToResolve.length()) {
				// Scanning resumes after the closing parenthesis, so text already substituted is
				// not scanned again.
				strToResolve = strToResolve.substring(indexC + 1);
			} else {
				System.out
						.println(" ******* BaseElem.resoluteXIndex ATTENTION var name = "
								+ varName + " not exsite");
				strToResolve = "";
			}
		}
		return strResolved.append(strToResolve).toString();
	}

	/**
	 * Expands, one at a time from the left, {$name} variables, count(xpath) node counts and
	 * sub-string(begin,length,expr); it loops until none are left, so a substituted value
	 * containing a marker is expanded again. An unclosed marker ends it and stays as text.
	 */
	public final String resolveExpression(final String pValue,
			final Playable pContext, final Node pNode) {
		boolean evaluating = true;
		boolean isVariable;
		int indexStart = -1, indexEnd = -1, firstComma = -1;
		int prefixLength = 2;
		NodeList filteredNodes;
		String expression;
		String value;
		String eval;
		String retour = pValue;
		int position;

		// index( markers are expanded first, so their results can feed the other markers.
		if (retour.indexOf("index(") != -1)
			retour = resolveIndex(retour, pContext);

		if ((retour.indexOf("{$") != -1) || ((retour.indexOf("count(") != -1))
				|| (indexStart = retour.indexOf("sub-string(")) != -1) {
			StringBuffer buffer = new StringBuffer();
			while (evaluating) {
				// prefixLength and indexEnd keep their previous values unless reassigned here
				indexStart = retour.indexOf("{$");
				// Any {$ is expanded before any count( or sub-string(, wherever each one stands in
				// the text.
				isVariable = indexStart != -1;
				if (!isVariable) {
					if ((indexStart = retour.indexOf("count(")) == -1) {
						if ((indexStart = retour.indexOf("sub-string(")) == -1) {
							evaluating = false;
						} else
							prefixLength = 11;
					} else
						prefixLength = 6;
				}

				if (evaluating) {
					if (isVariable)
						indexEnd = retour.indexOf("}", indexStart + 2);
					else {
						if (prefixLength == 6)
							position = indexStart + prefixLength;
						else
							position = indexStart + prefixLength;
						// Counts nested parentheses to find the one that closes the marker; e.g.
						// in "count(a(b))x" the end is the second ")", so the expression is
						// "a(b)".
						int count = 1;
						while (position + 1 < retour.length() && count > 0) {
							position++;
							if (retour.charAt(position) == '(') {
								count++;
							} else if (retour.charAt(position) == ')')
								count--;
						}
						// With no balancing parenthesis the end is -1, so the loop stops and the
						// text is left unchanged.
						indexEnd = (count == 0 ? position : -1);
					}

					if (indexStart != -1 && indexEnd != -1) {
						expression = retour.substring(indexStart + prefixLength,
								indexEnd);
						int begin = -1;
						int length = -1;
						String numberText;
						// Parses begin and length from the comma-separated text, expands the
						// expression after the second comma recursively, and turns length into an
						// exclusive end clamped to the text; e.g. "sub-string(1,3,hello)" gives
						// end min(4,5)=4 and the value "ell".
						if (prefixLength == 11)
						{
							try {
								position = expression.indexOf(',');
								numberText = expression.substring(0, position);
								begin = Integer.parseInt(numberText);
								firstComma = position;
								position = expression
										.indexOf(',', firstComma + 1);
								numberText = expression.substring(
										firstComma + 1, position);
								length = Integer.parseInt(numberText);
								expression = resolveExpression(
										expression
												.substring(position + 1),
										pContext, pNode);
								length = Math.min(begin + length, expression.length());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (prefixLength == 11) {
							// When parsing failed above, or begin is past the text, the result is
							// empty.
							value = (begin < 0 || length < begin ? "" : expression.substring(begin, length));
						} else if (SystemVariables.isSystemVariable(expression)) {
							value = owner.getTools().resolve(expression,
									pContext);
						}

						else if (expression.startsWith("XPath:")
								|| prefixLength == 6) {
							if (prefixLength != 6) {
								expression = expression.substring(6);
							}

							filteredNodes = selectNodes(expression, pContext, pNode);
							if (filteredNodes != null
									&& filteredNodes.getLength() > 0) {
								// count( gives the node count as decimal text, or "0" when nothing
								// matches or the query fails; "XPath:" gives the first node's text
								// content, or "".
								if (prefixLength == 6) {
									value = String.valueOf(filteredNodes
											.getLength());
								} else if (filteredNodes.item(0) instanceof Node) {
									value = filteredNodes.item(0)
											.getTextContent();
								} else {
									value = "";
								}
							} else {
								if (prefixLength == 6) {
									value = "0";
								} else {
									value = "";
								}
							}
						}

						else {
							value = owner.getValue(expression, pContext);
						}

						eval = value;
						// When the current text is an http or https URL, each substituted value is
						// percent-encoded, e.g. "a b" becomes "a%20b".
						if (retour.startsWith("http://")
								|| retour.startsWith("https://")) {
							eval = urlEncode(eval);
						}

						// The text is rebuilt as the prefix, then the value, then whatever follows
						// the marker's closing character; the buffer is emptied for the next pass.
						buffer.append(retour.substring(0, indexStart)).append(
								eval);

						if (indexEnd + 1 < retour.length()) {
							buffer.append(retour.substring(indexEnd + 1));
						}
						retour = buffer.toString();
						buffer.delete(0, buffer.length());
					} else
						evaluating = false;
				}
			}

		}
		return retour;
	}

	/**
	 * Creates the child list on first use. moveToEnd makes appending an existing child move it to
	 * the end instead of adding it twice.
	 */
	public void appendChild(ElementNode aComponent) {
		if (children == null)
			children = new NodeList2();
		aComponent.parent = this;
		children.moveToEnd(aComponent);
	}

	/**
	 * With no child list, or a null relative child, this falls back to appendChild. A child
	 * already present is refused with a printed exception and nothing changes. A relative child
	 * that is not in the list puts the new child at the end.
	 */
	public final void insertBefore(final ElementNode aComponent,
			final ElementNode relativeChild) {
		if (children != null && relativeChild != null) {
			try {
				if (children.contains(aComponent)) {
					throw new Exception("insertbefore the object existing "
							+ aComponent);
				}
				aComponent.parent = this;
				final int anchor = children.indexOf(relativeChild);
				if (anchor != -1)
					children.insertElementAt(aComponent, anchor);
				else
					children.moveToEnd(aComponent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			appendChild(aComponent);
		}
	}

	/**
	 * Empty hook, called by resolveIndex on looked-up elements and open to subclasses.
	 */
	public void setupContext(final Playable pContext) {

	}
	/**
	 * Updates an existing Attribute's value in place, or else adds a new one. The cast expects the
	 * attribute list to hold only Attribute nodes.
	 */
	public void setAttribute(String key, String value) {
		Attribute attr = (Attribute)attributes.findByKey(key);
		if(attr == null)
		{
			attr= new Attribute(key);
			attributes.replaceOrAdd(attr);
		}
		attr.value = value;
	}



	public boolean isContainer() {
		return false;
	}

	
	public boolean isEnabled() {
		return false;
	}

	/**
	 * Returns -1 when the attribute is missing. Text that is not a plain number is expanded with
	 * resolveExpression and parsed; e.g. "{$w}" with w giving "12" yields 12, and a failure leaves
	 * Integer.MAX_VALUE.
	 */
	public final int getIntAttribute(String key) {
		int retourInt = -1;
		Attribute attr = (Attribute)attributes.findByKey(key);
		if (attr != null) {
			retourInt = attr.getIntValue();
			if (retourInt == Integer.MAX_VALUE)
			{
				retourInt = Integer.MAX_VALUE;
				try{
					retourInt = Integer.parseInt(resolveExpression(attr.getText(), null, null));
				} catch( NumberFormatException nfe) {
				}
			}
		}
		return retourInt;
	}

	/**
	 * Replaces each $name, where the name runs to the next delimiter or the end, using the owner's
	 * tools for system variable names and getValue for all others. E.g. "$a+1" with a giving "2"
	 * yields "2+1". Substituted values are not scanned again, and a lone trailing $ stops the scan
	 * and is kept.
	 */
	public final String resolveVariables(final String pValue,
			final Playable pContext) {
		String result = "";
		StringBuffer resultBuffer = new StringBuffer("");
		String strToResolve = pValue;
		int index;
		int oldIndex;
		while ((index = strToResolve.indexOf("$")) != -1) {
			if (index + 1 >= strToResolve.length())
				return resultBuffer.append(strToResolve).toString();
			oldIndex = index;
			index = skipToDelimiter(strToResolve, oldIndex + 1);
			result = strToResolve.substring(oldIndex + 1, index);

			if (SystemVariables.isSystemVariable(result))
			{
				result = owner.getTools().resolve(result, pContext);
			} else {
				result = owner.getValue(result, pContext);
			}
			resultBuffer.append(strToResolve.substring(0, oldIndex)).append(
					result);
			if (index < strToResolve.length())
				strToResolve = strToResolve.substring(index);
			else
				strToResolve = "";
		}
		resultBuffer.append(strToResolve);
		return resultBuffer.toString();
	}

	/**
	 * "document(name)rest" picks the named XmlData from owner.documents when no node is given;
	 * otherwise the default document is used when any documents exist. Variables and index markers
	 * in the path are resolved before the query runs. Returns null when there is no node, when
	 * preparation throws, or when the XPath is invalid.
	 */
	public final NodeList selectNodes(final String pValue, Playable pContext,
			Node pNode) {
		XmlData xmlData = null;
		Document document = null;
		String expression = pValue;
		try {
			String pathName = "";
			if (expression.startsWith("document(")) {
				int index = expression.indexOf(")");
				if (index == -1) {
					expression = "";
				} else {
					pathName = expression.substring(9, index);
					expression = expression.substring(index + 1);
					// When a node is given, the document( part is only stripped, and the query
					// runs on that node.
					if (pNode == null) {
						if(owner.documents.get(pathName)!=null){
							xmlData = (XmlData) owner.documents.get(pathName);
							document = xmlData.getDocument(pContext);
						}
					}
				}
			}
			else if ((pNode == null) && owner.documents.size() > 0) {
				if (owner.defaultDocument != null) {
					xmlData = owner.defaultDocument;
					document = xmlData.getDocument(pContext);
				}
			}

			expression = resolveVariables(expression, pContext);
			expression = resolveIndex(expression, pContext);
			if (pNode == null) {
				pNode = document;
			}
		} catch (Exception ex) {
			pNode = null;
		}
		if (pNode != null) {
			if (xmlData != null) {
				xmlData.setupContext(pContext);
			}
			final XPath xPath = XPathFactory.newInstance().newXPath();
			try {
				// A leading ".[" is rewritten to "self::node()[" because XPath 1.0 allows no
				// predicate on the abbreviated step ".".
				return (NodeList) xPath.evaluate(
						(expression.startsWith(".[")) ? expression.replace(
								".[", "self::node()[") : expression, pNode,
						XPathConstants.NODESET);
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Parses the value as hex. Up to six digits get the alpha byte 0xff added on top, e.g.
	 * "ff0000" gives 0xffff0000; longer text is taken as given. A missing or unparsable value
	 * gives -1.
	 */
	public final long getColorAttribute(final String aAttributeName) {
		long rgba = 0x0;
		Attribute attr = (Attribute)attributes.findByKey(aAttributeName);
		try  {
				if (attr == null) return -1;
			    if (attr.value.length()>6){ 
				rgba = Long.parseLong(attr.value, 16);
			    }else{
				rgba = Long.parseLong(attr.value, 16)|0xff000000L;
			    }
			} 		
		 catch (Exception e) {
			 rgba = -1;
		}
		return rgba;
	}

	/**
	 * Releases children recursively and then attributes, and clears owner, parent and key; the
	 * node must not be used afterwards.
	 */
	public void release() {
		
		if(children != null)
		{
			
			for(int i =0, count = children.size(); i < count; i++)
			{
				ElementNode elem =(ElementNode) children.getChild(i);
				elem.release();
			}
			children.removeAllElements();
			children = null;
		}
		if(attributes != null)
		{
			attributes.releaseAll();
			attributes =null;
		}
		owner =null;
		parent =null;
		key = null;
	
	}
	
	/**
	 * Only for nodes that have a parent. The position is found with indexOf, which relies on
	 * equals, and null is returned after the last child.
	 */
	public final TreeNode getNextSibling()
	{
		NodeList2 list = parent.children;
		int index = list.indexOf(this);
		index++;
		if(index < list.size())
		{
			return list.getChild(index);
		}
		return null;
	}
	
	
	public final TreeNode getPreviousSibling()
	{
		NodeList2 list = parent.children;
		int index = list.indexOf(this);
		index--;
		if(index >= 0)
		{
			return list.getChild(index);
		}
		return null;
	}
	

	public final boolean hasChildren() {
		return children != null && children.size()>0;
	}

	/**
	 * Searches depth-first, checking this node before its children in order, and matches the ID
	 * attribute exactly. A blank id returns null.
	 */
	public final ElementNode findById(final String anID) {
		ElementNode found = null;
		if (anID.trim().equals("")) {
			found = null;
		} else if (anID.equals(getAttribute("ID"))) {
			found = this;
		} else if (this.hasChildren()) {
			final int size = this.children.size();
			for (int i = 0; i < size; i++) {
				found = ((ElementNode) this.children.getChild(i)).findById(anID);
				if (found != null)
					break;
			}
		}
		return found;
	}

}
