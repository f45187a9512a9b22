/*
 * Builds an HTML 4.01 page and streams it to a Printer while it is still being built, using
 * SimpleXMLNode elements and NodeData leaves under one html root. The constructor prints the
 * doctype, attaches an Updater to the root, writes a head with a title and an optional stylesheet
 * link, closes the head and leaves a body element open. The content methods and the table and row
 * objects returned by table() append nodes to that body; each append pings the Updater, which
 * writes whatever has become complete. Call close() last: it closes the whole tree so the
 * remaining end tags are written.
 */
package beldetia.clustering.tools.simplexml.create;

public class HTMLCreator {
    /**
     * def writes no align attribute on tables or cells.
     */
    public static enum HAlign { def,left,center,right } 

    /**
     * root is the html element driven by the Updater; body is the open element that every later
     * content call appends to.
     */
    XMLNode root,body;

    public HTMLCreator(String title,String css,Printer ps) {
        SimpleXMLNode<Printer> root = new SimpleXMLNode<>("html",true);
        this.root = root;
        // The html element takes no attributes, so it is marked done before the first ping; the
        // updater can then write the opening tag as soon as the first child arrives.
        root.hintAttributesDone();
        SimpleXMLNode.Updater<Printer> updater = new SimpleXMLNode.Updater<Printer>(root,ps);
        // The Updater runs this callback once its stack empties, that is, after the closing html
        // tag has been written.
        updater.setClosedCallback(new XMLNodeAdmin.Pinger() {
                public void ping() { closed(); }
            });
        // The doctype is printed before the first ping so that it comes ahead of the html tag.
        ps.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        // The first ping writes the html tag's name and stops to wait for a child; after that,
        // every change to a written node pings the updater again.
        updater.ping();
        XMLNode head = new SimpleXMLNode<Printer>("head",true);
        head.hintAttributesDone();
        root.addChild(head);
        // A NodeData that has both a name and data writes <title>text</title> in one step, and the
        // text is not escaped.
        head.addChild(new NodeData<Printer>(title,"title",false,false));
        if (css != null) {
            XMLNode cssl = new SimpleXMLNode<Printer>("link",true);
            cssl.addAttribute("href", css);
            cssl.addAttribute("rel","stylesheet");
            cssl.addAttribute("type","text/css");
            cssl.hintAttributesDone();
            head.addChild(cssl);
            // Closing the link element with no children ends it in the short form, as <link ...
            // />.
            cssl.close();
        }
        // The root emits its children in order, so the head must be closed and written as </head>
        // before the updater can go on to body.
        head.close();
        body = new SimpleXMLNode<Printer>("body",true);
        body.hintAttributesDone();
        root.addChild(body);
    }

    /**
     * Empty hook that the Updater's closed callback calls after the document is fully written.
     */
    public void closed() {
    }

    /**
     * Appends <tag>s</tag> with s printed as is, with no escaping and no line break before it.
     */
    public void tag(String tag,String s) {
        body.addChild(new NodeData<Printer>(s, tag, false, false));
    }

    public void p(String s) {
        tag("p",s);
    }

    /**
     * A NodeData with no name prints s bare, without any element around it.
     */
    public void text(String s) {
        body.addChild(new NodeData<Printer>(s, null, false, false));
    }

    public void h1(String s) {
        tag("h1",s);
    }
    public void h2(String s) {
        tag("h2",s);
    }

    public interface TableRow {
        public void cell(String c);
        public void cell(HAlign halign,String c);
        public void cell(int colspan,int rowspan,HAlign halign,String c);
        public void ecell(int colspan,int rowspan,HAlign halign,String c);
        public void hcell(String c);
        public void hcell(HAlign halign,String c);
        public void hcell(int colspan,int rowspan,HAlign halign,String c);
        public void close();
    }

    public interface TablePrinter {
        public TableRow row();
        public void close();
    }

    public TablePrinter table() {
        return table(HAlign.def);
    }

