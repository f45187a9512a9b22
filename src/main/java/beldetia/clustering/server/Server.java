/*
 * Serves HTTP/1.0 from a raw socket, routing each request path either to a static mapping or to an
 * Action chosen by path prefix. A static mapping turns the path into a mount path, optionally
 * filtered by a TextProcessor. Mappings and actions must be registered before runListeningLoop,
 * since the state field guards them. Each matched action is cloned per request, reset to defaults
 * and filled from the query string, and the server-wide Session gets the first chance at every
 * parameter. Actions rebuild their own links from typed parameter descriptors, passed through a
 * LinkTransformer, while ResponseFromSocket enforces the order of header, body and close.
 */
package beldetia.clustering.server;

import beldetia.clustering.tools.simplexml.create.HTMLCreator;
import beldetia.clustering.tools.simplexml.create.Printer;
import beldetia.marvin.modelling.util.U;
import beldetia.util.IntVector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Server<S extends Server.Session> {
    
    Log log = LogFactory.getLog(Server.class);
    
    /**
     * Searched in insertion order and the first match wins, so an exact mapping registered before
     * a prefix mapping that also covers it takes precedence.
     */
    Vector<StaticMap> staticMaps = new Vector();
    /**
     * Parallel to staticAction: index i of this list is the prefix for index i of that one, and
     * both are always changed together.
     */
    Vector<String> staticActionPrefix = new Vector();
    Vector<Action> staticAction = new Vector();
    String emptyRedirect = null;
    /**
     * One Session object shared by the whole server, created once in the constructor and handed to
     * every action clone and every static map result.
     */
    S session;
    NewSessionCallback<S> nscb;
    /**
     * 0 while configuring, 1 while the listening loop runs, 2 once a stop has been requested by
     * stopListening or a confirmed exit action.
     */
    int state = 0;
    
    /**
     * Applied by Action.getLink to every generated page link; tlink below is used for static
     * resource links such as the font-size icons.
     */
    LinkTransformer tpagelink = new IdentityLinkTransformer();
    LinkTransformer tlink = new IdentityLinkTransformer();

    public LinkTransformer getTPageLink() {
        return tpagelink;
    }

    public LinkTransformer getTlink() {
        return tlink;
    }

    public void setTPageLink(LinkTransformer t) {
        tpagelink = t;
    }
    
    public void setTLink(LinkTransformer t) {
        tlink = t;
    }

    /**
     * encode turns an internal path like "/exit?confirm=true" into the text placed in an href, and
     * decode maps such text back.
     */
    public static interface LinkTransformer {

        public String encode(String link);

        public String decode(String link);
    }

    public static class IdentityLinkTransformer implements LinkTransformer {

        public String encode(String link) {
            return link;
        }

        public String decode(String link) {
            return link;
        }
    }

    /**
     * encode prepends the prefix and URL-encodes the whole link, e.g. prefix "?p=" and
     * "/exit?confirm=true" give "?p=%2Fexit%3Fconfirm%3Dtrue". decode only URL-decodes the text it
     * is given and does not remove the prefix.
     */
    public static class PackerLinkTransformer implements LinkTransformer {

        String prefix;

        public PackerLinkTransformer(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public String encode(String link) {
            try {
                return prefix + URLEncoder.encode(link, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                LogFactory.getLog(PackerLinkTransformer.class).error("Error packing link " + link, ex);
                // UTF-8 is required on every Java platform, so this null return is not expected to
                // occur.
                return null;
            }
        }

        @Override
        public String decode(String link) {
            // A missing link decodes to the empty string rather than failing.
            if (link == null) {
                link = "";
            }
            try {
                return URLDecoder.decode(link, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                LogFactory.getLog(PackerLinkTransformer.class).error("Error unpacking link " + link, ex);
                return null;
            }
        }
    }

    /**
     * The session callback runs before any mapping is registered, so the server it receives has no
     * static maps or actions yet.
     */
    public Server(NewSessionCallback<S> nscb) {
        if (log.isDebugEnabled()) {
            log.debug("Server constructed.");
        }
        this.nscb = nscb;
        if (this.nscb != null) {
            session = nscb.initSession(this);
        } else {
            session = null;
        }
        setStaticMapping("static/style.css", "/beldetia/clustering/server/content/style.css", true, new SimpleProcessor() {

            Session s = null;

            @Override
            public void printLine(Printer wr, String line) {
                if (line.indexOf("/* THIS_LINE_CONTAINS_BODY_FONTSIZE */") >= 0) {
                    wr.println("\tfont-size: " + s.bodyFontSize.getCurrentValue() + "px; /* replaced font size */");
                } else {
                    super.printLine(wr, line);
                }
            }

            @Override
            public void process(BufferedReader rd, Printer wr, Session s) {
                // printLine has no session parameter, so the session is kept in a field before the
                // lines are read.
                this.s = s;
                super.process(rd, wr, s);
            }
        });
        setStaticMapping("static/", "/beldetia/clustering/server/content/", false, null);
        setStaticMapping("favicon.ico", "/beldetia/clustering/server/content/favicon.ico", true, null);
        setStaticAction("exit", new ActionExit());
    }

    public void setEmptyRedirect(String addr) {
        emptyRedirect = addr;
    }

    /**
     * Allowed only in state 0, otherwise UnsupportedOperationException. New mappings go at the end
     * and duplicates are kept, so an earlier mapping with the same prefix shadows a later one.
     */
    public void setStaticMapping(String prefix, String mount, boolean completeMatch, TextProcessor proc) {
        if (log.isDebugEnabled()) {
            log.debug("Add static map \"" + prefix + "\" mapped to \"" + mount + "\" complete: " + completeMatch);
        }
        if (state != 0) {
            throw new UnsupportedOperationException();
        }
        StaticMap map = new StaticMap(prefix, mount, completeMatch, proc);
        staticMaps.add(map);
    }

    /**
     * Allowed only in state 0. Re-registering a prefix drops the old pair first, so each prefix
     * appears once, and the new pair moves to the end. Matching uses startsWith in list order, so
     * "exit" would also match "exitnow".
     */
    public void setStaticAction(String prefix, Action action) {
        if (log.isDebugEnabled()) {
            log.debug("Add static action map \"" + prefix + "\" to \"" + action);
        }
        if (state != 0) {
            throw new UnsupportedOperationException();
        }
        action.prefix = prefix;
        action.registerServer(this);
        if (staticActionPrefix.contains(prefix)) {
            int i = staticActionPrefix.indexOf(prefix);
            staticActionPrefix.remove(i);
            staticAction.remove(i);
        }
        staticActionPrefix.add(prefix);
        staticAction.add(action);
    }

    /**
     * The loop checks state only after accept returns, so listening ends once the next connection
     * has been accepted.
     */
    public void stopListening() {
        state = 2;
    }

    /**
     * Leading slashes are stripped first. Exact mappings compare the raw path, including any
     * query. Prefix mappings append the remainder to the mount and URL-decode the result, e.g.
     * "/static/img/a%20b.png" becomes ".../content/img/a b.png". Because decoding happens before
     * the ".." check, "static/%2e%2e/x" is also rejected. A rejected path returns null at once
     * instead of trying later mappings. URLDecoder throws IllegalArgumentException on malformed
     * escapes such as "%zz".
     */
    StaticMap.MapResult<S> getStaticMapping(String req) throws UnsupportedEncodingException {
        while (req.startsWith("/")) {
            req = req.substring(1);
        }
        for (int i = 0; i < staticMaps.size(); i++) {
            StaticMap smi = staticMaps.get(i);
            String p = smi.prefix;
            if (smi.complete) {
                if (req.equals(p)) {
                    StaticMap.MapResult<S> ret = new StaticMap.MapResult<>();
                    ret.mapped = smi.mount;
                    ret.processor = smi.processor;
                    ret.session = session;
                    return ret;
                }
            } else {
                if (req.startsWith(p)) {
                    String m = smi.mount;
                    StaticMap.MapResult<S> ret = new StaticMap.MapResult<>();
                    String mapped = java.net.URLDecoder.decode(m + req.substring(p.length()), "UTF-8");
                    if (hasParentSegment(mapped)) {
                        return null;
                    }
                    ret.mapped = mapped;
                    ret.processor = smi.processor;
                    ret.session = session;
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * Splits on '/', '\\', '?' and '#' and looks for a segment that is exactly "..": "a/../b" and
     * "..\\x" match, "a/..b" does not.
     */
    private static boolean hasParentSegment(String path) {
        for (String seg : path.split("[/\\\\?#]")) {
            if (seg.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first registered prefix that the path starts with selects a prototype. It is cloned with
     * the shared session and reset to defaults, and then query parameters are applied in order.
     * Each parameter is offered to the session first and reaches the action only if the session
     * declines it. For example, "exit?bodyFontSize=12&confirm=true" changes the shared font size
     * to 12 and confirms the exit. Returns null when no prefix matches.
     */
    Action getStaticAction(String req) {
        while (req.startsWith("/")) {
            req = req.substring(1);
        }
        for (int i = 0; i < staticActionPrefix.size(); i++) {
            String p = staticActionPrefix.get(i);
            if (req.startsWith(p)) {
                Action a = staticAction.get(i).getClone(session);
                a.reset();
                int qmi = req.indexOf('?');
                if (qmi >= 0) {
                    String params = req.substring(qmi + 1);
                    StringTokenizer tok = new StringTokenizer(params, "&");
                    while (tok.hasMoreTokens()) {
                        String nt = tok.nextToken();
                        String pn = nt;
                        String pv = null;
                        int eqi = nt.indexOf("=");
                        // Splits at the first '=' only when it is not the first character, so
                        // "a=b=c" gives name "a" and value "b=c", while "flag" or "=5" are used
                        // whole as the name with a null value. Values are not URL-decoded here.
                        if (eqi > 0) {
                            pn = nt.substring(0, eqi);
                            pv = nt.substring(eqi + 1);
                        }
                        if (session != null && session.setParam(pn, pv)) {
                        } else {
                            a.setParam(pn, pv);
                        }
                    }
                }
                return a;
            }
        }
        return null;
    }

    /**
     * May run only once, from state 0, and blocks the caller. Each accepted socket gets its own
     * ServerConnection, started at once, so requests are handled concurrently. IOException from
     * binding or accept propagates to the caller.
     */
    public void runListeningLoop(int port) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("run listening loop on port " + port);
        }
        if (state != 0) {
            throw new UnsupportedOperationException();
        }
        state = 1;
        ServerSocket srv = new ServerSocket(port);
        while (state == 1) {
            Socket s = srv.accept();
            ServerConnection connection = new ServerConnection(this, s);
            connection.start();
        }
        if (log.isDebugEnabled()) {
            log.debug("listening loop finished");
        }
    }

    /**
     * An inner class so execute can read and write the enclosing server's state. The first request
     * shows a confirmation page, and "confirm=true" then moves the server to state 2. After that,
     * any exit request reports the stop without asking again.
     */
    public class ActionExit extends Action {

        boolean confirmed = false;

        /**
         * confirmed is not cleared here; each request uses a fresh instance from initClone, so it
         * already starts as false.
         */
        @Override
        public void reset() {
            super.reset();
        }

        @Override
        public boolean setParam(String name, String value) {
            if (name.equals("confirm") && value.equals("true")) {//todo make param descriptor
                confirmed = true;
                return true;
            } else {
                return false;
            }
        }

        public void execute(ServerConnection conn) {
            if (state == 2 || confirmed) {
                state = 2;
                HTMLCreator resp = conn.respondHTMLCreator("Stop server");
                resp.h1("Stop server");
                resp.text("Server stop requested");
                resp.p("Please refresh data");
                resp.close();
            } else {
                HTMLCreator resp = conn.respondHTMLCreator("Stop server");
                resp.h1("Stop server");
                resp.p("Stop server?");
                resp.text("<center><a href=\"" + conn.getTPLink().encode("/exit?confirm=true") + "\">Stop</A> | <a href=\"" + conn.getTPLink().encode("/") + "\">No, take me to the start page</a></center>");
                resp.close();
            }
        }

        /**
         * Created inside the prototype, so the new instance is bound to the same enclosing Server.
         */
        public Action initClone() {
            return new ActionExit();
        }
    }

    /**
     * One route: an exact or prefix match on the request path, the mount path it maps to, and an
     * optional processor (null for the plain "static/" and favicon mappings).
     */
    public static class StaticMap {

        String prefix;
        String mount;
        boolean complete;
        TextProcessor processor;

        public StaticMap(String prefix, String mount, boolean complete, TextProcessor proc) {
            this.prefix = prefix;
            this.mount = mount;
            this.complete = complete;
            processor = proc;
        }

        /**
         * What a successful lookup returns: the mapped and decoded mount path, the mapping's
         * processor, and the server's shared session.
         */
        public static class MapResult<S extends Session> {

            public String mapped = null;
            public TextProcessor processor = null;
            public S session = null;
        }
    }

    public static interface TextProcessor {

        public void process(BufferedReader rd, Printer wr, Session s);
    }

    /**
     * Copies input line by line through printLine, which subclasses override to rewrite single
     * lines. An exception is printed to stderr and stops processing, leaving the lines already
     * written in the output.
     */
    public static class SimpleProcessor implements TextProcessor {

        public void printLine(Printer wr, String line) {
            wr.println(line);
        }

        @Override
        public void process(BufferedReader rd, Printer wr, Session s) {
            try {
                String l;
                while ((l = rd.readLine()) != null) {
                    printLine(wr, l);
                }
            } catch (Exception e) {
                System.err.println(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Called once, from the Server constructor, to create the single shared session.
     */
    public static interface NewSessionCallback<S extends Session> {

        public S initSession(Server server);
    }

    /**
     * Extends Action only to reuse parameter descriptors and query parsing; it can be neither
     * cloned nor executed. Its descriptors have no owning action, so their links must be built on
     * a page action passed in.
     */
    public static class Session extends Action {

        Action.IParamDescriptor bodyFontSize;

        public Session(Server server) {
            registerServer(server);
            // bodyFontSize is created with no owner, since getActionForNewPD returns null, and
            // starts at 10 because postProcessNewPD resets it.
            bodyFontSize = addIParamDescriptor("bodyFontSize", 10);
        }

        @Override
        public Action initClone() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void execute(ServerConnection conn) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        Action getActionForNewPD() {
            return null;
        }

        @Override
        void postProcessNewPD(ParamDescriptorBase d) {
            super.postProcessNewPD(d);
            // Without this reset, a new IParamDescriptor would keep its initial value 0 until the
            // first reset.
            d.reset();
        }

        /**
         * Builds decrease and increase links that keep all of a's own parameters and add
         * bodyFontSize set to the current size minus or plus one, clamped to 1..1000. With a size
         * of 1 the links carry 1 and 2, and with 1000 they carry 999 and 1000. For an action
         * "view" with k=3 and size 10, the decrease link is "/view?k=3&bodyFontSize=9" before
         * page-link encoding.
         */
        public String fontSizeChangeLinks(Action a) {
            int cv = bodyFontSize.getCurrentValue();
            int lv = cv - 1;
            int hv = cv + 1;
            if (lv < 1) {
                lv = 1;
            }
            if (hv > 1000) {
                hv = 1000;
            }
            return "<a href=\"" + bodyFontSize.getChangedLink(a, "" + lv) + "\">" + "" + "<img src=\""
                    + server.getTlink().encode("/static/icons/decfs16.png") + "\" border=\"0\" style=\"vertical-align:middle;\" alt=\"Decrease font size\"/>"
                    + "</a>" + "&nbsp;<a href=\"" + bodyFontSize.getChangedLink(a, "" + hv) + "\">"
                    + "<img src=\"" + server.getTlink().encode("/static/icons/incfs16.png") + "\" border=\"0\" style=\"vertical-align:middle;\" alt=\"Increase font size\"/>"
                    + "</a>";
        }
    }

    /**
     * Base for request handlers. The registered instance is a prototype: getClone makes the
     * per-request copy from initClone and copies only the prefix, session and server. Parameter
     * descriptors come from whatever initClone builds.
     */
    public static abstract class Action<S extends Session> {

        String name = null;
        String prefix = null;
        S session = null;
        Server server = null;

        final void registerServer(Server server) {
            this.server = server;
        }

        public Server getServer() {
            return server;
        }
        /**
         * Created on first use. The order in which descriptors are added is the order of their
         * parameters in generated links.
         */
        Vector<ParamDescriptor> pds = null;

        /**
         * The new descriptor's owner comes from getActionForNewPD, which is this action or null
         * for Session, and postProcessNewPD runs after it is stored.
         */
        public IParamDescriptor addIParamDescriptor(String name, int defv) {
            if (pds == null) {
                pds = new Vector();
            }
            IParamDescriptor ret = new IParamDescriptor(name, defv, getActionForNewPD());
            pds.add(ret);
            postProcessNewPD(ret);
            return ret;
        }

        public DParamDescriptor addDParamDescriptor(String name, double defv) {
            if (pds == null) {
                pds = new Vector();
            }
            DParamDescriptor ret = new DParamDescriptor(name, defv, getActionForNewPD());
            pds.add(ret);
            postProcessNewPD(ret);
            return ret;
        }

        public IAParamDescriptor addIAParamDescriptor(String name, int[] defv, boolean strict) {
            if (pds == null) {
                pds = new Vector();
            }
            IAParamDescriptor ret = new IAParamDescriptor(name, defv, getActionForNewPD(), strict);
            pds.add(ret);
            postProcessNewPD(ret);
            return ret;
        }

        public abstract Action initClone();

        void postProcessNewPD(ParamDescriptorBase d) {
        }

        Action getActionForNewPD() {
            return this;
        }

        public final Action getClone(S session) {
            Action ret = initClone();
            ret.prefix = prefix;
            ret.session = session;
            ret.server = server;
            return ret;
        }

        public boolean isSingle() {
            return false;
        }

        /**
         * Restores every descriptor to its default, so values never carry over from an earlier
         * request.
         */
        public void reset() {
            name = null;
            if (pds != null) {
                for (int i = 0; i < pds.size(); i++) {
                    pds.get(i).reset();
                }
            }
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Builds a link with every parameter at its current value, e.g. "/exit" for an action
         * without descriptors.
         */
        public String getLink() {
            return getLink((ParamDescriptor) null, null);
        }

        void appendActionLink(StringBuffer b) {
            b.append('/');
            b.append(prefix);
        }

        public S getSession() {
            return session;
        }

        /**
         * Chooses '?' or '&' by checking whether the buffer already contains a '?'. A null
         * newValue writes the parameter's current value.
         */
        void appendSingleParameter(StringBuffer b, ParamDescriptor param, String newValue) {
            if (b.indexOf("?") < 0) {
                b.append('?');
            } else {
                b.append('&');
            }
            b.append(param.getName());
            b.append('=');
            if (newValue == null) {
                b.append(param.getValueString());
            } else {
                b.append(newValue);
            }
        }

        /**
         * Writes every descriptor except changed with its current value, then changed with
         * newValue at the end. For a=1 and b=2, changing b to 5 gives "?a=1&b=5". A changed
         * descriptor that is not in pds, like the session font size, is still appended. Values are
         * written without URL encoding.
         */
        void appendActionParameters(StringBuffer b, ParamDescriptor changed, String newValue) {
            boolean paramAppended = false;
            if (pds != null && pds.size() > 0) {
                for (int i = 0; i < pds.size(); i++) {
                    ParamDescriptor pd = pds.get(i);
                    if (changed != null && changed == pd) {
                    } else {
                        if (paramAppended) {
                            b.append('&');
                        } else {
                            paramAppended = true;
                            b.append('?');
                        }
                        b.append(pd.getName());
                        b.append('=');
                        b.append(pd.getValueString());
                    }
                }
            }
            if (changed != null) {
                if (paramAppended) {
                    b.append('&');
                } else {
                    paramAppended = true;
                    b.append('?');
                }
                b.append(changed.getName());
                b.append('=');
                b.append(newValue);
            }
        }

        /**
         * Works like the single-change form, but every entry in changed is left out of the first
         * pass and appended afterwards in array order. newValue must be at least as long as
         * changed.
         */
        void appendActionParameters(StringBuffer b, ParamDescriptor[] changed, String[] newValue) {
            boolean paramAppended = false;
            if (pds != null && pds.size() > 0) {
                for (int i = 0; i < pds.size(); i++) {
                    ParamDescriptor pd = pds.get(i);
                    if (changed != null) {
                        boolean c = false;
                        for (int j = 0; j < changed.length; j++) {
                            if (changed[j] == pd) {
                                c = true;
                                break;
                            }
                        }
                        if (c) {
                            continue;
                        }
                    }
                    if (paramAppended) {
                        b.append('&');
                    } else {
                        paramAppended = true;
                        b.append('?');
                    }
                    b.append(pd.getName());
                    b.append('=');
                    b.append(pd.getValueString());
                }
            }
            if (changed != null) {
                for (int i = 0; i < changed.length; i++) {
                    if (paramAppended) {
                        b.append('&');
                    } else {
                        paramAppended = true;
                        b.append('?');
                    }
                    b.append(changed[i].getName());
                    b.append('=');
                    b.append(newValue[i]);
                }
            }
        }

        /**
         * Needs a registered server, because the path is passed through its page-link transformer.
         */
        public String getLink(ParamDescriptor changed, String newValue) {
            StringBuffer b = new StringBuffer();
            appendActionLink(b);
            appendActionParameters(b, changed, newValue);
            return server.tpagelink.encode(b.toString());
        }

        public String getLink(ParamDescriptor[] changed, String[] newValue) {
            StringBuffer b = new StringBuffer();
            appendActionLink(b);
            appendActionParameters(b, changed, newValue);
            return server.tpagelink.encode(b.toString());
        }

        /**
         * The first descriptor with a matching name parses the value, and the method returns true
         * even when parsing fails and the descriptor falls back to its default. A null name or no
         * descriptors returns false.
         */
        public boolean setParam(String name, String value) {
            if (pds != null && name != null) {
                for (int i = 0; i < pds.size(); i++) {
                    ParamDescriptor pd = pds.get(i);
                    if (name.equals(pd.getName())) {
                        pd.parse(value);
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        }

        public abstract void execute(ServerConnection conn);

        public void executeHead(ServerConnection conn) {
            conn.respondHTMLFull(null);
        }

        public static interface ParamDescriptor {

            String getName();

            String getValueString();

            void parse(String value);

            void reset();

            ParamDescriptor getClone(Action clonedA);

            String getChangedLink(String changedValue);

            String getChangedLink(Action a, String changedValue);
        }

        /**
         * action is the owner used for links and may be null, as for Session descriptors.
         */
        public abstract static class ParamDescriptorBase implements ParamDescriptor {

            final Action action;

            final String name;

            public ParamDescriptorBase(Action action, String name) {
                this.action = action;
                this.name = name;
            }

            @Override
            public String getChangedLink(String changedValue) {
                return getChangedLink((Action) null, changedValue);
            }

            /**
             * Exactly one of a and the owner must be non-null: both null gives
             * NullPointerException and both set gives UnsupportedOperationException. Owned
             * descriptors therefore use getChangedLink(value), and ownerless ones need an explicit
             * action.
             */
            @Override
            public String getChangedLink(Action a, String changedValue) {
                if (a == null && action == null) {
                    throw new NullPointerException();
                }
                if (a != null && action != null) {
                    throw new UnsupportedOperationException();
                }
                Action aa = (a == null) ? action : a;
                return aa.getLink(this, changedValue);
            }

            @Override
            public String getName() {
                return name;
            }
        }

        /**
         * Holds an int parameter. currentValue is 0 until the first reset, and input that cannot
         * be parsed, including null or an overflowing number, resets it to the default: "12" gives
         * 12, "abc" gives the default.
         */
        public static class IParamDescriptor extends ParamDescriptorBase {

            final int defaultValue;
            int currentValue = 0;

            public String getChangedLink(int newValue) {
                return getChangedLink("" + newValue);
            }

            public String getChangedLink(Action a, int newValue) {
                return getChangedLink(a, "" + newValue);
            }

            @Override
            public String getValueString() {
                return "" + currentValue;
            }

            @Override
            public ParamDescriptor getClone(Action clonedA) {
                return new IParamDescriptor(name, defaultValue, clonedA);
            }

            public IParamDescriptor(String name, int defaultValue, Action a) {
                super(a, name);
                this.defaultValue = defaultValue;
            }

            public int getCurrentValue() {
                return currentValue;
            }

            public void setCurrentValue(int v) {
                currentValue = v;
            }

            @Override
            public void reset() {
                currentValue = defaultValue;
            }

            @Override
            public void parse(String s) {
                try {
                    currentValue = Integer.parseInt(s);
                } catch (Exception e) {
                    reset();
                }
            }
        }

        /**
         * Holds a comma-separated int list. values starts as zeros with the defaults' length until
         * reset.
         */
        public static class IAParamDescriptor extends ParamDescriptorBase {

            int[] defaults;
            int[] values;
            boolean fixedSize;

            public IAParamDescriptor(String name, int[] defaultValues, Action a, boolean fixedSize) {
                super(a, name);
                defaults = defaultValues;
                values = new int[defaults.length];
                this.fixedSize = fixedSize;
            }

            /**
             * Returns the live array, so a caller that writes into it changes the descriptor's
             * state.
             */
            public int[] getCurrentValue() {
                return values;
            }

            public int[] getCurrentValueClone() {
                return U.clone(getCurrentValue());
            }

            /**
             * Joins the ints with commas, replacing index pos with posv. If pos equals the length,
             * posv is appended, and -1 replaces nothing. [1,2,3] with pos 1 and posv 9 gives
             * "1,9,3", with pos 3 and posv 4 it gives "1,2,3,4", and an empty array with pos 0
             * gives "4".
             */
            public static String getValueString(int[] a, int pos, int posv) {
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < a.length; i++) {
                    if (i != 0) {
                        b.append(',');
                    }
                    if (i == pos) {
                        b.append(posv);
                    } else {
                        b.append(a[i]);
                    }
                }
                if (pos == a.length) {
                    if (a.length > 0) {
                        b.append(',');
                    }
                    b.append(posv);
                }
                return b.toString();
            }

            public String getValueString() {
                return getValueString(values, -1, -1);
            }

            public String getValueString(int pos, int newV) {
                return getValueString(values, pos, newV);
            }

            public String getValueString(int append) {
                return getValueString(values, values.length, append);
            }

            public String getChangedLink(int[] newValues) {
                return getChangedLink(getValueString(newValues, -1, 0));
            }

            /**
             * In fixed-size mode the length stays that of the defaults: for three defaults, "4,5"
             * gives [4,5,0] and "1,2,3,4" gives [1,2,3]. Otherwise the length follows the input,
             * so "7,8" gives [7,8] and an empty string gives an empty array. Any bad token, or a
             * null input, resets to the defaults.
             */
            @Override
            public void parse(String s) {
                try {
                    StringTokenizer tok = new StringTokenizer(s, ",");
                    if (fixedSize) {
                        for (int i = 0; i < values.length; i++) {
                            if (tok.hasMoreTokens()) {
                                values[i] = Integer.parseInt(tok.nextToken());
                            } else {
                                values[i] = 0;
                            }
                        }
                    } else {
                        IntVector v = new IntVector();
                        while (tok.hasMoreTokens()) {
                            v.add(Integer.parseInt(tok.nextToken()));
                        }
                        values = v.toArray();
                    }
                } catch (Exception e) {
                    reset();
                }
            }

            @Override
            public void reset() {
                // A variable-length parse may have changed the array length; otherwise the
                // existing array is overwritten in place, so references obtained from
                // getCurrentValue see the reset.
                if (defaults.length != values.length) {
                    values = U.clone(defaults);
                } else {
                    for (int i = 0; i < defaults.length; i++) {
                        values[i] = defaults[i];
                    }
                }
            }

            @Override
            public ParamDescriptor getClone(Action clonedA) {
                // The clone receives the same defaults array reference, and its values start as
                // zeros until reset.
                return new IAParamDescriptor(name, defaults, clonedA, fixedSize);
            }
        }

        /**
         * Holds a double parameter. The link text uses Java's double formatting, e.g. 0.5 gives
         * "0.5" and 0.00001 gives "1.0E-5", which parse accepts back. Failures reset to the
         * default.
         */
        public static class DParamDescriptor extends ParamDescriptorBase {

            final double defaultValue;
            double currentValue = 0;

            public String getChangedLink(double newValue) {
                return getChangedLink("" + newValue);
            }

            @Override
            public String getValueString() {
                return "" + currentValue;
            }

            public DParamDescriptor(String name, double defaultValue, Action a) {
                super(a, name);
                this.defaultValue = defaultValue;
            }

            public double getCurrentValue() {
                return currentValue;
            }

            public void setCurrentValue(double v) {
                currentValue = v;
            }

            @Override
            public void reset() {
                currentValue = defaultValue;
            }

            @Override
            public void parse(String s) {
                try {
                    currentValue = Double.parseDouble(s);
                } catch (Exception e) {
                    reset();
                }
            }

            @Override
            public ParamDescriptor getClone(Action clonedA) {
                return new DParamDescriptor(name, defaultValue, clonedA);
            }
        }
    }

    public static interface Request {

        boolean isEmbedRequired();

        String getRequestURI();

        String getMethod();

        boolean isHead();

        boolean isGet();
    }

    public static abstract interface Response {

        public void sendRedirect(String target);

        public void setCSS(String url);

        public void setTitle(String title);

        public void sendError(int code, String msg);

        public void setContentType(String contentType);

        public PrintWriter getWriter();

        public OutputStream getOutputStream();

        public void close();
    }

    /**
     * Writes straight to the socket and follows a one-way state order: constructed, then ctypeset
     * via setContentType, then streamRequested via getWriter or getOutputStream, then closed.
     * Calls out of order throw IllegalStateException. Headers are only the status line and
     * Content-type, so under HTTP/1.0 the body ends when the connection closes.
     */
    public static class ResponseFromSocket implements Response {

        enum states {

            constructed, ctypeset, closed, streamRequested;
        };
        Log log = LogFactory.getLog(ResponseFromSocket.class);
        OutputStream out;
        String contentType = null;
        states state;
        PrintWriter w = null;
        public static final String ctypeTextHtml = "text/html";

        public ResponseFromSocket(Socket s) throws Exception {
            out = s.getOutputStream();
            state = states.constructed;
        }

        /**
         * Only valid before anything has been written. It sends a normal 200 HTML page whose meta
         * refresh and link point to target, inserted as given, and then closes the response.
         */
        @Override
        public void sendRedirect(String target) {
            if (state != states.constructed) {
                throw new IllegalStateException("State is " + state);
            }
            setContentType(ResponseFromSocket.ctypeTextHtml);
            PrintWriter pw = getWriter();
            pw.print("<HTML>\n"
                    + "<HEAD>\n"
                    + "<TITLE>"
                    + "Redirect to start page"
                    + "</TITLE>\n"
                    + "<META HTTP-EQUIV=\"Refresh\" CONTENT=\"0; URL="
                    + target
                    + "\">"
                    + "</HEAD>\n"
                    + "<BODY>"
                    + "You are being redirected to <A HREF=\""
                    + target
                    + "\">"
                    + target
                    + "</A>"
                    + "</BODY>"
                    + "</HTML>");
            close();
        }

        @Override
        public void setCSS(String url) {
        }

        @Override
        public void setTitle(String title) {
        }

        /**
         * Only valid from the constructed state. It writes just "code msg" with no status line or
         * headers, e.g. "404 Not found", and then closes the response.
         */
        @Override
        public void sendError(int code, String msg) {
            if (state != states.constructed) {
                throw new IllegalStateException("State is " + state);
            }
            try {
                PrintWriter w = constructPW();
                w.print(code);
                w.print(' ');
                w.println(msg);
                close();
            } catch (UnsupportedEncodingException e) {
                if (log.isErrorEnabled()) {
                    log.error("Exception", e);
                }
            }
        }

        @Override
        public void setContentType(String contentType) {
            this.contentType = contentType;
            state = states.ctypeset;
        }

        /**
         * Autoflush is on, so println flushes while print alone does not; close flushes the stored
         * writer.
         */
        PrintWriter constructPW() throws UnsupportedEncodingException {
            return new PrintWriter(new OutputStreamWriter(out, "8859_1"), true);
        }

        /**
         * Each response gets at most one writer or stream, because this moves the state away from
         * ctypeset. The writer is kept in w so close can flush it.
         */
        @Override
        public PrintWriter getWriter() {
            if (state != states.ctypeset) {
                throw new IllegalStateException("State is " + state);
            }
            try {
                state = states.streamRequested;
                w = constructPW();
                w.print("HTTP/1.0 200 OK\r\n");
                w.print("Content-type: ");
                w.print(contentType);
                w.print("\r\n\r\n");
                return w;
            } catch (UnsupportedEncodingException ex) {
                if (log.isErrorEnabled()) {
                    log.error("Exception", ex);
                }
                return null;
            }
        }

        /**
         * The header bytes use the platform default charset. If writing fails, the response is
         * closed and null is returned.
         */
        @Override
        public OutputStream getOutputStream() {
            if (state != states.ctypeset) {
                throw new IllegalStateException("State is " + state);
            }
            state = states.streamRequested;

            try {
                out.write("HTTP/1.0 200 OK\r\n".getBytes());
                out.write("Content-type: ".getBytes());
                out.write(this.contentType.getBytes());
                out.write("\r\n\r\n".getBytes());
                return out;
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("Exception", e);
                }
                this.close();
                return null;
            }
        }

        /**
         * Flushes any writer and then flushes and closes the socket's output stream, which also
         * closes the socket. An IOException is only logged, and the state becomes closed either
         * way.
         */
        @Override
        public void close() {
            try {
                if (w != null) {
                    w.flush();
                    w.close();
                }
                out.flush();
                out.close();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("Exception", e);
                }
            }
            state = states.closed;
        }
    }

    /**
     * Reads only the request line: "GET /static/style.css HTTP/1.1" gives method "GET", get true
     * and req "static/style.css". Headers are not read. An empty or missing line makes tokenizing
     * fail, and the error is logged and rethrown.
     */
    public static class RequestFromSocket implements Request {

        Log log = LogFactory.getLog(RequestFromSocket.class);
        String method;
        boolean head;
        boolean get;
        String req;

        public RequestFromSocket(Socket sock) throws Exception {

            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "8859_1"));
                String request = in.readLine();
                if (log.isDebugEnabled()) {
                    log.debug("Request received: " + request);
                }
                StringTokenizer tok = new StringTokenizer(request);
                method = tok.nextToken();
                get = method.equals("GET");
                head = method.equals("HEAD");
                req = tok.nextToken();
                while (req.startsWith("/")) {
                    req = req.substring(1);
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Error processing request", e);
                }
                throw e;
            }
        }

        @Override
        public boolean isEmbedRequired() {
            // Socket requests never ask for embedded output.
            return false;
        }

        @Override
        public String getRequestURI() {
            return req;
        }

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public boolean isGet() {
            return get;
        }

        @Override
        public boolean isHead() {
            return head;
        }
    }
}
