package beldetia.marvin.sketch.swing.templates;

/*SYNTHETIC*/ class TemplateIconFactory$1 {
}
