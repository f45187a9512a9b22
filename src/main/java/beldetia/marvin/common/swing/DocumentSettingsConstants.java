package beldetia.marvin.common.swing;

public interface DocumentSettingsConstants {
}
