/*
 * Stand-in for the chat server and the HTTP API that can't be had, run on this machine (see
 * stubs/README.md). This file: a small XML element tree for XMPP stanzas, read from StAX events and
 * written back as text.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class Xml {

	final String name;
	/** "" means the parent's namespace (elements built here without one). */
	final String ns;
	final Map<String, String> attrs = new LinkedHashMap<String, String>();
	/** Xml or String (text) items, in document order. */
	final List<Object> content = new ArrayList<Object>();

	Xml(String name, String ns) {
		this.name = name;
		this.ns = ns == null ? "" : ns;
	}

	static Xml el(String name, String ns) {
		return new Xml(name, ns);
	}

	/** Sets an attribute; a null value leaves it out. */
	Xml attr(String key, Object value) {
		if (value != null) {
			attrs.put(key, String.valueOf(value));
		}
		return this;
	}

	String attr(String key) {
		return attrs.get(key);
	}

	/** Adds a child in the same namespace and returns the child. */
	Xml add(String name) {
		Xml child = new Xml(name, "");
		content.add(child);
		return child;
	}

	/** Adds a child and returns this. */
	Xml add(Xml child) {
		content.add(child);
		return this;
	}

	Xml text(String text) {
		content.add(text);
		return this;
	}

	/** The text directly inside this element, trimmed. */
	String text() {
		StringBuilder sb = new StringBuilder();
		for (Object o : content) {
			if (o instanceof String) {
				sb.append((String) o);
			}
		}
		return sb.toString().trim();
	}

	List<Xml> children(String name) {
		List<Xml> list = new ArrayList<Xml>();
		for (Object o : content) {
			if (o instanceof Xml && (name == null || ((Xml) o).name.equals(name))) {
				list.add((Xml) o);
			}
		}
		return list;
	}

	/** The first child of that name (and namespace, unless ns is null), or null. */
	Xml child(String name, String ns) {
		for (Xml x : children(name)) {
			if (ns == null || x.ns.equals(ns)) {
				return x;
			}
		}
		return null;
	}

	String childText(String name) {
		Xml c = child(name, null);
		return c == null ? null : c.text();
	}

	void removeChildren(String name, String ns) {
		content.removeAll(children(name).stream().filter(x -> x.ns.equals(ns)).collect(java.util.stream.Collectors.toList()));
	}

	Xml copy() {
		Xml c = new Xml(name, ns);
		c.attrs.putAll(attrs);
		for (Object o : content) {
			c.content.add(o instanceof Xml ? ((Xml) o).copy() : o);
		}
		return c;
	}

	/** The stanza as text, inside a stream whose default namespace is jabber:client. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, XmppServer.CLIENT_NS);
		return sb.toString();
	}

	private void write(StringBuilder sb, String parentNs) {
		String myNs = ns.isEmpty() ? parentNs : ns;
		sb.append('<').append(name);
		if (!myNs.equals(parentNs)) {
			sb.append(" xmlns=\"").append(esc(myNs)).append('"');
		}
		for (Map.Entry<String, String> e : attrs.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
		}
		if (content.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		for (Object o : content) {
			if (o instanceof Xml) {
				((Xml) o).write(sb, myNs);
			} else {
				sb.append(esc((String) o));
			}
		}
		sb.append("</").append(name).append('>');
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Reads the element the reader is on (START_ELEMENT) up to and including its end tag. */
	static Xml read(XMLStreamReader r) throws XMLStreamException {
		List<Xml> stack = new ArrayList<Xml>();
		Xml root = null;
		do {
			int ev = r.getEventType();
			if (ev == XMLStreamConstants.START_ELEMENT) {
				Xml x = new Xml(r.getLocalName(), r.getNamespaceURI());
				for (int i = 0; i < r.getAttributeCount(); i++) {
					String prefix = r.getAttributePrefix(i);
					x.attrs.put((prefix == null || prefix.isEmpty() ? "" : prefix + ":") + r.getAttributeLocalName(i),
							r.getAttributeValue(i));
				}
				if (root == null) {
					root = x;
				} else {
					stack.get(stack.size() - 1).content.add(x);
				}
				stack.add(x);
			} else if (ev == XMLStreamConstants.END_ELEMENT) {
				stack.remove(stack.size() - 1);
			} else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA) {
				stack.get(stack.size() - 1).content.add(r.getText());
			}
		} while (!stack.isEmpty() && r.next() > 0);
		return root;
	}
}
