package beldetia.marvin.sketch.swing.templates;

/*SYNTHETIC*/ class TemplateHandler$1 {
}
