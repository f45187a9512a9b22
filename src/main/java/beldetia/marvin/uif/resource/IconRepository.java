package beldetia.marvin.uif.resource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

/**
 * An icon repository. Can be used to locate icons by a String key or URI.
 */
public final class IconRepository {

    /**
     * INSTANCE must be created before the static block runs, because setDefaultFactory writes into
     * it; reversing the order would throw a NullPointerException during class initialisation.
     */
    private static final IconRepository INSTANCE = new IconRepository();
    static {
        setDefaultFactory(new ClassLoaderIconFactory());
    }

    private Map<String, Factory> repositories;
    private Map<String, Icon> iconCache;
    private Factory defaultRepository;

    private IconRepository() {
        repositories = new HashMap<String, Factory>();
        iconCache = new HashMap<String, Icon>();
    }

    /**
     * Unlike the other static methods this one is not synchronized, so a registration made while
     * getIcon runs is not guarded by the class lock.
     */
    public static void addRepository(final String scheme, final Factory repository) {
        if (scheme == null || scheme.length() == 0) {
            // An empty scheme is rejected too, even though the message mentions only null.
            throw new NullPointerException("Scheme must not be null");//NOI18N
        }
        
        if (repository == null) {
            throw new NullPointerException("Repository must not be null");//NOI18N
        }

        INSTANCE.repositories.put(scheme, repository);
    }

    public static synchronized void setDefaultFactory(final Factory repository) {
        INSTANCE.defaultRepository = repository;
    }
    
    /**
     * Results are cached per exact ref string, null included, so a missing icon is looked up only
     * once; " a" and "a" are cached separately.
     */
    public static synchronized Icon getIcon(final String ref) {
        if (ref == null || ref.trim().length() == 0) {
            return null;
        }

        // containsKey is checked rather than the value from get, because a cached null means the
        // lookup already failed and must not be repeated.
        if (INSTANCE.iconCache.containsKey(ref)) {
            return INSTANCE.iconCache.get(ref);
        }

        /*
         * Determine set schema.
         * If we don't have an URL as a key, then it should be mapped to the 
         * default schema.
         */
        final URI uri;
        try {
            uri = new URI(ref);
        } catch (URISyntaxException exc) {
            Logger.getLogger(IconRepository.class.getName()).log(Level.WARNING, "Invalid icon uri: " + ref);//NOI18N
            return null;
        }
        Icon result;
        // A ref without a scheme, such as "icons/a.png", has a null scheme, finds no registered
        // factory and falls back to the default factory.
        Factory repo = INSTANCE.repositories.get(uri.getScheme());
        if (repo == null) {
            repo = INSTANCE.defaultRepository;
        }

        // The factory receives the full ref including its scheme, not just the scheme-specific
        // part.
        result = repo.getIcon(ref);

        INSTANCE.iconCache.put(ref, result);

        return result;
    }

    public interface Factory {

        /**
         * Returns the Icon represented by the key, or null if not found.
         * @param ref
         * @return Icon or null
         */
        Icon getIcon(String ref);

    }

}
