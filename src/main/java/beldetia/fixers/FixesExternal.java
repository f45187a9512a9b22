package beldetia.fixers;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the error codes of external checkers (results of the EXTERNAL error type) that a fixer
 * class can fix. Read at run time by the fixer registry.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FixesExternal {

    /**
     * The external error codes fixed by the annotated fixer.
     */
    String[] value();
}
