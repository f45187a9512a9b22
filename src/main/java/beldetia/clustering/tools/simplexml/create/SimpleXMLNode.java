/*
 * SimpleXMLNode is an element that writes itself out in pieces while it is still being built.
 * writeStream is a resumable state machine: it emits as much as the current flags allow and
 * reports writingTag, waitingForChild or writeFinished. Updater keeps a stack of open nodes. On
 * each ping it drives the top node, pushes that node's next child, pops finished nodes, and runs a
 * callback when the stack empties. A node pings only after its tag name has been written. Builders
 * must finish the attributes (hintAttributesDone or close) before any child can be written, and
 * must close a node so that its end tag is written.
 */
package beldetia.clustering.tools.simplexml.create;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleXMLNode<S extends Printer> implements XMLNodeAdmin<S>{

	Log log = LogFactory.getLog(SimpleXMLNode.class); 
	
	S s;
	
	/**
	 * Once either flag is set, addAttribute or addChild throws.
	 */
	boolean attributesDone=false;
	boolean childsDone=false;
	Pinger ping=null;
	/**
	 * These flags record how far writeStream has got, so that a later call resumes where the last
	 * one stopped.
	 */
	boolean wrsTagOpenNameWritten=false;
	boolean wrsTagOpenFullyWritten=false;
	boolean wrsNodeWritten=false;
	
	boolean newline = false;
	String	name=null;
	// alternating attribute names and values
	Vector<String> attribs=null;
	Vector<XMLNodeAdmin<S>> childs=null;
	/**
	 * Holds children already handed to the updater, so that close() can still close them.
	 */
	Vector<XMLNodeAdmin<S>> passedchilds=null;
	
	
	
	public SimpleXMLNode(String name, boolean newline) {
		if (log.isDebugEnabled())
			log.debug("["+name+"] Node constructed");
		this.name = name;
		this.newline=newline;
	}

	public void addAttribute(String name, String value) {
		if (log.isTraceEnabled())
			log.trace("["+getName()+"] Add attribute: "+name+"="+value);
		if (attributesDone) throw new UnsupportedOperationException("addParam on closed node");
		if (attribs==null) attribs = new Vector<String>();
		attribs.add(name);
		attribs.add(value);
		// Before the tag name is written the updater has not reached this node; attributes added
		// by then are written when it does.
		if (wrsTagOpenNameWritten) update();
	}

	public void setPinger(Pinger ping) {
		this.ping = ping;
	}
	

	public void addChild(XMLNode<S> child) {
		if (log.isTraceEnabled())
			log.trace("["+name+"] Add child: "+child.getName());
		if (!this.attributesDone) {
			// This only logs a stack trace; the child is still added.
			if (log.isInfoEnabled()) log.info("Child added before attributes done",new Throwable());			
		}
		if (childsDone) throw new UnsupportedOperationException("addChild on closed node");
		if (childs==null) childs = new Vector<XMLNodeAdmin<S>>();
		// The cast means every child must also implement XMLNodeAdmin.
		childs.add((XMLNodeAdmin<S>)child);
		if (wrsTagOpenNameWritten) update();
	}

	/**
	 * Marks both parts done and closes every child, whether already handed out or still pending.
	 * Each of those closes pings the same updater, and its reentry guard ignores pings that arrive
	 * while a ping is running.
	 */
	public void close() {
		if (log.isTraceEnabled())
			log.trace("["+getName()+"] close");
		attributesDone = true;
		childsDone = true;
		if (passedchilds!=null) {
			for (int i=0;i<passedchilds.size();i++)
				passedchilds.get(i).close();
		}
		if (childs!=null) {
			for (int i=0;i<childs.size();i++)
				childs.get(i).close();
		}
		if (wrsTagOpenNameWritten) update();
	}

	public void hintChildsDone() {
		if (log.isTraceEnabled())
			log.trace("["+getName()+"] hintChildsDone");
		childsDone = true;
		if (wrsTagOpenNameWritten) update();		
	}

	public void hintAttributesDone() {
		if (log.isTraceEnabled())
			log.trace("["+getName()+"] hintAttribsDone");
		attributesDone = true;
		if (wrsTagOpenNameWritten) update();
	}
	
	private void update() {
		if (ping!=null) ping.ping();
	}

	/**
	 * Moves the first pending child into passedchilds and returns it. It returns null while more
	 * children may still be added.
	 */
	public XMLNodeAdmin<S> getNextChild() {
		if (childsDone && childs.size()==0)  throw new UnsupportedOperationException("Not supported yet.");
		if (!childsDone && childs.size()==0) return null;
		XMLNodeAdmin c = childs.remove(0);
		if (passedchilds==null) passedchilds = new Vector<XMLNodeAdmin<S>>();
		passedchilds.add(c);
		return c;
	}


	public updateState  writeStream() {
		// Each branch either writes one step and loops again, or returns the state the updater
		// should act on.
		while (!wrsNodeWritten) {
			if (!wrsTagOpenNameWritten) {
				wrsTagOpenNameWritten = true;
				if (newline) s.println();
				s.print('<');
				s.print(name);
				if (log.isTraceEnabled()) log.trace("["+getName()+"] Tag open name written");
				continue;
			}
			
			// The vector holds names and values in turn, so i advances twice per pass: [href,
			// a.css, rel, stylesheet] writes href="a.css" rel="stylesheet". Clearing it afterwards
			// means attributes added later are written on a later call without repeating these.
			if (wrsTagOpenNameWritten && attribs!=null && attribs.size()>0) {
				for (int i=0;i<attribs.size();i++) {
					if (log.isTraceEnabled()) log.trace("["+getName()+"] Write attribute "+attribs.get(i));
					s.print(' ');
					s.print(attribs.get(i++));
					s.print('=');
					s.print('"');
					s.print(escapeAttribute(attribs.get(i)));
					s.print('"');
				}
				attribs.clear();
				continue;
			}
			
			// More attributes may still come, so the tag cannot be completed yet.
			if (!attributesDone) {
				return updateState.writingTag;
			}
			
			
			// A node that is done, has no children and has not written its ">" ends as <name/>.
			if (childsDone && (childs==null || childs.size()==0) && !wrsTagOpenFullyWritten) {
				if (log.isTraceEnabled()) log.trace("["+getName()+"] Write short close tag");
				s.print("/>");
				wrsNodeWritten = true;
				continue;
			}
			
			// The opening tag is completed with ">" as soon as a first child exists.
			if (childs!=null && childs.size()>0 && !wrsTagOpenFullyWritten) {
				if (log.isTraceEnabled()) log.trace("["+getName()+"] Finish opening tag");
				s.print('>');
				wrsTagOpenFullyWritten = true;
				continue;
			}
			
			// The attributes are done but no child has come and more may still be added, so the
			// node waits.
			if (!wrsTagOpenFullyWritten) {
				return updateState.writingTag;
			}
			
			// Every child has been consumed and no more can come, so the end tag is written on its
			// own line.
			if (wrsTagOpenFullyWritten && childsDone && childs.size()==0) {
				if (newline) s.println();
				if (log.isTraceEnabled()) log.trace("["+getName()+"] Write closing tag");
				s.println("</"+name+">");
				wrsNodeWritten = true;
				continue;
			}
			
			// Children are pending or may still arrive; the updater takes the next one through
			// getNextChild.
			if (wrsTagOpenFullyWritten && (!childsDone || childs.size()!=0)) {
				if (log.isTraceEnabled()) log.trace("["+getName()+"] Waiting for child");
				return updateState.waitingForChild;
			}
			throw new UnsupportedOperationException("Internal state error "+wrsTagOpenFullyWritten+" "+wrsTagOpenNameWritten);
		}
		return updateState.writeFinished;
	}

	public String getName() {
		return name;
	}

	private static String escapeAttribute(String value) {
		if (value == null) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Prints the XML declaration before the first ping, and the printer is closed once the root is
	 * fully written. The root is not marked done here, so the caller must call hintAttributesDone
	 * or close on it.
	 */
	public static XMLNode createXML(final Printer ps, String rootNodeName) {
		SimpleXMLNode<Printer> root = new SimpleXMLNode<Printer>(rootNodeName ,true);
		Updater<Printer> updater = new Updater<Printer>(root, ps);
		updater.setClosedCallback(new Pinger() {
			public void ping() {
				ps.close();
		    }
		});
                
		ps.print("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		updater.ping();
		return root;
	}
	
	public void setStream(S stream) {
		s = stream;
	}
	
	public static class Updater<S> implements Pinger {
		
		Log log = LogFactory.getLog(Updater.class);
		
		XMLNodeAdmin<S> root;
		S stream;
		
		/**
		 * The stack holds the nodes whose elements are open in the output; the last one is the
		 * node being written.
		 */
		Vector<XMLNodeAdmin<S>> stack;
		
		Pinger closedCallback = null;
		/**
		 * Pings that arrive while pingLoop is running return at once.
		 */
		boolean pinging = false;
		
		public Updater(XMLNodeAdmin<S> root,S stream) {
			if (log.isDebugEnabled()) log.debug("Constructed. Root name: "+root.getName());
			this.root = root;
			this.stream = stream;
			stack = new Vector<XMLNodeAdmin<S>>();
			addToStack(root);
		}
		
		/**
		 * Each node gets its pinger and stream here, before writeStream is first called on it.
		 */
		void addToStack(XMLNodeAdmin<S> item) {
			item.setPinger(this);
			item.setStream(stream);
			stack.add(item);
		}
		
		public void setClosedCallback(Pinger closedCallback) {
			this.closedCallback = closedCallback;
		}

		public void ping() {		
			if (pinging) return;
			pinging = true;
			pingLoop();
			pinging = false;
		}

		void pingLoop() {
			if (log.isTraceEnabled())
				log.trace("Ping");
			// The loop repeats only while it makes progress. It stops when the top node returns
			// writingTag, or waitingForChild with no child available.
			for (boolean newLoop=true;newLoop; ) {
				newLoop = false;
				if (stack.size()==0) return;
				XMLNodeAdmin<S> tos = stack.lastElement();
				updateState state = tos.writeStream();
				if (log.isTraceEnabled())
					log.trace("TOS: "+tos.getName() + " state: "+state);
				switch (state) {
					case waitingForChild : {
						XMLNodeAdmin<S> child = tos.getNextChild();
						if (child!=null) {
							addToStack(child);
							newLoop=true;
						}
						break;
					}
					case writeFinished : {
						// After the pop, the next pass resumes the parent, which may now write its
						// next child or its end tag.
						stack.remove(stack.size()-1);
						newLoop=true;
						if (stack.size()==0)
						{			
						    // The stack empties only once the root is finished, so the closed
						    // callback runs after the whole document has been written.
						    if (closedCallback!=null) closedCallback.ping();
						    return;
					    }
					    break;
					}
				}
			}
		}	
	}
	

	
	
}
