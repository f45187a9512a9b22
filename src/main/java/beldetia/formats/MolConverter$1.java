package beldetia.formats;

/*synthetic*/
class MolConverter$1 {
}
