package beldetia.marvin.common.swing.modules;

public abstract class LoadSaveBase {
}
