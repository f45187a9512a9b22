package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the error types a fixer class can fix. Read at run time by the fixer registry.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Fixes {

    /**
     * The error types fixed by the annotated fixer.
     */
    StructureCheckerErrorType[] value();
}
