/*
 * NodeData is a leaf node, either bare text, an element holding text, or an empty element with
 * fixed attributes, and it writes itself completely in a single writeStream call that returns
 * writeFinished. It takes no children or attributes after construction. The hint, close and
 * setPinger methods do nothing, so it never needs to ping the updater.
 */
package beldetia.clustering.tools.simplexml.create;

    public class NodeData<S extends Printer> implements XMLNodeAdmin<S> {
        S stream = null;
        String data;
        boolean cdata; // only if data != null
        boolean newline;
        String name;
        /**
         * attrNames stays null, meaning no attributes, unless the second constructor is given an
         * array.
         */
        String[] attrNames = null;
        String[] attrValues;
        /**
         * Data or name may be null, but not both.
         */
        public NodeData(String data, String name,boolean cdata, boolean newline) {
            if (name == null && data == null)
                throw new NullPointerException();
            this.data = data;
            this.cdata = cdata;
            this.name = name;
            this.newline = newline;
        }

		public void addAttribute(String name, String value) {
            throw new UnsupportedOperationException();
		}

		public void addChild(XMLNode<S> child) {
            throw new UnsupportedOperationException();
        }

		public void hintAttributesDone() {
		}

		public void hintChildsDone() {
		}

		public void close() {
		}

		public String getName() {
			// Returns a placeholder name for pure text nodes; it is used only in log output and
			// errors.
			return name==null  ? "***UNNAMED***" : name;
		}

		public void setStream(S stream) {
			this.stream = stream;
		}

        /**
         * attrNV alternates names and values. An odd-length array drops its last entry: with
         * length 5, two pairs are taken and index 4 is ignored. The node has no data, so it prints
         * on a new line as <name a="b"/>.
         */
        public NodeData(String name,String[] attrNV) {
            if (name==null) throw new NullPointerException();
            this.name=name;
            data=null;
            cdata=false;
            newline=true;
            if (attrNV != null) {
                attrNames = new String[attrNV.length/2];
                attrValues = new String[attrNames.length];
                for (int i=0;i<attrNames.length; i++) {
                    attrNames[i] = attrNV[2*i];
                    attrValues[i] = attrNV[2*i+1];
                }
            }

        }

		public void setPinger(Pinger pinger) {
		}

		public updateState writeStream() {
			if (data == null && name == null) throw new UnsupportedOperationException();
			if (newline)
				stream.println();
            if (name != null) {
                stream.print('<');
                stream.print(name);
                if (attrNames != null) {
                    for (int i=0; i<attrNames.length; i++) {
                        stream.print(' ');
                        stream.print(attrNames[i]);
                        stream.print('=');
                        stream.print('"');
                        stream.print(escapeAttribute(attrValues[i]));
                        stream.print('"');
                    }
                }
                // With no data the element closes in the short form; otherwise the text follows
                // and an end tag is added below.
                if (data == null) {
                        stream.print("/>");
                } else {
                    stream.print('>');
                }
            }
            if (data != null) {
                if (cdata) stream.print("<![CDATA[");
                // Each "]]>" splits the CDATA section, so "a]]>b" becomes
                // <![CDATA[a]]]]><![CDATA[>b]]>. Text outside CDATA is printed raw.
                stream.print(cdata ? data.replace("]]>", "]]]]><![CDATA[>") : data);
                if (cdata) stream.print("]]>");
            }
			if (name!=null && data != null) {
                stream.print("</");
				stream.print(name);
				stream.print('>');
			}
			data = null;
			return updateState.writeFinished;
		}

		public XMLNodeAdmin<S> getNextChild() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Escapes &, <, > and " for use inside a double-quoted attribute; for example a"b becomes
		 * a&quot;b. A null value returns null.
		 */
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
	}
