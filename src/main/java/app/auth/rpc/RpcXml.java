/*
 * Converts element lists to RPC XML text and parses such XML back into elements and item trees.
 * toXml writes an optional root tag, then each element through actionToXml, which recurses through
 * the input item tree with itemToXml. The three parse methods each feed a string to a SAX reader
 * whose entity resolver returns empty input, run one handler, then read its result. Each handler
 * keeps a stack of open tag names and a stack of open items. When an Item tag closes, that item
 * gets its text and is attached to its parent item or to the action. ResponseSaxHandler and
 * ItemSaxHandler write the instance fields response and parsedRoot, so results belong to the
 * latest call on an instance.
 */
package app.auth.rpc;

import java.io.StringReader;
import java.util.ArrayList;

import app.auth.rpc.Element.Node;
import app.auth.rpc.Element.Type2;
import com.obtafen.util.DataUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Holds parse results and the last error; only the parse methods use instance state, while the XML
 * builders are static.
 */
public class RpcXml
{
	/**
	 * Must equal the expected root tag name before parseResponse runs; with the default empty
	 * string no element name matches, so parsedRoot stays false and no actions are collected.
	 */
	public String			rootTag = "";
	/**
	 * Replaced by parseResponse before parsing and again at document start; the handler adds one
	 * cloned Element per element directly under the root.
	 */
	public ElementList		response = new ElementList();
	/**
	 * Set true only when the first-level tag equals rootTag; ItemSaxHandler also resets it to
	 * false.
	 */
	public boolean			parsedRoot = false;
	
