package beldetia.marvin.io.formats.name.nameexport;

class SimpleGroup extends CharacteristicGroup {
}
