package beldetia.jchem.cartridge.install.schema;

// Empty helper class without members.
class FailedDependencyResolverClosure {}