	public String			errorMessage = "";	// For only last operation.
	
	
	// Build XML for pair RpcAction / RpcItem.
	public static String toXml(ElementList actions, String rootXmlTag, int deviceId)
	{
		final String		NewLine = "\n";
		final String		defaultXmlDecl = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
		
		StringBuilder strb = new StringBuilder();
		
		strb.append(defaultXmlDecl + NewLine);
		
		// The root tag and its attributes are written only for a non-empty rootXmlTag; a negative
		// code omits Result and deviceId 0 omits v, e.g. code 0, deviceId 7 and tag "R" give <R
		// Result="0" v="7">.
		if(rootXmlTag != null && rootXmlTag.length() > 0) {
			strb.append("<" + rootXmlTag);
			if(actions.code >= 0)
				strb.append(String.format(" Result=\"%d\"", actions.code));
			if(deviceId != 0)
				strb.append(String.format(" v=\"%d\"", deviceId));
			strb.append(">" + NewLine);
		}
		
		for(int iAction = 0; iAction < actions.elements.size(); iAction++) {
			strb.append(actionToXml(actions.elements.get(iAction)));
		}
		
		// Same condition as the opening tag, so the root element is either fully written or fully
		// absent.
		if(rootXmlTag != null && rootXmlTag.length() > 0) 
			strb.append(String.format("</%s>" + NewLine, rootXmlTag));

		return strb.toString();
	}
	
	
	// RpcAction Xml generator.
	public static String actionToXml(Element action)
	{
		final String		NewLine = "\n";

		StringBuilder strb = new StringBuilder();
		
		// TYPE_IDENTIFICATION gives an Ident tag and any other type gives Action; the closing tag
		// below makes the same choice.
		strb.append(action.type == Type2.TYPE_IDENTIFICATION? "<Ident Name=\"" : "<Action Name=\"");
		strb.append(action.name);
		strb.append("\" RequestID=\"");
		strb.append(action.value);
		strb.append("\">" + NewLine);

		// Only the input branch is written; output items never appear. skipLevels 1 suppresses the
		// Item tag of the input node itself, so its children become the top-level Items.
		if(action.input.children.size() > 0)
			strb.append(itemToXml(action.input, 1));

		strb.append(action.type == Type2.TYPE_IDENTIFICATION? 
			"</Ident>" + NewLine : 
			"</Action>" + NewLine);
		
		return strb.toString();
	}
	
	
	// RpcItem Xml generator.
	public static String itemToXml(Node item, int skipLevels)
	{
		StringBuilder strb = new StringBuilder();

		// A node gets an Item wrapper only once skipLevels has dropped to zero or below and
		// isValid() holds; nodes above that level add only their children's XML.
		if(item.isValid() && skipLevels <= 0)
			strb.append(String.format("<Item Name=\"%s\">", item.name));
		
		int count = item.children.size();
		// Only leaves at an output level write their value, escaped through DataUtils; a null leaf
		// value is logged and thrown, which aborts the whole toXml call.
		if(count == 0 && skipLevels <= 0) {
			if(item.value == null) {
				String errorText = String.format("Null value of xml item %s", item.name);
				Log2.logError("Ip30", errorText);
				throw new NullPointerException(errorText);
			}
			strb.append(DataUtils.escapeXml(item.value));
		}
		
		// Each level decrements skipLevels, e.g. input node 1, children 0, grandchildren -1, so
		// every level below the first is tagged.
		for(int iChild = 0; iChild < count; iChild++)
			strb.append(itemToXml(item.children.get(iChild), skipLevels - 1));
		
		if(item.isValid() && skipLevels <= 0)
			strb.append("</Item>\n");
		
		return strb.toString();
	}

	
	// Parse XML, fill class members: response, parsedRoot.
	// Returns true if the root tag was found.
	public boolean parseResponse(String responseBuff)
	{
		// Cleared up front so a failed parse does not leave the previous response visible.
		response = new ElementList();
		errorMessage = "";			// Reset error.
		try {
			ResponseSaxHandler saxHandler = new ResponseSaxHandler();
			StringReader strReader = new StringReader(responseBuff);
			XMLReader xReader = org.xml.sax.helpers.XMLReaderFactory.createXMLReader();
			// Do not resolve external entities.
			xReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			xReader.setContentHandler(saxHandler);
			InputSource srcToParse = new InputSource(strReader);
			xReader.parse(srcToParse);

			// A nonzero Result only sets errorMessage; the method still returns true if the root
			// was seen. Any exception, including a non-numeric Result, gives false.
			if(response.code != 0) // If error
				errorMessage = String.format("Error: RPC XML, result = %d.\n%s", response.code, response.message);
			if(parsedRoot)
				return true;
		} 
		catch(Exception e) {
			errorMessage = "Error: RPC XML, Parser failed.";
		}
		return false;
	}	// RpcXml.parseResponse()
	
	
	// Parse XML of single RpcAction.
	// Returns the action with its items, or null.
	public Element parseAction(String actionBuff) 
	{
		if(actionBuff == null)
			return null;
		errorMessage = "";			// Reset error.
		Element action = null;
		try {
			ActionSaxHandler saxHandler = new ActionSaxHandler();
			StringReader strReader = new StringReader(actionBuff);
			XMLReader xReader = org.xml.sax.helpers.XMLReaderFactory.createXMLReader();
			// Do not resolve external entities.
			xReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			xReader.setContentHandler(saxHandler);
			InputSource srcToParse = new InputSource(strReader);
			xReader.parse(srcToParse);

			// Null when the document's root is neither Action nor Ident, because the handler only
			// creates an Element for those.
			action = saxHandler.action;
		} 
		catch(Exception e) {
			errorMessage = "Error: RPC XML, Parser failed.";
		}

		// Covers the no-exception case of a wrong root tag, so every null return carries a
		// message.
		if(action == null)
			errorMessage = "Error: RPC XML, Parser failed.";
		return action;
	}	// RpcXml.parseAction()
	
	
	// Parse XML of single RpcItem.
	// Returns a Item with children (arrays).
	public Node parseItem(String messageBuff) 
	{
		if(messageBuff == null)
			return null;
		errorMessage = "";			// Reset error.
		Node item = null;
		try {
			ItemSaxHandler saxHandler = new ItemSaxHandler();
			StringReader strReader = new StringReader(messageBuff);
			XMLReader xReader = XMLReaderFactory.createXMLReader();
			// Do not resolve external entities.
			xReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			xReader.setContentHandler(saxHandler);
			InputSource srcToParse = new InputSource(strReader);
			xReader.parse(srcToParse);

			// The handler starts with an empty Node, so XML without any Item returns that empty
			// node; null comes only from null input or an exception.
			item = saxHandler.rootItem;
		} 
		catch(Exception e) {
			errorMessage = "Error: RPC XML, Parser failed.";
		}

		return item;
	}	// RpcXml.parseItem()
	
	
	////////// Private section //////////
	
	
	// Handles complete RPC XML response.
	private class ResponseSaxHandler extends DefaultHandler
	{
		/**
		 * path mirrors the open tag names from the root down; items is the stack of Item nodes
		 * still open, innermost last.
		 */
		private ArrayList<String>	path = new ArrayList<String>();
		private StringBuilder		text = new StringBuilder();
		/**
		 * The action being filled; it is cloned into response at its closing tag so the next
		 * action can replace this field.
		 */
		private Element				action = null;
		private ArrayList<Node>		items = new ArrayList<Node>();
		
