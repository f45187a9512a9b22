package beldetia.marvin.modules.mprop;

public class VolumetricData {
}
