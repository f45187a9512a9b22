package beldetia.marvin.io.formats.name.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;

/**
 * HashMap that is automatically backed up to a file
 */
public abstract class CachedMap<K,V> {

	/**
	 * The same file is read when the cache loads and appended to for each new key. Each entry is
	 * one line: key text, a tab, then value text.
	 */
	private final File cacheFile;
	/**
	 * Cache is loaded from the backing file on construction
	 */
	private HashMap<K, V> cache = null;
	
	private Writer cacheWriter;
	
	/**
	 * Implements the mapping used in this instance of the cache 
	 */
	public abstract V compute(K key) throws Exception;

	/**
	 * Default behavior is to convert keys with the toString() method.
	 * Override if custom conversion is needed.
	 */
	public String representKey(K key) {
		return key.toString();
	}
	
	/**
	 * Default behavior is to the toString() method of the value.
	 * Override if custom conversion is needed.
	 */
	public String representValue(V value) {
		//Using String.valueOf instead of toString, as value can be null.
		return String.valueOf(value);
	}

    /**
     * Builds a key object from its text representation.
     * Used to read cache from the backing file.
     * @param rep The text representation of the key
     */
    public abstract K parseKey(String rep);

    /**
     * Builds a value object from its text representation.
     * Used to read cache from the backing file.
     * @param rep The text representation of the value
     */
    public abstract V parseValue(String rep);

    /**
     * Creates a cache backed up to the given file
     * @param cacheFile backup file can nonexisting or already created
     */
    public CachedMap(File cacheFile) {
    	this.cacheFile = cacheFile;
        loadCache();
    }

    /**
     * Gets the value associated with the given key
     * The result of this call is computed only at the first use,
     * afterwards it is cached.
     * @return mapping of the key
     */
    public synchronized V get(K key) {
    	if (cache == null) {
    		loadCache();
    	}
    	// A null from HashMap.get can mean either no entry or a stored null. containsKey tells
    	// these apart, so null results are cached too and compute runs only once per key.
    	V cachedValue = cache.get(key);
    	if (cachedValue != null) {
    		//Mapped to non-null value.
    		return cachedValue;
    	} else if (cache.containsKey(key)) {
    		//Mapped to null value.
    		return cachedValue;
    	} else {
    		//This key was not cached yet.
    		//As an exception can be thrown, the value is prepared before storing.
    		V newValue;
			try {
				// If compute throws, nothing is stored or written. A later get for the same key
				// calls compute again.
				newValue = compute(key);
			} catch (Exception e) {
				//Storing the exceptional result is implementation-dependent.
				return null;
			}
    		cache.put(key, newValue);

            try {
				// loadCache splits each line at the first tab and reads line by line. A key text
				// containing a tab, or either text containing a line break, does not read back as
				// the same entry.
				cacheWriter.append(representKey(key)+"\t"+representValue(newValue)+"\n");
				// Each entry is flushed at once so the file keeps pace with the map even though
				// the writer is never closed here.
				cacheWriter.flush();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return newValue;
    	}
    }

    /**
     * Reads the backup file into the cache
     */
    private void loadCache() {
        //New empty cache is filled with contents.
        cache = new HashMap<>();
        BufferedReader cacheReader = null;
        try {
        	//Reading of the cache.
            cacheReader = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile), "UTF-8"));
            String line;
            while ((line = cacheReader.readLine()) != null) {
            	
            	// Only the first tab separates key from value, so the value text may itself
            	// contain tabs.
            	int separatorIndex = line.indexOf('\t');
            	if (separatorIndex == -1) {
            		// Any line without a tab stops the whole load, and an empty line counts as
            		// such a line.
            		throw new RuntimeException("Invalid cache line: "+line);
            	}
            	String keyRep = line.substring(0, separatorIndex);
            	String valueRep = line.substring(separatorIndex + 1);
            	K key = parseKey(keyRep);
            	V value = parseValue(valueRep);
            	cache.put(key, value);
            }
            //If the cache does not exist yet.
		} catch (FileNotFoundException e) {
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
        // The reader stays null when the file does not exist yet, which gives an empty cache.
        if (cacheReader != null) {
			try {
				cacheReader.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
        // The writer is opened in append mode, which creates the file if it is absent.
        prepareAddingToCacheFile();
    }

    /**
     * Prepares a writer that is appending to the cache file.
     */
    private void prepareAddingToCacheFile() {
        try {
        	//Writing appending to cache.
			cacheWriter = new OutputStreamWriter(new FileOutputStream(cacheFile, true), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }
    
	public static abstract class CachedStringMap extends CachedMap<String, String> {

		public CachedStringMap(File cacheFile) {
			super(cacheFile);
		}

		@Override
		public String parseKey(String rep) {
			return rep;
		}

		@Override
		public String parseValue(String rep) {
			// "null" is what representValue writes for a null value, so it maps back to null. A
			// real string value "null" also reads back as null.
			if (rep.equals("null")) {
				return null;
			} else {
				return rep;
			}
		}
	}

}