		private ResponseSaxHandler()
		{
			new Node();
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			super.characters(ch, start, length);
			String tagText = new String(ch, start, length);
			// SAX may deliver one text run in several chunks, so they are appended until the next
			// tag boundary resets the buffer.
			text.append(tagText);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			super.endElement(uri, localName, qName);
			int iTag = path.size() - 1;
			int iLast = items.size() - 1;

			// path still includes the closing tag here, so size 2 means an element directly under
			// the root is closing.
			if(this.path.size() == 2) {
				response.elements.add((Element)action.clone());
			}
			// Save value.
			if(this.path.size() >= 3 && this.path.get(0).equals(rootTag) && (this.path.get(1).equals("Action") || this.path.get(1).equals("Ident")) &&
				this.path.get(iTag).equals("Item") && iLast >= 0) 
			{
				// For an item with children, text holds only what follows the last child's end
				// tag, because every tag boundary clears the buffer.
				items.get(iLast).value = text.toString();
				if(iLast >= 1)		// If have parent, save child - not root item.
					items.get(iLast - 1).children.add(items.get(iLast));
				else {				// If root item, save to IO branch, depends on type of message - never both.
					// Result 0 or more routes top-level items to output and exactly -1 to input;
					// any other index drops them.
					if(action.index >= 0)		// Output field.
						action.output.addChild(items.get(iLast), false);
					else if(action.index == -1) // Input field.
						action.input.addChild(items.get(iLast), false);
				}
				// Pops the finished item so its parent becomes the top of the stack again.
				items.remove(iLast);
			}
			if(this.path.size() > 0)
				path.remove(this.path.size() - 1);
			// Fresh buffer so text between sibling tags does not carry into the next item.
			text = new StringBuilder();
		}

		@Override
		public void startDocument () throws SAXException
		{
			super.startDocument();
			// Resets outer-instance state, since this handler writes straight into response and
			// parsedRoot.
			response = new ElementList();
			path = new ArrayList<String>();
			items = new ArrayList<Node>();
			parsedRoot = false;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);
			text.setLength(0);
			this.path.add(new String(qName));
			text = new StringBuilder();
			int iTag = this.path.size() - 1;

