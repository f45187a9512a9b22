/*
 * Builds and caches one ECFPImpl descriptor from an XML-like config string, filling the
 * ECFPParameters and metric that ECFPImpl and the inherited distance code rely on. SimpleParser
 * receives the whole string as one line and reports each tag to the ParseCFG callback. That
 * callback tracks whether it is inside ecfpparams or metric and stores the file path, inline XML
 * and metric name it meets. getDescriptor_0 then chooses the parameter source, sets the metric
 * enum, and records a normalized config string and a readable summary.
 */
package beldetia.clustering.boundary;

import beldetia.clustering.tools.simplexml.parse.Callback;
import beldetia.clustering.tools.simplexml.parse.SimpleNode;
import beldetia.clustering.tools.simplexml.parse.SimpleParser;
import beldetia.descriptors.ECFPParameters;

import java.io.File;
import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ECFPDFactory extends BinaryFPFactory {
    Log log = LogFactory.getLog(ECFPDFactory.class);
    String cfg = null;
    String summary = null;
        
    /**
     * Parameter set read by ECFPImpl when generating fingerprints; null before the first
     * successful build.
     */
    ECFPParameters cfp = null;
    
    
    public ECFPDFactory(){
        if (log.isDebugEnabled())
            log.debug("Factory constructed.");
    }
    /**
     * Cached after the first successful build; any cfg passed to later calls has no effect.
     */
    ECFPImpl lastdesc = null;
    public ComparableDescriptor getDescriptor(String cfg)
    {
        try{
            if (lastdesc==null)
                lastdesc = getDescriptor_0(cfg);
            return lastdesc;
        }catch (Exception e){
            if (log.isErrorEnabled())
                log.error("Exception parsing cfg " + cfg, e);
            return null;
        }
    }

    /**
     * Returns null if getDescriptor has not yet succeeded.
     */
    public LinearDescriptor getLinearDescriptor()
    {
        return lastdesc;
    }

    ECFPImpl getDescriptor_0(String cfg)throws ParseException
    {
        if (log.isDebugEnabled())
            log.debug("getDescriptor() called; cfg: " + cfg);

        ParseCFG p = new ParseCFG();
        SimpleParser pars = new SimpleParser(p);
        if (cfg == null){
            this.cfg = "";
        }else{
            pars.lineRead(cfg);
            pars.eof();
        }
        // configfile wins over xmlparameters when both are present; default parameters apply when
        // neither is.
        if (p.cfparamsfile != null){
            if (log.isTraceEnabled())
                log.trace("Initialize ECFPParameters from file " + p.cfparamsfile);
            File f = new File(p.cfparamsfile);
            cfp = new ECFPParameters(f);
        }else if (p.cfparamsxml != null){
            if (log.isTraceEnabled())
                log.trace("Initialize ECFPParameters from XML content " + p.cfparamsxml);
            cfp = new ECFPParameters(p.cfparamsxml);
        }else{
            if (log.isTraceEnabled())
                log.trace("Initialize default ECFPParameters");
            cfp = new ECFPParameters();
        }
        summary = "ECFP fingerprint; metric: ";
        if (p.metric==null){
            if (log.isTraceEnabled())
                log.trace("Default: ");
            // Writes the metric into the factory, where every ECFPImpl built from it reads the
            // metric when computing distances.
            this.m = BinaryFPImpl.metrics.tanimoto;
            summary += "default ";
        }else{
            // Names must match an enum constant exactly, otherwise valueOf throws and
            // getDescriptor returns null.
            this.m = BinaryFPImpl.metrics.valueOf(p.metric);
            summary += p.metric + " ";
        }
        // For example, metric euclid yields "ECFP fingerprint; metric: euclid euclid", and no
        // metric yields "ECFP fingerprint; metric: default tanimoto".
        summary += m.toString();
        
        // The stored config is the parser's rebuilt form, not the caller's original text.
        this.cfg = p.toString();
        
        return new ECFPImpl(this) ;
    }

    public String getConfigString()
    {
        return cfg;
    }
    public String getSummaryString()
    {
        return summary;
    }

    /*
     * Reads a config of the form
     * <ecfpparams><configfile>...</configfile> or <xmlparameters>...</xmlparameters></ecfpparams>
     * <metric>...</metric>
     * where a missing metric means tanimoto.
     */
    class ParseCFG implements Callback
    {

        String cfparamsfile = null;
        String cfparamsxml = null;
        String metric = null;

        /**
         * Parser state: 0 outside any tag, 1 within ecfpparams, 2 within metric.
         */
        int pos = 0;

        public void nodeOpened(SimpleNode node, SimpleNode parent)
        {
            if (log.isTraceEnabled())
                log.trace("nodeOpened. node: " + node.getName() + " nodedata: " + node.getData() + " parent: " + ((parent==null)?"null":parent.getName()));
            // Opening tags are validated only at top level; children of ecfpparams or metric do
            // not change the state.
            switch (pos){
            case 0:
                if (parent != null)
                    throw new UnsupportedOperationException("node: " + node.getName() + " parent: " + parent.getName());
                if (node.getName().equals("ecfpparams")){
                    pos = 1;
                }else if (node.getName().equals("metric")){
                    pos = 2;
                }else
                    throw new UnsupportedOperationException("Unknown tag: " + node.getName());
                break;
            }
        }
            
        public void nodeClosed(SimpleNode node, SimpleNode parent)
        {
            if (log.isTraceEnabled())
                log.trace("nodeClosed. node: " + node.getName() + " nodedata: " + node.getData() + " parent: " + ((parent==null)?"null":parent.getName()));
            switch (pos){
            case 0:
                // Reaching a close while at top level means no recognized tag was open.
                throw new UnsupportedOperationException();
            case 1:
                // Values are taken from a child when it closes; any other close, usually the
                // closing ecfpparams, returns the state to 0.
                if (node.getName().equals("configfile")){
                    cfparamsfile = node.getData();
                }else if (node.getName().equals("xmlparameters")){
                    cfparamsxml = node.getData();
                }else
                    pos = 0;
                break;
            case 2:
                metric = node.getData();
                pos = 0;
                break;
            }
        }

        public String toString()
        {
            StringBuffer b = new StringBuffer();
            b.append("<ecfpparams>");
            if (cfparamsfile != null){
                b.append("<configfile>");
                b.append(cfparamsfile);
                b.append("</configfile>");
            }else if (cfparamsxml != null){
                b.append("<xmlparameters>");
                b.append(cfparamsxml);
                b.append("</xmlparameters>");
            }
            b.append("</ecfpparams>");
            b.append("<metric>");
            b.append(metric);
            b.append("</metric>");
            return b.toString();
        }


        public void error(String msg)
        {
            // Reports parse errors as unchecked exceptions, which getDescriptor converts to a null
            // result.
            throw new UnsupportedOperationException("Error parsing config: " + msg);
        }
    }
 }