    public TablePrinter table(HAlign halign) {
        return table(halign,null);
    }

    public TablePrinter table(HAlign halign,String width) {
        XMLNode table = new SimpleXMLNode<Printer>("table",true);
        table.addAttribute("border","0");
        // Only center adds an align attribute; def, left and right write none.
        switch (halign) {
            case def: break;
            case center: table.addAttribute("align","center"); break;
        }
        // width is written only when it is non-null and non-empty, for example "100%".
        if (width != null && width.length() > 0)
            table.addAttribute("width",width);
        // The attributes are finished before the table joins body, so the updater can write the
        // whole opening tag at once and then wait for the first row.
        table.hintAttributesDone();
        body.addChild(table);
        return new TablePrinter() {
                // Creates a row element named n, already closed to attributes, and returns a
                // TableRow whose cells are appended to it.
                TableRow row(String n) {
                    XMLNode row = new SimpleXMLNode<Printer>(n,true);
                    row.hintAttributesDone();
                    table.addChild(row);
                    return new TableRow() {
                            // Unlike the general cell method, a null c is not replaced here: a
                            // NodeData named "td" with no data prints <td/>.
                            public void cell(String c) {
                                row.addChild(new NodeData<Printer>(c,"td",false, false));
                            }                            
                            // General cell writer that the other overloads delegate to. tagname is
                            // td or th, and cl becomes an id attribute. Once the cell is added,
                            // the updater may already have written "<td", so each attribute added
                            // afterwards is streamed as soon as it arrives. rowspan and colspan
                            // are written only when they are greater than 1.
                            public void cell(int colspan,int rowspan,HAlign halign,String tagname,String cl,String c) {
                                XMLNode cell = new SimpleXMLNode<Printer>(tagname,false);
                                row.addChild(cell);
                                if (halign != null && halign != HAlign.def) {
                                    String as = null;
                                    switch (halign) {
                                        case left: as="left"; break;
                                        case right: as="right"; break;
                                        case center: as="center"; break;
                                    }
                                    cell.addAttribute("align",as);
                                }
                                if (cl != null)
                                    cell.addAttribute("id",cl);
                                if (rowspan>1)
                                    cell.addAttribute("rowspan",""+rowspan);
                                if (colspan>1)
                                    cell.addAttribute("colspan",""+colspan);
                                cell.hintAttributesDone();
                                // A null c becomes &nbsp;, so the cell still gets content; closing
                                // the cell right after lets the updater finish it and move on.
                                cell.addChild(new NodeData<Printer>(c == null ? "&nbsp;" : c, null ,false , false));
                                cell.close();
                            }

                            public void cell(HAlign halign,String c) {
                                cell(1,1,halign,"td",null,c);

                            }

                            public void hcell(HAlign halign,String c) {
                                cell(1,1,halign,"th",null,c);
                            }
                            public void cell(int colspan,int rowspan,HAlign halign,String c) {
                                cell(colspan,rowspan,halign,"td",null,c);
                            }
                            public void hcell(int colspan,int rowspan,HAlign halign,String c) {
                                cell(colspan,rowspan,halign,"th",null,c);
                            }
                            public void ecell(int colspan,int rowspan,HAlign halign,String c) {
                                // Same as cell, but it also writes id="nobg".
                                cell(colspan,rowspan,halign,"td","nobg",c);
                            }
                            public void hcell(String c) {
                                row.addChild(new NodeData<Printer>(c,"th", false  , false));
                            }
                            // Closing the row lets the updater write </tr> and return to the
                            // table.
                            public void close() {                                
                                row.close();
                            }                            
                        };
                }

                // Closes the table and, through SimpleXMLNode.close, all of its rows.
                public void close() {
                    table.close();
                }

                public TableRow row() {
                    return row("tr");
                }                
            };
    }

    /**
     * Recursively closes head, body and every node still open under them; the resulting pings let
     * the updater write the remaining end tags and then call closed().
     */
    public void close() {
        root.close();
    }
}
