package beldetia.marvin.paint.internal;

public abstract class AtomLabelProp {
}
