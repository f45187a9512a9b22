/*
 * Resolves a named location string to a TemplateSet and builds that set on first use, and also
 * offers static helpers that read templates from a URL or from a string of molecule data. The
 * nested TemplateSetLoader turns the location into a URL: a URL as given, then a classpath
 * resource, then a path relative to the code base, then a dot file. For a file URL it walks the
 * disk and builds nested sets from directories and known molecule files. Editable locations accept
 * new templates and save them in mrv format, and compareTo puts indexed locations first.
 */
package beldetia.marvin.sketch.templates;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.util.Environment;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class TemplateSetLocation implements Comparable<TemplateSetLocation> {

    /**
     * A value of -1 means no position has been assigned, and compareTo sorts such locations after
     * every indexed one.
     */
    private int index = -1;

    private String name;

    private String location;

    /**
     * Built on first use by getTemplateSet or initTemplateSet; isValidTemplateSet sets it back to
     * null, which discards any loaded set.
     */
    private TemplateSet templateSet = null;

    private boolean editable = false;

    /**
     * Extensions accepted by isKnownFormat: the library's molfile formats plus "t".
     */
    private static ArrayList<String> knownMoleculeExtensions;

    static {
        knownMoleculeExtensions = new ArrayList<String>(Arrays.asList(MFileFormatUtil.getMolfileFormats()));
        knownMoleculeExtensions.add("t");
    }

    public TemplateSetLocation(String name, String location) {
        this(name, location, false);
    }

    public TemplateSetLocation(String name, String location, boolean editable) {
        this.name = name;
        this.location = location;
        this.editable = editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The reader is chosen by suffix: ".csmol" or ".t" are read as csmol, ".mrv" or a name ending
     * in "mytemplates" as mrv, and anything else lets MolImporter detect the format. A missing
     * file yields an empty list silently, while other I/O errors, including a malformed URL, are
     * printed and the templates read so far are returned.
     */
    public static ArrayList<Template> importTemplates(String location, int maxCount) throws TemplateIOException {
        ArrayList<Template> templates = new ArrayList<Template>();
        try {
            URL url = new URL(location);
            if (location.endsWith(".csmol") || location.endsWith(".t")) {
                readMoleculeStream("csmol", maxCount, templates, url);
            } else if (location.endsWith(".mrv") || location.endsWith("mytemplates")) {
                readMoleculeStream("mrv", maxCount, templates, url);
            } else {
                readMoleculeStream(maxCount, templates, url);
            }
        } catch (FileNotFoundException e1) {
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return templates;
    }

    /**
     * Reads until the importer returns null or maxCount templates have been added; if the stream
     * cannot be opened in the given format, nothing is added.
     */
    private static void readMoleculeStream(String format, int maxCount, ArrayList<Template> templates, URL url) throws IOException {
        MRecordImporter importer;
        Molecule m = null;
        try {
            importer = new MRecordImporter(new MolInputStream(url.openStream(), format), null);
        } catch (MolFormatException e) {
            return;
        }
        int i = 0;
        while (i < maxCount) {
            // on a parse error the previously read molecule is kept in m
            try {
                m = importer.readMol(null);
            } catch (MRecordParseException e) {
                e.printStackTrace();
            }
            if (m == null) {
                break;
            }
            templates.add(Template.createTemplate(m));
            ++i;
        }
    }

    /**
     * The read happens before the count check, so with maxCount 2 a third molecule is read and
     * then dropped.
     */
    private static void readMoleculeStream(int maxCount, ArrayList<Template> templates, URL url) throws IOException {
        MolImporter importer = new MolImporter(url.openStream());
        int i = 0;
        Molecule m;
        while ((m = importer.read()) != null && i < maxCount) {
            ++i;
            templates.add(Template.createTemplate(m));
        }
    }

    /**
     * Each document in the string becomes one template built from its main molecule graph. An
     * empty string returns an empty list without parsing, and on a parse error the templates built
     * so far are returned.
     */
    public static ArrayList<Template> convertToTemplates(String str) throws TemplateIOException {
        ArrayList<Template> templates = new ArrayList<Template>();
        if ("".equals(str)) {
            return templates;
        }
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(str.getBytes());
            MolInputStream mis = new MolInputStream(stream, null, null, null);
            MRecordImporter importer = new MRecordImporter(mis,"Xsg,S");
            MDocument doc;
            while((doc = importer.readDoc()) != null) {
                templates.add(Template.createTemplate((Molecule)doc.getMainMoleculeGraph()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MRecordParseException e) {
            e.printStackTrace();
        }
        return templates;
    }

    public static String getValidPath(String urlString) {
        try {
            URL url = new URL(urlString);
            File file = new File(url.getFile());
            return url.getProtocol() + ":" + file.getPath();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    /**
     * Loads on the first call and applies the editable flag. If the location cannot be resolved,
     * createTemplateSet stores an empty set before throwing, so a later call returns that empty
     * set without trying again.
     */
    public TemplateSet getTemplateSet() {
        if (templateSet == null) {
            createTemplateSet();
            templateSet.setEditable(editable);
        }
        return templateSet;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Uses a fresh loader, so checking may create an empty dot file as a side effect of resolving
     * the location.
     */
    public boolean isValidTemplateSet() {
        initTemplateSet();
        boolean isValidSet = new TemplateSetLoader(location).isValidURL();
        templateSet = null;
        return isValidSet;
    }
    
    /**
     * The loader must resolve a URL before load can fill its set, and the set is then renamed to
     * this location's display name.
     */
    private void createTemplateSet() {
        TemplateSetLoader loader = new TemplateSetLoader(location);
        if (loader.isValidURL()) {
            loader.load();
            templateSet = loader.getSet();
            templateSet.setName(name);
        } else {
            initTemplateSet();
            throw new TemplateIOException(null, location);
        }
    }

    /**
     * Creates an empty set only when none exists, so templates loaded earlier are kept.
     */
    private void initTemplateSet() {
        if (templateSet == null) {
            templateSet = new TemplateSet(location);
            templateSet.setName(name);
            templateSet.setLocation(location);
        }   
    }

    /**
     * Ignored unless editable; replaces the templates of the current set, or of a new empty one,
     * without loading from the location.
     */
    public void setTemplates(ArrayList<Template> templates) {
        if (!editable) {
            return;
        }
        initTemplateSet();
        templateSet.setTemplates(templates);
    }

    /**
     * Does nothing unless editable. Every template is written in mrv format to the
     * "marvin.mytemplates" dot file whatever this object's location is, and getTemplateSet may
     * first load the set.
     */
    public void save() throws IOException {
        if (!editable) {
            return;
        }
        OutputStream os = DotfileUtil.create("marvin.mytemplates");
        TemplateSet ts = getTemplateSet();
        MolExporter me = new MolExporter(os, "mrv");
        for (Template t : ts.getTemplates()) {
            me.write(t.getMolecule());
        }
        me.close();
        os.close();
    }

    /**
     * With indexes 2 and 5 the result is -3; with -1 against 0 it is 1, so unindexed locations
     * sort last; with equal indexes the names decide.
     */
    public int compareTo(TemplateSetLocation o) {
        int diff;
        if (index == o.index) {
            diff = getName().compareTo(o.getName());
        } else {
            if (index == -1) {
                diff = 1;
            } else if (o.index == -1) {
                diff = -1;
            } else {
                diff = index - o.index;
            }

        }
        return diff;
    }

    /**
     * Takes the text after the last dot of the whole path and matches it case-sensitively; a path
     * with no dot is never a known format.
     */
    private static boolean isKnownFormat(File file) {
        int index = file.getPath().lastIndexOf(".");
        return index == -1 ? false : knownMoleculeExtensions.contains(file.getPath().substring(index + 1));
    }

    /**
     * Resolves the identifier to a URL when constructed and fills its TemplateSet only when load
     * is called.
     */
    private static class TemplateSetLoader {

        private URL url;

        private TemplateSet set;

        TemplateSetLoader(String identifier) {
            url = getURL(identifier);
            set = new TemplateSet(identifier);
        }

        public TemplateSet getSet() {
            return set;
        }

        /**
         * A string that parses as a URL is used as it is; only a malformed one falls through to
         * resource, code-base and dot-file lookup in that order.
         */
        private static URL getURL(String identifier) {
           URL url;
           try {
               url = new URL(identifier);
           } catch (MalformedURLException e) {
               url = getResourceURL(identifier);
               if (url == null) {
                   url = getDotFileURL(identifier);
               }
           }
           return url;
        }

        /**
         * The classpath lookup needs a leading slash so it resolves from the root, while the
         * code-base lookup strips it so the path is relative to the base.
         */
        private static URL getResourceURL(String identifier) {
            URL url = null;
            url = TemplateSetLoader.class.getResource(identifier.startsWith("/") ? identifier : "/" + identifier);
            if (url == null) {
                URL baseUrl = Environment.getCodeBase();
                if (baseUrl != null) {
                    try {
                        url = new URL(baseUrl, identifier.startsWith("/") ? identifier.substring(1) : identifier);
                    } catch (MalformedURLException e) {
                    }
                }
            }
            return url;
        }

        /**
         * An existing dot file is returned as is; otherwise, unless Environment.UNTRUSTED is set,
         * an empty file is created, so a new location resolves to an empty file. Null is returned
         * when creation fails or is not allowed.
         */
        private static URL getDotFileURL(String identifier) {
            File file = DotfileUtil.getDotFile(identifier);
            if (file.exists()) {
                try {
                    return file.toURL();
                } catch (MalformedURLException e) {
                    return null;
                }
            } else if (!Environment.UNTRUSTED) {
                try {
                    // On a first start the settings folder may not exist yet.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    return file.toURL();
                } catch (IOException e) {
                   return null;
                }
            }
            return null;
        }

        public boolean isValidURL() {
            return url != null;
        }

        /**
         * Only file URLs are walked on disk; for other protocols the set just gets a name and
         * location and no templates here.
         */
        public void load() {
            if (!isValidURL()) {
                return;
            }
            if (url.getProtocol().equals("file")) {
                File dir = new File(url.getFile());
                processFile(dir, set);
            } else {
                set.setName(url.getFile());
                set.setLocation(url.toString());
            }
        }

        /**
         * A directory becomes a container set with no templates of its own and always returns
         * true, and each entry is kept only if it is itself a directory or a file with a known
         * extension. Child sets reuse the root set's identifier.
         */
        private boolean processFile(File file, TemplateSet ts) {
            if (file.isDirectory()) {
                ts.setName(file.getName());
                ts.setLocation(url.getProtocol() + ":" + file.getPath());
                ts.setContainsTemplates(false);
                ArrayList<TemplateSet> sets = new ArrayList();
                ts.setTemplateSets(sets);
                for (File subfile : file.listFiles()) {
                    TemplateSet subts = new TemplateSet(set.getIdentifier());
                    if (processFile(subfile, subts)) {
                        sets.add(subts);
                    }
                }
                return true;
            }
            ts.setName(file.getName());
            ts.setLocation(url.getProtocol() + ":" + file.getPath());
            return isKnownFormat(file);
        }

    }
}
