package beldetia.marvin.alignment;

public interface RotationByAngles {
}