			// Save extra data into RPC response - just from root.
			if(this.path.size() == 1 && this.path.get(0).equals(rootTag)) {
				// Result is parsed with Integer.parseInt; a non-numeric value throws and
				// parseResponse reports a parser failure.
				String value = attributes.getValue("Result");
				if(value != null) {	
					response.code = Integer.parseInt(value);
				}
				value = attributes.getValue("ResultText");
				if(value != null) {
					response.message = value;
				}
				parsedRoot = true;
			}
			// Prepare data for actions.
			if(path.size() >= 2 && path.get(0).equals(rootTag) && (path.get(1).equals("Action") || path.get(1).equals("Ident"))) 
			{
				// Depth 2 is the Action or Ident tag itself: a new Element and an empty item stack
				// start here.
				if(path.size() == 2) 	// Action.
				{
					action = new Element();
					
					if(path.get(1).equals("Ident"))
						action.type = Type2.TYPE_IDENTIFICATION;
					else if(path.get(1).equals("Action"))
						action.type = Type2.TYPE_ACTION;

					items = new ArrayList<Node>();
					String value = attributes.getValue("RequestID");
					if(value != null)
						action.value = value;
					value = attributes.getValue("Name");
					if(value != null)
						action.name = value;
					value = attributes.getValue("Result");
					if(value != null)
						action.index = Integer.parseInt(value);
					value = attributes.getValue("ResultText");
					if(value != null)
						action.text = value;
				}
				// Action items.
				else if(path.size() >= 3) 
				{
					// Only Item tags push a node; a Name attribute on any deeper tag renames the
					// innermost open item.
					if(path.get(iTag).equals("Item")) {
						items.add(new Node());
						text = new StringBuilder();
					}
					
					int iLast = items.size() - 1;
					String value = attributes.getValue("Name");
					if(value != null)
						items.get(iLast).name = value;
				}
			}
		}
	}	// class ResponseSaxHandler.
	
	
	// Handles single RPC XML action.
	private static class ActionSaxHandler extends DefaultHandler
	{
		/**
		 * Public so parseAction can read it after parsing; it stays null unless the document root
		 * is Action or Ident.
		 */
		public Element				action = null;
		private ArrayList<String>	path = new ArrayList<String>();
		private StringBuilder		text = new StringBuilder();
		private ArrayList<Node>		items = new ArrayList<Node>();
		
		private ActionSaxHandler()
		{
			new Node();
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			super.characters(ch, start, length);
			String tagText = new String(ch, start, length);
			text.append(tagText);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			super.endElement(uri, localName, qName);
			int iTag = path.size() - 1;
			int iLast = items.size() - 1;

			// Same closing logic as ResponseSaxHandler but one level shallower, since Action or
			// Ident is the root here.
			if(path.size() >= 2 && (path.get(0).equals("Action") || path.get(0).equals("Ident")) &&
				path.get(iTag).equals("Item") && iLast >= 0) 
			{
				items.get(iLast).value = text.toString();
				if(iLast >= 1)		// If have parent, save child - not root item.
					items.get(iLast - 1).children.add(items.get(iLast));
				else {				// If root item, save to IO branch, depends on type of message - never both.
					// Result 0 or more routes top-level items to output and exactly -1 to input;
					// any other index drops them.
					if(action.index >= 0)		// Output branch.
						action.output.addChild(items.get(iLast), false);
					else if(action.index == -1) // Input branch.
						action.input.addChild(items.get(iLast), false);
				}
				items.remove(iLast);
			}
			if(this.path.size() > 0)
				path.remove(this.path.size() - 1);
			text = new StringBuilder();
		}

		@Override
		public void startDocument () throws SAXException
		{
			super.startDocument();
			// Cleared so a document with a different root leaves action null.
			action = null;
			path = new ArrayList<String>();
			items = new ArrayList<Node>();
		}
		
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);
			text.setLength(0);
			this.path.add(new String(qName));
			text = new StringBuilder();
			int iTag = this.path.size() - 1;

			// Prepare data for actions.
			if(path.size() >= 1 && (path.get(0).equals("Action") || path.get(0).equals("Ident"))) 
			{
				// Depth 1 is the Action or Ident root itself; its attributes fill the new Element.
				if(path.size() == 1) 	// Action.
				{
					action = new Element();
					if(path.get(0).equals("Ident"))
						action.type = Type2.TYPE_IDENTIFICATION;
					else if(path.get(0).equals("Action"))
						action.type = Type2.TYPE_ACTION;

					items = new ArrayList<Node>();
					String value = attributes.getValue("RequestID");
					if(value != null)
						action.value = value;
					value = attributes.getValue("Name");
					if(value != null)
						action.name = value;
					value = attributes.getValue("Result");
					if(value != null)
						action.index = Integer.parseInt(value);
					value = attributes.getValue("ResultText");
					if(value != null)
						action.text = value;
				}
				// Action items.
				else if(path.size() >= 2) 
				{
					// Only Item tags push a node; a Name attribute on any deeper tag renames the
					// innermost open item.
					if(path.get(iTag).equals("Item")) {
						items.add(new Node());
						text = new StringBuilder();
					}
					
					int iLast = items.size() - 1;
					String value = attributes.getValue("Name");
					if(value != null)
						items.get(iLast).name = value;
				}
			}
		}
	}	// class ActionSaxHandler.
	
	
	// Handles single RPC XML item.
	private class ItemSaxHandler extends DefaultHandler
	{
		private ArrayList<String>	path = new ArrayList<String>();
		private StringBuilder		text = new StringBuilder();
		private ArrayList<Node>		items = new ArrayList<Node>();
		/**
		 * Replaced each time a bottom-of-stack Item closes; stays the constructor's empty Node if
		 * none does.
		 */
		public Node					rootItem;
		
		private ItemSaxHandler()
		{
			new Node();
			rootItem = new Node();
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			super.characters(ch, start, length);
			String tagText = new String(ch, start, length);
			text.append(tagText);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			super.endElement(uri, localName, qName);
			int iTag = path.size() - 1;
			int iLast = items.size() - 1;

			// Save value.
			if(path.get(iTag).equals("Item") && iLast >= 0) 
			{
				// Items match at any depth. The bottom item is never popped, so later sibling
				// Items attach to it as children: in <X><Item/><Item/></X> the second Item becomes
				// a child of the first.
				items.get(iLast).value = text.toString();
				if(iLast >= 1) {	// If have parent, save child - not root item.
					items.get(iLast - 1).children.add(items.get(iLast));
					items.remove(iLast);
				} else
					rootItem = items.get(0);
			}
			if(this.path.size() > 0)
				path.remove(this.path.size() - 1);
			text = new StringBuilder();
		}

		@Override
		public void startDocument () throws SAXException
		{
			super.startDocument();
			// Clears the enclosing instance's response and parsedRoot, so parseItem discards
			// earlier parseResponse results.
			response = new ElementList();
			path = new ArrayList<String>();
			items = new ArrayList<Node>();
			parsedRoot = false;
		}
		
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);
			text.setLength(0);
			this.path.add(new String(qName));
			text = new StringBuilder();
			int iTag = this.path.size() - 1;

			// Prepare data for items.
			if(path.get(iTag).equals("Item")) {
				// Unlike the other handlers, an Item tag opens a node at any depth, with no
				// required enclosing tags.
				items.add(new Node());
				text = new StringBuilder();
			}
			
			int iLast = items.size() - 1;
			String value = attributes.getValue("Name");
			if(value != null)
				items.get(iLast).name = value;
		}
	}	// class ItemSaxHandler.
}
