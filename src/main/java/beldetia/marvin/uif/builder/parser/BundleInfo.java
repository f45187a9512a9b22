package beldetia.marvin.uif.builder.parser;

import java.util.ResourceBundle;

/**
 * The resource bundle in effect for an element of a GUI description. In explicit mode only
 * attribute values of the form "%key" are looked up in the bundle; otherwise missing attributes
 * are looked up under keys derived from the element.
 */
class BundleInfo {

    final ResourceBundle bundle;
    final boolean explicitProperties;

    BundleInfo(ResourceBundle bundle) {
        this(bundle, false);
    }

    BundleInfo(ResourceBundle bundle, boolean explicitProperties) {
        this.bundle = bundle;
        this.explicitProperties = explicitProperties;
    }
}
