/*
 * Runs a single import with OCR correction as a TimeLimitedTask function; any exception goes into
 * slot 0 of the caller's array and null is returned.
 */
package beldetia.marvin.io.formats.name.nameimport.document;

import beldetia.marvin.io.formats.name.nameexport.TimeLimitedTask;

class ExtractorClosure implements TimeLimitedTask.Function {
    final String name;
    final Exception[] thrown;
    final Extractor extractor;

    ExtractorClosure(Extractor extractor, String name, Exception[] thrown) {
        this.extractor  = extractor;
        this.name = name;
        this.thrown = thrown;
    }

    public Object run() {
        try {
            return extractor.importRawNameNoTimeout(name);
        } catch(Exception e) {
            thrown[0] = e;
            return null;
        }
    }
}
