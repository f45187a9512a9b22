package beldetia.marvin.common;

public class UserSettings {
}
