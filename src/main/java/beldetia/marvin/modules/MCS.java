package beldetia.marvin.modules;

public class MCS {
}
